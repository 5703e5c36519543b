/*
 * Swings both pages about a pivot half a width across, 90 degrees apart like fan blades; degree
 * -0.25 turns cur to 22.5 and next to -67.5 degrees.
 */
package com.landalia.launcher.effect;

public class Fan
{
    /**
     * Fan effect.
     */
    public static void updateEffect(ViewGroup3D cur_view,
            ViewGroup3D next_view, float degree, float yScale, float this_width)
    {
        cur_view.setOrigin(cur_view.getWidth() / 2.0f, -cur_view.mOriginX);
        cur_view.setRotationZ(-degree * 90);

        next_view.setOrigin(next_view.getWidth() / 2.0f, -next_view.mOriginX);
        next_view.setRotationZ(-(1.0f + degree) * 90);

        cur_view.endLandaliaEffect();
        next_view.endLandaliaEffect();
    }
}
