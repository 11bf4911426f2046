package com.obdelio.guiutil;

import static org.junit.Assert.*;

import java.awt.Color;

import org.junit.Test;

/**
 * Tests AWTUtil's color helpers and RandomColor: hex parsing as the inverse of toHexString, HSB
 * editing with relative or absolute brightness, and repeatable seeded colors; hsb reads components
 * back through Color.RGBtoHSB, which uses a 0 to 1 scale for all three.
 */
public class ColorTest {
    @Test
    public void fromHexStringInvertsToHexString() {
        Color c = new Color(255, 8, 0);
        assertEquals(c, AWTUtil.fromHexString(AWTUtil.toHexString(c)));
        // The three-digit form doubles each digit: "#abc" gives AA, BB, CC.
        assertEquals(new Color(0xAA, 0xBB, 0xCC), AWTUtil.fromHexString("#abc"));
        assertEquals(new Color(0x12, 0x34, 0x56), AWTUtil.fromHexString(" #123456 "));

        // A leading '#' and exactly 3 or 6 hex digits are required, while surrounding spaces are
        // trimmed as the previous line shows.
        assertNull(AWTUtil.fromHexString("123456"));
        assertNull(AWTUtil.fromHexString("#12345"));
        assertNull(AWTUtil.fromHexString("#12345g"));
        assertNull(AWTUtil.fromHexString("red"));
    }

    @Test
    public void editHSBSetsHueAndSaturationAndShiftsOrSetsBrightness() {
        // Hue 240 degrees reads back as 240/360, and white's brightness 1.0 shifted by -0.6 gives
        // 0.4.
        float[] hsb = hsb(AWTUtil.editHSB(Color.WHITE, 240, 0.3f, -0.6f, true));
        assertEquals(240 / 360f, hsb[0], 0.01f);
        assertEquals(0.3f, hsb[1], 0.01f);
        assertEquals(0.4f, hsb[2], 0.01f);

        // Relative brightness is clamped; absolute brightness replaces.
        assertEquals(0f, hsb(AWTUtil.editHSB(Color.DARK_GRAY, 0, 0.5f, -0.9f, true))[2], 0.01f);
        assertEquals(0.5f, hsb(AWTUtil.editHSB(Color.WHITE, 0, 0.5f, 0.5f, false))[2], 0.01f);
    }

    @Test
    public void seededRandomColorsRepeatAndVary() {
        // Two generators with the same seed yield the same sequence, while successive colors from
        // one generator differ.
        RandomColor a = new RandomColor(42L);
        RandomColor b = new RandomColor(42L);
        Color a1 = a.nextColor(0.25f, 0.95f);
        assertEquals(a1, b.nextColor(0.25f, 0.95f));
        assertFalse(a1.equals(a.nextColor(0.25f, 0.95f)));

        // Saturation and brightness are clamped below 1.
        float[] hsb = hsb(a.nextColor(2f, -1f));
        assertEquals(0f, hsb[2], 0.001f);
    }

    private static float[] hsb(Color c) {
        return Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
    }
}
