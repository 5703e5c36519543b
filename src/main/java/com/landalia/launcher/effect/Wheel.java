/*
 * Animates a page swipe by placing both pages' icons on a ring. As degree goes from 0 to -1, the
 * icons slide from their resting positions (each icon's Vector2 tag) to the top of a circle and
 * fan out by rotation, then turn a further 90 degrees, then fold back onto their tags. The current
 * page is shifted by degree * width and the next page sits one width to its right. The two pages
 * share cur_line_add_angle, which is never reset, so once an icon sets it to -360, every later
 * icon in this call keeps that offset.
 */
package com.landalia.launcher.effect;

import com.badlogic.gdx.math.Vector2;

public class Wheel
{

	public static void updateEffect(final ViewGroup3D cur_view, final ViewGroup3D next_view, final float degree, float yScale, float this_width)
	{
		float this_height = cur_view.getHeight();
		final float radius = this_width / 3.0f;
		final float add_angle = 90;
		float cur_line_add_angle = 0;

		// A page with zero height borrows the other page's height, so the ring position is not
		// computed from 0.
		if (this_height == 0)
		{
			this_height = next_view.getHeight();
		}

		int i;

		cur_view.setPosition(degree * this_width, 0);
		final int cur_size = cur_view.getChildCount();

		next_view.setPosition((1 + degree) * this_width, 0);
		final int next_size = next_view.getChildCount();

		// Phase one covers degree in (-1/3, 0]. Here radio = -3 * degree rises from 0 to 1; for
		// example, degree -1/6 gives 0.5, which puts each icon halfway from its tag to pos,
		// rotated by half its final angle.
		if (degree <= 0 && degree > -(1.0f / 3))
		{
			final float radio = -3 * degree;
			// Right to Left
			for (i = 0; i < cur_size; i++)
			{
				ViewGroup3D icon = cur_view.getChildAt(i);
				int icon_column_num = icon.getColumnNum();
				float width = icon.getWidth();
				float height = icon.getHeight();

				Vector2 pos = new Vector2(this_width / 2 - width / 2, this_height / 2 - radius - height / 2);
				Vector2 old_pos = (Vector2) icon.getTag();
				icon.setPosition(old_pos.x + (pos.x - old_pos.x) * radio, old_pos.y + (pos.y - old_pos.y) * radio);
				// Icon i of n gets an even share of the circle plus 90, and (i * 360) / cur_size
				// is integer division. For example, n = 8 and i = 3 give 90 + 135 = 225, which
				// becomes -135 for an icon in column 0.
				float angle = (add_angle + (i * 360) / cur_size) % 360;
				if (angle > 180 && icon_column_num == 0)
				{
					cur_line_add_angle = -360;
				}

				angle += cur_line_add_angle;

				// At radio 1 the pivot lies at the page center: pos puts the icon's center radius
				// below it, and the origin is raised by that same radius.
				icon.setOrigin(icon.getWidth() / 2, icon.getHeight() / 2 + radius * radio);
				icon.setRotationZ(angle * radio);
				icon.endLandaliaEffect();
			}

			for (i = 0; i < next_size; i++)
			{
				ViewGroup3D icon = next_view.getChildAt(i);
				float width = icon.getWidth();
				float height = icon.getHeight();

				Vector2 pos = new Vector2(this_width / 2 - width / 2, this_height / 2 - radius - height / 2);
				Vector2 old_pos = (Vector2) icon.getTag();
				icon.setPosition(old_pos.x + (pos.x - old_pos.x) * radio, old_pos.y + (pos.y - old_pos.y) * radio);
				float angle = (i * 360 / next_size) % 360;
				// This loop takes the column from i modulo the X cell count instead of
				// getColumnNum.
				if (angle > 180 && (i % next_view.getCellCountX()) == 0)
				{
					cur_line_add_angle = -360;
				}

				angle += cur_line_add_angle;

				icon.setOrigin(icon.getWidth() / 2, icon.getHeight() / 2 + radius * radio);
				icon.setRotationZ(angle * radio);
				icon.endLandaliaEffect();
			}
		}
		else if (degree > -(2.0f / 3))
		{
			final float radio = -3 * (degree + 1.0f / 3);
			// Left to Middle
			for (i = 0; i < cur_size; i++)
			{
				ViewGroup3D icon = cur_view.getChildAt(i);
				int icon_column_num = icon.getColumnNum();
				float width = icon.getWidth();
				float height = icon.getHeight();

				Vector2 pos = new Vector2(this_width / 2 - width / 2, this_height / 2 - radius - height / 2);
				Vector2 old_pos = (Vector2) icon.getTag();
				icon.setPosition(pos.x, pos.y);
				float angle = (i * 360 / cur_size) % 360;
				if (angle > 180 && icon_column_num == 0)
				{
					cur_line_add_angle = -360;
				}

				angle += cur_line_add_angle;

				icon.setOrigin(icon.getWidth() / 2, icon.getHeight() / 2 + radius);
				// The current page starts this phase at angle + 90, the value phase one ended on,
				// and finishes at angle.
				icon.setRotationZ(angle + add_angle - add_angle * radio);
				icon.endLandaliaEffect();
			}

			for (i = 0; i < next_size; i++)
			{
				ViewGroup3D icon = next_view.getChildAt(i);
				int icon_column_num = icon.getColumnNum();
				float width = icon.getWidth();
				float height = icon.getHeight();

				Vector2 pos = new Vector2(this_width / 2 - width / 2, this_height / 2 - radius - height / 2);
				Vector2 old_pos = (Vector2) icon.getTag();
				icon.setPosition(pos.x, pos.y);
				float angle = (i * 360 / next_size) % 360;
				if (angle > 180 && icon_column_num == 0)
				{
					cur_line_add_angle = -360;
				}

				angle += cur_line_add_angle;

				icon.setOrigin(icon.getWidth() / 2, icon.getHeight() / 2 + radius);
				icon.setRotationZ(angle - add_angle * radio);
				icon.endLandaliaEffect();
			}
		}
		else
		{
			// Phase three has radio falling from 1 at degree -2/3 to 0 at degree -1, so at -1
			// icons are back on their tags, unrotated, with the pivot at their own center.
			final float radio = 3 * (1 + degree);
			// Left to Right
			for (i = 0; i < cur_size; i++)
			{
				ViewGroup3D icon = cur_view.getChildAt(i);
				int icon_column_num = icon.getColumnNum();
				float width = icon.getWidth();
				float height = icon.getHeight();

				Vector2 pos = new Vector2(this_width / 2 - width / 2, this_height / 2 - radius - height / 2);
				Vector2 old_pos = (Vector2) icon.getTag();
				icon.setPosition(old_pos.x + (pos.x - old_pos.x) * radio, old_pos.y + (pos.y - old_pos.y) * radio);
				// Here the current page offsets its angles by 180 and the next page by 90, and
				// both rotate in the negative direction.
				float angle = (add_angle * 2 + (i * 360) / cur_size) % 360;
				if (angle > 180 && icon_column_num == 0)
				{
					cur_line_add_angle = -360;
				}

				angle += cur_line_add_angle;

				icon.setOrigin(icon.getWidth() / 2, icon.getHeight() / 2 + radius * radio);
				icon.setRotationZ(-angle * radio);
				icon.endLandaliaEffect();

			}

			for (i = 0; i < next_size; i++)
			{
				ViewGroup3D icon = next_view.getChildAt(i);
				int icon_column_num = icon.getColumnNum();
				float width = icon.getWidth();
				float height = icon.getHeight();

				Vector2 pos = new Vector2(this_width / 2 - width / 2, this_height / 2 - radius - height / 2);
				Vector2 old_pos = (Vector2) icon.getTag();
				icon.setPosition(old_pos.x + (pos.x - old_pos.x) * radio, old_pos.y + (pos.y - old_pos.y) * radio);
				float angle = (add_angle + (i * 360) / next_size) % 360;
				if (angle > 180 && icon_column_num == 0)
				{
					cur_line_add_angle = -360;
				}

				angle += cur_line_add_angle;

				icon.setOrigin(icon.getWidth() / 2, icon.getHeight() / 2 + radius * radio);
				icon.setRotationZ(-angle * radio);
				icon.endLandaliaEffect();
			}
		}

		cur_view.endLandaliaEffect();
		next_view.endLandaliaEffect();
	}
}
