/*
 * View factory that replaces selected kinds of styled views with tag-showing variants. Each create
 * method tests one bit of showTags: when the bit is set it builds the tag view, and otherwise it
 * defers to StyledViewFactory. A reduced tag style is derived from the default style when the
 * factory is built, and again whenever the default style changes. Tag views for pseudo elements
 * and paragraph text receive that tag style.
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
     * Bit flags combined with OR for setShowTags. For example, SHOW_INLINE | SHOW_BLOCK = 3 shows
     * tags on inline groups, paragraphs and captions.
     */
    public static final int SHOW_INLINE = 1 << 0;
    public static final int SHOW_BLOCK = 1 << 1;
    public static final int SHOW_CELL = 1 << 2;
    public static final int SHOW_ROW = 1 << 3;
    public static final int SHOW_ROW_GROUP = 1 << 4;
    public static final int SHOW_TABLE = 1 << 5;
    public static final int SHOW_PI = 1 << 6;

    private Style tagStyle;
    /**
     * Starts at zero, so no tags are shown until setShowTags is called.
     */
    private int showTags;

    public TagViewFactory(DocumentView docView)
    {
	super(docView);

	// The tag style must exist before any view is created, so it is derived here from the
	// inherited default style.
	updateTagStyle(getDefaultStyle());
    }

    public void setShowTags(int flags)
    {
	showTags = flags;
    }

    public int getShowTags()
    {
	return showTags;
    }

    public void setDefaultStyle(Style defaultStyle)
    {
	super.setDefaultStyle(defaultStyle);
	// This keeps the tag style in step with the new default style.
	updateTagStyle(defaultStyle);
    }

    private void updateTagStyle(Style defaultStyle)
    {
	// A fresh Style is built each time rather than mutating the old one. Its font is the default
	// family, plain, two points smaller but never below 6: 12 becomes 10, and 7 becomes 6.
	tagStyle = new Style();

	FontSpec baseFontSpec = defaultStyle.fontSpec;
	tagStyle.fontSpec = FontSpec.get(baseFontSpec.family, Font.PLAIN,
					 Math.max(6, baseFontSpec.size - 2));
	tagStyle.color = defaultStyle.color;
    }

    public Style getTagStyle()
    {
	return tagStyle;
    }

    //--------------------------------------------------------------

    protected TextNodeView 
    createPseudoElementView(Style style, 
			    TextNode textNode, 
			    boolean paraMode)
    {
	// SHOW_PI governs every pseudo-element path: this one, paragraph text, and the custom views.
	if ((showTags & SHOW_PI) != 0)
	    return new PseudoElementTagView(style, textNode, paraMode,
					    tagStyle);
	else
	    return super.createPseudoElementView(style, textNode, paraMode);
    }

    protected TextNodeView
    createParagraphTextView(Style style, TextNode textNode)
    {
	// Same tag view as createPseudoElementView(style, textNode, true).
	if ((showTags & SHOW_PI) != 0)
	    return new PseudoElementTagView(style, textNode, true, tagStyle);
	else
	    return super.createParagraphTextView(style, textNode);
    }

    protected PseudoElementCustomView 
    createPseudoElementCustomView(Style style, 
				  TextNode textNode,
				  boolean paraMode)
    {
	if ((showTags & SHOW_PI) != 0)
	    return new PseudoElementCustomTagView(style, textNode, paraMode);
	else
	    return super.createPseudoElementCustomView(style, textNode, 
						       paraMode);
    }

    /**
     * Captions are controlled by SHOW_BLOCK, the same flag as paragraphs, not by the table flags.
     */
    protected CaptionView createCaptionView(Element element, Style style)
    {
	if ((showTags & SHOW_BLOCK) != 0)
	    return new CaptionTagView(element, style);
	else
	    return super.createCaptionView(element, style);
    }

    protected TableView createTableView(boolean ownContent, 
					Element element, Style style)
    {
	if ((showTags & SHOW_TABLE) != 0) {
	    // With the table flag set, ownContent selects the collapsible table tag view.
	    if (ownContent)
		return new CollapsibleTableTagView(element, style);
	    else
		return new TableTagView(element, style);
	} else
	    return super.createTableView(ownContent, element, style);
    }

    protected SubtableView createSubtableView(Element element, Style style)
    {
	if ((showTags & SHOW_TABLE) != 0)
	    return new SubtableTagView(element, style);
	else
	    return super.createSubtableView(element, style);
    }

    protected RowGroupView createRowGroupView(Element element, Style style)
    {
	if ((showTags & SHOW_ROW_GROUP) != 0)
	    return new RowGroupTagView(element, style);
	else
	    return super.createRowGroupView(element, style);
    }

    protected RowView createRowView(Element element, Style style)
    {
	if ((showTags & SHOW_ROW) != 0)
	    return new RowTagView(element, style);
	else
	    return super.createRowView(element, style);
    }

    protected CellView createCellView(Element element, Style style)
    {
	if ((showTags & SHOW_CELL) != 0)
	    return new CellTagView(element, style);
	else
	    return super.createCellView(element, style);
    }

    protected ParagraphView createParagraphView(boolean ownContent, 
						Element element, 
						Style style)
    {
	if ((showTags & SHOW_BLOCK) != 0) {
	    // ownContent selects the collapsible variant here, as it does for tables.
	    if (ownContent)
		return new CollapsibleParaTagView(element, style);
	    else
		return new ParagraphTagView(element, style);
	} else
	    return super.createParagraphView(ownContent, element, style);
    }

    protected InlineGroupView createInlineGroupView(Element element,
						    Style style)
    {
	if ((showTags & SHOW_INLINE) != 0)
	    return new InlineGroupTagView(element, style);
	else
	    return super.createInlineGroupView(element, style);
    }
}
