/*
 * Draws a text node, comment or processing instruction as a one-line summary of at most 18
 * characters of its content. Tabs and line breaks become spaces and runs of spaces are merged, and
 * the summary is wrapped in comment or processing-instruction delimiters. layout computes the size
 * from the same font and delimiters that paint uses, so the two must be changed together. The
 * outline is a single gadget with no text gadgets of its own.
 */
package com.obdelio.xmledit.view;

import com.obdelio.guiutil.AWTUtil;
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

/*
 * Single-line outline of a text node: its elided, white-space compressed
 * content, surrounded by the delimiters of a comment or a processing
 * instruction where needed.
 */

public class TextNodeOutline extends Gadget
    implements TextNodeView, TextNodeViewPart
{
    public final TextNode text;
    public final TreeViewSettings settings;
    public final boolean preserveSpace;

    public TextNodeOutline(TextNode text, boolean preserveSpace,
                           TreeViewSettings settings)
    {
	this.text = text;
        this.preserveSpace = preserveSpace;
	this.settings = settings;
    }
    
    //////////////////////////////////////////////////////////////////////
    // Model.
    //////////////////////////////////////////////////////////////////////

    protected Node getNode()
    {
        return text;
    }

    public Node getModel()
    {
        return text;
    }

    public void getGadgets(GadgetList gadgets, int flags)
    {
        gadgets.appendGadget(this);
    }

    public void detachingFromModel(Document doc, int flags)
    {
    }

    //////////////////////////////////////////////////////////////////////
    // View.
    //////////////////////////////////////////////////////////////////////

    public TextNode getTextNode()
    {
        return text;
    }

    public void getTextGadgets(GadgetList gadgets, int flags)
    {
        // Nothing.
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

    /**
     * The offset bound 18 is the same constant getElidedText uses to decide whether to elide, so
     * keep the two equal if either changes.
     */
    public void charInserted(char c, int offset)
    {
        // Only the beginning of the text node is displayed.

        if (offset < 18) {
            repaint(true);
        }
    }

    public void charDeleted(char c, int offset)
    {
        // Only the beginning of the text node is displayed.

        if (offset < 18) {
            repaint(true);
        }
    }

    /**
     * Height is ascent plus descent, without leading. Width is the elided text, or one 'x' for
     * empty text, plus both delimiters when present. maxWidth, maxHeight and direction are not
     * consulted.
     */
    public void layout(int maxWidth, int maxHeight, boolean direction)
    {
	Font font;

        String beginDelimiter = null;
        String endDelimiter = null;

	switch (text.getType()) {
	case COMMENT:
	    beginDelimiter = "<!--"; //NOI18N
	    endDelimiter = "-->"; //NOI18N
	    font = settings.verbatimTextFont;
	    break;
	case PROCESSING_INSTRUCTION:
            beginDelimiter = piMarkup(text);
	    endDelimiter = "?>"; //NOI18N
	    font = settings.verbatimTextFont;
	    break;
	default:
	    if (preserveSpace) {
		font = settings.verbatimTextFont;
	    } else {
		font = settings.textFont;
	    }
	    break;
	}
	
        FontMetrics fm = getFontMetrics(font);

	height = fm.getAscent() + fm.getDescent();

        // This local String shadows the text field from here on, so later uses of text mean the
        // elided string.
        String text = getElidedText();

        if (text.length() > 0) {
            width = fm.stringWidth(text);
        } else {
            // Placeholder for empty text.
            width = fm.charWidth('x');
        }

        // Both delimiters are set together, so testing beginDelimiter covers endDelimiter as well.
        if (beginDelimiter != null) {
            width += fm.stringWidth(beginDelimiter) +
                fm.stringWidth(endDelimiter);
        }
    }

    /**
     * Builds the opening markup of a processing instruction: "<?", then its target, then one
     * space. For target abc it gives "<?abc ". The cast only holds for PROCESSING_INSTRUCTION
     * nodes, which is the only case that calls it.
     */
    protected static final String piMarkup(TextNode text)
    {
        StringBuilder b = new StringBuilder();
        b.append("<?"); //NOI18N
        b.append(((ProcessingInstruction) text).getTarget());
        b.append(' ');
        return b.toString();
    }


    /**
     * Texts of up to 18 characters are shown whole. Longer ones keep their first 15 characters,
     * compressed, followed by "...", so the result never exceeds 18 characters. For a 20-character
     * text, characters 0 to 14 are used. An empty text yields an empty string, which callers
     * replace with a placeholder.
     */
    protected String getElidedText()
    {
        StringBuilder b = new StringBuilder();

        char[] data = text.getTextChars();
        int length = data.length;

        if (length <= 18) {
            // Do not elide.
            compressWhiteSpace(data, data.length, b);
            
        } else {
            // Elide.
            compressWhiteSpace(data, 15, b);
            b.append("..."); //NOI18N
        }

        return b.toString();
    }

    // A space is identified by ' ' BTW.
    protected static final void compressWhiteSpace(char[] chars, int count,
                                                   StringBuilder b) 
    {
        // lastC starts as a non-space so that a leading space is kept. For example, a, space, tab,
        // newline, space, b becomes a, one space, b. Only tab, newline and carriage return are
        // mapped to a space, and other white-space characters pass through unchanged.
        char lastC = '?'; // Anything but a space.

        for (int i = 0; i < count; ++i) {
            char c = chars[i];

            // Transform a space-like character into a ' '.
            switch (c) {
            case ('\t'):
            case ('\n'):
            case ('\r'):
                c = ' ';
                break;
            }

            // Compress white space (sequences of spaces) into a single space.
            if (c == ' ') {
                if (lastC == ' ') {
                    // Multiple spaces -> single space character.
                } else {
                    // First space in a serie -> as-is.
                    b.append(c);
                    lastC = c;
                }
            } else {
                b.append(c);
                lastC = c;
            }
        }
    }

    /**
     * Draws left to right along one baseline at the font ascent, moving x forward by the width of
     * each piece. The choices of font and delimiters mirror layout, so the drawing fills exactly
     * the computed width.
     */
    public void paint(Graphics g)
    {
	// Paint background in case text is read-only.

	Color bgColor = !(text.isReadOnly()) ? null: settings.readOnlyColor;

	if (bgColor != null) {
	    g.setColor(bgColor);
	    g.fillRect(0, 0, width, height);
	}

	String beginDelimiter, endDelimiter;
	Font font;
        Image placeholder;
	Color color;
	
	// This switch reads the TextNode field, because the local that shadows it is only declared
	// further down.
	switch (text.getType()) {

	case COMMENT:
	    beginDelimiter = "<!--"; //NOI18N
	    endDelimiter = "-->"; //NOI18N
            placeholder = settings.emptyCommentPattern;
	    color = settings.commentColor;
	    font = settings.verbatimTextFont;
	    break;
	    
	case PROCESSING_INSTRUCTION:
            beginDelimiter = piMarkup(text);
	    endDelimiter = "?>"; //NOI18N
            placeholder = settings.emptyPIPattern;
	    color = settings.piColor;
	    font = settings.verbatimTextFont;
	    break;
	    
	default:
	    beginDelimiter = endDelimiter = null; 
            placeholder = settings.emptyTextPattern;
	    color = settings.textColor;
	    font = (preserveSpace? settings.verbatimTextFont: settings.textFont);
	    break;

	}

        PaintUtil.configureTextRendering(g);
	g.setColor(color);
	g.setFont(font);

	FontMetrics fm = g.getFontMetrics(font);
	
	int x = 0;
	int baseline = fm.getAscent();

        if (beginDelimiter != null) {
            // Paint "<!--" or the target of a PI.

            g.drawString(beginDelimiter, x, baseline);
            x += fm.stringWidth(beginDelimiter);
        }

        // Paint elided text or the placeholder for empty text.

        String text = getElidedText();

        if (text.length() > 0) {
            g.drawString(text, x, baseline);
            x += fm.stringWidth(text);
        } else {
            // Placeholder for empty text.

            int placeholderWidth = fm.charWidth('x');

            // For empty content, a tiled pattern one 'x' wide and the full line height stands in
            // for the text, matching the width that layout reserved.
            AWTUtil.drawPattern(g, placeholder,
                                TreeViewSettings.emptyTextNodePatternWidth,
                                TreeViewSettings.emptyTextNodePatternHeight,
                                x, 0, placeholderWidth,
                                baseline + fm.getDescent());

            x += placeholderWidth;
        }

        if (endDelimiter != null) {
            // Paint "-->" or "?>".

            g.drawString(endDelimiter, x, baseline);
        }
    }
}
