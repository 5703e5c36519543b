package com.obtatec.navil.ui.workspace;

/**
 * Outline helper held by BitmapDrawDelegate.DragOuterBlurDecor, the highlight decor of a pressed
 * or dragged-over icon. The decor only creates it; the highlight itself is the delegate's tint.
 */
public class HolographicOutlineHelper {

    public HolographicOutlineHelper() {
    }
}
