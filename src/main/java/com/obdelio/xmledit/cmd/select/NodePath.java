/*
 * Shows the chain from a node up through its ancestor elements as a horizontal breadcrumb,
 * outermost ancestor first, with chevron separators between the tags. When drag is enabled, a
 * document icon sits at the left and can be dragged out as a URI list. relayout() builds the
 * cached items and intrinsicSize from displayedNode, and invalidate() clears them so they are
 * rebuilt on the next size query, paint or mouse lookup. Painting and hit-testing both right-align
 * the content, so a narrow component clips the outermost ancestors, and translateMouseClick maps
 * mouse x back into the unshifted layout coordinates. Presses on a tag fire NodePathEvents to
 * registered NodePathListeners.
 */
package com.obdelio.xmledit.cmd.select;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.ImageResource;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.guiutil.URIListTransferable;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;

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
import java.awt.event.MouseMotionAdapter;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.border.Border;
import javax.swing.event.EventListenerList;

public class NodePath extends JComponent
{
    /**
     * Bit in Item.state set by layoutItems when the node or one of its ancestors is flagged
     * read-only; paintTag then draws the tag in readOnlyColor.
     */
    protected static final byte STATE_READ_ONLY = 1 << 0;

    protected Node displayedNode;

    /**
     * Null means stale; every reader calls relayout() first when it finds null.
     */
    protected Dimension intrinsicSize; // computed by relayout().

    /**
     * Index 0 is the outermost ancestor and the last index is displayedNode; null when no node is
     * shown or the node has no document.
     */
    protected Item[] items; // computed by relayout().
    // Doesn't contain "document" pseudo-item.

    protected Item hoverItem;

    protected EventListenerList listenerList;
    protected Color readOnlyColor;
    protected Color hoverColor;

    /**
     * Toggles the document icon at the left, which changes item positions and height, hence the
     * invalidate in setDragEnabled.
     */
    protected boolean dragEnabled;

    /**
     * Shared by all instances and loaded by the first constructor call, together with the pixel
     * sizes below.
     */
    protected static Image docIcon;
    protected static int docIconWidth;
    protected static int docIconHeight;
    protected static int SEPARATOR_SIZE;
    protected static int MARGIN_WIDTH;
    protected static int MARGIN_HEIGHT;

    ////////////////////////////////////////

    protected static class Item
    {
        /**
         * Node this tag stands for; reported to listeners when the tag is clicked.
         */
        public Node node;
        public String tag;

        /**
         * Bit set of STATE_ flags; only STATE_READ_ONLY is used.
         */
        public byte state;
        
        // Valid only when layoutItems() has been called (but will always
        // be based on unshifted coordinates).
        public int x;
        public int width;
    }

    ////////////////////////////////////////

    protected Dimension dim = new Dimension();

    /**
     * Registers the drag handler, press/hover listeners and default label colors; the empty
     * tooltip text enrolls the component with the tooltip manager so getToolTipText(MouseEvent) is
     * consulted.
     */
    public NodePath()
    {
        listenerList = new EventListenerList();

        setDoubleBuffered(true);
        setToolTipText("");

        setForeground(MultiLineJLabel.getLabelForeground());
        setBackground(MultiLineJLabel.getLabelBackground());
        setFont(MultiLineJLabel.getLabelFont());

        // The first instance initializes the static icon and scaled sizes; later instances reuse
        // them.
        if (docIcon == null)
        {
            docIcon = ImageResource.get(
                NodePath.class, "document.png");
            docIconWidth = ImageResource.getImageWidth(docIcon);
            docIconHeight = ImageResource.getImageHeight(docIcon);

            SEPARATOR_SIZE = AWTUtil.px(11);
            MARGIN_WIDTH = MARGIN_HEIGHT = AWTUtil.px(4);
        }

        // Drag source for the document URL; exportAsDrag in mousePressed starts it.
        setTransferHandler(new TransferHandler()
        {
            // Offers COPY only when the shown document has a source URL, so documents without one
            // cannot be dragged.
            public int getSourceActions(JComponent comp)
            {
                if (getDocumentURL() == null)
                    return TransferHandler.NONE;
                return TransferHandler.COPY;
            }

            // Returns null, which yields no transfer, when drag is disabled or no URL exists.
            protected Transferable createTransferable(JComponent comp)
            {
                if (dragEnabled)
                {
                    URL url = getDocumentURL();
                    if (url != null)
                        return new URIListTransferable(url);
                }

                return null;
            }
        });

        addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e)
                {
                    // Converted to intrinsic coordinates to compare against the unshifted
                    // items[0].x.
                    int x = translateMouseClick(e.getX());
                    
                    // A press left of the first tag's slop zone lands on the document icon; it
                    // starts a drag instead of selecting a node.
                    if (dragEnabled && items != null && items.length > 0 &&
                        x < items[0].x - (SEPARATOR_SIZE/2))
                    {
                        // Requires a plain left button with no modifier keys; any other
                        // combination on the icon does nothing.
                        if (e.getModifiers() == InputEvent.BUTTON1_MASK)
                        {
                            if (getDocumentURL() != null)
                            {
                                getTransferHandler().exportAsDrag(
                                    NodePath.this, e, TransferHandler.COPY);
                            }
                        }
                    }
                    else if (e.getClickCount() == 1 && 
                             displayedNode != null)
                        notifyListeners(e.getModifiers(), e.getPoint());
                }

                // Both entering and leaving clear any stale hover outline.
                public void mouseEntered(MouseEvent e)
                {
                    resetHoverItem();
                }

                public void mouseExited(MouseEvent e)
                {
                    resetHoverItem();
                }
            }
        );

        addMouseMotionListener(new MouseMotionAdapter() {
                public void mouseMoved(MouseEvent e)
                {
                    // Hover uses exact tag bounds, with no separator slop, so moving over a
                    // separator clears the outline.
                    Item item = mouseXToItem(e.getX());

                    // Repaints only when the hovered tag changes, to avoid redrawing on every
                    // mouse move.
                    if (item != hoverItem)
                    {
                        resetHoverItem();

                        if (item != null)
                        {
                            hoverItem = item;
                            repaintTag(item, true);
                        }
                    }
                }
            }
        );
    }

    /**
     * Taken from the document of items[0]; null when nothing is laid out or the document has no
     * source URL.
     */
    protected URL getDocumentURL()
    {
        URL url = null;

        if (items != null && items.length > 0)
        {
            Document doc = items[0].node.getDocument();
            if (doc != null)
                url = doc.getSourceURL();
        }

        return url;
    }

    // Return item containing x.
    protected Item mouseXToItem(int x)
    {
        Item retval = null;

        if (items != null)
        {
            int xx = translateMouseClick(x);

            // Scans from the innermost tag outward and stops at the first hit; since tags do not
            // overlap, the order only matters at shared edges.
            for (int i = items.length-1; i >= 0; --i)
            {
                Item item = items[i];

                // Both ends are inclusive, so x == item.x + item.width still hits the tag.
                if (xx >= item.x && xx <= item.x + item.width)
                {
                    retval = item;
                    break;
                }
            }
        }

        return retval;
    }

    // Translates x value of a mouse event so that it is based on
    // intrinsic coordinates.
    protected int translateMouseClick(int x)
    {
        // Relayout is needed because intrinsicSize is read below.
        if (intrinsicSize == null)
            relayout();

        int width = getWidth();

        // Content is right-aligned, so when it is wider than the component, the hidden left part
        // is added back; e.g. intrinsic 300 and width 200 turn a click at 10 into 110.
        if (intrinsicSize.width > width)
            x += intrinsicSize.width - width;

        return x;
    }

    /**
     * Clearing hoverItem before repainting lets other code see no hover while the old outline is
     * erased.
     */
    protected void resetHoverItem()
    {
        if (hoverItem != null)
        {
            Item sav = hoverItem;
            hoverItem = null;
            repaintTag(sav, false);
        }
    }

    /**
     * Draws one tag directly through getGraphics() instead of a full repaint, so hover changes
     * stay cheap; expects the layout to be current.
     */
    protected void repaintTag(Item item, boolean hoverEnabled)
    {
        Graphics g = getGraphics();

        try
        {
            AWTUtil.setTextAntialiasing(g);
            Font font = getFont();
            g.setFont(font);

            FontMetrics fm = g.getFontMetrics(font);
            int ascent = fm.getAscent();
            int descent = fm.getDescent();

            // Converts the unshifted item.x into screen x, the inverse of translateMouseClick.
            int x = item.x;
            int width = getWidth();
            if (intrinsicSize.width > width)
                x -= intrinsicSize.width - width;

            // Clear the tag area before repainting it.

            int xx = x;
            int yy = MARGIN_HEIGHT;
            int ww = item.width;
            int hh = ascent + descent;

            // Widens the cleared rectangle by one pixel on every side on platforms where AWTUtil
            // reports the thin-rectangle drawing bug, so no outline remnant survives.
            if (AWTUtil.hasDrawThinRectBug())
            {
                --xx; --yy;
                ww += 2; hh += 2;
            }

            g.setColor(getBackground());
            g.fillRect(xx, yy, ww, hh);

            // The baseline matches paintItems (MARGIN_HEIGHT + ascent), so the redrawn tag lines
            // up with the rest.
            paintTag(g, item, x, MARGIN_HEIGHT+ascent, getForeground(), 
                     hoverEnabled);
        }
        finally
        {
            g.dispose();
        }
    }

    // point based on unshifted coordinates.
    protected void notifyListeners(int modifiers, Point point)
    {
        // The point is unshifted; mouseXToNode does the translation.
        Node node = mouseXToNode(point.x);

        if (node != null)
        {
            fireNodeSelected(new NodePathEvent(this, modifiers, point, node));
        }
    }

    /**
     * Like mouseXToItem, but each tag's hit zone extends half a separator on both sides, so clicks
     * on separators still select a neighbor.
     */
    protected Node mouseXToNode(int x)
    {
        Node retval = null;

        if (items != null)
        {
            int xx = translateMouseClick(x);
            // With the 11px separator scaled by AWTUtil.px, slop is half of it, e.g. 5 at unit
            // scale.
            int slop = SEPARATOR_SIZE/2;

            for (int i = items.length-1; i >= 0; --i)
            {
                Item item = items[i];

                if (xx >= item.x - slop && xx <= item.x + item.width + slop)
                {
                    retval = item.node;
                    break;
                }
            }
        }
        
        return retval;
    }

    /**
     * Delivered from last-registered to first, the usual EventListenerList order.
     */
    protected void fireNodeSelected(NodePathEvent e)
    {
        Object[] listeners = listenerList.getListenerList();

        // getListenerList() holds class/listener pairs, so even indices hold classes and odd ones
        // hold listeners.
        for (int i = listeners.length-2; i >= 0; i -= 2)
        {
            if (listeners[i] == NodePathListener.class)
                ((NodePathListener) listeners[i+1]).nodeSelected(e);
        }
    }

    // Tooltip management.

    // Compute our own tooltip text.
    // Called by ToolTipManager.

    public String getToolTipText(MouseEvent e)
    {
        // Null means no tooltip is shown.
        String retval = null;

        int x = e.getX();
        Node node = mouseXToNode(x);

        if (node == null)
        {
            // No node under the mouse; over the document icon area, the tooltip shows the document
            // URL instead.
            if (dragEnabled && items != null && items.length > 0)
            {
                if (translateMouseClick(x) < items[0].x - (SEPARATOR_SIZE/2))
                {
                    URL url = getDocumentURL();
                    if (url != null)
                        retval = URLUtil.toLabel(url);
                }
            }

        }
        else if (node.getType() == Node.Type.ELEMENT)
            retval = getToolTipText((Element) node);

        return retval;
    }

    /**
     * Builds an HTML tooltip listing the element's attributes as bold name = quoted value, or null
     * when there are none.
     */
    public static final String getToolTipText(Element element)
    {
        String retval = null;

        // One attribute needs no sorting, so it is read through the iterator without building the
        // array.
        int n = element.getAttributeCount();
        switch (n)
        {
        case 0:
            // retval stays null.
            break;

        case 1:
            {
                StringBuilder s = new StringBuilder("<html>");

                Iterator iter = element.getAttributes(false);
                Attribute a = (Attribute) iter.next();

                appendAttribute(a, s);
                retval = s.toString();
            }
            break;

        default:
            {
                StringBuilder s = new StringBuilder("<html>");

                Attribute[] attributes = element.getAllAttributes();
                // Several attributes are sorted by name and separated by <br> lines.
                Arrays.sort(attributes, Attribute.COMPARE_BY_NAME);

                for (int i = 0; i < n; ++i)
                {
                    if (i > 0)
                        s.append("<br>\n");
                    appendAttribute(attributes[i], s);
                }

                retval = s.toString();
            }
        }
        
        return retval;
    }

    /**
     * The name is formatted for the given element and the value is escaped through
     * XMLText.quoteXML, so markup characters in values are not read as HTML.
     */
    protected final static void appendAttribute(Attribute a, StringBuilder s)
    {
        s.append("<b>");
        s.append(a.name.format(true, a.element));
        s.append("</b>=");

        String value = a.value;
        
        int n = value.length();
        // Long values keep their first 63 and last 64 characters around an ellipsis; a 200-char
        // value shows chars 0-62, the ellipsis, then chars 136-199.
        if (n > 128) // arbitrary limit.
        {
            value = 
                value.substring(0, 63) + "\u2026" + // ellipsis ...
                value.substring(n - 64);
        }

        XMLText.quoteXML(value, s);
    }

    /**
     * paintComponent fills the whole bounds with the background, so the component reports itself
     * opaque.
     */
    public boolean isOpaque()
    {
        return true;
    }

    /**
     * Ignored, so no border can alter the drawn frame or the margins.
     */
    public void setBorder(Border b)
    {
        // Empty.
    }

    /**
     * Not focusable, so clicking the bar does not take focus away from other components.
     */
    public boolean isFocusable()
    {
        return false;
    }

    // Public interface.

    public void addNodePathListener(NodePathListener listener)
    {
        listenerList.add(NodePathListener.class, listener);
    }

    public void removeNodePathListener(NodePathListener listener)    
    {
        listenerList.remove(NodePathListener.class, listener);
    }

    /**
     * The next layout walks up from this node; null shows an empty bar.
     */
    public void setNode(Node node)
    {
        displayedNode = node;

        invalidate(); // invalidates intrinsicSize, items.
        repaint();
    }

    /**
     * Dropping the cached layout forces relayout() on the next size query, paint or mouse
     * translation; hoverItem goes too because it points into the old items.
     */
    public void invalidate()
    {
        intrinsicSize = null;
        items = null;
        hoverItem = null;

        super.invalidate();
    }

    public Node getNode()
    {
        return displayedNode;
    }

    public void setFont(Font font)
    {
        super.setFont(font);
        invalidate();
        repaint();
    }

    /**
     * Derives hover and read-only colors from the background, so a later setReadOnlyColor must
     * come after any setBackground to take effect.
     */
    public void setBackground(Color color)
    {
        super.setBackground(color);

        // The hover outline is one step darker than the background.
        hoverColor = color.darker();
        
        readOnlyColor = hoverColor.darker();
        // The read-only color is two steps darker, with the blue channel raised to at least 192 so
        // read-only tags read bluish.
        readOnlyColor = new Color(
            readOnlyColor.getRed(), readOnlyColor.getGreen(), 
            Math.max(192, readOnlyColor.getBlue()));
        
        repaint();
    }

    public void setForeground(Color color)
    {
        super.setForeground(color);
        repaint();
    }

    public void setReadOnlyColor(Color value)
    {
        readOnlyColor = value;
        repaint();
    }

    public Color getReadOnlyColor()
    {
        return readOnlyColor;
    }

    /**
     * Changing the flag shifts every tag by the icon width plus a separator and may grow the
     * height, hence the relayout.
     */
    public void setDragEnabled(boolean value)
    {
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

    // LayoutManager management.

    public Dimension getMinimumSize()
    {
        // Minimum equals preferred, so layouts never shrink it below the full path width.
        return getPreferredSize();
    }

    public Dimension getPreferredSize()
    {
        if (intrinsicSize == null)
            relayout();
        return intrinsicSize;
    }

    // Compute intrinsicSize.

    protected void relayout()
    {
        // Clearing hoverItem is needed because the items it pointed into are replaced below.
        intrinsicSize = new Dimension();
        hoverItem = null;

        Font font = getFont();
        FontMetrics fm = getFontMetrics(font);
        // One text line high; the margins are added at the end.
        intrinsicSize.height = fm.getAscent() + fm.getDescent();

        // The document icon may be taller than the text, so it raises the height.
        if (dragEnabled)
            intrinsicSize.height = Math.max(docIconHeight, intrinsicSize.height);

        // A node without a document shows no items and just an empty framed bar.
        if (displayedNode != null && displayedNode.getDocument() != null)
        {
            // Count the items.

            int count = 0;
            // First pass only counts the ancestors so the array can be sized exactly.
            for (Node node = displayedNode; node != null; 
                 node = node.getParentElement())
                ++count;

            // Create the items.

            items = new Item[count];
            // Filled from the end so the outermost ancestor lands at index 0 and displayedNode
            // last.
            int i = count;

            for (Node node = displayedNode; node != null; 
                 node = node.getParentElement())
            {
                Item item = new Item();
                items[--i] = item;

                item.node = node;
                Node.Type type = node.getType();

                if (type == Node.Type.ELEMENT)
                {
                    Element element = (Element) node;
                    // Element tags are their formatted names; other node kinds show as '#' plus
                    // the type name, and processing instructions add their target in parentheses.
                    item.tag = element.getName().format(false, element);
                }
                else
                {
                    StringBuilder buf = new StringBuilder();
                    buf.append('#'); buf.append(type.toString());

                    if (type == Node.Type.PROCESSING_INSTRUCTION)
                    {
                        buf.append('(');
                        buf.append(((ProcessingInstruction) node).getTarget());
                        buf.append(')');
                    }

                    item.tag = buf.toString();
                }
            }

            // layoutItems returns the right edge of the last tag, including the left margin, so
            // adding MARGIN_WIDTH gives equal margins on both sides.
            intrinsicSize.width = layoutItems(items, fm) + MARGIN_WIDTH;
        }
        else
        {
            items = null;
            // Width is just the two margins when nothing is shown.
            intrinsicSize.width = 2*MARGIN_WIDTH;
        }

        // Margins apply above and below the text.
        intrinsicSize.height += 2*MARGIN_HEIGHT;
    }

    /**
     * Assigns each item its unshifted x and width left to right and returns the resulting right
     * edge; also sets the read-only state.
     */
    protected int layoutItems(Item[] items, FontMetrics fm)
    {
        // x is unshifted: layout always starts at the left margin even when painting right-aligns.
        int x = MARGIN_WIDTH;

        // Reserves the icon and one separator before the first tag.
        if (dragEnabled)
        {
            x += docIconWidth + SEPARATOR_SIZE;
        }

        int n = items.length;
        if (n > 0)
        {
            // The document's read-only property is the starting default for the whole chain.
            Document doc = items[0].node.getDocument();
            Boolean readOnly = (Boolean) 
                doc.getProperty(Constants.READ_ONLY_PROPERTY);

            for (int i = 0; i < n; ++i)
            {
                Item item = items[i];

                // A separator goes only between tags, not after the last one.
                if (i > 0)
                    x += SEPARATOR_SIZE;

                item.x = x;
                item.width = tagWidth(item, fm);
                x += item.width;

                Node node = item.node;
                // A node's own read-only flag overrides the inherited value and carries to all
                // items after it; e.g. document false, flag true on item 1, no flags below: items
                // 1 onward are read-only, item 0 is not.
                Boolean flag = (Boolean) node.
                    getProperty(Constants.READ_ONLY_PROPERTY);
                if (flag != null)
                    readOnly = flag;

                // Setting the bit only, never clearing it, is enough here because relayout builds
                // fresh items.
                if (readOnly != null && readOnly.booleanValue())
                    items[i].state |= STATE_READ_ONLY;
            }
        }

        return x;
    }

    /**
     * Separate method so subclasses can measure tags differently.
     */
    protected int tagWidth(Item item, FontMetrics fm)
    {
        return fm.stringWidth(item.tag);
    }

    // Drawing code.

    protected void paintComponent(Graphics g)
    {
        // Relayout is needed because intrinsicSize and items are read below.
        if (intrinsicSize == null)
            relayout();

        getSize(dim);

        AWTUtil.setTextAntialiasing(g);
        AWTUtil.setLineAntialiasing(g, true);

        Color backgroundColor = getBackground();
        g.setColor(backgroundColor);
        g.fillRect(0, 0, dim.width, dim.height);

        if (items != null)
        {
            Color hiliteColor = AWTUtil.toHighlightColor(backgroundColor);
            Color shadowColor = AWTUtil.toShadowColor(backgroundColor);
            Color borderColor = AWTUtil.toBorderColor(backgroundColor);

            int w = intrinsicSize.width;
            int h = intrinsicSize.height;

            // x1 goes negative when the component is narrower than the content, so the frame's
            // left edge falls off-screen and the right edge stays visible.
            int x1 = (dim.width >= w) ? 0 : dim.width - w;
            int y1 = 0;
            int x2 = x1 + w - 1;
            int y2 = y1 + h - 1;

            // Draw a "3D" frame.

            g.setColor(borderColor); // top border.
            g.drawLine(x1+1, y1, x2-1, y1);
            g.drawLine(x1, y1+1, x1, y2-1); // left border.
            g.drawLine(x2, y1+1, x2, y2-1); // right border.
            g.drawLine(x1+1, y2, x2-1, y2); // bottom border.

            g.setColor(hiliteColor); // inner top hilite.
            g.drawLine(x1+2, y1+1, x2-2, y1+1); 
            g.drawLine(x1+1, y1+2, x1+1, y2-2); // inner left hilite.

            g.setColor(shadowColor);
            g.drawLine(x1+1, y1+1, x1+1, y1+1); // inner top-left shadow.
            g.drawLine(x1+1, y2-1, x1+1, y2-1); // inner bottom-left shadow.
            g.drawLine(x2-1, y1+1, x2-1, y1+1); // inner top-right shadow.
            g.drawLine(x2-1, y2-1, x2-1, y2-1); // inner bottom-right shadow.

            // Now draw items.

            paintItems(g, dim, 
                       backgroundColor, hiliteColor, shadowColor, borderColor);
        }
    }

    protected void paintItems(Graphics g, Dimension dim, 
                              Color backgroundColor, Color hiliteColor, 
                              Color shadowColor, Color borderColor)
    {
        Font font = getFont();        
        g.setFont(font);
        Color foreground = getForeground();

        FontMetrics fm = g.getFontMetrics(font);
        int ascent = fm.getAscent();
        int baseline = MARGIN_HEIGHT + ascent;

        // Starts at the right edge of the visible content and works leftwards, which right-aligns
        // the tags and clips the outermost ancestors first when space is short.
        int x = Math.min(intrinsicSize.width, dim.width) - MARGIN_WIDTH;
        // Shifted coordinate (positive).

        int separatorHeight = intrinsicSize.height-2;

        int n = items.length;
        // Innermost first so displayedNode is always visible at the right.
        for (int i = n-1; i >= 0; --i)
        {
            Item item = items[i];

            // Leaves x at the tag's left edge for drawing.
            x -= item.width; // make effective width "grow" 
                             // all the way to the left.
            paintTag(g, item, x, baseline, foreground, false);

            if (i > 0)
            {
                x -= SEPARATOR_SIZE;
                paintSeparator(g, x, separatorHeight, 
                               backgroundColor, hiliteColor, shadowColor, borderColor);
            }
        }

        // The icon and its separator come last, left of the outermost tag, so they are the first
        // thing clipped.
        if (dragEnabled)
        {
            x -= SEPARATOR_SIZE;
            paintSeparator(g, x, separatorHeight, 
                           backgroundColor, hiliteColor, shadowColor, borderColor);

            x -= docIconWidth;
            // Centered vertically in the actual component height, not the intrinsic height.
            int y = (dim.height - docIconHeight)/2;

            ImageResource.drawImage(g, docIcon, x, y);
        }
    }

    /**
     * Draws one tag at screen x; the hover outline uses the same box that repaintTag clears.
     */
    protected void paintTag(Graphics g, Item item, int x, int baseline, 
                            Color foreground, boolean hoverEnabled)
    {
        // Outline covers exactly the tag width and one text line starting at the top margin.
        if (hoverEnabled)
        {
            FontMetrics fm = g.getFontMetrics(g.getFont());
            int descent = fm.getDescent();
            int ascent = fm.getAscent();

            g.setColor(hoverColor);
            g.drawRect(x, MARGIN_HEIGHT, item.width-1, ascent+descent-1);
        }

        // Read-only tags override the given foreground color.
        if ((item.state & STATE_READ_ONLY) != 0)
            foreground = readOnlyColor;

        g.setColor(foreground);
        g.drawString(item.tag, x, baseline);
    }

    /**
     * Draws a chevron filling SEPARATOR_SIZE pixels from x and nearly the full component height.
     */
    protected void paintSeparator(Graphics g, int x, int separatorHeight,
                                  Color backgroundColor, Color hiliteColor, 
                                  Color shadowColor, Color borderColor)
    {
        // Draws a ">" shape, followed by a hilite copy shifted one pixel
        // to the right.

        int width = SEPARATOR_SIZE-1;
        int x1 = x;
        int y1 = 1;
        // The tip is SEPARATOR_SIZE-3 pixels right of x, leaving room for the shifted highlight
        // copy.
        int x2 = x + width-2;
        // Tip sits at the vertical middle of the separator height.
        int y2 = y1 + separatorHeight/2;
        int x3 = x1;
        // Bottom end mirrors the top end, one pixel above y1 + separatorHeight.
        int y3 = y1 + separatorHeight-1;

        g.setColor(borderColor);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x2, y2, x3, y3);

        g.setColor(hiliteColor);
        g.drawLine(x1+1, y1, x2+1, y2);
        g.drawLine(x2+1, y2, x3+1, y3);
    }
}
