/*
 * Supplies a viscous-fluid easing curve for ScrollAnimator: the input is scaled by five and sent
 * through an exponential approach that is normalised to reach 1 at input 1. A static helper also
 * turns a distance and a velocity into an animation duration.
 */
package com.obtatec.navil.ui.animation;

import android.view.animation.Interpolator;

public class ViscousInterpolator implements Interpolator {
    private static float sViscousFluidScale = 5.0f;
    /**
     * Must hold 1 until the static block runs, because that block calls viscousFluid to compute
     * the real factor.
     */
    private static float sViscousFluidNormalize = 1.f;
    
    float mV = 0.0f;
    float mA = 0.0f;
    float mDuration = 0.0f;

    static float viscousFluid(float x) {
        x *= sViscousFluidScale;
        if (x < 1.0f) {
            x -= (1.0f - (float) Math.exp(-x));
        } else {
            float start = 0.36787945f; // 1 / e
            x = start + (1.0f - start) * (1.0f - (float) Math.exp(1.0f - x));
        }
        x *= sViscousFluidNormalize;
        return x;
    }

    static {
        // Normalizes the curve so that viscousFluid(1) == 1.
        sViscousFluidNormalize = 1.0f / viscousFluid(1.0f);
    }

    @Override
    public float getInterpolation(float v0) {
        return viscousFluid(v0);
    }

    private static float getDuration(float factor, float endFactor, float velocity) {
        float du;
        float dst = (endFactor - factor);
        
        if (velocity == 0) {
            velocity = (dst >= 0) ? 0.0001f : -0.0001f;
        }
        
        // A zero velocity becomes ±0.0001 with the sign of the distance, so the result is large
        // and positive rather than infinite. Example: distance 0.5 at velocity 0.001 gives 250.
        du = dst/(2*velocity);

        return du;
    }

    public static float getDurationInterpolator(float factor, float endFactor, float velocity) {
        return getDuration(factor, endFactor, velocity);
    }
}
