/*
 * Declares a cache step that returns a boolean and a paired releaseCache step.
 */
package com.obtatec.navil.ui.framework;

public interface Cacheable {
    public boolean cache(); 
    public void releaseCache();
}
