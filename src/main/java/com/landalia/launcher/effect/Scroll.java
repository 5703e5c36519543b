/*
 * Slides two pages side by side by degree times the width and spins each of their icons about Z by
 * the same fraction of a full turn.
 */
package com.landalia.launcher.effect;

public class Scroll {
	
	public static void updateEffect(ViewGroup3D cur_view, ViewGroup3D next_view, float degree, float yScale, float this_width){
		int cur_size = cur_view.getChildCount();
		int next_size = next_view.getChildCount();
				
		cur_view.setPosition(degree * this_width, 0.0f);
		next_view.setPosition((1+degree) * this_width, 0.0f);
				
		for(int i = 0; i < cur_size ;i++){
			if(i < cur_view.getChildCount()){
				ViewGroup3D icon = (ViewGroup3D)cur_view.getChildAt(i);
				// At degree -0.5 every icon is turned -180 degrees.
				icon.setRotationZ(degree * 360%360);
				
				icon.endLandaliaEffect();
			}
		}
		for(int i = 0; i < next_size ;i++){
			if(i < next_view.getChildCount()){
				ViewGroup3D icon = (ViewGroup3D)next_view.getChildAt(i);
				icon.setRotationZ(degree * 360%360);
				
				icon.endLandaliaEffect();
			}
		}
		
		cur_view.endLandaliaEffect();
		next_view.endLandaliaEffect();
	}
}
