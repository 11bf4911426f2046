/*
 * A clickable label that can show an icon beside, above or below its text, and draws itself dimmed
 * when disabled or pressed. Icon gap, icon position and the pressed and disabled flags share one
 * state byte. layoutContent sizes the text through the inherited doLayoutContent, adds room for
 * the icon and one pixel of padding on each side. paintContent and getTextOffset recompute the
 * same icon and text offsets, so painting and the reported baselines agree. A left-button press
 * marks the button pressed, and the release repaints it and runs doAction when the pointer is
 * still inside.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.PaintUtil;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

public class ButtonBase extends TextLabel {
    public static final int LEFT = 0; // icon to the left of text
    public static final int RIGHT = 1; // icon to the right of text
    public static final int TOP = 2; // icon above text
    public static final int BOTTOM = 3; // icon under text

    protected java.awt.Image icon;
    protected String toolTip;

    /**
     * Bits 0-3 hold the icon gap (0-15), bits 4-5 the icon position, bit 6 pressed and bit 7
     * disabled; a new button is therefore enabled and not pressed.
     */
    protected byte state;

    private static final int GAP_MASK = 0x0F;
    private static final int POSITION_MASK = 0x30;

    private static final int PRESSED_MASK = 0x40;
    private static final int DISABLED_MASK = 0x80;

    /**
     * Pixels added on every side by layoutContent and skipped by the translate at the start of
     * paintContent.
     */
    private static final int PADDING = 1;

    public ButtonBase() {
        this(DEFAULT_STYLE);
    }

    public ButtonBase(Style borderStyle) {
        super(borderStyle, "");

        // Default icon gap and position.
        setIconGap(4);
        setIconPosition(LEFT);
    }

    public void setIcon(java.awt.Image icon) {
        this.icon = icon;
    }

    public java.awt.Image getIcon() {
        return icon;
    }

    public boolean hasIcon() {
        return (icon != null);
    }

    public boolean hasText() {
        return (textChars.length > 0);
    }

    public void setIconGap(int iconGap) {
        // Clamped to fit the four gap bits: -3 becomes 0 and 20 becomes 15.
        if (iconGap < 0) {
            iconGap = 0;
        } else if (iconGap > GAP_MASK) {
            iconGap = GAP_MASK;
        }

        state = (byte) ((state & ~GAP_MASK) | iconGap);
    }

    public int getIconGap() {
        return (state & GAP_MASK);
    }

    public void setIconPosition(int iconPos) {
        // Out-of-range positions become LEFT; the value is shifted into bits 4-5, so BOTTOM (3) is
        // stored as 0x30.
        if (iconPos < 0 || iconPos > BOTTOM) {
            iconPos = LEFT;
        }

        state = (byte) ((state & ~POSITION_MASK) | (iconPos << 4));
    }

    public int getIconPosition() {
        return (state & POSITION_MASK) >>> 4;
    }

    public void setToolTip(String toolTip) {
        this.toolTip = toolTip;
    }

    @Override
    public String getToolTip() {
        return toolTip;
    }

    public void setEnabled(boolean enabled) {
        if (enabled) {
            // A disabled button is not grabbed by grabsMouseButton and paints in the dimmed color.
            state &= ~DISABLED_MASK;
        } else {
            state |= DISABLED_MASK;
        }
    }

    public boolean isEnabled() {
        return (state & DISABLED_MASK) == 0;
    }

    public void setPressed(boolean pressed) {
        if (pressed) {
            state |= PRESSED_MASK;
        } else {
            state &= ~PRESSED_MASK;
        }
    }

    public boolean isPressed() {
        return (state & PRESSED_MASK) != 0;
    }

    //-----------------------------------------------------------------------------

    @Override
    protected void layoutContent(
            int maxWidth, int maxHeight, boolean computeOnly) {
        // Assert (maxWidth, maxHeight) are not used here.

        boolean hasText = (textChars.length > 0);
        boolean hasIcon = (icon != null);

        if (hasText) {
            FontMetrics fm = getFontMetrics(style.font);

            // doLayoutContent leaves the text's own size in width and height, which the icon code
            // below then enlarges.
            doLayoutContent(fm);

            if (hasIcon) {
                switch (getIconPosition()) {
                    case LEFT:
                    case RIGHT:
                        width += getIconGap() + icon.getWidth(null);

                        // Make room to icon without changing original text line height.

                        int h = (int) (0.5 + fm.getHeight() * style.lineHeight) / 2;
                        // h is half the first line's height and hText the rest of the text below
                        // that midline; each is weighed against half the icon height, so the
                        // icon's middle lines up with the first line's. Example: font height 16,
                        // lineHeight 1.2 and text height 19 give h 9 and hText 10; a 24-pixel icon
                        // (hIcon 12) makes height 24.
                        int hText = height - h;
                        int hIcon = icon.getHeight(null) / 2;
                        height = Math.max(hIcon, h) + Math.max(hIcon, hText);
                        break;
                    default: // TOP or BOTTOM
                        // Stacked layout: the wider of text and icon, and both heights plus the
                        // gap.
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
                // With neither text nor icon the button still measures 3 by 3 after padding.
                width = height = 1;
            }
        }

        width += 2 * PADDING;
        height += 2 * PADDING;
    }

    @Override
    protected void paintContent(Graphics graphics) {
        PaintUtil.configureTextRendering(graphics);
        // From here on coordinates are inside the one-pixel padding; width and height still
        // include it, hence the 2 * PADDING subtracted below.
        graphics.translate(PADDING, PADDING);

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
        // Offsets stay 0 unless both parts exist, so a lone icon or lone text is drawn at the top
        // left.
        if (hasText && hasIcon) {
            int hPadding =
                    2 * style.borderWidth + style.paddingLeft + style.paddingRight;
            int vPadding =
                    2 * style.borderWidth + style.paddingTop + style.paddingBottom;

            int viewportW = width - 2 * PADDING - hPadding;
            int viewportH = height - 2 * PADDING - vPadding;

            iconWidth = icon.getWidth(null);
            iconHeight = icon.getHeight(null);

            iconGap = getIconGap();
            iconPosition = getIconPosition();

            FontMetrics fm = graphics.getFontMetrics(style.font);

            switch (iconPosition) {
                case LEFT:
                case RIGHT:
                    if (iconPosition == LEFT) {
                        textX = iconWidth + iconGap;
                    } else // if (iconPosition == RIGHT)
                    {
                        // A right icon sits against the right edge of the inner area while the
                        // text stays at x 0.
                        iconX = viewportW - iconWidth;
                    }

                    int h = (int) (0.5 + fm.getHeight() * style.lineHeight) / 2;
                    int hIcon = iconHeight / 2;
                    // Same midline alignment as layoutContent: whichever of icon and first line is
                    // shorter is pushed down by the difference of the half heights.
                    if (hIcon > h) {
                        textY = hIcon - h;
                    } else {
                        iconY = h - hIcon;
                    }
                    break;
                default: // TOP or BOTTOM
                    // Horizontally center the icon if it fits, otherwise the text.

                    if (iconWidth < viewportW) {
                        iconX = (viewportW - iconWidth) / 2;
                    } else {
                        // Center text instead.

                        int saveWidth = this.width;
                        int saveHeight = this.height;
                        int textWidth;
                        try {
                            // doLayoutContent overwrites width and height, so both are restored in
                            // finally even if measuring throws; only the measured text width is
                            // kept.
                            doLayoutContent(fm);
                            textWidth = this.width; // new width
                        } finally {
                            this.width = saveWidth;
                            this.height = saveHeight;
                        }

                        // Example: inner width 100 and text width 80 give textX 10.
                        textX = (viewportW - textWidth) / 2;
                    }

                    if (iconPosition == TOP) {
                        textY = iconHeight + iconGap;
                    } else // if (iconPosition == BOTTOM)
                    {
                        iconY = viewportH - iconHeight;
                    }
                    break;
            }
        }

        //-----------------------------------------------------------------------------

        // Paint icon and text.

        boolean pressed = isPressed();
        boolean disabled = !isEnabled();

        Color dimmedColor;
        if (pressed || disabled) {
            dimmedColor = StyledGadgetUtil.getDimmedColor(style);
        } else {
            dimmedColor = null;
        }

        if (hasIcon) {
            // A pressed icon is drawn dimmed in place and then again one pixel down and right, so
            // the button looks pushed in.
            if (pressed) {
                StyledGadgetUtil.drawDimmedIcon(
                        graphics, icon, iconX, iconY, dimmedColor);
                iconX += 1;
                iconY += 1;
            }

            if (disabled) {
                StyledGadgetUtil.drawDimmedIcon(
                        graphics, icon, iconX, iconY, dimmedColor);
            } else {
                graphics.drawImage(icon, iconX, iconY, null);
            }
        }

        if (hasText) {
            graphics.setFont(style.font);

            int hPadding =
                    2 * style.borderWidth + style.paddingLeft + style.paddingRight;
            // The text gets the inner width minus the icon column, or for stacked layouts minus
            // the centering margin on both sides.
            int viewportW = width - 2 * PADDING - hPadding;

            if (hasIcon) {
                switch (iconPosition) {
                    case LEFT:
                    case RIGHT:
                        viewportW -= iconWidth + iconGap;
                        break;
                    default: // TOP or BOTTOM
                        viewportW -= 2 * textX;
                        break;
                }
            }

            // graphics.translate is cumulative, so after the dimmed copy at (textX, textY),
            // setting both to 1 moves the final text one more pixel down and right.
            if (pressed) {
                graphics.translate(textX, textY);
                graphics.setColor(dimmedColor);
                doPaintContent(graphics, viewportW);
                textX = 1;
                textY = 1;
            }

            graphics.translate(textX, textY);
            graphics.setColor(disabled ? dimmedColor : style.color);
            doPaintContent(graphics, viewportW);
        }
    }

    @Override
    public int getFirstBaseLine() {
        boolean hasText = (textChars.length > 0);
        boolean hasIcon = (icon != null);

        // Baselines come from the text alone, shifted by the icon offset and the padding; a button
        // without text reports -1.
        if (hasText) {
            int baseLine = super.getFirstBaseLine();
            if (hasIcon) {
                baseLine += getTextOffset();
            }

            return baseLine + PADDING;
        } else {
            return -1;
        }
    }

    @Override
    public int getLastBaseLine() {
        boolean hasText = (textChars.length > 0);
        boolean hasIcon = (icon != null);

        if (hasText) {
            int baseLine = super.getLastBaseLine();
            if (hasIcon) {
                baseLine += getTextOffset();
            }

            return baseLine + PADDING;
        } else {
            return -1;
        }
    }

    // Returns the offset in pixels of the text from the top of the
    // styled-gadget.
    private int getTextOffset() {
        // Mirrors textY in paintContent: left and right icons push the text down only when half
        // the icon height is the larger, TOP puts the text below the icon and gap, and BOTTOM
        // keeps it at 0.
        int offset = 0;

        switch (getIconPosition()) {
            case LEFT:
            case RIGHT: {
                FontMetrics fm = getFontMetrics(style.font);
                int h = (int) (0.5 + fm.getHeight() * style.lineHeight) / 2;
                int hIcon = icon.getHeight(null) / 2;
                if (hIcon > h) {
                    offset = hIcon - h;
                } else {
                    offset = 0;
                }
                break;
            }

            case TOP: {
                offset = icon.getHeight(null) + getIconGap();
                break;
            }
        }

        return offset;
    }

    //-----------------------------------------------------------------------------

    @Override
    public boolean grabsMouseButton(java.awt.event.MouseEvent event) {
        // Modifiers must equal BUTTON1_MASK exactly, so presses with another button or with a
        // modifier key held are not grabbed.
        return isEnabled() && (event.getModifiers() == InputEvent.BUTTON1_MASK);
    }

    @Override
    public void handleMouseEvent(java.awt.event.MouseEvent event) {
        // Enablement is not checked here; the same exact left-button test gates both press and
        // release.
        if (event.getModifiers() == InputEvent.BUTTON1_MASK) {
            int id = event.getID();
            if (id == MouseEvent.MOUSE_PRESSED) {
                setPressed(true);
                repaint(false);
            } else if (id == MouseEvent.MOUSE_RELEASED) {
                setPressed(false);
                repaint(false);

                int x = event.getX();
                int y = event.getY();

                // A release outside the box still clears the pressed look but performs no action.
                if (x >= 0 && x < width && y >= 0 && y < height) {
                    doAction();
                }
            }
        }
    }

    /**
     * Called after a completed click; subclasses override it to give the button its behavior.
     */
    protected void doAction() {
        // subclasses
        System.err.println(">>> " + this + " clicked");
    }
}
