/*
 * Declares the calls for texture setup, pixel unpacking and clearing the frame; GL20 extends it,
 * so one GL20 implementation serves both.
 */
package com.obtatec.navil.ui.framework;

import java.nio.Buffer;

/**
 * The GL calls shared by every OpenGL ES version, reached through GLHarbor.gl.
 */
public interface GLCommon {
    void glActiveTexture(int texture);

    void glBindTexture(int target, int texture);

    void glClear(int mask);

    String glGetString(int name);

    void glPixelStorei(int pname, int param);

    /**
     * OpenGL ES requires border to be 0.
     */
    void glTexImage2D(int target, int level, int internalformat, int width, int height, int border,
            int format, int type, Buffer pixels);

    void glTexParameterf(int target, int pname, float param);

    /**
     * Overwrites a region of an already allocated level instead of reallocating it.
     */
    void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height,
            int format, int type, Buffer pixels);
}
