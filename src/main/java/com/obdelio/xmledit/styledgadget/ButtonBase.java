package com.obdelio.xmledit.styledgadget;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.ImageResource;
import com.obdelio.xmledit.gadget.PaintUtil;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;

/**
 * A generic button.
 */
public class ButtonBase extends TextLabel
{
    /**
     * Constant configuring this ButtonBase so that its icon is displayed
     * on the left of the label.
     */
    public static final int LEFT = 0;

    /**
     * Constant configuring this ButtonBase so that its icon is displayed
     * on the right of the label.
     */
    public static final int RIGHT = 1;

    /**
     * Constant configuring this ButtonBase so that its icon is displayed
     * above the label.
     */
    public static final int TOP = 2;

    /**
     * Constant configuring this ButtonBase so that its icon is displayed
     * under the label.
     */
    public static final int BOTTOM = 3;

    // The size of an icon is its display size as given by ImageResource,
    // which is not necessarily its real-life size.

    protected Image icon;
    protected Image disabledIcon;
    protected int iconWidth;
    protected int iconHeight;

    protected String toolTip;

    protected short state;

    /**
     * state packs several fields into one short: bits 0-7 hold the icon gap, bits 8-9 the icon
     * position, bit 10 pressed and bit 11 disabled.
     */
    private static final int GAP_MASK      = 0xff;
    private static final int POSITION_MASK = 3 << 8;
    private static final int PRESSED_MASK  = 1 << 10;
    private static final int DISABLED_MASK = 1 << 11;

    // Left-right (vertical) and top-bottom (horizontal) margin (1px).
    private static int PADDING;

    public ButtonBase()
    {
        this(Box.DEFAULT_STYLE);
    }

    public ButtonBase(Style defaultStyle)
    {
        super(defaultStyle, "");
        // Computed lazily on first construction and shared by all buttons. AWTUtil.px(1) must be
        // non-zero, or the value is recomputed every time.
        if (PADDING == 0) PADDING = AWTUtil.px(1);

        setIconGap(AWTUtil.px(4));
        setIconPosition(LEFT);
    }

    public void setIcon(Image icon)
    {
        this.icon = icon;

        // Must be recreated.
        disabledIcon = null;

        if (icon != null) {
            iconWidth = ImageResource.getImageWidth(icon);
            iconHeight = ImageResource.getImageHeight(icon);
        } else {
            iconWidth = iconHeight = 0;
        }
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
        // The gap is clamped to 0..255 because only 8 bits hold it; a larger value would otherwise
        // overwrite the position bits.
        if (iconGap < 0) {
            iconGap = 0;
        } else if (iconGap > GAP_MASK) {
            iconGap = GAP_MASK;
        }

        state = (short) ((state & ~GAP_MASK) | iconGap);
    }

    public int getIconGap()
    {
        return state & GAP_MASK;
    }

    public void setIconPosition(int iconPosition)
    {
        // Out-of-range positions fall back to LEFT so that the 2-bit field always holds a valid
        // constant.
        if (iconPosition < LEFT || iconPosition > BOTTOM) {
            iconPosition = LEFT;
        }

        state = (short) ((state & ~POSITION_MASK) |
                         (iconPosition << 8));
    }

    public int getIconPosition()
    {
        return (state & POSITION_MASK) >>> 8;
    }

    public void setToolTip(String toolTip)
    {
        this.toolTip = toolTip;
    }

    public String getToolTip(int x, int y)
    {
        return toolTip;
    }

    public void setEnabled(boolean enabled) 
    {
        if (enabled) {
            state &= ~DISABLED_MASK;
        } else {
            state |= DISABLED_MASK;
        }
    }

    public boolean isEnabled()
    {
        return ((state & DISABLED_MASK) == 0);
    }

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
        return ((state & PRESSED_MASK) != 0);
    }
    
    //--------------------------------------------------------------------
    // ButtonBase's visual representation
    //--------------------------------------------------------------------

    protected void layoutContent(int availableWidth, int availableHeight,
                                 boolean layoutSubtree)
    {
        boolean hasText = (textChars.length > 0);
        boolean hasIcon = (icon != null);

        if (hasText) {
            FontMetrics fontMetrics = getFontMetrics(style.fontSpec.font);
            doLayoutContent(fontMetrics);

            // Increase width and height to take into account the icon.

            if (hasIcon) {
                switch (getIconPosition()) {
                case ButtonBase.LEFT:
                case ButtonBase.RIGHT:
                    // Icon and text are aligned on their vertical
                    // middles.

                    width += getIconGap() + iconWidth;

                    // Half of the rounded line height serves as the text's half-height. For
                    // example, a 15px font height at line-height 1.2 gives 18, so the half is 9.
                    int ascent = (int) (0.5 + fontMetrics.getHeight() *
                                        style.lineHeight);

                    ascent /= 2;
                    int descent = height - ascent;

                    int iconAscent = iconHeight / 2;

                    // Icon and text are centered on a common middle line, so each half takes the
                    // larger of the two. For example, with a text height of 18 (9 above, 9 below)
                    // and a 30px icon (15), the height becomes 30.
                    height = (Math.max(iconAscent, ascent) +
                              Math.max(iconAscent, descent));
                    break;
                default: // ButtonBase.TOP, ButtonBase.BOTTOM
                    width = Math.max(width, iconWidth);
                    height += getIconGap() + iconHeight;
                    break;
                }
            }
        } else if (hasIcon) {
            width = iconWidth;
            height = iconHeight;
        } else {
            // An empty button is still given a 1x1 content size.
            width = height = 1; 
        }

        // Add the left-right (vertical) and top-bottom (horizontal) margin.
        width += 2 * PADDING;
        height += 2 * PADDING;
    }

    protected void paintContent(Graphics g)
    {
        PaintUtil.configureTextRendering(g);
        g.translate(PADDING, PADDING);

        // Icon and text position, relative to available area for
        // content.
        int iconX = 0;
        int iconY = 0;
        int textX = 0;
        int textY = 0;

        boolean hasText = (textChars.length > 0);
        boolean hasIcon = (icon != null);
        int iconWidth = 0;
        int iconHeight = 0;
        int iconGap = 0;
        int iconPosition = LEFT;

        if (hasText && hasIcon) {
            int horizontalPadding = (2 * style.borderWidth +
                                     style.paddingLeft +
                                     style.paddingRight);
            int verticalPadding = (2 * style.borderWidth +
                                   style.paddingTop +
                                   style.paddingBottom);

            int availableWidth = width - 2 * PADDING - horizontalPadding;
            int availableHeight = height - 2 * PADDING - verticalPadding;

            iconWidth = this.iconWidth;
            iconHeight = this.iconHeight;
            iconGap = getIconGap();
            iconPosition = getIconPosition();

            FontMetrics fontMetrics = g.getFontMetrics(style.fontSpec.font);

            switch (iconPosition) {
            case ButtonBase.LEFT:
            case ButtonBase.RIGHT:
                // Horizontal alignment offset.

                // Icon and text are centered on their vertical middles.
                // An icon on the left shifts the text; an icon on the
                // right is right-aligned.

                if (iconPosition == ButtonBase.LEFT) {
                    textX = iconWidth + iconGap;
                } else { // ButtonBase.RIGHT
                    // The icon is right-aligned, and the text stays at x 0.
                    iconX = availableWidth - iconWidth;
                }

                // Vertical alignment offset.

                int ascent = (int) (0.5 + fontMetrics.getHeight() *
                                    style.lineHeight);

                ascent /= 2;
                int iconAscent = iconHeight / 2;

                // Whichever of icon and text is taller stays at 0; the other is pushed down so
                // both middles coincide. getTextOffset must apply the same rule so baselines match
                // the painting.
                if (iconAscent > ascent) {
                    textY = iconAscent - ascent;
                    // VERY IMPORTANT: no need to adjust iconY, it's
                    // already 0.
                } else {
                    iconY = ascent - iconAscent;
                }
                break;
            default: // ButtonBase.TOP, ButtonBase.BOTTOM
                // Horizontal alignment offset.

                if (iconWidth < availableWidth) { 
                    // Icon and text are centered on their horizontal
                    // middles.
                    iconX = (availableWidth - iconWidth) / 2;
                } else {
                    // We left-align the icon to the left. We center
                    // the text on its horizontal middle.

                    // Lay out the text to find its width, then restore
                    // the dimensions of this button.

                    int savedWidth = width;
                    // doLayoutContent overwrites width and height, so they are saved here and
                    // restored in finally to keep this button's laid-out size intact even if
                    // layout throws.
                    int savedHeight = height;
                    try {
                        doLayoutContent(fontMetrics);

                        iconX = 0;
                        textX = (availableWidth - width) / 2;
                    } finally {
                        width = savedWidth;
                        height = savedHeight;
                    }
                }

                // Vertical alignment offset.

                if (iconPosition == ButtonBase.TOP) {
                    textY = iconHeight + iconGap;
                } else { // ButtonBase.BOTTOM
                    iconY = availableHeight - iconHeight;
                }
                break;
            }
        }

        boolean pressed = isPressed();
        boolean disabled = !isEnabled();

        if (hasIcon) {
            // The pressed look also uses the greyed icon, so it is created on demand for either
            // state.
            if ((pressed || disabled) && (disabledIcon == null)) {
                disabledIcon = ImageResource.createDisabledImage(icon);
            }

            if (pressed) {
                // Draw the disabled icon first.
                ImageResource.drawImage(g, disabledIcon, iconX, iconY);

                // Later on we paint the image again, but slightly
                // shifted on the bottom-right. This provides an
                // impression of three-dimensionality of the button.
                iconX += 1;
                iconY += 1;
            }

            // When pressed, the normal icon is drawn over the greyed one, offset by 1px, which
            // gives a raised look.
            ImageResource.drawImage(g, (disabled ? disabledIcon : icon),
                                    iconX, iconY);
        }

        if (hasText) {
            g.setFont(style.fontSpec.font);

            int horizontalPadding = (2 * style.borderWidth +
                                     style.paddingLeft +
                                     style.paddingRight);
            int textWidth = width - 2 * PADDING - horizontalPadding;

            if (hasIcon) {
                switch (iconPosition) {
                case ButtonBase.LEFT:
                case ButtonBase.RIGHT:
                    textWidth -= (iconWidth + iconGap);
                    break;
                default: // ButtonBase.TOP, ButtonBase.BOTTOM
                    // For TOP and BOTTOM, textX is the centering offset, so removing it from both
                    // sides leaves the text's own width.
                    textWidth -= (2 * textX);
                    break;
                }
            }

            Color disabledColor = null;

            if (pressed || disabled) {
                // Draw the text in grey.
                if (style.backgroundColor == null) {
                    disabledColor = Color.gray;
                } else {
                    disabledColor = 
                        AWTUtil.convertToGray(style.backgroundColor, -0.3f);
                }
            }

            if (pressed) {
                // Draw the text in grey, then draw it again on top,
                // shifted by one pixel.
                g.translate(textX, textY);
                g.setColor(disabledColor);

                doPaintContent(g, textWidth);

                // Translations accumulate, so the second pass only needs to move 1px further to
                // land down and to the right of the grey copy.
                textX = 1;
                textY = 1;
            }

            g.translate(textX, textY);
            g.setColor(disabled ? disabledColor : style.color);

            doPaintContent(g, textWidth);
        }
    }

    public int getFirstBaseLine()
    {
        boolean hasText = (textChars.length > 0);
        boolean hasIcon = (icon != null);

        if (hasText) {
            // The first segment's baseline. This mechanism involves
            // line-height.
            int baseLine = super.getFirstBaseLine();

            if (hasIcon) {
                // Adds the same vertical shift that paintContent applies to the text, so baselines
                // follow what is drawn.
                baseLine += getTextOffset();
            }

            return (baseLine + PADDING);
        }

        // 'icon' is not taken into account.

        return -1;
    }

    public int getLastBaseLine()
    {
        boolean hasText = (textChars.length > 0);
        boolean hasIcon = (icon != null);

        if (hasText) {
            // The last segment's baseline. This mechanism involves
            // line-height.
            int baseLine = super.getLastBaseLine();

            if (hasIcon) {
                baseLine += getTextOffset();
            }

            return (baseLine + PADDING);
        }

        // 'icon' is not taken into account.

        return -1;
    }

    private int getTextOffset()
    {
        int offset = 0;

        switch (getIconPosition()) {
        case ButtonBase.LEFT:
        case ButtonBase.RIGHT:
            // Adjust for vertical alignment.

            int ascent = (int) (0.5 + getFontMetrics(style.fontSpec.font).
                                getHeight() * style.lineHeight);

            ascent /= 2;
            int iconAscent = iconHeight / 2;

            if (iconAscent > ascent) {
                offset = iconAscent - ascent;
            }
            break;
        // BOTTOM and LEFT/RIGHT with a taller text leave the text at 0, so no offset is added.
        case ButtonBase.TOP:
            offset = iconHeight + getIconGap();
            break;
        }

        return offset;
    }

    //--------------------------------------------------------------------
    // Events
    //--------------------------------------------------------------------

    public boolean grabsMouseButton(MouseEvent e)
    {
        // Only a plain left click with no other modifier is grabbed, and only while the button is
        // enabled.
        return (isEnabled() && e.getModifiers() == MouseEvent.BUTTON1_MASK);
    }

    public void handleMouseEvent(MouseEvent e)
    {
        if (e.getModifiers() == MouseEvent.BUTTON1_MASK) {
            int id = e.getID();

            if (id == MouseEvent.MOUSE_PRESSED) {
                setPressed(true);
                repaint(false);
            } else if (id == MouseEvent.MOUSE_RELEASED) {
                setPressed(false);
                repaint(false);

                // VERY IMPORTANT
                // Fire an event if and only if the mouse was also
                // RELEASED inside this button.
                int x = e.getX();
                int y = e.getY();
                // Coordinates are relative to this button, so a release dragged outside its bounds
                // only clears the pressed state.
                if (x >= 0 && x < width && y >= 0 && y < height) {
                    doAction();
                }
            }
        }
    }

    protected void doAction()
    {
        // Default action only logs the click; subclasses override this method to react.
        System.err.println(">>> " + this + " clicked");
    }
}
