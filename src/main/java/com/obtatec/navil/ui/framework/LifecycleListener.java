/*
 * Declares pause, resume and dispose callbacks with no shared state.
 */
package com.obtatec.navil.ui.framework;

public interface LifecycleListener
{

	public void pause();

	public void resume();

	public void dispose();

}
