/*
 * Shows the path of the node at the caret, or of the selected node, in the active document view as
 * a strip of items, and turns clicks on those items into selection changes in that view.
 * editingContextChanged works out which node to display and sets two flags, select and annotate,
 * from the view's mark manager and element editor, then calls setNode. paintItems reads those
 * flags to highlight the end of the path and to underline it in orange or red before the inherited
 * items are drawn. The tool registers itself as its own listener, so clicks come back through
 * nodeSelected, which relies on initApp having set app.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.validate.AnyDocumentType;
import com.obdelio.xml.validate.AnyElementType;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.LaxElementType;
import com.obdelio.xmledit.cmd.edit.ContextualMenu;
import com.obdelio.xmledit.cmd.select.NodePath;
import com.obdelio.xmledit.cmd.select.NodePathEvent;
import com.obdelio.xmledit.cmd.select.NodePathListener;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.MenuSpec;
import com.obdelio.xmledit.view.DocumentPane;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppTool;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.InputEvent;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * A node path with the additional behavior required by its use in a tool.
 */
public final class NodePathTool
    extends NodePath implements AppTool, NodePathListener
{
    /**
     * Chooses the underline paintItems draws under the end of the path: none, orange for UNCHECKED
     * (the parent's type is a LaxElementType) or red for UNCONSTRAINED (an AnyElementType).
     */
    private static enum Annotate {
	NONE,
	UNCHECKED,
	UNCONSTRAINED;
    };

    /**
     * Chooses which item gets the select color: NODES fills the last item and IMPLICIT_ELEMENT
     * fills the element item just before the trailing item; paintItems has no case for NONE or
     * TEXT, so they get no fill.
     */
    private static enum Select {
	NONE,
	TEXT,
	NODES,
	IMPLICIT_ELEMENT;
    }

    private String helpId;
    private App app;
    private String id;

    private Annotate annotate = Annotate.NONE;
    private Select select = Select.NONE;
    /**
     * Recomputed on each setBackground call, so the highlight is a shade of the current
     * background.
     */
    private Color selectColor;

    public NodePathTool()
    {
	// A throwaway JLabel supplies the look and feel's default label colors and font, so the strip
	// matches ordinary labels.
	JLabel temp = new JLabel();
	Color bg = temp.getBackground();
	Color fg = temp.getForeground();
	Font f = temp.getFont();

	setDragEnabled(false);

	setFont(f);
	setForeground(fg);
	setBackground(bg);

	// The separator is one shade darker than the background, and the read-only color is darker
	// again with blue raised by 32 and capped at 255; e.g. a blue channel of 240 after darker()
	// becomes 255, not 272.
	Color sc = bg.darker();
	setSeparatorColor(sc);
	sc = sc.darker();
	sc = new Color(sc.getRed(), sc.getGreen(),
		       Math.min(255, sc.getBlue() + 32));
	setReadOnlyColor(sc);

	setBorderRelief(Relief.SUNKEN);

	// Clicks on items reach nodeSelected through this registration.
	addNodePathListener(this);
    }

    public void setBackground(Color c)
    {
	super.setBackground(c);
	// The constructor goes through this override, so selectColor is set before the first paint.
	selectColor = AWTUtil.changeBrightness(c, 0.1f);
    }

    protected void paintItems(Graphics g, Dimension size)
    {
	int numItems = items.length;

	// The last item ends at max, the smaller of the intrinsic and actual widths minus the margin,
	// and the positions below are measured leftwards from there.
	int max = Math.min(intrinsicSize.width, size.width) - marginWidth;
	int x = -1;
	int width = 0;

	switch (select) {
	case NODES:
	    {
		width = items[numItems - 1].width;
		x = max - width;
	    }
	    break;
	case IMPLICIT_ELEMENT:
	    {
		// Highlight the element item, not the trailing text item.
		width = items[numItems - 2].width;
		// E.g. with max 300, trailing item 40 wide, separator 10 and element item 60, x is 190 and
		// the fill covers 190 to 250.
		x = max - width - separatorSize - items[numItems - 1].width;
	    }
	    break;
	}

	// width stays 0 for NONE and TEXT, so no fill is drawn.
	if (width > 0) {
	    g.setColor(selectColor);
	    g.fillRect(x, marginHeight, width, size.height - 2*marginHeight);
	}

	if (annotate != Annotate.NONE) {
	    FontMetrics fm = getFontMetrics(getFont());
	    int descent = fm.getDescent();
	    int ascent = fm.getAscent();

	    // The underline row is placed at the bottom of the descent, below the text.
	    int y = marginHeight + ascent + descent - 1;
	    x = max - items[numItems - 1].width;

	    Node node = items[numItems - 1].node;
	    // When the last item is not an Element, the underline also runs under the separator and
	    // the item before it, so it starts at the enclosing element.
	    if (!(node instanceof Element)) {
		x -= (separatorSize + items[numItems - 2].width);
	    }
	    int x2 = max - 1;

	    if (annotate == Annotate.UNCHECKED) {
		g.setColor(Color.orange);
	    } else {
		g.setColor(Color.red);
	    }

	    // When the descent allows it, two dashed strokes with phases 0 and 2 of a 2-on, 2-off
	    // pattern are drawn on adjacent rows, so their dashes alternate; otherwise a single solid
	    // line is drawn.
	    if (descent > 2) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setStroke(STROKE1);
		g2.drawLine(x, y, x2, y);
		--y;
		g2.setStroke(STROKE2);
		g2.drawLine(x, y, x2, y);
	    } else {
		g.drawLine(x, y, x2, y);
	    }
	}

	// Fill and underline are painted first so the inherited item text is drawn over them.
	super.paintItems(g, size);
    }

    private static final float[] PATTERN = {2, 2};
    private static final
	BasicStroke STROKE1 = new BasicStroke(
	    0.01f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER,
	    10.0f, PATTERN, 0.0f);
    private static final
	BasicStroke STROKE2 = new BasicStroke(
	    0.01f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER,
	    10.0f, PATTERN, 2.0f);

    public void nodeSelected(NodePathEvent npe)
    {
	int contextualMenuMask =
	    (SystemUtil.IS_MAC_OS ? InputEvent.META_MASK :
	     InputEvent.CTRL_MASK);

	// With no active document view there is nothing to select, so the click is ignored.
	DocumentView docv = app.checkActiveDocumentView();
	if (docv == null) {
	    return;
	}

	Node oldNode = this.displayedNode;
	Node newNode = npe.node;

	int modifiers = npe.modifiers;

	// Modifiers must match exactly: a plain left click only selects; a right click, or Control
	// plus left click on Mac OS, selects and then shows the contextual menu; other combinations
	// such as Shift plus click do nothing.
	if (modifiers == InputEvent.BUTTON1_MASK) {
	    selectNode(docv, oldNode, newNode);
	} else if (modifiers == InputEvent.BUTTON3_MASK ||
		   (SystemUtil.IS_MAC_OS &&
		    modifiers == (InputEvent.BUTTON1_MASK |
				  InputEvent.CTRL_MASK))) {
	    selectNode(docv, oldNode, newNode);

	    // The menu is built from the view after selectNode, so it reflects the node just clicked.
	    MenuSpec menuSpec = ContextualMenu.buildMenuSpec(docv, -1, -1);
	    if (menuSpec != null) {
		DocumentPane docpan = (DocumentPane) docv.getPanel();

		Point loc = npe.point;
		int xpos = loc.x;
		// The menu opens at the click's x and the strip's bottom inner edge, converted into the
		// document pane's coordinates.
		int ypos = getHeight() - marginHeight;

		loc = SwingUtilities.convertPoint(this, xpos, ypos, docpan);
		docpan.showMenu(menuSpec, loc.x, loc.y, docv);
	    }
	}
    }

    /**
     * Selects newNode in the view; when the view has command listeners and newNode is an ancestor
     * of oldNode, the climb is reported as parentOrNode selectNode commands.
     */
    private static final void selectNode(DocumentView docv,
					 Node oldNode, Node newNode)
    {
	boolean notifyCommandListeners = docv.hasCommandListeners();

	boolean nodeChanged = false;
	if (notifyCommandListeners) {
	    Node oldSel = docv.getSelectedNode();
	    // Read before docv.selectNode changes the view's selection.
	    nodeChanged = oldSel != oldNode;
	}

	docv.selectNode(newNode);

	if (notifyCommandListeners &&
	    oldNode != null &&
	    newNode != null &&
	    newNode.isAncestorOf(oldNode)) {

	    if (nodeChanged) {
		// Represent the selectNode(newNode) command.
		docv.notifyCommandListeners("selectNode", "parentOrNode",
					    -1, -1);
	    }

	    // E.g. oldNode a text node inside p inside section and newNode that section: the loop
	    // visits the text node and p, giving two notifications.
	    for (Node p = oldNode; p != newNode; p = p.getParent()) {
		// One notification per level climbed from oldNode up to
		// newNode.
		docv.notifyCommandListeners("selectNode", "parentOrNode",
					    -1, -1);
	    }
	}
    }

    public void setHelpId(String helpId)
    {
	this.helpId = helpId;
    }

    public String getHelpId()
    {
	return helpId;
    }

    public void initApp(App app, String id)
    {
	this.app = app;
	this.id  = id;
    }

    public App getApp()
    {
	return app;
    }

    public String getId()
    {
	return id;
    }

    public void applyPreferences()
    {
    }

    public void flushPreferences()
    {
    }

    public void activeEditorChanged()
    {
	editingContextChanged();
    }

    /**
     * The flags are reset, then select and node come from the mark manager, then annotate is
     * refined through the element editor, and only after that is setNode called.
     */
    public void editingContextChanged()
    {
	Node node = null;

	select   = Select.NONE;
	annotate = Annotate.NONE;

	DocumentView docv = app.checkActiveDocumentView();
	if (docv != null) {
	    MarkManager mm = docv.getMarkManager();

	    // A node selection takes precedence and gives NODES; otherwise a mark at a different place
	    // from the dot gives TEXT, and a missing or coinciding mark gives IMPLICIT_ELEMENT.
	    NodeMark nodeMark = mm.getSelected();
	    if (nodeMark == null) {
		TextLocation dot = mm.getDot();
		if (dot != null) { // i.e. document is not empty.
		    node = dot.getNode();

		    TextLocation mark = mm.getMark();
		    if (mark != null &&
			(mark.getTextNode() != dot.getTextNode() ||
			 mark.getOffset() != dot.getOffset())) {
			// Mark and dot are not at the same location.
			select = Select.TEXT;
		    } else {
			select   = Select.IMPLICIT_ELEMENT;
			annotate = Annotate.UNCONSTRAINED;
		    }
		}
	    } else {
		node = nodeMark.getNode();
		select   = Select.NODES;
		annotate = Annotate.UNCONSTRAINED;
	    }
	}

	// Here UNCONSTRAINED only requests an annotation: it is cleared and then set from the element
	// type. docv is not null at this point, because annotate is only set when a view exists.
	if (annotate != Annotate.NONE) {
	    annotate = Annotate.NONE;

	    ElementEditor ee = docv.getElementEditor();

	    // With an AnyDocumentType document type nothing is underlined.
	    if (!(ee.getDocumentType() instanceof AnyDocumentType)) {
		Element parent = null;
		// A selected element is checked itself; any other node is checked through its parent
		// element.
		if (node instanceof Element) {
		    parent = (Element) node;
		} else {
		    parent = node.getParentElement();
		}

		if (parent != null) {
		    // The element editor is pointed at parent to read its type; an ElementType that is
		    // neither lax nor any leaves annotate at NONE.
		    ee.editElement(parent);
		    ElementType et = ee.getEditedElementType();
		    if (et instanceof LaxElementType) {
			annotate = Annotate.UNCHECKED;
		    } else if (et instanceof AnyElementType) {
			annotate = Annotate.UNCONSTRAINED;
		    }
		}
	    }
	}

	setNode(node);
    }

    public boolean isEditingContextSensitive()
    {
	return true;
    }

    public void namespacePrefixesChanged()
    {
	// The same node is set again so that the path is rebuilt with the changed prefixes.
	setNode(getNode());
    }

    public void validityStateChanged()
    {
    }

    public void saveStateChanged()
    {
    }

    public void undoStateChanged()
    {
    }

    public void destroyApp()
    {
    }
}
