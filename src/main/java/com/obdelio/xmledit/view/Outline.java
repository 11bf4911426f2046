/*
 * Sizes and paints a tree row for a document node: a connector arc at the left, then an optional
 * icon, a fixed label and an automatic label describing the node. The static helpers take the
 * measuring gadget, the settings and the node as arguments, which lets AttributeView draw the same
 * row above its table. Subclasses supply the node through getNode, and layout and paint hand off
 * to computeSize and paintOutline. Both helpers put parts in the same order with an 'x'-width gap
 * before each, so the laid-out width matches what is painted.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.PaintUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * Draw an arc to the left of the document node and display either the
 * automatic label or the user-defined label (when specified).
 */
public abstract class Outline extends Gadget
{
    //////////////////////////////////////////////////////////////////////
    // Static nested types.
    //////////////////////////////////////////////////////////////////////

    public static class Settings extends ViewSettings
    {
        /**
         * Only the automatic label is on by default, which makes hasOutline true.
         */
        public Settings()
        {
            this.backgroundColor = null;
            this.textColor = Color.black;
            this.arcColor = Color.gray;
            this.font = new Font("SansSerif", Font.PLAIN, 10);
            this.icon = null;
            this.label = null;
            this.autoLabel = true;
        }
    }

    //////////////////////////////////////////////////////////////////////
    // Dynamic data.
    //////////////////////////////////////////////////////////////////////

    protected Settings settings;

    //////////////////////////////////////////////////////////////////////
    // Static data.
    //////////////////////////////////////////////////////////////////////

    private static String attributeLabel = " " + Msg.msg("O.attribute");
    /**
     * Label texts are fetched from Msg once, when the class loads. The attribute labels begin with
     * a space to follow the count, and the processing-instruction label ends with one to precede
     * the target.
     */
    private static String attributesLabel = " " + Msg.msg("O.attributes");
    private static String textLabel = Msg.msg("O.text");
    private static String commentLabel = Msg.msg("O.comment");
    private static String processingInstructionLabel =
        Msg.msg("O.processingInstruction") + " ";

    /**
     * Longest text auto label, in characters, counting the "..." suffix added to longer text.
     */
    protected static final int TEXT_AUTO_LABEL_MAX_LENGTH = 18;

    //////////////////////////////////////////////////////////////////////
    // Constructor.
    //////////////////////////////////////////////////////////////////////

    protected Outline(Settings settings)
    {
        this.settings = settings;
    }

    //////////////////////////////////////////////////////////////////////
    // Public accessors.
    //////////////////////////////////////////////////////////////////////

    public Settings getSettings() {
        return settings;
    }

    //////////////////////////////////////////////////////////////////////
    //
    //////////////////////////////////////////////////////////////////////

    protected abstract Node getNode();

    //////////////////////////////////////////////////////////////////////
    // Gadget overrides.
    //////////////////////////////////////////////////////////////////////

    public void layout(int availableWidth, int availableHeight, boolean refresh)
    {
        // The available size is ignored; the size depends only on the settings, the fonts and the
        // node.
        Dimension d = computeSize(this, settings, getNode());

        this.width = d.width;
        this.height = d.height;
    }

    public static final boolean hasOutline(ViewSettings settings)
    {
        // True when anything would be drawn beside the arc; callers use false to draw only the
        // arc.
        return (settings.icon != null ||
                settings.label != null ||
                settings.autoLabel);
    }

    public static final Dimension computeSize(
        Gadget g, ViewSettings settings, Node node)
    {
        Dimension d = new Dimension();
        computeSize(g, settings, node, d);
        return d;
    }

    public static final void computeSize(
        Gadget g, ViewSettings settings, Node node, Dimension d)
    {
        FontMetrics fm = g.getFontMetrics(settings.font);
        int lineHeight = fm.getAscent() + fm.getDescent();
        // w1, the width of 'x', is the gap placed before each part and once more after the last.
        int w1 = fm.charWidth('x');

        // Starts past the arc column and a 5-pixel gap, and is never shorter than the collapse
        // icon.
        int width = TreeViewSettings.collapseIconWidth + 5;
        int height = TreeViewSettings.collapseIconHeight;

        if (settings.icon != null) {
            width += (w1 + settings.icon.getWidth(null));
            height = Math.max(height, settings.icon.getHeight(null));
        }

        if (settings.label != null) {
            width += (w1 + fm.stringWidth(settings.label));
            height = Math.max(height, lineHeight);
        }

        if (settings.autoLabel) {
            if (node instanceof Text) {
                // Text gets a fixed slot 20 'x'-widths wide instead of measuring its label; every
                // other node type measures its actual label.
                width += (w1 + 20*w1);
            } else {
                width += (w1 + fm.stringWidth(getAutoLabel(node)));
            }
            height = Math.max(height, lineHeight);
        }

        width += w1;

        d.width = width;
        d.height = height;
    }

    public static final String getAutoLabel(Node node)
    {
        switch (node.getType())
        {
        case ELEMENT: {
            Element element = (Element) node;
            int nattrs = element.getAttributeCount();

            // Zero or one attribute uses the singular label and more use the plural. For example,
            // 0 gives "0" + attributeLabel and 3 gives "3" + attributesLabel.
            return ((nattrs > 1) ?
                    Integer.toString(nattrs) + attributesLabel :
                    Integer.toString(nattrs) + attributeLabel);
        }

        case TEXT: {
            Text text = (Text) node;
            char[] ch = text.getTextChars();
            StringBuilder buf = new StringBuilder();

            // Text of up to 18 characters is compressed whole. Longer text compresses only its
            // first 15 characters and then adds "...", so the label never exceeds 18 characters.
            if (ch.length <= TEXT_AUTO_LABEL_MAX_LENGTH) {
                compressWhiteSpace(ch, ch.length, buf);
            } else {
                compressWhiteSpace(ch, TEXT_AUTO_LABEL_MAX_LENGTH-3, buf);
                buf.append("...");
            }

            return buf.toString();
        }

        case COMMENT:
            return commentLabel;

        case PROCESSING_INSTRUCTION: {
            ProcessingInstruction pi = (ProcessingInstruction) node;
            return (processingInstructionLabel + pi.getTarget());
        }

        default:
            // Any other node type gets a fixed placeholder label.
            return "???";
        }
    }

    // Replaces tabs and newlines by spaces and collapses runs of spaces.
    private static final void compressWhiteSpace(
        char[] ch, int len, StringBuilder buf)
    {
        // lastChar starts as a non-space, so a leading whitespace run still becomes one space
        // rather than being dropped.
        char lastChar = '?';
        char c;

        for (int i = 0; i < len; ++i) {
            c = ch[i];

            switch (c)
            {
            case '\t':
            case '\n':
            case '\r':
                c = ' ';
                break;
            }

            // Only the first space of a run is kept. For example, "a\t \nb" becomes "a b".
            if (c == ' ') {
                if (lastChar != ' ') {
                    buf.append(c);
                    lastChar = c;
                }
            } else {
                buf.append(c);
                lastChar = c;
            }
        }
    }

    public void paint(Graphics g)
    {
        if (settings.backgroundColor != null) {
            g.setColor(settings.backgroundColor);
            g.fillRect(0, 0, this.width, this.height);
        }

        // The returned row height is not needed here, since layout already sized the gadget.
        paintOutline(this, settings, getNode(), g);
    }

    public static final int paintOutline(
        Gadget g, ViewSettings settings, Node node, Graphics gg)
    {
        PaintUtil.configureTextRendering(gg);

        FontMetrics fm = gg.getFontMetrics(settings.font);
        int baseline = fm.getAscent();
        int lineHeight = baseline + fm.getDescent();
        int w1 = fm.charWidth('x');

        // Row height follows the same rules as computeSize, so the arc and the text centre on the
        // laid-out row.
        int height = TreeViewSettings.collapseIconHeight;

        if (settings.icon != null) {
            height = Math.max(height, settings.icon.getHeight(null));
        }

        if (settings.label != null) {
            height = Math.max(height, lineHeight);
        }

        if (settings.autoLabel) {
            height = Math.max(height, lineHeight);
        }

        // The arc is drawn first, so the icon and text paint over it.
        paintArc(g, settings, node, height, gg);

        // Matches computeSize's starting width plus the first gap.
        int left = TreeViewSettings.collapseIconWidth + 5 + w1;
        int top = height/2;
        int x = left;
        int y;

        if (settings.icon != null) {
            gg.drawImage(settings.icon, x,
                         top - settings.icon.getHeight(null)/2, null);
            x += settings.icon.getWidth(null) + w1;
        }

        gg.setColor(settings.textColor);
        gg.setFont(settings.font);

        // Centres the text line on the row. For example, height 16, line height 12 and ascent 9
        // give 8-6+9 = 11.
        y = (top - lineHeight/2) + baseline;

        if (settings.label != null) {
            gg.drawString(settings.label, x, y);
            x += fm.stringWidth(settings.label) + w1;
        }

        if (settings.autoLabel) {
            gg.drawString(getAutoLabel(node), x, y);
        }

        // Returns the row height so callers can place their own content below the row.
        return height;
    }

    public static final void paintArc(
        Gadget g, ViewSettings settings, Node node,
        int height, Graphics gg)
    {
        int middle = TreeViewSettings.collapseIconWidth/2;
        // The arc runs down the middle of the collapse-icon column to the row's centre, then turns
        // right.
        int center = height/2;

        gg.setColor(settings.arcColor);

        gg.drawLine(middle, 0, middle, center);

        boolean hasChildren;

        // The line continues below the centre when more follows: for an element, when it has a
        // first child; for any other node, when it has a next sibling.
        if (node.getType() == Node.Type.ELEMENT) {
            hasChildren = (((Element) node).getFirstChild() != null);
        } else {
            hasChildren = (node.getNextSibling() != null);
        }

        if (hasChildren) {
            // Runs to the full gadget height, which can be taller than the row height passed in.
            gg.drawLine(middle, center, middle, g.height-1);
        }

        // Ends one pixel before the content indent, collapseIconWidth + 5.
        gg.drawLine(middle, center,
                    TreeViewSettings.collapseIconWidth+5-1, center);
    }
}
