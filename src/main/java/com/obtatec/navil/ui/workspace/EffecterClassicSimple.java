/*
 * Slides the current page and its two neighbours sideways as a swipe progresses. start reads the
 * page width, current index and page count from the effectee and picks the previous and next
 * pages, wrapping past the ends when looping. Each setFactor resets all three page matrices, then
 * translates the neighbour on the swipe side and the current page by the factor times the width.
 * end resets the matrices and tells the effectee to redraw, and onPageIndexChange picks the pages
 * again after the index moves. setEffectee must come before start, and start before setFactor.
 */
package com.obtatec.navil.ui.workspace;

import android.view.animation.DecelerateInterpolator;

import com.obtatec.navil.debug.Debug;
import com.obtatec.navil.ui.framework.LMatrix;
import com.obtatec.navil.ui.framework.SView;
import com.obtatec.navil.utils.Logit;

public class EffecterClassicSimple extends Effecter {
	/**
	 * Page width taken in start, used as the unit for every translation below.
	 */
	private int mWidth = 0;

	private SView mCurPage = null;
	private SView mNextPage = null;
	private SView mPrePage = null;

	private int mCurPageIndex;
	private int mPageCount;

	/**
	 * Set by start and cleared by end; onPageIndexChange keeps the value from the last start.
	 */
	private boolean mIsLoop = false;

	Effectee mEE;

	@Override
	public void setEffectee(Effectee ee) {
		mEE = ee;
	}

	@Override
	public void start(boolean isLoop) {
		Effectee ee = mEE;
		mIsLoop = isLoop;
		Effectee.PageDimens dimen = new Effectee.PageDimens();
		ee.getPageDimens(dimen);
		mWidth = dimen.mWidth;

		int curPageIndex = ee.getCurPageIndex();
		mCurPageIndex = curPageIndex;
		int pageCount = ee.getPageCount();
		mPageCount = pageCount;

		// A single page gets no neighbours, and mCurPage is cleared here. setFactor does
		// nothing while mCurPage is null.
		if (pageCount == 1) {
			mCurPage = mPrePage = mNextPage = null;
			return;
		}
		mCurPage = ee.getPage(curPageIndex);
		// With looping on, the first page's previous page is the last one: for 5 pages at index 0,
		// previous is 4 and next is 1.
		if (curPageIndex == 0 && mIsLoop) {
			mPrePage = ee.getPage(pageCount - 1);
			mNextPage = ee.getPage(curPageIndex + 1);
		} else if (curPageIndex == pageCount - 1 && mIsLoop) {
			mPrePage = ee.getPage(curPageIndex - 1);
			mNextPage = ee.getPage(0);
		} else {
			mPrePage = ee.getPage(curPageIndex - 1);
			mNextPage = ee.getPage(curPageIndex + 1);
		}
	}

	@Override
	public void end() {
		clearPageSView(mCurPage);
		clearPageSView(mNextPage);
		clearPageSView(mPrePage);
		mIsLoop = false;
		// Called after the matrix resets so the effectee picks up the cleared state.
		mEE.onEffectMatrixChange();
	}

	@Override
	public void setFactor(float factor) {

		if (mCurPage == null) {
			Logit.d("class", "setFactor-->return");
			return;
		}
		System.currentTimeMillis();
		int pageIndex = mCurPageIndex;
		int pageCount = mPageCount;
		Debug.asserts(pageIndex >= 0 && pageIndex <= pageCount - 1, "pageIndex = " + pageIndex + ";pageCount = " + pageCount);

		// All three are reset before moving any, so when the swipe changes direction the neighbour
		// on the old side is not left shifted.
		clearPageSView(mCurPage);
		clearPageSView(mPrePage);
		clearPageSView(mNextPage);

		// A positive factor moves the previous page into view; zero falls to the next-page branch
		// and translates it by 0.
		if (factor > 0) {
			// 上一屏被设置
			setPrePageAnimation(factor, pageIndex, pageCount, mPrePage);
		} else {
			// 下一屏被设置
			setNextPageAnimation(factor, pageIndex, pageCount, mNextPage);
		}
		// 当前屏被设置
		setCurPageAnimation(factor, pageIndex, pageCount, mCurPage);

		System.currentTimeMillis();
	}

	private void setPrePageAnimation(float factor, int pageIndex, int pageCount, SView prePage) {
		int width = mWidth;

		if (prePage != null) {
			LMatrix m = prePage.getEffectMatrix();
			if (mIsLoop && pageIndex == 0) {
				// The wrapped previous page is shifted by pageCount widths first: width 100, 5
				// pages, factor 0.3 gives -500 + 30 = -470.
				m.setTranslate(-pageCount * width + width * factor, 0);
			} else {
				m.setTranslate(width * factor, 0);
			}
			prePage.onEffectMatrixChange();
		}
	}

	private void setCurPageAnimation(float factor, int pageIndex, int pageCount, SView curPage) {
		int width = mWidth;
		int width2 = width / 2;
		// At a non-looping edge the page only stretches up to half a width, eased by a
		// decelerating curve, 1 - (1 - t)^4 for this setting: factor 0.5 with width 100 gives
		// 0.9375 * 50 = 46.875.
		if (!mIsLoop && pageIndex == 0 && factor > 0) {
			DecelerateInterpolator interpolator = new DecelerateInterpolator(2.0f);
			float interpolation = interpolator.getInterpolation(factor);
			LMatrix m = mCurPage.getEffectMatrix();
			m.setTranslate(width2 * interpolation, 0);
		} else if (!mIsLoop && pageIndex == pageCount - 1 && factor < 0) {
			DecelerateInterpolator interpolator = new DecelerateInterpolator(2.0f);
			// Mirror of the first-page case: the interpolator is fed the positive -factor and the
			// result negated, so factor -0.5 gives -46.875.
			float interpolation = -interpolator.getInterpolation(-factor);
			LMatrix m = mCurPage.getEffectMatrix();
			m.setTranslate(width2 * interpolation, 0);
		} else {
			LMatrix m = mCurPage.getEffectMatrix();
			m.setTranslate(width * factor, 0);
		}
		mCurPage.onEffectMatrixChange();
	}

	private void setNextPageAnimation(float factor, int pageIndex, int pageCount, SView nextPage) {
		int width = mWidth;
		if (nextPage != null) {
			LMatrix m = nextPage.getEffectMatrix();
			if (mIsLoop && pageIndex == pageCount - 1) {
				// The wrapped next page is pushed pageCount widths right: width 100, 5 pages,
				// factor -0.3 gives 500 - 30 = 470.
				m.setTranslate(pageCount * width + width * factor, 0);
			} else {
				m.setTranslate(width * factor, 0);
			}
			nextPage.onEffectMatrixChange();
		}
	}

	/**
	 * 清除屏的特效（旋转或平移等等）
	 */
	public void clearPageSView(SView page) {
		if (page != null) {
			page.setBackground(null);
			LMatrix m = page.getEffectMatrix();
			if (!m.isIdentity()) {
				m.reset();
				page.onEffectMatrixChange();
			}
		}
	}

	@Override
	public void onPageIndexChange() {
		// The old pages are cleared before the references are replaced, since afterwards nothing
		// would reset them.
		clearPageSView(mCurPage);
		clearPageSView(mNextPage);
		clearPageSView(mPrePage);

		Effectee ee = mEE;
		int curPageIndex = ee.getCurPageIndex();
		mCurPageIndex = curPageIndex;
		int pageCount = ee.getPageCount();
		mPageCount = pageCount;

		if (pageCount == 1) {
			mCurPage = mPrePage = mNextPage = null;
			return;
		}

		// Same selection as start, but mWidth and mIsLoop keep the values from start.
		mCurPage = ee.getPage(curPageIndex);
		if (curPageIndex == 0 && mIsLoop) {
			mPrePage = ee.getPage(pageCount - 1);
			mNextPage = ee.getPage(curPageIndex + 1);
		} else if (curPageIndex == pageCount - 1 && mIsLoop) {
			mPrePage = ee.getPage(curPageIndex - 1);
			mNextPage = ee.getPage(0);
		} else {
			mPrePage = ee.getPage(curPageIndex - 1);
			mNextPage = ee.getPage(curPageIndex + 1);
		}
	}
}
