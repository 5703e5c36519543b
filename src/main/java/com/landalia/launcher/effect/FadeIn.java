/*
 * Slides the current page out on top while the next page stays put, growing from 0.6 to full scale
 * and fading in; degree -0.5 gives next scale 0.8 and alpha 0.5.
 */
package com.landalia.launcher.effect;

public class FadeIn
{
    /**
     * FadeIn effect.
     */
    public static void updateEffect(ViewGroup3D cur_view,
            ViewGroup3D next_view, float degree, float yScale, float this_width)
    {
        cur_view.setPosition(degree * this_width, 0);
        cur_view.setAlpha(1.0f);
        cur_view.setScale(1.0f, 1.0f);
        cur_view.bringToFront();

        float z = ((float) 0.4) * Math.abs(degree) + (float) 0.6;
        next_view.setPosition(0, 0);
        next_view.setScale(z, z);
        next_view.setAlpha(Math.abs(degree));

        cur_view.endLandaliaEffect();
        next_view.endLandaliaEffect();
    }
}
