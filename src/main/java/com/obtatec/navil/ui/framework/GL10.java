package com.obtatec.navil.ui.framework;

import android.opengl.GLES20;

/**
 * The OpenGL ES constants the canvas uses under their GL10 names.
 */
public interface GL10 {
    int GL_COLOR_BUFFER_BIT = GLES20.GL_COLOR_BUFFER_BIT;
}
