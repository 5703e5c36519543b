/*
 * Adds the OpenGL ES 2.0 capability switches and the scissor box to the shared GL calls, with
 * constants taken from GLES20.
 */
package com.obtatec.navil.ui.framework;

import android.opengl.GLES20;

/**
 * OpenGL ES 2.0, reached through GLHarbor.gl20.
 */
public interface GL20 extends GLCommon {
    int GL_DITHER = GLES20.GL_DITHER;
    int GL_SCISSOR_TEST = GLES20.GL_SCISSOR_TEST;

    void glDisable(int cap);

    void glEnable(int cap);

    void glScissor(int x, int y, int width, int height);
}
