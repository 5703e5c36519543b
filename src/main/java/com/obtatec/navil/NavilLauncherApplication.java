package com.obtatec.navil;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.obtatec.navil.db.BasicInfo;
import com.obtatec.navil.db.LauncherProvider;
import com.obtatec.navil.db.DataModel;
import com.obtatec.navil.debug.GlobalExceptionHandler;
import com.obtatec.navil.ui.framework.CDrawable;
import com.obtatec.navil.ui.workspace.ApplicationManager;

import java.util.List;

/**
 * Fills the process-wide state in G and listens for package and install-shortcut broadcasts for
 * the whole life of the process.
 */
public class NavilLauncherApplication extends Application {
	private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
	private static final String PERMISSION_INSTALL_SHORTCUT = "com.android.launcher.permission.INSTALL_SHORTCUT";

	@Override
	public void onCreate() {
		Thread.setDefaultUncaughtExceptionHandler(GlobalExceptionHandler.getInstance());
		super.onCreate();
		G.sNavilApp = this;
		G.initAtApplication();

		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		filter.addDataScheme("package");
		registerReceiver(mPackageReceiver, filter);
		registerReceiver(mPackageReceiver, new IntentFilter(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE));
		registerReceiver(mShortcutReceiver, new IntentFilter(ACTION_INSTALL_SHORTCUT),
				PERMISSION_INSTALL_SHORTCUT, null);
	}

	/**
	 * The data model exists only while the launcher activity does. Without it the broadcast is
	 * dropped: the next workspace load reads the package manager anyway.
	 */
	private BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			DataModel dataModel = G.sDataModel;
			if (dataModel == null) {
				return;
			}
			String action = intent.getAction();
			if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)) {
				for (String pkg : intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST)) {
					dataModel.opUpdateAppOnSDCardReady(pkg);
				}
				return;
			}
			String pkg = intent.getData().getSchemeSpecificPart();
			boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
			if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
				// A replaced package is added again right after, which is handled as an update.
				if (!replacing) {
					dataModel.opRemoveApp(pkg);
				}
			} else if (Intent.ACTION_PACKAGE_CHANGED.equals(action) || replacing) {
				dataModel.opUpdateApp(pkg);
			} else {
				// The install event re-syncs every launcher activity of the package, so one is
				// enough to send.
				List<ResolveInfo> apps = ApplicationManager.findActivitiesForPackage(context, pkg);
				if (!apps.isEmpty()) {
					dataModel.opAddApp(apps.get(0), false);
				}
			}
		}
	};

	/**
	 * Builds the shortcut row the way DataModel stores it: type 4, the target intent, title and
	 * icon, and the package and class the target starts, which the next workspace load checks.
	 * The desktop draws no shortcuts, so the row is put on no screen (-1), where it takes no
	 * item's cell.
	 */
	private BroadcastReceiver mShortcutReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent data) {
			DataModel dataModel = G.sDataModel;
			if (dataModel == null) {
				return;
			}
			String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
			Intent target = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
			if (target == null) {
				return;
			}
			BasicInfo info = new BasicInfo();
			info.setItemType(LauncherProvider.Favorite.ITEM_TYPE_SHORTCUT);
			info.setTitle(name);
			info.setIntent(target.toUri(0));
			info.setContainer(-1L);
			info.setScreen(-1);
			info.setSpanX(1);
			info.setSpanY(1);
			Bitmap bitmap = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
			Intent.ShortcutIconResource iconResource = data.getParcelableExtra(
					Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
			if (bitmap != null) {
				info.setIcon(new CDrawable(bitmap));
			} else if (iconResource != null) {
				try {
					Resources res = context.getPackageManager().getResourcesForApplication(
							iconResource.packageName);
					info.setIconResource(iconResource.resourceName);
					info.setIcon(G.getDrawableByFullRes(res,
							res.getIdentifier(iconResource.resourceName, null, null)));
				} catch (PackageManager.NameNotFoundException e) {
					// Left without an icon, which checkInfoOnCreate refuses.
				}
			}
			ResolveInfo resolved = context.getPackageManager().resolveActivity(target, 0);
			if (resolved == null || !dataModel.checkInfoOnCreate(info)) {
				return;
			}
			if (dataModel.isShortcutExists(name, data)) {
				NavilToast.showMessage(R.string.shortcut_duplicate, name);
				return;
			}
			info.setPackageName(resolved.activityInfo.packageName);
			info.setClassName(resolved.activityInfo.name);
			// isShortcutExists gave an action-less target ACTION_MAIN; the row keeps the URI it
			// compares.
			info.setIntent(target.toUri(0));
			dataModel.completeAddShortcut(info, false, false);
			NavilToast.showMessage(R.string.shortcut_installed, name);
		}
	};
}
