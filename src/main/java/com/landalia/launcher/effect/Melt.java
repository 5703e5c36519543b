/*
 * Cross-fades two pages and shows only one at a time: the current page fades out as degree goes
 * from 0 to -0.5.
 */
package com.landalia.launcher.effect;

public class Melt {
	public static void updateEffect(ViewGroup3D cur_view,ViewGroup3D next_view, float degree, float yScale , float this_width){
		if(degree <= 0 && degree >= -0.5f) {
			cur_view.setVisible(true);
			next_view.setVisible(false);
			
			float fAlpha = 1 - Math.abs(degree)*2;				
			cur_view.setAlpha(fAlpha);
			
			next_view.endLandaliaEffect();
			cur_view.endLandaliaEffect();
		}else {
			cur_view.setVisible(false);
			next_view.setVisible(true);
			// Past -0.5 the next page fades in instead; at -0.75 its alpha is 0.5.
			float fAlpha = Math.abs(degree)*2 -1;	
			next_view.setAlpha(fAlpha);
			
			cur_view.endLandaliaEffect();
			next_view.endLandaliaEffect();
		}
	}
	
}
