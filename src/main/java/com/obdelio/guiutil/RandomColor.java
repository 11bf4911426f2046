package com.obdelio.guiutil;

import java.awt.Color;
import java.util.Random;

/**
 * Generates colors which are easy to tell apart: each new color has the hue
 * of the previous one plus the golden ratio conjugate (modulo 1), the first
 * hue being random.
 */
public final class RandomColor {
    // Phi = (Math.sqrt(5.0) + 1.0) / 2.0; this is Phi - 1.
    private static final double GOLDEN_RATIO_CONJUGATE = 0.618033988749895;

    private double hue;

    /**
     * Creates a generator whose first hue is random.
     */
    public RandomColor() {
        this(new Random());
    }

    /**
     * Creates a generator whose first hue depends only on the specified
     * seed, so that the same seed gives the same sequence of colors.
     */
    public RandomColor(long seed) {
        this(new Random(seed));
    }

    private RandomColor(Random random) {
        // The random source only picks the first hue; every later hue follows from it.
        hue = random.nextDouble();
    }

    /**
     * Returns the next color. Saturation and brightness are clamped to
     * [0, 0.999].
     */
    public synchronized Color nextColor(float saturation, float brightness) {
        // The hue stays in [0, 1). Example: 0.5 + 0.618 = 1.118, which wraps to 0.118.
        hue = (hue + GOLDEN_RATIO_CONJUGATE) % 1.0;

        return Color.getHSBColor((float) hue, clamp(saturation), clamp(brightness));
    }

    private static float clamp(float value) {
        // NaN fails both comparisons and is passed through unchanged.
        return (value < 0.0f) ? 0.0f : ((value >= 1.0f) ? 0.999f : value);
    }

    /**
     * Shared by every caller of getRandomBackground; nextColor is synchronized so each call
     * advances the hue exactly once.
     */
    private static final RandomColor BACKGROUNDS = new RandomColor();

    /**
     * Returns a very light color, suitable for use as the background of a
     * window, differing from the one returned by the previous call.
     */
    public static Color getRandomBackground() {
        return BACKGROUNDS.nextColor(0.075f, 0.99f);
    }
}
