/*
 * Draws the chain from a node up through its parent elements as one row of tags split by filled
 * triangles, with the deepest node on the right and an optional document icon on the left. setNode
 * and the layout setters call invalidate(), which clears intrinsicSize and items. relayout() then
 * rebuilds both lazily, before sizing, painting or hit-testing. A single press on a tag sends a
 * NodePathEvent to the registered listeners. When dragging is enabled, a plain left press left of
 * the first tag drags out the source URL of the node's document instead.
 */
package com.obdelio.xmledit.cmd.select;

import com.obdelio.guiutil.ImageResource;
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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.border.Border;
import javax.swing.event.EventListenerList;

/**
 * A component for displaying the path to the node selected in a XMLEdit
 * view.
 *
 */
public class NodePath extends JComponent
{
    public NodePath()
    {
        listenerList = new EventListenerList();

        marginWidth = 1;
        marginHeight = 1;
        readOnlyColor = Color.gray;

        setSeparatorSize(9);
        separatorColor = Color.black;

        borderRelief = Relief.FLAT;

        // docIcon and its size are static, so only the first instance loads them and every later
        // instance shares them.
        if (docIcon == null)
        {
            docIcon = ImageResource.get(NodePath.class, "document.png");
            docIconWidth = docIcon.getWidth(null);
            docIconHeight = docIcon.getHeight(null);
        }

        setTransferHandler(new TransferHandler() {
                @Override
                public int getSourceActions(JComponent c) {
                    // Copying is offered only while the displayed node belongs to a document that
                    // has a source URL.
                    return getDisplayedURL() == null ? NONE : COPY;
                }

                @Override
                protected Transferable createTransferable(JComponent c) {
                    // A null Transferable, returned when dragging is off or there is no URL, means
                    // nothing is exported.
                    if (dragEnabled)
                    {
                        URL url = getDisplayedURL();
                        if (url != null)
                            return new URIListTransferable(url);
                        else
                            return null;
                    }
                    else
                        return null;
                }
            });

        addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent ev) {
                    int x = translateMouseClick(ev.getX());
                    // The drag zone is everything left of the first tag less half a separator,
                    // which is the icon area that relayout reserves. Example: marginWidth 1, icon
                    // width 16 and separator 9 put items[0].x at 26, so presses at x < 22 qualify.
                    if (dragEnabled &&
                        items != null &&
                        items.length > 0 &&
                        x < items[0].x - separatorSize / 2)
                    {
                        // The modifiers must equal BUTTON1_MASK exactly, so a held Shift or Ctrl
                        // suppresses the drag. A press in the drag zone never notifies listeners,
                        // even when no drag starts.
                        if (ev.getModifiers() == MouseEvent.BUTTON1_MASK &&
                            getDisplayedURL() != null)
                        {
                            getTransferHandler().exportAsDrag(NodePath.this,
                                                              ev,
                                                              TransferHandler.COPY);
                        }
                    }
                    else
                    {
                        // Only single presses select; the second press of a double click is
                        // ignored.
                        if (ev.getClickCount() == 1 && displayedNode != null)
                            notifyListeners(ev.getModifiers(), ev.getPoint());
                    }
                }
            });
    }

    /**
     * Returns null when there is no node, when the node has no document, or when the document has
     * no source URL.
     */
    private URL getDisplayedURL()
    {
        URL url = null;
        if (displayedNode != null)
        {
            Document d = displayedNode.getDocument();
            if (d != null)
                url = d.getSourceURL();
        }

        return url;
    }

    public enum Relief {FLAT, SUNKEN, RAISED};

    // Convert the x coordinate of a mouse click into an x coordinate
    // in the laid out path.
    private int translateMouseClick(int x)
    {
        // A press can arrive after invalidate() but before any paint or size query, so the layout
        // may still be missing here.
        if (intrinsicSize == null)
            relayout(); // Fill out items.

        Dimension d = getSize();
        // When the component is narrower than the path, paintItems right-aligns the path and clips
        // its left part, so the overflow is added back. Example: intrinsic width 300 and actual
        // width 200 map a click at x=10 to 110.
        if (intrinsicSize.width > d.width)
            x += intrinsicSize.width - d.width;

        return x;
    }

    private void notifyListeners(int modifiers, Point point)
    {
        int x = translateMouseClick(point.x);
        int margin = separatorSize / 2;

        Node node = null;

        // Each tag also accepts half a separator on either side, so clicks on a triangle hit a
        // neighbour. With an even separator size two ranges share one pixel, and this backward
        // search gives that pixel to the deeper node.
        for (int i = items == null ? -1 : items.length-1; i >= 0; --i)
        {
            Item item = items[i];
            if (x >= item.x - margin && x <= item.x + item.width + margin)
            {
                node = item.node;
                break;
            }
        }

        // Clicks on the margins or the icon area match no item and send no event.
        if (node != null)
        {
            // We allow the x-coordinate of the point to be outside of the
            // component point to detect which node was clicked.
            fireNodeSelected(new NodePathEvent(this, modifiers, point, node));
        }
    }

    private void fireNodeSelected(NodePathEvent ev)
    {
        // EventListenerList stores class/listener pairs, so stepping by 2 from the end calls the
        // most recently added listener first.
        Object[] listeners = listenerList.getListenerList();
        // process the listeners last to first, notifying those
        // that are interested.
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == NodePathListener.class) 
                ((NodePathListener)listeners[i + 1]).nodeSelected(ev);
        }
    }

    @Override
    public boolean isOpaque()
    {
        // This is true because paintComponent fills the whole area every time.
        return true;
    }

    @Override
    public void setBorder(Border border)
    {
        // Nothing. Instead, see method setBorderRelief().
    }

    @Override
    public boolean isFocusable()
    {
        // Meaning that it will never receive keyboard focus.
        return false;
    }

    public void addNodePathListener(NodePathListener l) {
        listenerList.add(NodePathListener.class, l);
    }

    public void removeNodePathListener(NodePathListener l) {
        listenerList.remove(NodePathListener.class, l);
    }

    /**
     * Specifies the path to display.
     */
    public void setNode(Node node)
    {
        // A null node is allowed and gives an empty path that is only as wide as the margins.
        displayedNode = node;

        invalidate();
        repaint();
    }

    @Override
    public void invalidate()
    {
        // A null intrinsicSize means that a re-layout of the displayed
        // path is needed.
        intrinsicSize = null;
        // items is cleared along with intrinsicSize, so hit-testing and painting never use tags
        // laid out for an earlier node or font.
        items = null;

        super.invalidate();
    }

    public Node getNode()
    {
        return displayedNode;
    }

    @Override
    public void setFont(Font font)
    {
        // A new font changes the tag widths and the line height, so the layout is redone. The
        // colour setters below only repaint.
        super.setFont(font);

        invalidate();
        repaint();
    }

    @Override
    public void setBackground(Color color)
    {
        super.setBackground(color);
        repaint();
    }

    @Override
    public void setForeground(Color color)
    {
        super.setForeground(color);
        repaint();
    }

    /**
     * The read-only colour is used for tags whose inherited read-only state resolves to true.
     */
    public void setReadOnlyColor(Color color)
    {
        readOnlyColor = color;
        repaint();
    }

    public Color getReadOnlyColor()
    {
        return readOnlyColor;
    }

    public void setMarginWidth(int value)
    {
        marginWidth = value;

        invalidate();
        repaint();
    }

    public int getMarginWidth()
    {
        return marginWidth;
    }

    public void setMarginHeight(int value)
    {
        marginHeight = value;

        invalidate();
        repaint();
    }

    public int getMarginHeight()
    {
        return marginHeight;
    }

    public void setSeparatorSize(int value)
    {
        // The size is clamped to at least 9, which keeps the triangle edge at least 4 pixels.
        if (value < 9)
            value = 9;

        separatorSize = value;
        // The edge is round((size - 6) / cos 45°), which is (size - 6) times √2. Example: size 9
        // gives 3 × 1.414 = 4.24, so 4. The drawn triangle is one edge wide and two edges tall.
        triangleEdge =
            (int) Math.round((double) (separatorSize - 6) /
                             Math.cos(Math.PI / 4.0));

        invalidate();
        repaint();
    }

    public int getSeparatorSize()
    {
        return separatorSize;
    }

    public void setSeparatorColor(Color color)
    {
        separatorColor = color;
        repaint();
    }

    public Color getSeparatorColor()
    {
        return separatorColor;
    }

    public void setBorderRelief(Relief relief)
    {
        borderRelief = relief;
        repaint();
    }

    public Relief getBorderRelief()
    {
        return borderRelief;
    }

    public void setDragEnabled(boolean value)
    {
        // Toggling dragging adds or removes the icon area, so the layout is redone only on a real
        // change.
        if (value != dragEnabled)
        {
            dragEnabled = value;

            invalidate();
            repaint();
        }
    }

    public boolean isDragEnabled()
    {
        return dragEnabled;
    }

    // -----------------------------------------------------------------
    // Implementation
    // -----------------------------------------------------------------

    protected EventListenerList listenerList;

    /**
     * The node whose path is shown; it becomes the last, rightmost item.
     */
    protected Node displayedNode;
    /**
     * null means the layout is stale; the lazy checks call relayout() before using it.
     */
    protected Dimension intrinsicSize;
    /**
     * Ordered from the outermost ancestor element at index 0 to displayedNode at the end. It is
     * null when there is no node or the node has no document.
     */
    protected Item items[];
    protected int marginWidth;
    protected int marginHeight;
    protected Color readOnlyColor;
    /**
     * The horizontal gap between adjacent tags, always at least 9.
     */
    protected int separatorSize;
    protected Color separatorColor;
    protected Relief borderRelief;
    /**
     * When true, relayout reserves the icon area and mouse presses there start a URL drag.
     */
    protected boolean dragEnabled;

    // -----------------------------------------------------------------
    // drawing
    // -----------------------------------------------------------------

    protected static Image docIcon;
    protected static int docIconWidth;
    protected static int docIconHeight;

    /**
     * Derived from separatorSize in setSeparatorSize.
     */
    private int triangleEdge;

    /**
     * One laid-out path entry: the node, its display text and its resolved read-only state.
     */
    protected static class Item
    {
        public Node node;
        public String tag;
        public boolean readOnly;
        // x-coordinate and screen width of tag.
        public int x;
        public int width;
    };

    /**
     * The distance from the left edge of a separator gap to the flat side of its triangle.
     */
    private static final int SEPARATOR_PADDING = 3;

    /**
     * These arrays are reused on every paint, overwritten for each triangle.
     */
    private int triangleX[] = new int[3];
    private int triangleY[] = new int[3];

    @Override
    public Dimension getMinimumSize()
    {
        // The full path width is also the minimum size; a narrower component clips the path on the
        // left.
        return getPreferredSize();
    }

    @Override
    public Dimension getPreferredSize()
    {
        // Computed once and cached until the next invalidate().
        if (intrinsicSize == null)
            relayout();

        return intrinsicSize;
    }

    private void relayout()
    {
        intrinsicSize = new Dimension();

        FontMetrics metrics = getFontMetrics(getFont());
        // The height is one text line, raised to the icon height when dragging is enabled. Both
        // margins are added at the end.
        intrinsicSize.height = metrics.getAscent() + metrics.getDescent();
        if (dragEnabled)
            intrinsicSize.height = Math.max(docIconHeight, intrinsicSize.height);

        Node node;

        Document doc;
        // A node not attached to a document is treated like a null node and gives an empty path.
        if (displayedNode != null &&
            (doc = displayedNode.getDocument()) != null)
        {
            // The first pass counts the node and its ancestor elements to size the array. The
            // second pass fills it from the end, so a text node inside <b> inside <root> gives
            // items[0]=root, items[1]=b, items[2]=the text node.
            int len = 0;
            node = displayedNode;
            while (node != null)
            {
                ++len;
                node = node.getParentElement();
            }

            items = new Item[len];

            int x = marginWidth;

            node = displayedNode;
            while (node != null)
            {
                Item item = new Item();
                items[--len] = item;

                item.node = node;

                Node.Type type = node.getType();
                if (type == Node.Type.ELEMENT)
                {
                    Element e = (Element) node;
                    item.tag = e.getName().format(false, e);
                }
                else
                {
                    // A node that is not an element shows '#', its type's string and, for a
                    // processing instruction, the target in parentheses.
                    StringBuilder b = new StringBuilder();
                    b.append('#');
                    b.append(type.toString());

                    if (type == Node.Type.PROCESSING_INSTRUCTION)
                    {
                        ProcessingInstruction pi =
                            (ProcessingInstruction) node;
                        b.append('(');
                        b.append(pi.getTarget());
                        b.append(')');
                    }

                    item.tag = b.toString();
                }

                node = node.getParentElement();
            }

            // When dragging is enabled the first tag moves right by the icon width plus one
            // separator; the mouse handler tests this area.
            if (dragEnabled)
                x += docIconWidth + separatorSize;

            // Read-only state inherited from the document, then from
            // the ancestors which specify it.
            Boolean readOnly = (Boolean)
                doc.getProperty(Constants.READ_ONLY_PROPERTY);

            // The document property is the starting read-only value. Each item, from outermost to
            // deepest, overrides it when its own property is set, and an unresolved null counts as
            // false. Example: document true, root false, child unset makes both items editable.
            for (int i = 0; i < items.length; ++i)
            {
                Item item = items[i];

                // Separators go only between tags, never before the first one.
                if (i > 0)
                    x += separatorSize;

                item.x = x;
                item.width = metrics.stringWidth(item.tag);
                x += item.width;

                Boolean readOnlyNode = (Boolean)
                    item.node.getProperty(Constants.READ_ONLY_PROPERTY);

                if (readOnlyNode != null)
                    readOnly = readOnlyNode;
                items[i].readOnly = readOnly == null ? false : readOnly.booleanValue();
            }

            // Right-most margin
            x += marginWidth;
            // The width is margin + [icon + separator] + the tag widths + (n-1) separators +
            // margin. Example: tags 30 and 40 wide, separator 9, margin 1, no drag: 1+30+9+40+1 =
            // 81.
            intrinsicSize.width = x;
        }
        else
        {
            items = null;
            // With no path, only the two margins remain.
            intrinsicSize.width = 2 * marginWidth;
        }

        // We could implement getBaseline(), getBaselineResizeBehavior().
        // However, this is done only for components such as text fields
        // (JTextField, JPasswordField, JScrollBar) or for components that
        // display some similar text with a border around it. That's clearly
        // not the case here.
        intrinsicSize.height += 2 * marginHeight;
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        // A paint can come before any size query, so the layout may not exist yet.
        if (intrinsicSize == null)
            relayout();

        Dimension size = getSize();
        PaintUtil.configureTextRendering(g);

        // No call to super.paintComponent(g): the background is always
        // filled out here because isOpaque() always returns true.
        g.setColor(getBackground());
        g.fillRect(0, 0, size.width, size.height);

        // The 3D edge is drawn only when both margins are positive, so there is room for it beside
        // the text.
        if (borderRelief != Relief.FLAT && marginWidth > 0 && marginHeight > 0)
            g.draw3DRect(0, 0, size.width-1, size.height-1,
                         borderRelief == Relief.RAISED);

        if (items == null)
            return;

        paintItems(g, size);
    }

    protected void paintItems(Graphics g, Dimension size)
    {
        Font font = getFont();
        g.setFont(font);
        Color foreground = getForeground();

        Color color;
        FontMetrics metrics = getFontMetrics(font);
        // The tag text sits below the top margin by one ascent.
        int baseline = marginHeight + metrics.getAscent();

        // Tags are drawn right to left from the right margin. This gives the same positions as
        // item.x when the component is wide enough, and otherwise shifts them left by the
        // overflow, as translateMouseClick assumes. Example: intrinsic width 81 and actual width
        // 60 start at 59.
        int x = Math.min(intrinsicSize.width, size.width) - marginWidth;

        // Triangle separator.
        int yStart = (size.height - 2 * triangleEdge) / 2;

        // Triangles are centred vertically: yStart = (height - 2 * edge) / 2. Each triangle is
        // placed in the gap left of its tag, pointing right towards the deeper node.
        for (int i = items.length-1; i >= 0; --i)
        {
            Item item = items[i];

            x -= item.width;

            // Tag.
            color = (item.readOnly ? readOnlyColor : foreground);
            g.setColor(color);
            g.drawString(item.tag, x, baseline);

            if (i > 0)
            {
                // Each triangle's apex sits at the middle height, one edge to the right of its
                // flat side.
                x -= separatorSize;
                int start = x + SEPARATOR_PADDING;
                int end = start + triangleEdge;

                // Triangle separator. 
                triangleX[0] = start;
                triangleY[0] = yStart;

                triangleX[1] = end;
                triangleY[1] = yStart + triangleEdge;

                triangleX[2] = start;
                triangleY[2] = yStart + 2 * triangleEdge;

                g.setColor(separatorColor);
                g.fillPolygon(triangleX, triangleY, 3);
            }
        }

        if (dragEnabled)
        {
            // After the loop, x is the first tag's left edge, and the icon ends half a separator
            // before it. Example: tag at 26, icon width 16, separator 9 give 26 - 16 - 4 = 6.
            x -= docIconWidth + separatorSize / 2;

            // The icon is centred vertically in the component's current height.
            int y = (size.height - docIconHeight) / 2;
            g.drawImage(docIcon, x, y, null);
        }
    }
}
