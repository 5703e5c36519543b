/*
 * Rolls one page's item columns over one after another while the matching columns of the other
 * page fade in on the same side. updateEffect picks the direction, and drawRollEffect decides each
 * column's stage, passes rolling columns to rollActionStage, resets resting ones from their tag
 * and sets the fading alphas. Every child is cast to ViewGroup3D, and each child of the rolling
 * page must carry a Vector2 tag.
 */
package com.landalia.launcher.effect;

import com.badlogic.gdx.math.Vector2;

public class Roll {

	public static void updateEffect(ViewGroup3D cur_view, ViewGroup3D next_view, float degree, float yScale, float this_width, boolean scroll_right_to_left) {
		if(true == scroll_right_to_left) {
			drawRollEffect(cur_view, next_view, degree, true);
		}else {
			// Left-to-right swaps the roles, so the next page rolls and degree -0.25 becomes 0.75.
			drawRollEffect(next_view, cur_view, 1+degree, false);
		}
		
		return;
	}
		
	private static void drawRollEffect(ViewGroup3D c_view, ViewGroup3D n_view, float degree, boolean roll_from_right_to_left) {
		
		final int CUR_VIEW_COLUMNS = c_view.getCellCountX();
		final int NEXT_VIEW_COLUMNS = n_view.getCellCountX();
		float view_left_padding = 0;
		// With 4 columns and degree -0.6 the ratio is -2.4 and the angle 216, which is stage 3.
		float cur_ratio = degree * CUR_VIEW_COLUMNS;
		float cur_ratio_angle = Math.abs(cur_ratio)*90;
		int roll_stage_index = 0;
		
		// Beyond 360 the stage stays 0, so no column rolls and every column is reset below.
		if(cur_ratio_angle <= 90) {
			roll_stage_index = 1;
		}else if(90 < cur_ratio_angle && cur_ratio_angle <= 180) {
			roll_stage_index = 2;
		}else if(180 < cur_ratio_angle && cur_ratio_angle <= 270) {
			roll_stage_index = 3;
		}else if(270 < cur_ratio_angle && cur_ratio_angle <= 360) {
			roll_stage_index = 4;
		}
		
		
		// The column that began first gets the highest stage: right-to-left in the example, column
		// 3 gets stage 3 with 2.4, column 2 stage 2 with 1.4, and column 1 stage 1 with 0.4.
		for(int i=0; i < roll_stage_index; ++i) {
			for(int j=0; j < c_view.getChildCount(); ++j) {
				ViewGroup3D item = (ViewGroup3D)c_view.getChildAt(j);
				int c_column = item.getColumnNum();
				if( (false == roll_from_right_to_left && c_column == i)
						|| (true == roll_from_right_to_left && c_column == CUR_VIEW_COLUMNS -1- i) ) {
						rollActionStage(item, roll_stage_index - i, Math.abs(cur_ratio) - i, view_left_padding, roll_from_right_to_left);
				}
			}
		}
		
		// Columns not yet reached, here column 0, return to their tagged position with no
		// rotation.
		for(int keepIdx=roll_stage_index; keepIdx < CUR_VIEW_COLUMNS; ++keepIdx) {
			for(int j=0; j < c_view.getChildCount(); ++j) {
				
				ViewGroup3D item = (ViewGroup3D)c_view.getChildAt(j);
				int c_column = item.getColumnNum();
				
				if( (false == roll_from_right_to_left && c_column == keepIdx)
						|| (true == roll_from_right_to_left && c_column == CUR_VIEW_COLUMNS -1- keepIdx) ) {
					
					Vector2 old_pos = (Vector2)item.getTag();
					item.setPosition(old_pos.x, old_pos.y);
					item.setOrigin(item.getWidth()/2, item.getWidth()/2);
					item.setOriginZ(0.0f);
					item.setRotationAngle(0.0f, 0.0f, 0.0f);
					
					item.endLandaliaEffect();
				}
				else {
					continue;
				}
			}
		}
		
		for(int i=0; i < n_view.getChildCount(); ++i) {
			ViewGroup3D item = (ViewGroup3D)n_view.getChildAt(i);
			int item_column = item.getColumnNum();
			float color_a = 0f;
			
			if(true == roll_from_right_to_left) {
				// Columns right of N minus stage are opaque, and that column itself fades in over
				// the second half of its quarter, so 2.7 in stage 3 gives alpha 0.4.
				if(item_column > NEXT_VIEW_COLUMNS - roll_stage_index) {
					color_a = 1.0f;
				}else if( item_column == NEXT_VIEW_COLUMNS - roll_stage_index)
				{
					float colora = Math.abs(cur_ratio) - (roll_stage_index - 1);
					if(colora > 0.5f) {
						color_a = 2*(colora - 0.5f);
					}else {
						color_a = 0.0f;
					}
				}else {
					color_a = 0.0f;
				}
			}
			else {
				if(item_column < (roll_stage_index - 1)) {
					color_a = 1.0f;
				}else if(item_column == (roll_stage_index - 1) ) {
					float colora = Math.abs(cur_ratio) - (roll_stage_index - 1);
					if(colora > 0.5f) {
						color_a = 2*(colora - 0.5f);
					}else {
						color_a = 0.0f;
					}
				}else {
					color_a = 0.0f;
				}
			}
			
			item.setAlpha(color_a);
			item.endLandaliaEffect();
		}
		
	}
	
	private static void rollActionStage(ViewGroup3D item, int stage_index, float cur_ratio, float view_left_padding, boolean roll_from_right_to_left) {

		// Right-to-left the origin x is minus the padding, which is 0 here, and the turn is
		// negative; left-to-right the origin is width plus padding and the turn is positive.
		float cur_ratio_angle = Math.abs(cur_ratio)*90;
		int coefficient = 1;
		if(false == roll_from_right_to_left)
			coefficient = -1;
		
		Vector2 old_pos = (Vector2)item.getTag();
		// The ratio passed in lies in this stage's quarter, so stage 3 with 2.4 turns 216 degrees
		// and shifts 1.4 widths; stages 2 and 3 also move the origin one width in Z.
		switch(stage_index) {
		case 1:
			item.setPosition(old_pos.x, old_pos.y);
			
			item.setOriginZ(0.0f);
			item.setOrigin(item.getWidth()/2 - coefficient*(item.getWidth()/2 + view_left_padding), item.mOriginY);
			
			item.setRotationY(-coefficient*cur_ratio_angle);
			break;
		case 2:
			item.setPosition(old_pos.x - coefficient*(item.getWidth() - 2), old_pos.y);
			
			item.setOrigin(item.getWidth()/2 - coefficient*(item.getWidth()/2 + view_left_padding), item.mOriginY);
			item.setOriginZ(item.getWidth());
			item.setRotationY(-coefficient*cur_ratio_angle);
			break;
		case 3:
			item.setPosition(old_pos.x - coefficient*(Math.abs(cur_ratio)-1)*item.getWidth(), old_pos.y);
			
			item.setOrigin(item.getWidth()/2 - coefficient*(item.getWidth()/2 + view_left_padding), item.mOriginY);
			item.setOriginZ(item.getWidth());
			item.setRotationY(-coefficient*cur_ratio_angle);
			break;
		case 4:
			item.setPosition(old_pos.x - coefficient*4*(item.getWidth() + view_left_padding), old_pos.y);
			
			item.setOrigin(item.getWidth()/2 - coefficient*(item.getWidth()/2 + view_left_padding), item.mOriginY);
			item.setOriginZ(0.0f);
			item.setRotationY(-coefficient*cur_ratio_angle);
			break;
		default:
			break;
		}
		
		item.endLandaliaEffect();
	}
}
