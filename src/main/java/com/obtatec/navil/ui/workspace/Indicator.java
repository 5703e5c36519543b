/*
 * Interface for a page indicator: page count, scroll position, flash.
 */
package com.obtatec.navil.ui.workspace;

public interface Indicator
{
    public void setPageCount(int cnt);
    public void setHotspot(int desktopX, int desktopW, int x);
    public void flash(int delayStart);
}
