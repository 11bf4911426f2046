/*
 * Lays out an mpadded row, then resizes its box from the element's width, lspace, height and depth
 * attributes. Each attribute is parsed into a sign and a pixel amount, which is added to,
 * subtracted from or put in place of the size the row had after its normal layout. The children
 * are then moved right by lspace and down by the change in height, so they keep their place
 * relative to the new baseline. Units are converted to pixels with the factory's screen resolution
 * or the font metrics.
 */
package com.obdelio.xmleditext.mathml;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.FontMetrics;

class Mpadded extends Mrow
{
    /**
     * Kept for its screen resolution when converting in, cm, mm, pt and pc units.
     */
    private StyledViewFactory viewFactory;
    
    public Mpadded(Element element, Style style, 
                   EmbellishedOp eop, StyledViewFactory viewFactory)
    {
        super(element, style, eop, viewFactory);
        this.viewFactory = viewFactory;
    }

    /**
     * Must run after the row's own layout, because each bbox method reads the width, baseLine and
     * height that layout produced.
     */
    protected void doLayoutContent(int axisOffset)
    {
        super.doLayoutContent(axisOffset);

        // All four values are read before any field is written, so each one is computed from the
        // unpadded box.
        int bboxW = bboxWidth();
        int bboxLspace = bboxLspace();

        int bboxH = bboxHeight();
        int bboxD = bboxDepth();
        // How far the baseline moves down; e.g. a height of "+5px" on a baseline of 20 gives bboxH
        // 25 and dy 5.
        int dy = bboxH - baseLine;

        // lspace widens the box on the left: a width of "+4px" on 50 with an lspace of 3 gives 57.
        width = bboxW + bboxLspace;
        height = bboxH + bboxD;
        baseLine = bboxH;
        // The axis keeps its distance above the baseline, taken to be the axis offset passed in.
        axis = baseLine - axisOffset;

        int shiftx = bboxLspace;
        int shifty = dy;

        // Children keep their positions relative to each other; only the whole group moves.
        if (shiftx != 0 || shifty != 0) {
            for (int i = 0; i < children.length; ++i) {
                Gadget child = children[i];
                child.x += shiftx;
                child.y += shifty;
            }
        }
    }

    /**
     * Sign +1 with an amount of 0, so an unparsable value leaves the current size unchanged.
     */
    private static int[] NO_PADDING = {1, 0};

    /**
     * lspace starts from zero, so "3px" and "+3px" both give 3 while "-3px" gives -3.
     */
    private int bboxLspace()
    {
        String lspace =
            element.getAttribute(LSPACE);
        if (lspace != null && (lspace = lspace.trim()).length() != 0)
            return applyPadding(lspace, 0);
        return 0;
    }

    /**
     * An absent or blank attribute keeps the laid-out value.
     */
    private int bboxWidth()
    {
        String width =
            element.getAttribute(WIDTH);
        if (width != null && (width = width.trim()).length() != 0)
            return applyPadding(width, this.width);
        return this.width;
    }

    /**
     * Height here is the part above the baseline, so it starts from baseLine and not from the full
     * height field.
     */
    private int bboxHeight()
    {
        String height =
            element.getAttribute(HEIGHT);
        if (height != null && (height = height.trim()).length() != 0)
            return applyPadding(height, this.baseLine);
        return this.baseLine;
    }

    /**
     * Depth is the part below the baseline, the full height minus baseLine.
     */
    private int bboxDepth()
    {
        String depth =
            element.getAttribute(DEPTH);
        if (depth != null && (depth = depth.trim()).length() != 0)
            return applyPadding(depth, this.height - this.baseLine);
        return this.height - this.baseLine;
    }

    /**
     * Sign -1 subtracts from the current value, +1 adds to it and 0 replaces it: with a current
     * value of 20, "-5px" gives 15, "+5px" gives 25 and "5px" gives 5.
     */
    private int applyPadding(String length, int currValue)
    {
        int[] paddedValue = parsePadding(length, currValue);

        int result;
        switch (paddedValue[0]) {
            case -1:
                result = currValue - paddedValue[1];
                break;
            case 1:
                result = currValue + paddedValue[1];
                break;
            case 0:
            default:
                result = paddedValue[1];
        }

        return result;
    }

    /**
     * The number is multiplied by the pixel value of the unit suffix; with no recognised suffix it
     * is taken relative to currValue, so "2" or "200%" doubles the current size.
     */
    private int[] parsePadding(String length, double currValue)
    {
        String value = length;

        int sign; // -1, 0 or 1.
        if (value.startsWith("-")) {
            sign = -1;
            value = value.substring(1).trim();
        } else if (value.startsWith("+")) {
            sign = 1;
            value = value.substring(1).trim();
        } else
            sign = 0;

        // Pseudo-units use the unpadded box: "0.5width" on a width of 40 gives 20, and lspace
        // always counts as 0.
        if (value.endsWith("width")) {
            currValue = this.width;
            value = value.substring(0, value.length() - 5).trim();
        } else if (value.endsWith("lspace")) {
            currValue = 0;
            value = value.substring(0, value.length() - 6).trim();
        } else if (value.endsWith("height")) {
            currValue = this.baseLine;
            value = value.substring(0, value.length() - 6).trim();
        } else if (value.endsWith("depth")) {
            currValue = this.height - this.baseLine;
            value = value.substring(0, value.length() - 5).trim();
        } else if (value.endsWith("in")) {
            currValue = lengthToPixels(1.0, StyleValue.Type.LENGTH_IN);
            value = value.substring(0, value.length() - 2).trim();
        } else if (value.endsWith("cm")) {
            currValue = lengthToPixels(1.0, StyleValue.Type.LENGTH_CM);
            value = value.substring(0, value.length() - 2).trim();
        } else if (value.endsWith("mm")) {
            currValue = lengthToPixels(1.0, StyleValue.Type.LENGTH_MM);
            value = value.substring(0, value.length() - 2).trim();
        } else if (value.endsWith("pt")) {
            currValue = lengthToPixels(1.0, StyleValue.Type.LENGTH_PT);
            value = value.substring(0, value.length() - 2).trim();
        } else if (value.endsWith("pc")) {
            currValue = lengthToPixels(1.0, StyleValue.Type.LENGTH_PC);
            value = value.substring(0, value.length() - 2).trim();
        } else if (value.endsWith("em")) {
            currValue = lengthToPixels(1.0, StyleValue.Type.LENGTH_EM);
            value = value.substring(0, value.length() - 2).trim();
        } else if (value.endsWith("ex")) {
            currValue = lengthToPixels(1.0, StyleValue.Type.LENGTH_EX);
            value = value.substring(0, value.length() - 2).trim();
        } else if (value.endsWith("px")) {
            currValue = 1.0;
            value = value.substring(0, value.length() - 2).trim();
        } else if (value.endsWith("veryverythinmathspace")) {
            currValue = namedSpaceToPixels((byte) 1);
            value = value.substring(0, value.length()-21).trim();
        } else if (value.endsWith("verythinmathspace")) {
            currValue = namedSpaceToPixels((byte) 2);
            value = value.substring(0, value.length()-17).trim();
        } else if (value.endsWith("thinmathspace")) {
            currValue = namedSpaceToPixels((byte) 3);
            value = value.substring(0, value.length()-13).trim();
        } else if (value.endsWith("mediummathspace")) {
            currValue = namedSpaceToPixels((byte) 4);
            value = value.substring(0, value.length()-15).trim();
        } else if (value.endsWith("veryverythickmathspace")) {
            currValue = namedSpaceToPixels((byte) 7);
            value = value.substring(0, value.length()-22).trim();
        } else if (value.endsWith("verythickmathspace")) {
            currValue = namedSpaceToPixels((byte) 6);
            value = value.substring(0, value.length()-18).trim();
        } else if (value.endsWith("thickmathspace")) {
            currValue = namedSpaceToPixels((byte) 5);
            value = value.substring(0, value.length()-14).trim();
        }

        boolean isPercent = false;
        // The percent sign applies to whatever unit was found: "50%height" on a baseline of 30
        // gives 15.
        if (value.endsWith("%")) {
            isPercent = true;
            value = value.substring(0, value.length() - 1).trim();
        }

        // -1 marks a failed parse; it and any negative number give NO_PADDING, so a leading sign
        // is the only way to reduce a size.
        double factor = -1.0;

        // A unit with no number counts once: "+thinmathspace" adds one thin space.
        if (value.length() == 0)
            factor = 1.0;
        else {
            try {
                factor = Double.parseDouble(value);
            } catch (NumberFormatException ignored) {
            }

            if (factor < 0.0) {
                return NO_PADDING;
            }
        }

        if (isPercent)
            factor *= 0.01;

        // Rounded to whole pixels with Math.rint: 0.5 × 15 = 7.5 becomes 8.
        int factor2 = (int) Math.rint(factor * currValue);
        return new int[]{sign, factor2};
    }

    /**
     * Resolves the named space against this element, then converts the resulting length with
     * lengthToPixels.
     */
    private double namedSpaceToPixels(byte space)
    {
        Length len = MathUtil.namedSpaceToLength(space, element);
        return lengthToPixels(len.value, len.unit);
    }

    /**
     * Physical units are multiplied by the factory's screen resolution, taken as pixels per inch:
     * at 96, 12pt gives 16 and 1cm about 37.8. An em is the ascent plus descent of the style font,
     * and an ex is half the ascent.
     */
    private double lengthToPixels(double value, StyleValue.Type lengthUnit)
    {
        double result;

        switch (lengthUnit) {
            case LENGTH_IN:
                result = value*viewFactory.getScreenResolution();
                break;
            case LENGTH_CM:
                result = (value/2.54)*viewFactory.getScreenResolution();
                break;
            case LENGTH_MM:
                result = (value/25.4)*viewFactory.getScreenResolution();
                break;
            case LENGTH_PT:
                result = (value/72.0)*viewFactory.getScreenResolution();
                break;
            case LENGTH_PC:
                result = (value/6.0)*viewFactory.getScreenResolution();
                break;
            case LENGTH_EM: {
                    FontMetrics fm = getFontMetrics(style.fontSpec.font);
                    result = value*(fm.getAscent() + fm.getDescent());
                }
                break;
            case LENGTH_EX: {
                    FontMetrics fm = getFontMetrics(style.fontSpec.font);
                    result = value*fm.getAscent()/2.0;
                }
                break;
            default:
                // In case lengthUnit == StyleValue.Type.LENGTH_PX
                result = value;
                break;
        }

        return result;
    }
}

// class Mpadded
