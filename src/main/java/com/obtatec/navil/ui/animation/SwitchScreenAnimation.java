/*
 * Two-method contract for switching the screen left or right.
 */
package com.obtatec.navil.ui.animation;

public interface SwitchScreenAnimation {
   public void switchLeft();
   public void switchRight();
}
