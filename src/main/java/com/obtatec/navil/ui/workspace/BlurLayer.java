/*
 * A layer that shows a blurred snapshot in one full-size image view; subclasses supply the
 * snapshot and a suggested position. startBlur blurs the snapshot, wraps it in a PortableBitmap
 * that is reused on later calls, and shows the layer. endBlur frees that bitmap and hides the
 * layer. The layer's visibility also serves as its "blurring" state.
 */
package com.obtatec.navil.ui.workspace;

import android.graphics.Bitmap;

import com.obtatec.navil.ui.framework.CDrawable;
import com.obtatec.navil.ui.framework.ImageSView;
import com.obtatec.navil.ui.framework.Layer;
import com.obtatec.navil.ui.framework.PortableBitmap;
import com.obtatec.navil.ui.framework.SView;
import com.obtatec.navil.utils.Logit;

import java.lang.reflect.Method;

public abstract class BlurLayer extends Layer {
    private ImageSView mBluredImg = null;
    private PortableBitmap mGLBitmap = null;

    public BlurLayer() {
        mBluredImg = new ImageSView();
        add(mBluredImg);
    }

    /**
     * The image fills the layer, using mPos[2] and mPos[3] as width and height.
     */
    public void layout() {
        int[] pos = mPos;
        mBluredImg.setPos(0, 0);
        mBluredImg.setSize(pos[2], pos[3]);
    }

    protected abstract Bitmap getSnapshot();

    public abstract void getSuggestPos(int[] poss);

    public void startBlur(float radius) {
        Bitmap bm = getSnapshot();
        // With no snapshot, the layer is still made visible, showing whatever image it already
        // holds.
        if (bm != null) {
            bm = getBlurBitmap(bm, radius);

            // On reuse, the old CPU copy is released and the texture is refreshed from the new
            // bitmap instead of allocating another PortableBitmap.
            if (mGLBitmap != null) {
                mGLBitmap.recycleCpuMem();
                mGLBitmap.invalidateGLTexture(bm);
            } else {
                mGLBitmap = new PortableBitmap(bm);
                mBluredImg.setDrawable(new CDrawable(mGLBitmap));
            }
            mGLBitmap.getTexture();
        }

        setVisible(true);
    }

    public void endBlur() {
        if (mGLBitmap != null) {
            mGLBitmap.recycle();
            mGLBitmap = null;
        }
        mBluredImg.setDrawable(null);
        setVisible(false);
    }

    // Blurs the bitmap in place through the platform blur class, looked up by reflection.
    private Bitmap getBlurBitmap(Bitmap blurBitmapOut, float blurRatio) {
        try {
            Class c = Class.forName("com.obtatec.widget.blur.GioneeBlur");
            Method m = c.getMethod("getInstance");
            m.setAccessible(true);
            Object obj = m.invoke(c);
            Method method = c.getMethod("nativeProcessBitmap", Bitmap.class,
                    Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE);
            method.setAccessible(true);
            // The radius is truncated to an int. Any failure, including the class being absent, is
            // only logged, and the bitmap is then returned unblurred.
            method.invoke(obj, blurBitmapOut, 24, blurBitmapOut.getWidth(),
                    blurBitmapOut.getHeight(), (int) blurRatio);
        } catch (Exception e) {
            Logit.d("BlurBitmap", "getBitmapError-->", e);
        }
        return blurBitmapOut;
    }

    public SView copy() {
        return null;
    }

    public boolean isBluring() {
        return isVisible();
    }

    public SView getBlurImage() {
        return mBluredImg;
    }

}
