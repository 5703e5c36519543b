/*
 * Supplies a ScreenSearcher with grid dimensions given through setDimens, and registers itself as
 * that searcher's callback, so the searcher reads cell size and column and row counts from here.
 */
package com.obtatec.navil.ui.workspace;

/**
 * 当进行推拉式合并的时候，dragging stateChanged时，更新状态
 */
public class DynamicSearcherWhenPushMerge extends ScreenSearcher implements ScreenSearcher.Callback{
	/** 进行推拉式合并的时候，dragging stateChanged时 */
	DragHandlerForDesktopPushMerge mDragHandlerForPushMerge = null;
	public void setPushMergeHandler(DragHandlerForDesktopPushMerge h){
		mDragHandlerForPushMerge = h;
	}

	public DynamicSearcherWhenPushMerge(){
		register(this);
	}
	
	private int mWidth = 0;
	private int mHeight = 0;
	private int mCols = 0;
	private int mRows = 0;
	public void setDimens(int width, int height, int cols, int rows){
		mWidth = width;
		mHeight = height;
		mCols = cols;
		mRows = rows;
	}
	
	@Override
    public int getCellUnitWidth() {
		return mWidth;
    }
	
	@Override
    public int getCellUnitHeight() {
	    return mHeight;
    }
	
	@Override
    public int[] getSchema() {
	    // Columns first, then rows; both are zero until setDimens is called.
	    return new int[]{ mCols, mRows };
    }

	@Override
    public boolean isEmpty(int cx, int cy, int xs, int ys) {
	    // Reports every region as occupied, whatever its position or size.
	    return false;
    }

}
