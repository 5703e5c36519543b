/*
 * Passes bitmaps between a producer and a consumer and reuses them instead of allocating one per
 * frame. The producer calls beginProduce, draws into the bitmap, then calls endProduce. The
 * consumer calls beginConsume, uses the frame, then returns it with endConsume. Both slots,
 * mNewProduced and mBackup, change only under the instance lock.
 */
package com.obtatec.navil.ui.framework;

import android.graphics.Bitmap;

public class ViewFrameBuffer {
    private static final int REFERENCE_HOLD_SPAN = 1000;
    // Init with 0
    private int mWidth = 0;
    private int mHeight = 0;
    private volatile boolean mbProducing = false;
    private PortableBitmap mNewProduced = null;
    private ReferenceHolderDog<PortableBitmap> mBackup = new ReferenceHolderDog<PortableBitmap>(REFERENCE_HOLD_SPAN);

    public ViewFrameBuffer(int w, int h) {
        mWidth = w;
        mHeight = h;
    }

    /**
     * Tries the bitmap in mBackup first, then the newest frame that has not been consumed. Either
     * one is recycled if its size no longer matches mWidth by mHeight. Taking the unconsumed frame
     * means the consumer never receives it.
     */
    public synchronized PortableBitmap beginProduce() {
        mbProducing = true;

        PortableBitmap bmp = mBackup.get();
        if (bmp != null) {
            mBackup.clear();
            if (bmp.getWidth() == mWidth && bmp.getHeight() == mHeight) {
                return bmp;
            } else {
                bmp.recycle();
            }
        }

        if (mNewProduced != null) {
            bmp = mNewProduced;
            mNewProduced = null;
            if (bmp.getWidth() == mWidth && bmp.getHeight() == mHeight) {
                return bmp;
            } else {
                bmp.recycle();
            }
        }

        bmp = PortableBitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        bmp.reserveCpuMem();
        return bmp;
    }

    /**
     * The previous unconsumed frame moves to mBackup so the next beginProduce can reuse it. The
     * new bitmap becomes the frame for the next beginConsume.
     */
    public synchronized void endProduce(PortableBitmap bmp) {
        // Put the old one into dog watch
        if (mNewProduced != null) {
            mBackup.set(mNewProduced);
        }
        mNewProduced = bmp;
        mbProducing = false;
    }

    /**
     * Returns the newest frame, or else the one in mBackup, or null when both are empty.
     */
    public synchronized PortableBitmap beginConsume() {
        PortableBitmap bmp = null;
        if (mNewProduced != null) {
            bmp = mNewProduced;
            mNewProduced = null;
        } else {
            bmp = mBackup.get();
            if (bmp != null) {
                mBackup.clear();
            }
        }
        return bmp;
    }

    /**
     * If no newer frame arrived meanwhile, the returned bitmap becomes the newest again, so a
     * later beginConsume gets it back. Otherwise it goes to mBackup.
     */
    public synchronized void endConsume(PortableBitmap bmp) {
        if (mNewProduced == null) {
            mNewProduced = bmp;
        } else {
            mBackup.set(bmp);
        }
    }

    public synchronized void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /**
     * This read takes no lock, but the flag is volatile, so other threads see its latest value.
     */
    public boolean producing() {
        return mbProducing;
    }
}
