/*
 * Declares one method, dispose, for objects that can release what they hold.
 */
package com.obtatec.navil.ui.framework;

public interface Disposable {
    void dispose();
}
