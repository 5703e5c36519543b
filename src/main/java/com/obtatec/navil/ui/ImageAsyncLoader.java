/*
 * Runs a worker's load() on an AsyncTask background thread to produce a CDrawable and hands the
 * result to one callback on the main thread. executeForResult delays the start by priority times
 * 100 ms through G.sEventHandler, using this loader as the cancel key. A task cancelled before the
 * delayed start never executes. Cancellation reports null to the callback, and both paths drop the
 * worker and callback afterwards.
 */
package com.obtatec.navil.ui;

import android.os.AsyncTask;

import com.obtatec.navil.G;
import com.obtatec.navil.debug.Debug;
import com.obtatec.navil.ui.framework.CDrawable;

public class ImageAsyncLoader extends AsyncTask<ImageAsyncLoader.AsyncLoaderWorker, Void, CDrawable> {
	
	private AsyncLoaderWorker mWorker;
	private AsyncLoaderResult mResult;
	private int mPriority = 0;

	public interface AsyncLoaderWorker {
		public CDrawable load();
	}

	public interface AsyncLoaderResult {
		public void onLoad(CDrawable result);
	}
	
	public void setWorker(AsyncLoaderWorker worker) {
		mWorker = worker;
	}
	
	public void setPriority(int priority) {
		mPriority = priority;
	}
	
	public void executeForResult(AsyncLoaderResult result) {
		mResult = result;
		// Example: priority 3 gives 300 ms before execute is called. A priority of 0 or less posts
		// immediately. Passing `this` as the key lets removeCallbacks on this loader target the
		// pending start.
		G.sEventHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (!isCancelled()) {
					execute(mWorker);
				}
			}
		}, mPriority * 100, this);
	}

	@Override
	protected CDrawable doInBackground(AsyncLoaderWorker... params) {
		Debug.asserts(params.length == 1);
		CDrawable result = null;
		// Any exception from load is swallowed, and the callback then receives null.
		try {
			result = params[0].load();
		} catch (Exception e) {
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(CDrawable result) {
		Debug.asserts(G.isRunningOnMainThread());
		if (mResult != null) {
			mResult.onLoad(result);
			// The callback is cleared after use, so it fires at most once.
			mResult = null;
		}
		mWorker = null;
	}
	
	@Override
	protected void onCancelled() {
		if (mResult != null) {
			mResult.onLoad(null);
			mResult = null;
		}
		mWorker = null;
	}
}
