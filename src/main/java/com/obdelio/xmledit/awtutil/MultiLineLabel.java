/*
 * An AWT component that splits its text on '\n' into lines and paints them in the component's font
 * and colors. The lines are aligned left, center or right, inside a margin and an optional
 * one-pixel 3D border. getPreferredSize derives the size from the widest line, the line count, the
 * margins and the border. paint uses that size to place a background box and then the text inside
 * it. Setters that change the size call invalidate as well as repaint, while pure color and
 * alignment changes only repaint.
 */
package com.obdelio.xmledit.awtutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/*
 * Implements a one-line or multi-line label with an optional border.
 */
public class MultiLineLabel extends Component {

    /**
     * Alignment codes; setAlignment rejects anything outside CENTER..RIGHT.
     */
    public static final int CENTER = 0;
    public static final int LEFT   = 1;
    public static final int RIGHT  = 2;

    /**
     * Relief codes; any value other than FLAT adds a one-pixel border on each side.
     */
    public static final int FLAT   = 0;
    public static final int SUNKEN = 1;
    public static final int RAISED = 2;

    /**
     * Split text, never null. An empty array means no lines, as for "".
     */
    private String[] lines = new String[0];
    private int      alignment = LEFT;
    private int      relief = FLAT;
    private int      marginWidth  = 2;
    private int      marginHeight = 2;

    public MultiLineLabel() {
        this("");
    }

    public MultiLineLabel(String text) {
        this(text, LEFT);
    }

    public MultiLineLabel(String text, int alignment) {
        this(text, alignment, FLAT);
    }

    public MultiLineLabel(String text, int alignment, int relief) {
        setText(text);
        setAlignment(alignment);
        setRelief(relief);
    }

    public void setForeground(Color foreground) {
        super.setForeground(foreground);
        repaint();
    }

    public void setBackground(Color background) {
        super.setBackground(background);
        repaint();
    }

    public void setFont(Font font) {
        // Font changes line height and string widths, so the layout is invalidated as well as
        // repainted.
        super.setFont(font);

        invalidate();
        repaint();
    }

    /**
     * A null text throws NullPointerException at length(). A trailing '\n' does not create an
     * empty last line. For example, "a\nb" gives ["a", "b"], "a\n" gives ["a"], and "\n\n" gives
     * ["", ""].
     */
    public void setText(String text) {
        int n = text.length();
        int nlines = 0;
        int ofs = 0;

        // First pass counts the newline-terminated lines. ofs ends just past the last '\n', so any
        // text after it is one more line.
        while (ofs < n) {
            int newline = text.indexOf('\n', ofs);
            if (newline >= 0) {
                ofs = newline + 1;
                ++nlines;
            } else {
                break;
            }
        }

        if (ofs != n) {
            ++nlines;
        }

        lines = new String[nlines];

        if (nlines > 0) {
            // Second pass fills the newline-terminated lines; the unterminated tail, if present,
            // is put in the last slot below.
            for (int i = 0, start = 0, end; start < n; start = end+1) {
                end = text.indexOf('\n', start);
                if (end >= 0) {
                    lines[i++] = text.substring(start, end);
                } else {
                    break;
                }
            }

            if (ofs != n) {
                lines[nlines-1] = text.substring(ofs);
            }
        }

        invalidate();
        repaint();
    }

    public String getText() {
        // Appends '\n' after every line, so the result can differ from what was set. For example,
        // "a\nb" comes back as "a\nb\n".
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < lines.length; ++i) {
            buf.append(lines[i]);
            buf.append('\n');
        }

        return buf.toString();
    }

    public void setAlignment(int alignment) {
        if (alignment < CENTER || alignment > RIGHT) {
            throw new IllegalArgumentException("invalid alignment");
        }

        this.alignment = alignment;
        // Alignment does not affect getPreferredSize, so no invalidate is needed.
        repaint();
    }

    public int getAlignment() {
        return alignment;
    }

    public void setRelief(int relief) {
        if (relief < FLAT || relief > RAISED) {
            throw new IllegalArgumentException("invalid relief");
        }

        this.relief = relief;
        // Relief changes the border thickness and so the preferred size.
        invalidate();
        repaint();
    }

    public int getRelief() {
        return relief;
    }

    public void setMarginWidth(int width) {
        // Negative margins are clamped to zero.
        if (width < 0) {
            width = 0;
        }

        marginWidth = width;
        invalidate();
        repaint();
    }

    public int getMarginWidth() {
        return marginWidth;
    }

    public void setMarginHeight(int height) {
        if (height < 0) {
            height = 0;
        }

        marginHeight = height;
        invalidate();
        repaint();
    }

    public int getMarginHeight() {
        return marginHeight;
    }

    public Dimension getMinimumSize() {
        // The label never reports a size smaller than it needs.
        return getPreferredSize();
    }

    public Dimension getPreferredSize() {
        FontMetrics fm = getFontMetrics(getFont());
        int lineHeight = fm.getHeight();

        int wid = 0;
        int hei = lineHeight*lines.length;

        for (int i = 0; i < lines.length; ++i) {
            String s = lines[i];
            if (s.length() > 0) {
                int w = fm.stringWidth(s);
                if (w > wid) {
                    wid = w;
                }
            }
        }

        // Keeps the size non-zero for text with only empty lines, or none: width at least 1 pixel,
        // height at least one line.
        if (wid == 0) {
            wid = 1;
        }
        if (hei == 0) {
            hei = lineHeight;
        }

        int th = relief == FLAT ? 0 : 1;
        wid += 2*(th + marginWidth);
        hei += 2*(th + marginHeight);

        return new Dimension(wid, hei);
    }

    public void paint(Graphics g) {
        Dimension size = getSize();
        Dimension pref = getPreferredSize();

        int x, y, wid, hei;

        // When the component is wider than preferred, the box fills it. Otherwise a
        // preferred-width box is placed by alignment, and x goes negative for CENTER and RIGHT, so
        // text is clipped.
        if (size.width >= pref.width) {
            x = 0;
            wid = size.width;
        } else {
            switch (alignment) {
            case CENTER:
                x = (size.width - pref.width)/2;
                break;
            case RIGHT:
                x = size.width - pref.width;
                break;
            default:
                x = 0;
                break;
            }
            wid = pref.width;
        }

        // Vertically the box is centered when too short. For example, height 30 against preferred
        // 36 gives y = -3.
        if (size.height >= pref.height) {
            y = 0;
            hei = size.height;
        } else {
            y= (size.height - pref.height)/2;
            hei = pref.height;
        }

        g.setColor(getBackground());
        g.fillRect(x, y, wid, hei);

        if (relief != FLAT) {
            // draw3DRect draws width+1 by height+1 pixels, hence the -1 to keep the border inside
            // the box.
            g.draw3DRect(x, y, wid-1, hei-1, (relief == RAISED));
        }

        // ---------------------------------------------------------------

        int th = relief == FLAT ? 0 : 1;
        // Shrinks the box to the text area inside the border and margins.
        x += th + marginWidth;
        y += th + marginHeight;
        wid = wid - 2*(th + marginWidth);
        hei = hei - 2*(th + marginHeight);

        // ---------------------------------------------------------------

        Font font = getFont();
        FontMetrics fm = getFontMetrics(font);
        // Max ascent puts the first baseline low enough that no glyph of the font rises above the
        // text area.
        int baseline = fm.getMaxAscent();
        int lineHeight = fm.getHeight();
        
        g.setFont(font);
        g.setColor(getForeground());

        switch (alignment) {
        case CENTER:
            for (int i = 0; i < lines.length; ++i) {
                String s = lines[i];
                if (s.length() > 0) {
                    int w = fm.stringWidth(s);

                    // Each line is centered on its own within the text area. For example, width
                    // 100 and a 40-pixel line gives sx = x+30.
                    int sx = x + (wid - w)/2;
                    g.drawString(s, sx, y+baseline);
                }
                // Empty lines are not drawn but still take a line of height.
                y += lineHeight;
            }
            break;

        case RIGHT:
            for (int i = 0; i < lines.length; ++i) {
                String s = lines[i];
                if (s.length() > 0) {
                    int w = fm.stringWidth(s);

                    int sx = x + wid - w;
                    g.drawString(s, sx, y+baseline);
                }
                y += lineHeight;
            }
            break;

        default:
            for (int i = 0; i < lines.length; ++i) {
                String s = lines[i];
                if (s.length() > 0) {
                    g.drawString(s, x, y+baseline);
                }
                y += lineHeight;
            }
            break;
        }
    }
}
