/*
 * A page effect bound to one Effectee: it is started, tuned by a factor and by page changes, then
 * ended.
 */
package com.obtatec.navil.ui.workspace;

public abstract class Effecter {
	
	public abstract void  setEffectee(Effectee effectee);

	public abstract void  setFactor(float factor);

	public abstract void onPageIndexChange();

	public abstract void end();

	public abstract void  start(boolean bReset);

}
