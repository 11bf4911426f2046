/*
 * Extends the text label with an optional image placed left, right, above or below the text, and
 * draws both inside a one-pixel margin. The icon gap, icon position, pressed flag and disabled
 * flag are all packed into one byte, `state`. `layoutContent` sizes the button, and `Box.layout`
 * then adds the border and style padding. `paintContent` works its offsets back out of that stored
 * size, so layout has to run before paint. A left-button press and release toggles the pressed
 * look, repaints, and calls `doAction` when the release lands inside the button.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.PaintUtil;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;

/**
 * Base class for all types of buttons.
 *
 * <p>
 * Paints itself using a {@link Style Style}.
 * Can display either an icon and/or some text.
 * The font of the text displayed by this button is specified by
 * <tt>Style.font</tt>.
 * The color of the text displayed by this button is specified by
 * <tt>Style.color</tt>.
 * </p>
 */
public class ButtonBase extends TextLabel
{
    /**
     * These values are stored in bits 4-5 of `state`, so any position must fit in 0-3.
     */
    public static final int LEFT   = 0;
    public static final int RIGHT  = 1;
    public static final int TOP    = 2;
    public static final int BOTTOM = 3;

    /**
     * `null` means no icon; both layout and paint branch on this.
     */
    protected Image icon = null;

    // bits 0-3: icon gap; bits 4-5: icon position; bit 6: pressed;
    // bit 7: disabled.
    protected byte state = 0;

    /**
     * The gap lives in the low four bits, so it ranges from 0 to 15.
     */
    private static final int GAP_MASK = 0x000f;
    private static final int POSITION_MASK = 0x0030;
    private static final int PRESSED_MASK = 0x0040;
    private static final int DISABLED_MASK = 0x0080;

    // Distance between border edge and content beyond inset.
    private static final int PADDING = 1;

    public ButtonBase()
    {
	this(Box.DEFAULT_STYLE);
    }

    public ButtonBase(Style style)
    {
	super(style, "");

	// `state` starts at 0, so these two calls set the gap and position bits and leave the button
	// enabled and not pressed.
	setIconGap(4);
	setIconPosition(LEFT);
    }

    public void setIcon(Image icon)
    {
	this.icon = icon;
    }

    public Image getIcon()
    {
	return icon;
    }

    public boolean hasIcon()
    {
	return (icon != null);
    }

    public boolean hasText()
    {
	return (textChars.length > 0);
    }

    public void setIconGap(int iconGap)
    {
	// Clamps the gap: 20 is stored as 15, and -3 is stored as 0.
	if (iconGap < 0)
	    iconGap = 0;
	else if (iconGap > GAP_MASK)
	    iconGap = GAP_MASK;

	// Clears only the gap bits before OR-ing, so the position, pressed and disabled bits survive.
	state = (byte) ((state & ~GAP_MASK) | iconGap);
    }

    public int getIconGap()
    {
	return state & GAP_MASK;
    }

    public void setIconPosition(int iconPosition)
    {
	// Falls back to LEFT, because shifting a larger value would spill into the flag bits: 5 << 4
	// is 0x50, which would also set the pressed bit.
	if (iconPosition < LEFT || iconPosition > BOTTOM)
	    iconPosition = LEFT;

	state = (byte) ((state & ~POSITION_MASK) |
	    (iconPosition << 4));
    }

    public int getIconPosition()
    {
	// The byte is sign-extended when promoted to int, but masking first drops those bits, so the
	// shift yields 0-3.
	return (state & POSITION_MASK) >>> 4;
    }

    public void setEnabled(boolean enabled)
    {
	if (enabled)
	    state &= ~DISABLED_MASK;
	else
	    state |= DISABLED_MASK;
    }

    public boolean isEnabled()
    {
	return (state & DISABLED_MASK) == 0;
    }

    public void setPressed(boolean pressed)
    {
	if (pressed)
	    state |= PRESSED_MASK;
	else
	    state &= ~PRESSED_MASK;
    }

    public boolean isPressed()
    {
	return (state & PRESSED_MASK) != 0;
    }

    /**
     * `doLayoutContent` sets `width` and `height` for the text alone, and the icon is then added
     * around that size.
     */
    protected void layoutContent(int width, int height, boolean canExpandVert)
    {
	boolean hasText = (textChars.length > 0);
	boolean hasIcon = (icon != null);

	if (hasText)
	{
	    FontMetrics fontMetrics = getFontMetrics(style.font);

	    doLayoutContent(fontMetrics);

	    if (hasIcon)
	    {
		switch (getIconPosition())
		{
		case LEFT:
		case RIGHT:
		    // The icon's middle is aligned with the middle of the first text line. For example,
		    // with leading 20 (above 10), text height 20 (below 10) and a 32-pixel icon (half 16),
		    // the height becomes 16 + 16 = 32.
		    this.width += getIconGap() + icon.getWidth(null);

		    final int leading = (int)
			(0.5 + fontMetrics.getHeight() * style.lineHeight);
		    final int above = leading / 2;
		    final int below = this.height - above;

		    final int halfIconHeight = (icon.getHeight(null) / 2);

		    this.height = Math.max(halfIconHeight, above) +
			Math.max(halfIconHeight, below);

		    break;

		default:
		    // For top or bottom, the icon is stacked with the text, and the wider of the two sets
		    // the width.
		    this.width = Math.max(this.width, icon.getWidth(null));
		    this.height += getIconGap() + icon.getHeight(null);
		    break;
		}
	    }
	}
	else if (hasIcon)
	{
	    this.width  = icon.getWidth(null);
	    this.height  = icon.getHeight(null);
	}
	else
	{
	    // An empty button.
	    this.width = 1;
	    this.height = 1;
	}

	// Border insets handled by Box.layout().
	// Left side.
	this.width += PADDING;
	// Right side.
	this.width += PADDING;
	// Top side.
	this.height += PADDING;
	// Bottom side.
	this.height += PADDING;
    }

    protected void paintContent(Graphics g)
    {
	PaintUtil.configureTextRendering(g);
	// `Box.paint` has already translated past the border and style padding; this adds the button's
	// own margin.
	g.translate(PADDING, PADDING);

	int iconX = 0;
	int iconY = 0;
	int textX = 0;
	int textY = 0;

	boolean hasText = (textChars.length > 0);
	boolean hasIcon = (icon != null);

	int iconWidth = 0, gap = 0, position = 0;

	if (hasText && hasIcon)
	{
	    int horiz = 2 * style.borderWidth +
		style.paddingLeft + style.paddingRight;
	    int vert = 2 * style.borderWidth +
		style.paddingTop + style.paddingBottom;

	    // `this.width` and `this.height` include the extras that `Box.layout` added, so they are
	    // subtracted to get the content area.
	    int width = this.width - 2 * PADDING - horiz;
	    int height = this.height - 2 * PADDING - vert;

	    iconWidth = icon.getWidth(null);
	    int iconHeight = icon.getHeight(null);

	    gap = getIconGap();

	    position = getIconPosition();

	    FontMetrics fontMetrics = g.getFontMetrics(style.font);

	    switch (position)
	    {
	    case LEFT:
	    case RIGHT:
		if (position == LEFT)
		    textX = iconWidth + gap;
		else
		    iconX = width - iconWidth;

		final int leading = (int)
		    (0.5 + fontMetrics.getHeight() * style.lineHeight);
		final int above = leading / 2;

		final int halfIconHeight = (iconHeight / 2);

		// Whichever of the two is shorter is pushed down. For a 32-pixel icon with above 10, textY
		// is 16 - 10 = 6.
		if (halfIconHeight > above)
		    textY = halfIconHeight - above;
		else
		    iconY = above - halfIconHeight;
		break;

	    case TOP:
	    case BOTTOM:
		if (iconWidth < width)
		    iconX = (width - iconWidth) / 2;
		else
		{
		    // Icon at least as wide as the content area: center the
		    // text instead.

		    int textWidth = 0;

		    // `doLayoutContent` overwrites `width` and `height` just to measure the text, so the
		    // `finally` block restores the laid-out size even if measuring throws.
		    int originalWidth = this.width;
		    int originalHeight = this.height;
		    try
		    {
			doLayoutContent(fontMetrics);
			textWidth = this.width;
		    }
		    finally
		    {
			this.width = originalWidth;
			this.height = originalHeight;
		    }

		    textX = (width - textWidth) / 2;
		}

		// With BOTTOM, the text stays at y 0 and the icon sits at the bottom of the content area.
		if (position == TOP)
		    textY = iconHeight + gap;
		else
		    iconY = height - iconHeight;
		break;
	    }
	}

	final boolean pressed = isPressed();
	final boolean disabled = !isEnabled();

	final Color color;
	if (pressed || disabled)
	    color = StyledGadgetUtil.getDimmedColor(style);
	else
	    color = null;

	if (hasIcon)
	{
	    // The dimmed copy is drawn first, and the icon is then drawn again one pixel down and
	    // right.
	    if (pressed)
	    {
		StyledGadgetUtil.drawDimmedIcon(g, icon, iconX, iconY, color);
		++iconX;
		++iconY;
	    }

	    if (disabled)
		StyledGadgetUtil.drawDimmedIcon(g, icon, iconX, iconY, color);
	    else
		g.drawImage(icon, iconX, iconY, null);
	}

	if (hasText)
	{
	    g.setFont(style.font);

	    int horiz = 2 * style.borderWidth +
		style.paddingLeft + style.paddingRight;

	    int width = this.width - 2 * PADDING - horiz;

	    if (hasIcon)
	    {
		switch (position)
		{
		case LEFT:
		case RIGHT:
		    // For top or bottom, the text width loses `textX` on both sides; `textX` is 0 when the
		    // icon was centered.
		    width -= (iconWidth + gap);
		    break;

		default:
		    width -= (2 * textX);
		    break;
		}
	    }

	    // Translations on `g` accumulate, so the second `translate` places the normal-colored text
	    // one pixel down and right of the dimmed copy.
	    if (pressed)
	    {
		g.translate(textX, textY);

		g.setColor(color);
		doPaintContent(g, width);

		textX = PADDING;
		textY = PADDING;
	    }

	    g.translate(textX, textY);

	    g.setColor(disabled ? color : style.color);
	    doPaintContent(g, width);
	}
    }

    public int getFirstBaseLine()
    {
	boolean hasText = (textChars.length > 0);
	boolean hasIcon = (icon != null);

	if (hasText)
	{
	    int baseLine = super.getFirstBaseLine();

	    // This matches the `textY` that `paintContent` computes, and PADDING matches its initial
	    // translate.
	    if (hasIcon)
		baseLine += getTextOffset();

	    return baseLine + PADDING;
	}

	// -1 signals that there is no text baseline.
	return -1;
    }

    public int getLastBaseLine()
    {
	boolean hasText = (textChars.length > 0);
	boolean hasIcon = (icon != null);

	if (hasText)
	{
	    int baseLine = super.getLastBaseLine();

	    if (hasIcon)
		baseLine += getTextOffset();

	    return baseLine + PADDING;
	}

	return -1;
    }

    private int getTextOffset()
    {
	int textOffset = 0;

	// BOTTOM yields 0, because the text stays at the top of the content area.
	switch (getIconPosition())
	{
	case LEFT:
	case RIGHT:
	    final int leading = (int)
		(0.5 + getFontMetrics(style.font).getHeight() * style.lineHeight);
	    final int above = leading / 2;

	    final int halfIconHeight = (icon.getHeight(null) / 2);

	    if (halfIconHeight > above)
		textOffset = halfIconHeight - above;
	    break;

	case TOP:
	    textOffset = icon.getHeight(null) + getIconGap();
	    break;
	}

	return textOffset;
    }

    public boolean grabsMouseButton(MouseEvent e)
    {
	// The button grabs only a plain button-1 event, since any modifier key makes `getModifiers`
	// differ from `BUTTON1_MASK`.
	return isEnabled() && e.getModifiers() == MouseEvent.BUTTON1_MASK;
    }

    public void handleMouseEvent(MouseEvent e)
    {
	if (e.getModifiers() == MouseEvent.BUTTON1_MASK)
	{
	    int eid = e.getID();

	    if (eid == MouseEvent.MOUSE_PRESSED)
	    {
		setPressed(true);
		repaint();
	    }
	    else if (eid == MouseEvent.MOUSE_RELEASED)
	    {
		setPressed(false);
		repaint();

		int x = e.getX();
		int y = e.getY();
		// The bounds check treats event coordinates as relative to this gadget, so releasing
		// outside cancels the click.
		if (x >= 0 && x < width && y >= 0 && y < height)
		    doAction();
	    }
	}
    }

    /**
     * Callback invoked when the user clicks on this button.
     */
    protected void doAction()
    {
	// The default action only prints a trace; subclasses replace it.
	System.err.println(">>> " + this + " clicked");
    }
}
