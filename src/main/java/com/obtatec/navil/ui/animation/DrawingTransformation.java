package com.obtatec.navil.ui.animation;

/**
 * Base of the transforms an animator applies to a view's drawing, each driven by a transform
 * factor from 0 (start) to 1 (end).
 */
public abstract class DrawingTransformation {
}
