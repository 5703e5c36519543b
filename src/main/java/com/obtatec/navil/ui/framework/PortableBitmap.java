/*
 * Holds an image that is either a Bitmap or a Drawable rendered lazily into a Bitmap of a fixed
 * width and height, plus a GL Texture built on demand. Whenever a Bitmap comes into being, its
 * byte count is added to MemoryUsageStatistics under the bitmap's hash. recycleCpuMem subtracts it
 * again. getTexture builds the texture from getBitmap and rebuilds it after an invalidate, and
 * recycle frees the CPU side at once and disposes the texture on the GL thread.
 */
package com.obtatec.navil.ui.framework;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.obtatec.navil.G;
import com.obtatec.navil.debug.Debug;
import com.obtatec.navil.utils.MemoryUsageStatistics;
import com.obtatec.navil.utils.Utilities;

import java.io.OutputStream;

public class PortableBitmap
{

	private static final String TAG = "PortableBitmap";

	public int debugid;

	public interface DrawableLoader
	{
		public Drawable load();
	}
	/**
	 * Set only for drawable-backed instances; mBitmap stays null until getBitmap renders it.
	 */
	private Drawable mDrawable;

	private Bitmap mBitmap;
	private int mResId;
	private boolean reserveCpuMem;
	private int mWidth;
	private int mHeight;
	/**
	 * The size and hash recorded in the statistics, kept so recycleCpuMem can subtract exactly
	 * what was added; both are 0 when nothing is recorded.
	 */
	private long mDatasize = 0;

	private int mHashCode = 0;

	/*
	 * gl Texture, created lazily by getTexture().
	 */
	private Texture mTex;

	/**
	 * A negative size means the intrinsic size, e.g. width -1 with an intrinsic width of 48 gives
	 * 48. Nothing is rendered or counted until getBitmap.
	 */
	public PortableBitmap(Drawable drawable, int width, int height)
	{
		mDrawable = drawable;
		width = width < 0 ? drawable.getIntrinsicWidth() : width;
		height = height < 0 ? drawable.getIntrinsicHeight() : height;

		mWidth = width;
		mHeight = height;
	}

	/**
	 * The bitmap is counted in the statistics right away, using its byte count and hash.
	 */
	public PortableBitmap(Bitmap bmp)
	{
		Debug.asserts(bmp != null);
		mBitmap = bmp;
		this.mWidth = bmp.getWidth();
		this.mHeight = bmp.getHeight();

		if (mBitmap != null)
		{
			MemoryUsageStatistics memo = MemoryUsageStatistics.getInstance();

			mDatasize = bmp.getByteCount();
			mHashCode = bmp.hashCode();
			memo.addCpuUsageSize(mHashCode, mDatasize);

		}
	}

	public int getResId()
	{
		return mResId;
	}

	public void setResId(int mResId)
	{
		this.mResId = mResId;
	}

	public void reserveCpuMem()
	{
		this.reserveCpuMem = true;
	}

	public static PortableBitmap createScaledBitmap(PortableBitmap portableBmp, int width, int height, boolean filter)
	{
		PortableBitmap bitmap = null;
		// A bitmap source is scaled at once and counted. A drawable source only records the new
		// size and is rendered at that size on first getBitmap, so filter is ignored there.
		if (portableBmp.mDrawable == null)
		{
			Bitmap bmp = portableBmp.mBitmap;
			Debug.asserts(bmp != null);

			Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, width, height, filter);
			Debug.asserts(scaledBmp != null);
			bitmap = new PortableBitmap(scaledBmp);
		}
		else
		{
			bitmap = new PortableBitmap(portableBmp.mDrawable, width, height);
		}
		return bitmap;
	}

	/**
	 * Exchanges image, size, texture and statistics key between the two objects, so each
	 * statistics entry follows its data; mResId, debugid and the reserve flag stay put.
	 */
	public void swap(PortableBitmap portableBitmap)
	{
		int tmp = mWidth;
		mWidth = portableBitmap.mWidth;
		portableBitmap.mWidth = tmp;

		tmp = mHeight;
		mHeight = portableBitmap.mHeight;
		portableBitmap.mHeight = tmp;

		Texture tmpTex = mTex;
		mTex = portableBitmap.mTex;
		portableBitmap.mTex = tmpTex;

		tmp = mHashCode;
		mHashCode = portableBitmap.mHashCode;
		portableBitmap.mHashCode = tmp;

		long tmpDataSize = mDatasize;
		mDatasize = portableBitmap.mDatasize;
		portableBitmap.mDatasize = tmpDataSize;

		Bitmap bmp = mBitmap;
		Drawable d = mDrawable;
		mBitmap = portableBitmap.mBitmap;
		mDrawable = portableBitmap.mDrawable;

		portableBitmap.mBitmap = bmp;
		portableBitmap.mDrawable = d;
	}

	public void recycleCpuMem()
	{
		if (debugid == 1009)
		{
		}

		// Only a mutable bitmap is recycled and dropped. An immutable one is kept, yet its
		// statistics entry is still subtracted, and the size and hash are zeroed, so a second call
		// subtracts 0 under hash 0.
		if (isMutable())
		{
			mBitmap.recycle();
			mBitmap = null;
			mDrawable = null;
		}

		MemoryUsageStatistics memo = MemoryUsageStatistics.getInstance();

		memo.subCpuUsageSize(mHashCode, mDatasize);

		mDatasize = 0;
		mHashCode = 0;
	}

	public void recycle()
	{
		this.recycleCpuMem();

		// The runnable reads mTex when it runs, so it disposes whatever texture the field holds at
		// that time.
		G.autoRunOnGLThread(new Runnable(){
			@Override
            public void run()
            {
				if (mTex != null)
				{
					mTex.dispose();
					mTex = null;
				}                
            }
		});
	}

	public int getWidth()
	{
		return mWidth;
	}

	public int getHeight()
	{
		return mHeight;
	}

	public boolean isMutable()
	{
		// False while a drawable has not been rendered yet, since mBitmap is still null.
		return mBitmap != null && mBitmap.isMutable();
	}

	public void invalidateGLTexture()
	{
		if (mTex != null)
		{
			mTex.invalidate();
		}
	}

	/**
	 * Swaps in a new bitmap and marks the texture for rebuild. Width, height and the statistics
	 * entry keep their old values.
	 */
	public void invalidateGLTexture(Bitmap newBitmap)
	{
		mBitmap = newBitmap;
		Debug.asserts(newBitmap != null);

		if (mTex != null)
		{
			mTex.invalidate();
		}
	}

	public static PortableBitmap createBitmap(int width, int height, Bitmap.Config config)
	{
		Bitmap bmp = Bitmap.createBitmap(width, height, config);
		return new PortableBitmap(bmp);
	}

	public PortableBitmap extractAlpha(Paint paint, int[] offsetXY)
	{
		// Reads mBitmap directly, so a drawable-backed instance must have been rendered by
		// getBitmap first.
		Bitmap bmp = mBitmap.extractAlpha(paint, offsetXY);
		return new PortableBitmap(bmp);
	}

	public Bitmap.Config getConfig()
	{
		return mBitmap.getConfig();
	}

	public void compress(Bitmap.CompressFormat format, int quality, OutputStream stream)
	{
		mBitmap.compress(format, quality, stream);
	}

	public static PortableBitmap createBitmap(PortableBitmap src)
	{
		Bitmap bmp = Bitmap.createBitmap(src.mBitmap);
		Debug.asserts(bmp != null);
		return new PortableBitmap(bmp);
	}

	public static PortableBitmap copy(PortableBitmap src)
	{
		Bitmap bmp = src.mBitmap;
		// Produces a mutable copy with the same config, which recycleCpuMem will therefore
		// recycle.
		Bitmap newBmp = bmp.copy(bmp.getConfig(), true);
		Debug.asserts(newBmp != null);
		return new PortableBitmap(newBmp);
	}

	public Texture getTexture()
	{
		Debug.asserts(true);

		// The first call creates the texture. Later calls rebuild its data only when it is marked
		// invalid, so a changed bitmap shows up only after invalidateGLTexture.
		if(mTex == null)
		{
			DrawableTextureData data = new DrawableTextureData(this.getBitmap());
			mTex = new Texture(data);
		}
		else if(mTex.isInvalidate())
		{
			DrawableTextureData data = new DrawableTextureData(this.getBitmap());
			mTex.change(data);
		}
		return mTex;
	}

	public Bitmap getBitmap()
	{
		bail: if (mBitmap == null)
		{
			if (mDrawable != null)
			{
				// A BitmapDrawable whose intrinsic size equals the stored size is used as is; any
				// other drawable is drawn with bounds 0,0 to width,height onto a bitmap from
				// Utilities.drawableToBitmap.
				if (mDrawable instanceof BitmapDrawable && mDrawable.getIntrinsicWidth() == this.mWidth && mDrawable.getIntrinsicHeight() == this.mHeight)
				{
					mBitmap = ((BitmapDrawable)mDrawable).getBitmap();
				}
				else
				{
					Bitmap bmp = Utilities.drawableToBitmap(mDrawable, mWidth, mHeight);
					Canvas canvas = new Canvas(bmp);
					mDrawable.setBounds(0, 0, mWidth, mHeight);
					mDrawable.draw(canvas);
					mBitmap = bmp;
				}

				// Runs once per render, because later calls find mBitmap set and skip this block.
				MemoryUsageStatistics memo = MemoryUsageStatistics.getInstance();

				mDatasize = mBitmap.getByteCount();
				mHashCode = mBitmap.hashCode();
				memo.addCpuUsageSize(mHashCode, mDatasize);
			}

		}

		Debug.asserts(mBitmap != null);
		return mBitmap;
	}

	public boolean isLinearScaleable()
	{
		// True for bitmap sources, bitmap drawables and 1x1 images. Any other drawable is false,
		// and it is re-rendered at a new size by createScaledBitmap.
		return mDrawable == null || mDrawable instanceof BitmapDrawable || (mWidth == 1 && mHeight == 1);
	}

}
