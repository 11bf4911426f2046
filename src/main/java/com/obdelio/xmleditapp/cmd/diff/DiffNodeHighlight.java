/*
 * Draws the diff marks around whole nodes in the document view. getSettings maps a one- or
 * two-letter key to one of nine shared Settings, all built together on the first call. Each
 * carries a color, an optional tiling texture made by createTexture, and whether the mark is a
 * "before" mark. paint reads these back from the inherited settings field and handles each group
 * of rectangles the superclass supplies. It either outlines the node, filling it first when there
 * is a texture, or draws only a thickened top-left corner for a before mark; THICK_STROKE, when
 * set, replaces the stroke during painting and the old one is put back after.
 */
package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.guiutil.ImageResource;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.NodeHighlight;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Comparator;

final class DiffNodeHighlight
    extends NodeHighlight implements MarkConstants
{
    // ---------------------------------------------------------------------
    // Settings
    // ---------------------------------------------------------------------

    public static class Settings extends NodeHighlight.Settings
    {
        /**
         * Null when the node is only outlined; only the c-keys (conflicting changes) get a
         * texture, so conflicts stand out from plain changes.
         */
        public final TexturePaint texture;
        /**
         * When true, paint draws only a top-left corner instead of an outline; only the R settings
         * set it.
         */
        public final boolean isBeforeMark;

        public Settings(Color color, TexturePaint texture, boolean isBeforeMark)
        {
            this.color = color;
            this.texture = texture;
            this.isBeforeMark = isBeforeMark;
        }
    }

    private static Settings SETTINGS_aA;
    private static Settings SETTINGS_aD;
    private static Settings SETTINGS_aa;
    private static Settings SETTINGS_ad;
    private static Settings SETTINGS_R;

    private static Settings SETTINGS_cA;
    private static Settings SETTINGS_cD;
    private static Settings SETTINGS_ca;
    private static Settings SETTINGS_cd;

    public static Settings getSettings(String key)
    {
        // All nine settings are created together on the first call, so testing one field is
        // enough; pattern images are loaded only here.
        if (SETTINGS_aA == null) {
            SETTINGS_aA = new Settings(COLOR_A, null, false);
            SETTINGS_aD = new Settings(COLOR_D, null, false);
            SETTINGS_aa = new Settings(COLOR_a, null, false);
            SETTINGS_ad = new Settings(COLOR_d, null, false);

            SETTINGS_R = new Settings(COLOR_R, null, true);

            SETTINGS_cA = new Settings(COLOR_A,
                createTexture("plusPattern.png", COLOR_A), false);
            SETTINGS_cD = new Settings(COLOR_D,
                createTexture("hatchPattern.png", COLOR_D), false);
            SETTINGS_ca = new Settings(COLOR_a,
                createTexture("plusPattern.png", COLOR_a), false);
            SETTINGS_cd = new Settings(COLOR_d,
                createTexture("hatchPattern.png", COLOR_d), false);
        }

        // Any key not listed below leaves this null, and null is returned.
        Settings settings = null;

        if ("aA".equals(key)) {
            // newly inserted node, not in conflict with another removed node.
            settings = SETTINGS_aA;
        } else if ("aD".equals(key)) {
            // removed node, not in conflict with another inserted node.
            settings = SETTINGS_aD;
        } else if ("aa".equals(key)) {
            // attribute, not in conflict with another removed attribute.
            settings = SETTINGS_aa;
        } else if ("ad".equals(key)) {
            // removed attribute, not in conflict with another inserted
            // attribute.
            settings = SETTINGS_ad;
        } else if ("R".equals(key)) {
            // R is the one before mark: it is drawn as a corner, never outlined or filled.
            settings = SETTINGS_R;
        } else if ("cA".equals(key)) {
            // newly inserted node, in conflict with another removed node.
            settings = SETTINGS_cA;
        } else if ("cD".equals(key)) {
            // removed node, in conflict with another inserted node.
            settings = SETTINGS_cD;
        } else if ("ca".equals(key)) {
            // attribute, in conflict with another removed attribute.
            settings = SETTINGS_ca;
        } else if ("cd".equals(key)) {
            // removed attribute, in conflict with another inserted attribute.
            settings = SETTINGS_cd;
        }

        return settings;
    }

    /**
     * Loads the named pattern image colored with color and copies it into an ARGB image. The
     * anchor rectangle has the image's own size at the origin, so the pattern tiles at its natural
     * size aligned to user-space (0,0) rather than to each node.
     */
    private static TexturePaint createTexture(String name, Color color)
    {
        BufferedImage image = ImageResource.get(DiffNodeHighlight.class,
                                                name, color, null);
        int width = ImageResource.getImageWidth(image);
        int height = ImageResource.getImageHeight(image);

        BufferedImage bi = new BufferedImage(width, height,
                                             BufferedImage.TYPE_INT_ARGB);
        Graphics g = bi.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();

        Rectangle2D rect = new Rectangle2D.Double(0, 0, width, height);
        return new TexturePaint(bi, rect);
    }

    // ---------------------------------------------------------------------
    // DiffNodeHighlight
    // ---------------------------------------------------------------------

    public DiffNodeHighlight(DocumentView docView, NodeMark mark,
                             Settings settings)
    {
        super(docView, mark, null, settings);
    }

    public boolean isPrintable()
    {
        return true;
    }

    public void paint(Graphics graphics)
    {
        // Nothing is drawn while the view hides marks.
        if (!docView.isShowingMarks()) {
            return;
        }

        Graphics2D g2 = (Graphics2D) graphics;

        // stroke0 keeps the caller's stroke so it can be restored at the end; it is only read when
        // THICK_STROKE is set.
        Stroke stroke0 = null;
        if (THICK_STROKE != null) {
            stroke0 = g2.getStroke();
            g2.setStroke(THICK_STROKE);
        }

        g2.setColor(settings.color);

        TexturePaint texture = ((Settings) settings).texture;
        boolean isBeforeMark = ((Settings) settings).isBeforeMark;

        for (Rectangle[] rectList : rectLists) {
            Rectangle rect;
            // A node laid out as a single box is drawn with rectangle calls; several boxes are
            // joined into one outline polygon below.
            if (rectList.length == 1) {
                rect = rectList[0];
                if (isBeforeMark) {
                    drawTopLeftCorner(g2, rect);
                } else {
                    if (texture != null) {
                        Paint paint0 = g2.getPaint();
                        g2.setPaint(texture);
                        // The fill comes before the outline so the outline stays on top of the
                        // texture.
                        g2.fillRect(rect.x, rect.y, rect.width, rect.height);
                        g2.setPaint(paint0);
                    }
                    // Width and height are reduced by 1 because drawRect covers width+1 by
                    // height+1 pixels; a 20x10 rectangle at (0,0) is outlined from (0,0) to
                    // (19,9), inside its bounds.
                    g2.drawRect(rect.x, rect.y, rect.width - 1, rect.height - 1);
                }
            } else {
                if (isBeforeMark) {
                    // Sorting by y then x puts the topmost, leftmost box first, which is where the
                    // corner goes; the sort reorders the inherited array in place.
                    Arrays.sort(rectList, RECTANGLE_COMPARE);
                    drawTopLeftCorner(g2, rectList[0]);
                } else {
                    // envelope.compute fills the shared points buffer with one outline around all
                    // boxes, read right after by the fill and draw calls.
                    envelope.compute(rectList, rectList.length, points);
                    if (texture != null) {
                        Paint paint0 = g2.getPaint();
                        g2.setPaint(texture);
                        g2.fillPolygon(points.x, points.y, points.count);
                        g2.setPaint(paint0);
                    }
                    g2.drawPolygon(points.x, points.y, points.count);
                }
            }
        }

        if (THICK_STROKE != null) {
            g2.setStroke(stroke0);
        }
    }

    /**
     * Draws the top and left edges of rect. The edges are one line for boxes under 6 pixels in
     * either dimension, two for 6 to 8 and three for 9 and more. Each extra line starts one pixel
     * further inward on both axes but ends at the same far edge. For a 10x10 box at (0,0), the
     * lines start at (0,0), (1,1) and (2,2) and all run to x=9 or y=9.
     */
    private static void drawTopLeftCorner(Graphics2D g2, Rectangle rect)
    {
        int width = rect.width;
        int height = rect.height;

        int x0 = rect.x;
        int x1 = rect.x + width - 1;
        int y0 = rect.y;
        int y1 = rect.y + height - 1;

        g2.drawLine(x0, y0, x1, y0);
        g2.drawLine(x0, y0, x0, y1);

        if (width >= 6 && height >= 6) {
            ++x0;
            ++y0;
            g2.drawLine(x0, y0, x1, y0);
            g2.drawLine(x0, y0, x0, y1);

            if (width >= 9 && height >= 9) {
                ++x0;
                ++y0;
                g2.drawLine(x0, y0, x1, y0);
                g2.drawLine(x0, y0, x0, y1);
            }
        }
    }

    /**
     * Orders rectangles by y, then by x, so after sorting the first is the top one and, on ties,
     * the leftmost.
     */
    private static class RectangleCompare implements Comparator<Rectangle>
    {
        public int compare(Rectangle r0, Rectangle r1)
        {
            int ret = r0.y - r1.y;
            if (ret == 0) {
                ret = r0.x - r1.x;
            }
            return ret;
        }
    }

    private static RectangleCompare RECTANGLE_COMPARE =
        new RectangleCompare();
}
