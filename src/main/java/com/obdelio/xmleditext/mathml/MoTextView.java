package com.obdelio.xmleditext.mathml;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.gadget.GadgetList;
import com.obdelio.xmledit.gadget.PaintUtil;
import com.obdelio.xmledit.styledgadget.Box;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.view.RectangleList;
import com.obdelio.xmledit.view.TextNodeView;
import com.obdelio.xmledit.view.TextNodeViewText;

import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * The view of the text of a token element, drawn on one line. Within an
 * <code>mo</code> the text is stretched as its operator flags allow; the
 * text of other tokens has no flags and keeps its natural size. Like the
 * other text views, its text is painted in the text pass of the document
 * view, over the selection.
 */
public class MoTextView
    extends MoLabel
    implements TextNodeView, TextNodeViewText
{
    public MoTextView(Style style, Text text, short flags,
                      int maxsizeLength, double maxsizeFactor,
                      int minsizeLength, double minsizeFactor)
    {
        super(style, text, flags, maxsizeLength, maxsizeFactor,
              minsizeLength, minsizeFactor);
    }

    public void paint(Graphics g)
    {
        // Text that is not empty draws nothing here, because it is painted in the text pass. An
        // empty token shows the empty-content marker at this label's size.
        if (text.getTextLength() == 0) {
            Box.drawEmptyTextContent(g, style, width, height);
        }
    }

    // NodeView, TextNodeView

    public Node getModel()
    {
        return (Node) text;
    }

    public void getGadgets(GadgetList list, int vdi)
    {
        list.appendGadget(this);
    }

    public void detachingFromModel(Document doc, int vdi)
    {
    }

    public TextNode getTextNode()
    {
        return (TextNode) text;
    }

    public void getTextGadgets(GadgetList list, int vdi)
    {
        list.appendGadget(this);
    }

    /**
     * No control character is accepted into the text of a token.
     */
    public boolean acceptsControlChar(char c)
    {
        return false;
    }

    /**
     * The view is refreshed after each edit so that its size and stretch follow the new text.
     */
    public void charInserted(char c, int offset)
    {
        refresh();
    }

    public void charDeleted(char c, int offset)
    {
        refresh();
    }

    public NodeView getView()
    {
        return this;
    }

    public TextNodeView getTextNodeView()
    {
        return this;
    }

    // TextNodeViewText

    public int gadgetToModel(int x, int y)
    {
        // Uses the current font, which may be stretched, so hit testing matches what is drawn.
        FontMetrics fm = getFontMetrics(getFont());
        char[] chars = text.getTextChars();
        int length = text.getTextLength();

        // The offset of the character boundary nearest to x.
        int offset = 0;
        int left = 0;
        while (offset < length) {
            int w = PaintUtil.charWidth(fm, chars[offset]);
            // Example: with characters 8px wide, x = 11 gives offset 1, since 11 < 8 + 4.
            if (x < left + w/2) {
                break;
            }
            left += w;
            ++offset;
        }
        return offset;
    }

    public int modelToGadget(int offset, int length, RectangleList rects)
    {
        FontMetrics fm = getFontMetrics(getFont());
        char[] chars = text.getTextChars();
        int textLength = text.getTextLength();

        // The offset is clamped into [0, textLength], and a negative or overlong length runs to
        // the end. For example, length 5, offset 3 and length 10 give length 2.
        if (offset < 0) {
            offset = 0;
        } else if (offset > textLength) {
            offset = textLength;
        }
        if (length < 0 || offset + length > textLength) {
            length = textLength - offset;
        }

        int x = PaintUtil.charsWidth(fm, chars, 0, offset);
        int w = PaintUtil.charsWidth(fm, chars, offset, length);
        // This always returns a single rectangle that spans the full height of the label.
        rects.appendRectangle(x, 0, w, height);
        return 1;
    }
}
