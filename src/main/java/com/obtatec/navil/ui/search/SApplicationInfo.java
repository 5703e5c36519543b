/*
 * Builds and caches a table of launchable activities and runs fuzzy searches over it. init queries
 * MAIN/LAUNCHER activities, gives each entry a placeholder icon, keys it by the spell form
 * FuzzyMatcher gives its label, and queues an IconLoaderTask that puts in the real icons. search1
 * only works once init has finished; it matches the key against each entry's title and key and
 * records the handler the loader notifies. destroy cancels loading and resets all static state, so
 * the next call rebuilds everything.
 */
package com.obtatec.navil.ui.search;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.obtatec.navil.G;
import com.obtatec.navil.R;
import com.obtatec.navil.ui.framework.AsyncSeqTaskExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SApplicationInfo{

    /**
     * Keyed by spell name; null means not built yet, which makes all and init rebuild it.
     */
    private static HashMap<String, SApplicationInfo> sAllApps;
    public static final String NAVIL_PACKAGENAME = "com.obtatec.navil";
    public static final String NAVIL_CLASSNAME =  "com.obtatec.navil.NavilLauncherActivity";
    public static boolean sInitDone;
    private static AsyncSeqTaskExecutor sAsyncTaskExecutor;
    /**
     * Handler last passed to search1; the icon loader's onTaskDone posts to it if it is set.
     */
    private static volatile Handler sHandler;
    public Drawable mIcon;
    public CharSequence mTitle;
    public String mPackageName;
    public String mClassName;
    public ResolveInfo mResolveInfo;
    
    private boolean mIsNetSearchItem;
    private Intent mIntent; // used for net search item

    /**
     * return all launchable applications in phone, keyed by spell name.
     * 
     * @return Map<String, SApplicationInfo>
     */
	public static Map<String, SApplicationInfo> all(Context cxt, boolean force) {
		init(cxt, force);
		return sAllApps;
	}

	public static void init(Context cxt, boolean force) {
		// Builds only on first use or when force is true; otherwise the existing map and loader
		// are kept.
		if (sAllApps == null || force) {
		    sAsyncTaskExecutor = new AsyncSeqTaskExecutor();
            ArrayList<SApplicationInfo> appInfoList = new ArrayList<SApplicationInfo>();
			sAllApps = new HashMap<String, SApplicationInfo>();
			List<ResolveInfo> apps = null;
			apps = getLaunchableApps(cxt);
			// Every entry starts with this placeholder so lists can show it at once;
			// IconLoaderTask swaps in the real icon later.
			Drawable waitIcon = cxt.getResources().getDrawable(R.drawable.gn_default_icon);
			SApplicationInfo sInfo = null;
			for (ResolveInfo app : apps) {
			    sInfo = new SApplicationInfo();
			    CharSequence title = getTitle(app, cxt);
                Drawable icon = waitIcon;
                sInfo.mResolveInfo = app;
                // Activities whose label is null go into neither the map nor the loader list.
                if (title != null) {
                    // append spaces until the spell name is unique in the map
                    String spellName = toSpell(title.toString());
                    // Example: two apps whose labels both spell to "abc" get the keys "abc" and
                    // "abc "; a third such app would get "abc" followed by two spaces.
                    while (sAllApps.get(spellName) != null) {
                        spellName = spellName + " ";
                    }
                    sInfo.mTitle = title;
                    sInfo.mIcon = icon;
                    sInfo.mPackageName = app.activityInfo.packageName;
                    sInfo.mClassName = app.activityInfo.name;
                    // The launcher's own activity is skipped after its key has been chosen, so it
                    // never shows in results.
                    if (sInfo.mPackageName.equals(NAVIL_PACKAGENAME)
                            && sInfo.mClassName.equals(NAVIL_CLASSNAME)) {
                        continue;
                    }
                    sAllApps.put(spellName, sInfo);
                    appInfoList.add(sInfo);
                }
			}
			// The loader walks this list, not the map, so icons load in the order the activities
			// were returned by the query.
			IconLoaderTask iconLoaderTask = new IconLoaderTask();
			iconLoaderTask.setAppInfoList(appInfoList);
			sAsyncTaskExecutor.addTask(iconLoaderTask);
			sAsyncTaskExecutor.start();
			// Set only after the map is filled; search1 does nothing until then.
			sInitDone = true;
		}
		
	}

	private static CharSequence getTitle(ResolveInfo resInfo, Context cxt) {
		PackageManager packageManager = cxt.getPackageManager();
        return resInfo.loadLabel(packageManager);
	}
	
	private static Drawable getIcon(ResolveInfo resID) {
		return G.getIcon(resID);
	}

    public static String toSpell(String key) {
        return FuzzyMatcher.getPinyin(key);
    }

	private static List<ResolveInfo> getLaunchableApps(Context context) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		final List<ResolveInfo> apps = packageManager.queryIntentActivities(
				mainIntent, 0);
		return apps;
	}

	/**
	 * search the map of all applications, every element is Map.Entry<String, SApplicationInfo>.
	 * Map.Entry.getKey() function will return simplify key(pinyin string of
	 * the application name).
	 * 
	 * @param context
	 */
	public static void search1(List<SApplicationInfo> outDataSet, Context context, CharSequence strKey, Handler handler) {
	    // Stored before the init check, so a handler passed early still receives the loader's
	    // notice.
	    sHandler = handler;
		if (sInitDone) {
			// A null key, like unfinished init, returns with outDataSet left untouched.
			if (strKey == null) {
				return;
			}
			outDataSet.clear();
			Map<String, SApplicationInfo> allAppInfo = all(context, false);
			
			String strTmp = strKey.toString();
			// Example: a 300-character key is cut to its first 255 characters; keys of up to 256
			// characters pass through unchanged.
			if (strTmp.length() > 256) {
				strTmp = strTmp.substring(0, 255);
			}
			
			FuzzyMatcher.KeyInfo keyInfo = FuzzyMatcher.getKeyInfo(strTmp);
			// A single MatcherInfo is reused for every entry, and its fields are overwritten
			// before each matches call.
			FuzzyMatcher.MatcherInfo matcherInfo = new FuzzyMatcher.MatcherInfo();
			Set<Map.Entry<String, SApplicationInfo>> appInfoMap = allAppInfo.entrySet();
			for (Map.Entry<String, SApplicationInfo> item : appInfoMap) {
				matcherInfo.appTitle = item.getValue().mTitle.toString();
				matcherInfo.appSpellName = item.getKey();
				if (FuzzyMatcher.matches(keyInfo, matcherInfo)) {
					outDataSet.add(item.getValue());
				}
			}
		}
	}
	
	public static void notifySearchCancel() {
	    // Does nothing before the first init or after destroy.
	    if (sAsyncTaskExecutor != null) {
	        sAsyncTaskExecutor.cancel();
	    }
	}

	public static void destroy(){
		notifySearchCancel();
		sAsyncTaskExecutor = null;
	    // With the map null, the next all or init call rebuilds it from scratch.
	    sAllApps = null;
        FuzzyMatcher.clear();
        sInitDone = false;
        sHandler = null;
	}
	public void setNetSearchItem(boolean isNetSearchItem) {
        mIsNetSearchItem = isNetSearchItem;
    }
	public boolean isNetSearchItem() {
        return mIsNetSearchItem;
    }
	public void setNetSearchIntent(Intent intent) {
        mIntent = intent;
    }
	public Intent getNetSearchIntent() {
        return mIntent;
    }
	
	/**
	 * Puts real icons into the entries built by init, one at a time, and stops early once cancel
	 * is called.
	 */
	static class IconLoaderTask implements AsyncSeqTaskExecutor.Task {
	    private volatile boolean mbCanceled;
	    private ArrayList<SApplicationInfo> mAppInfoList = new ArrayList<SApplicationInfo>();
	    
	    public void setAppInfoList(ArrayList<SApplicationInfo> appInfoList) {
            mAppInfoList = appInfoList;
        }
	    
        @Override
        public void run() {
            int size = mAppInfoList.size();
            // The cancel flag is checked before each entry, so an icon that is already loading
            // finishes and the remaining entries keep the placeholder.
            for (int i = 0; i < size && !this.mbCanceled; ++i) {
                SApplicationInfo appInfo = mAppInfoList.get(i);
                loadIcon(appInfo);
            }
        }
        private void loadIcon(SApplicationInfo appInfo) {
            appInfo.mIcon = SApplicationInfo.getIcon(appInfo.mResolveInfo);
        }
        
        @Override
        public void onTaskDone() {
            if (sHandler != null) {
                // Sends message 100 only when search1 has registered a handler; otherwise nothing
                // is sent.
                sHandler.sendEmptyMessage(100);
            }
        }
        
        @Override
        public void cancel() {
            // Only raises the flag; run sees it before its next entry.
            mbCanceled = true;
        }
	}
}
