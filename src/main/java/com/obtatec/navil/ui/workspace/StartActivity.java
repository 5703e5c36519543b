/*
 * Two ways to start an activity, with or without a Rect.
 */
package com.obtatec.navil.ui.workspace;

import android.graphics.Rect;

public interface StartActivity {
	public void startActivity(Rect rect);
	
	public void startActivity();
}
