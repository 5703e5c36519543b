/*
 * Presents an Android Bitmap as TextureData that is uploaded with GLUtils rather than through a
 * Pixmap. prepare records the bitmap's size and sets the prepared flag, and consumePixmap only
 * clears that flag and returns null. The upload methods copy the bitmap into the GL_TEXTURE_2D
 * bound on the current GL context, either whole at level 0 or at an x, y offset.
 */
package com.obtatec.navil.ui.framework;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.obtatec.navil.debug.Debug;

public class DrawableTextureData implements TextureData {
    private static final String TAG = "DrawableTextureData";
    private Bitmap mBitmap;
    private int mWidth;
    private int mHeight;
    private boolean mbPrepared;
    private boolean mManaged = true;

    public DrawableTextureData(Bitmap bmp) {
        mBitmap = bmp;
    }

    public void setManaged(boolean bManage) {
        mManaged = bManage;
    }

    public TextureDataType getType() {
        return TextureDataType.Compressed;
    }

    public boolean isPrepared() {
        return mbPrepared;
    }

    public void prepare() {
        // A second prepare without a consumePixmap in between trips this assertion.
        Debug.asserts(!mbPrepared, "already prepared");

        mWidth = mBitmap.getWidth();
        mHeight = mBitmap.getHeight();

        mbPrepared = true;
    }

    @Override
    public Pixmap consumePixmap() {
        Debug.asserts(mbPrepared, "Call prepare() before calling getPixmap()");
        mbPrepared = false;
        return null;
    }

    @Override
    public boolean disposePixmap() {
        return true;
    }

    @Override
    public void consumeCompressedData() {
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, /* mipmap level */
        mBitmap, 0);
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public Pixmap.Format getFormat() {
        return Pixmap.Format.RGBA8888;
    }

    @Override
    public boolean isManaged() {
        return mManaged;
    }

    public void consumeCompressedDataSub(int x, int y) {
        GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, x, y, mBitmap);
    }

    /**
     * Reports the bitmap's pixel byte count, read from the bitmap on each call rather than cached.
     */
    public long getSize() {
        return mBitmap.getByteCount();
    }
}
