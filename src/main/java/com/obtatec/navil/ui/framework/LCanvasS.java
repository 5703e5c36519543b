/*
 * Adapts an Android Canvas to the LCanvas interface, either wrapping a Canvas it is given or
 * creating one that draws into a PortableBitmap's bitmap. Most calls forward unchanged to mCanvas.
 * LMatrix arguments to setMatrix and concat are first copied into one static LMatrixS, which every
 * instance shares, so that Canvas gets an android Matrix. For offscreen work, begin clips to the
 * dirty rect and clears it, end detaches the bitmap, and setBitmap attaches the canvas to another
 * target.
 */
package com.obtatec.navil.ui.framework;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;

import com.obtatec.navil.debug.Debug;

public class LCanvasS implements LCanvas {
	
	/**
	 * Scratch holder that turns any LMatrix into an android Matrix. It is static, so its contents
	 * are only valid until the next setMatrix or concat call on any instance.
	 */
	private static LMatrixS sharedMatrix = LMatrixS.create();

	Canvas mCanvas = null;
	
	private LCanvasS(Canvas c) {
		mCanvas = c;
	}
	
	PortableBitmap mBmp = null;
	private LCanvasS(PortableBitmap bitmap) {
		// Kept so end() can invalidate the bitmap's GL texture after drawing into it.
		mBmp = bitmap;
		
		mCanvas = new Canvas(bitmap.getBitmap());
	}
	
	public static LCanvasS create(PortableBitmap bitmap) {
		return new LCanvasS(bitmap);
	}
	
	public static LCanvasS create(Canvas c) {
		return new LCanvasS(c);
	}
	
	@Override
	public int save() {
		return mCanvas.save();
	}

	@Override
	public void restoreToCount(int saveCount) {
		mCanvas.restoreToCount(saveCount);
	}

	@Override
	public void restore() {
		mCanvas.restore();
	}

	@Override
	public void translate(float dx, float dy) {
		mCanvas.translate(dx, dy);
	}

	@Override
	public void scale(float sx, float sy) {
		mCanvas.scale(sx, sy);
	}

	@Override
	public void scale(float sx, float sy, float px, float py) {
		mCanvas.scale(sx, sy, px, py);
	}

	@Override
	public void rotate(float degrees, float x, float y, float z) {
		Debug.asserts(false);
	}

	@Override
	public void rotate(float degrees, float px, float py) {
		mCanvas.rotate(degrees, px, py);
	}
	
	public void draw(Bitmap bmp, float l, float t, float r, float b) {
		mCanvas.drawBitmap(bmp, l, t, null);
	}
	
	public void draw(Bitmap bmp, Rect r) {
		draw(bmp, r.left, r.top, r.right, r.bottom);
	}
	
	@Override
	public void clear() {
		// Colour 0 in SRC mode replaces every pixel inside the clip with fully transparent. The
		// default SRC_OVER mode would leave the pixels unchanged.
		mCanvas.drawColor(0, PorterDuff.Mode.SRC);
	}

	@Override
	public void setMatrix(LMatrix m) {
		// LMatrixS.set copies an LMatrixS directly and converts an LMatrixH from its 4x4 form into
		// a 3x3 matrix.
		sharedMatrix.set(m);
		mCanvas.setMatrix(sharedMatrix.getMatrix());
	}

	@Override
	public void concat(LMatrix m) {
		sharedMatrix.set(m);
		mCanvas.concat(sharedMatrix.getMatrix());
	}

	@Override
	public void draw(PortableBitmap lbmp, Rect r) {
		draw(lbmp.getBitmap(), r);
	}

	@Override
	public void draw(PortableBitmap lbmp, Rect src, Rect dst) {
		mCanvas.drawBitmap(lbmp.getBitmap(), src, dst, null);
	}

	@Override
	public void save(int f) {
		mCanvas.save(f);
	}

	@Override
	public boolean quickReject(float left, float top, float right,
			float bottom, Canvas.EdgeType type) {
		return mCanvas.quickReject(left, top, right, bottom, type);
	}

	@Override
	public void saveLayerAlpha(float left, float top, float right,
			float bottom, int alpha, int saveFlags) {
		mCanvas.saveLayerAlpha(left, top, right, bottom, alpha, saveFlags);
	}

	@Override
	public void draw(CDrawable dr) {
		// Double dispatch: the drawable chooses which of this canvas's draw calls to make.
		dr.draw(this);
	}

	public void setDrawFilter(PaintFlagsDrawFilter filter) {
		mCanvas.setDrawFilter(filter);
	}
	
	public void drawColor (int color, PorterDuff.Mode src) {
		mCanvas.drawColor(color, src);
	}

	@Override
	public void clipRect(float left, float top, float right, float bottom) {
		mCanvas.clipRect(left, top, right, bottom);
	}
	
	@Override
	public void clipRect(Rect rect) {
		mCanvas.clipRect(rect);
	}

	@Override
	public void drawRect(float left, float top, float right, float bottom,
			Paint paint) {
		mCanvas.drawRect(left, top, right, bottom, paint);
	}

	public Canvas getCanvas() {
		return mCanvas;
	}

	@Override
	public void clipRect(RectF clip) {
		mCanvas.clipRect(clip);
	}

	@Override
	public void saveLayer(float left, float top, float right, float bottom,
			Paint paint, int saveFlags) {
		mCanvas.saveLayer(left, top, right, bottom, paint, saveFlags);
	}

	@Override
	public void drawText(String text, float x, float y, Paint paint) {
		mCanvas.drawText(text, x, y, paint);
	}

	@Override
	public void drawLine(float startX, float startY, float stopX, float stopY,
			Paint paint) {
		mCanvas.drawLine(startX, startY, stopX, stopY, paint);
		
	}

	@Override
	public void drawBitmap(PortableBitmap bmp, Rect src, Rect dst, Paint paint) {
		mCanvas.drawBitmap(bmp.getBitmap(), src, dst, paint);
	}

	@Override
	public void drawBitmap(PortableBitmap bmp, int left, int top, Paint paint) {
		mCanvas.drawBitmap(bmp.getBitmap(), left, top, paint);
	}

	@Override
	public void drawColor(int color) {
		mCanvas.drawColor(color);
	}

	@Override
	public void tint(float r, float g, float b) {
		
	}

	@Override
	public void tint(float r, float g, float b, float a) {
		
	}

	@Override
	public void begin(Rect dirtyRect) {
		// A null dirtyRect leaves the clip as it is, so the clear below erases everything inside
		// the current clip. The clip is neither saved nor restored here, so it stays in effect for
		// the rest of the pass.
		if (dirtyRect != null) {
			mCanvas.clipRect(dirtyRect);
		}
		mCanvas.drawColor(0, PorterDuff.Mode.SRC);
	}

	@Override
	public void end() {
		if (mBmp != null) {
			// The texture is invalidated before the reference is dropped, because afterwards mBmp
			// is null and the bitmap can no longer be reached. Drawing after end() needs setBitmap
			// first.
			mBmp.invalidateGLTexture();
			mBmp = null;
		}
		mCanvas.setBitmap(null);
	}

	public void setBitmap(PortableBitmap bmp) {
		// A null bmp detaches the canvas, and end() then skips the invalidation.
		mBmp = bmp;
		if (bmp != null) {
			mCanvas.setBitmap(bmp.getBitmap());
		} else {
			mCanvas.setBitmap(null);
		}
	}

	@Override
	public void draw9patch(NinePatchDrawable child) {
		child.draw(mCanvas);
	}
	
}
