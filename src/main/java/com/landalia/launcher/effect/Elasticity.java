/*
 * Moves two pages side by side by degree times the width; on a touch-up frame it also squeezes one
 * page horizontally, and otherwise it only slides.
 */
package com.landalia.launcher.effect;

public class Elasticity {
	// Elasticity effect
	public static void updateEffect(ViewGroup3D cur_view, ViewGroup3D next_view,float degree, float original_degree_touchup, float yScale, float this_width, boolean is_touch_up_effect){
		float yScaleDegrees = yScale * 90;
		    	
		if(is_touch_up_effect)
		{
			cur_view.setPosition(degree * this_width, 0);
			next_view.setPosition((1 + degree) * this_width, 0);
			
			// The x-scale dips and returns: with touch-up degree -0.4, cur's scale is 1 at 0, 0.8
			// at -0.2 and 1 again at -0.4; the other branch does the same for next around
			// (original - 1) / 2.
			if(degree <= 0 && degree > -0.5f)
			{
				if(degree <= original_degree_touchup/2)
				{
					cur_view.setScale(original_degree_touchup - degree + 1, 1);
				}
				else
				{
					cur_view.setScale(1 + degree, 1);
				}
				next_view.setScale(1, 1);
			}
			else
			{
				float half_origin_touchup_degree = (original_degree_touchup - 1)/2;
				if(degree >= half_origin_touchup_degree)
				{
					next_view.setScale(degree - original_degree_touchup + 1, 1);
				}
				else
				{
					next_view.setScale(-degree, 1);
				}
				cur_view.setScale(1, 1);
			}
			
			cur_view.endLandaliaEffect();
	        next_view.endLandaliaEffect();
			
			return;
		}
		
		cur_view.setPosition(degree * this_width, 0);
		next_view.setPosition((degree + 1) * this_width, 0);
		   
		cur_view.endLandaliaEffect();
        next_view.endLandaliaEffect();
	}
}
