package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * A multi-line text display area.
 *
 * @see javax.swing.JLabel
 */
public class MultiLineLabel extends Component {
    // LEFT, CENTER, or RIGHT.
    public final static int CENTER = 0;
    public final static int LEFT = 1;
    public final static int RIGHT = 2;

    // FLAT, SUNKEN, or RAISED.
    public final static int FLAT = 0;
    public final static int SUNKEN = 1;
    public final static int RAISED = 2;

    private String[] lines;
    private int alignment;
    private int relief;
    private int marginWidth;
    private int marginHeight;

    private boolean opaque;

    /**
     * Constructs an empty label.
     */
    public MultiLineLabel() {
        this("");
    }

    /**
     * Constructs a label with the specified text.
     *
     * @param text display text.
     */
    public MultiLineLabel(String text) {
        this(text, LEFT);
    }

    /**
     * Constructs a label with the specified text and text alignment style.
     *
     * @param text display text.
     * @param alignment {@link #LEFT}, {@link #CENTER}, or {@link #RIGHT}.
     */
    public MultiLineLabel(String text, int alignment) {
        this(text, alignment, FLAT);
    }

    /**
     * Constructs a label with the specified text, text alignment style
     * and relief.
     *
     * @param text display text.
     * @param alignment {@link #LEFT}, {@link #CENTER}, or {@link #RIGHT}.
     * @param relief {@link #FLAT}, {@link #SUNKEN}, or {@link #RAISED}.
     */
    public MultiLineLabel(String text, int alignment, int relief) {
        // Fields get valid defaults first. The setters below then check the arguments and throw
        // IllegalArgumentException for out-of-range alignment or relief.
        lines = new String[0];
        this.alignment = LEFT;
        this.relief = FLAT;
        marginWidth = 2;
        marginHeight = 2;

        opaque = true;

        setText(text);
        setAlignment(alignment);
        setRelief(relief);
    }

    /**
     * Sets whether or not this component is to paint every pixel within
     * its bounds.
     */
    public void setOpaque(boolean opaque) {
        this.opaque = opaque;
        repaint();
    }

    public boolean isOpaque() {
        return opaque;
    }

    public void setForeground(Color fg) {
        super.setForeground(fg);
        repaint();
    }

    public void setBackground(Color bg) {
        super.setBackground(bg);
        repaint();
    }

    public void setFont(Font font) {
        super.setFont(font);
        invalidate();
        repaint();
    }

    /**
     * Changes the text displayed by this label.
     */
    public void setText(String text) {
        // A null text throws NullPointerException here. First pass counts lines, second fills the
        // array. A trailing newline adds no empty last line: "a\nb\n" gives 2 lines, "a\n\nb"
        // gives 3 with an empty middle one, and "" gives none.
        int len = text.length();
        int nLines;
        int from;
        int to;

        for (from = 0, to = 0, nLines = 0;
             from < len && (to = text.indexOf('\n', from)) >= 0;
             from = to + 1, nLines++) {
        }

        // A last segment with no terminating newline still counts as a line.
        if (from != len) {
            ++nLines;
        }

        lines = new String[nLines];

        if (nLines > 0) {
            int i;

            for (i = 0, from = 0;
                 from < len && (to = text.indexOf('\n', from)) >= 0;
                 from = to + 1) {

                lines[i++] = text.substring(from, to);
            }

            if (from != len) {
                lines[i] = text.substring(from);
            }
        }

        invalidate();
        repaint();
    }

    public String getText() {
        // Every line is followed by '\n', so "a\nb" reads back as "a\nb\n" and an empty label as
        // "".
        StringBuilder buf = new StringBuilder();

        for (int i = 0; i < lines.length; ++i) {
            buf.append(lines[i]);
            buf.append('\n');
        }

        return buf.toString();
    }

    /**
     * Sets the alignment of the text displayed by this label.
     *
     * @param alignment {@link #LEFT}, {@link #CENTER}, or {@link #RIGHT}.
     */
    public void setAlignment(int alignment) {
        // Relies on CENTER, LEFT and RIGHT being the contiguous values 0 to 2.
        if (alignment < CENTER || alignment > RIGHT) {
            throw new IllegalArgumentException("invalid alignment");
        }

        this.alignment = alignment;
        repaint();
    }

    public int getAlignment() {
        return alignment;
    }

    /**
     * Sets the relief of this label.
     * 
     * @param relief {@link #FLAT}, {@link #SUNKEN}, or {@link #RAISED}.
     */
    public void setRelief(int relief) {
        if (relief < FLAT || relief > RAISED) {
            throw new IllegalArgumentException("invalid relief");
        }

        this.relief = relief;
        invalidate();
        repaint();
    }

    public int getRelief() {
        return relief;
    }

    public void setMarginWidth(int marginWidth) {
        if (marginWidth < 0) {
            marginWidth = 0;
        }
        this.marginWidth = marginWidth;
        invalidate();
        repaint();
    }

    public int getMarginWidth() {
        return marginWidth;
    }

    public void setMarginHeight(int marginHeight) {
        if (marginHeight < 0) {
            marginHeight = 0;
        }
        this.marginHeight = marginHeight;
        invalidate();
        repaint();
    }

    public int getMarginHeight() {
        return marginHeight;
    }

    /**
     * Minimum equals preferred, so layouts are asked never to shrink the text box.
     */
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    public Dimension getPreferredSize() {
        // Compute width and height of a box that can display the text
        // of this label.

        FontMetrics fm = getFontMetrics(getFont());

        // Each line takes fm.getHeight() pixels. A label with no lines still reserves one line
        // height and 1 pixel of width.
        int ascent = fm.getHeight();
        int height = ascent * lines.length;

        int width = 0;
        for (int i = 0; i < lines.length; ++i) {
            if (lines[i].length() > 0) {
                int w = fm.stringWidth(lines[i]);
                if (w > width) {
                    width = w;
                }
            }
        }

        if (width == 0) {
            width = 1;
        }
        if (height == 0) {
            height = ascent;
        }

        // Add space for the marginWidth, marginHeight and for a "thin" or
        // no relief.

        int reliefSpace = (relief == FLAT ? 0 : 1);

        // A non-flat relief adds 1 pixel per side. For example, 100-pixel text with margin 2 and
        // SUNKEN relief gives 100 + 2 * (1 + 2) = 106.
        width += 2 * (reliefSpace + marginWidth);
        height += 2 * (reliefSpace + marginHeight);

        return new Dimension(width, height);
    }

    public void paint(Graphics g) {
        if (AWTUtil.SET_TEXT_ANTIALIASING) {
            Graphics2D g2d = (Graphics2D) g;

            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                                 RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                                 RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        }

        Dimension size = getSize();
        Dimension pref = getPreferredSize();

        int x, y;
        int width, height;

        // When the component is smaller than preferred, the box keeps its preferred size. It is
        // placed by alignment horizontally and always centered vertically, so x or y may go
        // negative.
        if (size.width >= pref.width) {
            x = 0;
            width = size.width;
        } else {
            switch (alignment) {
            // Any alignment other than RIGHT or CENTER is drawn as LEFT.
            default: // LEFT
                x = 0;
                break;
            case RIGHT:
                x = size.width - pref.width;
                break;
            case CENTER:
                x = (size.width - pref.width) / 2;
                break;
            }

            width = pref.width;
        }

        if (size.height >= pref.height) {
            y = 0;
            height = size.height;
        } else {
            y = (size.height - pref.height) / 2;
            height = pref.height;
        }

        // The relief is drawn only when opaque, yet its 1-pixel space is reserved either way.
        if (opaque) {
            // The area covered by this component is filled with the background
            // color of this component.

            g.setColor(getBackground());
            g.fillRect(x, y, width, height);

            if (relief != FLAT) {
                // draw3DRect covers width+1 by height+1 pixels, hence the -1 to stay inside the
                // filled area.
                g.draw3DRect(x, y, width - 1, height - 1, (relief == RAISED));
            }
        }

        int reliefSpace = (relief == FLAT ? 0 : 1);

        x += (reliefSpace + marginWidth);
        y += (reliefSpace + marginHeight);
        width -= 2 * (reliefSpace + marginWidth);
        height -= 2 * (reliefSpace + marginHeight);

        // Okay, now its time to paint the text.

        Font font = getFont();
        FontMetrics fm = getFontMetrics(font);

        // The baseline sits at the top plus the max ascent. Lines then step down by the full line
        // height.
        int ascent = fm.getMaxAscent();
        int lineHeight = fm.getHeight();

        Color fgColor;

        if (isEnabled()) {
            fgColor = getForeground();
        } else {
            // Disabled text uses a darker background color rather than the foreground.
            fgColor = getBackground().darker();
        }

        g.setColor(fgColor);
        g.setFont(font);

        int textWidth;

        switch (alignment) {
        default: // LEFT
            for (int i = 0; i < lines.length; ++i) {
                // Empty lines draw nothing but still advance y, which keeps blank lines in the
                // layout.
                if (lines[i].length() > 0) {
                    g.drawString(lines[i], x, y + ascent);
                }

                y += lineHeight;
            }
            break;

        case RIGHT:
            for (int i = 0; i < lines.length; ++i) {
                if (lines[i].length() > 0) {
                    textWidth = fm.stringWidth(lines[i]);
                    // The right edge of the text meets the inner right edge, after margin and
                    // relief.
                    g.drawString(lines[i],
                                 x + (width - textWidth),
                                 y + ascent);
                }

                y += lineHeight;
            }
            break;

        case CENTER:
            for (int i = 0; i < lines.length; ++i) {
                if (lines[i].length() > 0) {
                    textWidth = fm.stringWidth(lines[i]);
                    g.drawString(lines[i],
                                 x + (width - textWidth) / 2,
                                 y + ascent);
                }

                y += lineHeight;
            }
            break;
        }
    }
}

// end of MultiLineLabel.java
