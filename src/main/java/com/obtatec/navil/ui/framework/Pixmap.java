/*
 * Wraps an Android Bitmap and, at construction, copies its pixels into a direct native-order
 * buffer that getPixels hands out for GL upload. The format is reported as RGBA with unsigned
 * bytes. getPixel and drawPixel act on the Bitmap, not on the buffer, so pixels drawn later are
 * not in getPixels. dispose may run once, after which both references are null.
 */
package com.obtatec.navil.ui.framework;

import android.graphics.Bitmap;

import com.obtatec.navil.debug.Debug;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

public class Pixmap implements Disposable
{

	int						mWidth		= 0;
	int						mHeight		= 0;
	ByteBuffer				mPixBuffer	= null;
	Bitmap					mBitmap		= null;
	private boolean			disposed;

	public Pixmap(Bitmap bmp)
	{
		final int size = bmp.getByteCount();
		// The buffer is sized to the bitmap's byte count. After the copy its position sits at the
		// data's end, and the flip moves it to zero with the limit at that end, so readers see
		// every byte.
		mPixBuffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
		bmp.copyPixelsToBuffer(mPixBuffer);
		((Buffer) mPixBuffer).flip();
		mBitmap = bmp;

		mWidth = bmp.getWidth();
		mHeight = bmp.getHeight();
	}

	public int getPixel(int x, int y)
	{
		return mBitmap.getPixel(x, y);
	}

	public int getWidth()
	{
		return mWidth;
	}

	public int getHeight()
	{
		return mHeight;
	}

	@Override
	public void dispose()
	{
		Debug.asserts(!disposed, "Pixmap already disposed!");
		((Buffer) mPixBuffer).limit(0);
		
		mPixBuffer = null;
		mBitmap = null;
		disposed = true;
	}

	public void drawPixel(int x, int y, int color)
	{
		mBitmap.setPixel(x, y, color);
	}

	public int getGLFormat()
	{
		return GL10.GL_RGBA;
	}

	public int getGLInternalFormat()
	{
		return GL10.GL_RGBA;
	}

	public int getGLType()
	{
		return GL10.GL_UNSIGNED_BYTE;
	}

	public ByteBuffer getPixels()
	{
		Debug.asserts(!disposed, "Pixmap already disposed");
		return mPixBuffer;
	}

	public Format getFormat()
	{
		return Format.RGBA8888;
	}

	public enum Format
	{
		Alpha, Intensity, LuminanceAlpha, RGB565, RGBA4444, RGB888, RGBA8888;
	}
}
