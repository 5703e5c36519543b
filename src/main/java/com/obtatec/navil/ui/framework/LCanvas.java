/*
 * Declares a drawing surface shaped like android.graphics.Canvas. Each frame is bracketed by begin
 * and end. Transform, tint and clip state is pushed with save and popped with restore or
 * restoreToCount. Drawing calls take PortableBitmap images, CDrawable objects and Android Paint
 * and Rect types.
 */
package com.obtatec.navil.ui.framework;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;

public interface LCanvas {

	/**
	 * dirtyRect bounds the area the frame may touch; the implementation clears and scissors to it.
	 */
	public void begin(Rect dirtyRect);

	public void end();

	/**
	 * Returns the stack depth before the push, which restoreToCount accepts to pop back to this
	 * point.
	 */
	public int save();

	public void restore();

	/**
	 * Pops every entry above saveCount and then applies and pops entry saveCount itself.
	 */
	public void restoreToCount(int saveCount);

	public void clear();

	public void translate(float dx, float dy);

	public void concat(LMatrix matrix);

	public void setMatrix(LMatrix transformMatrix);

	public void draw(PortableBitmap bitmap, Rect src, Rect dst);

	public void drawBitmap(PortableBitmap bmp, Rect src, Rect dst, Paint paint);

	public void drawBitmap(PortableBitmap bmp, int left, int top, Paint paint);

	public void saveLayerAlpha(float left, float top, float right, float bottom, int alpha, int saveFlags);

	public void save(int matrixSaveFlag);

	/**
	 * Sets a color that multiplies later draws until the matching restore; begin resets each
	 * channel to 1.
	 */
	public void tint(float r, float g, float b, float a);

	public void tint(float r, float g, float b);

	public void draw(CDrawable drable);

	public void clipRect(float left, float top, float right, float bottom);

	public void clipRect(Rect clip);

	public void clipRect(RectF clip);

	public void drawRect(float left, float top, float right, float bottom, Paint paint);

	public void scale(float sx, float sy);

	public void rotate(float degrees, float x, float y, float z);

	public void saveLayer(float left, float top, float right, float bottom, Paint paint, int saveFlags);

	public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint);

	public void drawText(String text, float x, float y, Paint paint);

	public void drawColor(int color);

	public void draw9patch(NinePatchDrawable child);

	public void draw(PortableBitmap bitmap, Rect dst);

	public boolean quickReject(float left, float top, float right, float bottom, Canvas.EdgeType type);

	public void scale(float sx, float sy, float px, float py);

	public void rotate(float degrees, float px, float py);
}
