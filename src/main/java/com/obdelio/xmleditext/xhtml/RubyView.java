package com.obdelio.xmleditext.xhtml;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetList;
import com.obdelio.xmledit.gadget.GadgetListImpl;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.TextLineContainerBox;
import com.obdelio.xmledit.styledgadget.TextLines;
import com.obdelio.xmledit.styledview.ContainerView;
import com.obdelio.xmledit.styledview.GroupView;
import com.obdelio.xmledit.styledview.ParagraphVP;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.styledview.TextLabelVP;
import com.obdelio.xmledit.styledview.ViewParameters;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.tagview.TagVP;
import com.obdelio.xmledit.tagview.TagViewFactory;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

/**
   View of an XHTML ruby element.

   <ul>
     <li>The ruby is rendered as an "elementary" table containing as many
     column pairs of {base, annotation} paragraphs as needed.
     <li>This table is implemented in a highly specialized way rather than
     by using an actual table.
   </ul>
*/
final class RubyView extends TextLineContainerBox
    implements StyledElementView, ContainerView, StyledElementViewPart
{
    private Element element;
    /**
     * A copy of the ruby style with its box reset. Empty labels use it, and paragraphs are built
     * from it, so the ruby's borders and padding are not repeated per cell.
     */
    private Style textStyle; 
    /**
     * Non-null only when the border width is positive and all four sides have a style. Then a grid
     * is painted between cells.
     */
    private Color gridColor;
    // Style of paragraphs.
    private Style paraStyle;
    // CAUTION: "content" property.
    private StyledElementViewPart[] contentBefore;
    private StyledElementViewPart[] contentAfter;

    private static final Name RB_ELEM	= Name.get(Namespace.XHTML, "rb");
    private static final Name RP_ELEM	= Name.get(Namespace.XHTML, "rp");
    private static final Name RTC_ELEM	= Name.get(Namespace.XHTML, "rtc");
    private static final Name RT_ELEM	= Name.get(Namespace.XHTML, "rt");

    public RubyView(Element element, Style style) 
    {
	super(style);
	this.element = element;
    }

    // StyledElementView
    //------------------

    public void initView(
	ViewParameters viewParameters, ViewParameters startLabelParameters,
	Style startLabelStyle, 
	ViewParameters endLabelParameters, Style endLabelStyle,
	StyledViewFactory viewFactory)
    {
	// Forced to nowrap so the ruby is never broken across lines. The style is replaced only when
	// it differs.
	if (this.style.whiteSpace != Style.WhiteSpace.NOWRAP) {
	    // Create a personal copy of style with
	    // whiteSpace == WhiteSpace.NOWRAP.
	    Style p = this.style.copy();
	    p.whiteSpace = Style.WhiteSpace.NOWRAP;
	    this.style = viewFactory.shareStyle(p);
	}

	textStyle = this.style.copy();
	textStyle.resetBox();
	textStyle = viewFactory.shareStyle(textStyle);

	if (this.style.borderWidth <= 0 ||
	    this.style.borderTopStyle == Style.BorderStyle.NONE ||
	    this.style.borderRightStyle == Style.BorderStyle.NONE ||
	    this.style.borderBottomStyle == Style.BorderStyle.NONE ||
	    this.style.borderLeftStyle == Style.BorderStyle.NONE)
	{
	    gridColor = null;
	} else {
	    // The grid color is the first non-null border color, checked top, right, bottom, then
	    // left.
	    gridColor = this.style.borderTopColor; 
	    if (gridColor == null) {
		gridColor = this.style.borderRightColor;
		if (gridColor == null) {
		    gridColor = this.style.borderBottomColor;
		    if (gridColor == null)
			gridColor = this.style.borderLeftColor;
		}
	    }
	}

	if (gridColor == null) {
	    paraStyle = textStyle;
	} else {
	    paraStyle = textStyle.copy();
	    // One pixel of padding on each side leaves room for the one-pixel grid lines that
	    // paintContent draws just outside each paragraph.
	    paraStyle.paddingLeft = paraStyle.paddingBottom =
		paraStyle.paddingRight = paraStyle.paddingTop = 1;
	    paraStyle = viewFactory.shareStyle(paraStyle);
	}

	// Inline generated content before and after.

	if (viewParameters != null &&
	    viewParameters.content != null &&
	    viewParameters.display == StyleValue.Keyword.INLINE)
	{
	    contentBefore = viewParameters.content;
	}

	if (endLabelParameters != null &&
	    endLabelParameters.content != null &&
	    endLabelParameters.display == StyleValue.Keyword.INLINE)
	{
	    contentAfter = endLabelParameters.content;
	}

	// TagViewFactory stuff.
       
	if ((Object) viewFactory instanceof TagViewFactory) {
	    TagViewFactory factory = (TagViewFactory) (Object) viewFactory;

	    // With tag display bit 2 set, the start tag goes before any generated content and the end
	    // tag after it, so the tags enclose it.
	    if ((factory.getShowTags() & 2) != 0) {
		// <ruby>...</ruby>

		String text = element.getName().format(false, element);

		Style tagStyle = factory.getTagStyle();

		TagVP beforeGadget = new TagVP(text, tagStyle, this);
		TagVP afterGadget = new TagVP("/" + text, tagStyle, this);

		if (contentBefore == null) {
		    contentBefore = new StyledElementViewPart[] {
			    beforeGadget
		    };
		} else {
		    contentBefore =
			ArrayUtil.prepend(contentBefore, beforeGadget);
		}

		if (contentAfter == null) {
		    contentAfter = new StyledElementViewPart[] {
			    afterGadget
		    };
		} else {
		    contentAfter =
			ArrayUtil.append(contentAfter, afterGadget);
		}
	    }
	}
    }

    public boolean isCustomView()
    {
	return false;
    }

    public StyledView.Display getDisplay()
    {
	return StyledView.Display.INLINE_BLOCK;
    }

    public boolean isInlineDisplay()
    {
	return true;
    }

    public String getViewToolTip()
    {
	return null;
    }

    public Element getElement()
    {
	return element;
    }

    // ElementView => ContainerView
    //-----------------------------

    public Gadget addChildViewGadgets(NodeView childView, int index)
    {
	// Any child change rebuilds all paragraphs. This box stays the single gadget handed back.
	resetChildren(index);
	return this;
    }

    public Gadget removeChildViewGadgets(NodeView childView, int index)
    {
	resetChildren(index);
	return this;
    }

    /**
     * Rebuilds all children as consecutive pairs: child 2k is a base paragraph and child 2k+1 is
     * its annotation. layoutContent and paintContent rely on this even count.
     */
    private void resetChildren(int listenerIndex)
    {
	// De-allocate (forget about then garbage collect) all of
	// what we created in the past.

	for (Gadget p : children) {
	    ((ParagraphVP) p).removeAllChildren();
	}

	removeAllChildren();

	// Now populate us from scratch.
	//------------------------------

	ArrayList<ParagraphVP> baseList = new ArrayList<ParagraphVP>();
	ArrayList<ParagraphVP> annotationList = new ArrayList<ParagraphVP>();

	GadgetListImpl gadgets = new GadgetListImpl();

	// Weird as it may seem, the text inside a ruby is not 
	// always associated with either the "rb" or "rt" sub-elements.
	// Therefore we need to be prepared to handle that text.

	boolean newBaseParagraph = true;

	// newBaseParagraph stays true while base content is gathered and turns false once an
	// annotation starts. Base content after that commits the pending pairs and opens a new group.
	for (Node child = element.getFirstChild(); child != null;
	     child = child.getNextSibling()) 
	{
	    Element childElem = null;
	    Name childElemName = null;

	    if (child.getType() == Node.Type.ELEMENT) {
		childElem = (Element) child;
		childElemName = childElem.getName();
	    }

	    if (childElemName == RB_ELEM) {
		if (! newBaseParagraph) {
		    commitLists(baseList, annotationList);
		    newBaseParagraph = true;
		}

		// Append the actual content of this "rb" in
		// a new "base" paragraph view.
		appendGadgets(child, listenerIndex, gadgets, addParagraph(baseList));
		continue;
	    }

	    if (childElemName == RP_ELEM) {
		ParagraphVP annotationParagraph;

		// An rp without a view adds nothing, not even an empty cell.
		if (child.getDocumentListenerData(listenerIndex) != null) {

		    if (newBaseParagraph) {
			// If the view of this "rp" is visible,
			// append a ParagraphVP to the annotation list.
			newBaseParagraph = false;
			annotationParagraph = addParagraph(annotationList);
		    } else {
			annotationParagraph = getLastParagraph(annotationList);
		    }

		    appendGadgets(child, listenerIndex, gadgets, 
			annotationParagraph);
		}
		continue;
	    }

	    if (childElemName == RT_ELEM) {
		if (newBaseParagraph)
		    newBaseParagraph = false;

		// Append the actual content of this "rt" in
		// a new "annotation" paragraph view. But reuse an 
		// empty paragraph if there's one (e.g.: this can
		// happen if the ruby contains rp or an rtc element).

		appendGadgets(child, listenerIndex, gadgets, 
		    getNextParagraph(annotationList));
		continue;
	    }

	    if (childElemName == RTC_ELEM) {
		if (newBaseParagraph)
		    newBaseParagraph = false;

		boolean commited = false;
		Node previousChildOfRTC = null;

		// Each rt inside the rtc opens its own cell, while other nodes join the cell of the node
		// before them, or open one if they come first. The rtc's start labels precede its first
		// child and its end labels follow its last.
		for (Node childOfRTC = childElem.getFirstChild(), nextChildOfRTC;
		     childOfRTC != null; childOfRTC = nextChildOfRTC)
		{
		    nextChildOfRTC = childOfRTC.getNextSibling();

		    boolean isRT = (childOfRTC.getType() == Node.Type.ELEMENT &&
				    ((Element) childOfRTC).getName() == RT_ELEM);

		    ParagraphVP annotationParagraph;

		    if (isRT) {
			// Reuse an empty paragraph if there's one.
			annotationParagraph = getNextParagraph(annotationList);
			commited = true;
		    } else {
			// Append childOfRTC to the paragraph view
			// of the previous child of the "rtc", or create
			// a new paragraph view if this is its first child.

			if (previousChildOfRTC == null) {
			    // Reuse an empty paragraph if there's one.
			    annotationParagraph = getNextParagraph(annotationList);
			    commited = true;
			} else {
			    assert commited;
			    annotationParagraph = getLastParagraph(annotationList);
			}
		    }

		    if (previousChildOfRTC == null) {
			appendLabelGadgets(true, child,
			    listenerIndex, gadgets, annotationParagraph);
		    }

		    appendGadgets(childOfRTC,
			listenerIndex, gadgets, annotationParagraph);

		    if (nextChildOfRTC == null) {
			appendLabelGadgets(false, child,
			    listenerIndex, gadgets, annotationParagraph);
		    }

		    previousChildOfRTC = childOfRTC;
		}

		if (! commited) {
		    // Empty "rtc": add a paragraph anyway so that it
		    // appears as an empty cell of the tabular rendition.
		    getNextParagraph(annotationList);
		}

		continue;
	    }

	    // Not an "rb", "rp", "rt", "rtc" element.
	    //----------------------------------------

	    ParagraphVP baseParagraph;

	    // Whitespace text stays on the current side, base or annotation, without closing the
	    // group. Other text or elements go to the last base paragraph.
	    if (child.getType() == Node.Type.TEXT && 
		((Text) child).isXMLSpace() &&
		((Text) child).getTextLength() > 0)
	    {
		// Whitespace text. Append it to the last paragraph
		// view.

		if (newBaseParagraph) {
		    baseParagraph = getLastParagraph(baseList);
		} else {
		    baseParagraph = getLastParagraph(annotationList);
		}
	    } else {
		if (! newBaseParagraph) {
		    commitLists(baseList, annotationList);
		    newBaseParagraph = true;
		}

		baseParagraph = getLastParagraph(baseList);
	    }

	    appendGadgets(child, listenerIndex, gadgets, baseParagraph);
	}

	commitLists(baseList, annotationList);

	if (getChildCount() == 0 &&
	    (contentBefore != null || contentAfter != null)) {
	    // Empty ruby: add one empty pair to hold the generated content.
	    addParagraph(baseList);
	    commitLists(baseList, annotationList);
	}

	if (contentBefore != null) {
	    // Child 0 is the first base paragraph.
	    ParagraphVP baseParagraph =
		(ParagraphVP) getChild(0);
	    addGeneratedContent(true, contentBefore, baseParagraph);
	}

	if (contentAfter != null) {
	    // getChildCount() - 2 is the last base paragraph, since the last child is its annotation.
	    ParagraphVP baseParagraph =
		(ParagraphVP) getChild(getChildCount() - 2);
	    addGeneratedContent(false, contentAfter, baseParagraph);
	}
    }

    private ParagraphVP getLastParagraph(List<ParagraphVP> paragraphs)
    {
	int n = paragraphs.size();
	if (n == 0)
	    return addParagraph(paragraphs);

	return paragraphs.get(n - 1);
    }

    private ParagraphVP addParagraph(List<ParagraphVP> paragraphs)
    {
	ParagraphVP p = new ParagraphVP(paraStyle, this,
			    StyledElementViewPart.Role.STANDARD_VIEW);
	paragraphs.add(p);

	return p;
    }

    private ParagraphVP getNextParagraph(List<ParagraphVP> paragraphs)
    {
	ParagraphVP nextParagraph;

	int n = paragraphs.size();

	if (n > 0) {
	    nextParagraph = paragraphs.get(n - 1);

	    // Before layout, width serves as a "used" mark. The last paragraph is reused only when
	    // unmarked, for example one opened by an rp or by whitespace. Layout later overwrites
	    // width.
	    if (nextParagraph.width == 2) {
		// This paragraph has already been used.
		nextParagraph = null;
	    }
	} else {
	    nextParagraph = null;
	}

	if (nextParagraph == null)
	    nextParagraph = addParagraph(paragraphs);

	nextParagraph.width = 2; // Marks the paragraph as used.
	return nextParagraph;
    }

    // Calls ParagraphVP.addChild() on parent.
    private static void appendGadgets(
	Node child,
	int listenerIndex,
	GadgetListImpl gadgets,
	ParagraphVP parent)
    {
	// gadgets is shared scratch storage, emptied before each use. A node with no view contributes
	// nothing.
	NodeView childView = (NodeView) child.getDocumentListenerData(listenerIndex);

	if (childView != null) {
	    gadgets.removeAll();
	    childView.getGadgets(gadgets, listenerIndex);

	    for (int i = 0; i < gadgets.size; ++i) {
		parent.addChild(gadgets.list[i]);
	    }
	}
    }

    private static void appendLabelGadgets(
	boolean start,
	Node child,
	int listenerIndex,
	GadgetListImpl tmp,
	ParagraphVP parent)
    {
	NodeView childView = (NodeView) child.getDocumentListenerData(listenerIndex);

	if (childView != null && childView instanceof GroupView) {
	    GroupView groupView = (GroupView) childView;
	    tmp.removeAll();

	    if (start) {
		groupView.getStartLabelGadgets(tmp);
	    } else {
		groupView.getEndLabelGadgets(tmp);
	    }

	    for (int i = 0; i < tmp.size; ++i) {
		parent.addChild(tmp.list[i]);
	    }
	}
    }

    // Ensure that each "base" or "annotation" paragraph is 
    // associated with a matching "annotation" or "base" paragraph.
    private void commitLists(
	List<ParagraphVP> baseList, List<ParagraphVP> annotationList)
    {
	// Pads the shorter list with empty paragraphs, then adds children pairwise. For example, 2
	// base and 1 annotation paragraphs gain one annotation and yield base0, ann0, base1, ann1.
	// Both lists are cleared for the next group.
	int nbase = baseList.size();
	int nannotation = annotationList.size();

	if (nbase <= 0 && nannotation <= 0)
	    return;

	for (int i = nannotation; i < nbase; ++i) {
	    addParagraph(annotationList);
	}

	for (int i = nbase; i < nannotation; ++i) {
	    addParagraph(baseList);
	}

	for (int i = 0; i < baseList.size(); ++i) {
	    ParagraphVP p = baseList.get(i);

	    // An empty cell gets an empty label so it still holds a line of text.
	    if (p.getChildCount() == 0) {
		p.addChild(new TextLabelVP(
		    textStyle, "", this, StyledElementViewPart.Role.STANDARD_VIEW));
	    }

	    addChild(p);

	    p = annotationList.get(i);

	    if (p.getChildCount() == 0) {
		p.addChild(new TextLabelVP(
		    textStyle, "", this, StyledElementViewPart.Role.STANDARD_VIEW));
	    }

	    addChild(p);
	}

	baseList.clear();
	annotationList.clear();
    }

    private void addGeneratedContent(
	boolean before, StyledElementViewPart[] content, ParagraphVP parent)
    {
	if (before) {
	    // Inserting at 0 in reverse keeps the original order: [a, b] inserts b, then a, giving a,
	    // b, ...
	    for (int i = content.length - 1; i >= 0; --i) {
		StyledElementViewPart p = content[i];
		parent.insertChild(0, (Gadget) p);
	    }
	} else {
	    for (StyledElementViewPart p : content) {
		parent.addChild((Gadget) p);
	    }
	}
    }

    // Tree
    //-----

    // Node
    public Node getModel()
    {
	return element;
    }

    public void getGadgets(GadgetList list, int listenerIndex)
    {
	list.appendGadget(this);
    }

    public void detachingFromModel(Document document, int listenerIndex)
    {
    }

    // StyledElementViewPart
    //----------------------

    public StyledElementView getStyledElementView()
    {
	return this;
    }

    public StyledElementViewPart.Role getRole()
    {
	return StyledElementViewPart.Role.STANDARD_VIEW;
    }

    public void detachingViewFromModel(Document document, int index)
    {
    }

    // View.
    //------

    public ElementView getElementView()
    {
	return this;
    }

    public NodeView getView()
    {
	return this;
    }

    public void getSizeConstraints(Gadget child, Dimension toConstrain)
    {
	toConstrain.width = 1;
	toConstrain.height = 1;
    }

    protected void layoutContent(
	int availableWidth, int availableHeight, boolean layoutChildren)
    {
	if (layoutChildren) {
	    for (Gadget child : children) {
		child.layout(1, 1, true);
	    }
	}

	int leading = getFontMetrics(this.style.fontSpec.font).getLeading();

	int maxParagraphHeight = 0;
	int maxBaseLineHeight = 0;
	int maxAnnotationBaseLineHeight = 0;

	this.width = 0;

	final Gadget[] children = this.children;
	final int n = children.length;

	// Columns are placed left to right. Each is as wide as the wider of its pair, and the narrower
	// one is centered. For example, base 40 and annotation 20 put the annotation at x = width +
	// 10.
	for (int i = 0; i < n; i += 2) {
	    ParagraphVP baseParagraph = (ParagraphVP) children[i];
	    ParagraphVP annotationParagraph = (ParagraphVP) children[i+1];

	    if (annotationParagraph.width < baseParagraph.width) {
		// Center annotationParagraph over baseParagraph.

		annotationParagraph.x =
		    width + ((baseParagraph.width - annotationParagraph.width) / 2);

		baseParagraph.x = width;
	    } else {
		// Center baseParagraph under annotationParagraph.

		annotationParagraph.x = width;

		baseParagraph.x =
		    width + ((annotationParagraph.width - baseParagraph.width) / 2);
	    }

	    this.width += Math.max(baseParagraph.width, annotationParagraph.width);

	    int baseLineHeight = getChildAscent(baseParagraph);
	    int belowBaseLineHeight = (baseParagraph.height - baseLineHeight);

	    // All the base paragraphs share one baseline and all the
	    // annotation paragraphs, placed above them, share another one.

	    maxParagraphHeight = Math.max(maxParagraphHeight, 
		annotationParagraph.height + leading + baseLineHeight);

	    // maxBaseLineHeight holds the largest part of a base paragraph below its baseline.
	    maxBaseLineHeight = Math.max(maxBaseLineHeight, belowBaseLineHeight);

	    maxAnnotationBaseLineHeight = 
		Math.max(maxAnnotationBaseLineHeight, 
		    getChildAscent(annotationParagraph));
	}

	// Height is the tallest annotation plus leading plus base ascent, plus the deepest descent.
	// The ruby's baselines sit at that first sum.
	this.height = maxParagraphHeight + maxBaseLineHeight;

	// The baselines of the ruby are the baseline of its base
	// paragraphs.

	this.lastBaseLine = maxParagraphHeight;
	this.firstBaseLine = this.lastBaseLine;

	for (int i = 0; i < n; i += 2) {
	    ParagraphVP baseParagraph = (ParagraphVP) children[i];
	    ParagraphVP annotationParagraph = (ParagraphVP) children[i+1];

	    // Base paragraphs align on the ruby baseline. Annotation paragraphs align on the largest
	    // annotation ascent, measured from the top.
	    baseParagraph.y = this.firstBaseLine - getChildAscent(baseParagraph);
	    annotationParagraph.y = 
		maxAnnotationBaseLineHeight - getChildAscent(annotationParagraph);
	}
    }

    private static int getChildAscent(Gadget child)
    {
	int ascent = -1;

	if (child instanceof TextLines)
	    ascent = ((TextLines) child).getFirstBaseLine();

	// Falls back to the full height when the child has no text baseline or that baseline lies
	// outside the child.
	if (ascent < 0 || ascent > child.height)
	    ascent = child.height;

	return ascent;
    }

    protected void paintContent(Graphics g) 
    {
	if (gridColor != null) {
	    g.setColor(gridColor);

	    final Gadget[] children = this.children;
	    final int n = children.length;

	    final int lastY = (height - 1);

	    // Vertical separators start at the second column, one pixel left of the column's leftmost
	    // paragraph.
	    for (int i = 2; i < n; i += 2) {
		ParagraphVP p1 = (ParagraphVP) children[i];
		ParagraphVP p2 = (ParagraphVP) children[i+1];

		int x = Math.min(p1.x, p2.x) - 1;
		g.drawLine(x, 0, x, lastY);
	    }

	    // One horizontal line, one pixel above the highest base paragraph, separates the
	    // annotations from the bases.
	    int top = lastY;
	    for (int i = 0; i < n; i += 2) {
		ParagraphVP p = (ParagraphVP) children[i];
		top = Math.min(top, p.y - 1);
	    } 

	    g.drawLine(0, top, width - 1, top);
	}

	// The grid is drawn first, so children paint over it.
	super.paintContent(g);
    }

    // Break-handling stuff.
    //----------------------

    public int[] getNonBreakableVerticalRanges()
    {
	// The whole ruby is one non-breakable range.
	return new int[] { 0, height - 1 };
    }
}
