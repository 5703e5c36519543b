/*
 * Lifecycle callbacks for an application: creation, size changes, drawing onto an LCanvas, pause,
 * resume and the back action.
 */
package com.obtatec.navil;

import com.obtatec.navil.ui.framework.LCanvas;

public interface ApplicationListener {

    public void create();

    public void resize(int width, int height);

    public void render(LCanvas canvas);

    public void pause();

    public void resume();

    public void back();
}
