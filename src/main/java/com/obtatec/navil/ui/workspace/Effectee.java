/*
 * Describes a paged view that an Effecter drives: its area, its pages and their grid, page
 * contents, the current page and the matrix the effect changes.
 */
package com.obtatec.navil.ui.workspace;

import android.graphics.Rect;

import com.obtatec.navil.ui.framework.LMatrix;
import com.obtatec.navil.ui.framework.SView;

public interface Effectee {
	/**
	 * Filled in place by getPageDimens; every field is zero until then.
	 */
	static class PageDimens{
		public int mWidth = 0;
		public int mHeight = 0;
		public int mColCnt = 0;
		public int mRowCnt = 0;
	}
	
	Rect getArea();
	
	void setEffecter(Effecter destEffecter);
	
	int getPageCount();

	void getPageDimens(PageDimens outDimens);
	
	/**
	 * get content of a page.
	 */
	int getPageContent(int type, SView[][] cells);

	void setPageIndexImm(int pageIdx);

	int getCurPageIndex();

	SView getPage(int pageIdx);

	Effecter getEffecter();
	
	LMatrix getEffectMatrix();

	void onEffectMatrixChange();

	void invalidate();
}
