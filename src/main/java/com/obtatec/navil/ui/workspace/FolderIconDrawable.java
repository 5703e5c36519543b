/*
 * Draws a folder icon as a background with small copies of the child icons laid out in a grid
 * inside it. refresh rebuilds those copies from the folder's children, or for a custom folder
 * switches the background and drops them, and then invalidates; draw paints the background first
 * and the copies over it. Layout counts come from NavilSettings once, at construction, and the
 * intrinsic size always follows the current background. The copies stay empty until the first
 * refresh.
 */
package com.obtatec.navil.ui.workspace;

import com.obtatec.navil.G;
import com.obtatec.navil.R;
import com.obtatec.navil.db.BasicInfo;
import com.obtatec.navil.settings.NavilSettings;
import com.obtatec.navil.ui.framework.CDrawable;
import com.obtatec.navil.ui.framework.LCanvas;
import com.obtatec.navil.ui.framework.SView;

import java.util.ArrayList;

public class FolderIconDrawable extends CDrawable {
	private final String TAG = "FolderDrawable";
	final int mFolderColumnCount;
	final int mFolderRowCount;
	final int mSnapRowCount;
	final int mSnapColumnCount;
	final int mOutPadding;
	final int mSnapWidth;
	final int mSnapHeight;

	/**
	 * Rebuilt as a whole on each refresh, holding one bounded drawable per shown child.
	 */
	private ArrayList<CDrawable> mSnaps;
	private CDrawable mBg;
	private FolderSView mFloderSView;

	public FolderIconDrawable(FolderSView floder) {
		mFolderColumnCount = NavilSettings.getInteger("FOLDER_COLUMN_COUNT");
		mFolderRowCount = NavilSettings.getInteger("FOLDER_ROW_COUNT");
		mSnapRowCount = NavilSettings.getInteger("FOLDER_ICON_SNAP_ROW_COUNTE");
		mSnapColumnCount = NavilSettings.getInteger("FOLDER_ICON_SNAP_COLUMN_COUNT");
		mOutPadding = NavilSettings.getInteger("FOLDER_ICON_SNAP_OUT_PADDING");
		mSnapWidth = NavilSettings.getInteger("FOLDER_ICON_SNAP_WIDTH");
		mSnapHeight = NavilSettings.getInteger("FOLDER_ICON_SNAP_HEIGHTE");

		mSnaps = new ArrayList<CDrawable>();
		mFloderSView = floder;
		mBg = G.getDrawable(R.drawable.navil_folder_bg);
	}

	public void refresh() {
		// Custom folders swap the background and do not rebuild mSnaps, so earlier snaps are cleared.
		if (mFloderSView.isCustomFolderEx()) {
			mBg = G.getDrawable(R.drawable.qapp_icon);
			mSnaps.clear();
		} else {
			buildSnapDrawable();
		}
		invalidateSelf();
	}

	private void buildSnapDrawable() {
		// folder bg width and height， snap's cell width it's width and height.
		int bgW = mBg.getIntrinsicWidth();
		int bgH = mBg.getIntrinsicHeight();

		ArrayList<BasicInfo> snapInfos = getSnapInfoList();

		// Example: background 96 wide, padding 8, 2 snap columns gives (96 - 16) / 2 = 40 per
		// cell.
		int snapCellW = (bgW - mOutPadding * 2) / mSnapColumnCount;
		int snapCellH = (bgH - mOutPadding * 2) / mSnapRowCount;

		// snap's padding in each cell.
		int iconLeftInCell = (snapCellW - mSnapWidth) / 2;
		int iconTopInCell = (snapCellH - mSnapHeight) / 2;

		mSnaps.clear();

		int folderColumnCount = mFolderColumnCount;

		ArrayList<SView> folderChildren = mFloderSView.getFolderChildren();
		int childCount = folderChildren.size();

		// Row count rounded up: 5 children in 4 columns gives 1 + 1 = 2 rows.
		int curRowCount = childCount / folderColumnCount + ((childCount % folderColumnCount == 0) ? 0 : 1);

		for (BasicInfo info : snapInfos) {
			// folder cell positions.
			int cellX = info.getCellX();
			int cellY = info.getCellY();

			// Rows are flipped, then the index is rewrapped into the snap grid, so folder and snap
			// column counts may differ: 4 folder columns, 2 rows, cellY 1, cellX 2 gives index 2,
			// which with 2 snap columns is snap column 0, row 1.
			int index = ((curRowCount - 1 - cellY) * folderColumnCount) + cellX;

			// snap icon cell positions.
			int snapCellX = index % mSnapColumnCount;
			int snapCellY = index / mSnapColumnCount;

			CDrawable icon = new CDrawable(info.getIcon());

			// With the example sizes, snap column 1 starts at 40 + 8 + 4 = 52.
			int left = snapCellX * snapCellW + mOutPadding + iconLeftInCell;
			int top = snapCellY * snapCellH + mOutPadding + iconTopInCell;
			int right = left + mSnapWidth;
			int bottom = top + mSnapHeight;
			icon.setBounds(left, top, right, bottom);

			mSnaps.add(icon);
		}
	}

	private ArrayList<BasicInfo> getSnapInfoList() {
		int folderColumnCount = mFolderColumnCount;
		ArrayList<SView> folderChildren = mFloderSView.getFolderChildren();

		ArrayList<BasicInfo> snapInfos = new ArrayList<BasicInfo>();
		int snapCount = mSnapRowCount * mSnapColumnCount;

		int childCount = folderChildren.size();

		// Computed the same way as in buildSnapDrawable, so both agree on which children are
		// shown.
		int curRowCount = childCount / folderColumnCount + ((childCount % folderColumnCount == 0) ? 0 : 1);

		for (int i = 0; i < childCount; i++) {
			SView child = folderChildren.get(i);
			BasicInfo info = (BasicInfo) child.getInfo();

			// folder cell positions.
			int cellX = info.getCellX();
			int cellY = info.getCellY();

			// folder rows are flipped before indexing
			int index = ((curRowCount - 1 - cellY) * folderColumnCount) + cellX;
			// Only children whose flipped index fits the snap grid are kept: with 2 by 2 snaps,
			// indices 0 to 3.
			if (index < snapCount) {
				snapInfos.add(info);
			}
		}

		return snapInfos;
	}

	@Override
	public void draw(LCanvas c) {
		mBg.draw(c);
		// Snaps are drawn in child order, after the background, so they sit on top.
		for (CDrawable snap : mSnaps) {
			snap.draw(c);
		}
	}

	@Override
	public int getIntrinsicHeight() {
		return mBg.getIntrinsicHeight();
	}

	@Override
	public int getIntrinsicWidth() {
		return mBg.getIntrinsicWidth();
	}

}
