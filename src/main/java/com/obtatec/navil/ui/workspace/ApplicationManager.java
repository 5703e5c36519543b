/*
 * Keeps the launcher's app items on the desktop, hot seat and final screen in step with package
 * installs, removals and updates, and with missed-call and message counts and title/icon
 * refreshes. Event-bus listener inner classes receive the events and hand the work to the GL
 * thread through G.autoRunOnGLThread, where the private methods sort each affected item by screen
 * id (-100 means hot seat, MAX_SCREEN_COUNT means final screen, anything else desktop) and give
 * each layer its own batch. Lookups all walk getAllApplication, which flattens desktop items,
 * folder children, hot-seat items and hidden items into one list. The static helpers start or
 * uninstall an app by posting intents to the main thread, and the shared instance lives in
 * G.sAppManager.
 */
package com.obtatec.navil.ui.workspace;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;

import com.obtatec.navil.G;
import com.obtatec.navil.NavilToast;
import com.obtatec.navil.R;
import com.obtatec.navil.db.BasicInfo;
import com.obtatec.navil.db.LauncherProvider;
import com.obtatec.navil.db.DataModel;
import com.obtatec.navil.debug.Debug;
import com.obtatec.navil.settings.NavilSettings;
import com.obtatec.navil.ui.LayerManager;
import com.obtatec.navil.ui.SingleRunnableScheduler;
import com.obtatec.navil.ui.framework.SView;
import com.obtatec.navil.utils.LinearVibrator;
import com.obtatec.navil.utils.Logit;
import com.obtatec.navil.utils.NavilEvents;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class ApplicationManager {
	
	private static final String TAG = "ApplicationManager";

	/**
	 * Scheduler on G.sEventHandler that updataAttentionCount uses to run
	 * updataAttentionCountRunnable.
	 */
	private SingleRunnableScheduler mUpdataAttentionScheduler =   
		new SingleRunnableScheduler(G.sEventHandler);
	
	/**
	 * The instance is kept in G.sAppManager rather than in this class, so it is created on the
	 * first call that finds that field null and shared by every later caller.
	 */
	public static ApplicationManager getInstance(){
		if (G.sAppManager == null){
			G.sAppManager = new ApplicationManager();
		}
		return G.sAppManager;
	}
	
	private SingleRunnableScheduler mRefreshTitleAndIconScheduler =   
		new SingleRunnableScheduler(G.sEventHandler);
	
	/**
	 * Refreshes every item in two passes: non-folder views, including folder children, get
	 * onInfoChange first, and folder icons are rebuilt only after that loop, so each folder
	 * redraws from children that have already been refreshed.
	 */
	private Runnable RefreshTitleAndIconRunnable = new Runnable(){

		@Override
		public void run() {
			ArrayList<SView> allApps = getAllApplication();
			ArrayList<SView> folders = new ArrayList<SView>();
			for(SView app :allApps){
				BasicInfo info = (BasicInfo)app.getInfo();
				// item type 2 is a folder
				if (info.getItemType() == LauncherProvider.Favorite.ITEM_TYPE_FOLDER){
					folders.add(app);
				}else{
					app.onInfoChange();
				}
			}
			
			// The cast relies on every folder-type item being a FolderSView, the same rule
			// getAllApplication asserts.
			for(SView folder : folders){
				((FolderSView)folder).refreshFolderIcon();
			}
		}
		
	};
	
	/**
	 * Builds a fresh ThemeChangeManager on each call and reapplies the current system theme.
	 */
	private void refreshTitleAndIcon(){
		ThemeChangeManager mThemeChangeManager = new ThemeChangeManager();
        mThemeChangeManager.onThemeChanged(ThemeChangeManager.getSystemTheme(), true);
	}
	
	/**
	 * Runs after AttentionDataListener has stored a new count in G; it re-notifies every view,
	 * hidden ones and folder children included, through onInfoChange.
	 */
	private Runnable updataAttentionCountRunnable = new Runnable(){

		@Override
		public void run() {
			Logit.d("AttentionDataListener", "updataAttentionCountRunnable-->run");
			ArrayList<SView> allApplication = getAllApplication();
			for(SView app : allApplication){
				app.onInfoChange();
			}
		}
		
	};
	
	/**
	 * Runs the refresh through the scheduler rather than calling the runnable directly.
	 */
	private void updataAttentionCount(){
		mUpdataAttentionScheduler.schedule(updataAttentionCountRunnable);
	}
	
	/**
	 * Splits the loaded records in one pass: a screen of -100 sends a record to the hot seat
	 * whatever its container, a container of -1 marks a desktop item, and any other container
	 * marks a folder child. For example, a record with screen 3 and container 12 lands in the
	 * folder list. Folder children go to the desktop layer together with the desktop items.
	 */
	private void initAllApplicationData(ArrayList<BasicInfo> allInfo){
		ArrayList<BasicInfo> desktopAppInfo = new ArrayList<BasicInfo>();
		ArrayList<BasicInfo> hotseatAppInfo = new ArrayList<BasicInfo>();
		ArrayList<BasicInfo> folderAppInfo = new ArrayList<BasicInfo>();
		
		NavilSettings.getInteger("MAX_SCREEN_COUNT");
		FinalScreen.getInstance();
		for (BasicInfo info : allInfo){
				if (info.getScreen() == -100){
					Logit.d(TAG, "initAllApplicationData-->add to hotSeat info = "+info);
					hotseatAppInfo.add(info);
				} else if (info.getContainer() == -1L){
					Logit.d(TAG, "initAllApplicationData-->add to desktop, info = " +info.getTitle()+":  cell = " + info.getCell());
					desktopAppInfo.add(info);
				} else {
					Logit.d(TAG, "initAllApplicationData-->add to folder, info = " +info.getTitle()+":  cell = " + info.getCell());
					folderAppInfo.add(info);
				}
		}
		
		DesktopLayer dtLayer = LayerManager.getDesktopLayer();
		// If the app is not yet initialised or a layer is missing, that layer's records are not
		// delivered anywhere.
		if (G.sInited && (dtLayer != null)){
			dtLayer.initPackage(desktopAppInfo, folderAppInfo);
		}
		
		HotSeatLayer hsLayer = LayerManager.getHotSeatLayer();
		if (G.sInited && (hsLayer != null)){
			hsLayer.initPackage(hotseatAppInfo);
		}
	}
	
	/**
	 * Adds one record to the desktop layer only; before the desktop has finished its initial load,
	 * the call does nothing.
	 */
	private void installApplication(BasicInfo info){
		DesktopLayer dtLayer = LayerManager.getDesktopLayer();
		if (G.sInited && (dtLayer != null) && dtLayer.desktopInitFinish()){
			Logit.d(TAG, "installApplication-->info = " + info.getTitle() +":  cell = "+ info.getCell());
			dtLayer.installPackage(info);
		}
	}
	
	/**
	 * Removes every item of the package: the recent-task entry first, then each view found by
	 * findApplication, grouped by screen id so each layer gets only its own views. Each layer
	 * receives its list even when that list is empty.
	 */
	private void uninstallApplication(String packageName){
		// The recent panel belongs to the activity, so its update goes through
		// autoRunOnMainThread, while the layer work below runs on the calling thread.
		G.autoRunOnMainThread(new Runnable(){
			@Override
			public void run() {
				G.sNavilActivity.getRecentPanelView().removeTask(packageName);
			}
			
		});
		
		ArrayList<SView> uninstallList = findApplication(packageName);
		ArrayList<SView> hsUnistallList = new ArrayList<SView>();
		ArrayList<SView> dtUnistallList = new ArrayList<SView>();
		ArrayList<SView> finalUnistallList = new ArrayList<SView>();
		
		for (SView sview : uninstallList){
			BasicInfo info = (BasicInfo)sview.getInfo();
			Logit.d("un", "uninstallApplication-->info = "+info);
			int screenId = info.getScreen();
			if (screenId == -100){
				hsUnistallList.add(sview);
				continue;
			} else if (screenId == NavilSettings.getInteger("MAX_SCREEN_COUNT")){
				finalUnistallList.add(sview);
				continue;
			} else {
				dtUnistallList.add(sview);
				continue;
			}
		}
		
		FinalScreen finalScreen = G.sFinalScreen;
		//final screen check sInited status
		if (G.sInited && (finalScreen != null)){
			finalScreen.unistallPackage(finalUnistallList);
		}
		
		DesktopLayer dtLayer = LayerManager.getDesktopLayer();
		if (G.sInited && (dtLayer != null) && dtLayer.desktopInitFinish()){
			dtLayer.uninstallPackage(dtUnistallList);
		}
		
		HotSeatLayer hsLayer = LayerManager.getHotSeatLayer();
		if (G.sInited && (hsLayer != null)){
			hsLayer.unInsatllPackage(hsUnistallList);
		}
		
	}
	
	/**
	 * Pairs a view with the action a layer should take on it; status stays -1 until one of the
	 * three constants is set. As a non-static inner class, each instance is created inside this
	 * manager's methods.
	 */
	public class UpdataPackageInfo{
		public static final int REMOVE_PACKAGE = 0;
		public static final int REFRASH_PACKAGE = 1;
		public static final int ADD_PACKAGE = 2;
		
		public int status = -1;
		public SView sview = null;
	}
	
	/**
	 * Reconciles the items of one package against the launcher activities it now declares. When
	 * some still resolve, the first pass marks items whose component no longer resolves for
	 * removal, and the second pass adds an item for each new activity and refreshes each existing
	 * one. When none resolve, every item of the package is removed. For example, items A and B,
	 * with activities now A and C, give B removed, A refreshed and C added to the desktop list.
	 */
	private void updatePackage(String packageName){
		// Lookups below go through getAllApplication, which needs all three containers, so the
		// method does nothing until they exist.
		if (G.sFinalScreen == null || LayerManager.getDesktopLayer() == null
				|| LayerManager.getHotSeatLayer() == null){
			return;
		}
		List<ResolveInfo> matches = findActivitiesForPackage(G.sNavilApp,
                packageName);
		ArrayList<SView> apps = findApplication(packageName);
		Logit.d(TAG, "updatePackage: packageName = " + packageName+", matches = "+matches.size());
		
		ArrayList<UpdataPackageInfo> dtUpdatePackageInfoList = new ArrayList<UpdataPackageInfo>();
		ArrayList<UpdataPackageInfo> hsUpdatePackageInfoList = new ArrayList<UpdataPackageInfo>();
		ArrayList<UpdataPackageInfo> finalUpdataPackageInfoList = new ArrayList<UpdataPackageInfo>();
		
		if (matches.size() > 0){
			int i;
			for (i=apps.size()-1; i>=0; i--) {
				SView sview = apps.get(i);
				BasicInfo info = (BasicInfo)sview.getInfo();
				ComponentName component = info.getIntent().getComponent();
				// Remove all data for this component if it no longer exists.
                if (component != null && packageName.equals(component.getPackageName())) {
                    // The match is by class name only; the query was already limited to this
                    // package.
                    if (!findActivity(matches, component)) {
                    	Logit.d(TAG, "add to remove list");
                    	
                    	UpdataPackageInfo uInfo = new UpdataPackageInfo();
                    	uInfo.status = UpdataPackageInfo.REMOVE_PACKAGE;
                    	uInfo.sview = sview;
                        int screenId = info.getScreen();
            			if (screenId == -100){
            				hsUpdatePackageInfoList.add(uInfo);
            				continue;
            			} else if (screenId == NavilSettings.getInteger("MAX_SCREEN_COUNT")){
            				finalUpdataPackageInfoList.add(uInfo);
            				continue;
            			} else {
            				dtUpdatePackageInfoList.add(uInfo);
            				continue;
            			}
                    }
                }
			}
			// add new activities.
			int count = matches.size();
			for (i = 0; i < count; i++) {
				ResolveInfo info = matches.get(i);
				String pkgName = info.activityInfo.applicationInfo.packageName;
				String className = info.activityInfo.name;
				ComponentName cn = new ComponentName(pkgName, className);
				// Searches only the package's own items, matching them by the package and class
				// names stored in BasicInfo.
				SView application = findApplication(apps,cn);
				if (application == null) {
					Logit.d(TAG, "add to add list");
					
					UpdataPackageInfo uInfo = new UpdataPackageInfo();
					uInfo.status = UpdataPackageInfo.ADD_PACKAGE;
					// New items always go to the desktop list, with container -1 set by
					// createNewApplication.
					uInfo.sview = createNewApplication(cn, info);
					dtUpdatePackageInfoList.add(uInfo);
				} else {
					BasicInfo binfo = (BasicInfo)application.getInfo();
					// The cached icon for the component is dropped before updateTitleAndIcon reads
					// the new title and icon from the ResolveInfo.
					G.removeIconCache(binfo.getIntent().getComponent());
					G.updateTitleAndIcon(binfo, info);
					
					UpdataPackageInfo uInfo = new UpdataPackageInfo();
                	uInfo.status = UpdataPackageInfo.REFRASH_PACKAGE;
                	uInfo.sview = application;
					Logit.d(TAG, "add to refrash list");
                    int screenId = binfo.getScreen();
        			if (screenId == -100){
        				hsUpdatePackageInfoList.add(uInfo);
        			} else if (screenId == NavilSettings.getInteger("MAX_SCREEN_COUNT")){
        				finalUpdataPackageInfoList.add(uInfo);
        			} else {
        				dtUpdatePackageInfoList.add(uInfo);
        			}
					
					// Taking the matched view out of apps means each view is refreshed at most
					// once; if two items share a component, only the first one found is refreshed.
					apps.remove(application);
				}
			}
		} else {
			// Reached when the package has no launcher activities left, including when every
			// activity is hidden from the main menu by findActivitiesForPackage.
			for (int i = apps.size() - 1; i >= 0; i--) {
                SView application = apps.get(i);
                BasicInfo info = (BasicInfo)application.getInfo();
                String pName = info.getPackageName();
                if(packageName.equals(pName)){
                	Logit.d(TAG, "Remove application from launcher: packageName = "
                			+ pName);
                	
                	UpdataPackageInfo uInfo = new UpdataPackageInfo();
                	uInfo.status = UpdataPackageInfo.REMOVE_PACKAGE;
                	uInfo.sview = application;
                	
                    int screenId = info.getScreen();
        			if (screenId == -100){
        				hsUpdatePackageInfoList.add(uInfo);
        			} else if (screenId == NavilSettings.getInteger("MAX_SCREEN_COUNT")){
        				finalUpdataPackageInfoList.add(uInfo);
        			} else {
        				dtUpdatePackageInfoList.add(uInfo);
        			}
                }
            }
		}
		
		FinalScreen finalScreen = G.sFinalScreen;
		//final screen check sInited status
		if (G.sInited && (G.sFinalScreen !=null)){
			finalScreen.updatePackage(finalUpdataPackageInfoList);
		}
		
		DesktopLayer dtLayer = LayerManager.getDesktopLayer();
		if (G.sInited && (dtLayer != null) && dtLayer.desktopInitFinish()){
			dtLayer.updatePackage(dtUpdatePackageInfoList);
		}
		
		HotSeatLayer hsLayer = LayerManager.getHotSeatLayer();
		if (G.sInited && (hsLayer != null)){
			hsLayer.updatePackage(hsUpdatePackageInfoList);
		}
	}
	
	/**
	 * Builds a 1x1 desktop cell whose launcher intent targets the component, stored as a URI
	 * string by toUri(0); screen and cell keep BasicInfo's defaults.
	 */
	private SView createNewApplication(ComponentName component, ResolveInfo info){
		CellUnitSView sview = new CellUnitSView();
		BasicInfo newInfo = new BasicInfo();
		
		final Intent intent = new Intent(Intent.ACTION_MAIN, null);
		
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.setComponent(component);
		
		newInfo.setPackageName(component.getPackageName());
		newInfo.setClassName(component.getClassName());
		newInfo.setSpanX(1);
		newInfo.setSpanY(1);
		newInfo.setIntent(intent.toUri(0));
		newInfo.setContainer(-1L);
		
		G.updateTitleAndIcon(newInfo, info);
		
		sview.setInfo(newInfo);
		
		return sview;
	}
	
	/**
	 * Visible items come first, then hidden ones from the final screen, each hidden folder listed
	 * after its children. G.sFinalScreen and both layers must be non-null here, since they are
	 * dereferenced directly.
	 */
	public ArrayList<SView> getAllApplication(){
		ArrayList<SView> hideAppsInfo = G.sFinalScreen.getAllHiddenSViews();
		ArrayList<SView> allApps = new ArrayList<SView>();
		allApps.addAll(getAllApplicationWithoutHideApp());
		for(SView sview: hideAppsInfo){
			BasicInfo info = (BasicInfo) sview.getInfo();
			if (info.getItemType() == LauncherProvider.Favorite.ITEM_TYPE_FOLDER){
				Debug.asserts(sview instanceof FolderSView);
				ArrayList<SView> folderChildren = ((FolderSView)sview).getFolderChildren();
				allApps.addAll(folderChildren);
			}
			allApps.add(sview);
		}
		
		return allApps;
	}
	
	/**
	 * Desktop folders are expanded, each followed by the folder itself; hot-seat children are
	 * added as they are, without expanding folders.
	 */
	public ArrayList<SView> getAllApplicationWithoutHideApp(){
		ArrayList<SView> desktopApps = LayerManager.getDesktopLayer().getAllAppSView();
		ArrayList<SView> hotseatApps = LayerManager.getHotSeatLayer().getChildren();
		
		ArrayList<SView> allApps = new ArrayList<SView>();
		
		
		for(SView sview: desktopApps){
			BasicInfo info = (BasicInfo) sview.getInfo();
			if (info.getItemType() == LauncherProvider.Favorite.ITEM_TYPE_FOLDER){
				Debug.asserts(sview instanceof FolderSView);
				ArrayList<SView> folderChildren = ((FolderSView)sview).getFolderChildren();
				allApps.addAll(folderChildren);
			}
			allApps.add(sview);
		}
		
		allApps.addAll(hotseatApps);
		
		return allApps;
	}
	
	/**
	 * Same items in the same order as getAllApplication, unwrapped to their records.
	 */
	public ArrayList<BasicInfo> getAllApplicationInfo(){
		ArrayList<SView> allApps = getAllApplication();
		ArrayList<BasicInfo> allAppInfo = new ArrayList<BasicInfo>();
		
		for(SView app : allApps){
			BasicInfo info = (BasicInfo)app.getInfo();
			allAppInfo.add(info);
		}
		return allAppInfo;
		
	}
	
	@SuppressWarnings("unused")
	private BasicInfo findApplicationInfo(String packageName, String className){
		SView sview = findApplication(packageName, className);
		if (sview != null){
			return (BasicInfo)sview.getInfo();
		} else {
			return null;
		}
	}
	
	/**
	 * A null argument throws, but a record with a null package or class simply does not match.
	 */
	private SView findApplication(String packageName, String className){
		ArrayList<SView> allSView = getAllApplication();
		
		for( SView view : allSView){
			BasicInfo info = (BasicInfo)view.getInfo();
			String cName = info.getClassName();
			String pName = info.getPackageName();
			
			if (packageName.equals(pName)){
				if (className.equals(cName)){
					return view;
				}
			}
		}
		return null;
	}
	
	private SView findApplication(ArrayList<SView> appList, ComponentName component){
		String packageName = component.getPackageName();
		String className = component.getClassName();
		
		for( SView view : appList){
			BasicInfo info = (BasicInfo)view.getInfo();
			String cName = info.getClassName();
			String pName = info.getPackageName();
			
			if (packageName.equals(pName)){
				if (className.equals(cName)){
					return view;
				}
			}
		}
		return null;
	}
	
	/**
	 * Collects every item of the package, including hidden items and folder children, so one
	 * package can yield several views.
	 */
	private ArrayList<SView> findApplication(String packageName){
		ArrayList<SView> allSView = getAllApplication();
		ArrayList<SView> views = new ArrayList<SView>();
		
		for(SView view : allSView){
			BasicInfo info = (BasicInfo)view.getInfo();
				String pName = info.getPackageName();
				Logit.d("reinstall", "\n\n");
				Logit.d("reinstall", "packageName = " + packageName);
				Logit.d("reinstall", "pName = " + pName);
				
				if (packageName.equals(pName)){
					Logit.d("reinstall", "info = "+info);

					views.add(view);
				}
		}
		
		return views;
	}
	
	/**
	 * Same match as findApplication(String), returning the records instead of the views.
	 */
	private ArrayList<BasicInfo> findApplicationInfo(String packageName){
		ArrayList<SView> allSView = getAllApplication();
		ArrayList<BasicInfo> infos = new ArrayList<BasicInfo>();
		
		for(SView view : allSView){
			BasicInfo info = (BasicInfo)view.getInfo();
				String pName = info.getPackageName();
				
				if (packageName.equals(pName)){
					infos.add((BasicInfo)view.getInfo());
				}
		}
		
		return infos;
	}
	
	/**
	 * Compares the full component, package and class, with each record's intent component. Because
	 * the two findActivity overloads take different list types, updatePackage, passing a
	 * List<ResolveInfo>, resolves to the class-name version below.
	 */
	private boolean findActivity(ArrayList<BasicInfo> apps, ComponentName component) {
        final int N = apps.size();
        for (int i=0; i<N; i++) {
            final BasicInfo info = apps.get(i);
            ComponentName componentName = info.getIntent().getComponent();
            if (componentName.equals(component)) {
                return true;
            }
        }
        return false;
    }
	
	/**
	 * Asks the PackageManager for MAIN/LAUNCHER activities limited to the package and drops those
	 * DataModel reports as hidden from the main menu; an empty list stands in for null. For
	 * example, [hidden A, B] removes A at index 0, steps back to -1 and then checks B at 0.
	 */
	public static List<ResolveInfo> findActivitiesForPackage(Context context, String packageName) {

        final PackageManager packageManager = context.getPackageManager();

        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.setPackage(packageName);

        final List<ResolveInfo> apps = packageManager.queryIntentActivities(mainIntent, 0);
        if(apps!=null)
        {
       	 for(int i = 0; i<apps.size();i++){
       		 ResolveInfo info = apps.get(i);
       		 if(DataModel.isAppHideFromMainMenu(info)){
       			 apps.remove(info);
       			 // stay on this index, the next entry has moved into it
       			 i--;
       		 }
       	 }
        }
        return apps != null ? apps : new ArrayList<ResolveInfo>();
    }
	
	/**
	 * Checks the class name only and ignores the package; its caller has already matched the
	 * package.
	 */
	private boolean findActivity(List<ResolveInfo> apps, ComponentName component) {
        final String className = component.getClassName();
        for (ResolveInfo info : apps) {
            final ActivityInfo activityInfo = info.activityInfo;
            if (activityInfo.name.equals(className)) {
                return true;
            }
        }
        return false;
    }
	
	/**
	 * start activity
	 */
	public static void startActivity(final BasicInfo info){
		final Intent intent = new Intent(info.getIntent());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		G.sMainThreadHandler.post(new Runnable(){

			@Override
			public void run() {
				
				final AudioManager mAudioManager = (AudioManager) G.sNavilActivity.getSystemService(Context.AUDIO_SERVICE);
				if (mAudioManager != null) {
					mAudioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
				}
		        // intents claimed by StartActivityUtils are handled there
		        if (StartActivityUtils.isDispose(intent)) {
	        		StartActivityUtils.dispose(intent);
		        } else {
		        	startActivity(intent);
		        }
			}

		});
		
	}
	
	/**
	 * Does nothing before initialisation. Any exception from the launch, such as a missing
	 * activity, is shown as the not-found toast instead of propagating.
	 */
	public static void startActivity(final Intent intent){
		if (G.sInited ){	
	    	 G.sMainThreadHandler.post(new Runnable(){

				@Override
				public void run() {			
					try {						
						G.sNavilActivity.startActivityFromRecents(intent);
					} catch (Exception ex) {
						NavilToast.showMessage(R.string.not_find_app); 
					}
				}
				
	    	});

	    }
	}
	
	/**
	 * The package comes from the intent's component; any exception on the way, such as a missing
	 * component, is logged and gives false. True only means the system uninstall screen was
	 * started.
	 */
	public static boolean uninstall(final BasicInfo info) {
		boolean ret = false;
		try{
			final Intent intent = new Intent(info.getIntent());
			String packageName = intent.getComponent().getPackageName();
			
			ret = uninstallPkg(packageName);
		} catch (Exception e) {
			Logit.d(TAG, "", e);
		}
		return ret;
	}
	
	/**
	 * Vibrates first, then opens the system delete screen with a package: URI. An exception from
	 * startActivity passes up to uninstall's catch.
	 */
	private static boolean uninstallPkg(String packageName) {
		LinearVibrator linearV = LinearVibrator.getInstance();
		linearV.vibrateForUninstall();
		Uri packageURI = Uri.parse("package:" + packageName);
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,
				packageURI);

		G.sNavilActivity.startActivity(uninstallIntent);
		return true;
	}
	
	/**
	 * Event-bus subscriber that moves the title and icon refresh onto the GL thread; exceptions
	 * reaching this handler are logged and do not propagate to the bus.
	 */
	public class RefreshTitleAndIconListener{
		@Subscribe
		public void onEvent(NavilEvents.RefreshAppTitleAndIconEvent event){
			try{
				Runnable runnable = new Runnable(){

					@Override
					public void run() {
						refreshTitleAndIcon();
					}
					
				};
				G.autoRunOnGLThread(runnable);
			} catch (Exception ex){
				Logit.e(TAG, "RefreshTitleAndIconListener Error:", ex);
			}
		}
		
	}
	
	/**
	 * Subscriber that stores missed-call and message counts in G on the GL thread, then schedules
	 * a view refresh.
	 */
	public class AttentionDataListener{
		private final String TAG = "AttentionDataListener";
		
		public AttentionDataListener(){
			// The new Exception puts the creating call stack in the log, showing where each
			// listener instance is made.
			Logit.d("AttentionDataListener", "AttentionDataListener-->create-->this = "+hashCode(), new Exception());
		}
		@Subscribe
		public void onEvent(NavilEvents.UpdataAttentionDataEvent event){
			// The values are read here, before the handoff, so the runnable uses copies taken when
			// the event arrived.
			final int attentionType = event.getAttentionType();
			final int attentionValue = event.getAttentionValue();
			Logit.d("AttentionDataListener", "UpdataAttentionDataEvent-->attentionType = "+attentionType+"; attentionValue = "+attentionValue+"; this = "+hashCode());
			try{
				// Any other attention type changes nothing and schedules no refresh.
				Runnable run = new Runnable(){
					@Override
					public void run() {
						// type 0: missed calls, type 1: unread messages
						if (attentionType == 0){
							G.sMissCallCount = attentionValue;
							updataAttentionCount();
						}else if (attentionType == 1){
							G.sMissMmsCount = attentionValue;
							updataAttentionCount();
						}
					}
					
				};
				G.autoRunOnGLThread(run);
			} catch (Exception ex){
				Logit.e(TAG, "UpdateAttentionDataEvent-->exception-->", ex);
			}
		}
	}
	
	/**
	 * Subscriber for desktop data, install, uninstall and update events; each handler only
	 * captures the event data and hands the work to the GL thread.
	 */
	public class ApplicationDataListener{
		private final String TAG = "applicationdatalistener";
		@Subscribe
		public void onEvent(NavilEvents.DesktopDataReadyEvent event){
			try{
				final ArrayList<BasicInfo> infoList = event.getData();
				Logit.d(TAG, "DesktopDataReadyEvent-->size = "+infoList.size());
				
				Runnable initRunnable = new Runnable(){

					@Override
					public void run() {
						initAllApplicationData(infoList);
					}
					
				};
				
				G.autoRunOnGLThread(initRunnable);
			} catch (Exception e){
				Logit.e(TAG, "DesktopDataReadyEvent-->exception --> e = ",e);
			}
			
		}
		
		@Subscribe
		public void onEvent(NavilEvents.InstallAppEvent event){
			
			try{
				final ArrayList<BasicInfo> infoList = event.getData();
				final boolean isInit = event.isInit();
				Logit.d(TAG, "InstallAppEvent-->infoList = "+infoList.toString());
				
				Runnable installRunnable = new Runnable(){

					@Override
					public void run() {
						// The controller's current state is cancelled before any item changes.
						G.sController.cancelCurState();
						for(BasicInfo info:infoList){
							// During the initial load each record is added to the desktop as is;
							// otherwise each record runs a full package update, so a package
							// listed twice is processed twice.
							if (true == isInit){
								installApplication(info);
							}else{
								String packageName = info.getPackageName();
								updatePackage(packageName);
							}
						}
					}
					
				};
				
				G.autoRunOnGLThread(installRunnable);
			} catch (Exception ex){
				Logit.e(TAG, "InstallAppEvent-->exception-->", ex);
			}
		}
		
		@Subscribe
		public void onEvent(NavilEvents.UninstallAppEvent event){
			try{
				final String packageName = event.getData();
				Logit.d(TAG, "UninstallAppEvent-->packageName = "+packageName);
				Logit.d("unistallapp", "UninstallAppEvent--->");
				Runnable uninstallRunnable = new Runnable(){

					@Override
					public void run() {
						Logit.d("unistallapp", "cancelCurState--->");
						// As with installs, the current state is cancelled before the package's
						// items are removed.
						G.sController.cancelCurState();
						uninstallApplication(packageName);
					}
					
				};
				
				G.autoRunOnGLThread(uninstallRunnable);
			} catch (Exception ex){
				Logit.e("unistallapp", "UninstallAppEvent-->exception-->",ex);
			}
		}
		
		@Subscribe
		public void onEvent(NavilEvents.UpdateAppEvent event){
			 try{
				 // The event carries only the package name; updatePackage works out what to add,
				 // refresh or remove.
				 final String packageName = event.getDadata();
				 Logit.d(TAG, "UpdateAppEvent-->packageName = "+packageName);
				 
				 Runnable updataRunnable = new Runnable(){

					@Override
					public void run() {
						G.sController.cancelCurState();
						updatePackage(packageName);
					}
					 
				 };
				 G.autoRunOnGLThread(updataRunnable);
				
			} catch (Exception ex){
				Logit.e(TAG, "UpdateAppEvent-->exception-->", ex);
			}
		}
	}
}
