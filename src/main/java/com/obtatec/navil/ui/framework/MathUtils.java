package com.obtatec.navil.ui.framework;

public final class MathUtils {
    private MathUtils() {
    }

    /**
     * Writes the smallest of a, b, c and d to minOut[minIndex] and the largest to
     * maxOut[maxIndex]; minOut and maxOut may be the same array.
     */
    public static void getMinMaxOf4(float a, float b, float c, float d, float[] minOut,
            int minIndex, float[] maxOut, int maxIndex) {
        float min = Math.min(Math.min(a, b), Math.min(c, d));
        float max = Math.max(Math.max(a, b), Math.max(c, d));
        minOut[minIndex] = min;
        maxOut[maxIndex] = max;
    }
}
