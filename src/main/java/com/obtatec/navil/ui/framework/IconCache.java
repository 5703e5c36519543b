/*
 * Caches one title and one icon per ComponentName, filling entries from ResolveInfo through the
 * PackageManager. Icons are loaded at the configured density, with fallbacks that end in the
 * system default app icon. Every public access to the map synchronizes on mCache, and cacheLocked,
 * the single path that creates entries, expects that lock to be held already. The theme flag picks
 * between the PackageManager's loadIcon and density-specific resources. Intents that cannot be
 * resolved get a shared default bitmap, which isDefaultIcon recognises by identity.
 */
package com.obtatec.navil.ui.framework;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.obtatec.navil.G;
import com.obtatec.navil.NavilLauncherApplication;
import com.obtatec.navil.R;
import com.obtatec.navil.db.BasicInfo;
import com.obtatec.navil.db.DataModel;
import com.obtatec.navil.settings.NavilSettings;
import com.obtatec.navil.utils.Utilities;

import java.util.HashMap;

/**
 * Cache of application icons.  Icons can be made from any thread.
 */
public class IconCache {
	private static final int INITIAL_ICON_CACHE_CAPACITY = 50;

	private static class CacheEntry {
		public PortableBitmap icon;
		public String title;
	}

	/**
	 * Guarded by synchronizing on the map itself; an entry stays until remove, flush or clear
	 * drops it.
	 */
	private final HashMap<ComponentName, CacheEntry> mCache =
			new HashMap<ComponentName, CacheEntry>(INITIAL_ICON_CACHE_CAPACITY);
	private final PackageManager mPackageManager;
	/**
	 * Density passed to getDrawableForDensity for every icon lookup.
	 */
	private int mIconDpi;

	//默认图标，用于未能取到图标的情况
	private final PortableBitmap mDefaultIcon;

	public IconCache(NavilLauncherApplication context,	int iconDpi) {
		mContext = context;
		mPackageManager = context.getPackageManager();
		mIconDpi = iconDpi;
		// Built last, because the default icon lookup reads mIconDpi.
		mDefaultIcon = makeDefaultIcon();
	}

	public CDrawable getFullResDefaultActivityIcon() {
		CDrawable dr = getFullResIcon(Resources.getSystem(),
				android.R.mipmap.sym_def_app_icon);
		dr.getBitmap().reserveCpuMem();
		return dr;
	}

	public CDrawable getFullResIcon(Resources resources, int iconId) {
		CDrawable d = null;
		try {
			// A missing resource id throws NotFoundException; that case and a null result from
			// CDrawable.create both fall back to the system default icon.
			Drawable dr = resources.getDrawableForDensity(iconId, mIconDpi);
			d = CDrawable.create(dr);
		} catch (Resources.NotFoundException e) {
		}
		if (d == null) {
			d = getFullResDefaultActivityIcon();
		}
		return d;
	}

	public CDrawable getFullResIcon(String packageName, int iconId) {
		Resources resources = null;
		try {
			resources = mPackageManager.getResourcesForApplication(packageName);
		} catch (PackageManager.NameNotFoundException e) {
		}
		// An icon id of 0 means no icon resource, and an unknown package leaves resources null;
		// both cases give the default icon.
		if (resources != null && iconId != 0) {
			return getFullResIcon(resources, iconId);
		}
		return getFullResDefaultActivityIcon();
	}

	public CDrawable getFullResIcon(ResolveInfo info) {
		try {
			ActivityInfo activityInfo = info.activityInfo;
			PackageManager pm = mPackageManager;
			Resources rs = pm.getResourcesForApplication(
					activityInfo.applicationInfo);
			// getIconResource returns the activity's own icon, or the application's icon when the
			// activity has none.
			int iconResId = activityInfo.getIconResource();
			if (iconResId != 0) {
				// 主题支持
				if (G.sIsThemeOpen) {
					// With a theme active, loadIcon lets the PackageManager choose the icon, and
					// the result is converted to a bitmap.
					Bitmap iconBitmap = Utilities.drawableToBitmap(info.loadIcon(pm));
					return new CDrawable(iconBitmap);
				} else {
					return getFullResIcon(rs, iconResId);
				}
			}
		} catch (PackageManager.NameNotFoundException ex) {
			Log.e("pm", "package not found,ex=" + ex);
		}
		return getFullResDefaultActivityIcon();
	}

	public Drawable getResolveInfoIcon(ResolveInfo info) {
		PackageManager pm = mPackageManager;
		Resources rs = null;
		try {
			rs = pm.getResourcesForApplication(
					info.activityInfo.applicationInfo);
		} catch (PackageManager.NameNotFoundException e1) {
		}
		Drawable dr;
		if (rs != null) {
			int iconId = info.activityInfo.getIconResource();
			if (iconId != 0) {
				// Unlike getFullResIcon(ResolveInfo), this reads Utilities.isThemeOpen() and falls
				// back to the app's own gn_default_icon instead of the system icon.
				if (Utilities.isThemeOpen()) {
					dr = info.loadIcon(pm);
					return dr;
				}
				try {
					dr = rs.getDrawableForDensity(iconId, mIconDpi);
					if (dr != null) {
						return dr;
					}
				} catch (Resources.NotFoundException nfe) {
				}
			}
		}
		dr = G.sRes.getDrawable(R.drawable.gn_default_icon);
		return dr;
	}

	/**
	 * 默认图标
	 */
	private PortableBitmap makeDefaultIcon() {
		CDrawable d = getFullResDefaultActivityIcon();
		// Ensures the bitmap is at least 1x1 even when the drawable reports no positive intrinsic
		// size.
		PortableBitmap b = PortableBitmap.createBitmap(Math.max(d.getIntrinsicWidth(), 1),
				Math.max(d.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
		LCanvasS c = LCanvasS.create(b);
		d.setBounds(0, 0, b.getWidth(), b.getHeight());
		d.draw(c);
		// Detaches the bitmap from the canvas once drawing is done.
		c.setBitmap(null);
		return b;
	}

	public void remove(ComponentName componentName) {
		synchronized (mCache) {
			mCache.remove(componentName);
		}
	}

	public void flush() {
		synchronized (mCache) {
			mCache.clear();
		}
	}

	public void getTitleAndIcon(BasicInfo application, ResolveInfo info,
                                HashMap<Object, CharSequence> labelCache) {
		synchronized (mCache) {
			Intent intent = application.getIntent();
            CacheEntry entry = cacheLocked(intent.getComponent(), info, labelCache);
			application.setTitle(entry.title);
			// Each call wraps the shared cached bitmap in a new CDrawable.
			application.setIcon(new CDrawable(entry.icon));
		}
	}

	private final NavilLauncherApplication mContext;

	public PortableBitmap getIcon(Intent intent) {
		synchronized (mCache) {
			// Returns null when no activity matches the intent.
			final ResolveInfo resolveInfo = mPackageManager.resolveActivity(intent, 0);
			final ComponentName component = intent.getComponent();

			// Results on this path are never cached: the two stk packages get their app icon
			// rendered afresh on each call, and anything else gets mDefaultIcon.
			if (resolveInfo == null || component == null) {
				String pkgName = null;
				if (resolveInfo != null) {
					pkgName = resolveInfo.activityInfo.packageName;
				} else if (component != null) {
					pkgName = component.getPackageName();
				}
				if (pkgName != null) {//自定义stk开始页
					//区分运营商
					if (pkgName.equals("com.android.stk2") || pkgName.equals("com.android.stk")) {
						try {
							return new PortableBitmap((Utilities.createIconBitmap(
									mPackageManager.getApplicationIcon(pkgName), mContext)));
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
				return mDefaultIcon;
			}

			final CacheEntry entry = cacheLocked(component, resolveInfo, null);
			return entry.icon;
		}
	}

	/**
	 * 不存在也自动缓存
	 */
	public PortableBitmap getIcon(ComponentName component, ResolveInfo resolveInfo,
                                  HashMap<Object, CharSequence> labelCache) {
		synchronized (mCache) {
			if (resolveInfo == null || component == null) {
				// Returns null rather than the default icon, unlike getIcon(Intent).
				return null;
			}

			CacheEntry entry = cacheLocked(component, resolveInfo, labelCache);
			return entry.icon;
		}
	}

	public boolean isDefaultIcon(PortableBitmap icon) {
		// Compares by reference, so only the exact mDefaultIcon instance counts as default.
		return mDefaultIcon == icon;
	}

	private CacheEntry cacheLocked(ComponentName componentName, ResolveInfo info,
                                   HashMap<Object, CharSequence> labelCache) {
		// The caller must hold the mCache lock; the entry is added before its fields are filled,
		// and no other thread can see it until the lock is released.
		CacheEntry entry = mCache.get(componentName);
		if (entry == null) {
			entry = new CacheEntry();

			mCache.put(componentName, entry);

			// The label cache is keyed by the component derived from the ResolveInfo, so a batch
			// of calls sharing one labelCache loads each label only once.
			ComponentName key = DataModel.getComponentNameFromResolveInfo(info);
			if (labelCache != null && labelCache.containsKey(key)) {
				entry.title = labelCache.get(key).toString();
			} else {
				entry.title = info.loadLabel(mPackageManager).toString();
				if (labelCache != null) {
					labelCache.put(key, entry.title);
				}
			}
			if (entry.title == null) {
				// Falls back to the activity's class name.
				entry.title = info.activityInfo.name;
			}

			
			if (G.sIsThemeOpen) { // 主题图标
				CDrawable drawable = getFullResIcon(info);
				entry.icon = drawable.getBitmap();
			} else { 
				CDrawable icon = getFullResIcon(info);
				// Icons taller than the ICON_SIZE setting are scaled to 95% and the source bitmap
				// is recycled; for example, 192x192 becomes 182x182 because 192*0.95=182.4 is
				// truncated.
				if(null != icon 
						&&icon.getIntrinsicHeight() > NavilSettings.getInteger("ICON_SIZE")){
					PortableBitmap portableBmp = icon.getBitmap();
					entry.icon = PortableBitmap.createScaledBitmap(portableBmp, 
							(int)(portableBmp.getWidth() * 0.95f) , (int)(portableBmp.getHeight() * 0.95f), false);
					 portableBmp.recycle();   
				}else{
					entry.icon = new PortableBitmap((Utilities.createIconBitmap(
							icon, mContext)));
				}
			}
		}
		return entry;
	}

	public HashMap<ComponentName, PortableBitmap> getAllIcons() {
		synchronized (mCache) {
			// A new map, filled under the lock, that holds the same bitmap references as the
			// cache.
			HashMap<ComponentName, PortableBitmap> set = new HashMap<ComponentName, PortableBitmap>();
			for (ComponentName cn : mCache.keySet()) {
				final CacheEntry e = mCache.get(cn);
				set.put(cn, e.icon);
			}
			return set;
		}
	}

	public void clear() {
		synchronized (mCache) {
			mCache.clear();
		}
	}
}
