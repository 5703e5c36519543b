/*
 * Mirrors a secure setting into the guest-mode flag on G. The constructor queues a first query,
 * and each change notification replaces any pending query with one delayed by a second, so a burst
 * of changes causes one read. The AsyncTask reads the value in the background; on the UI thread it
 * stores whether it equals 1, closes the options menu and, once the mode is on, leaves edit mode
 * and closes an open folder's rename dialog on the event handler thread.
 */
package com.obtatec.navil;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.provider.Settings;

import com.obtatec.navil.ui.LayerManager;
import com.obtatec.navil.ui.animation.HandlerRunnablePoster;
import com.obtatec.navil.ui.workspace.FolderLayer;

public class GnGuestModeObserver extends ContentObserver{
	private Context mContext;
	private HandlerRunnablePoster mHandler = new HandlerRunnablePoster();
	private Runnable mDoQuery = new Runnable() {
		
		@Override
		public void run() {
			mCurTask = new GnGuestModeEnabled().execute();
		}
	};
	
	public GnGuestModeObserver(Context context) {
		// With a null handler the platform delivers onChange on a binder thread, so onChange and
		// reset are synchronized.
		super(null);
		mContext = context;
		mHandler.post(mDoQuery, this);
	}

	@Override
	public synchronized void onChange(boolean selfChange) {
		// After reset the context is null, so late notifications do nothing.
		if(mContext != null) {
			mHandler.removeCallbacks(mDoQuery);
			mHandler.postDelayed(mDoQuery, 1000, mDoQuery);
		}
	}
	
	private AsyncTask<Object, Object, Integer> mCurTask;
	private class GnGuestModeEnabled extends AsyncTask<Object, Object, Integer> {
		private ContentResolver mCR;

		public GnGuestModeEnabled() {
			mCR = mContext.getContentResolver();
		}

		@Override
		protected Integer doInBackground(Object... arg0) {
			// A missing setting reads as 0, which counts as disabled.
			return Settings.Secure.getInt(mCR,
					"gionee_guest_mode", 0);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			final boolean enabled = result == 1;
			G.sGioneeGuestModeEnabled = enabled;
			if (G.sNavilActivity != null) {
				G.sNavilActivity.closeOptionsMenu();
			}

			G.sEventHandler.post(new Runnable() {
				public void run() {
					if(enabled) {
						G.sController.cancelCurState();
						FolderLayer folderLayer = LayerManager.getFolderLayer();
						if (G.sEditMode)
							G.sLayerManager.setEditMode(false);
						//close folder, if necessary
						if (folderLayer != null && folderLayer.isVisible()) {
							folderLayer.closeRenameDialog();
							if (G.sEditMode) {
								folderLayer.setFolderEditMode(false);
							}
						}						
					}
				}
			}, GnGuestModeEnabled.this);
		}
	}
	
	public synchronized void reset() {
		mContext = null;
		if(mHandler != null) {
			mHandler.removeCallbacks(mDoQuery);
			mHandler = null;
		}
		if(mCurTask != null) {
			mCurTask.cancel(true);
			mCurTask = null;
		}
		mDoQuery = null;
	}
}
