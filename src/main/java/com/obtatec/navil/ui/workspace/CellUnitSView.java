/*
 * Draws an app icon cell that can overlay an attention badge at the top-right corner of the icon
 * image and, in edit mode, a delete button at the same corner. layout places the delete button
 * using the icon view's drawn bounds, and onDraw repeats that calculation for the badge and clamps
 * it to the cell. Highlighting goes through one static DelayedHighLighter shared by every cell, so
 * highlighting one cell takes the glow off the cell highlighted before it. The badge count is read
 * in onInfoChange and reused by each onDraw, so it only changes when the info changes.
 */
package com.obtatec.navil.ui.workspace;

import android.graphics.Rect;

import com.obtatec.navil.G;
import com.obtatec.navil.R;
import com.obtatec.navil.db.BasicInfo;
import com.obtatec.navil.settings.NavilSettings;
import com.obtatec.navil.ui.framework.CDrawable;
import com.obtatec.navil.ui.framework.ImageSView;
import com.obtatec.navil.ui.framework.LCanvas;
import com.obtatec.navil.ui.framework.SView;

public class CellUnitSView extends AppIconSView {
	public static final String LOG_TAG = "CellUnitSView";
	public static final boolean DEBUG = true;

	/**
	 * shared highlighter for cell units, delayed by 200 ms
	 */
	static DelayedHighLighter sHighLighter = new DelayedHighLighter(200);

	private CDrawable mDelBtnNormal;
	private CDrawable mDelBtnPressed;
	private int mDelBtnWidth;
	private int mDelBtnHeight;
	private ImageSView mDelBtn;
	/**
	 * Only decides whether onDraw paints the delete button; isDelBtnArea hit-tests the button
	 * whether or not edit mode is on.
	 */
	private boolean mEditMode = false;

	private AttentionView mAttentionView;
	/**
	 * Cached badge count, written only by onInfoChange and read by onDraw, and only when the
	 * provider is an AttentionProvider.
	 */
	private int mAttentionCount;

	/**
	 * the mode used to show delete button
	 * 
	 * @param editMode
	 */
	public void setEditMode(boolean editMode) {
		mEditMode = editMode;
		invalidate();
	}

	public boolean getEditMode() {
		return mEditMode;
	}

	/**
	 * Supplies the badge view to draw over a cell; a null result means no badge is drawn.
	 */
	public static interface AttentionView {
		SView getSView(SView base);
	}

	/**
	 * Shares the source's drawables, button size and attention provider but builds its own delete
	 * button view, so button position and pressed state are separate per copy; edit mode and the
	 * cached attention count start at their defaults.
	 */
	public CellUnitSView(CellUnitSView sCellUnitSView) {
		super(sCellUnitSView);
		mAttentionView = sCellUnitSView.mAttentionView;
		mDelBtnNormal = sCellUnitSView.mDelBtnNormal;
		mDelBtnPressed = sCellUnitSView.mDelBtnPressed;
		mDelBtnWidth = sCellUnitSView.mDelBtnWidth;
		mDelBtnHeight = sCellUnitSView.mDelBtnHeight;
		mDelBtn = new ImageSView();
		mDelBtn.setDrawable(mDelBtnNormal);
	}

	public CellUnitSView copy() {
		return new CellUnitSView(this);
	}

	/**
	 * The button size comes from the intrinsic size of the normal drawable, and layout uses it
	 * both to position and to size the button.
	 */
	public CellUnitSView() {
		mDelBtnNormal = G
				.getDrawable(R.drawable.gn_del_normal_btn);
		mDelBtnPressed = G
				.getDrawable(R.drawable.gn_del_pressed_btn);
		mDelBtnWidth = mDelBtnNormal.getIntrinsicWidth();
		mDelBtnHeight = mDelBtnNormal.getIntrinsicHeight();

		mDelBtn = new ImageSView();
		mDelBtn.setDrawable(mDelBtnNormal);

		setIconHeight(G.getIconHeightWithDefaultValue());
		setSpace(NavilSettings.getInteger("SPACE_IN_ICON_TEXT"));
	}

	public String getTag() {
		return LOG_TAG;
	}

	/**
	 * Only schedules removal after the highlighter's delay; the delayed removal invalidates the
	 * highlighted view itself.
	 */
	public void deHighlightIcon() {
		sHighLighter.cancel();
	}

	public void deHighlightIconImm() {
		sHighLighter.cancelImm();
		invalidate();
	}

	/**
	 * Glows the icon view mIcon rather than the whole cell, after the shared delay.
	 */
	public void highlightIcon() {
		sHighLighter.set(mIcon);
		invalidate();
	}

	public void highlightIconImm() {
		sHighLighter.setImm(mIcon);
		invalidate();
	}

	/**
	 * Falls back to the AttentionProvider singleton when no provider has been set.
	 */
	private AttentionView getAttentionView() {
		return mAttentionView == null ? AttentionProvider.getInstance() : mAttentionView;
	}

	/**
	 * detect whether touch region in the area of delete button.
	 * 
	 * @param pX
	 *            point x in view.
	 * @param pY
	 *            point y in view.
	 * @return true if detect inside the delete button, else return false.
	 */
	public boolean isDelBtnArea(int pX, int pY) {
		// Bounds are inclusive on every edge. A hit swaps in the pressed drawable and posts a
		// restore to the normal drawable 100 ms later, so each hit also flashes the button.
		Rect delArea = mDelBtn.getArea();
		boolean inArea = (pX >= delArea.left && pX <= delArea.right && pY >= delArea.top && pY <= delArea.bottom);
		if (inArea == true) {
			mDelBtn.setDrawable(mDelBtnPressed);
			G.sEventHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mDelBtn.setDrawable(mDelBtnNormal);
				}
			}, 100, null);
		}
		return inArea;
	}

	@Override
	public void layout() {
		super.layout();

		ImageSView iconView = getIconView();
		// Right-aligns the button with the drawn image: icon x 10, draw offset 4, drawn width 64
		// and button width 24 put the button at x 54, with its top on the image top.
		int delBtnPX = iconView.getX() + iconView.getDrawW() + iconView.getDrawX() - mDelBtnWidth;
		int delBtnPY = iconView.getY() + iconView.getDrawY();
		mDelBtn.setPos(delBtnPX, delBtnPY);
		
		// set fix size here since the decode procedure of drawable is not fast.
		mDelBtn.setSize(mDelBtnWidth, mDelBtnHeight);
	}

	public void onDraw(LCanvas canvas) {
		super.onDraw(canvas);

		Object rawInfo = getInfo();
		// Info that is not a BasicInfo gets no badge.
		if (rawInfo instanceof BasicInfo) {
			AttentionView provider = getAttentionView();
			SView sView;
			// The singleton provider is asked by cached count; any other provider is handed this
			// cell.
			if (provider instanceof AttentionProvider) {
				sView = ((AttentionProvider) provider).getSView(mAttentionCount);
			} else {
				BasicInfo info = (BasicInfo) rawInfo;
				sView = getAttentionView().getSView(this);
			}

			if (sView != null) {
				ImageSView iconView = getIconView();
				int thisX = (int) (iconView.getX() + iconView.getDrawW() + iconView.getDrawX() - sView
						.getW());
				int thisY = (int) (iconView.getY() + iconView.getDrawY());

				// Only the top edge is clamped. On the right, with mPos[2] 100 and a badge 30
				// wide, x 80 stays (it overflows by 10 but 80+15 ≤ 100), while x 90 gives 105 >
				// 100 and moves to 70.
				if (thisY < 0) {
					thisY = 0;
				}
				 if(thisX + sView.getW()/2 > mPos[2]){
                 	thisX =  mPos[2] - sView.getW();
                 }
				sView.setPos(thisX, thisY);
				sView.draw(canvas);
			}
		}

		// Drawn last so the delete button sits above both the icon and the badge.
		if (mEditMode) {
			mDelBtn.draw(canvas);
		}
	}

	/**
	 * Reloads icon and title from mInfo and recomputes the attention count before redrawing.
	 */
	public void onInfoChange() {
		setResources(mInfo.getIcon(), mInfo.getTitle());
		AttentionView provider = getAttentionView();
		if (provider instanceof AttentionProvider) {
			mAttentionCount = ((AttentionProvider) provider).getAttentionCount(this);
		}
		invalidate();
	}

	/**
	 * The next draw uses the new provider, but a count cached from an earlier provider stays until
	 * onInfoChange runs.
	 */
	public void setAttentionView(AttentionView viewProvider) {
		mAttentionView = viewProvider;
	}
}
