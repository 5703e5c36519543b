package com.obtatec.navil.ui.framework;

/**
 * Lifecycle of one screen. show is called when drawing starts and hide when leaving. pause and
 * resume follow the application.
 */
public interface Screen
{

	/** called if the screen need to update **/
	public abstract void render(float deltaTime);

	public abstract void resize(int width, int height);

	/** called when leave the screen **/
	public abstract void hide();

	/** called when start draw **/
	public abstract void show();

	/** called when application paused **/
	public abstract void pause();

	/** called when application resumed **/
	public abstract void resume();

	public abstract void dispose();

}
