/*
 * Draws a text, comment or processing-instruction node as one line in a tree view, with whitespace
 * runs collapsed and the text cut short after 18 characters. layout() sizes the gadget from the
 * same markup, font and elided text that paint() draws, so the two switch statements must stay in
 * step. The object acts as its own node view and text view part, and adds only itself to a gadget
 * list. Edits near the start of the text trigger a repaint, because only that prefix is visible.
 */
package com.obdelio.xmledit.view;

import com.obdelio.guiutil.ImageResource;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetList;
import com.obdelio.xmledit.gadget.PaintUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

public class TextNodeOutline extends Gadget implements TextNodeView,
                                                       TextNodeViewPart
{
    public final TextNode text;
    public final TreeViewSettings settings;
    /**
     * When true, plain text uses the verbatim font. Comments and processing instructions use the
     * verbatim font regardless of this flag.
     */
    public final boolean preserveSpace;

    public TextNodeOutline(TextNode text, boolean preserveSpace,
                           TreeViewSettings settings)
    {
        this.text = text;
        this.preserveSpace = preserveSpace;
        this.settings = settings;
    }

    protected Node getNode()
    {
        return text;
    }

    public Node getModel()
    {
        return text;
    }

    public void getGadgets(GadgetList result, int listenerIndex)
    {
        result.appendGadget(this);
    }

    public void detachingFromModel(Document doc, int listenerIndex)
    {
    }

    public TextNode getTextNode()
    {
        return text;
    }

    public void getTextGadgets(GadgetList result, int listenerIndex)
    {
    }

    public NodeView getView()
    {
        return this;
    }

    public TextNodeView getTextNodeView()
    {
        return this;
    }

    public boolean acceptsControlChar(char c)
    {
        return false;
    }

    public void charInserted(char c, int location)
    {
        // Cf. getElidedText().

        if (location < 18) {
            repaint(true);
        }
    }

    public void charDeleted(char c, int location)
    {
        // Cf. getElidedText().

        if (location < 18) {
            repaint(true);
        }
    }

    public void layout(int maxWidth, int availableHeight, boolean force)
    {
        String leadingMarkup = null;
        String trailingMarkup = null;
        Font font = null;

        // The markup and font chosen here must match those chosen in paint, or the measured width
        // will not fit what is drawn.
        switch (text.getType()) {
        case COMMENT:
            leadingMarkup = "<!--";
            trailingMarkup = "-->";
            font = settings.verbatimTextFont;
            break;

        case PROCESSING_INSTRUCTION:
            leadingMarkup = piMarkup(text);
            trailingMarkup = "?>";
            font = settings.verbatimTextFont;
            break;

        default:
            font = (preserveSpace ?
                    settings.verbatimTextFont : settings.textFont);
            break;
        }

        FontMetrics metrics = getFontMetrics(font);
        // The height is a single text line, because the elided text never wraps.
        height = metrics.getAscent() + metrics.getDescent();

        String text = getElidedText();
        if (text.length() > 0) {
            width = metrics.stringWidth(text);
        } else {
            // Empty text still reserves the width of one 'x', which paint fills with the
            // empty-text pattern.
            width = metrics.charWidth('x');
        }

        // Both markup strings are set together, so trailingMarkup is non-null here.
        if (leadingMarkup != null) {
            width += (metrics.stringWidth(leadingMarkup) +
                      metrics.stringWidth(trailingMarkup));
        }
    }

    /**
     * Builds "<?", then the target, then a space. For example, the target "xml-stylesheet" gives
     * "<?xml-stylesheet ". The cast relies on callers passing only nodes whose type is
     * PROCESSING_INSTRUCTION.
     */
    protected static final String piMarkup(TextNode pi)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<?");
        sb.append(((ProcessingInstruction) pi).getTarget());
        sb.append(' ');
        return sb.toString();
    }

    protected String getElidedText()
    {
        StringBuilder sb = new StringBuilder();

        char[] chars = text.getTextChars();

        // At most 18 characters are shown; longer text is cut to 15
        // characters followed by "...".
        if (chars.length <= 18) {
            compressWhiteSpace(chars, chars.length, sb);

        } else {
            compressWhiteSpace(chars, 15, sb);
            sb.append("...");
        }

        return sb.toString();
    }

    protected static final void compressWhiteSpace(char[] chars, int length,
                                                   StringBuilder sb)
    {
        // Starting with a non-space value keeps one space for a leading whitespace run instead of
        // dropping it. For example, "\n\t a" becomes " a".
        char lastC = '?';

        for (int i = 0; i < length; ++i) {
            char c = chars[i];

            switch (c) {
            case '\n':
            case '\r':
            case '\t':
                c = ' ';
                break;
            }

            // A space is appended only after a non-space character, so any run of spaces, tabs and
            // line breaks collapses to a single space.
            if (c == ' ') {
                if (lastC != ' ') {
                    sb.append(c);
                    lastC = c;
                }
            } else {
                sb.append(c);
                lastC = c;
            }
        }
    }

    public void paint(Graphics g)
    {
        // The read-only cover is filled before any drawing, so the text appears on top of it.
        Color coverColor = (text.isReadOnly() ? settings.readOnlyColor : null);
        if (coverColor != null) {
            g.setColor(coverColor);
            g.fillRect(0, 0, width, height);
        }

        String leadingMarkup = null;
        String trailingMarkup = null;
        Color textColor = null;
        Image emptyTextPattern = null;
        Font font = null;

        switch (text.getType()) {
        case COMMENT:
            leadingMarkup = "<!--";
            trailingMarkup = "-->";
            textColor = settings.commentColor;
            emptyTextPattern = settings.emptyCommentPattern;
            font = settings.verbatimTextFont;
            break;

        case PROCESSING_INSTRUCTION:
            leadingMarkup = piMarkup(text);
            trailingMarkup = "?>";
            textColor = settings.piColor;
            emptyTextPattern = settings.emptyPIPattern;
            font = settings.verbatimTextFont;
            break;

        default:
            textColor = settings.textColor;
            emptyTextPattern = settings.emptyTextPattern;
            font = (preserveSpace ?
                    settings.verbatimTextFont : settings.textFont);
            break;
        }

        PaintUtil.configureTextRendering(g);

        g.setColor(textColor);
        g.setFont(font);
        FontMetrics metrics = g.getFontMetrics(font);
        // Drawing at the ascent as the baseline puts the top of the glyphs at y = 0, matching the
        // height that layout computed.
        int h = metrics.getAscent();
        int x = 0;

        if (leadingMarkup != null) {
            g.drawString(leadingMarkup, x, h);
            x += metrics.stringWidth(leadingMarkup);
        }

        int endX;
        String text = getElidedText();
        if (text.length() > 0) {
            g.drawString(text, x, h);
            endX = x + metrics.stringWidth(text);

        } else {
            // Tile pattern.
            int w = metrics.charWidth('x');
            // The pattern spans the full line height, ascent plus descent, and the same 'x' width
            // that layout reserved.
            ImageResource.drawPattern(g, emptyTextPattern,
                                      x, 0, w, h + metrics.getDescent());
            endX = x + w;
        }

        if (trailingMarkup != null) {
            // The trailing markup starts at endX, so it follows either the drawn text or the
            // empty-text pattern.
            g.drawString(trailingMarkup, endX, h);
        }
    }
}
