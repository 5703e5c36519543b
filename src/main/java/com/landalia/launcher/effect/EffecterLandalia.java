/*
 * Drives a swipe-style transition between launcher pages by handing a pair of ViewGroup3D wrappers
 * and a progress value to APageEase.updateEffect for the chosen effect type. start reads the page
 * width and page count from the Effectee and picks the current page and its previous and next
 * neighbours, wrapping at the ends when looping. It shifts each neighbour's post matrix onto the
 * current page's slot and binds the three pages to the wrappers. setFactor is then called per
 * frame, onPageIndexChange re-picks the three pages after the index moves, and end clears every
 * transform. setEffectee must precede start, and start must precede setFactor.
 */
package com.landalia.launcher.effect;

import com.obtatec.navil.ui.framework.LMatrix;
import com.obtatec.navil.ui.framework.SView;
import com.obtatec.navil.ui.workspace.Effectee;
import com.obtatec.navil.ui.workspace.Effecter;

/**
 * @brief 3D Effecter.
 */
public class EffecterLandalia extends Effecter  
{	
	/**
	 * Set by setEffectee; every other method dereferences it, so it must be non-null before start.
	 */
	Effectee mEE;
	/**
	 * Page width captured in start and reused by onPageIndexChange to offset neighbours; it is not
	 * re-read on an index change.
	 */
	private int  mWidth = 0;
	
	/**
	 * When a loop has exactly two pages, mPrePage and mNextPage hold the same SView; with a single
	 * page mCurPage is null, and setFactor then only invalidates.
	 */
	private SView mCurPage = null;
	private SView mNextPage = null;
	private SView mPrePage = null;
	
	/**
	 * Wrappers handed to APageEase; each is rebound to its SView through SetPageSView whenever the
	 * three pages are re-picked.
	 */
	private ViewGroup3D mLandaliaPrePage = new ViewGroup3D();
	private ViewGroup3D mLandaliaCurPage = new ViewGroup3D();
	private ViewGroup3D mLandaliaNextPage= new ViewGroup3D();
	/**
	 * When true, the first and last pages count as neighbours of each other; end resets it to
	 * false.
	 */
	private boolean mIsLoop = false;
	
	/**
	 * One of the LANDALIA_EFFECT_* ids, forwarded unchanged to APageEase.updateEffect.
	 */
	private int mEffectType = 0; // default
	
	/**
	 * Derived once from the effect type in the constructor and passed to every SetPageSView call.
	 */
	private boolean mIsNeedClip = false;
	
	/**
	 * Set by end so that a later onPageIndexChange only resets the pages and does not rebuild
	 * them; cleared by start.
	 */
	private boolean mIsEnd = false;
	
	/**
	 * Effect ids run from 0 to 32; LANDALIA_EFFECT_MAX is one past the last id, so it equals their
	 * count.
	 */
	public static final int LANDALIA_EFFECT_DEFAULT       = 0;
	public static final int LANDALIA_EFFECT_RANDOM        = 1;
	public static final int LANDALIA_EFFECT_SEQUENCE      = 2;
	public static final int LANDALIA_EFFECT_BINARIES      = 3;
	public static final int LANDALIA_EFFECT_BLIND         = 4;
	public static final int LANDALIA_EFFECT_FAN           = 5;
	public static final int LANDALIA_EFFECT_BIGFAN        = 6;
	public static final int LANDALIA_EFFECT_TORNADO       = 7;
	public static final int LANDALIA_EFFECT_WHEEL         = 8;
	public static final int LANDALIA_EFFECT_CYLINDER      = 9;
	public static final int LANDALIA_EFFECT_BALL          = 10;
	public static final int LANDALIA_EFFECT_CROSS         = 11;
	public static final int LANDALIA_EFFECT_JUMP          = 12;
	public static final int LANDALIA_EFFECT_MELT          = 13;
	public static final int LANDALIA_EFFECT_UPRIGHT       = 14;	
	public static final int LANDALIA_EFFECT_FLIP          = 15;
	public static final int LANDALIA_EFFECT_SCROLL        = 16;
	public static final int LANDALIA_EFFECT_ROTATE        = 17;
	public static final int LANDALIA_EFFECT_WAVE          = 18;
	public static final int LANDALIA_EFFECT_PRESS         = 19;
	public static final int LANDALIA_EFFECT_INBOX         = 20;
	public static final int LANDALIA_EFFECT_FADEIN        = 21;
	public static final int LANDALIA_EFFECT_OUTBOX        = 22;
	public static final int LANDALIA_EFFECT_GS3           = 23;	
	public static final int LANDALIA_EFFECT_ELASTICITY    = 24;				
	public static final int LANDALIA_EFFECT_ELECTRIC_FAN 	= 25;
	public static final int LANDALIA_EFFECT_ROLL 			= 26;
	public static final int LANDALIA_EFFECT_WINDOW 		= 27;
	public static final int LANDALIA_EFFECT_ERASE 			= 28;
	public static final int LANDALIA_EFFECT_WIND 			= 29;
	public static final int LANDALIA_EFFECT_HUMP 			= 30;
	public static final int LANDALIA_EFFECT_CERAUNITE 		= 31;
	public static final int LANDALIA_EFFECT_SNAKE 			= 32;
	public static final int LANDALIA_EFFECT_MAX            = 33;
	
	public EffecterLandalia(int type)
	{
		mEffectType = type;
		// Clipping is fixed per instance, so a different effect type needs a new EffecterLandalia.
		mIsNeedClip = isNeedClip(type);
	}
	@Override
	public void setEffectee(Effectee ee) 
	{
		mEE = ee;
	}
	
	@Override
	public void start(boolean bLoop) 
	{
		Effectee ee = mEE;
		mIsLoop = bLoop;
        mIsEnd  = false;
		
		// Get effectee page width
		Effectee.PageDimens pageDimens = new Effectee.PageDimens();		
		ee.getPageDimens(pageDimens);				
		Effectee.PageDimens dimen = pageDimens;				
		mWidth  =  dimen.mWidth;	
        
        int curPageIndex = ee.getCurPageIndex();
        int pageCount    = ee.getPageCount();

        // A single page has nothing to slide to; the method returns before any page is translated
        // or bound to a wrapper.
        if (pageCount == 1)
        {
        	mCurPage = null;
        	return;
        }
        
        mCurPage = ee.getPage(curPageIndex);
        
        // Each neighbour's post matrix is translated by (current index - neighbour index) * width;
        // with 5 pages, width 480 and current page 0 looping, page 4 moves by -1920 and page 1 by
        // -480.
        if (curPageIndex == 0 && mIsLoop)
        {	
        	// more than two pages
        	if (pageCount - 1 != curPageIndex + 1)
        	{
        		mPrePage = ee.getPage(pageCount - 1);
        		mNextPage = ee.getPage(curPageIndex +1);
        		modifyPostMatrix(mPrePage, -(pageCount - 1) * mWidth);
        		modifyPostMatrix(mNextPage, -mWidth);            		
        	}
        	else
        	{
        		// only two pages
        		mNextPage = ee.getPage(curPageIndex +1);
        		modifyPostMatrix(mNextPage, -mWidth);
        		mPrePage = mNextPage;    		
        	}
        }
        else if (curPageIndex == pageCount - 1 && mIsLoop)
        {
        	if (curPageIndex - 1 != 0)
        	{
        		// more than two pages
            	mPrePage = ee.getPage(curPageIndex - 1);
                modifyPostMatrix(mPrePage, mWidth);                
            		
                mNextPage = ee.getPage(0);
                modifyPostMatrix(mNextPage, (pageCount - 1) * mWidth);	                
        	}
        	else
        	{
        		// only two pages
        		mPrePage = ee.getPage(curPageIndex - 1);
            	modifyPostMatrix(mPrePage, mWidth); 
            	
            	mNextPage = mPrePage;
        	}        	        	
        }
        else
        {
            mPrePage = ee.getPage(curPageIndex - 1);
            mNextPage = ee.getPage(curPageIndex + 1);
            modifyPostMatrix(mPrePage, mWidth);
            modifyPostMatrix(mNextPage, -mWidth);
        }
        
        mEE.invalidate();
        
        // In the two-page loop the previous and next wrappers receive the same SView.
        mLandaliaPrePage.SetPageSView(mPrePage, mIsNeedClip);
        mLandaliaCurPage.SetPageSView(mCurPage, mIsNeedClip);
        mLandaliaNextPage.SetPageSView(mNextPage, mIsNeedClip);
	}

    /**
     * Sets the page's post matrix to a horizontal translation of tx and notifies the page of the
     * change; a null page is skipped, so callers can pass an absent neighbour.
     */
    private void modifyPostMatrix(SView page, int tx)
    {
        if (page != null)
        {
            LMatrix m = page.getPostMatrix();
            m.setTranslate(tx, 0);
            page.onPostMatrixChange();
        }
    }
    
    @Override
    public void end() 
    {
    	// Marks the transition finished, so onPageIndexChange calls that arrive later only reset
    	// the pages.
    	mIsEnd = true;
    	
    	mLandaliaPrePage.clearTransform();
    	mLandaliaCurPage.clearTransform();
    	mLandaliaNextPage.clearTransform();
    	
    	// Reset SView states
        clearPageSView(mCurPage);
        clearPageSView(mNextPage);
        clearPageSView(mPrePage);
        
        // Looping has to be requested again through start.
        mIsLoop = false;
        
        // Refresh
        mEE.onEffectMatrixChange();
        mEE.invalidate();
    }

    @Override
    public void setFactor(float factor)
    {   	
        // Invalidates before any check, so a redraw is requested even when there is only one page.
        mEE.invalidate();               	
        	
        if (mCurPage != null)
        {
        	float landalia_factor = 0;
        	
        	// A positive factor pairs (pre, cur) and shifts the factor down by one, so 0.3 becomes
        	// degree -0.7; a non-positive factor pairs (cur, next) unchanged, so -0.3 stays -0.3.
        	if (factor > 0)
        	{
            	APageEase.setScrolldirection(false);
            	
            	if ((mPrePage != null) && !mPrePage.isVisible()) 
            	{
                    mPrePage.setVisible(true);
                }
                // In the two-page loop the next page is the previous page, so it is left visible.
                if ((mNextPage != null) && (mNextPage != mPrePage) && mNextPage.isVisible()) 
                {
                    mNextPage.setVisible(false);
                }
        		// Left scroll
        		landalia_factor = factor - 1;
            	APageEase.updateEffect(mLandaliaPrePage, mLandaliaCurPage, landalia_factor, 0,  mEffectType);
        	}
        	else
        	{
        		// Right scroll
        		if ((mPrePage != null) && mPrePage.isVisible()) 
            	{
        			mPrePage.setVisible(false);
            	}
            	if ((mNextPage != null) && !mNextPage.isVisible()) 
            	{
            		mNextPage.setVisible(true);
            	}

            	APageEase.setScrolldirection(true);
        		landalia_factor = factor;
            	APageEase.updateEffect(mLandaliaCurPage, mLandaliaNextPage, landalia_factor, 0,  mEffectType);
        	}
        }
 
    }
    
    /**
     * Returns a page to its resting state: no background, effect and post matrices reset (the page
     * is notified only when a matrix was not already identity), visible and fully opaque. A null
     * page is ignored, and a page shared by pre and next is simply cleared twice.
     */
    public void clearPageSView(SView pageSView)
    {
        // Reset background image of object for recycle the garbage.
        if (pageSView != null)
        {
        	pageSView.setBackground(null);
        	
            LMatrix m = pageSView.getEffectMatrix();
            if (!m.isIdentity())
            {
                m.reset();
                pageSView.onEffectMatrixChange();
            }
            
            m =  pageSView.getPostMatrix();
            if (!m.isIdentity())
            {
                m.reset();
                pageSView.onPostMatrixChange();
            }
            
            pageSView.setVisible(true);
            pageSView.setAlpha(1.0f);
        }
    }
    
    /**
     * Tears down the old pages as end does, then re-picks and re-translates them as start does,
     * using the width saved by start, unless end has already run.
     */
    @Override
    public void onPageIndexChange()
    {
    	// Clear old postMatrix and effectMatrix    	
    	mLandaliaPrePage.clearTransform();
    	mLandaliaCurPage.clearTransform();
    	mLandaliaNextPage.clearTransform();
        
    	// Reset SView states
        clearPageSView(mCurPage);
        clearPageSView(mNextPage);
        clearPageSView(mPrePage);
        
        // Reget SView
        Effectee ee = mEE;
        
        int curPageIndex = ee.getCurPageIndex();
        int pageCount    = ee.getPageCount();

        // With one page all three references are dropped, so later setFactor calls only
        // invalidate.
        if (pageCount == 1)
        {    		
        	mCurPage = null;
        	mPrePage = null;
        	mNextPage = null;
        	return;
        }

        // After end, the pages stay reset and nothing is rebound until the next start.
        if (!mIsEnd)
        {        		    		
        	mCurPage = ee.getPage(curPageIndex);
        	
            if (curPageIndex == 0 && mIsLoop)
            {	
            	if (pageCount - 1 != curPageIndex + 1)
            	{
            		// more than two pages, first page
            		mPrePage = ee.getPage(pageCount - 1);
            		mNextPage = ee.getPage(curPageIndex +1);
            		modifyPostMatrix(mPrePage, -(pageCount - 1) * mWidth);
            		modifyPostMatrix(mNextPage, -mWidth);            		
            	}
            	else
            	{
            		// only two pages, first page
            		mNextPage = ee.getPage(curPageIndex +1);
            		modifyPostMatrix(mNextPage, -mWidth);
            		mPrePage = mNextPage;
            	}
            }
            else if (curPageIndex == pageCount - 1 && mIsLoop)
            {
            	if (curPageIndex - 1 != 0)
            	{
            		// more than two pages, last page
                	mPrePage = ee.getPage(curPageIndex - 1);
                    modifyPostMatrix(mPrePage, mWidth);                
                		
                    mNextPage = ee.getPage(0);
                    modifyPostMatrix(mNextPage, (pageCount - 1) * mWidth);	                
            	}
            	else
            	{
            		// only two pages, last page
            		mPrePage = ee.getPage(curPageIndex - 1);
                	modifyPostMatrix(mPrePage, mWidth); 
                	
                	mNextPage = mPrePage;
            	}        	        	
            }
            else
            {
                mPrePage = ee.getPage(curPageIndex - 1);
                mNextPage = ee.getPage(curPageIndex + 1);
                modifyPostMatrix(mPrePage, mWidth);
                modifyPostMatrix(mNextPage, -mWidth);
            }
            mEE.invalidate();
            
            mLandaliaPrePage.SetPageSView(mPrePage, mIsNeedClip);
            mLandaliaCurPage.SetPageSView(mCurPage, mIsNeedClip);
            mLandaliaNextPage.SetPageSView(mNextPage, mIsNeedClip);
        }
    }
    
    /**
     * Returns true for 15 effect types, whose wrappers are bound with clipping; every other id,
     * including out-of-range ones, gets false.
     */
    private boolean isNeedClip(int type)
    {
    	// by default, no need to clip
    	boolean ret = false;
    	switch(type)
    	{
    		case LANDALIA_EFFECT_WHEEL:
    		case LANDALIA_EFFECT_BALL:
    		case LANDALIA_EFFECT_CYLINDER:
    		case LANDALIA_EFFECT_BINARIES:
    		case LANDALIA_EFFECT_BLIND:
    	    case LANDALIA_EFFECT_ROTATE:
    	    case LANDALIA_EFFECT_ROLL:
    	    case LANDALIA_EFFECT_WINDOW:
    	    case LANDALIA_EFFECT_TORNADO:
    	    case LANDALIA_EFFECT_ERASE:
    	    case LANDALIA_EFFECT_WIND:
    	    case LANDALIA_EFFECT_HUMP:
    	    case LANDALIA_EFFECT_CROSS:
    	    case LANDALIA_EFFECT_CERAUNITE:
    	    case LANDALIA_EFFECT_SNAKE:
    	    	ret = true;
    	    	break;
    	}
    	return ret;
    }
    
}
