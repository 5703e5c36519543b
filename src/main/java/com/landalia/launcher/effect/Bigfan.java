/*
 * Swings the current page about the Y axis by 90 times degree and the next page by 90 times
 * (degree + 1), cross-fading their alpha.
 */
package com.landalia.launcher.effect;

import android.os.SystemClock;

public class Bigfan{
	
	public static void updateEffect(ViewGroup3D cur_view, ViewGroup3D next_view, float degree, float yScale, float this_width) 
	{
		SystemClock.uptimeMillis();
		
		float angle = 90f * degree;
		cur_view.setRotationY(angle); 
		float a = 1.0f - Math.abs(degree);
		
		cur_view.setAlpha(a);	 	       
		// For degree -0.5, the pages get -45 and 45 degrees, both at alpha 0.5.
		float angle_next = 90* (degree +1);	        
		a = Math.abs(degree);
		next_view.setRotationY(angle_next);
		next_view.setAlpha(a);	
		
        cur_view.endLandaliaEffect();
        next_view.endLandaliaEffect();
        SystemClock.uptimeMillis();
}

}
