/*
 * Paints a thin three-tone border whose insets include extra padding, for read-only text fields.
 * configureField makes a field non-editable and non-focusable, gives it the panel background and
 * installs the shared instance.
 */
package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.text.JTextComponent;

public final class InfoBorder extends AbstractBorder {
    public final int paddingWidth;
    public final int paddingHeight;

    public static final InfoBorder INSTANCE = new InfoBorder();

    public InfoBorder() {
	this(AWTUtil.px(2), AWTUtil.px(1));
    }

    public InfoBorder(int paddingWidth, int paddingHeight) {
	// Negative padding falls back to 2 and 1 raw pixels, without passing through AWTUtil.px as the
	// default constructor's values do.
	if (paddingWidth < 0)
	    paddingWidth = 2;
	if (paddingHeight < 0)
	    paddingHeight = 1;

	this.paddingWidth = paddingWidth;
	this.paddingHeight = paddingHeight;
    }

    // Draws a field's border. The field should be non-editable and possibly
    // unfocusable.
    public void paintBorder(Component c, Graphics g,
			       int x, int y, int width, int height) {
	// All colors derive from the component's background: the bottom and right outer edges use the
	// border color, a shadow line runs one pixel inside the top and left, and the outer top and
	// left use the border color derived a second time.
	Color backColor = c.getBackground();

	Color color = AWTUtil.toBorderColor(backColor);

	// Bottom and right edges.
	g.setColor(color);
	g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
	g.drawLine(x + width - 1, y + height - 1, x + width - 1, y);

	g.setColor(AWTUtil.toShadowColor(backColor));
	g.drawLine(x + 1, y + 1, x + width - 2, y + 1);
	g.drawLine(x + 1, y + 1, x + 1, y + height - 2);

	g.setColor(AWTUtil.toBorderColor(color));
	g.drawLine(x, y, x + width - 2, y);
	g.drawLine(x, y, x, y + height - 1);
    }

    public Insets getBorderInsets(Component c) {
	// One pixel for the painted line plus the padding, on each side.
	return new Insets(1 + paddingHeight, 1 + paddingWidth,
			  1 + paddingHeight, 1 + paddingWidth);
    }

    public static void configureField(JTextComponent field) {
	field.setEditable(false);
	field.setFocusable(false);
	// Copying the RGB into a new Color gives an opaque plain Color, which Swing treats as set by
	// the application rather than by the look and feel.
	field.setBackground(
            new Color(UIManager.getColor("Panel.background").getRGB()));
	field.setBorder(InfoBorder.INSTANCE);
    }
}
