package com.obdelio.guiutil;

import static org.junit.Assert.*;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import org.junit.After;
import org.junit.Test;

public class DisplayScalingTest {
    @After
    public void clearForcedScaling() {
        System.clearProperty("XXE_DISPLAY_SCALING");
        AWTUtil.setDisplayScaling(100);
    }

    private static void force(String scaling) {
        System.setProperty("XXE_DISPLAY_SCALING", scaling);
        AWTUtil.setDisplayScaling(-1);
    }

    @Test
    public void forcedScalingWinsAndOutOfRangeValuesAreIgnored() {
        System.setProperty("XXE_DISPLAY_SCALING", " 150 ");
        assertEquals(150, AWTUtil.getForcedDisplayScaling());
        AWTUtil.setDisplayScaling(200); // Forced value wins over the requested one.
        assertEquals(150, AWTUtil.getDisplayScaling());

        // "99", "401", "-100", "-401" and non-numbers all read as 0, meaning nothing is forced.
        for (String bad : new String[] { "99", "401", "-100", "-401", "x" }) {
            System.setProperty("XXE_DISPLAY_SCALING", bad);
            assertEquals(bad, 0, AWTUtil.getForcedDisplayScaling());
        }

        // Without the property, the requested value applies.
        System.clearProperty("XXE_DISPLAY_SCALING");
        AWTUtil.setDisplayScaling(125);
        assertEquals(125, AWTUtil.getDisplayScaling());
    }

    @Test
    public void pxScalesOnlyAbove100AndTruncates() {
        force("150");
        // At 150%: px(10) is 15, px(3) is 4.5 truncated to 4, the float version keeps 3.75, and
        // vpx divides back, so vpx(4) is 2.67 truncated to 2.
        assertEquals(15, AWTUtil.px(10));
        assertEquals(4, AWTUtil.px(3));
        assertEquals(3.75f, AWTUtil.px(2.5f), 0.0001f);
        assertEquals(10, AWTUtil.vpx(15));
        assertEquals(2, AWTUtil.vpx(AWTUtil.px(3))); // Round trip loses units.

        // A Retina (negative) scaling never scales.
        force("-200");
        assertEquals(10, AWTUtil.px(10));
        assertEquals(10, AWTUtil.vpx(10));
    }

    @Test
    public void pxConstraintsIsAScaledCopy() {
        force("200");
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(1, 2, 3, 4);
        gbc.ipadx = 5;
        gbc.gridx = 7;

        // At 200% the copy has doubled insets and ipadx, while grid positions stay as they are.
        GridBagConstraints scaled = DialogUtil.px(gbc);
        assertNotSame(gbc, scaled);
        assertEquals(new Insets(2, 4, 6, 8), scaled.insets);
        assertEquals(10, scaled.ipadx);
        assertEquals(7, scaled.gridx);
        // The caller keeps reusing its constraints: they must not change.
        assertEquals(new Insets(1, 2, 3, 4), gbc.insets);
        assertEquals(5, gbc.ipadx);

        // The horizontal gap 4 doubles to 8.
        assertEquals(8, DialogUtil.pxBorderLayout(4, 5).getHgap());

        Font font = new Font("Serif", Font.PLAIN, 12);
        assertEquals(10, AWTUtil.pxFontSize(font, -1)); // px(-1) is -2 at 200.
        // The size grows by px(2), which is 4 at 200%, so 12 becomes 16, and the style becomes
        // bold.
        Font bold = AWTUtil.pxDeriveFont(font, Font.BOLD, 2);
        assertEquals(16, bold.getSize());
        assertTrue(bold.isBold());
    }
}
