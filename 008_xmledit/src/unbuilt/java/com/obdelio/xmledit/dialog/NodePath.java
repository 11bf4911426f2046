package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.awtutil.ImageResource;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.gadget.PaintUtil;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.event.EventListenerList;

/**
 * NodePath is a light weight component
 * showing the path to a node. If path elements don't fit into
 * NodePath.getSize(), leading path elements are truncated.
 */
public class NodePath extends Component
    implements FileDragSupport.Draggable
{
    protected Node displayedNode = null;
    protected Dimension intrinsicSize = null;

    protected static class Item {
	public Node node; /* non-null */
	public String tag; /* non-null */
	public boolean readOnly;
	public int x;
	public int width;
    }

    protected Item[] items = null;

    protected EventListenerList listenerList = new EventListenerList();

    // Default=1.
    protected int marginWidth  = 1;
    // Default=1.
    protected int marginHeight = 1;
    // Default=7.
    protected int separatorSize = 7;

    // read-only elements and PIs are drawn using this color.
    // Default=Color.gray.
    protected Color readOnlyColor = Color.gray;

    // Default=Color.black.
    protected Color separatorColor = Color.black;

    // Either NodePath.RELIEF_FLAT, _SUNKEN or _RAISED.
    // Default=NodePath.RELIEF_FLAT.
    protected int separatorRelief = RELIEF_FLAT;
    // Either NodePath.RELIEF_FLAT, _SUNKEN or _RAISED.
    // Default=NodePath.RELIEF_FLAT.
    protected int borderRelief = RELIEF_FLAT;

    // Default=false.
    protected boolean dragEnabled = false;
    protected FileDragSupport dragSupport = null;
    protected static Image docIcon = null;
    protected static int docIconWidth = -1;
    protected static int docIconHeight = -1;

    public final static int RELIEF_FLAT   = 0;
    public final static int RELIEF_SUNKEN = 1;
    public final static int RELIEF_RAISED = 2;

    public NodePath()
    {
	enableEvents(AWTEvent.MOUSE_EVENT_MASK);

	// Shared by every instance: the icon is loaded once, on first construction, and its size is
	// read right away because relayout() and paint() use it.
	if( docIcon == null ) {
	    docIcon = ImageResource.get(
		nodePathClass != null ? nodePathClass : 
		(nodePathClass =
		 classForName("com.obdelio.xmledit.dialog.NodePath")),
		"bookmark.gif");

	    docIconWidth = docIcon.getWidth(null);
	    docIconHeight = docIcon.getHeight(null);
	}

	dragSupport = new FileDragSupport(this);
    }

    /**
     * Adds NodePathListener to this NodePath.
     * @param l NodePathListener to add to this NodePath.
     * @see #removeNodePathListener
     */
    public void addNodePathListener(NodePathListener l)
    {
	listenerList.add(
	    nodePathListenerClass != null ? nodePathListenerClass :
	    (nodePathListenerClass = classForName(
		"com.obdelio.xmledit.dialog.NodePathListener")), l);
    }

    /**
     * Removes NodePathListener from this NodePath.
     * @param l NodePathListener to remove from this NodePath.
     * @see #addNodePathListener
     */
    public void removeNodePathListener(NodePathListener l)
    {
	listenerList.remove(
	    nodePathListenerClass != null ? nodePathListenerClass :
	    (nodePathListenerClass = classForName(
		"com.obdelio.xmledit.dialog.NodePathListener")), l);
    }

    /**
     * Sets the Node for which to display the path.
     * @param node the Node for which to display the path.
     * @see #getNode
     */
    public void setNode(Node node)
    {
	displayedNode = node;
	invalidate();
	repaint();
    }

    public void invalidate()
    {
	intrinsicSize = null;
	items = null; // This will force a relayout() on next use.
	super.invalidate();
    }

    /**
     * @return currently displayed node. Can be null.
     * @see #setNode
     */
    public Node getNode() { return displayedNode; }

    // Componenent setters/getters.
    //

    public void setFont(Font f)
    {
	super.setFont(f);
	invalidate();
	repaint();
    }

    public void setBackground(Color c)
    {
	super.setBackground(c);
	repaint();
    }

    public void setForeground(Color c)
    {
	super.setForeground(c);
	repaint();
    }

    public void setReadOnlyColor(Color c)
    {
	readOnlyColor = c;
	repaint();
    }

    public Color getReadOnlyColor() { return readOnlyColor; }

    public void setMarginWidth(int n)
    {
	marginWidth = n;
	invalidate();
	repaint();
    }

    public int getMarginWidth() { return marginWidth; }

    public void setMarginHeight(int n)
    {
	marginHeight = n;
	invalidate();
	repaint();
    }

    public int getMarginHeight() { return marginHeight; }

    public void setSeparatorSize(int sz)
    {
	separatorSize = sz;
	invalidate();
	repaint();
    }

    public int getSeparatorSize() { return separatorSize; }

    public void setSeparatorColor(Color c)
    {
	separatorColor = c;
	repaint();
    }

    public Color getSeparatorColor() { return separatorColor; }

    public void setSeparatorRelief(int n)
    {
	separatorRelief = n;
	repaint();
    }

    public int getSeparatorRelief() { return separatorRelief; }

    public void setBorderRelief(int n)
    {
	borderRelief = n;
	repaint();
    }

    public int getBorderRelief() { return borderRelief; }

    public void setDragEnabled(boolean flag)
    {
	if( flag != dragEnabled ) {
	    dragEnabled = flag;
	    invalidate();
	    repaint();
	}
    }

    public boolean isDragEnabled() { return dragEnabled; }

    /**
     * Same as the preferred size.
     */
    public Dimension getMinimumSize() { return getPreferredSize(); }

    /**
     * Adjust NodePath's preferred width to size needed to draw all of the
     * node path.
     * @return NodePath's preferred size. Non-null.
     */
    public Dimension getPreferredSize()
    {
	if( intrinsicSize == null )
	    relayout();

	return intrinsicSize;
    }

    // Painting and event handling.
    //

    private void relayout()
    {
	// Always rebuilt from scratch; invalidate() clears both intrinsicSize and items, so any setter
	// that changes the layout forces this to run again.
	intrinsicSize = new Dimension();

	// Font height.

	FontMetrics fm = getFontMetrics(getFont());
	intrinsicSize.height =
	    fm.getAscent() + fm.getDescent();

	if( dragEnabled ) {
	    // Make space for the document icon.
	    intrinsicSize.height = Math.max(docIconHeight, intrinsicSize.height);
	}

	if( displayedNode != null ) {
	    // Split the path into its elements.

	    int i;
	    int n = 0;

	    // First pass only counts the ancestors so the array can be sized exactly.
	    for( Node node = displayedNode;
		 node != null;
		 node = node.getParentElement() ) {

		++n;
	    }

	    items = new Item[n];

	    for( Node node = displayedNode; node != null;
		 node = node.getParentElement() ) {
		Item item = new Item();
		// Filled from the end: the displayed node goes last and the root element first, so items
		// read left to right from root to leaf.
		items[--n] = item;

		item.node = node;

		int nodeType = node.getNodeType();

		// Elements show their formatted name; other nodes show '#' plus the type name, and PIs
		// also add their target, for example "#processing-instruction(xml-stylesheet)".
		if( nodeType == 4 /*element*/ ) {
		    Element elem = (Element)node;
		    item.tag = elem.getName().format(false, elem);
		} else {
		    StringBuffer sb = new StringBuffer();
		    sb.append('#');
		    sb.append(Node.getNodeTypeName(nodeType));

		    if( nodeType == 2 /*processing instruction*/ ) {
			sb.append('(');
			sb.append(((ProcessingInstruction)node).getTarget());
			sb.append(')');
		    }

		    item.tag = sb.toString();
		}
	    }

	    // Width.
	    // Find if any of the path items is read-only.

	    // In a read-only document, all items are read-only.
	    n = displayedNode.getDocument().isReadOnly() ? 0 : -1;
	    int x = marginWidth;

	    if( dragEnabled ) {
		// Make space for the document icon.
		x += docIconWidth + separatorSize;
	    }

	    for( i = 0; i < items.length; ++i ) {
		Item item = items[i];

		if( i > 0 ) {
		    x += separatorSize;
		}

		item.x = x;
		item.width = fm.stringWidth(item.tag);
		x += item.width;

		// Only the first read-only element or PI is recorded; everything after it in the path is
		// marked read-only below. Starting n at 0 marks the whole path when the document itself is
		// read-only.
		if( (n < 0)
		    && ((item.node instanceof Element
			 && ((Element)item.node).isReadOnly())
			|| (item.node instanceof ProcessingInstruction
			    && ((ProcessingInstruction)item.node).isReadOnly())) )
		{
		    // The items following it are also read-only.
		    n = i;
		}
	    }

	    // Example: marginWidth 1, separatorSize 7, items 30 and 40 wide, no icon: item x values
	    // are 1 and 38, and the width is 1+30+7+40+1 = 79.
	    intrinsicSize.width = x + marginWidth;

	    if( n >= 0 ) {
		for( i = n; i < items.length; ++i )
		    items[i].readOnly = true;
	    }
	} else {
	    items = null;
	    // With no node, only the margins are left, so the width is 2 * marginWidth.
	    intrinsicSize.width = 2 * marginWidth;
	}

	intrinsicSize.height += 2 * marginHeight;
    }

    public void paint(Graphics g)
    {
	if( intrinsicSize == null )
	    relayout();

	Dimension sz = getSize();

	PaintUtil.configureTextRendering(g);

	// Erase background.

	g.setColor(getBackground());
	g.fillRect(0, 0, sz.width, sz.height);

	// The 3D border is drawn inside the margins, so it is skipped when either margin is zero.
	if( borderRelief != RELIEF_FLAT
	    && marginWidth > 0 && marginHeight > 0 ) {

	    g.draw3DRect(0, 0, sz.width - 1, sz.height - 1,
			 borderRelief == RELIEF_RAISED);
	}

	if( items == null )
	    return;

	paintItems(g, sz);
    }

    protected void paintItems(Graphics g, Dimension sz)
    {
	g.setFont(getFont());
	Color fg = getForeground();

	FontMetrics fm = getFontMetrics(getFont());
	int baseline = fm.getAscent();
	int descent = fm.getDescent();
	baseline = marginHeight + baseline;

	// It may be the case that intrisicSize.width > sz.width
	// (This is how truncation is implemented.)
	int x = Math.min(intrinsicSize.width, sz.width) - marginWidth;

	// Separators are vertically centred; the square is separatorSize - 2 wide and sits one pixel
	// inside its slot.
	int separatorTop = intrinsicSize.height / 2 - separatorSize / 2 + 1;
	// All separators are squares.
	int separatorSz = separatorSize - 2;
	
	for( int i = items.length - 1; i >= 0; --i ) {
	    Item item = items[i];

	    x -= item.width;

	    g.setColor(!item.readOnly ? fg : readOnlyColor);
	    g.drawString(item.tag, x, baseline);

	    if( i > 0 ) {
		x -= separatorSize;

		g.setColor(separatorColor);

		switch( separatorRelief ) {
		default:
		    g.fillRect(x + 1, separatorTop, separatorSz, separatorSz);
		    break;

		case RELIEF_SUNKEN: 
		    g.fill3DRect(x + 1, separatorTop, separatorSz, separatorSz,
				 false);
		    break;

		case RELIEF_RAISED:
		    g.fill3DRect(x + 1, separatorTop, separatorSz, separatorSz,
				 true);
		    break;
		}

	    }
	}

	if( dragEnabled ) {
	    // The icon is placed left of the first item, leaving only half a separator of space, while
	    // relayout() reserved a full separatorSize.
	    x -= docIconWidth + separatorSize / 2;
	    int docIconTop = intrinsicSize.height / 2 - docIconHeight / 2 + 1;

	    g.drawImage(docIcon, x, docIconTop, null);
	}
    }

    protected void processMouseEvent(MouseEvent ev)
    {
	// Only single clicks select a node; double clicks and other mouse events are passed on without
	// notifying listeners.
	if( displayedNode != null
	    && ev.getID() == MouseEvent.MOUSE_CLICKED
	    && ev.getClickCount() == 1 ) {

	    notifyListeners(ev.getModifiers(), ev.getPoint());
	}

	super.processMouseEvent(ev);
    }

    private void notifyListeners(int modifiers, Point point)
    {
	int x = translateMouseClick(point.x);
	Node node = null;

	int separatorSz = separatorSize / 2;

	// Matching runs from the last item backwards, so where two hit ranges overlap by a pixel, the
	// deeper item wins.
	for( int i = (items == null) ? -1 : items.length - 1; i >= 0; --i ) {
	    Item item = items[i];

	    // Example: item.x 38, width 40, separatorSize 7: clicks from 35 to 81 hit this item.
	    if( x >= item.x - separatorSz
		&& x <= item.x + item.width + separatorSz ) {
		// Half of each adjacent separator counts as part
		// of the item.

		node = item.node;
		break;
	    }
	}

	if( node != null ) {
	    fireNodeSelected(new NodePathEvent(this, modifiers, point, node));
	}
    }

    private int translateMouseClick(int x)
    {
	if( intrinsicSize == null )
	    relayout();

	Dimension sz = getSize();

	// When the path is truncated, painting shifts everything left by the overflow, so that amount
	// is added back to map the click onto layout coordinates.
	if( intrinsicSize.width > sz.width ) {
	    // The view is horizontally scrolled.
	    x += intrinsicSize.width - sz.width;
	}

	return x;
    }

    private void fireNodeSelected(NodePathEvent ev)
    {
	Object[] listeners = listenerList.getListenerList();

	// Process the listeners last to first, notifying those
	// that are interested in this event

	Class nodePathListenerClass2 =
	    nodePathListenerClass != null ? nodePathListenerClass :
	    (nodePathListenerClass = classForName(
		"com.obdelio.xmledit.dialog.NodePathListener"));

	// EventListenerList stores pairs (class, listener), so the loop steps by two and walks
	// backwards, notifying the last added listener first.
	for( int i = listeners.length - 2; i >= 0; i -= 2 ) {
	    if( listeners[i] == nodePathListenerClass2 ) {
		((NodePathListener)listeners[i + 1]).nodeSelected(ev);
	    }
	}
    }

    // FileDragSupport.Draggable.

    public URL getDraggedFile(Point pt)
    {
	URL location = null;

	if( displayedNode != null && dragEnabled ) {
	    int x = translateMouseClick(pt.x);

	    // Only a press left of the first item's hit range, where the document icon sits, drags the
	    // document location; elsewhere null is returned and no drag occurs.
	    if( x < items[0].x - separatorSize / 2 ) {
		location = displayedNode.getDocument().getLocation();
	    }
	}

	return location;
    }

    // Misc.
    //

    static Class nodePathClass;
    static Class nodePathListenerClass;

    /**
     * A missing class here is a build error, so it is rethrown as an Error and not a checked
     * exception.
     */
    static Class classForName(String s)
    {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
