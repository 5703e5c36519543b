/*
 * Adapts a NinePatchDrawable to the CDrawable type without holding a bitmap of its own. Size
 * queries and Canvas drawing go straight to the child, and LCanvas drawing goes through
 * draw9patch. Both setBounds forms update this drawable's bounds and then the child's, so the two
 * stay equal.
 */
package com.obtatec.navil.ui.framework;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import com.obtatec.navil.debug.Debug;

import java.util.ArrayList;

public class CNPDrawable extends CDrawable {
    
    NinePatchDrawable mChild;
    public final static int CACHE_SIZE = 16;
    /**
     * Static list shared by all instances; cacheIsFull reports true once it holds CACHE_SIZE, 16,
     * entries.
     */
    public static ArrayList<CNPDrawable> mCaches = new ArrayList<CNPDrawable>(CACHE_SIZE);
    
    public synchronized boolean canConstantState() {
        return true;
    }
    
    /**
     * The protected base constructor leaves mBitmap null, and the LCanvas draw relies on that.
     */
    public CNPDrawable(NinePatchDrawable ninepatch) {
        mChild = ninepatch;
    }
    
    public boolean cacheIsFull() {
        return mCaches.size() >= CACHE_SIZE;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mBitmap != null) {
            mChild.draw(canvas);
        } else {
            mChild.draw(canvas);
        }
    }
    
    @Override
    public void draw(LCanvas lcanvas) {
        if (mBitmap != null) {
            Debug.asserts(false); // 至今为止，不会有存储有Bitmap的5patchDrawable, 以后也尽量不要有
        } else {
            lcanvas.draw9patch(mChild);
        }
    }
    
    
    @Override
    public int getIntrinsicHeight() {
        return mChild.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return mChild.getIntrinsicWidth();
    }

    @Override
    public int getMinimumHeight() {
        return mChild.getMinimumHeight();
    }

    @Override
    public int getMinimumWidth() {
        return mChild.getMinimumWidth();
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    /**
     * There is nothing to free here, since the image belongs to the child and no bitmap is held.
     */
    @Override
    public void recycle() {
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }
    
    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        
        mChild.setBounds(left, top, right, bottom);
    }
   
    /**
     * Routed to the four-int form so the child gets the same bounds.
     */
    @Override
    public void setBounds(Rect bounds) {
        setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }
    
 
}
