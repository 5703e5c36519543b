/*
 * Slides both pages by degree times the width while spinning both about the Z axis, a full turn
 * per page width; degree -0.25 gives a -90 rotation.
 */
package com.landalia.launcher.effect;

public class ElectricFan
{
    /**
     * Electric fan effect.
     */
    public static void updateEffect(ViewGroup3D cur_view,
            ViewGroup3D next_view, float degree, float yScale, float this_width)
    {
        float yScaleDegrees = yScale * 90;

        cur_view.setPosition(degree * this_width, 0);
        cur_view.setRotationZ(degree * 360);

        next_view.setPosition((1.0f + degree) * this_width, 0);
        next_view.setRotationZ(degree * 360);

        cur_view.endLandaliaEffect();
        next_view.endLandaliaEffect();
    }
}
