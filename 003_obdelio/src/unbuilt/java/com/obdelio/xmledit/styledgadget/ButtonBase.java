/*
 * A styled clickable label that can show an icon beside, above or below its text. The icon gap,
 * icon position and the pressed and disabled flags all share one byte of state through masks, so
 * each setter clears only its own bits before writing. layoutContent sizes the text through
 * TextLabel's doLayoutContent and then widens or heightens the result for the icon. paintContent
 * repeats that geometry to place the icon and text, and the baseline getters shift TextLabel's
 * baselines by the same offsets. Mouse button 1 press and release toggle the pressed flag, and a
 * release inside the bounds calls doAction.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.PaintUtil;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

//-----------------------------------------
// Styled button superclass.
//-----------------------------------------

public class ButtonBase extends TextLabel
{
    // Icon positions relative to the text.
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int TOP = 2;
    public static final int BOTTOM = 3;

    /**
     * Optional; when null, the button lays out and paints as text only.
     */
    protected Image icon;
    /**
     * getToolTip returns this unchanged for any pointer position.
     */
    protected String toolTip;
    /**
     * Packed bits are described by the masks below. A fresh byte is 0, which means enabled and not
     * pressed, before the constructor writes gap 4 and position LEFT.
     */
    protected byte state;

    // [0..3] if icon != null:
    // 0x00<=gap<=0x0F
    // pixel offset between the icon and the text.
    private static final int GAP_MASK = 0x0F;

    // [4..5] if icon != null:
    // 0=left, 1=right, 2=top, 3=bottom.
    // relative position of the icon and the text.
    private static final int POSITION_MASK = 0x30;

    // [6] pressed.
    private static final int PRESSED_MASK = 0x40;

    // [7] disabled.
    private static final int DISABLED_MASK = 0x80;

    // Space between border and text in pixels.
    private static final int PADDING = 1;

    //------------------------------------------------

    public ButtonBase()
    {
        this(Box.DEFAULT_STYLE);
    }

    public ButtonBase(Style style)
    {
        // Starts with an empty label text, so hasText is false at first.
        super(style, "");

        // Default: 4 pixels between the icon and the text, with the icon on the left.
        setIconGap(4);
        setIconPosition(LEFT);
    }

    //------------------------------------------------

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
	return icon != null;
    }

    public boolean hasText()
    {
	// Text presence is judged by TextLabel's character array, so empty text counts as no text.
	return textChars.length > 0;
    }

    //------------------------------------------------

    public void setIconGap(int gap)
    {
	// The gap is clamped to the 4 bits available: setIconGap(20) stores 15, and setIconGap(-3)
	// stores 0.
	if (gap < 0) {
	    gap = 0;
	} else if (gap > GAP_MASK) {
	    gap = GAP_MASK;
	}

	// Clearing the gap bits first keeps the position, pressed and disabled bits intact.
	state = (byte) ((state & ~GAP_MASK) | gap);
    }

    public int getIconGap()
    {
	return (state & GAP_MASK);
    }

    public void setIconPosition(int position)
    {
	// Out-of-range values fall back to LEFT instead of spilling into the neighbouring bits.
	if (position < LEFT || position > BOTTOM) {
	    position = LEFT;
	}

	// TOP (2) shifted by 4 gives 0x20, which lies inside POSITION_MASK 0x30.
	state = (byte) ((state & ~POSITION_MASK) | (position << 4));
    }

    public int getIconPosition()
    {
	// The mask drops bits 6 and 7 before the shift, so a negative byte cannot leak into the
	// result.
	return ((state & POSITION_MASK) >>> 4);
    }

    //------------------------------------------------

    public void setToolTip(String toolTip)
    {
	this.toolTip = toolTip;
    }

    /**
     * The coordinates are ignored; one tip covers the whole button.
     */
    public String getToolTip(int x, int y)
    {
	return toolTip;
    }

    //------------------------------------------------

    public void setEnabled(boolean enabled)
    {
	if (enabled) {
	    // Compound assignment narrows back to byte implicitly. 0x80 is the byte's sign bit, and
	    // isEnabled still tests it correctly because int promotion keeps bit 7 set.
	    state &= ~DISABLED_MASK;
	} else {
	    state |= DISABLED_MASK;
        }
    }

    public boolean isEnabled()
    {
	return (state & DISABLED_MASK) == 0;
    }

    //------------------------------------------------

    public void setPressed(boolean pressed)
    {
        if (pressed) {
            state |= PRESSED_MASK;
        } else {
            state &= ~PRESSED_MASK;
        }
    }

    public boolean isPressed()
    {
        return (state & PRESSED_MASK) != 0;
    }

    //------------------------------------------------

    protected void layoutContent(int availableWidth, int availableHeight,
				 boolean layoutChildren)
    {
	// TextLabel lays out the text first and leaves its size in width and height, and the icon is
	// then folded in. With neither text nor icon the content is 1x1, so the button never has zero
	// size.
	boolean hasText = (textChars.length > 0);
	boolean hasIcon = (icon != null);

	if (hasText) {
	    FontMetrics fm = getFontMetrics(style.font);
	    doLayoutContent(fm);

	    if (hasIcon) {
		switch (getIconPosition()) {
		case LEFT:
		case RIGHT:
		    // A side icon adds its own width plus the gap to the row.
		    width += getIconGap() + icon.getWidth(null);

		    // This is half of the rounded first-line height: with font height 16 and lineHeight
		    // 1.0, (int)16.5 / 2 gives 8.
		    int halfLineHeight =
			(int)(0.5d + (double)fm.getHeight() * style.lineHeight) / 2;
		    int lowerHeight = height - halfLineHeight;
		    int halfIconHeight = icon.getHeight(null) / 2;
		    // Centres the icon on the first text line. Text height 20 and icon height 32 give
		    // max(16, 8) + max(16, 12) = 32, so the height grows only where the icon overhangs.
		    height = Math.max(halfIconHeight, halfLineHeight) +
			Math.max(halfIconHeight, lowerHeight);
		    break;
		default:
		    // For TOP or BOTTOM, the width is the wider of text and icon, and the heights are
		    // stacked with the gap between them.
		    width = Math.max(width, icon.getWidth(null));
		    height += getIconGap() + icon.getHeight(null);
		    break;
		}
	    }
	} else {
	    if (hasIcon) {
		width = icon.getWidth(null);
		height = icon.getHeight(null);
	    } else {
		height = 1;
		width = 1;
	    }
	}

	// One pixel of PADDING on every side, matched by the translate in paintContent.
	width += 2 * PADDING;
	height += 2 * PADDING;
    }

    protected void paintContent(Graphics g)
    {
	// Icon and text positions are computed only when both are shown; with just one of them,
	// everything stays at 0,0 after the padding translate.
	PaintUtil.configureTextRendering(g);

	// Padding.
	g.translate(PADDING, PADDING);

	int iconX = 0;
	int iconY = 0;
	int textX = 0;
	int textY = 0;

	boolean hasText = (textChars.length > 0);
	boolean hasIcon = (icon != null);

	int iconWidth = 0;
	int iconHeight = 0;
	int iconGap = 0;
	int iconPosition = 0;

	if (hasText && hasIcon) {
	    int horizontalBorderAndPadding =
		2 * style.borderWidth + style.paddingLeft + style.paddingRight;
	    int verticalBorderAndPadding =
		2 * style.borderWidth + style.paddingTop + style.paddingBottom;
	    // This is the inner width left after the button's padding and the style's border and
	    // padding on both sides. RIGHT and BOTTOM icons are placed against its far edge.
	    int availableWidth = width - 2*PADDING - horizontalBorderAndPadding;
	    int availableHeight = height - 2*PADDING - verticalBorderAndPadding;

	    iconWidth = icon.getWidth(null);
	    iconHeight = icon.getHeight(null);
	    iconGap = getIconGap();
	    iconPosition = getIconPosition();

	    FontMetrics fm = g.getFontMetrics(style.font);

	    switch (iconPosition) {
	    case LEFT:
	    case RIGHT:
		if (iconPosition == LEFT) {
		    iconX = 0;
		    textX = iconWidth + iconGap;
		} else {
		    iconX = availableWidth - iconWidth;
		    textX = 0;
		}

		int halfLineHeight =
		    (int)(0.5d + (double)fm.getHeight() * style.lineHeight) / 2;
		int halfIconHeight = iconHeight / 2;

		if (halfIconHeight > halfLineHeight) {
		    iconY = 0;
		    textY = halfIconHeight - halfLineHeight;
		} else {
		    iconY = halfLineHeight - halfIconHeight;
		    textY = 0;
		}
		break;
	    default:
		// A narrower icon is centred over the text, and the text stays at x 0.
		if (iconWidth < availableWidth) {
		    iconX = (availableWidth - iconWidth) / 2;
		} else {
		    iconX = 0;

		    // When the icon is at least as wide as the space, the text is centred instead. In this
		    // branch halfLineHeight holds the text width measured by doLayoutContent.
		    halfLineHeight = 0;

		    // doLayoutContent overwrites width and height, so the finally block restores the
		    // laid-out size even if it throws.
		    int savedWidth = width;
		    int savedHeight = height;
		    try {
			doLayoutContent(fm);
			halfLineHeight = width;
		    } finally {
			// Restore saved values.
			width = savedWidth;
			height = savedHeight;
		    }
		    textX = (availableWidth - halfLineHeight) / 2;
		}

		if (iconPosition == TOP) {
		    iconY = 0;
		    textY = iconHeight + iconGap;
		} else {
		    iconY = availableHeight - iconHeight;
		    textY = 0;
		}
		break;
	    }
	}

	boolean pressed = isPressed();
	boolean disabled = !isEnabled();

	Color dimmedColor = null;
	// The dimmed colour serves both the pressed copy and disabled drawing.
	if (pressed || disabled) {
	    dimmedColor = StyledGadgetUtil.getDimmedColor(style);
	}

	//------------------------

	if (hasIcon) {
	    // When pressed, a dimmed copy is drawn at the normal spot, and the icon is then drawn one
	    // pixel down and right.
	    if (pressed) {
		StyledGadgetUtil.drawDimmedIcon(g, icon, iconX, iconY,
						dimmedColor);
				
		iconX += 1;
		iconY += 1;
	    }

	    // A disabled icon is drawn only in its dimmed form.
	    if (disabled) {
		StyledGadgetUtil.drawDimmedIcon(g, icon, iconX, iconY,
						dimmedColor);
	    } else {
		g.drawImage(icon, iconX, iconY, null);
	    }
	}

	//------------------------

	if (hasText) {
	    g.setFont(style.font);

	    int horizontalBorderAndPadding =
		2 * style.borderWidth + style.paddingLeft + style.paddingRight;
	    // This is the width given to doPaintContent for the text alone. A side icon takes its
	    // width plus the gap; for TOP or BOTTOM, 2 * textX removes the centring margin on both
	    // sides.
	    int availableWidth = width - 2 * PADDING - horizontalBorderAndPadding;

	    if (hasIcon) {
		switch (iconPosition) {
		case LEFT:
		case RIGHT:
		    availableWidth -= (iconWidth + iconGap);
		    break;
		default: // TOP or BOTTOM
		    availableWidth -= 2 * textX;
		    break;
		}
	    }
	
	    // When pressed, a dimmed copy of the text is drawn at textX, textY, and the text is then
	    // drawn one more pixel right and down.
	    if (pressed) {
		g.translate(textX, textY);
		g.setColor(dimmedColor);
		doPaintContent(g, availableWidth);

		textX = 1;
		textY = 1;
	    }

	    // Translations accumulate on g, so this lands at textX, textY, or one pixel past it when
	    // pressed.
	    g.translate(textX, textY);
	    g.setColor((disabled) ? dimmedColor : style.color);
	    doPaintContent(g, availableWidth);
	}
    }

    public int getFirstBaseLine()
    {
	// With no text there is no baseline, reported as -1. Otherwise TextLabel's baseline is moved
	// by the icon offset and the one-pixel padding.
	boolean hasText = (textChars.length > 0);
	boolean hasIcon = (icon != null);

	if (hasText) {
	    int firstBaseLine = super.getFirstBaseLine();

	    if (hasIcon) {
		firstBaseLine += getTextOffset();
	    }

	    return (firstBaseLine + PADDING);
	}

	return -1;
    }

    public int getLastBaseLine()
    {
	boolean hasText = (textChars.length > 0);
	boolean hasIcon = (icon != null);

	if (hasText) {
	    int lastBaseLine = super.getLastBaseLine();

	    if (hasIcon) {
		lastBaseLine += getTextOffset();
	    }

	    return (lastBaseLine + PADDING);
	}

	return -1;
    }

    private int getTextOffset()
    {
	// Gives the vertical distance from the content top to the text. For LEFT or RIGHT it is the
	// overhang of a taller icon, as in paintContent; for TOP it is the icon height plus the gap;
	// BOTTOM and a shorter side icon give 0.
	switch (getIconPosition()) {
        case LEFT:
        case RIGHT:
	    FontMetrics fm = getFontMetrics(style.font);
	    int halfLineHeight =
		(int)(0.5d + (double)fm.getHeight() * style.lineHeight) / 2;
	    int halfIconHeight = icon.getHeight(null) / 2;

	    if (halfIconHeight > halfLineHeight) {
		return (halfIconHeight - halfLineHeight);
	    }
	    break;
	case TOP:
	    return (icon.getHeight(null) + getIconGap());
	}

	return 0;
    }

    //------------------------------------------------

    public boolean grabsMouseButton(MouseEvent ev)
    {
	// The modifiers must equal BUTTON1_MASK exactly, so button 1 with Shift held is not grabbed.
	return (isEnabled() && 
		ev.getModifiers() == InputEvent.BUTTON1_MASK);
    }

    public void handleMouseEvent(MouseEvent ev)
    {
        // Each press and release repaints to show the pressed flag. The action fires only on a
        // release inside 0..width-1 and 0..height-1, so moving off the button before releasing
        // skips it.
        if (ev.getModifiers() == InputEvent.BUTTON1_MASK) {
            int id = ev.getID();

            if (id == MouseEvent.MOUSE_PRESSED) {
                setPressed(true);
                repaint(false);
            } else if (id == MouseEvent.MOUSE_RELEASED) {
                setPressed(false);
                repaint(false);

                int x = ev.getX();
                int y = ev.getY();

                if (x >= 0 && x < width && y >= 0 && y < height) {
                    doAction();
                }
            }
        }
    }

    protected void doAction()
    {
	// The default action only reports the click on standard error.
	System.err.println(">>> " + this + " clicked");
    }
}
