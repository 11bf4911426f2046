/*
 * Lays out and paints an element's attributes as a two-column table of names and values. The table
 * is indented past the tree's collapse-icon column and sits either below an outline row or beside
 * a bare tree arc. layout first sizes the bare table through layoutContent, then adds the indent,
 * the margins and any outline, and clips the result to the available width. paint measures again
 * from its own Graphics, sorts the rows by formatted name, and narrows the table and its name
 * column when the laid-out width is too small. Both passes truncate long values the same way, so
 * they measure the same strings.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.PaintUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Draw the table describing the attributes of the specified element.
 */
public class AttributeView extends Gadget implements ElementViewPart
{
    //////////////////////////////////////////////////////////////////////
    // Static nested types.
    //////////////////////////////////////////////////////////////////////

    public static class Settings extends ViewSettings
    {
        /**
         * Pixel gap around the table: added after the indent, on each side horizontally, and
         * between the outline row and the table.
         */
        public int margin;

        /**
         * Colour of the table frame and its row and column rules; null skips all of them and
         * leaves only the fill.
         */
        public Color borderColor;
        /**
         * Space between each cell's text and the rules around it, applied on every side of the
         * text.
         */
        public int pad;
        /**
         * Fill behind the whole table; null leaves the table unfilled.
         */
        public Color contentBackgroundColor;

        /**
         * With no icon, no label and autoLabel false, hasOutline is false by default, so only the
         * arc is drawn beside the table.
         */
        public Settings()
        {
            this.backgroundColor = null;
            this.textColor = Color.black;
            this.arcColor = Color.gray;
            this.font = new Font("SansSerif", Font.PLAIN, 10);
            this.icon = null;
            this.label = null;
            this.autoLabel = false;

            this.margin = 2;

            this.borderColor = Color.blue;
            this.pad = 1;
            this.contentBackgroundColor = new Color(0xC0C0FF);
        }
    }

    private static class AttributeCompare implements Comparator<String[]>
    {
        /**
         * Rows are {formatted name, value} pairs. String.compareTo orders them case-sensitively by
         * UTF-16 code units, and Arrays.sort on objects is stable, so rows with equal names keep
         * their iteration order.
         */
        public int compare(String[] attribute1, String[] attribute2) {
            // Compare attribute names only.
            return attribute1[0].compareTo(attribute2[0]);
        }
    }

    //////////////////////////////////////////////////////////////////////
    // Dynamic data.
    //////////////////////////////////////////////////////////////////////

    private Element element;
    /**
     * Read on every layout and paint rather than copied, so changes to its fields show at the next
     * pass.
     */
    private Settings settings;

    //////////////////////////////////////////////////////////////////////
    // Static data.
    //////////////////////////////////////////////////////////////////////

    // Attribute are sorted by name.
    private static AttributeCompare attributeCompare =
        new AttributeCompare();

    //////////////////////////////////////////////////////////////////////
    // Constructor.
    //////////////////////////////////////////////////////////////////////

    public AttributeView(Element element, Settings settings)
    {
        this.element = element;
        this.settings = settings;
    }

    //////////////////////////////////////////////////////////////////////
    // ElementViewPart implementation.
    //////////////////////////////////////////////////////////////////////

    public NodeView getView() {
        return getElementView();
    }

    public ElementView getElementView() {
        // Throws ClassCastException if the parent is not an ElementView; a null parent yields
        // null.
        return (ElementView) this.parent;
    }

    //////////////////////////////////////////////////////////////////////
    // Gadget overrides.
    //////////////////////////////////////////////////////////////////////

    public void layout(int availableWidth, int availableHeight, boolean refresh)
    {
        // layoutContent leaves the bare table size in width and height, and the lines below grow
        // those values in place, so it must run first.
        layoutContent();

        // Adds the same indent paint uses (collapse icon plus 5) and a margin on each side. For
        // example, a 60-pixel table with margin 2 and a collapse-icon width of 10 gives 10+5+60+4
        // = 79.
        this.width = TreeViewSettings.collapseIconWidth +
            5 + this.width + 2 * settings.margin;

        // With an outline, the row sits above the table with a margin on both sides vertically,
        // and the width is the wider of the outline row and the indented table.
        if (Outline.hasOutline(settings)) {
            Dimension d =
                Outline.computeSize(this, settings, element);

            this.width = Math.max(d.width, this.width);
            this.height = d.height + this.height + 2 * settings.margin;
        } else {
            // Without an outline, the top space equals paint's top offset: the larger of half the
            // collapse-icon height and the margin. This makes the arc's horizontal stroke meet the
            // table's top edge.
            this.height = Math.max(
                TreeViewSettings.collapseIconHeight/2,
                settings.margin) + this.height + settings.margin;
        }

        // A non-positive available width means no limit; otherwise the width is clipped here and
        // paintContent narrows the table to fit.
        if (availableWidth > 0 && this.width > availableWidth) {
            this.width = availableWidth;
        }
    }

    private void layoutContent()
    {
        int nattrs = element.getAttributeCount();
        // With no attributes the table shrinks to a 1x1 placeholder, and paint stops after drawing
        // the outline or arc.
        if (nattrs == 0) {
            this.height = 1;
            this.width = 1;
            return;
        }

        FontMetrics fm = getFontMetrics(settings.font);
        // Line height is ascent plus descent, with no leading, the same as in paintContent.
        int lineHeight = fm.getAscent() + fm.getDescent();

        int maxName = 0;
        int maxValue = 0;

        Iterator iter = element.getAttributes();
        while (iter.hasNext()) {
            Attribute a = (Attribute) iter.next();

            // Measured in the same formatted form that paint draws, so the column widths agree
            // between layout and paint.
            int w = fm.stringWidth(a.name.format(true, element));
            if (w > maxName) {
                maxName = w;
            }

            w = fm.stringWidth(truncate(a.value));
            if (w > maxValue) {
                maxValue = w;
            }
        }

        // Three 1-pixel rules (left, divider and right) plus padded name and value columns. For
        // example, with pad 1, names 30 wide and values 50 wide: 1+1+30+1+1+1+50+1+1 = 87.
        this.width = (1 +
                      settings.pad + maxName + settings.pad +
                      1 +
                      settings.pad + maxValue + settings.pad +
                      1);

        // The top rule plus, for each row, padded text and a 1-pixel bottom rule. For example,
        // with 3 rows, pad 1 and line height 12: 1 + 3*(1+12+1+1) = 46.
        this.height = 1 + (nattrs*(settings.pad + lineHeight + settings.pad +
                                   1));
    }

    private static final String truncate(String value)
    {
        // Up to 1024 characters are kept whole. Longer values keep their first 1020 characters
        // plus " ...", exactly 1024 in all. A null value throws NullPointerException.
        if (value.length() <= 1024) {
            return value;
        } else {
            return value.substring(0, 1020) + " ...";
        }
    }

    public void paint(Graphics g)
    {
        if (settings.backgroundColor != null) {
            g.setColor(settings.backgroundColor);
            g.fillRect(0, 0, this.width, this.height);
        }

        int left = TreeViewSettings.collapseIconWidth + 5 +
            settings.margin;
        int top;

        if (Outline.hasOutline(settings)) {
            // paintOutline returns the outline row's height, and the table starts one margin below
            // it.
            top = Outline.paintOutline(this, settings, element, g) +
                settings.margin;
        } else {
            top = Math.max(TreeViewSettings.collapseIconHeight/2,
                           settings.margin);
            // An arc height of 2*top puts its centre, and so its horizontal stroke, at y = top,
            // the table's top edge.
            Outline.paintArc(this, settings, element, 2 * top, g);
        }


        int nattrs = element.getAttributeCount();
        if (nattrs == 0) {
            return;
        }

        paintContent(g, nattrs, left, top);
    }

    /**
     * Recomputes every measurement from the Graphics font metrics instead of reusing layout's
     * numbers, then fits the table into the current width.
     */
    private void paintContent(Graphics g, int nattrs, int left, int top)
    {
        int pad = settings.pad;
        PaintUtil.configureTextRendering(g);
        g.setFont(settings.font);

        FontMetrics fm = g.getFontMetrics(settings.font);
        int baseline = fm.getAscent();
        int lineHeight = baseline + fm.getDescent();

        int verticalPad = pad;
        // rowHeight includes the row's bottom rule, so rule positions and text baselines both step
        // by it.
        int rowHeight = 1 + verticalPad + lineHeight + verticalPad;

        int maxName = 0;
        int maxValue = 0;
        String[][] attributes = new String[nattrs][];

        Iterator iter = element.getAttributes();
        int attrIdx = 0;
        while (iter.hasNext()) {
            Attribute a = (Attribute) iter.next();
            String[] attribute = new String[] {
                a.name.format(true, element), truncate(a.value)
            };
            // Fills the array by position, so the iterator is expected to return exactly the
            // nattrs attributes counted above.
            attributes[attrIdx++] = attribute;

            int w = fm.stringWidth(attribute[0]);
            if (w > maxName) {
                maxName = w;
            }

            w = fm.stringWidth(attribute[1]);
            if (w > maxValue) {
                maxValue = w;
            }
        }

        if (nattrs > 1) {
            // Only this local display array is reordered; the element's attributes stay as they
            // are.
            Arrays.sort(attributes, 0, nattrs, attributeCompare);
        }

        int tableWidth = (1 +
                          pad + maxName + pad +
                          1 +
                          pad + maxValue + pad +
                          1);
        int tableHeight = 1 + (nattrs*(verticalPad + lineHeight + verticalPad +
                                       1));

        // When the table overflows the gadget, for example after layout clipped the width, it is
        // narrowed to the room right of left, never below 1 pixel.
        if (left + tableWidth + settings.margin > this.width) {
            tableWidth = this.width - left - settings.margin;

            if (tableWidth <= 0) {
                tableWidth = 1;
            }

            // The test is whether a 1-pixel value column still fits beside the full names. If not,
            // the name column shrinks to the width minus four pads and four pixels, leaving a
            // 1-pixel value column. For example, width 30 and pad 1 give maxName 22, with a
            // minimum of 1.
            if (tableWidth < 1+pad+maxName+pad+1+pad+1+pad+1) {
                maxName = (tableWidth-4*pad-4);
                if (maxName <= 0) {
                    maxName = 1;
                }
            }
        }

        if (settings.contentBackgroundColor != null)
        {
            g.setColor(settings.contentBackgroundColor);
            g.fillRect(left, top, tableWidth, tableHeight);
        }

        if (settings.borderColor != null)
        {
            g.setColor(settings.borderColor);
            // Border.
            g.drawRect(left, top, tableWidth-1, tableHeight-1);
            // Horizontal lines.
            int right = left + tableWidth-1;
            // Starts one row below the top and draws one rule per row. The last rule lands on the
            // bottom border, because tableHeight-1 equals nattrs*rowHeight.
            int y = top + rowHeight;

            for (int i = 0; i < nattrs; ++i) {
                g.drawLine(left, y, right, y);
                y += rowHeight;
            }

            // Vertical line between attribute names and values.
            int x = left + 1+pad+maxName+pad+1;
            // The divider sits just right of the padded name column, using maxName as narrowed
            // above.
            g.drawLine(x, top, x, top + tableHeight-1);
        }

        Graphics gg;

        // Graphics.create both translates and clips, so long names are cut at the divider instead
        // of running into the values.
        gg = g.create(left + 1 + pad,
                      top + 1 + verticalPad,
                      maxName, tableHeight-2-2*verticalPad);
        gg.setColor(settings.textColor);

        // Coordinates are relative to the clip origin, one rule and one pad inside the table, so
        // the first baseline is just the ascent.
        int y = baseline;
        for (int i = 0; i < nattrs; ++i) {
            gg.drawString(attributes[i][0], 0, y);
            y += rowHeight;
        }

        // Releases the child Graphics before the value column creates its own.
        gg.dispose();

        // Offset of the value text from the table's left: the rule, the padded name column, the
        // divider and one pad.
        int x = 1 + pad+maxName+pad+1 + pad;
        gg = g.create(left + x,
                      top + 1 + verticalPad,
                      tableWidth - x - pad, tableHeight-2-2*verticalPad);
        gg.setColor(settings.textColor);

        y = baseline;
        for (int i = 0; i < nattrs; ++i) {
            gg.drawString(attributes[i][1], 0, y);
            y += rowHeight;
        }

        gg.dispose();
    }
}
