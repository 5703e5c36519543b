/*
 * Declares an empty public class with no fields or methods.
 */
package com.obtatec.navil.ui.framework;

public class GLES20Activity {
}
