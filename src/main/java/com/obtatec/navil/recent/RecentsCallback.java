package com.obtatec.navil.recent;

import android.view.View;

/**
 * Callbacks for clicks and swipes on the items of the recents view.
 */
public interface RecentsCallback {
    void handleOnClick(View selectedView);
    /**
     * Swipe direction codes. handleSwipe itself receives only the swiped view.
     */
    int SWIPE_LEFT = 0;
    int SWIPE_RIGHT = 1;
    int SWIPE_UP = 2;
    int SWIPE_DOWN = 3;
    void handleSwipe(View selectedView);
}
