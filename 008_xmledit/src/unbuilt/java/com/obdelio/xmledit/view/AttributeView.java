/*
 * Lays out and paints an element's attributes as a two-column name/value table. The table sits
 * right of a gutter as wide as the collapse bitmap plus five pixels, and below either an outline
 * or an arc. layout sizes the gadget from layoutContent plus gutter and margins. paint draws the
 * outline or arc, then paintContent rebuilds the rows, sorts them by name and clips them to the
 * width that layout set. Both passes measure the formatted name and the truncated value with
 * settings.font, so their widths agree.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.PaintUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;

public class AttributeView extends Gadget implements ElementViewPart
{
    /**
     * A null backgroundColor, borderColor or contentBackgroundColor makes paint skip that fill or
     * border.
     */
    public static class Settings extends ViewSettings 
    {
        public int margin;

        public Color borderColor;
        public int pad;
        public Color contentBackgroundColor;
        
        public Settings() 
        {
            backgroundColor = null;
            textColor = Color.black;
            arcColor = Color.gray;
            font = new Font("SansSerif", Font.PLAIN, 10);
            icon = null;
            label = null;
            autoLabel = false;

            margin = 2;

            borderColor = Color.blue;
            pad = 1;
            contentBackgroundColor = new Color(192,192,255);
        }
    }

    private Element element;
    private Settings settings;

    public AttributeView(Element element, Settings settings)
    {
        this.element = element;
        this.settings = settings;
    }

    public NodeView getView()
    {
        return getElementView();
    }
    
    public ElementView getElementView()
    {
        // The cast throws ClassCastException if the parent is not an ElementView.
        return (ElementView) (parent);
    }

    /**
     * layoutContent leaves the table size in width and height, which are then grown in place. For
     * example, a 100-pixel table with margin 2 yields collapseBitmapWidth + 5 + 104.
     */
    public void layout(int constraintWidth, int constraintHeight, boolean mustSetSize)
    {
        layoutContent();

        // width/height = contentWidth/Height + padding of attribute border
        width = TreeViewFactory.Settings.collapseBitmapWidth + 5 + 
                width + 2 * settings.margin;
        
        if (Outline.hasOutline(settings)) {
            Dimension outlineSize = Outline.computeSize(this, settings, element);
            width = Math.max(outlineSize.width, width);
            height = height + outlineSize.height + 2 * settings.margin;
        } else {
            // paint uses this same halfBitmap as the table's top offset, so the two passes stay in
            // step: halfBitmap above the table and margin below it.
            int halfBitmap = TreeViewFactory.Settings.collapseBitmapHeight / 2;
            halfBitmap = Math.max(halfBitmap, settings.margin);
            height = height + halfBitmap + settings.margin;
        }

        // A constraint of zero or less means unconstrained. Height is never clipped, and
        // paintContent clips the table to the narrowed width.
        if ((constraintWidth > 0) && (width > constraintWidth)) {
            width = constraintWidth;
        }
    }

    /**
     * With no attributes the size is a 1x1 placeholder and paint draws no table. Otherwise, with
     * two attributes, lineHeight 12 and pad 1, height = 1 + 2*(1+12+1+1) = 31.
     */
    private void layoutContent()
    {
        final int attributeCount = element.getAttributeCount();
        if (attributeCount == 0) {
            height = width = 1;
            return;
        }

        final FontMetrics fm = getFontMetrics(settings.font);
        final int lineHeight = fm.getAscent() + fm.getDescent();

        int maxNameWidth = 0;
        int maxValueWidth = 0;
        Attribute attr;
        int w;

        Enumeration attrEnum = element.getAttributes();
        while (attrEnum.hasMoreElements()) {
            attr = (Attribute) attrEnum.nextElement();

            // name column
            w = fm.stringWidth(attr.name.format(true, element));
            if (w > maxNameWidth) {
                maxNameWidth = w;
            }
    
            // value column
            w = fm.stringWidth(truncate(attr.value));
            if (w > maxValueWidth) {
                maxValueWidth = w;
            }
        }

        // border + pad + name + pad + border + pad + value + pad + border
        width = 1 + settings.pad + 
                    maxNameWidth + 
                settings.pad + 
                1 +
                settings.pad +
                    maxValueWidth + 
                settings.pad +
                1;
    
        // border + attrCount * (pad + lineHeight + pad + border)
        height = 1 + attributeCount * (settings.pad + lineHeight + settings.pad + 1);
    }

    /**
     * Values longer than 1024 chars keep their first 1020 and gain " ...", so the result is
     * exactly 1024 chars. A 1500-char value therefore becomes 1024 chars.
     */
    private static final String truncate(String value)
    {
        if (value.length() <= 1024) {
            return value;
        } else {
            return new StringBuffer().append(value.substring(0, 1020)).append(" ...").toString();
        }
    }

    public void paint(Graphics g)
    {
        if (settings.backgroundColor != null) {
            g.setColor(settings.backgroundColor);
            g.fillRect(0, 0, width, height);
        }
        
        int contentX;
        int contentY;
        int halfBitmap;

        // Same left offset as the gutter and margin that layout added to the width.
        contentX = TreeViewFactory.Settings.collapseBitmapWidth + 5 + settings.margin;
            
        if (Outline.hasOutline(settings)) {
            // paintOutline returns the y just below the outline; the margin then separates the
            // table from it, as layout allowed for.
            contentY = Outline.paintOutline(this, settings, element, g);
            contentY = contentY + settings.margin;
        } else {
            halfBitmap = TreeViewFactory.Settings.collapseBitmapHeight / 2;
            halfBitmap = Math.max(halfBitmap, settings.margin);
            
            Outline.paintArc(this, settings, element, 2 * halfBitmap, g);

            contentY = halfBitmap;
        }

        final int attributeCount = element.getAttributeCount();
        // The outline or arc is still painted when there are no attributes; only the table is
        // skipped.
        if (attributeCount == 0) {
            return;
        }
        
        paintContent(g, attributeCount, contentX, contentY);
    }

    /**
     * Widths are measured again here instead of being kept from layout. The table array is sized
     * by getAttributeCount, so the enumeration must yield exactly that many attributes.
     */
    private void paintContent(Graphics g, int attributeCount, int contentX, int contentY)
    {
        final int pad = settings.pad;
        Graphics g2;
    
        PaintUtil.configureTextRendering(g);
        g.setFont(settings.font);
        final FontMetrics fm = g.getFontMetrics(settings.font);
        final int ascent = fm.getAscent();
        final int lineHeight = ascent + fm.getDescent();
        // pad + lineHeight + pad + border
        final int dy = pad + lineHeight + pad + 1;

        // Collect attr names and values
    
        int maxNameWidth = 0;
        int maxValueWidth = 0;
        Attribute attr;
        int w;
    
        String[][] table = new String[attributeCount][];
        int row = 0;
        Enumeration attrEnum = element.getAttributes();
        while (attrEnum.hasMoreElements()) {
            attr = (Attribute) attrEnum.nextElement();
    
            String[] rowValues = new String[2];
            rowValues[0] = attr.name.format(true, element);
            rowValues[1] = truncate(attr.value);
            table[row++] = rowValues;

            // name column
            w = fm.stringWidth(rowValues[0]);
            if (w > maxNameWidth) {
                maxNameWidth = w;
            }
    
            // value column
            w = fm.stringWidth(rowValues[1]);
            if (w > maxValueWidth) {
                maxValueWidth = w;
            }
        }

        if (attributeCount > 1) {
            // Rows are ordered by formatted name with String.compareTo, which is case-sensitive,
            // so "Z" sorts before "a".
            Arrays.sort(table, 0, attributeCount, attributeCompare);
        }

        // border + pad + name + pad + border + pad + value + pad + border
        int cx = 1 + pad + maxNameWidth + pad + 1 + pad + maxValueWidth + pad + 1;
    
        // border + attrCount * (pad + lineHeight + pad + border)
        int cy = 1 + attributeCount * (pad + lineHeight + pad + 1);
    
        // Clip the table to the width of this view.
        if ((contentX + cx + settings.margin) > width) {
            // The table may not extend past the right margin; its width never drops below 1.
            cx = width - contentX - settings.margin;
            if (cx <= 0) {
                cx = 1;
            }
            
            // border + pad + name + pad + border + pad + border
            if (cx < (1 + pad + maxNameWidth + pad + 1 + pad + 1 + pad + 1)) {
                // value column erased
                maxNameWidth = cx - (4*pad + 4);
                // When even an empty value column cannot fit, the name column takes all the width
                // and the values get no room. With pad 1 and cx 50, maxNameWidth becomes 50 - 8 =
                // 42.
                if (maxNameWidth <= 0) {
                    maxNameWidth = 1;
                }
            }
        }
        
        if (settings.contentBackgroundColor != null) {
            g.setColor(settings.contentBackgroundColor);
            g.fillRect(contentX, contentY, cx, cy);
        }

        if (settings.borderColor != null) {
            g.setColor(settings.borderColor);

            // Horizontal lines
            
            g.drawRect(contentX, contentY, cx-1, cy-1);
            // Row separators are drawn at dy, 2*dy, ... n*dy. Because cy = 1 + n*dy, the last
            // separator falls on the rectangle's bottom edge.
            int endX = contentX + cx - 1;
            int y = contentY + dy;
            for (int i = 0; i < attributeCount; ++i) {
                g.drawLine(contentX, y, endX, y);
                
                y += dy;
            }
            
            // Vertical line
            int x = contentX + 1 + pad + maxNameWidth + pad + 1;
            // Column separator, placed after left border, pad, name width and pad.
            g.drawLine(x, contentY, x, contentY + cy-1);
        }

        // Paint name of each attribute
        
        g2 = g.create(contentX + 1 + pad, contentY + 1 + pad,
                      maxNameWidth, cy - 2 - 2*pad);
        // g2 is clipped to the name column, so long names are cut at maxNameWidth. Each baseline
        // starts at ascent and steps by dy.
        g2.setColor(settings.textColor);
        int y = ascent;
        for (int i = 0; i < attributeCount; ++i) {
            g2.drawString(table[i][0], 0, y);
            y += dy;
        }
        // Each child Graphics is disposed before the next is created from g.
        g2.dispose();
        
        // Paint value of each attribute
        
        int valueX = 1 + pad + maxNameWidth + pad + 1 + pad;
        
        // The value column is clipped to what remains of cx inside the right pad.
        g2 = g.create(contentX + valueX, contentY + 1 + pad, 
                      cx - valueX - pad, cy-2 - 2*pad);
        g2.setColor(settings.textColor);
        y = ascent;
        for (int i = 0; i < attributeCount; ++i) {
            g2.drawString(table[i][1], 0, y);
            y += dy;
        }
        g2.dispose();
    }

    /**
     * Compares rows by column 0, the formatted name; both arguments must be String[].
     */
    private static class AttributeCompare implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            return ((String[]) o1)[0].compareTo(((String[]) o2)[0]);
        }
    }

    /**
     * One shared instance serves all sorts, since the comparator holds no state.
     */
    private static AttributeCompare attributeCompare = new AttributeCompare();    
}
