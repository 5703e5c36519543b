package com.obtatec.navil.ui.framework;

import com.obtatec.navil.G;
import com.obtatec.navil.ui.SingleRunnableScheduler;

/**
 * this class used to hold a reference only for a limited period time that specified by mHoldSpan.
 * <br>
 * please make sure all changes on mRef are performed in the same thread.
 */
public class ReferenceHolderDog<T>
{

	private static final String TAG = "ReferenceHolderDog";

	private volatile T mRef;
	private Runnable mReleaseRunnable = new Runnable()
	{

		@Override
		public void run()
		{
			mRef = null;
		}
	};
	private long mHoldSpan;
	private SingleRunnableScheduler mScheduler;

	public ReferenceHolderDog(long referenceHoldSpan)
	{
		mHoldSpan = referenceHoldSpan;
	}

	public void set(T t)
	{
		mRef = t;

		// Without an event handler no release is scheduled, so the reference is held until clear
		// or the next set.
		if (G.sEventHandler != null)
		{
			if (mScheduler == null)
			{
				mScheduler = new SingleRunnableScheduler(G.sEventHandler);
			}
			// Each set reschedules the release, so the hold span counts from the latest set.
			mScheduler.reScheduleDelayed(mReleaseRunnable, mHoldSpan);
		}
	}

	public T get()
	{
		return mRef;

	}

	public void clear()
	{
		mRef = null;
	}

}
