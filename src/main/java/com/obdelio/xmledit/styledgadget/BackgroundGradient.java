/*
 * Represents a CSS linear-gradient background as an angle in the java.awt convention (radians, 0
 * pointing right, PI/2 pointing up) plus matching arrays of stop positions and colors.
 * fromStyleValue parses a linear-gradient function value into that form and fills in missing or
 * out-of-order stop positions. toStyleValue writes it back with the angle in degrees and every
 * stop position explicit. getPaint turns the gradient into a LinearGradientPaint for a box of a
 * given size, with the gradient line through the box centre. It caches that paint until a size it
 * depends on changes. Equality covers angle, positions and colors, not the cached paint.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.util.ArrayUtil;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.stylesheet.StyleValue.Keyword;
import com.obdelio.xmledit.stylesheet.StyleValue.Type;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.util.Arrays;

public final class BackgroundGradient implements BackgroundPaint {    
    /**
     * Angle of the line associated with this gradient.
     * Angle in radians in the interval ]-PI,PI].
     */ 
    public final double angle;  
    
    /**
     * Normalized positions of the colors in the gradient. 
     * Same length as colors.
     */
    public final float[] fractions;

    /**
     * The colors of the gradient. At least 2.
     */
    public final Color[] colors;
    
    /**
     * Size the cached gradient was built for; -1 in either field means the paint does not depend
     * on that dimension, or, with gradient null, that nothing is cached.
     */
    private int gradientW;
    private int gradientH;
    private LinearGradientPaint gradient;
    
    // ---

    /**
     * Creates a BackgroundGradient.
     */
    public BackgroundGradient(double angle, float[] fractions, Color[] colors) {
        // Normalises the angle through atan2 into ]-PI,PI], so for example 3*PI/2 maps to about
        // -PI/2. The arrays are stored as given, not copied.
        assert(colors.length >= 2);
        assert(fractions.length == colors.length);
        angle = Math.atan2(Math.sin(angle), Math.cos(angle));

        this.angle = angle;
        this.fractions = fractions;
        this.colors = colors;
    }
    
    /** 
     * Converts from CSS angle to java.awt angle.
     * (CSS) 0 -> (java.awt) PI/2: pointing to top.
     * (CSS) PI/2 -> (java.awt) 0: pointing to right.
     * @param deg angle in degrees.
     * @return equivalent java.awt angle in radians.
     */
    public static double angleFromCSSDeg(double deg) {
        // Example: 180deg, which points down in CSS, gives PI/2 - PI = -PI/2.
        return (Math.PI/2.0) - Math.toRadians(deg);
    }
    
    /**
     * 400 grad is a full turn, so 100 grad gives PI/2 - PI/2 = 0, pointing right like 90deg.
     */
    public static double angleFromCSSGrad(double grad) {
        return (Math.PI/2.0) - ((Math.PI*grad)/200.0);
    }

    /**
     * Same mapping for radians: CSS PI gives -PI/2, pointing down.
     */
    public static double angleFromCSSRad(double rad) {
        return (Math.PI/2.0) - rad;
    }
    
    /**
     * Converts from java.awt angle to CSS angle in degrees.
     * This is the inverse of angleFromCSSDeg().
     * @return equivalent CSS angle, in degrees.
     */
    public static double angleToCSSDeg(double angle) {
        return Math.toDegrees((Math.PI/2.0) - angle);
    }

    /**
     * Returns null if the gradient is invalid.
     */
    public static BackgroundGradient fromStyleValue(StyleValue sv) {
        // Only a FUNCTION value named linear-gradient with at least two arguments is accepted.
        // Anything else returns null, as does an unreadable direction or fewer than two color
        // stops.
        if (sv.type != Type.FUNCTION || !"linear-gradient".equals(sv.string)) {
            return null;
        }

        StyleValue[] elts = sv.list; 
        if (elts == null || elts.length < 2) {
            return null;
        }

        // Parse linear-gradient function.

        // Angle in java.awt convention.
        double angle = Double.NaN; 
        
        // Sized for the worst case of every element being a stop, and trimmed once the real count
        // is known.
        float[] fractions = new float[elts.length];
        Color[] colors = new Color[elts.length];
        
        int count = 0;
        
        // i is the read position in elts; each branch below advances it past what it consumed, and
        // the stop loop starts wherever the direction left off.
        int i = 0;
        
        // [ <angle> | to <side-or-corner> ]? 
        if (elts[i].type == Type.IDENTIFIER && "to".equals(elts[i].string)) {
            ++i;
            
            // <side-or-corner> = [left | right] || [top | bottom]
            if (i < elts.length) {
                // tsv0 is the element after the first keyword, or NO_VALUE at the end. A second
                // side keyword on the other axis makes a corner at a fixed diagonal, so top right
                // is PI/4 whatever the box shape. On the same axis the second keyword alone
                // decides, so left right points right. Any other following element is left for the
                // stop list. If the element after to is not a side keyword, angle stays NaN and
                // the method returns null.
                StyleValue tsv = elts[i];
                StyleValue tsv0 = (i+1 < elts.length) ? elts[i+1] : StyleValue.NO_VALUE;
                if (tsv.keyword == Keyword.TOP) {
                    ++i; // consume.
                    if (tsv0.keyword == Keyword.TOP) {
                        ++i; // consume.
                        angle = Math.PI/2.0;
                    } else if (tsv0.keyword == Keyword.BOTTOM) {
                        ++i; // consume.
                        angle = -Math.PI/2.0;
                    } else if (tsv0.keyword == Keyword.LEFT) {
                        ++i; // consume.
                        angle = 3.0*Math.PI/4.0;
                    } else if (tsv0.keyword == Keyword.RIGHT) {
                        ++i; // consume.
                        angle = Math.PI/4.0;
                    } else {
                        angle = Math.PI/2.0;
                    }
                } else if (tsv.keyword == Keyword.BOTTOM) {
                    ++i; // consume.
                    if (tsv0.keyword == Keyword.TOP) {
                        ++i; // consume.
                        angle = Math.PI/2.0;
                    } else if (tsv0.keyword == Keyword.BOTTOM) {
                        ++i; // consume.
                        angle = -Math.PI/2.0;
                    } else if (tsv0.keyword == Keyword.LEFT) {
                        ++i; // consume.
                        angle = -3.0*Math.PI/4.0;
                    } else if (tsv0.keyword == Keyword.RIGHT) {
                        ++i; // consume.
                        angle = -Math.PI/4.0;
                    } else {
                        angle = -Math.PI/2.0;
                    }
                } else if (tsv.keyword == Keyword.LEFT) {
                    ++i; // consume.
                    if (tsv0.keyword == Keyword.TOP) {
                        ++i; // consume.
                        angle = 3.0*Math.PI/4.0;
                    } else if (tsv0.keyword == Keyword.BOTTOM) {
                        ++i; // consume.
                        angle = -3.0*Math.PI/4.0;
                    } else if (tsv0.keyword == Keyword.LEFT) {
                        ++i; // consume.
                        angle = Math.PI;
                    } else if (tsv0.keyword == Keyword.RIGHT) {
                        ++i; // consume.
                        angle = 0.0;
                    } else {
                        angle = Math.PI;
                    }
                } else if (tsv.keyword == Keyword.RIGHT) {
                    ++i; // consume.
                    if (tsv0.keyword == Keyword.TOP) {
                        ++i; // consume.
                        angle = Math.PI/4.0;
                    } else if (tsv0.keyword == Keyword.BOTTOM) {
                        ++i; // consume.
                        angle = -Math.PI/4.0;
                    } else if (tsv0.keyword == Keyword.LEFT) {
                        ++i; // consume.
                        angle = Math.PI;
                    } else if (tsv0.keyword == Keyword.RIGHT) {
                        ++i; // consume.
                        angle = 0.0;
                    } else {
                        angle = 0.0;
                    }
                }
            }
        } else if (elts[i].type == Type.ANGLE_DEG) { // angle.
            // Explicit angles are converted from CSS units; with no direction, the first element
            // is left for the stop loop and the CSS default of to bottom applies.
            angle = angleFromCSSDeg(elts[i].number);
            ++i; // consume.
        } else if (elts[i].type == Type.ANGLE_GRAD) { // angle.
            angle = angleFromCSSGrad(elts[i].number);
            ++i; // consume.
        } else if (elts[i].type == Type.ANGLE_RAD) { // angle.
            angle = angleFromCSSRad(elts[i].number);
            ++i; // consume.
        } else {
            // Default: to bottom.
            angle = -Math.PI/2.0;
        }

        // Parse stops.

        while (i < elts.length) {
            // Stops are read until the first element that is not a color, and anything after it is
            // ignored. A percentage after a color sets its position only within 0 to 100. Other
            // percentages and any length are consumed but leave the position unresolved (-1).
            StyleValue tsv = elts[i].asColor();
            if (tsv == null) {
                break;
            }

            ++i; // consume.

            double fraction = -1.0;
            if (i < elts.length) {
                StyleValue fsv = elts[i];
                if (fsv.type == Type.PERCENTAGE) {
                    ++i; // consume.
                    if (fsv.number >= 0.0 && fsv.number <= 100.0) {
                       fraction = fsv.number / 100.0;
                    }
                } else if (fsv.asLength() != null) {
                    ++i; // consume.
                }
            }

            colors[count] = tsv.color;
            fractions[count] = (float) fraction;
            ++count;
        }

        if (Double.isNaN(angle) || count < 2) {
            return null;
        }

        // Both arrays are cut to the real stop count, which is smaller whenever a direction or
        // unread elements were present.
        if (count != elts.length) {
            float[] fractions1 = new float[count];
            System.arraycopy(fractions, 0, fractions1, 0, count);
            fractions = fractions1;

            colors = ArrayUtil.trimToSize(colors, count);
        }
        
        // Resolve unspecified fractions.

        if (fractions[0] < 0) {
            // Unpositioned first and last stops default to the ends of the line, giving the
            // interpolation below fixed anchors.
            fractions[0] = 0.0f;
        }
        if (fractions[count-1] < 0) {
            fractions[count-1] = 1.0f;
        }
        
        // First pass: a given position smaller than an earlier given one is dropped (set to -1),
        // so the remaining given positions never decrease. For example [0, 0.6, 0.3, 1] becomes
        // [0, 0.6, -1, 1].
        float previous_f = fractions[0];
        
        for (int j = 1; j < count; ++j) {
            if (fractions[j] >= 0) {
                if (fractions[j] < previous_f) {
                    fractions[j] = -1.0f;
                } else {
                    previous_f = fractions[j];
                }                
            }
        }
        
        // Second pass: each unresolved stop is spaced evenly between the nearest given stops
        // before and after it. previous_f advances only on given stops, so a run of gaps shares
        // one step: [0, -1, -1, 0.9] has step 0.3 and becomes [0, 0.3, 0.6, 0.9]. When no later
        // given stop exists, because the last was dropped in the first pass, the stop copies the
        // previous position.
        previous_f = fractions[0];
        int previous_j = 0;
        
        for (int j = 1; j < count; ++j) {
            if (fractions[j] < 0) {
                float next_f = 0.0f;
                
                int next_j = -1;
                
                for (int q = j+1; q < count; ++q) {
                    if (fractions[q] >= 0) {
                        next_f = fractions[q];
                        next_j = q;
                        break;
                    }
                }
                
                if (next_j > j) {
                    fractions[j] = previous_f + 
                        ((j-previous_j) * 
                         ((next_f-previous_f)/(next_j - previous_j)));
                } else {
                    fractions[j] = previous_f;
                }
            } else {
                previous_f = fractions[j];
                previous_j = j;
            }
        }
        
        // LinearGradientPaint requires strictly increasing fractions within 0 to 1, so equal
        // stops are nudged apart by 0.0001, downward where they would pass 1.0.
        for (int j = 1; j < count; ++j) {
            if (fractions[j] <= fractions[j-1]) {
                fractions[j] = (float) (fractions[j-1] + 0.0001);
            }
        }
        // Example: [0, 1, 1] becomes [0, 1, 1.0001] above; then the last stop is clamped to 1 and
        // the backward walk sets the middle one to 0.9999.
        if (fractions[count-1] > 1.0f) {
            fractions[count-1] = 1.0f;
            for (int j = count-2; j >= 0 && fractions[j] >= fractions[j+1]; --j) {
                fractions[j] = (float) (fractions[j+1] - 0.0001);
            }
        }
        
        return new BackgroundGradient(angle, fractions, colors);
    }

    /**
     * Folds the angle's bits as Double.hashCode does and adds element-wise array hashes, matching
     * equals, which also compares the arrays element by element.
     */
    @Override
    public int hashCode() {
        long angleBits = Double.doubleToLongBits(angle);
        
        return 
            (int) (angleBits ^ (angleBits >>> 32)) ^ 
            Arrays.hashCode(fractions) ^ 
            Arrays.hashCode(colors);
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof BackgroundGradient)) {
            return false;
        }
        
        BackgroundGradient other = (BackgroundGradient) obj;
        return this.angle == other.angle && 
            Arrays.equals(this.fractions, other.fractions) &&
            Arrays.equals(this.colors, other.colors);
    }
    
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder("BackgroundGradient[angle=");
        buffer.append(angle);
        buffer.append(" (");
        buffer.append(angleToCSSDeg(angle));
        buffer.append("deg)");
        
        buffer.append(", fractions=[");
        
        final int count = colors.length;
        for (int i = 0; i < count; ++i) {
            if (i > 0) {
                buffer.append(',');
            }
            buffer.append(fractions[i]);
        }

        buffer.append("], colors=[");
        
        for (int i = 0; i < count; ++i) {
            if (i > 0) {
                buffer.append(',');
            }
            buffer.append(AWTUtil.toHexString(colors[i]));
        }
        
        buffer.append("]]");
        return buffer.toString();
    }
    
    /**
     * Writes the angle in CSS degrees, then a color and a percentage for every stop, giving 1 +
     * 2*count arguments. fromStyleValue can read the result back with every position given.
     */
    public StyleValue toStyleValue() {
        int count = colors.length;
        StyleValue[] elts = new StyleValue[1 + 2*count];
        
        StyleValue angle = StyleValue.createNumber(angleToCSSDeg(this.angle));
        angle.type = Type.ANGLE_DEG;
        elts[0] = angle;
        
        int j = 1;
        for (int i = 0; i < colors.length; ++i) {
            elts[j++] = StyleValue.createColor(colors[i]);
            elts[j++] = StyleValue.createPercentage(100f * fractions[i]);
        }
        
        return StyleValue.createFunction("linear-gradient", elts);
    }
    
    /**
     * Returns null for an empty size. Otherwise the cached paint is reused when it was built for
     * this size, with -1 matching any value of that dimension.
     */
    @Override
    public Paint getPaint(int w, int h) {
        if (w <= 0 || h <= 0) {
            return null;
        }
        
        if (gradient != null &&
            (gradientW < 0 || gradientW == w) &&
            (gradientH < 0 || gradientH == h)) {
            return gradient;
        }
        
        // Computing gradient start & end points.

        float sx = 0;
        float sy = 0;
        float ex = 0;
        float ey = 0;
        int buildingW = w;
        int buildingH = h;

        // The four axis-aligned angles are matched exactly and run from pixel 0 to w-1 or h-1. The
        // other dimension is marked -1, so resizing it keeps the cached paint.
        if (angle == 0.0) {
            // Left to right.
            sx = 0;
            sy = 0;
            ex = w-1;
            ey = 0;
            buildingH = -1; // Does not depend on h.
        } else if (angle == Math.PI || angle == -Math.PI) {
            // Right to left.
            sx = w-1;
            sy = 0;
            ex = 0;
            ey = 0;
            buildingH = -1; // Does not depend on h.
        } else if (angle == Math.PI/2.0) {
            // Bottom to top.
            sx = 0;
            sy = h-1;
            ex = 0;
            ey = 0;
            buildingW = -1; // Does not depend on w.
        } else if (angle == -Math.PI/2.0) {
            // Top to bottom.
            sx = 0;
            sy = 0;
            ex = 0;
            ey = h-1;
            buildingW = -1; // Does not depend on w.
        } else {
            // Other angles: the gradient line passes through the box centre, and its ends are the
            // projections onto it of the corner the direction leaves from and the corner it heads
            // to. a1 and a2 are those corners relative to the centre in math coordinates (y up),
            // chosen by quadrant. For an angle between 0 and PI/2, pointing up and right, a1 is
            // bottom-left and a2 top-right.
            double a1x;
            double a1y;
            double a2x;
            double a2y;
            
            float hw = w/2.0f;
            float hh = h/2.0f;
            
            if (angle > Math.PI/2.0) {
                a1x = ( hw);
                a1y = (-hh);
                a2x = (-hw);
                a2y = ( hh);
            } else if (angle > 0.0) {
                a1x = (-hw);
                a1y = (-hh);
                a2x = ( hw);
                a2y = ( hh);
            } else if (angle < -Math.PI/2.0) {
                a1x = ( hw);
                a1y = ( hh);
                a2x = (-hw);
                a2y = (-hh);
            } else { // angle < 0.0
                a1x = (-hw);
                a1y = ( hh);
                a2x = ( hw);
                a2y = (-hh);
            }
            
            // Note: y axis points toward the bottom of the screen instead of 
            // toward the top (used in math). This is why the y component of 
            // vectors is inverted.

            double t1a1x =  
                Math. cos(angle) * a1x + Math.sin(angle) * a1y; 
            double t1a2x =  
                Math. cos(angle) * a2x + Math.sin(angle) * a2y; 
            
            // t1 is each corner's dot product with the unit direction (cos, sin); multiplying it
            // back by (cos, sin) gives the projected point in math coordinates, which the next
            // lines shift by the centre and flip to screen y.
            double t2a1x = Math. cos(-angle) * t1a1x;
            double t2a1y = -Math.sin(-angle) * t1a1x;

            double t2a2x = Math. cos(-angle) * t1a2x;
            double t2a2y = -Math.sin(-angle) * t1a2x;

            // End point of the line.
            double ex1 = t2a2x + hw;
            double ey1 = -t2a2y + hh;

            // Start point of the line.
            double sx1 = t2a1x + hw;
            double sy1 = -t2a1y + hh;

            // Example: a 100x100 box at PI/4 has corners (-50,-50) and (50,50), with projections
            // -70.7 and 70.7 along the line. The screen points are (0,100) and (100,0),
            // bottom-left to top-right. Results are rounded to whole pixels.
            sx = (float) Math.rint(sx1);
            sy = (float) Math.rint(sy1);
            ex = (float) Math.rint(ex1);
            ey = (float) Math.rint(ey1);
        }
        
        // Creating gradient.
        
        gradientW = -1;
        // The cache is cleared before building, so a failed or degenerate build leaves no stale
        // paint and the next call tries again.
        gradientH = -1;
        
        gradient = null;
        
        // A width of 1 at angle 0, for example, puts both points at (0,0), which
        // LinearGradientPaint rejects.
        if (sx == ex && sy == ey) {
            // Start and end points must differ.
            return gradient; // null.
        }
        
        // Construction errors, such as fractions that are not strictly increasing, are printed;
        // the method then returns null with the cache left empty.
        try {
            gradient = new LinearGradientPaint(sx, sy, ex, ey, 
                    fractions, colors);
            
            gradientW = buildingW;
            gradientH = buildingH;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return gradient;
    }
}
