package com.obtatec.navil.recent;

public interface RecentsPanelViewCallback {
	/**
	 * Called when the last task of a showing panel is removed; the panel hides itself.
	 */
	void onAllRecentTasksCleared();
}
