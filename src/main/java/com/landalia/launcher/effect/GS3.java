/*
 * Slides both pages while turning them about the Y axis and cross-fading them; degree -0.5 turns
 * cur to 30 and next to -30 degrees, each at alpha 0.5.
 */
package com.landalia.launcher.effect;

public class GS3
{
    /**
     * Rotation a page reaches when it is one full width away from its slot.
     */
    public static final float DEFAULT_ANGLE = -60;

    /**
     * Galaxy S3 effect.
     */
    public static void updateEffect(ViewGroup3D cur_view,
            ViewGroup3D next_view, float degree, float yScale, float this_width)
    {
        cur_view.setPosition(degree * this_width, 0);
        cur_view.mOriginX = cur_view.getX();
        cur_view.setRotationY(degree * DEFAULT_ANGLE);

        float ccolor_a = 1.0f - Math.abs(degree);
        cur_view.setAlpha(ccolor_a);

        next_view.setPosition((degree + 1.0f) * this_width, 0);
        next_view.mOriginX = next_view.getX() + this_width;
        next_view.setRotationY((degree + 1.0f) * DEFAULT_ANGLE);

        float ncolor_a = Math.abs(degree);
        next_view.setAlpha(ncolor_a);

        cur_view.endLandaliaEffect();
        next_view.endLandaliaEffect();
    }
}
