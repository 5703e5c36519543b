/*
 * Squeezes two pages horizontally about their shared edge; at degree -0.25 the current page keeps
 * 0.75 of its width and the next page gets 0.25.
 */
package com.landalia.launcher.effect;

public class Press {
	
	public static void updateEffect(ViewGroup3D cur_view, ViewGroup3D next_view, float degree, float yScale, float this_width){
		float this_height = cur_view.getHeight();
		// A zero height from the current page falls back to the next page's height.
		if(this_height == 0) this_height = next_view.getHeight();
		
		cur_view.setOrigin(this_width, this_height/2);
		cur_view.setPosition(degree * this_width, 0.0f);
		cur_view.setScale(degree + 1, 1f);			
		
		next_view.setOrigin(0, this_height/2);
		next_view.setPosition((degree + 1) * this_width, 0.0f);
		next_view.setScale(Math.abs(degree), 1f);	
		
		
		cur_view.endLandaliaEffect();		
		next_view.endLandaliaEffect();
		
	}
		
}
