/*
 * Throws one page's icons off the screen column by column while only one page is visible. For
 * degree in [-1/2, 0] the current page's icons fly left and spin; for lower degree the next page's
 * icons fly in from the right and settle on their Vector2 tags at degree -1. Each branch first
 * maps each cell (column, row) to child index + 1, then walks the columns in travel order. A
 * column moves only after the column before it has gone at least 80 px. Icons with y at or above
 * half the height drift toward +y, the rest toward -y.
 */
package com.landalia.launcher.effect;

import com.badlogic.gdx.math.Vector2;

public class Wind
{

	public static void updateEffect(final ViewGroup3D cur_view, final ViewGroup3D next_view, final float degree, float yScale, float this_width)
	{
		//窗口宽，高
		float mCurScreenWidth = this_width;
		// The height divides the vertical drift, so a zero height falls back to the next page's.
		float mCurScreenHeight = cur_view.getHeight();
		if (mCurScreenHeight == 0)
		{
			mCurScreenHeight = next_view.getHeight();
		}

		if (degree <= 0 && degree >= -(1.0f / 2))
		{
			//从右到左
			final int cur_items_CountX = cur_view.getCellCountX();
			final int cur_items_CountY = cur_view.getCellCountY();
			final int[][] sort_array = new int[cur_items_CountX][cur_items_CountY];

			next_view.setVisible(false);
			cur_view.setVisible(true);

			//按照cellLayout中列的顺序
			for (int i = 0; i < cur_view.getChildCount(); i++)
			{
				ViewGroup3D icon = cur_view.getChildAt(i);
				final int icon_column_num = icon.getColumnNum();
				final int icon_row_num = icon.getRowNum();
				// Storing index + 1 makes a zero entry mean an empty cell. Column and row numbers
				// must lie within the cell counts, or this write goes out of bounds.
				sort_array[icon_column_num][icon_row_num] = i + 1;
			}

			//行列之间的距离为80px
			final int rowAndColumnSpacing = 80;
			//每列图标后一个需要左移的distance
			float distance_should_move_x = 0;
			float distance_should_move_y = 0;
			float radio = 0;
			boolean is_next_column_following_moving = false;
			//从第一列开始挨个刷新每列中的每个图标
			for (int i = 0; i < cur_items_CountX; i++)
			{
				for (int j = 0; j < cur_items_CountY; j++)
				{

					int item_idx = sort_array[i][j] - 1;
					// Example: width 480, 4 columns and degree -0.1 give radio -0.2, so the total
					// is (480 + 3 * 80) * 0.2 = 144. Column 0 moves 144 px, column 1 moves 64 and
					// column 2 gets -16.
					radio = 2 * degree;
					//每个图标应该移动的距离
					distance_should_move_x = (mCurScreenWidth + (cur_items_CountX - 1) * rowAndColumnSpacing) * Math.abs(radio) - i
							* rowAndColumnSpacing;
					// The vertical drift scales by width/height; for example, 144 px on a 480x800
					// page gives 86.4 px.
					distance_should_move_y = distance_should_move_x * mCurScreenWidth / mCurScreenHeight;

					if (item_idx >= 0)
					{
						ViewGroup3D icon = cur_view.getChildAt(item_idx);
						Vector2 old_pos = (Vector2) icon.getTag();

						//第一列图标、或者前一列图标开始移动，后一列才跟着移动
						if (i == 0 || is_next_column_following_moving)
						{
							if (old_pos.y >= mCurScreenHeight / 2)
							{
								icon.setPosition(old_pos.x - distance_should_move_x, old_pos.y + distance_should_move_y);
							}
							else
							{
								icon.setPosition(old_pos.x - distance_should_move_x, old_pos.y - distance_should_move_y);
							}

							// radio is negative in this branch, so the rotation grows from 0 to
							// 720 degrees at degree -1/2.
							icon.setRotationZ(-radio * 720);
							icon.endLandaliaEffect();
						}
					}

					//记录、标识第一列开始移动和下一列开始移动的时机
					if (j + 1 >= cur_items_CountY)
					{
						// The flag set at the last row of column i gates column i + 1, so that
						// column moves only once its own distance, 80 less, is non-negative. In
						// the example, column 0's 144 lets column 1 move, and column 1's 64 holds
						// column 2.
						if (distance_should_move_x >= rowAndColumnSpacing)
						{
							is_next_column_following_moving = true;
						}
						else
						{
							is_next_column_following_moving = false;
							//如果不是最后一列的话，需要处理下一列
							//还原下一列没有移动的图标
							if (i < cur_items_CountX - 1)
							{
								// A column that is not moving yet goes back to its tag with zero
								// rotation, which clears offsets left by an earlier frame.
								// Distances only shrink as i grows, so each later column is reset
								// in turn.
								for (int k = 0; k < cur_items_CountY; k++)
								{
									int tmp_index = sort_array[i + 1][k] - 1;
									if (tmp_index >= 0)
									{
										ViewGroup3D item = cur_view.getChildAt(tmp_index);
										Vector2 item_old_pos = (Vector2) item.getTag();
										item.setPosition(item_old_pos.x, item_old_pos.y);
										item.setRotationZ(0);
										item.endLandaliaEffect();
									}
								}
							}
						}
					}
				}
			}
		}
		else
		{
			//从左至右
			final int next_items_CountX = next_view.getCellCountX();
			final int next_items_CountY = next_view.getCellCountY();
			final int[][] sort_array = new int[next_items_CountX][next_items_CountY];

			cur_view.setVisible(false);
			next_view.setVisible(true);

			//按照cellLayout中列的顺序
			for (int i = 0; i < next_view.getChildCount(); i++)
			{
				ViewGroup3D icon = next_view.getChildAt(i);
				final int icon_column_num = icon.getColumnNum();
				final int icon_row_num = icon.getRowNum();
				sort_array[icon_column_num][icon_row_num] = i + 1;
			}

			//行列之间的距离为80px
			final int rowAndColumnSpacing = 80;
			//每列图标后一个需要左移的distance
			float distance_should_move_x = 0;
			float distance_should_move_y = 0;
			float radio = 0;
			boolean is_next_column_following_moving = false;

			//从最后一列开始挨个刷新每列中的每个图标
			for (int i = next_items_CountX - 1; i >= 0; i--)
			{
				for (int j = 0; j < next_items_CountY; j++)
				{

					int item_idx = sort_array[i][j] - 1;
					// This is the mirror case: radio falls from 1 at degree -1/2 to 0 at degree
					// -1. Columns are walked from the last one, whose offset (countX - 1 - i) * 80
					// is zero.
					radio = 2 * Math.abs(1 + degree);
					//每个图标应该移动的距离
					distance_should_move_x = (mCurScreenWidth + (next_items_CountX - 1) * rowAndColumnSpacing) * Math.abs(radio) - (next_items_CountX - 1 - i) * rowAndColumnSpacing;
					distance_should_move_y = distance_should_move_x * mCurScreenWidth / mCurScreenHeight;

					if (item_idx >= 0)
					{
						ViewGroup3D icon = next_view.getChildAt(item_idx);
						Vector2 old_pos = (Vector2) icon.getTag();

						//最后一列图标、或者后一列图标开始移动，前一列才跟着移动
						if (i == next_items_CountX - 1 || is_next_column_following_moving)
						{
							if (old_pos.y >= mCurScreenHeight / 2)
							{
								icon.setPosition(old_pos.x + distance_should_move_x, old_pos.y + distance_should_move_y);
							}
							else
							{
								icon.setPosition(old_pos.x + distance_should_move_x, old_pos.y - distance_should_move_y);
							}

							// radio is positive here, so the rotation runs from -720 back to 0 as
							// degree reaches -1.
							icon.setRotationZ(-radio * 720);
							icon.endLandaliaEffect();
						}
					}

					//记录、标识最后一列开始移动和前一列开始移动的时机
					if (j + 1 >= next_items_CountY)
					{
						if (distance_should_move_x >= rowAndColumnSpacing)
						{
							is_next_column_following_moving = true;
						}
						else
						{
							is_next_column_following_moving = false;

							//还原下一列没有移动的图标
							//如果不是第一列的话，需要处理下一列
							if (i > 0)
							{
								for (int k = 0; k < next_items_CountY; k++)
								{
									int tmp_index = sort_array[i - 1][k] - 1;
									if (tmp_index >= 0)
									{
										ViewGroup3D item = next_view.getChildAt(tmp_index);
										Vector2 item_old_pos = (Vector2) item.getTag();
										item.setPosition(item_old_pos.x, item_old_pos.y);
										item.setRotationZ(0);
										item.endLandaliaEffect();
									}
								}
							}

						}
					}
				}
			}
		}
	}
}
