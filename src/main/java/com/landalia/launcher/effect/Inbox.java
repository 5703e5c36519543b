/*
 * Places two pages side by side, offset by degree times the width and turned about Y around the
 * edge they share.
 */
package com.landalia.launcher.effect;

public class Inbox{
	public static final float DEFAULT_ANGLE = -90.0f;
	public static void updateEffect(ViewGroup3D cur_view, ViewGroup3D next_view, float degree, float yScale, float this_width){		
		cur_view.mOriginX = this_width;		
		cur_view.setPosition(degree * this_width, 0.0f);
		cur_view.setRotationY(degree * DEFAULT_ANGLE);
		
		next_view.mOriginX = 0.0f;
		// At degree -0.5 the next page sits at half the width and is turned -45 degrees.
		next_view.setPosition((degree+1) * this_width, 0.0f);
		next_view.setRotationY((degree+1) * DEFAULT_ANGLE);
		

		cur_view.endLandaliaEffect();
		next_view.endLandaliaEffect();
	}
	

}
