/*
 * Holds one launcher item: its database id, component names, title, icon, stored intent URI
 * string, item type, grid position and span, container and app widget id. The intent is kept as a
 * string and parsed again on each use. Availability is judged from whether the icon is the system
 * default placeholder, and the uninstall and system-app checks build on that. Persistence goes
 * through a Session opened on the favorites content URI, which writes or deletes the item and then
 * commits.
 */
package com.obtatec.navil.db;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.obtatec.navil.G;
import com.obtatec.navil.R;
import com.obtatec.navil.debug.Debug;
import com.obtatec.navil.ui.framework.CDrawable;
import com.obtatec.navil.ui.workspace.Cell;
import com.obtatec.navil.utils.Logit;
import com.obtatec.navil.utils.Utilities;

import java.net.URISyntaxException;

public class BasicInfo{

	private static final String TAG = "BasicInfo";
	
	/**
	 * An id of -1 marks an item not yet stored; isNew tests for exactly this value, and setId is
	 * package-private so only code in this package assigns ids.
	 */
	private long mId = -1;

	private String mPackageName = null;

	private String mClassName = null;

	private String mTitle = null;

	private CDrawable mIcon = null;
	
	private String mIntent = null;
	
	private int mItemType = 1;
	
	private String mIconResource = null;
	
	private int mCellX;
	
	private int mCellY;
	
	private int mScreen;
	
	private int mSpanX;
	
	private int mSpanY;
	
	private long mContainer;
	
	private int mAppwidgetID;
	
	public BasicInfo() {
	}
	
	/**
	 * Copies field by field; the icon reference is shared rather than duplicated, so a drawable
	 * changed through one copy is changed in the other.
	 */
	public BasicInfo(BasicInfo info) {
		mId = info.mId;
		mPackageName = info.mPackageName;
		mClassName = info.mClassName;
		mTitle = info.mTitle;
		mCellX = info.mCellX;
		mCellY = info.mCellY;
		mScreen = info.mScreen;
		mSpanX = info.mSpanX;
		mSpanY = info.mSpanY;
		mContainer = info.mContainer;
		mIcon = info.mIcon;
		mIntent = info.mIntent;
		mItemType = info.mItemType;
		mIconResource = info.mIconResource;
		mAppwidgetID = info.mAppwidgetID;
	}

	void setId(long id) {
		mId = id;
	}

	public void setPackageName(String packageName) {
		this.mPackageName = packageName;
	}

	public void setClassName(String className) {
		this.mClassName = className;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public void setCellX(int cellX) {
		this.mCellX = cellX;
	}

	public void setCellY(int cellY) {
		this.mCellY = cellY;
	}

	public void setScreen(int screen) {
		this.mScreen = screen;
	}

	public void setSpanX(int spanX) {
		this.mSpanX = spanX;
	}

	public void setSpanY(int spanY) {
		this.mSpanY = spanY;
	}

	public void setContainer(long container) {
		this.mContainer = container;
	}

	public void setIntent(String intent) {
		this.mIntent = intent;
	}

	public void setItemType(int itemType) {
		this.mItemType = itemType;
	}

	public void setIcon(CDrawable icon) {
		this.mIcon = icon;
	}
	
	public void setIconResource(String iconResource) {
		this.mIconResource = iconResource;
	}
	
	public void setAppwidgetID(int appWidgetID) {
		this.mAppwidgetID = appWidgetID;
	}
	
	/**
	 * Takes screen, position and span from the Cell; getCell builds the reverse mapping from these
	 * same five fields.
	 */
	public void setCell(Cell cell) {
		this.mCellX = cell.mX;
		this.mCellY = cell.mY;
		this.mScreen = cell.mScreenId;
		this.mSpanX = cell.mXSpan;
		this.mSpanY = cell.mYSpan;
	}

	public long getID() {
		return mId;
	}

	public String getPackageName() {
		return this.mPackageName;
	}

	public String getClassName() {
		return this.mClassName;
	}

	public String getTitle() {
		return this.mTitle;
	}

	public int getCellX() {
		return this.mCellX;
	}

	public int getCellY() {
		return this.mCellY;
	}

	public int getScreen() {
		return this.mScreen;
	}
	
	public CDrawable getIcon() {
		return this.mIcon;
	}

	/**
	 * Parses with flags 0 on every call; returns null both when no intent is stored and when the
	 * string is malformed (the error is logged), so callers must check for null as setTitleAndIcon
	 * does.
	 */
	public Intent getIntent() {
		Intent intent = null;
		try {
			if (mIntent != null) {
				intent = Intent.parseUri(mIntent, 0);
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
			Logit.d(TAG, "", e);
		}
		return intent;
	}
	
	public int getItemType() {
		return this.mItemType;
	}
	
	public String getIconResource() {
		return this.mIconResource;
	}
	
	public int getAppwidgetID() {
		return this.mAppwidgetID;
	}

	public int getSpanX() {
		return this.mSpanX;
	}
	
	public int getSpanY() {
		return this.mSpanY;
	}
	
	public Cell getCell() {
	    // Both spans must be positive, so an item whose spans were never set (still 0) fails this
	    // assertion before a Cell is obtained.
	    Debug.asserts(mSpanX > 0 && mSpanY > 0);
		return Cell.obtain(mScreen, mCellX, mCellY, mSpanX, mSpanY);
	}

	public long getContainer() {
		return this.mContainer;
	}
	
	@Override
	public String toString() {
		String str = "BasicInfo:id = " + mId + "; container = "
				+ mContainer + ", screenId = " + mScreen
				+ ", cellX = " + mCellX + ", cellY = " + mCellY
				+ ", spanX = " + mSpanX + ", spanY = " + mSpanY
				+ ",packageName = " + getPackageName() + ",className = "
				+ getClassName() + ", Intent = " + mIntent
				+ ", title = " + getTitle() + ", type = " + getItemType();
		return str;
	}

	public boolean isNew() {
		return mId == -1;
	}
	
	/**
	 * Writes and commits in one session; the result is true in every case, so it does not report a
	 * failed write.
	 */
	public boolean save() {
		Session session = Session.openSession(LauncherProvider.Favorite.CONTENT_URI);
		session.write(this);
		session.commit();
		return true;
	}
	
	public void delete() {
		Session session = Session.openSession(LauncherProvider.Favorite.CONTENT_URI);
		session.delete(this);
		session.commit();
	}
	
	/*
	 * Whether there is APP can be launch.
	 */
	public boolean isAvailable() {
		// An item still showing the system default icon counts as having no launchable app.
		return !G.isDefaultIcon(mIcon);
	}
	
	/**
	 * True only when the intent names a component, the item is available and its package is not a
	 * system app; any exception during parsing or lookup is caught and yields false.
	 */
	public boolean canUninstall() {
		boolean ret = false;
		try {
			Intent intent = Intent.parseUri(mIntent, 0);
			ComponentName cn = intent.getComponent();
			if (cn != null) {
				String packageName = cn.getPackageName();
				if (isAvailable() && !DataModel.isSystemApp(packageName)) {
					ret = true;
				}
			}
		} catch (Exception e) {
            Logit.d(TAG, "", e);
		}
		return ret;
	}
	
	/**
	 * Same test as canUninstall but requiring a system package; here only URISyntaxException is
	 * caught.
	 */
	public boolean isSystemApp() {
		boolean ret = false;
		try {
			Intent intent = Intent.parseUri(mIntent, 0);
			ComponentName cn = intent.getComponent();
			if (cn != null) {
				String packageName = cn.getPackageName();
				if (isAvailable() && DataModel.isSystemApp(packageName)) {
					ret = true;
				}
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
			Logit.d(TAG, "", e);
		}
		return ret;
	}
	
	public BasicInfo copy() {
		return new BasicInfo(this);
	}
	
	/*
	 * Sets the system default icon.
	 */
	public void setDefaultTitleAndIcon() {
		setIcon(Utilities.getSysDefaultIcon());
	}
	
	public void setTitleAndIcon() {		
		Intent intent = this.getIntent();
		// A null intent skips the package manager lookup and goes straight to the default icon.
		ResolveInfo resInfo = intent == null ? null : G.sNavilActivity.getPackageManager().resolveActivity(intent, 0);
		//null indicate that our activity is not exist
		if(resInfo != null) {
			G.updateTitleAndIcon(this, resInfo);
		}
		else {
			// Only the icon is replaced; the existing title is kept.
			this.setIcon(Utilities.getSysDefaultIcon());
		}
	}
	
	/**
	 * Unlike setDefaultTitleAndIcon, which sets just the icon, this also sets the loading title
	 * from resources.
	 */
	public void setDefaultIcon() {
		this.setIcon(Utilities.getSysDefaultIcon());
		this.setTitle(G.sRes.getString(R.string.default_loading_title));
	}
	
}
