/*
 * Callbacks that GLLauncherRenderer makes for surface creation, surface resize and each drawn
 * frame.
 */
package com.obtatec.navil.ui.framework;

public interface GraphicsListener {
  public void surfaceCreated();
  public void surfaceChanged(int width,int height);
  public void render();
}
