package com.obtatec.navil.recent;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the recent tasks from the activity manager, newest first. Tasks of this package, tasks
 * whose activity no longer resolves and activities excluded from recents are skipped. The
 * instance holds the activity, so G.reset() drops it through staticReset().
 */
public class RecentTasksLoader {
	private static final int MAX_TASKS = 20;

	private static RecentTasksLoader sInstance = null;

	private final Context mContext;

	public static class TaskItem {
		public final int taskId;
		public final String packageName;
		public final Intent intent;
		public final CharSequence title;
		public final Drawable icon;

		TaskItem(int taskId, String packageName, Intent intent, CharSequence title, Drawable icon) {
			this.taskId = taskId;
			this.packageName = packageName;
			this.intent = intent;
			this.title = title;
			this.icon = icon;
		}
	}

	private RecentTasksLoader(Context context) {
		mContext = context;
	}

	public static RecentTasksLoader getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new RecentTasksLoader(context);
		}
		return sInstance;
	}

	public static void staticReset() {
		sInstance = null;
	}

	public ArrayList<TaskItem> loadTasks() {
		ArrayList<TaskItem> tasks = new ArrayList<TaskItem>();
		PackageManager pm = mContext.getPackageManager();
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RecentTaskInfo> infos = am.getRecentTasks(MAX_TASKS,
				ActivityManager.RECENT_IGNORE_UNAVAILABLE);
		for (ActivityManager.RecentTaskInfo info : infos) {
			Intent intent = new Intent(info.baseIntent);
			if (info.origActivity != null) {
				intent.setComponent(info.origActivity);
			}
			ResolveInfo ri = pm.resolveActivity(intent, 0);
			if (ri == null || mContext.getPackageName().equals(ri.activityInfo.packageName)
					|| (ri.activityInfo.flags & ActivityInfo.FLAG_EXCLUDE_FROM_RECENTS) != 0) {
				continue;
			}
			// Relaunching brings the task back as from history, with home behind it.
			intent.setFlags((intent.getFlags() & ~Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
					| Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY
					| Intent.FLAG_ACTIVITY_TASK_ON_HOME);
			tasks.add(new TaskItem(info.taskId, ri.activityInfo.packageName, intent,
					ri.loadLabel(pm), ri.loadIcon(pm)));
		}
		return tasks;
	}
}
