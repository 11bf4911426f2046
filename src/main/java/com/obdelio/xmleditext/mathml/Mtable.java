/*
 * Displays a MathML table as an inline-table gadget that is both the element's view and the
 * container of its content's gadgets. The ContainerView methods insert and remove child view
 * gadgets so that gadget order follows document order. layout sizes every child minimally, then
 * lets TableLayout arrange them and keeps its size, baseline, axis and rule-line arrays; paint
 * draws those lines under the children. refresh and paintRelayout repaint in place when size,
 * baseline and axis are unchanged and otherwise ask the parent to relayout.
 */
package com.obdelio.xmleditext.mathml;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.GadgetList;
import com.obdelio.xmledit.gadget.GadgetListImpl;
import com.obdelio.xmledit.styledgadget.Box;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.Styleable;
import com.obdelio.xmledit.styledview.ContainerView;
import com.obdelio.xmledit.styledview.StyledView;
import com.obdelio.xmledit.styledview.GroupView;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.styledview.ViewParameters;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

class Mtable
    extends GadgetContainer
    implements StyledElementView, ContainerView, StyledElementViewPart,
	       Styleable, MathTextLines, Constants
{
    private Element element;
    private Style style;
    private StyledViewFactory viewFactory;

    /**
     * Both are -1 until a layout computes them; getFirstBaseLine, getLastBaseLine and getAxis
     * return them unchanged.
     */
    private int baseLine;
    private int axis;

    /**
     * Set by TableLayout; each inner array holds groups of five ints that drawLines decodes.
     */
    private int[][] horizontalLines; // unused if null
    private int[][] verticalLines; // unused if null

    /**
     * Creates a styled view for MathML element <code>mtable</code>.
     */
    public Mtable(Element element, Style style, StyledViewFactory viewFactory)
    {
        this.element = element;
        this.style = style;
        this.viewFactory = viewFactory;

        axis = -1;
        baseLine = -1;
    }

    //--------------------------------------------------------------------
    // ElementView interface.
    //--------------------------------------------------------------------

    public StyledViewFactory getStyledViewFactory() {
        return viewFactory;
    }

    public void initView(ViewParameters viewParameters,
			 ViewParameters startLabelParameters,
			 Style startLabelStyle, ViewParameters endLabelParameters,
			 Style endLabelStyle,
			 StyledViewFactory viewFactory)
    {
    }

    public boolean isCustomView() {
        return false;
    }

    /**
     * Reports an inline table display, with isInlineDisplay agreeing.
     */
    public StyledView.Display getDisplay() {
	return StyledView.Display.INLINE_TABLE;
    }

    public boolean isInlineDisplay() {
        return true;
    }

    public String getViewToolTip() {
        return null;
    }

    //--------------------------------------------------------------------
    // ContainerView interface.
    //--------------------------------------------------------------------

    public Gadget addChildViewGadgets(NodeView nodeView, int vdi) {
        // Finds the gadget preceding the new ones in document order: the last gadget of the
        // nearest earlier sibling that has any, else the last start-label gadget of an enclosing
        // element, climbing until this table's element, which means index 0. The node must lie
        // inside this table's element.
        Node n = nodeView.getModel();

        // 1- find index where to insert child view gadgets.

        int j = -1; // where to insert the view gadgets

        for (;;) {
            // Look for view gadget located immediately before view
            // gadget to add.

            Node prevSibling = n.getPreviousSibling();
            if (prevSibling != null) {
                n = prevSibling;

                NodeView view = (NodeView) n.getDocumentListenerData(vdi);
                // Siblings with no view or no gadgets are skipped; the next pass looks at their
                // own previous sibling.
                if (view == null)
                    continue;

                GadgetListImpl list = new GadgetListImpl();
                view.getGadgets(list, vdi);
                if (list.size <= 0)
                    continue;

                Gadget g = list.list[list.size - 1];
                j = indexOfChild(g) + 1;
                break;
            }

            // No earlier sibling had gadgets: move up one level and try the parent's start label,
            // then the parent's earlier siblings.
            n = n.getParentElement();
            if (n == element) {
                j = 0; // top of child list
                break;
            }

            NodeView view = (NodeView) n.getDocumentListenerData(vdi);
            if (view == null)
                continue;

            GadgetListImpl list = new GadgetListImpl();
            ((GroupView) view).getStartLabelGadgets(list);
            if (list.size <= 0)
                continue;

            Gadget g = list.list[list.size - 1];
            j = indexOfChild(g) + 1;
            break;
        }

        //-----------------------------------------
        // 2- add child view gadgets
        //-----------------------------------------

        GadgetListImpl list = new GadgetListImpl();
        nodeView.getGadgets(list, vdi);
        // A node view with no gadgets adds nothing and returns null instead of this container.
        if (list.size == 0)
            return null;

        // Inserting in reverse at one index keeps document order. Example: gadgets a, b, c with j
        // = 4 go in as c, b, a and end as a, b, c at indexes 4 to 6.
        for (int i = list.size - 1; i >= 0; --i) {
            Gadget g = list.list[i];
            insertChild(j, g);
        }

        // The container which now holds the child view gadgets.
        return this;
    }

    public Gadget removeChildViewGadgets(NodeView nodeView, int vdi) {
        GadgetListImpl list = new GadgetListImpl();
        nodeView.getGadgets(list, vdi);

        for (int i = 0; i < list.size; ++i) {
            Gadget g = list.list[i];
            // Each gadget is detached from whichever parent holds it, which need not be this
            // table.
            g.parent.removeChild(g);
        }

        return this;
    }

    //--------------------------------------------------------------------
    // DocumentListener interface.
    //--------------------------------------------------------------------

    public Node getModel() {
        return element;
    }

    public Element getElement() {
        return element;
    }

    public void getGadgets(GadgetList list, int vdi) {
        list.appendGadget(this);
    }

    public void detachingFromModel(Document doc, int vdi) {
    }

    //-----------------------------------------
    // ElementViewPart interface.
    //-----------------------------------------

    public Style getStyle() {
        return style;
    }

    public boolean hasDynamicVerticalMargins() {
        return false;
    }

    public int getMarginTop() {
        return style.marginTop;
    }

    public int getMarginBottom() {
        return style.marginBottom;
    }

    //-----------------------------------------
    // StyledElementViewPart interface
    //-----------------------------------------

    public StyledElementView getStyledElementView() {
        return this;
    }

    public Role getRole() {
        return Role.STANDARD_VIEW;
    }

    //-----------------------------------------
    // DocumentListener interface.
    //-----------------------------------------

    public void detachingViewFromModel(Document doc, int vdi) {
    }

    //-----------------------------------------
    // NodeView and ElementView interfaces.
    //-----------------------------------------

    public ElementView getElementView() {
        return this;
    }

    public NodeView getView() {
        return this;
    }

    //-----------------------------------------
    // Styleable interface
    //-----------------------------------------

    public void setStyle(Style style) {
        this.style = style;
    }

    //-----------------------------------------
    // TextLines interface
    //-----------------------------------------

    public int getFirstBaseLine() {
        return baseLine;
    }

    public int getLastBaseLine() {
        return baseLine; // only one line of text
    }

    //-----------------------------------------
    // MathTextLines interface
    //-----------------------------------------

    public int getAxis() {
        return axis;
    }

    //--------------------------------------------------------------------
    // Refresh
    //--------------------------------------------------------------------

    public void refresh() {
        // The previous metrics choose below between a local repaint and asking the parent to
        // relayout, which also receives the previous width and height.
        int prevWidth = width;
        int prevHeight = height;
        int prevBaseLine = baseLine;
        int prevAxis = axis;

        relayout(true);

        if (width == prevWidth && height == prevHeight &&
            baseLine == prevBaseLine && axis == prevAxis) {

            repaint(/*x=*/0, /*y=*/0, width, height, /*now=*/true);
        } else {
            if (parent != null) {
                parent.paintRelayout(this, prevWidth, prevHeight,
                                     Side.NONE, -1);
            }
        }
    }

    //--------------------------------------------------------------------
    // Layout
    //--------------------------------------------------------------------

    public void layout(int availableWidth, int availableHeight,
                       boolean relayout)
    {
        int length = children.length;

        // When relayout is false the children's current sizes are reused as they stand.
        if (relayout) {
            for (int i = 0; i < length; ++i) {
                // Minimal size guaranteed.
                // All we need below is children[i].width and
                // children[i].height.

                children[i].layout(1, 1, /*relayoutChildren=*/true);
            }
        }

        // Reset *our* layout attributes.

        height = 0;
        width = 0;

        axis = -1;
        baseLine = -1;

        //-----------------------------------------

        if (length == 0) {
            layoutEmptyContent();
        } else {
            layoutContent();
        }

        //-----------------------------------------

        if (width < 1)
            width = 1;
        if (height < 1)
            height = 1;
    }

    private void layoutEmptyContent() {
        // An empty table takes the empty-content box size; its baseline is the font ascent and the
        // axis sits MathUtil.getAxisOffset above it, so ascent 12 with offset 4 gives axis 8.
        Dimension size = Box.getEmptyContentSize(this, style);
        width = size.width;
        height = size.height;
        baseLine = getFontMetrics(style.fontSpec.font).getAscent();
        axis = baseLine - MathUtil.getAxisOffset(style.fontSpec.font, this);
    }

    private void layoutContent() {
        // A new TableLayout is built on each call and reads this container's children; its line
        // arrays replace the previous ones and may be null, which draws no lines.
        TableLayout layout = new TableLayout(this);
        layout.layout();

        width = layout.width;
        height = layout.height;
        baseLine = layout.baseLine;
        axis = layout.axis;

        horizontalLines = layout.horizontalLines;
        verticalLines = layout.verticalLines;
    }

    //--------------------------------------------------------------------
    // Relayout/resize
    //--------------------------------------------------------------------

    public void paintRelayout(Gadget contained,
			      int prevWidth, int prevHeight, 
			      Side side, int extent)
    {
	int prevThisWidth = width;
	int prevThisHeight = height;

        int prevThisBaseLine = baseLine;
        int prevThisAxis = axis;

	// Passes false where refresh passes true; the same comparison then picks between repainting in
	// place and propagating to the parent.
	relayout(false);

        if (width == prevThisWidth && height == prevThisHeight &&
            baseLine == prevThisBaseLine && axis == prevThisAxis) {
            // Same size: just repaint.

            repaint(/*x=*/0, 0, width, height, /*now=*/true);
	} else {
	    if (parent != null) {
		parent.paintRelayout(this, prevThisWidth, prevThisHeight,
                                     Side.NONE, -1);
	    }
	}
    }

    //--------------------------------------------------------------------
    // Preferred/minimum/maximum size constraints.
    //--------------------------------------------------------------------

    public void getSizeConstraints(Gadget child, Dimension constraints) {
	// Every child is constrained to 1 by 1, matching the minimal space given in layout.
	constraints.width = 1;
	constraints.height = 1;
    }

    //--------------------------------------------------------------------
    // Paint
    //--------------------------------------------------------------------

    public void paint(Graphics g) {
	// The background fills the clip rectangle of the Graphics.
	if (style.backgroundColor != null) {
	    g.setColor(style.backgroundColor);
	    Rectangle clip = g.getClipBounds();
	    g.fillRect(clip.x, clip.y, clip.width, clip.height);
	}

	if (children.length == 0) {
	    paintEmptyContent(g);
	} else {
	    paintContent(g);
	}
    }

    private void paintEmptyContent(Graphics g) {
	Box.drawEmptyContent(g, style, width, height);
    }

    private void paintContent(Graphics g) {
        // Rule lines are drawn before the children so cell content paints over them.
        if (horizontalLines != null) {
            drawLines(g, horizontalLines);
        }

        if (verticalLines != null) {
            drawLines(g, verticalLines);
        }

	super.paint(g); // paint all children
    }

    //-----------------------------------------

    private void drawLines(Graphics g, int[][] lines) {
        // Needs a Graphics2D to change strokes. The stroke in effect on entry serves for solid
        // lines and is restored at the end, leaving the caller's stroke unchanged.
        Graphics2D g2d = (Graphics2D) g;
        g2d.setColor(style.color);

        Stroke solid = g2d.getStroke();

        for (int i = 0; i < lines.length; ++i) {
            int[] desc = lines[i];
            // Each array's length must be a multiple of 5, or reading a group runs past its end.
            int t = desc.length;

            // Each line is described by mode, x0, y0, x1, y1.
            for (int j = 0; j < t; j += 5) {
                int mode = desc[j];
                int x0 = desc[j+1];
                int y0 = desc[j+2];
                int x1 = desc[j+3];
                int y1 = desc[j+4];

                switch (mode) {
                case 1: // dashed
                    g2d.setStroke(DASH_STROKE);
                    g2d.drawLine(x0, y0, x1, y1);
                    break;
                case 2: // solid
                    g2d.setStroke(solid);
                    g2d.drawLine(x0, y0, x1, y1);
                    break;
                // Any other mode, such as 0, draws nothing for that segment.
                default:
                    break;
                }
            }
        }

        g2d.setStroke(solid);
    }

    /**
     * One pixel wide, 4-pixel dashes with 4-pixel gaps, shared by all tables.
     */
    private static final Stroke DASH_STROKE = new BasicStroke(
        /*width=*/1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
        /*miterlimit=*/10f, new float[] { 4, 4 }, /*dash_phase=*/0f);

    //--------------------------------------------------------------------
    // Print
    //--------------------------------------------------------------------

    public void print(Graphics g) {
	// Printing uses the same drawing as painting.
	if (style.backgroundColor != null) {
	    g.setColor(style.backgroundColor);
	    Rectangle clip = g.getClipBounds();
	    g.fillRect(clip.x, clip.y, clip.width, clip.height);
	}

	if (children.length == 0) {
	    printEmptyContent(g);
	} else {
	    printContent(g);
	}
    }

    private void printEmptyContent(Graphics g) {
	paintEmptyContent(g);
    }
    
    private void printContent(Graphics g) {
	paintContent(g);
    }
}
