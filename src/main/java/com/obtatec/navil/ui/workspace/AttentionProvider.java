/*
 * Computes a badge number for a workspace item from the global missed-call and missed-message
 * counters, and renders it into one shared text view sized to its background drawable. getInstance
 * lazily creates the single instance and keeps it in a global field. getAttentionCount reads the
 * item type and either matches the launch component's class name against the dialer and messaging
 * activities or scans a folder's children. getSView(int) turns that number into text and resizes
 * the shared view. Because the same view object is returned every time, each call overwrites the
 * text and size a previous caller received.
 */
package com.obtatec.navil.ui.workspace;

import android.content.ComponentName;
import android.content.Intent;

import com.obtatec.navil.G;
import com.obtatec.navil.R;
import com.obtatec.navil.db.BasicInfo;
import com.obtatec.navil.debug.Debug;
import com.obtatec.navil.settings.NavilSettings;
import com.obtatec.navil.ui.framework.CDrawable;
import com.obtatec.navil.ui.framework.SView;
import com.obtatec.navil.ui.framework.TextSView;
import com.obtatec.navil.utils.Logit;

public class AttentionProvider implements CellUnitSView.AttentionView {
	public static final String LOG_TAG = "AttentionProvider";
	private TextSView mView = new TextSView();
	private int mTextSize = 0;
	private int mBgWidth = 0;
	private int mBgHeight = 0;
	/**
	 * The background's intrinsic size becomes the minimum badge size, and the text size comes from
	 * the ATTENTION_TEXT_SIZE setting.
	 */
	private AttentionProvider() {
		mView = new TextSView();
		CDrawable dr = G.getDrawable(R.drawable.gn_launcher_miss_bg);
		dr.getBitmap().debugid = 1009;
		mView.setBackground(dr);
		mBgWidth = dr.getIntrinsicWidth();
		mBgHeight = dr.getIntrinsicHeight();
		mView.setSize(mBgWidth, mBgHeight);
		mTextSize = NavilSettings.getInteger("ATTENTION_TEXT_SIZE");
	}

	public void reset() {

	}

	/**
	 * The instance lives in a global field rather than in this class, so every caller shares it.
	 */
	public static CellUnitSView.AttentionView getInstance() {
		if (G.sAttentionProviderView == null) {
			G.sAttentionProviderView = new AttentionProvider();
		}
		return G.sAttentionProviderView;
	}

	/**
	 * Each counter is added at most once per folder, however many matching children it holds. For
	 * example, two dialer shortcuts and one messaging shortcut give sMissCallCount +
	 * sMissMmsCount, not twice the call count.
	 */
	private int getAttentionCountInFolder(SView folder) {
		Debug.asserts(folder instanceof FolderSView);
		BasicInfo info = (BasicInfo) folder.getInfo();
		int childrenCount = ((FolderSView) folder).getFolderChildCount();
		boolean hasDialtacts = false;
		boolean hasMms = false;
		for (int i = 0; i < childrenCount; i++) {
			SView child = ((FolderSView) folder).getFolderChild(i);
			BasicInfo childInfo = (BasicInfo) child.getInfo();
			Intent intent = childInfo.getIntent();
			if (intent != null && intent.getComponent() != null) {
				String cls = intent.getComponent().getClassName();
				String pkg = intent.getComponent().getPackageName();
				if (cls.equals("com.android.contacts.activities.DialtactsActivity")) {
					hasDialtacts = true;
				}
				if (cls.equals("com.android.mms.ui.BootActivity")) {
					hasMms = true;
				}

			}
		}
		int attentionCount = 0;
		if (hasDialtacts == true) {
			attentionCount = G.sMissCallCount;
		}
		if (hasMms == true) {
			attentionCount += G.sMissMmsCount;
		}
		Logit.d(LOG_TAG, "getAttentionCountInFolder-->attentionCount" + attentionCount);
		return attentionCount;

	}

	/**
	 * Only types 1 and 2 are handled, and any other type yields 0. For an application, only the
	 * component class name is compared; the package is ignored.
	 */
	public int getAttentionCount(SView sview) {
		int attentionCount = 0;
		BasicInfo info = (BasicInfo) sview.getInfo();
		int itemType = info.getItemType();
		// 1: application, 2: folder
		if (itemType == 1) {
			Intent intent = info.getIntent();
			if (info.getIntent() != null) {
				ComponentName component = intent.getComponent();
				String s = component.getClassName();
				boolean bDialtacts = s.equals("com.android.contacts.activities.DialtactsActivity");
				boolean bMms = s.equals("com.android.mms.ui.BootActivity");
				if (bDialtacts == true) {
					attentionCount += G.sMissCallCount;
				}
				if (bMms) {
					attentionCount += G.sMissMmsCount;
				}
			}

		} else if (itemType == 2) {
			attentionCount = getAttentionCountInFolder(sview);
		}
		Logit.d(LOG_TAG, "getAttentionCount-->attentionCount" + attentionCount);
		return attentionCount;
	}

	/**
	 * Zero or negative counts return null so that no badge is shown, and anything above 99 is
	 * shown as "99+". Width is estimated as character count times text size. For example, "99+" at
	 * size 20 gives 60, and the view grows to that width only if it exceeds the background width;
	 * the height always stays the background height.
	 */
	public SView getSView(int missCallnMmsCount) {
		if (missCallnMmsCount <= 0) {
			return null;
		}
		String sMissCallCount;
		if (missCallnMmsCount > 99) {
			sMissCallCount = "99+";
		} else {
			sMissCallCount = Integer.toString(missCallnMmsCount);
		}
		mView.setTextSize(mTextSize);
		mView.setText(sMissCallCount);
		int textSize = sMissCallCount.length() * mTextSize;
		CDrawable dr = mView.getBackground();
		mBgWidth = dr.getIntrinsicWidth();
		mBgHeight = dr.getIntrinsicHeight();
		if (textSize > mBgWidth) {
			mView.setSize(textSize, mBgHeight);
		} else {
			mView.setSize(mBgWidth, mBgHeight);
		}
		return mView;
	}

	/**
	 * Combines the count lookup and the rendering for a single item.
	 */
	@Override
	@Deprecated
	public SView getSView(SView sview) {
		int missCallnMmsCount = getAttentionCount(sview);
		return getSView(missCallnMmsCount);

	}


}
