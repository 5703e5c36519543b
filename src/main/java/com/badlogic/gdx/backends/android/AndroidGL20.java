/*
 * Passes each GL20 call straight to the GLES20 static method of the same name, with the same
 * arguments, and returns its result. It keeps no state of its own.
 */
package com.badlogic.gdx.backends.android;

import android.opengl.GLES20;

import com.obtatec.navil.ui.framework.GL20;

import java.nio.Buffer;

/**
 * The project's GL20 (and so GLCommon) over android.opengl.GLES20. Calls act on the GL context
 * current on the calling thread.
 */
public class AndroidGL20 implements GL20 {

    /**
     * The unit is given as GL_TEXTURE0 plus an index; later glBindTexture and glTexParameterf
     * calls act on the texture bound to this unit.
     */
    @Override
    public void glActiveTexture(int texture) {
        GLES20.glActiveTexture(texture);
    }

    @Override
    public void glBindTexture(int target, int texture) {
        GLES20.glBindTexture(target, texture);
    }

    @Override
    public void glClear(int mask) {
        GLES20.glClear(mask);
    }

    @Override
    public String glGetString(int name) {
        return GLES20.glGetString(name);
    }

    @Override
    public void glPixelStorei(int pname, int param) {
        GLES20.glPixelStorei(pname, param);
    }

    @Override
    public void glTexImage2D(int target, int level, int internalformat, int width, int height,
            int border, int format, int type, Buffer pixels) {
        // Per OpenGL ES, rows of pixels are read using the unpack alignment set with
        // glPixelStorei.
        GLES20.glTexImage2D(target, level, internalformat, width, height, border, format, type,
                pixels);
    }

    @Override
    public void glTexParameterf(int target, int pname, float param) {
        GLES20.glTexParameterf(target, pname, param);
    }

    @Override
    public void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width,
            int height, int format, int type, Buffer pixels) {
        // The region must lie inside the level defined earlier by glTexImage2D, or GL records
        // GL_INVALID_VALUE.
        GLES20.glTexSubImage2D(target, level, xoffset, yoffset, width, height, format, type,
                pixels);
    }

    @Override
    public void glDisable(int cap) {
        GLES20.glDisable(cap);
    }

    @Override
    public void glEnable(int cap) {
        GLES20.glEnable(cap);
    }

    @Override
    public void glScissor(int x, int y, int width, int height) {
        // The box counts from the framebuffer's bottom-left corner and clips only once
        // GL_SCISSOR_TEST is enabled with glEnable.
        GLES20.glScissor(x, y, width, height);
    }
}
