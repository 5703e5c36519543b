/*
 * Callback invoked once a hide animation has finished.
 */
package com.obtatec.navil.recent;

public interface IAnimationListener {
	void hideAnimationEnd();
}
