/*
 * Shows an element as a tree node: a head row with a collapse/expand button or a plain connector,
 * an optional icon, a label and the element name, and the child gadgets stacked below it at an
 * indent. layout sizes the head, then either places the children one gap apart or parks them far
 * off-screen when collapsed. paint draws the head and, only when expanded, the connector lines
 * between children and then the children themselves. A left click in the button zone toggles the
 * collapsed flag; a right click (or Ctrl+click on Mac) opens a menu whose commands collapse or
 * expand the whole subtree.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.gadget.CollapsibleGadget;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.MenuItemSpec;
import com.obdelio.xmledit.gadget.MenuSpec;
import com.obdelio.xmledit.gadget.PaintUtil;
import com.obdelio.xmledit.util.PlatformUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

/**
 * A tree view gadget contains the recursive view of an element in a
 * document, that is: the view of an element, the view of its child
 * elements, the view of their child elements, etc.
 *
 * @see TreeViewFactory
 */
public class TreeView extends GadgetContainer
    implements CollapsibleGadget, ElementView, ElementViewPart
{
    /**
     * Tree view gadget settings.
     */
    public static class Settings extends ViewSettings {
	/**
	 * Indent in pixels of a tree
	 */
	public int indent;
	/**
	 * Gap in pixels between two adjacent elements, two adjacent
	 * texts, an element an text, etc.
	 */
	public int gap;

	/**
	 * Bitmap for the "collapse tree" button.
	 */
	public Image collapseIcon;

	/**
	 * Bitmap for the "expand tree" button.
	 */
	public Image expandIcon;

	public Settings() {
	    backgroundColor = Color.white;
	    textColor = Color.black;
	    arcColor = Color.gray;
	    font = new Font("SansSerif", Font.PLAIN, 10);
	    icon = null;
	    label = null;
	    autoLabel = true;

	    indent = 10;
	    gap = 5;

	    // Both icons are built once here from the arcColor in effect at construction, so assigning
	    // arcColor later leaves them unchanged until they are rebuilt.
	    collapseIcon = TreeViewFactory.Settings.collapseBitmap.getImage(
		arcColor);

	    expandIcon = TreeViewFactory.Settings.expandBitmap.getImage(
		arcColor);
	}
    }

    /**
     * Shared by every TreeView made with the one-argument constructor, so changing its fields
     * affects all of them at once.
     */
    public static final Settings DEFAULT_SETTINGS = new Settings();


    /*
     * Instance
     */

    protected Element element;
    protected Settings settings;

    /**
     * True if the tree view is collapsed.
     */
    protected boolean collapsed = false;

    /**
     * Coordinate used to move the children of a collapsed tree out of sight.
     */
    private static final int OUT_OF_SIGHT = -1000000;

    /*
     * Construction
     */

    /**
     * Creates a new tree with a default view for an element.
     *
     * @param elem the element whose view is to be constructed
     */
    public TreeView(Element elem) {
	this(elem, DEFAULT_SETTINGS);
    }

    /**
     * Creates a new tree with a custom view for an element.
     *
     * @param elem the element whose view is to be constructed.
     * @param settings view settings
     */
    public TreeView(Element elem, Settings settings) {
	this.element = elem;
	this.settings = settings;
    }

    /*
     * Interface Gadget
     */

    public Node getModel() {
	return element;
    }
    public void getGadgets(GadgetList gadgets, int index) {
	// Only this gadget is added, not its children, so the whole subtree counts as a single gadget
	// for its node.
	gadgets.appendGadget(this);
    }
    public void detachingFromModel(Document doc, int index) {
    }

    /*
     * Interface ElementView
     */

    public Element getElement() { return element; }

    public Gadget addChildViewGadgets(NodeView childView, int index) {
	// The slot comes from the child's index in the model, not from the index argument. A negative
	// index means the node is not a child of this element, and null is returned.
	int pos = element.indexOfChild(childView.getModel());
        if (pos < 0) {
            return null;
        } else {
            // When the element has attributes, createElementView has put an attribute gadget in
            // slot 0, so model index 2 becomes gadget slot 3.
            if (element.getAttributeCount() > 0) {
                ++pos;
            }

            insertChild(pos, (Gadget) childView);
            return this;
        }
    }
    public Gadget removeChildViewGadgets(NodeView childView, int index) {
	// The index is ignored; the gadget is removed by identity.
	removeChild((Gadget) childView);
	return this;
    }

    public NodeView getView() {
        return this;
    }

    public ElementView getElementView() {
        return this;
    }

    /*
     * Interface CollapsibleGadget
     */

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    public Settings getSettings() {
        return settings;
    }

    public boolean isCollapsible() {
	// A tree counts as collapsible only if it has at least one child gadget, the attribute gadget
	// included; collapseTree relies on this to skip leaves.
	return children.length > 0;
    }

    public void setCollapsed(boolean flag) {
	// This only stores the flag; callers must call refresh afterwards, as handleMouseEvent and
	// executeCommand do.
	collapsed = flag;
    }

    public boolean isCollapsed() {
	return collapsed;
    }

    /*
     * super
     */

    public void getSizeConstraints(Gadget child, Dimension constraints) {
	// The parent's width is narrowed by the same indent that layout uses to place children; a
	// non-positive width passes through unchanged. Height becomes -1 (no limit). With no parent,
	// the constraints are left untouched.
	if (parent != null) {
	    parent.getSizeConstraints(this, constraints);

	    if (constraints.width > 0) {
		constraints.width -= 
                    TreeViewFactory.Settings.collapseBitmapWidth + 
                    settings.indent;
	    }

	    constraints.height = -1; // don't care
	}
    }

    /**
     * When the tree is collapsed its height is just enough for 
     * painting the head of the tree (the icon + label ).
     */
    public void layout(int constraint, int hint, boolean commit) {
        FontMetrics fm = getFontMetrics(settings.font);
        int lineHeight = fm.getAscent() + fm.getDescent();
        int charWidth = fm.charWidth('x');
	// Head width is the bitmap width plus arcIndent, then one charWidth plus the width of each
	// present icon, label and auto label, plus a trailing charWidth. Example: bitmap 9, charWidth
	// 6, name 40 wide, no icon or label: 9+5+6+40+6 = 66.
	int w = /* collapseBmpWidth */ TreeViewFactory.Settings.collapseBitmapWidth + 
            /* arcIndent */ TreeViewFactory.Settings.arcIndent; // 5
        int h = TreeViewFactory.Settings.collapseBitmapHeight;

	if (settings.icon != null) {
	    w += charWidth + settings.icon.getWidth(null);
	    h = Math.max(h, settings.icon.getHeight(null));
	}
	if (settings.label != null) {
	    w += charWidth + fm.stringWidth(settings.label);
	    h = Math.max(h, lineHeight);
	}
	if (settings.autoLabel) {
	    w += charWidth + 
                 fm.stringWidth(element.getName().format(false, element));
	    h = Math.max(h, lineHeight);
	}

	w += charWidth;

	// On commit, collapsed children are still laid out so their sizes stay current; they are then
	// moved off-screen and the height stays at the head height.
	if (collapsed) {
	    // Hide children
	    for (int i=0; i<children.length; ++i) {
		Gadget child = children[i];

                if (commit) {
                    child.layout(constraint, -1, commit);
                }
		child.y = OUT_OF_SIGHT;
		child.x = OUT_OF_SIGHT;
	    }

        } else {
	    // Example: bitmap width 9 plus indent 10 puts children at x = 19, and the width constraint
	    // shrinks by 19, matching getSizeConstraints.
	    int indent = /* collapseBmpWidth */ 
                TreeViewFactory.Settings.collapseBitmapWidth +
		 settings.indent;

	    if (constraint > 0) {
		constraint -= indent;
	    }

	    // Propagate layout.
	    for (int i=0; i<children.length; ++i) {
		Gadget child = children[i];

                if (commit) {
                    child.layout(constraint, -1, commit);
                }

		child.x = indent;
		// Each child starts one gap below the previous bottom. Example: head 12, gap 5, children
		// 20 and 30 high: y = 17 then 42, and the final height is 72.
		child.y = h + settings.gap;
                h = child.y + child.height;

		int cw = child.x + child.width;
		// Width is the widest of the head and every child's right edge.
		if (cw > w) {
		    w = cw;
		}
	    }
	}

        width = w;
        height = h;
    }

    /**
     * Repaints the affected area when a child changes width only, and
     * shifts the following children when a child changes height only.
     */
    public void paintRelayout(Gadget child, int oldWidth, int oldHeight, 
			      int deltaSide, int deltaLength)
    {
	// Collapsed children are off-screen, so there is nothing to repaint or shift.
	if (collapsed) {
	    return;
	}

	// A width-only change that stays inside this tree's width only needs a repaint of the child's
	// row, up to the right edge; this tree's size is unchanged.
	if (child.height == oldHeight &&
            (child.x + oldWidth < width) && 
            ((child.x + child.width) <= width)) {

            int x;
            // With deltaSide 4 the repaint starts deltaLength pixels left of the child's new right
            // edge; otherwise it starts at the child's left.
            if (deltaSide == 4) {
                x = child.x + child.width - deltaLength;
            } else {
                x = child.x;
            }

	    repaint(x, child.y, width - x, child.height);

	} else if (child.width == oldWidth) {
	    // For a height-only change, the later siblings shift by d and this tree grows by d. The
	    // parent is then told with deltaSide 2 and a length that runs from y to the new bottom.
	    int d = child.height - oldHeight;

	    int i = indexOfChild(child) + 1;
	    while (i < children.length) {
		children[i].y += d;
		++i;
	    }

	    height += d;

            int y;
            if (deltaSide == 2) {
                y = child.y + child.height - deltaLength;
            } else {
                y = child.y;
            }

            parent.paintRelayout(this, 
                                 width, height - d,
                                 2, height - y);

	} else {
	    // When both dimensions change, or the width overflows, the general container handling is
	    // used.
	    super.paintRelayout(child, oldWidth, oldHeight, 
				deltaSide, deltaLength);
	}
    }

    public void paint(Graphics g) {
        if (settings.backgroundColor != null) {
            // The clip is filled before the children paint over it; with a null background nothing
            // is filled.
            Rectangle clip = g.getClipBounds();
            g.setColor(settings.backgroundColor);
            g.fillRect(clip.x, clip.y, clip.width, clip.height);
        }

	paintHead(g);

	if (!collapsed) {
	    paintArcs(g);
	    super.paint(g);
	}
    }

    private void paintHead(Graphics g) {
	PaintUtil.configureTextRendering(g);

	// The head height is recomputed exactly as in layout, so y0 matches the laid-out head; the two
	// computations must stay in sync.
	FontMetrics fm = g.getFontMetrics(settings.font);
	int ascent = fm.getAscent();
	int lineHeight = ascent + fm.getDescent();
	int charWidth = fm.charWidth('x');

	// Compute height of head.

	int h = TreeViewFactory.Settings.collapseBitmapHeight; 

	if (settings.icon != null) {
	    h = Math.max(h, settings.icon.getHeight(null));
	}
	if (settings.label != null) {
	    h = Math.max(h, lineHeight);
	}
	if (settings.autoLabel) {
	    h = Math.max(h, lineHeight);
	}

	// Paint head.

	int x = TreeViewFactory.Settings.collapseBitmapWidth / 2;
        int y0 = h / 2;

	g.setColor(settings.arcColor);

	// A leaf gets no button. Its line at half the bitmap width is the same column that paintArcs
	// uses in the parent, so the parent's connector runs through this head.
	if (children.length == 0) {
	    g.drawLine(x, 0, x, y0);

	    // This checks the model's next sibling, not the next gadget.
	    if (element.getNextSibling() != null) {
		g.drawLine(x, y0, x, height - 1);
	    }

	    int arcEnd = TreeViewFactory.Settings.collapseBitmapWidth+TreeViewFactory.Settings.arcIndent;
	    g.drawLine(x, y0, arcEnd-1, y0);

	    x = arcEnd + charWidth;

	} else {
	    // The button is centred on y0: the expand icon when collapsed, the collapse icon
	    // otherwise. Lines run above it, below it when a sibling follows, and a stub runs right to
	    // arcIndent.
	    Image bmp = collapsed ? 
                settings.expandIcon : settings.collapseIcon;
            int y = y0 - TreeViewFactory.Settings.collapseBitmapHeight / 2;

	    g.drawImage(bmp, 0, y, null);
	    g.drawLine(x, 0, x, y-1);

	    if (element.getNextSibling() != null) {
		g.drawLine(x, y+TreeViewFactory.Settings.collapseBitmapHeight, x, height-1);
	    }

	    x = TreeViewFactory.Settings.collapseBitmapWidth+TreeViewFactory.Settings.arcIndent;
	    g.drawLine(TreeViewFactory.Settings.collapseBitmapWidth, y0, x-1, y0);

	    x += charWidth;
	}

	if (settings.icon != null) {
	    g.drawImage(settings.icon, x, 
                        y0 - settings.icon.getHeight(null) / 2, 
                        null);
	    x += settings.icon.getWidth(null) + charWidth;
	}

	g.setColor(settings.textColor);
	g.setFont(settings.font);

	// The baseline centres the ascent+descent box on y0. Example: y0 6, ascent 10, descent 2 gives
	// 6 - 6 + 10 = 10.
	y0 = y0 
            - /* lineHeight = ascent+descent*/ lineHeight / 2 
            + ascent;

	if (settings.label != null) {
	    g.drawString(settings.label, x, y0);
	    x += fm.stringWidth(settings.label) + charWidth;
	}	
		
	if (settings.autoLabel) {
	    // The same format call as in layout, so the drawn width matches the reserved width.
	    g.drawString(element.getName().format(false, element), x, y0);
	}
    }

    private void paintArcs(Graphics g) {
	// With fewer than two children there is no gap between children to connect.
	if (children.length <= 1)
	    return;

	g.setColor(settings.arcColor);

	Gadget g1 = children[0];

        /* collapseBmpWidth */
	int x = g1.x + TreeViewFactory.Settings.collapseBitmapWidth / 2;
	int y = g1.y + g1.height;

	for (int i=1; i<children.length; ++i) {
	    Gadget g2 = children[i];
	    g.drawLine(x, y, x, g2.y-1);
	    y = g2.y + g2.height;
	}
    }

    public void print(Graphics g) {
	// Unlike paint, print fills no background.
	paintHead(g);

	if (!collapsed) {
	    paintArcs(g);
	    super.print(g);
	}
    }

    /**
     * Returns the head row as one {start, end} pair that must be kept unbroken: the whole height
     * when collapsed or childless, otherwise the rows above the first child.
     */
    public int[] getNonBreakableVerticalRanges() {
        int y1;

        if (collapsed || children.length == 0) {
            y1 = height - 1;
        } else {
            y1 = children[0].y - 1;
        }

	return new int[] { 0, y1 };
    }

    public boolean grabsMouseButton(MouseEvent e) {
	if (children.length == 0) {
	    return false;
	}

	// The hit zone is the left strip, bitmap width plus arcIndent wide, above the first child (the
	// full height when collapsed). Modifiers must match exactly, so Shift+click, for example, is
	// rejected.
	boolean b = e.getX() < TreeViewFactory.Settings.collapseBitmapWidth + TreeViewFactory.Settings.arcIndent &&
	    e.getY() < (collapsed ? height : children[0].y);

	if (b) {
	    int m = e.getModifiers();
	    b = (m == InputEvent.BUTTON1_MASK ||
                 m == InputEvent.BUTTON3_MASK ||
                 (PlatformUtil.IS_MAC_OS &&
                  m == (InputEvent.BUTTON1_MASK | InputEvent.CTRL_MASK)));
	}

	return b;
    }
    public void handleMouseEvent(MouseEvent e) {
	int m = e.getModifiers();

	// A plain left click toggles on MOUSE_CLICKED; the menu opens on MOUSE_PRESSED. The modifier
	// rules are the same as in grabsMouseButton.
	if (m == InputEvent.BUTTON1_MASK && 
	    e.getID() == MouseEvent.MOUSE_CLICKED) {

	    collapsed = !collapsed;
	    refresh();

	} else if ((m == InputEvent.BUTTON3_MASK ||
                    (PlatformUtil.IS_MAC_OS &&
                     m == (InputEvent.BUTTON1_MASK | InputEvent.CTRL_MASK))) &&
		   e.getID() == MouseEvent.MOUSE_PRESSED) {

	    showMenu(menuSpec, e.getX(), e.getY());
	}
    }

    /**
     * One static menu is shared by all trees; its command names are the ones tested in
     * executeCommand.
     */
    private static MenuSpec menuSpec = new MenuSpec
    (
        null, 

	new MenuItemSpec[]
        {
	    new MenuItemSpec(Msg.msg("TV.collapseTree"),
			     null, null, "collapseTree"),
	    new MenuItemSpec(Msg.msg("TV.expandTree"),
			     null, null, "expandTree"),
	}
    );

    /**
     * Unknown commands are ignored, and null is always returned.
     */
    public Object executeCommand(Gadget source, String command, int x, int y) {
	if (command.equals("collapseTree")) {
	    collapseTree(this, true);
	    refresh();

	} else if (command.equals("expandTree")) {
	    collapseTree(this, false);
	    refresh();
	}

	return null;
    }

    /**
     * Works depth-first: descendants first, then this container. It walks any GadgetContainer but
     * sets the flag only on collapsible ones with children; the caller refreshes once, at the
     * root.
     */
    private static void collapseTree(GadgetContainer tree, boolean flag) {
	Gadget[] g = tree.getChildren();

	for (int i=0; i<g.length; ++i) {
	    if (g[i] instanceof GadgetContainer) {
		collapseTree((GadgetContainer) g[i], flag);
	    }
	}

	if (tree instanceof CollapsibleGadget) {
	    CollapsibleGadget collapsible = (CollapsibleGadget) tree;
	    if (collapsible.isCollapsible()) {
		collapsible.setCollapsed(flag);
	    }
	}
    }
}
