/*
 * Holds one GnPageView child per screen and places views on a page by grid cells, turning cell
 * spans and positions into pixel sizes and offsets. Pages are appended with addScreen and
 * addressed by child index, so a screen number is a page's position among the children. showScreen
 * leaves exactly one page visible.
 */
package com.obtatec.navil.ui.workspace;

import android.content.Context;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.obtatec.navil.G;
import com.obtatec.navil.debug.Debug;
import com.obtatec.navil.ui.framework.GnPageView;

/**
 * <p>
 * NativeLayer的功能是容纳一屏的所有的系统原生view,比如插件和部件。为View提供一个二维的、坐标系与屏幕一致的容器。
 * </p>
 */
public class NativeLayer extends FrameLayout {
	private static final String TAG = "NativeLayer";
	private int mCurScreen = 0;
	private int mColNum = 0;
	private int mRowNum = 0;
	private int mColWidth = 0;
	private int mRowHeight = 0;
	private int mTotalWidth = 0;
	private int mTotalHeight = 0;

	/**
	 * 以二维形式展现一屏的布局的容器。
	 * 
	 * <p>
	 * 整个容器以二维坐标的形式划分Cell。totalWidth,totalHeight是整个容器的长宽，
	 * Cell的长宽由其分别除以列数和行数得到。
	 * </p>
	 */
	public NativeLayer(Context context, int colNum, int rowNum, int totalWidth,
			int totalHeight) {
		super(context);

		mColNum = colNum;
		mRowNum = rowNum;

		// Integer division drops any remainder: 1081 px over 4 columns gives 270 px cells with 1
		// px unused. A column or row count of zero throws ArithmeticException.
		mColWidth = totalWidth / colNum;
		mRowHeight = totalHeight / rowNum;
		mTotalWidth = totalWidth;
		mTotalHeight = totalHeight;
	}

	/**
	 * 向容器的某一屏中添加一个view
	 * 
	 * @param view
	 *            所要添加的元素view
	 * @param screen
	 *            所放入的原生分层的层次
	 * @param spanX
	 *            view占据的宽Cell数
	 * @param spanY
	 *            view占据的高Cell数
	 * @param x
	 *            view左上角在所在原生分层中的X轴坐标
	 * @param y
	 *            view左上角在所在原生分层中的Y轴坐标
	 */
	public void addGnView(View view, int screen, int spanX, int spanY, int x,
			int y) {
		// screen must name an existing page and each span must fit in the grid; x and y are not
		// range-checked here. Pixels are cell count times cell size: spanX 2 at x 1 with 270 px
		// cells gives width 540 and left 270.
		int count = this.getChildCount();
		Debug.asserts(screen >= 0 && screen < getChildCount() && spanX > 0
				&& spanX <= mColNum && spanY > 0 && spanY <= mRowNum, "screen="
				+ screen + ";spanx=" + spanX + ";spany=" + spanY + ";x=" + x
				+ ";y=" + y + ";childCount=" + count + ";mColNum=" + mColNum
				+ ";mRowNum=" + mRowNum);
		GnPageView pageView = (GnPageView) getChildAt(screen);
		pageView.addGnView(view, spanX * mColWidth, spanY * mRowHeight, x
				* mColWidth, y * mRowHeight);
	}

	/**
	 * 在容器内移去某一个原生view元素
	 * @see {@link #addGnView(View, int, int, int, int, int)}
	 */
	public void rmGnView(View view, int screen, int spanX, int spanY, int x,
			int y) {
		int count = this.getChildCount();
		Debug.asserts(screen >= 0 && screen < getChildCount() && spanX > 0
				&& spanX <= mColNum && spanY > 0 && spanY <= mRowNum, "screen="
				+ screen + ";spanx=" + spanX + ";spany=" + spanY + ";x=" + x
				+ ";y=" + y + ";childCount=" + count + ";mColNum=" + mColNum
				+ ";mRowNum=" + mRowNum);

		// Uses the same cell-to-pixel conversion as addGnView.
		GnPageView pageview = (GnPageView) getChildAt(screen);
		pageview.rmGnView(view, spanX * mColWidth, spanY * mRowHeight, x
				* mColWidth, y * mRowHeight);
	}

	/**
	 * 设置某一个view在容器中的坐标
	 * 
	 * @param view 原生元素组件
	 * @param screen 所在层数
	 * @param x X方向坐标
	 * @param y Y方向坐标
	 */
	public void setPos(final View view, final int screen, final int x,
			final int y) {
		// A view without layout params is treated as not yet added: the check expects it to have
		// no parent, and nothing is moved.
		LayoutParams lp = (LayoutParams) view.getLayoutParams();
		if (lp == null) {
			ViewParent parent = view.getParent();
			Debug.asserts(parent == null, "parent=" + parent);
			return;
		}
		// 在主线程中执行
		G.sMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				Debug.asserts(screen >= 0 && screen < getChildCount()
						&& x >= 0 && x < mColNum && y >= 0 && y < mRowNum);
				GnPageView pageView = (GnPageView) getChildAt(screen);
				pageView.setPos(view, x * mColWidth, y * mRowHeight);
			}
		});
	}

	/**
	 * 调整某一层的可见性。
	 */
	private void setScreenVisible(int screen, boolean visible) {
		Debug.asserts(screen >= 0 && screen < getChildCount(), ";screen="
				+ screen + ";count=" + getChildCount());
		GnPageView gpv = (GnPageView) getChildAt(screen);
		// INVISIBLE keeps hidden pages in the layout, so they still take up their space.
		gpv.setVisibility(visible ? VISIBLE : INVISIBLE);
	}

	/**
	 * 设置当前显示屏幕为指定的屏幕数目
	 * @param screen 当前应该显示的层数
	 */
	public void showScreen(int screen) {
		// Only the given page is left visible; every other page is hidden.
		for (int i = 0; i < getChildCount(); i++) {
			if (i != screen) {
				setScreenVisible(i, false);
			}
		}
		mCurScreen = screen;
		setScreenVisible(screen, true);
	}

	/** 移除某一屏 */
	public void rmScreen(int Screen) {
		// Every page after this one shifts down one index, so higher screen numbers then refer to
		// different pages.
		this.removeViewAt(Screen);
	}

	/** 添加一个新的层 */
	public void addScreen() {
		// Each page spans the whole container. The new page takes the next index, equal to the
		// child count before the add.
		GnPageView w = new GnPageView(mContext, mTotalWidth, mTotalHeight);
		addView(w);
	}
}
