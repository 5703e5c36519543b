/*
 * Single callback invoked when an animation ends.
 */
package com.obtatec.navil.recent;

public interface IOnceAnimListener {
    void onEnd();
}
