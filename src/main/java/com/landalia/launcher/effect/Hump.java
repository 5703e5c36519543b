/*
 * Pulls one page's icons toward the page centre while enlarging that page, then swaps to the other
 * page with a cross-fade; is_right_to_left decides whether cur or next is gathered. Three quarters
 * of the degree range drive the gather through build_gather_together, and the remaining quarter
 * fades the gathered page while the other page reaches full scale.
 */
package com.landalia.launcher.effect;

import com.badlogic.gdx.math.Vector2;

public class Hump
{
    /**
     * Hump effect.
     */
    public static void updateEffect(ViewGroup3D cur_view,
            ViewGroup3D next_view, float degree, float yScale, float this_width,
            boolean is_right_to_left)
    {
        float yScaleDegrees = yScale * 90;
        float this_height = cur_view.getHeight();
        // Fall back to the next page's height when the current one has none
        if (this_height == 0) this_height = next_view.getHeight();

        if (is_right_to_left)
        {
            if (degree <= 0 && degree >= -0.75f)
            {
                // Ratio runs from 0 at degree 0 to 1 at -0.75 and scales cur up to 1.5; degree
                // -0.375 gives ratio 0.5 and scale 1.25.
                float ratio = (-4 * degree / 3);
                next_view.setVisible(false);
                cur_view.setVisible(true);
                build_gather_together(cur_view, ratio, this_width, this_height,
                        1.0f);
                cur_view.setScale(1.0f + ratio / 2, 1 + ratio / 2);
            }
            else
            {
                // In the last quarter the ratio falls from 1 at -0.75 to 0 at -1, so cur fades out
                // while growing toward 2, and next fades in while growing from 0.6 to 1.
                float ratio = (4 * (1 + degree));
                float color_a = ratio;
                cur_view.setAlpha(color_a);

                // cur_view
                cur_view.setScale(2.0f - ratio / 2, 2 - ratio / 2);

                // next_view
                float color1_a = 1.0f - ratio;
                next_view.setAlpha(color1_a);
                next_view.setScale(1.0f - 0.4f * ratio, 1 - 0.4f * ratio);
            }

            cur_view.endLandaliaEffect();
            next_view.endLandaliaEffect();
        }
        else
        {
            if (degree <= 0 && degree <= -0.25f)
            {
                // Mirror image: the ratio is 0 at degree -1 and 1 at -0.25, so next is fully
                // gathered when the final quarter begins.
                float ratio = ((4 * (1 + degree)) / 3);
                next_view.setVisible(true);
                cur_view.setVisible(false);
                next_view.setScale(1.0f + ratio / 2, 1 + ratio / 2);
                build_gather_together(next_view, ratio, this_width, this_height,
                        1.0f);
            }
            else
            {
                float ratio = (-4 * degree);
                float color_a = ratio;
                next_view.setAlpha(color_a);
                next_view.setScale(2.0f - ratio / 2, 2 - ratio / 2);

                // cur_view
                float color1_a = 1.0f - ratio;
                cur_view.setAlpha(color1_a);
                cur_view.setScale(1.0f - 0.4f * ratio, 1 - 0.4f * ratio);

            }
            cur_view.endLandaliaEffect();
            next_view.endLandaliaEffect();

        }
    }

    /**
     * Places each child between its resting position (the Vector2 stored as its tag) and the page
     * centre, and tilts it by row and column angles, all scaled by section_ratio.
     */
    private static void build_gather_together(ViewGroup3D view, float ratio,
            float this_width, float this_height, float color_a)
    {
        int view_countX = view.getCellCountX();
        int view_countY = view.getCellCountY();

        // 设置环绕变化的角度 90/列数
        float rotaDegConst = 90f / view_countX;

        // animate the y-rotation of each item
        float cylinder_radius = this_width / (float) 1.8;
        float rowAngleStart = (view_countY > 4) ? 45.0f : 35.0f;

        // Column tilt is 34.75 minus column times 90 / column count; with 4 columns, column 0 gets
        // 34.75 and column 3 gets -32.75.
        for (int index = 0; index < view.getChildCount(); index++)
        {

            ViewGroup3D icon = view.getChildAt(index);

            int column = icon.getColumnNum();
            int row = icon.getRowNum();

            // rota degree
            float rotaDeg = (float) (34.75 - column % view_countX * rotaDegConst);

            // Rows are spread evenly from -rowAngleStart to +rowAngleStart; with 5 rows the start
            // is 45, so rows 0 to 4 get -45, -22.5, 0, 22.5 and 45.
            float rowAngleArrayX = -rowAngleStart + 2.0f * rowAngleStart
                    / (view_countY - 1) * row;

            // 设置z值变化
            icon.setOriginZ(-cylinder_radius);

            Vector2 old_pos = icon.getTag();

            float section_ratio = 0;

            // Progress runs faster in the first quarter: ratio 0.25 maps to 0.5, and ratio 1 maps
            // to 0.5 + 0.75 * 2 / 3 = 1.
            if (Math.abs(ratio) <= 0.25f)
            {
                section_ratio = 2 * ratio;
            }
            else
            {
                section_ratio = 0.5f + ((ratio - 0.25f) * 2) / 3;
            }
            icon.setPosition(
                    old_pos.x + (this_width / 2 - old_pos.x - icon.mOriginX)
                            * section_ratio,
                    old_pos.y + (this_height / 2 - old_pos.y - icon.mOriginY)
                            * section_ratio);
            // Both callers pass 1.0, so the icons stay opaque.
            icon.setAlpha(color_a);
            icon.setRotationAngle(rowAngleArrayX * section_ratio, -rotaDeg
                    * section_ratio, 0);
            icon.endLandaliaEffect();
        }

    }
}
