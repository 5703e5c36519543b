/*
 * Turns two adjacent pages about Y around their shared edge, +90 degrees per unit of degree, and
 * hides whichever page is turned nearly edge-on.
 */
package com.landalia.launcher.effect;

public class Outbox {
	public static final float DEFAULT_ANGLE = 90.0f;
	public static void updateEffect(ViewGroup3D cur_view, ViewGroup3D next_view, float degree, float yScale, float this_width){
		
		cur_view.mOriginX = this_width;
		cur_view.setPosition(degree * this_width, 0.0f);
		cur_view.setRotationY(degree * DEFAULT_ANGLE);
		
		next_view.mOriginX = 0;
		next_view.setPosition((degree+1) * this_width, 0.0f);
		next_view.setRotationY((degree+1) * DEFAULT_ANGLE);
		
		// At degree -0.95 the current page is turned -85.5 degrees, so it is hidden.
		if(degree <-0.9f){
			cur_view.setVisible(false);
		}else{
			cur_view.setVisible(true);
		}
		
		if(degree > -0.1f){
			next_view.setVisible(false);
		}else{	
			next_view.setVisible(true);
		}
		
		cur_view.endLandaliaEffect();
		next_view.endLandaliaEffect();
	}
	

}
