/*
 * Extends the styled view factory so that chosen kinds of nodes get views drawn with tag labels.
 * Each create method tests one bit of the showTags bitmask, which is zero until setShowTags is
 * called. When the bit is set, it returns a tag-showing view; otherwise it falls back to the
 * superclass. tagStyle is rebuilt from the default style in the constructor and again in
 * setDefaultStyle, so it follows the current default font and color.
 */
package com.obdelio.xmledit.tagview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.styledgadget.FontSpec;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.CaptionView;
import com.obdelio.xmledit.styledview.CellView;
import com.obdelio.xmledit.styledview.InlineGroupView;
import com.obdelio.xmledit.styledview.ParagraphView;
import com.obdelio.xmledit.styledview.PseudoElementCustomView;
import com.obdelio.xmledit.styledview.RowGroupView;
import com.obdelio.xmledit.styledview.RowView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.styledview.SubtableView;
import com.obdelio.xmledit.styledview.TableView;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.TextNodeView;

import java.awt.Font;

public final class TagViewFactory extends StyledViewFactory
{
    /**
     * Each flag is a separate bit so they can be ORed; for example, SHOW_BLOCK | SHOW_TABLE = 0x22
     * turns on paragraph, caption, table and subtable tags.
     */
    public static final int SHOW_INLINE = 0x00000001;
    public static final int SHOW_BLOCK = 0x00000002;
    public static final int SHOW_CELL = 0x00000004;
    public static final int SHOW_ROW = 0x00000008;
    public static final int SHOW_ROW_GROUP = 0x00000010;
    public static final int SHOW_TABLE = 0x00000020;
    /**
     * SHOW_PI controls pseudo-element views, custom pseudo-element views and paragraph text views.
     */
    public static final int SHOW_PI = 0x00000040;

    public TagViewFactory(DocumentView docView)
    {
        super(docView);

        // Tags' labels use a slightly smaller font than the default style.
        updateTagStyle(getDefaultStyle());
    }

    /**
     * Specify which tags are to be displayed.
     * <p>
     * Initial value: 0 (all tags are hidden).
     * </p>
     *
     * @param showTags A bitmask indicating which tags are to be displayed:
     * either {@link #SHOW_INLINE} or {@link #SHOW_BLOCK} or 
     * {@link #SHOW_CELL} or {@link #SHOW_ROW} or {@link #SHOW_ROW_GROUP} or
     * <tt>SHOW_TABLE</tt>.
     */
    public void setShowTags(int showTags)
    {
        // The mask is stored as given; bits outside the SHOW_ constants are kept, but no create
        // method tests them.
        this.showTags = showTags;
    }

    /**
     * Which tags are to be displayed.
     */
    public int getShowTags()
    {
        return showTags;
    }

    //--------------------------------------------------------------------------
    // tagStyle.
    //--------------------------------------------------------------------------

    public void setDefaultStyle(Style newDefaultStyle)
    {
        super.setDefaultStyle(newDefaultStyle);
        // The superclass is updated first, then tagStyle is rebuilt from the same style so that
        // tag labels follow the new default.
        updateTagStyle(newDefaultStyle);
    }

    private void updateTagStyle(Style newDefaultStyle)
    {
        // A new Style object is made on each call, so anything still holding the previous tagStyle
        // is left unchanged.
        tagStyle = new Style();

        FontSpec defaultFont = newDefaultStyle.fontSpec;
        // Plain face of the default family, two points smaller but never below 6: size 12 gives
        // 10, and size 7 gives 6 rather than 5.
        tagStyle.fontSpec = FontSpec.get(defaultFont.family, Font.PLAIN,
            Math.max(6, defaultFont.size-2));

        // The color is shared with the default style rather than derived from it.
        tagStyle.color = newDefaultStyle.color;
    }

    public Style getTagStyle()
    {
        return tagStyle;
    }

    //--------------------------------------------------------------------------
    // Factory methods creating *View (TagViewFactory specialization).
    //--------------------------------------------------------------------------

    protected TextNodeView createPseudoElementView(Style style,
        TextNode textNode, boolean inline)
    {
        if ((showTags & SHOW_PI) != 0) {
            return new PseudoElementTagView(style, textNode, inline,
                tagStyle);
        } else {
            return super.createPseudoElementView(style, textNode, inline);
        }
    }

    protected TextNodeView createParagraphTextView(Style style, 
        TextNode textNode)
    {
        if ((showTags & SHOW_PI) != 0) {
            // Paragraph text always gets the inline form of the tag view, passed as true.
            return new PseudoElementTagView(style, textNode, true,
                tagStyle);
        } else {
            return super.createParagraphTextView(style, textNode);
        }
    }

    protected PseudoElementCustomView createPseudoElementCustomView(Style style, 
        TextNode textNode, boolean inline)
    {
        if ((showTags & SHOW_PI) != 0) {
            return new PseudoElementCustomTagView(style, textNode, inline);
        } else {
            return super.createPseudoElementCustomView(style, textNode,
                inline);
        }
    }

    protected CaptionView createCaptionView(Element element, Style style)
    {
        // Captions fall under SHOW_BLOCK together with paragraphs, not under SHOW_TABLE.
        if ((showTags & SHOW_BLOCK) != 0) {
            return new CaptionTagView(element, style);
        } else {
            return super.createCaptionView(element, style);
        }
    }

    protected TableView createTableView(boolean collapsible, Element element, 
        Style style)
    {
        if ((showTags & SHOW_TABLE) != 0) {
            // Collapsible tables get the collapsible tag view variant; others do not.
            if (collapsible) {
                return new CollapsibleTableTagView(element, style);
            } else {
                return new TableTagView(element, style);
            }
        } else {
            return super.createTableView(collapsible, element, style);
        }
    }

    protected SubtableView createSubtableView(Element element, Style style)
    {
        // Subtables share the SHOW_TABLE bit with tables.
        if ((showTags & SHOW_TABLE) != 0) {
            return new SubtableTagView(element, style);
        } else {
            return super.createSubtableView(element, style);
        }
    }

    protected RowGroupView createRowGroupView(Element element, Style style)
    {
        // Row groups, rows and cells each have their own bit, so any mix of them can be shown.
        if ((showTags & SHOW_ROW_GROUP) != 0) {
            return new RowGroupTagView(element, style);
        } else {
            return super.createRowGroupView(element, style);
        }
    }

    protected RowView createRowView(Element element, Style style)
    {
        if ((showTags & SHOW_ROW) != 0) {
            return new RowTagView(element, style);
        } else {
            return super.createRowView(element, style);
        }
    }

    protected CellView createCellView(Element element, Style style)
    {
        if ((showTags & SHOW_CELL) != 0) {
            return new CellTagView(element, style);
        } else {
            return super.createCellView(element, style);
        }
    }

    protected ParagraphView createParagraphView(boolean collapsible, 
        Element element, Style style)
    {
        if ((showTags & SHOW_BLOCK) != 0) {
            // Collapsible paragraphs get the collapsible tag view variant; others do not.
            if (collapsible) {
                return new CollapsibleParaTagView(element, style);
            } else {
                return new ParagraphTagView(element, style);
            }
        } else {
            return super.createParagraphView(collapsible, element, style);
        }
    }

    protected InlineGroupView createInlineGroupView(Element element, Style style)
    {
        // Only inline groups answer to SHOW_INLINE.
        if ((showTags & SHOW_INLINE) != 0) {
            return new InlineGroupTagView(element, style);
        } else {
            return super.createInlineGroupView(element, style);
        }
    }

    //--

    private int showTags;
    /**
     * Set in the constructor before any create method can read it, and later replaced as a whole
     * by updateTagStyle.
     */
    private Style tagStyle;
}
