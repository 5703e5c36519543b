/*
 * Holds two image views of the current static wallpaper, each twice the display width, and reloads
 * them when the wallpaper changes. The constructor starts the layer hidden and loads the wallpaper
 * bitmap. It builds the images unless Utilities.isSingleWallpaper holds, then registers a
 * broadcast receiver on G.sNavilActivity, which unregisterWallpaperChangeListener removes. Updates
 * come through that receiver's runnable on G.sEventHandler or through
 * updateTransitionIfWallpaperChange. Both store the bitmap in mCurWallpaper before calling
 * updateTransition.
 */
package com.obtatec.navil.ui.workspace;

import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;

import com.obtatec.navil.G;
import com.obtatec.navil.ui.framework.CDrawable;
import com.obtatec.navil.ui.framework.ImageSView;
import com.obtatec.navil.ui.framework.LCanvas;
import com.obtatec.navil.ui.framework.Layer;
import com.obtatec.navil.ui.framework.PortableBitmap;
import com.obtatec.navil.ui.framework.SView;
import com.obtatec.navil.utils.Utilities;

/**
 * Sets the transition effect when sliding the desktop.
 */
public class LoopTransitionLayer extends Layer
{    
    public LoopTransitionLayer()
    {
        setVisible(false);
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(G.sNavilApp);
        mCurWallpaper = wallpaperManager.getBitmap();
        mPaint.setColor(Color.BLACK);
        if (!Utilities.isSingleWallpaper(G.sNavilApp))
        {
            updateTransition();
        }
        add(mTransitionFadeIn);
        add(mTransitionFadeOut);
        registerWallpaperChangeListener();
    }

    @Override
    public SView copy()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void reset()
    {
        super.reset();
        // Clearing the cached bitmap makes updateTransitionIfWallpaperChange treat the next bitmap
        // it fetches as new.
        mCurWallpaper = null;
    }
   
    @Override
    public void layout()
    {
        super.layout();
        int dW = G.sDisplayWidth;
        int dH = G.sDisplayHeight;
        // Both images span two screens: on a 1080 by 1920 display, each is sized 2160 by 1920.
        int scaleW = dW*2;
        int scaleH = dH;
        mTransitionFadeOut.setSize(scaleW, scaleH);
        mTransitionFadeIn.setSize(scaleW, scaleH);
    }
    
    private void registerWallpaperChangeListener()
    {
        WallpaperChangeListener receiver = new WallpaperChangeListener();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_WALLPAPER_CHANGED);
        mWallpaperChangeReceiver = receiver;
        // The receiver is registered on the activity rather than on this layer, so
        // unregisterWallpaperChangeListener must be called to release it.
        G.sNavilActivity.registerReceiver(receiver, filter);
    }
    
    //receiver wallpaper change
    private class WallpaperChangeListener extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            if (intent == null)
            {
                return;
            }
            final WallpaperManager man = WallpaperManager.getInstance(context);
       
            if (Intent.ACTION_WALLPAPER_CHANGED.equals(intent.getAction()))
            {
                // Reloading runs on G.sEventHandler with this layer passed alongside the runnable;
                // updateTransitionIfWallpaperChange gives the same layer to removeCallbacks.
                G.sEventHandler.post(new Runnable()
                {
               
                    public void run()
                    {
                        // Clears the manager's cached wallpaper first, so getBitmap returns the
                        // new wallpaper rather than the previous bitmap.
                        man.forgetLoadedWallpaper();
                        mCurWallpaper = man.getBitmap();
                        // A live wallpaper, detected by non-null wallpaper info, or a missing
                        // bitmap leaves the current images in place.
                        if (mCurWallpaper == null || man.getWallpaperInfo() != null)
                        {
                            return;
                        }
                        int w = mCurWallpaper.getWidth();
                        int h = mCurWallpaper.getHeight();
                        // A portrait wallpaper hides the layer and drops both images along with
                        // the cached bitmap.
                        if (w < h)
                        {
                            setVisible(false);
                            mCurWallpaper = null;
                            mTransitionFadeOut.setDrawable(null);
                            mTransitionFadeIn.setDrawable(null);
                            return;
                        }
                        updateTransition();
                    }
                }, LoopTransitionLayer.this);
            }
        }
    }
    
    private static boolean isLiveWallpaper(WallpaperManager man)
    {
        return man.getWallpaperInfo() != null;
    }
    
    public void unregisterWallpaperChangeListener()
    {
        if (G.sNavilActivity != null)
        {
            G.sNavilActivity.unregisterReceiver(mWallpaperChangeReceiver);
        }
    }

    public void setFactor(float f) 
    {
    }
    
    private void updateTransitionIfWallpaperChange(WallpaperManager man, int pageCount)
    {
        Bitmap wallpaper = man.getBitmap();
        // Acts only on a bitmap that is a different object from the cached one, with more than one
        // page and a width at least equal to its height.
        if (wallpaper != null && wallpaper != mCurWallpaper)
        {
            int w = wallpaper.getWidth();
            int h = wallpaper.getHeight();
            if (pageCount > 1 && w >= h)
            {
                if (G.sEventHandler != null)
                {
                    G.sEventHandler.removeCallbacks(this);
                }
                mCurWallpaper = wallpaper;
                updateTransition();
            }
        }
    }
    
    /**
     * Fade-in is drawn second so it lies over fade-out; the superclass draw is not called.
     */
    public void onDraw(LCanvas canvas)
    {
        mTransitionFadeOut.draw(canvas);
        mTransitionFadeIn.draw(canvas);
    }
    
    private float getSmoothTransitionAlpha(float f) 
    {
        // Reaches full opacity early: 0.5 gives 0.6, and any value from about 0.833 up gives 1.
        return Math.min((1.2f * f), 1f);
    }

    private void loop2LastPage(float f) 
    {
    }
    
    private void loop2FirstPage(float f) 
    {
    }
    
    /**
     * Both images wrap the same PortableBitmap, and mWallpaperW records the bitmap's width. With
     * no cached bitmap, nothing changes.
     */
    private void updateTransition() 
    {
        if (mCurWallpaper != null)
        {
            mWallpaperW = mCurWallpaper.getWidth(); 
            PortableBitmap pb = new PortableBitmap(mCurWallpaper);
            pb.reserveCpuMem();
            mTransitionFadeOut.setDrawable(new CDrawable(pb));
            mTransitionFadeIn.setDrawable(new CDrawable(pb));
        }
    }
    
    private Paint mPaint = new Paint();
    private boolean mbDesktopLoop;
    /**
     * Volatile because it is written both inside the runnable the receiver posts and by direct
     * method calls.
     */
    private volatile Bitmap mCurWallpaper;
    
    private ImageSView mTransitionFadeOut = new ImageSView();
    private ImageSView mTransitionFadeIn = new ImageSView();
    private int mWallpaperW;
    
    private WallpaperChangeListener mWallpaperChangeReceiver;
    
    public static final String LOG_TAG = "LoopTransitionLayer";
}
