/*
 * Opens the current page like two doors: left-half columns swing about the page's left edge and
 * the rest about its right edge, by |degree| * 90 around Y. Meanwhile the next page fades and
 * grows in.
 */
package com.landalia.launcher.effect;

public class Window
{

	public static void updateEffect(final ViewGroup3D cur_view, final ViewGroup3D next_view, final float degree, final float yScale, final float this_width)
	{
		final int cur_countX = cur_view.getCellCountX();

		final int cur_size = cur_view.getChildCount();
		for (int i = 0; i < cur_size; i++)
		{
			ViewGroup3D icon = cur_view.getChildAt(i);
			final int icon_column_num = icon.getColumnNum();

			// Integer halving puts the middle column of an odd count, such as column 2 of 5, on
			// the right side.
			if (icon_column_num < (cur_countX / 2))
			{
				float origin_posX = -icon.getX();
				icon.setOrigin(origin_posX, icon.mOriginY);
				icon.setRotationY(-1 * Math.abs(degree) * 90);
			}
			else
			{
				float origin_posX = this_width - icon.getX();
				icon.setOrigin(origin_posX, icon.mOriginY);
				icon.setRotationY(1 * Math.abs(degree) * 90);
			}
			icon.endLandaliaEffect();
		}

		float scale = Math.abs(degree);
		float color_a = Math.abs(degree);

		next_view.setAlpha(color_a);
		next_view.setScale(scale, scale);
		next_view.endLandaliaEffect();
	}
}
