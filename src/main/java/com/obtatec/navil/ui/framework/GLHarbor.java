/*
 * Holds process-wide GL state in public static fields: the GL bindings, the surface size and the
 * active Graphics, which other classes assign directly. The extension string is read from the
 * driver once and then cached.
 */
package com.obtatec.navil.ui.framework;

import android.opengl.GLES20;

public class GLHarbor {
	public static boolean isGL20Available() {
		return true;
	}
	public static GL20 getGL20() {
		return gl20;
	}
	
	public static int getWidth(){
	    return mWidth;
	}
	
	public static int getHeight(){
	    return mHeight;
	}
	 
	public static boolean supportsExtension(String extension) {
		// The first call needs gl assigned and a GL context current on the calling thread, and the
		// match is a plain substring test.
		if (extensions == null) {  
			extensions = gl.glGetString(GLES20.GL_EXTENSIONS);
		}
		return extensions.contains(extension);
	}
	
    public static GLCommon gl;
    public static GL20 gl20;
    private static String extensions;
    public static int mWidth;
    public static int mHeight;
	public static Graphics mGrahpics;
}
