/*
 * Renders a GLTextureView by passing surface lifecycle events and per-frame drawing to a single
 * GraphicsListener. When a surface is created, it notifies the listener and then calls the
 * invalidate routines for meshes, textures and shader programs of the Graphics stored in GLHarbor.
 * It then sets the viewport to the full display size. When the size changes, it records the new
 * size, resets the viewport and notifies the listener. A listener must be registered before the
 * first frame, because onDrawFrame calls it without a null check.
 */
package com.obtatec.navil.ui.framework;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;

import com.obtatec.glview.GLTextureView;
import com.obtatec.navil.utils.Logit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLLauncherRenderer implements GLTextureView.Renderer {

    private final String TAG = "GLLauncherRenderer";
    private int width;
    private GraphicsListener mGraphicsListener;
    private int height;
    private Activity mContext;

    public GLLauncherRenderer(Activity context) {
        mContext = context;
    }

    /*
     * ***************************************************************************
     * public methods.
     * ***************************************************************************
     */
    @Override
    public void onDrawFrame(GL10 glUnused) {
        Logit.d(TAG, "onDrawFrame");
        
        mGraphicsListener.render();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        width = w;
        height = h;
        Logit.d(TAG, "onSurfaceChanged");
        gl.glViewport(0, 0, width, height);
        
        if (mGraphicsListener != null) {
            mGraphicsListener.surfaceChanged(w, h);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Logit.d(TAG, "onSurfaceCreated");
        if (mGraphicsListener != null) {
            mGraphicsListener.surfaceCreated();
        }
        
        Mesh.invalidateAllMeshes(GLHarbor.mGrahpics);
        Texture.invalidateAllTextures(GLHarbor.mGrahpics);
        ShaderProgram.invalidateAllShaderPrograms(GLHarbor.mGrahpics);
        
        // The display size from the window manager can differ from the surface size; when
        // onSurfaceChanged runs, it overwrites width and height with the real surface dimensions.
        Display display = mContext.getWindowManager().getDefaultDisplay();
        // get screen size.
        Point out = new Point();
        display.getSize(out);
        width = out.x;
        height = out.y;
        gl.glViewport(0, 0, width, height);
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Replaces any earlier listener, so only the most recent one receives callbacks.
     */
    public void addGraphicsListener(GraphicsListener l) {
        mGraphicsListener = l;
    }

    @Override
    public void onPaused() {
        Logit.d(TAG, "onPaused");
    }

}
