/*
 * Shows the path from the root element down to a chosen node as a horizontal strip of tag names
 * separated by filled triangles, and reports presses on a tag to registered NodePathListeners.
 * setNode and the geometry setters call invalidate, which drops the cached intrinsicSize and
 * items, and relayout rebuilds both on the next size query, paint or hit test. Items hold model x
 * positions, so when the strip is wider than the component paintItems right-aligns it and drops
 * the leftmost tags, and translateMouseClick applies the same shift. An optional icon at the left
 * drags out the document's source URL.
 */
package com.obdelio.xmledit.cmd.select;

import com.obdelio.guiutil.ImageResource;
import com.obdelio.guiutil.URIListTransferable;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xmledit.gadget.PaintUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.border.Border;
import javax.swing.event.EventListenerList;

public class NodePath extends JComponent {
    public static enum Relief {
	FLAT, SUNKEN, RAISED
    };

    /**
     * Holds the NodePathListener registrations that fireNodeSelected walks.
     */
    protected EventListenerList listenerList;

    /**
     * Node whose ancestor path is shown; with null, or a node without a document, the strip is
     * empty and two margins wide.
     */
    protected Node displayedNode;
    /**
     * Cached preferred size from relayout; null means items must be rebuilt before they are used.
     */
    protected Dimension intrinsicSize;

    /**
     * One tag in the strip: its node, the text drawn, whether it is painted in readOnlyColor, and
     * the model x and width set by relayout.
     */
    protected static class Item {
	public Node node;
	public String tag;
	public boolean readOnly;

	// Pixel x and width of #tag.
	public int x;
	public int width;
    }

    /**
     * Ordered root first and displayed node last; null when nothing is shown or the layout has
     * been invalidated.
     */
    protected Item[] items;

    protected int marginWidth;
    protected int marginHeight;
    /**
     * Gap in pixels between two tags, which also holds the triangle; setSeparatorSize keeps it at
     * 9 or more.
     */
    protected int separatorSize;
    protected Color readOnlyColor;
    protected Color separatorColor;
    protected Relief borderRelief;
    protected boolean dragEnabled;

    // Draggable document icon.
    protected static Image docIcon;
    protected static int docIconWidth;
    protected static int docIconHeight;

    public NodePath() {
	listenerList = new EventListenerList();

	setToolTipText(""); // Activate getToolTipText() support.

	marginHeight = 1;
	marginWidth = 1;
	readOnlyColor = Color.gray;
	// Goes through the setter rather than a plain assignment so triangleEdge is computed as well.
	setSeparatorSize(9);
	separatorColor = Color.black;
	borderRelief = Relief.FLAT;

	// The icon and its size are static, loaded by the first constructor call and then shared by
	// all instances.
	if (docIcon == null) {
	    docIcon = ImageResource.get(NodePath.class, "document.png");
	    docIconWidth = docIcon.getWidth(null);
	    docIconHeight = docIcon.getHeight(null);
	}

	// Copy is offered only while the displayed node's document has a source URL;
	// createTransferable also requires dragEnabled and otherwise returns null.
	setTransferHandler(new TransferHandler() {
		public int getSourceActions(JComponent c) {
		    if (getDisplayedURL() == null) {
			return 0;
		    } else {
			return TransferHandler.COPY;
		    }
		}

		protected Transferable createTransferable(JComponent c) {
		    URL url;

		    if (dragEnabled && (url = getDisplayedURL()) != null) {
			return new URIListTransferable(url);
		    }
		    return null;
		}
	    });

	addMouseListener(new MouseAdapter() {
		public void mousePressed(MouseEvent e) {
		    int x = translateMouseClick(e.getX());;

		    // The icon occupies the area left of items[0].x minus half a separator, in model
		    // coordinates; a press there never selects a node, even when no drag starts.
		    if (dragEnabled && 
			items != null && items.length > 0 && 
			x < items[0].x - separatorSize/2) {
			// Clicked over the draggable icon ?
			// See paintItems().

			// Initiate a drag&drop only if a plain button-1 drag
			// is used.
			if (e.getModifiers() == InputEvent.BUTTON1_MASK &&
			    getDisplayedURL() != null) {
			    // Reached only for a plain button-1 press, because getModifiers must equal
			    // BUTTON1_MASK exactly, so holding Shift or Ctrl starts no drag.
			    TransferHandler handler = 
				NodePath.this.getTransferHandler();
			    handler.exportAsDrag(NodePath.this, e, 
				TransferHandler.COPY);
			}
			return;
		    }

		    // Only the first press of a click sequence notifies, so the second press of a double
		    // click is ignored; the point is passed untranslated because mouseXToNode translates
		    // it.
		    if (e.getClickCount() == 1 && displayedNode != null) {
			notifyListeners(e.getModifiers(), e.getPoint());
		    }
		}
	    });
    }

    /**
     * Returns null when no node is shown, the node has no document, or the document has no source
     * URL, which turns dragging off.
     */
    private URL getDisplayedURL() {
	URL url = null;
	Document document;

	if (displayedNode != null && 
	    (document = displayedNode.getDocument()) != null) {
	    url = document.getSourceURL();
	}
	return url;
    }

    // Math: view_x + x_shift = model_x
    private int translateMouseClick(int x) {
	if (intrinsicSize == null) {
	    // Paranoia. getPreferredSize() should have been called anyway.
	    relayout();
	}

	Dimension viewSize = getSize();
	if (intrinsicSize.width > viewSize.width) {
	    x += (intrinsicSize.width - viewSize.width);
	}
	return x;
    }

    /**
     * Nothing fires when the point falls outside every tag's hit zone.
     */
    private void notifyListeners(int modifiers, Point eventLoc) {
	Node node = mouseXToNode(eventLoc.x);
	if (node != null) {
	    NodePathEvent event = 
		new NodePathEvent(this, modifiers, eventLoc, node);
	    fireNodeSelected(event);
	}
    }

    /**
     * Each tag's hit zone reaches half a separator past both of its sides, so a press on a
     * triangle goes to a neighbouring tag. Scanning from the deepest item back means a pixel
     * claimed by two zones, as happens with an even separator size (10 gives half 5, and both
     * zones include r+5), goes to the deeper node.
     */
    private Node mouseXToNode(int x) {
	Node node = null;
	if (items != null) {
	    x = translateMouseClick(x);
	    int separatorHalfSize = separatorSize/2;

	    for (int i = items.length-1; i >= 0; --i) {	
		Item item = items[i];

		if (x >= item.x-separatorHalfSize && 
		    x <= item.x+item.width+separatorHalfSize) {
		    node = item.node;
		    break;
		}
	    }
	}
	return node;
    }

    private void fireNodeSelected(NodePathEvent event) {
	Object[] listeners = this.listenerList.getListenerList();
	// EventListenerList stores class and listener pairs, and stepping back by two visits the most
	// recent registration first.
	for (int i = listeners.length-2; i >= 0; i -= 2) {
	    if (listeners[i] == NodePathListener.class) {
		((NodePathListener)listeners[i+1]).nodeSelected(event);
	    }
	}
    }

    /**
     * Only elements get a tooltip; other nodes and points outside every tag get none.
     */
    public String getToolTipText(MouseEvent e) {
	Node node = mouseXToNode(e.getX());
	if (node != null && node.getType() == Node.Type.ELEMENT) {
	    return getToolTipText((Element)node);
	} else {
	    return null;
	}
    }

    public static final String getToolTipText(Element elem) {
	// Returns an HTML tooltip listing the attributes of the element,
	// one per line, sorted by name. Returns null if there are none.

	StringBuilder buffer;

	// With a single attribute the sort is skipped and the attribute is taken from the
	// getAttributes(false) iterator.
	int natts = elem.getAttributeCount();
	switch (natts) {
	case 0:
	    return null;
	case 1:
	    buffer = new StringBuilder("<html>");
	    appendAttribute((Attribute)elem.getAttributes(false).next(), buffer);
	    break;
	default:
	    buffer = new StringBuilder("<html>");
	    Attribute[] atts = elem.getAllAttributes();
	    Arrays.sort(atts, Attribute.COMPARE_BY_NAME);

	    for (int x = 0; x < natts; ++x) {
		if (x > 0) {
		    buffer.append("<br>\n");
		}
		appendAttribute(atts[x], buffer);
	    }
	    break;
	}

	return buffer.toString();
    }

    private static final void appendAttribute(Attribute att, 
	StringBuilder buffer) {
	buffer.append("<b>");
	buffer.append(att.name.format(true, att.element));
	buffer.append("</b>=");

	// If attribute value is too long, trim it using an ellipsis.
	String value = att.value;
	int length = value.length();
	// Long values keep their first 63 and last 64 characters around an ellipsis, so a
	// 200-character value shows as 63 + 1 + 64 = 128 characters.
	if (length > 128) {
	    value = value.substring(0, 63) + "\u2026" + value.substring(length-64);
	}

	XMLText.quoteXML(value, buffer);
    }

    /**
     * paintComponent fills the whole bounds with the background, so nothing beneath needs
     * painting.
     */
    public boolean isOpaque() {
	return true;
    }

    /**
     * The only border is the 1px relief that paintComponent draws inside the margins.
     */
    public void setBorder(Border border) {
	// Not allowed.
    }

    public boolean isFocusable() {
	return false;
    }

    public void addNodePathListener(NodePathListener l) {
	listenerList.add(NodePathListener.class, l);
    }

    public void removeNodePathListener(NodePathListener l) {
	listenerList.remove(NodePathListener.class, l);
    }

    /**
     * Clears the cached layout, so the next size query or paint rebuilds the path for node.
     */
    public void setNode(Node node) {
	displayedNode = node;
	invalidate();
	repaint();
    }

    /**
     * Each setter that changes the geometry goes through here, and dropping intrinsicSize and
     * items forces relayout before they are next used.
     */
    public void invalidate() {
	intrinsicSize = null;
	items = null;
	super.invalidate();
    }

    public Node getNode() {
	return displayedNode;
    }

    public void setFont(Font font) {
	super.setFont(font);

	invalidate();
	repaint();
    }

    /**
     * The colour setters only repaint, because colours do not affect the layout.
     */
    public void setBackground(Color bg) {
	super.setBackground(bg);
	repaint();
    }

    public void setForeground(Color fg) {
	super.setForeground(fg);
	repaint();
    }

    public void setReadOnlyColor(Color color) {
	readOnlyColor = color;
	repaint();
    }

    public Color getReadOnlyColor() {
	return readOnlyColor;
    }

    public void setMarginWidth(int width) {
	marginWidth = width;
	invalidate();
	repaint();
    }

    public int getMarginWidth() {
	return marginWidth;
    }

    public void setMarginHeight(int heigt) {
	marginHeight = heigt;
	invalidate();
	repaint();
    }

    public int getMarginHeight() {
	return marginHeight;
    }

    /**
     * Cached by setSeparatorSize; it is the triangle's width and half its height.
     */
    private int triangleEdge;

    public void setSeparatorSize(int size) {
	// The separator size is at least 9.
	if (size < 9) {
	    size = 9;
	}

	// Example: size 9 gives round(3 / cos 45°) = round(4.24) = 4, a triangle 4 wide and 8 tall;
	// size 15 gives round(12.73) = 13.
	separatorSize = size;

	// Edge of the separator triangle.
	triangleEdge = (int)
	    Math.round((separatorSize-(3+3))/Math.cos(Math.toRadians(45)));

	invalidate();
	repaint();
    }

    public int getSeparatorSize() {
	return separatorSize;
    }

    public void setSeparatorColor(Color color) {
	separatorColor = color;
	repaint();
    }

    public Color getSeparatorColor() {
	return separatorColor;
    }

    public void setBorderRelief(Relief relief) {
	borderRelief = relief;
	repaint();
    }

    public Relief getBorderRelief() {
	return borderRelief;
    }

    public void setDragEnabled(boolean flag) {
	// Toggling drag changes the layout, because the icon adds docIconWidth plus a separator at the
	// left and may raise the height.
	if (flag != this.dragEnabled) {
	    this.dragEnabled = flag;
	    invalidate();
	    repaint();
	}
    }

    public boolean isDragEnabled() {
	return dragEnabled;
    }

    /**
     * The minimum is the full preferred size of the path.
     */
    public Dimension getMinimumSize() {
	return getPreferredSize();
    }

    public Dimension getPreferredSize() {
	if (intrinsicSize == null) {
	    // Compute intrinsicSize and items and cache them.
	    relayout();
	}
	return intrinsicSize;
    }

    /**
     * Height is ascent plus descent, or the icon height when dragging is on and the icon is
     * taller, plus twice marginHeight.
     */
    private void relayout() {
	intrinsicSize = new Dimension();
	
	Font font = getFont();
	FontMetrics fontMetrics = getFontMetrics(font);

	intrinsicSize.height = 
	    fontMetrics.getAscent()+fontMetrics.getDescent();

	if (dragEnabled) {
	    intrinsicSize.height = Math.max(docIconHeight, intrinsicSize.height);
	}

	// Read-only state cascades: it starts from the document's property, and each item, root first,
	// takes its own node's property when set and otherwise keeps its parent's. Root true and child
	// false gives a read-only root and a child and grandchild that are not; null throughout means
	// not read-only.
	Boolean readOnly = null;

	if (displayedNode != null && 
	    displayedNode.getDocument() != null) {

	    // Count nodes and create Items.

	    int nitems = 0;
	    // A first pass only counts the ancestors so the array can be sized.
	    for (Node node = displayedNode; node != null; 
		 node = node.getParentElement()) {
		++nitems;
	    }
	    
	    items = new Item[nitems];

	    for (Node node = displayedNode; node != null; 
		 node = node.getParentElement()) {
		Item item = new Item();
		// Filling from the end puts the root at index 0 and the displayed node last.
		items[--nitems] = item;

		item.node = node;

		Node.Type type = node.getType();
		if (type == Node.Type.ELEMENT) {
		    Element elem = (Element)node;
		    item.tag = elem.getName().format(false, elem);
		} else {
		    // "#" followed by the node type.
		    // #processingInstruction(target).
		    StringBuilder buffer = new StringBuilder();
		    buffer.append('#');
		    buffer.append(type.toString());

		    if (type == Node.Type.PROCESSING_INSTRUCTION) {
			ProcessingInstruction pi = 
			    (ProcessingInstruction)node;

			buffer.append('(');
			buffer.append(pi.getTarget());
			buffer.append(')');
		    }

		    item.tag = buffer.toString();
		}
	    }

	    // Compute pixel x and width of Items and determine whether they
	    // are read-only.

	    int x = marginWidth;

	    if (dragEnabled) {
		// Leave room for the draggable icon.
		x += docIconWidth+separatorSize;
	    }

	    Document document = displayedNode.getDocument();
	    // Cannot be null. See above.
	    readOnly = (Boolean)document.getProperty(Constants.READ_ONLY_PROPERTY);

	    // Example: marginWidth 1, no drag, separator 9 and tags 30 and 20 wide place item 0 at x 1
	    // and item 1 at 1 + 30 + 9 = 40, ending at 60, so the width is 61.
	    for (int i = 0; i < items.length; ++i) {
		if (i > 0) {
		    x += separatorSize;
		}

		Item item = items[i];
		item.x = x;

		item.width = fontMetrics.stringWidth(item.tag);
		x += item.width;

		Boolean b = 
		    (Boolean)item.node.getProperty(Constants.READ_ONLY_PROPERTY);
		if (b != null) {
		    readOnly = b;
		}
		items[i].readOnly = (readOnly != null && readOnly);
	    }

	    intrinsicSize.width = x+marginWidth;
	} else {
	    items = null;
	    intrinsicSize.width = marginWidth*2;
	}

	intrinsicSize.height += marginHeight*2;
    }

    protected void paintComponent(Graphics g) {
	if (intrinsicSize == null) {
	    // Paranoia. getPreferredSize() should have been called anyway.
	    relayout();
	}

	Dimension size = getSize();

	PaintUtil.configureTextRendering(g);

	// Draw background.
	g.setColor(getBackground());
	g.fillRect(0, 0, size.width, size.height);

	// The 1px border lies in the margin, so it is drawn only when both margins leave room; RAISED
	// or SUNKEN sets the draw3DRect bevel.
	if (borderRelief != Relief.FLAT && 
	    (marginWidth > 0 && marginHeight > 0)) {
	    // 1px-wide border.
	    g.draw3DRect(0, 0, size.width-1, size.height-1, 
		borderRelief == Relief.RAISED);
	}

	if (items == null) {
	    return;
	}

	paintItems(g, size);
    }

    /**
     * Reused polygon buffers, so painting allocates no arrays per separator.
     */
    private int[] triangleX = new int[3];
    private int[] triangleY = new int[3];

    private static final int SEPARATOR_PADDING = 3;

    /**
     * Drawing starts from the right end: when the strip fits, that is intrinsicSize.width minus
     * the margin, which is the end of the last tag, so every tag lands on its item.x; when it is
     * too wide it is the component's right edge, and the leftmost tags fall past x 0.
     */
    protected void paintItems(Graphics g, Dimension size) {
	Font font = getFont();
	g.setFont(font);

	Color color = getForeground();

	FontMetrics fontMetrics = getFontMetrics(font);
	int ascent = fontMetrics.getAscent();
	int descent = fontMetrics.getDescent();

	// Item's baseline is just below the top margin.

	int baseline = marginHeight+ascent;

	// Draw Items from right to left.

	// If intrinsicSize.width > size.width draw only the last items
	// which fit into component's width.
	
	int x = Math.min(intrinsicSize.width, size.width)-marginWidth;

	// Vertically center triangles.
	int triangleY1 = (size.height-2*triangleEdge)/2;

	for (int i = items.length-1; i >= 0; --i) {
	    Item item = items[i];

	    x -= item.width;
	    g.setColor(item.readOnly ? readOnlyColor : color);
	    g.drawString(item.tag, x, baseline);

	    if (i > 0) {
		x -= separatorSize;

		int triangleX1 = x+SEPARATOR_PADDING;

		triangleX[0] = triangleX1;
		triangleY[0] = triangleY1;
		triangleX[1] = triangleX1+triangleEdge;
		triangleY[1] = triangleY1+triangleEdge;
		triangleX[2] = triangleX1;
		triangleY[2] = triangleY1+2*triangleEdge;

		g.setColor(separatorColor);
		g.fillPolygon(triangleX, triangleY, 3);
	    }
	}

	// Draw document icon used for dragging.

	if (dragEnabled) {
	    // After the loop x is the left edge of the root tag, and the icon sits half a separator
	    // further left.
	    x -= docIconWidth+separatorSize/2;
	    int y = (size.height-docIconHeight)/2;

	    g.drawImage(docIcon, x, y, null);
	}
    }
}
