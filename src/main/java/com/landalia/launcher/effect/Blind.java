/*
 * Turns each child of the two pages separately. For degree in [-0.5, 0], only the current page is
 * shown and its children turn from 0 to 90 degrees. For any other degree, only the next page is
 * shown and its children turn toward 0, reaching it at -1. The hidden page's children are reset to
 * 0.
 */
package com.landalia.launcher.effect;

public class Blind{

	public static void updateEffect(ViewGroup3D cur_view, ViewGroup3D next_view, float degree, float yScale, float this_width)
	{
		int cur_size = cur_view.getChildCount();
		int next_size = next_view.getChildCount();
		
		// First half: current page icons turn away; second half: next page icons turn in
		if(degree<= 0 && degree >=-0.5f)
		{
			cur_view.setVisible(true);
			next_view.setVisible(false);
			
			for(int i =0;i < cur_size;i++)
			{
				// Rechecking against the live child count keeps getChildAt in range if the page
				// has fewer children than the count read at the start.
				if(i < cur_view.getChildCount())
				{
					ViewGroup3D icon = cur_view.getChildAt(i);
					// degree -0.25 gives 2 * 0.25 * 90 = 45 degrees.
					icon.setRotationY((2.0f*Math.abs(degree))*90);
					icon.endLandaliaEffect();
				}
			}
			for(int i = 0; i< next_size; i++)
			{
				if(i < next_view.getChildCount())
				{
					ViewGroup3D icon = next_view.getChildAt(i);
					icon.setRotationY(0);
					icon.endLandaliaEffect();
				}
			}
						
		}else
		{
			next_view.setVisible(true);
			cur_view.setVisible(false);
			
			for(int i =0;i< cur_size;i++)
			{
				if(i < cur_view.getChildCount())
				{
					ViewGroup3D icon = cur_view.getChildAt(i);
					icon.setRotationY(0);
					icon.endLandaliaEffect();
				}
			}
			
			for(int i = 0; i< next_size; i++)
			{
				if(i < next_view.getChildCount())
				{
					ViewGroup3D icon = next_view.getChildAt(i);
					// degree -0.75 gives -90 * (2 - 1.5) = -45 degrees; just past -0.5 it starts
					// near -90.
					icon.setRotationY(-90 *(2.0f - 2.0f *Math.abs(degree)));
					icon.endLandaliaEffect();
				}
			}
				
		}
	}
}
