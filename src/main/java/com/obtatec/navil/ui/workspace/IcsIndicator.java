/*
 * Page indicator drawn as one slider image whose width is the layer width divided by the page
 * count. setPageCount relays out the slider and starts a fade-out. setHotspot maps a scroll
 * position across the owner's width onto the slider's horizontal translation and makes it opaque
 * again.
 */
package com.obtatec.navil.ui.workspace;

import com.obtatec.navil.G;
import com.obtatec.navil.R;
import com.obtatec.navil.ui.animation.GnAnimator;
import com.obtatec.navil.ui.framework.CDrawable;
import com.obtatec.navil.ui.framework.ImageSView;
import com.obtatec.navil.ui.framework.LCanvas;
import com.obtatec.navil.ui.framework.Layer;
import com.obtatec.navil.ui.framework.SView;
import com.obtatec.navil.utils.Logit;

public class IcsIndicator extends Layer implements Indicator
{
    
    private int mPageCount;
    private ImageSView mSlider = new ImageSView();
    private int mIndicatorW;
    private int mSliderH = -1;
    private int mIndicatorOwnerW = -1;
    private int mSliderW;
    private boolean bEnableFadeOut = true;
    
    private GnAnimator mSliderAnim;
    
    public IcsIndicator()
    {
        this(true);
    }
    
    public IcsIndicator(boolean fadeOut)
    {
        CDrawable dr = G.getDrawable(R.drawable.gn_hotseat_scrubber_holo);
        mSlider.setDrawable(dr);
        mSliderAnim = mSlider.getAnimator();
        add(mSlider);
        bEnableFadeOut = fadeOut;
    }

    public void setIndicator(CDrawable dr)
    {
        mSlider.setDrawable(dr);
    }
    
    public void setIndicatorHeight(int h)
    {
        mSliderH = h;
    }

    public void setPageCount(int cnt)
    {
        // Clamps to at least one page and clears the cached owner width and custom slider height.
        // A height from setIndicatorHeight is therefore lost unless it is set again after this
        // call.
        if (cnt < 1)
        {
            cnt = 1;
        }
        mPageCount = cnt;
        mIndicatorOwnerW = -1;
        mSliderH = -1;
        layout();
        invalidate();
        flash(0);
    }

    public static void d(String msg)
    {
    }

    @Override
    public void layout()
    {
        final int pageCount = mPageCount;
        // The count is 0 until setPageCount runs, and returning here avoids dividing by it.
        if (pageCount <= 0)
        {
            return;
        }
        super.layout();
        // The slider gets the integer share of the width, and half the remainder centres it. For
        // 1080 pixels and 7 pages: slider 154, mod 2, start x 1, mIndicatorW 1078.
        final int indicatorW = mPos[2] / pageCount;
        d("indicatorW:" + indicatorW);
        final int mod = mPos[2] % pageCount;
        final int indicatorH = mSliderH == -1 ? mPos[3] : mSliderH;
        mSliderW = indicatorW;
        mIndicatorW = indicatorW * pageCount;
        mSlider.setHintSize(indicatorW, indicatorH);
        mSlider.setSize(indicatorW, indicatorH);
        mSlider.setPos(mod / 2, 0);
        Logit.d("indicator", "sliderW=" + indicatorW + ";mSlider.left=" + mSlider.getX() + ";mSlider.right=" + mSlider.getRightX() + ";mod=" + mod + ";tx=" + mSlider.getTranslationX());
    }

    public void setHotspot(int ownerX, int ownerWidth, int x)
    {
        if (mIndicatorOwnerW == -1)
        {
            mIndicatorOwnerW = ownerWidth - ownerX;
        }
        if (mIndicatorOwnerW == 0)
        {
            mIndicatorOwnerW  = G.sDisplayWidth;
        }
        mSlider.setAlpha(1f);
        // Scales the offset by mIndicatorW over the owner width. With a 1080 display, 7 pages and
        // x 2160 of 7560: 1078*2160/7560 = 308, two slider widths.
        int tX = mIndicatorW * (x - ownerX) / mIndicatorOwnerW;
        mSlider.setTranslationX(tX);
    }
    
    public void flash(int delay)
    {
        if (bEnableFadeOut)
        {
            // Runs only when fade-out is enabled: alpha goes from 1 to 0 over 1000 after a 500
            // wait.
            mSliderAnim.duration(1000).a(1f, 0f).startDelayed(500, false, null);
        }
    }
    
    public SView copy()
    {
        throw new UnsupportedOperationException("Unsupport copy");
    }
    
    @Override
    public void onDraw(LCanvas c)
    {
        super.onDraw(c);
    }
    
    @Override
    public String getTag()
    {
        return LOG_TAG;
    }

    public static final String LOG_TAG = "IcsIndicator"; 
}
