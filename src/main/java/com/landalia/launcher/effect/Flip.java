/*
 * Turns both pages in place about the Y axis, half a turn per page, showing only cur in the first
 * half of the motion and only next in the second.
 */
package com.landalia.launcher.effect;

public class Flip
{
    /**
     * Flip effect.
     */
    public static void updateEffect(ViewGroup3D cur_view,
            ViewGroup3D next_view, float degree, float yScale, float this_width)
    {
        cur_view.setPosition(0, 0);
        next_view.setPosition(0, 0);
        // Fading is split at -0.5: degree -0.25 gives cur alpha 0.5 and degree -0.75 gives next
        // alpha 0.5, so each page is fully faded at the switch.
        if (degree <= 0 && degree >= -0.5f)
        {
            cur_view.setVisible(true);
            next_view.setVisible(false);
            cur_view.setRotationY(degree * 180);
            next_view.setRotationY((degree + 1.0f) * 180);

            float color_a = (0.5f - Math.abs(degree)) * 2.0f;
            cur_view.setAlpha(color_a);
        }
        else
        {
            cur_view.setVisible(false);
            next_view.setVisible(true);
            cur_view.setRotationY(degree * 180);
            next_view.setRotationY((degree + 1.0f) * 180);

            float color_a = (Math.abs(degree) - 0.5f) * 2.0f;
            next_view.setAlpha(color_a);
        }
        cur_view.endLandaliaEffect();
        next_view.endLandaliaEffect();
    }
}
