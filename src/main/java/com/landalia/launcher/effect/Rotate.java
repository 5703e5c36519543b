/*
 * Shrinks and spins every icon of both pages about Z, showing only the current page until degree
 * reaches -0.5 and only the next page after that.
 */
package com.landalia.launcher.effect;

public class Rotate {

	public static void updateEffect(ViewGroup3D cur_view, ViewGroup3D next_view, float degree, float yScale, float this_width) {
		float scale;
		
		int cur_size = cur_view.getChildCount();
		int next_size = next_view.getChildCount();
		 
		if(degree <= 0 && degree > -0.5f){
			scale = 1 + degree*2;
			// Scale maps into 0.2 to 1: at -0.25 it is 0.5 and then 0.6, shrinking to 0.2 at -0.5
			// and growing back to 1 at -1.
			scale = scale * 0.8f + 0.2f; 
			cur_view.setVisible(true);
			next_view.setVisible(false);
		}else{
			scale = ((-1)*degree*2 - 1);
			scale = scale * 0.8f + 0.2f; 
			cur_view.setVisible(false);
			next_view.setVisible(true);
		}
		
		for(int i = 0; i < cur_size ;i++){
			if(i < cur_view.getChildCount()){
				ViewGroup3D icon = (ViewGroup3D)cur_view.getChildAt(i);
				icon.setScale(scale, scale);

				// Multiplication binds first, so -0.25 gives -90 degrees.
				icon.setRotationZ(degree * 360%360);
				
				icon.endLandaliaEffect();
			}
		}
		
		for(int i = 0; i < next_size ;i++){
			if(i < next_view.getChildCount()){
				ViewGroup3D icon = (ViewGroup3D)next_view.getChildAt(i);
				icon.setScale(scale, scale);
				
				icon.setRotationZ(degree * 360%360);
				
				icon.endLandaliaEffect();
			}
	}
		
	}

}
