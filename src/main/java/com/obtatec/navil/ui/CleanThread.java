/*
 * Runs cleanup callbacks for objects once the garbage collector finds them unreachable.
 * addCleanObject wraps each object in a phantom reference that captures its callback up front and
 * keeps that reference in a static list. A daemon thread started in the static initializer blocks
 * on the shared queue, runs each enqueued callback and drops its reference from the list, both
 * under sSync.
 */
package com.obtatec.navil.ui;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.util.ArrayList;

public class CleanThread {

	public static interface CleanCallback {
		void clean();
	}

	public static interface CleanObject {
		CleanCallback getCleanCallback();
	}

	private static Object sSync = new Object();

	private static ReferenceQueue<CleanObject> sRefQueue = new ReferenceQueue<CleanObject>();
	
	static {
		Thread thread = new Thread("CleanThread") {
			@Override
			public void run() {
				while (true) {
					try {
						CleanCallbackReference cor = (CleanCallbackReference) sRefQueue.remove();
						synchronized (sSync) {
							cor.cleanup();
							removeCleanObject(cor);
						} 
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}
	
	/**
	 * Holding the references strongly here keeps them from being collected before they are
	 * enqueued.
	 */
	private static ArrayList<CleanCallbackReference> mCCRefs = new ArrayList<CleanCallbackReference>();
	
	public static void addCleanObject(CleanObject co) {
		synchronized (sSync) {
			mCCRefs.add(new CleanCallbackReference(co, sRefQueue));
			sSync.notifyAll();
		}
	}
	
	private static void removeCleanObject(CleanCallbackReference cor) {
		mCCRefs.remove(cor);
	}

	public static class CleanCallbackReference extends PhantomReference<CleanObject>  {

		private CleanCallback mCCallback;
		
	    public CleanCallbackReference(CleanObject connection,
				ReferenceQueue<CleanObject> queue) {
			super(connection, queue);
			// The callback is fetched now because a phantom reference never returns its referent.
			mCCallback = connection.getCleanCallback();
		}
	    
		public void cleanup() {
			mCCallback.clean();
		}
	}
}
