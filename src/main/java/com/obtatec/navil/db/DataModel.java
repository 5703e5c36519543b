/*
 * Loads the launcher's desktop items and keeps its favorites table in step with the apps installed
 * on the device. init reads saved settings and then starts the workspace load. The load disables
 * touch input, shows a loading toast, and reads every stored item. It then deletes items whose app
 * is missing or hidden, detects workspace items that overlap, and collects launchable activities
 * that have no row yet. Results go out as NavilEvents through G.sEventBus, and a final pass on the
 * heavy-lifting thread refreshes titles and icons and turns touch back on. The remaining public
 * methods add, remove and update single apps or shortcuts, either through the same events or
 * directly through Session and ContentResolver batches.
 */
package com.obtatec.navil.db;

import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.widget.Toast;

import com.obtatec.navil.G;
import com.obtatec.navil.HeavyLiftingThread;
import com.obtatec.navil.NavilToast;
import com.obtatec.navil.R;
import com.obtatec.navil.debug.Debug;
import com.obtatec.navil.settings.NavilSettings;
import com.obtatec.navil.ui.framework.CDrawable;
import com.obtatec.navil.ui.workspace.ApplicationManager;
import com.obtatec.navil.ui.workspace.Cell;
import com.obtatec.navil.utils.Logit;
import com.obtatec.navil.utils.NavilEvents;
import com.obtatec.navil.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DataModel {

    private static final String TAG = "DataModel";
    /**
     * Each flag is true only when its system property reads exactly "yes"; an unset property gives
     * false.
     */
    private static final boolean gnOverseaflag = SystemProperties.get("ro.gn.oversea.product").equals("yes");
    private static final boolean gnHideThemeflag=SystemProperties.get("ro.gn.hide.theme.entrance").equals("yes");   
    /**
     * Filled once by prepareAppsHideFromMainMenu and stays null until then, so both
     * isAppHideFromMainMenu overloads return false before it runs. Keys are package plus class,
     * but lookups scan the values as ComponentName.
     */
    private static  HashMap<String, ComponentName> sAppsHideFromMainMenu;
    
    /**
     * Shared by the loading toast shown in processLoadWorkspace and the cancel step in
     * refreshTitleAndIcon. Both touch it only inside runOnUiThread, and it is reset to null after
     * each cancel.
     */
    private Toast mToast=null;
    
    /**
     * Created lazily on the first call and stored in G.sDataModel, so later calls return that same
     * object.
     */
    public static DataModel getInstance(){
        if (G.sDataModel == null) {
            G.sDataModel = new DataModel();
        }
        return G.sDataModel;
    }

    /**
     * Settings events are posted before the workspace load is queued, so they go out before any
     * workspace event.
     */
    public void init() {
        loadGlobalConfig();
        loadWorkspaceWithThread();
        loadOtherData();
    }

    /**
     * Touch stays disabled until refreshTitleAndIcon finishes at the end of loadWorkspace; this
     * method only queues the work and returns at once.
     */
    private void loadWorkspaceWithThread() {
        //disable all touch event
        Utilities.disableAllTouchEvent();
        final Handler heavyLiftingHandler=HeavyLiftingThread.getHandler();
        heavyLiftingHandler.post(new Runnable(){

            @Override
            public void run() {
                processLoadWorkspace();
            }
        });
    }
    
    /**
     * Runs on the heavy-lifting thread after loadWorkspace. It sets titles and icons, cancels the
     * loading toast, re-enables touch and posts RefreshAppTitleAndIconEvent, in that order.
     */
    private void refreshTitleAndIcon(final ArrayList<BasicInfo> allAppInfo){
        final Handler heavyLiftingHandler=HeavyLiftingThread.getHandler();
        heavyLiftingHandler.post(new Runnable(){

            @Override
            public void run() {
                // Folders are skipped because only app and shortcut items carry a title and icon
                // to resolve here.
                for(BasicInfo info:allAppInfo){
                    if(!(info.getItemType()==LauncherProvider.Favorite.ITEM_TYPE_FOLDER)){
                        info.setTitleAndIcon();
                    }
                }
                // The toast cancel is posted to the UI thread and is not awaited, so touch may be
                // re-enabled before the toast disappears.
                G.sNavilActivity.runOnUiThread(new Runnable(){

                    @Override
                    public void run() {
                        if(mToast!=null) {
                            mToast.cancel();
                            mToast=null;
                        }
                    }
                    
                });
                //enable all touch event
                Utilities.enableAllTouchEvent();  
                
                G.sEventBus.post(new NavilEvents.RefreshAppTitleAndIconEvent());
            }
            
        });
    }
    
    
    /**
     * Steps run in a fixed order: read rows, filter, delete invalid rows, post
     * DesktopDataReadyEvent, post InstallAppEvent for unknown apps, post InstallAppEvent for
     * conflicting items, then refresh. refreshInfoList gathers every item from those steps for the
     * final title and icon pass.
     */
    private void loadWorkspace() {
        ArrayList<BasicInfo> refreshInfoList = new ArrayList<BasicInfo>();
        ArrayList<BasicInfo> workspaceInfos = new ArrayList<BasicInfo>();
        ArrayList<BasicInfo> conflictInfos = new ArrayList<BasicInfo>();
        Context context = G.sNavilApp;
        context.getContentResolver();
        ArrayList<Cell> infoRelatedCells = new ArrayList<Cell>();
        PackageManager pm = context.getPackageManager();
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // This lists every activity that answers MAIN/LAUNCHER, and it is used later to find apps
        // that have no stored row.
        final List<ResolveInfo> appsAvailableInSys = pm.queryIntentActivities(mainIntent, 0);
        ArrayList<BasicInfo> inValidApps = new ArrayList<BasicInfo>();
        //1.get all apps info from db
        Session session = Session.openSession(LauncherProvider.Favorite.CONTENT_URI);
        ArrayList<BasicInfo> infoList = session.readAll();
        // checkConficts runs before the validity checks, so a cell claimed by an item that is
        // later dropped as invalid still counts as taken for the items after it.
        for (BasicInfo info : infoList) {
            Logit.d("loadWorkspace", "DataModel-->loadWorkspace-->info = " + info);
            //2.filter out bad apps info
            checkConficts(conflictInfos, infoRelatedCells /* which is a output */, info,
                    context);
            // Items of type 2 skip the installed-app and hidden-app checks and keep their stored
            // icon; all other types must have a launch intent and must not be hidden.
            if(2 != info.getItemType()){
                if (!isValidApp(pm, info.getPackageName())) {
                    inValidApps.add(info);
                    continue;
                }
                if (isAppHideFromMainMenu(info)) {
                    inValidApps.add(info);
                    continue;
                }
                // Sets a placeholder icon; the real one is filled in later by refreshTitleAndIcon.
                info.setDefaultIcon();
             }
            Logit.d(TAG,"info = " + info.getTitle() + ", info.getContainer = " + info.getContainer());
            workspaceInfos.add(info);
            // G.sMaxScreenIndex is only raised here, to the highest screen among the kept items,
            // and is never lowered.
            if (info.getScreen() > G.sMaxScreenIndex) {
                G.sMaxScreenIndex = info.getScreen();
            }
        }
        Logit.d(TAG,"G.sMaxScreenIndex = " 
                + G.sMaxScreenIndex + ", workspaceInfos size = " + workspaceInfos.size());
        // Conflicting items were not skipped above, so they are in workspaceInfos and are added
        // again below from conflictInfos.
        refreshInfoList.addAll(workspaceInfos);
        //3.remove invalid apps from db
        removeInvalidAppsFromDB(inValidApps);

        //4.load app_icon, app_title
        G.sEventBus.post(new NavilEvents.DesktopDataReadyEvent(workspaceInfos));
        
        //5.add apk which is not in db.
        ArrayList<BasicInfo> appListNotInDB = scanAppsNotInDB(workspaceInfos, appsAvailableInSys);

        // The InstallAppEvent is posted only when at least one launchable activity had no stored
        // application row.
        if (appListNotInDB.size() > 0) {
            refreshInfoList.addAll(appListNotInDB);
            G.sEventBus.post(new NavilEvents.InstallAppEvent(appListNotInDB,true));
        }
        // 6.resolve conflict apps
        if (conflictInfos.size() > 0) {
            // Conflicting items are still in workspaceInfos and are also re-sent in an
            // InstallAppEvent with the same true flag used for the new apps.
            refreshInfoList.addAll(conflictInfos);
            Logit.w(TAG, "DataMode-->there have bad data and they are: ");
            ArrayList<BasicInfo> badInfoAdd = conflictInfos;
            for (BasicInfo badInfo : badInfoAdd) {
                Logit.w(TAG, "bad info = " + badInfo + "\n");
            }
            G.sEventBus.post(new NavilEvents.InstallAppEvent(conflictInfos,true));
        }

        //7.refresh app title and icon
        refreshTitleAndIcon(refreshInfoList);
    }

    /**
     * Runs on the heavy-lifting thread. It queues the loading toast on the UI thread and hands
     * loadWorkspace to G.autoRunOnGLThread.
     */
    private void processLoadWorkspace(){
        G.sNavilActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                Context context = G.sNavilActivity;
                if(mToast!=null) {
                    mToast.cancel();
                    mToast=null;
                }
                // Any earlier toast is cancelled first, so at most one loading toast is referenced
                // by mToast.
                mToast = Toast.makeText(context, G.sRes.getString(R.string.desktop_loading), Toast.LENGTH_LONG);
                mToast.show();
            }
            
        });
        
        G.autoRunOnGLThread(new Runnable(){
            @Override
            public void run() {
                loadWorkspace();
            }
        });
    }

    /**
     * Posts the conflicting items as an install event, but only when the list is non-empty.
     */
    private void resolveConflictAppsInDB(ArrayList<BasicInfo> conflictInfos) {
        int conflictCount = conflictInfos.size();
        if (conflictCount > 0) {
        	G.sEventBus.post(new NavilEvents.InstallAppEvent(conflictInfos,true));
        }
    }

    /**
     * Each saved preference falls back to the NavilSettings default when absent. Each value is
     * announced with an UpdateSettingPreferenceEvent keyed by the same preference name.
     */
    private void loadGlobalConfig() {
        //load user settings
    	SharedPreferences sp = G.sNavilApp.getSharedPreferences("navilSettingPreference", Context.MODE_PRIVATE);
        Boolean isDesktopLoop = sp.getBoolean("desktop_loop", NavilSettings.getBoolean("cfg_default_desktop_loop"));
        G.sEventBus.post(new NavilEvents.UpdateSettingPreferenceEvent("desktop_loop",isDesktopLoop));
        
        String desktopEffect = sp.getString("desktop_effect", NavilSettings.getString("cfg_default_desktop_effect"));
        G.sEventBus.post(new NavilEvents.UpdateSettingPreferenceEvent("desktop_effect",desktopEffect));
    }

    private void loadOtherData() {
    }

    /**
     * Every row is deleted through one session and committed once at the end, so an empty list
     * still commits once.
     */
    private void removeInvalidAppsFromDB(ArrayList<BasicInfo> inValidApps) {
        // remove some desktop info which has no apk yet.
        Session session = Session.openSession(LauncherProvider.Favorite.CONTENT_URI);
        for (BasicInfo invalidApp : inValidApps) {
            session.delete(invalidApp);
        }
        session.commit();
    }

    /**
     * An installed package counts as valid only if it has a launch intent; packages with no
     * launcher activity count as missing.
     */
    private boolean isValidApp(PackageManager pm, String pkgName) {
        Intent intent = pm.getLaunchIntentForPackage(pkgName);
        if (intent == null) {
            Logit.d(TAG,"can not find this App: " + pkgName);
            return false;
        }
        return true;
    }

    /**
     * Only items whose container is -1 are checked. The first item to claim a cell keeps it, and
     * any later item overlapping an accepted cell goes into conflicts. For example, two items both
     * at screen 0, cell (1,2): the first is added to allCell and the second to conflicts.
     */
    private void checkConficts(ArrayList<BasicInfo> conflicts, ArrayList<Cell> allCell,
            BasicInfo info, Context ctx) {
        if (info.getContainer() == -1L) {
            Cell cell = info.getCell();
            if (isConflict(allCell, cell)) {
                conflicts.add(info);
                Logit.d(TAG,"conflict item found, conflict cell = " + cell.toString()
                        + ", info title = " + info.getTitle());
            } else {
                allCell.add(cell);
            }
        }
    }

    /**
     * Returns the result of getAppsNotInDB unchanged.
     */
    private ArrayList<BasicInfo> scanAppsNotInDB(ArrayList<BasicInfo> infos,
            List<ResolveInfo> appsAvailableInSys) {
        ArrayList<BasicInfo> useLessApps = getAppsNotInDB(infos, appsAvailableInSys);
        return useLessApps;
    }

    /**
     * Items are matched by package name joined to class name. Only application-type rows are in
     * the map, so a launchable activity is new unless such a row exists for it.
     */
    private ArrayList<BasicInfo> getAppsNotInDB(ArrayList<BasicInfo> infos,
            List<ResolveInfo> appsAvailableInSys) {
        int maxScreenIndex = -1;
        ArrayList<BasicInfo> surplusApps = new ArrayList<BasicInfo>();
        HashMap<String, BasicInfo> pkgInfosMap = buildPackageApplicationInfoMap(infos);
        for (ResolveInfo rInfo : appsAvailableInSys) {
            String pkgName = rInfo.activityInfo.packageName;
            String className = rInfo.activityInfo.name;
            // When the hide-theme property is set, this one theme activity is never added.
            if(gnHideThemeflag){
                    if(pkgName.equals("gn.com.android.theme")
                        &&className.equals("gn.com.android.theme.ThemeGridActivity"))continue;
            }
            if (isAppHideFromMainMenu(rInfo)) {
                continue;
            }
            // The launcher's own activity is never added as a desktop item.
            if(className.equals("com.obtatec.navil.NavilLauncherActivity")) {
            	continue;
            }
            // An activity missing from the map becomes a new 1x1 item in container -1, with a
            // placeholder icon and no cell or screen set here.
            BasicInfo basicInfo = (BasicInfo) pkgInfosMap.get(pkgName + className);
            if (basicInfo == null) {
                BasicInfo appInfo = new BasicInfo();
                appInfo.setPackageName(pkgName);
                appInfo.setClassName(className);
                ComponentName component = new ComponentName(pkgName, className);
                Intent intent = buildLaunchableIntent(component);
                // The stored intent is the URI form of a MAIN/LAUNCHER intent aimed at this exact
                // component.
                appInfo.setIntent(intent.toUri(0));
                appInfo.setContainer(-1L);
                appInfo.setSpanX(1);
                appInfo.setSpanY(1);
                appInfo.setDefaultIcon();
                surplusApps.add(appInfo);
            }
        }
        // update max screen.
        if (maxScreenIndex > G.sMaxScreenIndex) {
            G.sMaxScreenIndex = maxScreenIndex;
        }
        return surplusApps;
    }
    
    /**
     * Parses the apps_hide_from_mainmenu XML into sAppsHideFromMainMenu once; later calls do
     * nothing because the map is then non-null.
     */
    public static void prepareAppsHideFromMainMenu(){
        if(sAppsHideFromMainMenu==null){
            sAppsHideFromMainMenu=new HashMap<String,ComponentName>();
            XmlPullParserFactory factory;
            try {
                factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                //parser instance
                XmlPullParser xpp= factory.newPullParser();
                //input
                Utilities.autoInput(xpp, "apps_hide_from_mainmenu",G.sNavilApp );
                
                int eventCode=xpp.getEventType();
                HashMap<String,String> map=new HashMap<String,String>();
                // Pull loop: each step reads one event, and only START_TAG events named app add an
                // entry; every other event is skipped until END_DOCUMENT.
                while(eventCode!=XmlPullParser.END_DOCUMENT){
                    switch(eventCode){
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // Attributes are copied into a reused map, cleared for each app tag, so
                        // values from an earlier tag cannot leak into the next.
                        if(XmlPullParser.START_TAG==xpp.getEventType()){
                            if("app".equals(xpp.getName())){
                                int count=xpp.getAttributeCount();
                                map.clear();
                                for(int i=0;i<count;i++){//for each XML attribute, get the key and value
                                    map.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
                                }
                                String className=map.get("className");
                                // An exception anywhere ends parsing silently, and the entries
                                // read so far stay in the map.
                                String pkgName=map.get("packageName");
                                //build the hashmap
                                sAppsHideFromMainMenu.put(pkgName + className, new ComponentName(pkgName, className));
                            }
                            
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    default:
                        break;
                    }
                    //next element
                    eventCode=xpp.next();
                }
            } catch (Exception e) {
                // keep whatever was parsed before the failure
            }
        }
    }
    
    /**
     * An activity is hidden when its exact component is listed, or when its package is listed with
     * the class name "null", which hides every activity of that package.
     */
    public static boolean isAppHideFromMainMenu(ResolveInfo rInfo) {
        boolean bRet = false;
        String pkgName = rInfo.activityInfo.packageName;
        String className = rInfo.activityInfo.name;
        if (sAppsHideFromMainMenu != null) {
            if (sAppsHideFromMainMenu.containsValue(new ComponentName(pkgName, className))
                    || sAppsHideFromMainMenu.containsValue(new ComponentName(pkgName, "null"))) {
                bRet = true;
            } else if (gnOverseaflag && pkgName.indexOf("com.gau.go.launcherex.theme") == 0) {
                bRet = true;
            }
        }
        return bRet;
    }
    
    /**
     * Same rules as the ResolveInfo overload, applied to a stored item's package and class names.
     */
    public static boolean isAppHideFromMainMenu(BasicInfo info) {
        boolean bRet = false;
        String pkgName = info.getPackageName();
        String className = info.getClassName();
        if (sAppsHideFromMainMenu != null) {
            if (sAppsHideFromMainMenu.containsValue(new ComponentName(pkgName, className))
                    || sAppsHideFromMainMenu.containsValue(new ComponentName(pkgName, "null"))) {
                bRet = true;
            } else if (gnOverseaflag && pkgName.indexOf("com.gau.go.launcherex.theme") == 0) {
                bRet = true;
            }
        }
        return bRet;
    }
    

    /**
     * Turns a linear index into a 1x1 cell. Cells fill each row left to right, starting at the top
     * row index (rows - 1) and counting down. For example, with 4 columns and 4 rows, index 21
     * gives screen 21/16 = 1, offset 5, y = 3 - 5/4 = 2 and x = 5 % 4 = 1.
     */
    public static Cell getCell(int index) {
        int xCellCount = NavilSettings.getInteger("COLUMN_NUM");
        int yCellCount = NavilSettings.getInteger("ROW_NUM");
        int maxScreenCount = NavilSettings.getInteger("MAX_SCREEN_COUNT");
        int x = 0;
        int y = 0;
        int screen = 0;
        Logit.d(TAG,"index = " + index);
        Logit.d(TAG,"cols = " + xCellCount + ", rows = " + yCellCount);
        int yTemp = (yCellCount * xCellCount);
        screen = index / yTemp;
        int xyTemp = index % yTemp;
	y = yCellCount - 1 - xyTemp / xCellCount;
        x = xyTemp % xCellCount;
        // Indexes beyond the last allowed screen are clamped to screen maxScreenCount with x = 0
        // and y set to the offset. For example, with 3 screens of 16 cells, index 50 gives screen
        // 3, x 0, y 2.
        if (screen >= maxScreenCount) {
            screen = maxScreenCount;
            x = 0;
            y = xyTemp;
        }
        Logit.d(TAG,"screen = " + screen + "y = " + y + ", x = " + x);
        return new Cell(screen, x, y, 1, 1);
    }

    /**
     * Returns a new intent on each call, with NEW_TASK and RESET_TASK_IF_NEEDED set, so callers
     * can add a component without affecting one another.
     */
    public static Intent buildLaunchableIntent(){
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return mainIntent;
    }
    
    /**
     * Used for both new desktop items and apps added at run time, so their stored intent URIs
     * share the same action, category and flags.
     */
    private static Intent buildLaunchableIntent(ComponentName componentName){
        Intent mainIntent = buildLaunchableIntent();
        mainIntent.setComponent(componentName);
        return mainIntent;
    }

    /**
     * Stops at the first accepted cell that intersects the given one; an empty list means no
     * conflict.
     */
    private boolean isConflict(ArrayList<Cell> cellList, Cell cell){
        boolean isConflict = false;
        for(Cell tempCell : cellList){
            if(cell.intersects(tempCell)){
                isConflict = true;
                Logit.d(TAG,"conflict cell = " + cell);
                break;
            }
        }
        return isConflict;
    }
    
    /**
     * Keys are package name plus class name; if two entries share a key, the later one replaces
     * the earlier.
     */
    public static HashMap<String, ResolveInfo> buildPackageResolveInfoMap(List<ResolveInfo> infoList){
        HashMap<String, ResolveInfo> pkgInfoMap = new HashMap<String, ResolveInfo>();
        int size = infoList.size();
        for(int i = 0; i < size; i++){
            ResolveInfo rInfo = (ResolveInfo) infoList.get(i);
            String pkgName = rInfo.activityInfo.packageName;
            String className = rInfo.activityInfo.name;
            pkgInfoMap.put(pkgName + className, rInfo);
        }
        return pkgInfoMap;        
    }

    /**
     * Only application-type items are mapped, so folders and shortcuts never count as stored apps;
     * a later duplicate key replaces the earlier one.
     */
    public static HashMap<String, BasicInfo> buildPackageApplicationInfoMap(List<BasicInfo> infoList) {
        HashMap<String, BasicInfo> pkgInfoMap = new HashMap<String, BasicInfo>();
        int size = infoList.size();
        for (int i = 0; i < size; i++) {
            BasicInfo appInfo = (BasicInfo) infoList.get(i);
            if (appInfo.getItemType() == LauncherProvider.Favorite.ITEM_TYPE_APPLICATION) {
                String rPkgName = appInfo.getPackageName();
                String rClassName = appInfo.getClassName();
                pkgInfoMap.put(rPkgName + rClassName, appInfo);
            }
        }
        return pkgInfoMap;
    }

    /**
     * Uses activity info when present and otherwise falls back to the service info.
     */
    public static ComponentName getComponentNameFromResolveInfo(ResolveInfo info){
        if(info.activityInfo != null){
            return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        } else {
            return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
    }
    
    /**
     * Returns true only when some stored row has both this title and the intent's URI string.
     */
    public boolean isShortcutExists(String name, Intent data){
        ContentResolver cr = G.sNavilApp.getContentResolver();
        Intent intent = (Intent) data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The wrapped intent is changed in place so that an intent without an action is serialized
        // as ACTION_MAIN before the comparison.
        if (intent.getAction() == null) {
            intent.setAction(Intent.ACTION_MAIN);
        }
        String intentUri = intent.toUri(0);

        Cursor c = cr.query(LauncherProvider.Favorite.CONTENT_URI, new String[] {
                "title", "intent"
        }, "title=? and intent=?", new String[] {
                name, intentUri
        }, null);
        try {
            // moveToFirst is true only when at least one row matched; the cursor is closed in
            // every case.
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /**
     * Checks a shortcut before it is created.
     * @return false if the shortcut has no icon or title and no wrapped intent
     */
    public boolean checkInfoOnCreate(BasicInfo info){
        // Items that are not shortcuts always pass, and a shortcut that has both an icon and a
        // title passes without its wrapped intent being checked.
        boolean canCreate = true;
        if (info.getItemType() == LauncherProvider.Favorite.ITEM_TYPE_SHORTCUT) {
            if (info.getIcon() == null || TextUtils.isEmpty(info.getTitle())) {
                Intent intent = (Intent) info.getIntent().getParcelableExtra(
                        Intent.EXTRA_SHORTCUT_INTENT);
                if (intent == null) {
                    canCreate = false;
                }
            }
        }
        return canCreate;
    }

    public void showAllScreenFull() {
        NavilToast.showMessage(R.string.screen_full);
    }

    public void addScreen(boolean isShow) {        
    }
    
    /**
     * Two paths: a shortcut that is already complete and has no wrapped target intent is written
     * as it is. Otherwise the title, icon and intent are rebuilt from the shortcut extras before
     * it is written.
     */
    public void completeAddShortcut(BasicInfo shortcut, boolean isLoopAdd,
            boolean hasViewCreate) {

        Intent data = shortcut.getIntent();
        // first, get the target intent, verify that it is valid
        Intent intent = (Intent) data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);

        // If the intent will be null, then assume the created shortcut is a normal app, thus
        // create the shortcut.
        if ((shortcut.getIcon() != null) && !TextUtils.isEmpty(shortcut.getTitle())
                && (shortcut.getIntent() != null) && (intent == null)) {
            // The item is written and committed at once, and the method ends here without running
            // the extras handling below.
            Session session = Session.openSession(LauncherProvider.Favorite.CONTENT_URI);
            session.write(shortcut);
            session.commit();
            return;
        }
        // From here on a wrapped target intent is required, because its URI becomes the stored
        // intent.
        Debug.asserts(intent != null);
        // we always need to have a name
        String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        // A missing name is stored as an empty title.
        if (name == null) {
            name = "";
        }
        CDrawable icon = null;
        // A bitmap extra takes priority over an icon resource extra.
        Parcelable bitmap = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        if (bitmap != null) {
            // the icon is a bitmap, get it as is.
            icon = new CDrawable((Bitmap) bitmap);
            shortcut.setIcon(icon);
        } else {
            // the icon is a resource, get the drawable object now.
            Parcelable extra = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
            // The resource name is stored on the item before it is resolved, so getIconResource
            // below reads the same name.
            Intent.ShortcutIconResource iconResource = (Intent.ShortcutIconResource) extra;
            shortcut.setIconResource(iconResource.resourceName);
            PackageManager packManager = G.sNavilApp.getPackageManager();
            try {
                Resources resources = packManager.getResourcesForApplication(iconResource
                        .packageName);
                // The name is looked up as a full resource name in the target app's resources.
                final int id = resources.getIdentifier(shortcut.getIconResource(), null, null);
                shortcut.setIcon(CDrawable.create(resources.getDrawable(id)));
            } catch (Exception e) {
                Logit.d(TAG, "completeAddShortcut", e);
                // If the icon cannot be loaded, the shortcut is not written at all.
                return;
            }
        }
        // The stored intent is the wrapped target intent, not the outer intent that carried the
        // shortcut extras.
        shortcut.setIntent(intent.toUri(0));
        shortcut.setTitle(name);
        createShortcut(shortcut, isLoopAdd, hasViewCreate);
    }

    /**
     * Writes one row through a fresh session and commits it straight away.
     */
    private void createShortcut(BasicInfo shortcut, boolean isLoopAdd,
            boolean hasViewCreated) {
        Session session = Session.openSession(LauncherProvider.Favorite.CONTENT_URI);
        session.write(shortcut);
        session.commit();
    }
    
    /**
     * Builds a 1x1 item in container -1 with the shared launch intent for this activity; title and
     * icon are then set by G.updateTitleAndIcon.
     */
    private static BasicInfo createAppFromResolveInfo(ResolveInfo rInfo) {
        ContentResolver resolver = G.sNavilApp.getContentResolver();
        final String pkgName = rInfo.activityInfo.packageName;
        final String className = rInfo.activityInfo.name;
        ComponentName cn = new ComponentName(pkgName, className);
        Intent i = buildLaunchableIntent(cn);
        BasicInfo info = new BasicInfo();
        info.setPackageName(pkgName);
        info.setClassName(className);
        info.setSpanX(1);
        info.setSpanY(1);
        info.setIntent(i.toUri(0));
        info.setContainer(-1L);
        G.updateTitleAndIcon(info, rInfo);
        return info;
    }
    
    /**
     * Hidden activities are refused and false is returned; any other activity is sent as a
     * single-item InstallAppEvent with the flag false.
     */
    public boolean opAddApp(final ResolveInfo rInfo, boolean isLoopAdd) {
        boolean isSuccess = false;
        Logit.d(TAG, "opAddApp");
        final String pkgName = rInfo.activityInfo.packageName;
        final String className = rInfo.activityInfo.name;
        
        if (!isAppHideFromMainMenu(rInfo)) {
            BasicInfo info = createAppFromResolveInfo(rInfo);
            ArrayList<BasicInfo> infoList = new ArrayList<BasicInfo>();
            infoList.add(info);
            G.sEventBus.post(new NavilEvents.InstallAppEvent(infoList,false));
            isSuccess = true;
        }
        return isSuccess;
    }
    
    /**
     * Passes the list and the favorites URI to bOpUninstallDB.
     */
    private void opUninstallDB(final ArrayList<BasicInfo> infoList) {
        // delete bad app & remove them from db
        final Uri uri = LauncherProvider.Favorite.CONTENT_URI;
        Logit.d(TAG, "infoList.size=" + infoList.size());
        bOpUninstallDB(infoList, uri);
    }

    /**
     * Builds one delete per item, selected by its _id, and applies them all in one batch. An empty
     * list sends nothing.
     */
    private void bOpUninstallDB(final ArrayList<BasicInfo> infoList, final Uri uri) {
        // delete bad app & remove them from db
        ArrayList<ContentProviderOperation> ops = null;
        ops = new ArrayList<ContentProviderOperation>();
        if (infoList.size() > 0) {
            for (BasicInfo info : infoList) {
                ContentProviderOperation.Builder builder = null;
                builder = ContentProviderOperation.newDelete(uri);
                builder.withSelection("_id=?", new String[] {
                        String.valueOf(info.getID())
                });
                final ContentProviderOperation item = builder.build();
                ops.add(item);
            }
            ContentResolver cr = G.sNavilApp.getContentResolver();
            ContentProviderResult[] results = null;
            try {
                // A failed batch is only logged, so results stays null and the assert below gets
                // false.
                results = cr.applyBatch("com.obtatec.navil.provider", ops);
            } catch (Exception e) {
                Logit.d(TAG, "opUninstallDB error", e);
            }
            Debug.asserts(results != null);
        }
    }

    /**
     * Posts an UninstallAppEvent for the whole package and always returns true; no rows are
     * touched here.
     */
    public boolean opRemoveApp(final String pkgName) {

        Logit.d("unistallapp", "opRemoveApp-->sent unistall event--->");
        G.sEventBus.post(
                new NavilEvents.UninstallAppEvent(pkgName));
        return true;
    } 
    
    /**
     * Deletes each item through its row URI built from the ID. An empty list returns true, and any
     * batch exception returns false.
     */
    private boolean opMainMenuDelToDB(final ArrayList<BasicInfo> appToRemoved, final Uri uri) {
        boolean removed = true;
        //1--> delete from db
        if (appToRemoved.size() == 0) {
            return true;
        } else {
            ArrayList<ContentProviderOperation> ops = null;
            ContentProviderOperation.Builder builder = null;
            ops = new ArrayList<ContentProviderOperation>();
            for (final BasicInfo info : appToRemoved) {
                // The row ID is appended to the table URI, so no selection clause is needed.
                Uri myuri = ContentUris.withAppendedId(uri, info.getID());
                builder = ContentProviderOperation.newDelete(myuri);
                
                final ContentProviderOperation item = builder.build();
                ops.add(item);  
            }
            final ContentResolver cr = G.sNavilApp.getContentResolver();
            try {
                ContentProviderResult[] ret = null;
                ret = cr.applyBatch("com.obtatec.navil.provider", ops);
                removed = (ret != null);
            } catch (Exception e) {
                Logit.d(TAG, "opMainMenuDelToDB Exception", e);
                removed = false;
            }
        }
        return removed;
    }

    /**
     * True only when the package is installed and has FLAG_SYSTEM set; an unknown package logs its
     * stack trace and returns false.
     */
    public static boolean isSystemApp(String pName) {
        boolean isSysApp = false;
        PackageManager packageManager = G.sNavilActivity.getPackageManager();
        ApplicationInfo appInfo;
        try {
            appInfo = packageManager.getApplicationInfo(pName, 0);
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                isSysApp = true;
            } else {
                isSysApp = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return isSysApp;

    }
    
    /**
     * Rebuilds the item from the activity and re-sends it as an InstallAppEvent with the flag
     * false, as opAddApp does; always returns true.
     */
    private boolean updateIconAndTitleForApp(ResolveInfo rInfo){
        Logit.d(TAG, "updateIconAndTitleForApp-->");
        BasicInfo info = createAppFromResolveInfo(rInfo);
        ArrayList<BasicInfo> infoList = new ArrayList<BasicInfo>();
        infoList.add(info);
        G.sEventBus.post(new NavilEvents.InstallAppEvent(infoList,false));
       return true;
    }
    
    /**
     * The update event is posted only when the package has at least one activity found by
     * ApplicationManager.findActivitiesForPackage; otherwise false is returned and nothing is
     * posted.
     */
    public boolean opUpdateAppOnSDCardReady(final String packageName) {
        Logit.d(TAG, "opUpdateAppOnSDCardReady, pkg = " + packageName);
        boolean isSuccess = false;
        List<ResolveInfo> infoList = ApplicationManager.findActivitiesForPackage(
                G.sNavilApp, packageName);
        int size = infoList.size();
        if (size <= 0) {
            isSuccess = false;
        } else {
            G.sEventBus.post(new NavilEvents.UpdateAppEvent(packageName));
            isSuccess = true;
        }
        return isSuccess;
    }
    
    /**
     * Posts the update event without checking the package and always returns true.
     */
    public boolean opUpdateApp(final String packageName) {
        boolean finish = false;
        Logit.d(TAG, "opUpdateApp");
        G.sEventBus.post(new NavilEvents.UpdateAppEvent(packageName));
        finish = true;
        return finish;
    }
}
