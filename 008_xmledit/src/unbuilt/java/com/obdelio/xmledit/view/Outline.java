/*
 * Draws a one-line tree row for a document node: a connecting arc at the left, then an optional
 * icon, an optional fixed label and an optional label derived from the node. The static methods
 * take the gadget, settings and node as arguments, so they work without an Outline instance. The
 * instance methods layout and paint only pass them this gadget's Settings and the node from
 * getNode(). computeSize and paintOutline must stay in step, because each derives the row height
 * from the same three optional parts.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.PaintUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * Fancy display of a Node.
 */
public abstract class Outline extends Gadget
{
    /**
     * By default only the auto label is shown, in 10-point sans-serif black, with gray arcs and no
     * background fill.
     */
    public static class Settings extends ViewSettings
    {
	public Settings()
	{
	    backgroundColor = null;
	    textColor = Color.black;
	    arcColor = Color.gray;
	    font = new Font("SansSerif", Font.PLAIN, 10);
	    icon = null;
	    label = null;
	    autoLabel = true;
	}
    }

    protected Settings settings;

    protected Outline(Settings settings)
    {
        this.settings = settings;
    }

    public Settings getSettings()
    {
        return settings;
    }

    abstract protected Node getNode();

    /**
     * The size depends only on the settings and the node; the available space and the lock flag
     * are ignored.
     */
    public void layout(int availableWidth, int availableHeight,
                       boolean locked)
    {
        Dimension s = computeSize(this, settings, getNode());
        width = s.width;
        height = s.height;
    }

    /**
     * True when at least one of the three row parts that computeSize measures and paintOutline
     * draws is enabled.
     */
    public static final boolean hasOutline(ViewSettings settings)
    {
        return settings.icon != null || settings.label != null ||
            settings.autoLabel;
    }

    public static final Dimension computeSize(Gadget gadget,
                                              ViewSettings settings,
                                              Node data)
    {
	Dimension size = new Dimension();
        computeSize(gadget, settings, data, size);
        return size;
    }

    /**
     * Width is the collapse-bitmap column plus 5, then each enabled part preceded by one 'x'-width
     * of spacing, then a trailing spacing. Height is the tallest of the collapse bitmap, the icon
     * and the text line. Example: spacing 6 and a 30-pixel fixed label give collapseBitmapWidth +
     * 5 + 6 + 30 + 6.
     */
    public static final void computeSize(Gadget gadget,
                                         ViewSettings settings,
                                         Node data, Dimension size)
    {
	FontMetrics fm = gadget.getFontMetrics(settings.font);
	int h = fm.getAscent() + fm.getDescent();
        int spacing = fm.charWidth('x');

	int w = TreeViewFactory.Settings.collapseBitmapWidth + 5;
        int ch = TreeViewFactory.Settings.collapseBitmapHeight;

	if (settings.icon != null) {
	    w += spacing + settings.icon.getWidth(null);

	    ch = Math.max(ch, settings.icon.getHeight(null));
	}

	if (settings.label != null) {
	    w += spacing + fm.stringWidth(settings.label);

	    ch = Math.max(ch, h);
	}

	if (settings.autoLabel) {
            // Text nodes reserve 21 spacings instead of measuring their label, so the row width
            // stays the same as the text is edited.
            if (data instanceof Text) {
                w += spacing +
                    20*spacing;
            } else {
                w += spacing + fm.stringWidth(getAutoLabel(data));
            }

	    ch = Math.max(ch, h);
	}

	w += spacing; // Margin at right (arbitrary).

	size.width = w;
	size.height = ch;
    }

    /**
     * Text longer than this keeps its first 15 characters plus "...", so an auto label for text
     * never exceeds 18 characters.
     */
    protected static final int TEXT_AUTO_LABEL_MAX_LENGTH = 18;

    private static String attributeLabel =
	" " + Msg.msg("O.attribute");

    private static String attributesLabel =
	" " + Msg.msg("O.attributes");

    private static String textLabel =
	Msg.msg("O.text");

    private static String commentLabel =
	Msg.msg("O.comment");

    private static String processingInstructionLabel =
	Msg.msg("O.processingInstruction") + ' ';


    /**
     * Chooses the label from the node type code: a compressed text excerpt, the attribute count,
     * the processing-instruction target, or a fixed comment label. Any other code yields "???".
     */
    public static final String getAutoLabel(Node data)
    {
	String label = null;
	int n;

	int type = data.getNodeType();
	switch (type) {
	case 0: // Text.
	{
	    char[] value = ((Text)data).getTextChars();

	    StringBuffer buf = new StringBuffer();

	    if (value.length <= TEXT_AUTO_LABEL_MAX_LENGTH) {
		compressWhiteSpace(value, value.length, buf);
	    } else {
		compressWhiteSpace(value, TEXT_AUTO_LABEL_MAX_LENGTH - 3, buf);
		buf.append("...");
	    }

	    label = buf.toString();
	    break;
	}

	case 4: // Element.
	    // Counts above one take the plural label; zero and one both take the singular.
	    if ((n = ((Element)data).getAttributeCount()) > 1) {
		label = Integer.toString(n) + attributesLabel;
	    } else {
		label = Integer.toString(n) + attributeLabel;
	    }
	    break;

	case 2: // Processing instruction.
	{
	    String target = ((ProcessingInstruction)data).getTarget();
	    label = processingInstructionLabel + target;
	    break;
	}

	case 1: // Comment.
	    label = commentLabel;
	    break;

	default:
            label = "???";
	    break;
	}

	return label;
    }

    /**
     * Appends the first n characters of s, turning tab, CR and LF into spaces and collapsing each
     * run of spaces into one. Because previous starts as a non-space, a single leading space is
     * kept. Example: "a", tab, newline, "b" becomes "a b".
     */
    private static final void compressWhiteSpace(char[] s, int n,
                                                 StringBuffer buf)
    {
	char i, c, previous = '?';

	for (int j = 0; j < n; ++j) {
	    c = s[j];
	    switch (c) {
	    case '\t':
	    case '\r':
	    case '\n':
		i = ' ';
		break;

	    default:
		i = c;
		break;
	    }

	    if (i == ' ') {
		if (previous != ' ') {
		    buf.append(i);
                    previous = i;
		}
	    } else {
		buf.append(i);
                previous = i;
	    }
	}
    }

    public void paint(Graphics g)
    {
        if (settings.backgroundColor != null) {
            g.setColor(settings.backgroundColor);
            g.fillRect(0, 0, width, height);
        }

        paintOutline(this, settings, getNode(), g);
    }

    /**
     * Recomputes the row height the way computeSize does, draws the arc, then centres the icon and
     * text on half that height and returns the height. Example: height 16, ascent 8 and descent 2
     * put the baseline at 8 - 5 + 8 = 11.
     */
    public static final int paintOutline(Gadget gadget,
                                         ViewSettings settings,
                                         Node data, Graphics g)
    {
        PaintUtil.configureTextRendering(g);

        FontMetrics fm = g.getFontMetrics(settings.font);
	int a = fm.getAscent();
	int h = a + fm.getDescent();
        int spacing = fm.charWidth('x');

        int ch = TreeViewFactory.Settings.collapseBitmapHeight;
	if (settings.icon != null) {
	    ch = Math.max(ch, settings.icon.getHeight(null));
	}

	if (settings.label != null) {
	    ch = Math.max(ch, h);
	}

	if (settings.autoLabel) {
	    ch = Math.max(ch, h);
	}

        paintArc(gadget, settings, data, ch, g);

	int x = TreeViewFactory.Settings.collapseBitmapWidth + 5 + spacing;
        int y = ch/2; // Alignment on (collapse bitmap) center.

	if (settings.icon != null) {
	    g.drawImage(settings.icon, x,
                        y - settings.icon.getHeight(null)/2, null);

	    x += settings.icon.getWidth(null) + spacing;
	}

        g.setColor(settings.textColor);
        g.setFont(settings.font);

        y = y - h/2 + a;

	if (settings.label != null) {
            g.drawString(settings.label, x, y);
            x += fm.stringWidth(settings.label) + spacing;
	}

	if (settings.autoLabel) {
            g.drawString(getAutoLabel(data), x, y);
	}

        return ch;
    }

    /**
     * Draws a vertical stub from the top to mid-height and a horizontal tick to where the content
     * starts. The vertical line continues to gadget.height when an element has a first child, or
     * when any other node has a next sibling.
     */
    public static final void paintArc(Gadget gadget,
                                      ViewSettings settings,
                                      Node data, int height,
                                      Graphics g)
    {
        int x = TreeViewFactory.Settings.collapseBitmapWidth/2;
        int y = height/2;

        g.setColor(settings.arcColor);
        g.drawLine(x, 0, x, y);

        boolean sibling;
        if (data.getNodeType() == 4) {
            Node child = ((Element)data).getFirstChild();
            sibling = (child != null);
        } else {
            Node node= data.getNextSibling();
            sibling = (node != null);
        }

	if (sibling) {
            g.drawLine(x, y, x, gadget.height - 1);
	}

        g.drawLine(x, y,
                   TreeViewFactory.Settings.collapseBitmapWidth + 5 - 1, y);
    }
}
