/*
 * Renders an XML element as a collapsible tree node: an expand/collapse icon at the left, the
 * start tag with its attributes, the child views, and the end tag. layout() picks one of two modes
 * through isSingleLineLayout(). The single-line mode puts the tag, at most one attribute and one
 * child on one row. The multi-line mode splits the start tag into tokens with toMarkup(), wraps
 * them to the available width with wrapStartTag(), and stacks the children below. Painting works
 * out the mode again and replays the token array that the multi-line layout stored, so layout must
 * run before a multi-line paint draws anything. Painting also records the icon's vertical offset,
 * which mouse hit-testing reads; clicks and the context menu set the collapsed flag on this view
 * or its whole subtree and then call refresh().
 */
package com.obdelio.xmledit.view;

import com.obdelio.guiutil.ImageResource;
import com.obdelio.util.SystemUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.gadget.CollapsibleGadget;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.GadgetList;
import com.obdelio.xmledit.gadget.MenuItemSpec;
import com.obdelio.xmledit.gadget.MenuSpec;
import com.obdelio.xmledit.gadget.PaintUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Base class for tree views.
 */
public class TreeView
    extends GadgetContainer 
    implements CollapsibleGadget, ElementView, ElementViewPart
{
    /**
     * The model element shown here; child views are kept in the same order as its child nodes.
     */
    public final Element element;
    /**
     * The protected constructor leaves this null, so it must be assigned before any layout, paint
     * or isCollapsible() call, since each of them reads it.
     */
    protected TreeViewSettings settings;
    /**
     * When true, the view is laid out as a single row, its children are moved out of sight, and
     * the expand icon is drawn instead of the collapse icon.
     */
    protected boolean collapsed;

    // Populated each time layout() is called, when the layout is multi-line.
    private String[] multiLineStartTag;

    // Updated each time paint() is called (actually each time either
    // singleLinePaint() or multiLinePaint() is called).
    private short collapseIconY;

    /**
     * Used as both x and y for the children of a collapsed view, which places them far outside the
     * visible area.
     */
    private static final int OUT_OF_SIGHT = -1000000;

    private static MenuSpec menuSpec;

    /**
     * Builds the shared context menu once; the last argument of each item is the command string
     * that executeCommand() tests for.
     */
    static
    {
        MenuItemSpec[] items = {
            new MenuItemSpec(
                Msg.msg("TV.collapseTree"), null, null, null, null, "collapseTree"),
            new MenuItemSpec(
                Msg.msg("TV.expandTree"), null, null, null, null, "expandTree")
        };
        menuSpec = new MenuSpec(null, items);
    }

    public TreeView(Element element, TreeViewSettings settings) 
    {
        this.element = element;
        this.settings = settings;
    }

    protected TreeView(Element element) 
    {
        this(element, null);
    }

    // Gadget

    public Node getModel() {
        return element;
    }

    /**
     * Contributes only this view to the list; its children are not appended here.
     */
    public void getGadgets(GadgetList list, int listenerIndex) {
        list.appendGadget(this);
    }

    public void detachingFromModel(Document doc, int listenerIndex) {
    }

    // ElementView 

    public Element getElement() {
        return element;
    }

    /**
     * Inserts the child view at the same index its node has in the element, so gadget order
     * matches model order. Returns null without inserting when the node is not a child of this
     * element, and returns this container otherwise.
     */
    public Gadget addChildViewGadgets(NodeView view, int listenerIndex) {
        int pos = element.indexOfChild(view.getModel());
        if (pos < 0) {
            return null;
        }

        insertChild(pos, (Gadget) view);
        return this;
    }

    public Gadget removeChildViewGadgets(NodeView view, int listenerIndex) {
        removeChild((Gadget) view);
        return this;
    }

    // ElementViewPart

    public NodeView getView() {
        return this;
    }

    public ElementView getElementView() {
        return this;
    }

    // TreeView 

    public TreeViewSettings getSettings() {
        return settings;
    }

    // CollapsibleGadget 

    public boolean isCollapsible() {
        // Collapsible only when there is something to hide: any child node, or any attribute while
        // attributes are shown. An empty element with no shown attributes gets no icon, and
        // collapseTree() skips it.
        return element.getFirstChild() != null ||
            (settings.showAttribute && element.getAttributeCount() > 0);
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    // GadgetContainer

    public void getSizeConstraints(Gadget child, Dimension size) 
    {
        // Both start at -1, which the early returns hand back as the unconstrained answer.
        size.height = -1;
        size.width = -1;

        if (collapsed || parent == null) {
            // Unconstrained.
            return;
        }

        // From parent and then adjust for indentation.

        parent.getSizeConstraints(this, size);
        if (size.width <= 0) {
            return;
        }

        // Nested tree views are indented by childIndent1. Other children either sit between the
        // tags on one row, and so lose the body indent plus the width of both tags, or sit below
        // the tag at childIndent.
        if (child instanceof TreeView) {
            size.width -= settings.childIndent1;
        } else {
            if (isSingleLineLayout()) {
                FontMetrics fm = getFontMetrics(settings.markupFont);
                // Start-tag and end-tag, without attributes.
                size.width -= settings.treeBodyIndent + 
                    fm.stringWidth(getMarkup(element, true, false, true));
            } else {
                size.width -= settings.childIndent;
            }
        }

        if (size.width <= 0) {
            // Can't return 0 which is a special value meaning *infinite* width.
            size.width = 1;
        }
    }

    // Layout

    private boolean isSingleLineLayout()
    {
        // A collapsed view always shows only its start tag and end tag on one row.
        if (collapsed) {
            return true;
        }

        int nAttrs = settings.showAttribute ? element.getAttributeCount() : 0;
        // Counting stops at 2 because the test below only tells zero, one and more children apart.
        int nChildren = 0;

        Node first = element.getFirstChild();
        if (first != null) {
            nChildren = 1;
            if (first.getNextSibling() != null) {
                nChildren = 2;
            }
        }

        // Single line when there is at most one shown attribute and no child, or no shown
        // attribute and exactly one text child. For example <a x="1"/> and <b>text</b> stay on one
        // row, while <c x="1">text</c> or any element with two children goes multi-line.
        return (nAttrs <= 1 && nChildren == 0) ||
            (nAttrs == 0 && nChildren == 1 && first.getType() == Node.Type.TEXT);
    }

    private static final 
        String getMarkup(Element element, boolean startTag,
                         boolean attributes, boolean endTag)
    {
        return joinMarkup(toMarkup(element, startTag, attributes, endTag));
    }

    /**
     * Splits the tag into tokens so that multi-line layout can wrap between attributes and paint
     * can give each token its own color. The order is '<' and the name, then five tokens per
     * attribute (' ', name, '="', value, '"'), then '>' only when the element has children. The
     * end tag is '</', name, '>', or '/>' for an empty element. The shared constants are added as
     * the same instances, which lets other methods compare tokens with ==.
     */
    private static final 
        List<String> toMarkup(Element element, boolean startTag,
                              boolean attributes, boolean endTag)
    {
        String tagName = element.getName().format(false, element);
        // Does this element have any children, whatsoever?
        boolean hasChildren = (element.getFirstChild() != null);

        ArrayList<String> markup = new ArrayList<String>();
        if (startTag) {
            markup.add(START_TAG_BEGIN);
            markup.add(tagName);

            if (attributes && element.getAttributeCount() > 0) {
                Attribute[] attrs = getAllAttributes(element);

                for (Attribute attr : attrs) {
                    markup.add(ATTR_SEPAR1);
                    markup.add(attr.name.format(true, element));
                    markup.add(ATTR_VALUE_BEGIN);
                    markup.add(shortenAttrValue(attr.value));
                    markup.add(ATTR_VALUE_END);
                }
            }

            // An empty element gets no '>' here; callers see that the last token is not '>' and
            // append '/>' instead.
            if (hasChildren) {
                markup.add(START_TAG_END);
            }
        }

        if (endTag) {
            if (hasChildren) {
                markup.add(END_TAG_BEGIN);
                markup.add(tagName);
                markup.add(END_TAG_END);
            } else {
                markup.add(SHORT_END_TAG);
            }
        }

        return markup;
    }

    private static final String joinMarkup(List<String> markup)
    {
        StringBuilder buf = new StringBuilder();
        for (String s : markup) {
            buf.append(s);
        }

        return buf.toString();
    }

    private static final Attribute[] getAllAttributes(Element element)
    {
        Attribute[] attrs = element.getAllAttributes();

        if (attrs.length > 1) {
            // java.util.Arrays.sort() uses a stable sort: 
            // Equal elements will not be reordered as a result of the sort.

            java.util.Arrays.sort(attrs, attributeCompare);
        }

        return attrs;
    }

    /**
     * Orders attributes by their name objects' own compareTo, so the displayed order does not
     * depend on the order in which the element returns them.
     */
    private static final class AttributeCompare implements Comparator<Attribute>
    {
        public int compare(Attribute attr1, Attribute attr2) {
            return attr1.name.compareTo(attr2.name);
        }
    }

    private static final AttributeCompare attributeCompare = 
        new AttributeCompare();

    /**
     * A value longer than 256 characters keeps its first 127 and last 128 characters around one
     * ellipsis, 256 characters in all. For example, a 300-character value becomes characters 0 to
     * 126, the ellipsis, then characters 172 to 299.
     */
    private static final String shortenAttrValue(String value)
    {
        int len = value.length();

        if (len <= 256) {
            return value;
        } else {
            return value.substring(0, 127) + 
                "\u2026" + /* HORIZONTAL ELLIPSIS */
                value.substring(len-128);
        }
    }

    /**
     * Clears the previous token array first, so a single-line layout leaves it null; paint then
     * skips the multi-line path until a multi-line layout has run.
     */
    public void layout(int Wavail, int Havail, boolean refresh) 
    {
        multiLineStartTag = null;

        if (isSingleLineLayout()) {
            singleLineLayout(Wavail, refresh);
        } else {
            multiLineLayout(Wavail, refresh);
        }
    }

    /**
     * Places the start tag, the optional single child and the end tag from left to right. The row
     * is then made tall enough for the larger of the markup font, the child's font and the
     * collapse icon.
     */
    private void singleLineLayout(int Wavail, boolean refresh)
    {
        FontMetrics fm = getFontMetrics(settings.markupFont);
        int a1 = fm.getAscent();
        int d1 = fm.getDescent();

        int endTagWidth = 0;

        // A collapsed view leaves out attributes even when they are shown, matching
        // singleLinePaint().
        String startTag = getMarkup(
            element, true, !collapsed && settings.showAttribute, false);

        // A trailing '>' means the element has children, so an end tag is measured. Otherwise the
        // start tag is closed with '/>' and no end-tag width is needed.
        if (startTag.endsWith(START_TAG_END)) {
            endTagWidth = fm.stringWidth(getMarkup(element, false, false, true));
        } else {
            startTag += SHORT_END_TAG;
        }

        // Single child.
        Gadget child = null; 

        width = settings.treeBodyIndent;
        height = Math.max(TreeViewSettings.collapseIconHeight, a1 + d1);
        width += fm.stringWidth(startTag);

        if (collapsed) {
            // On refresh the children are still laid out, so their sizes are current when the view
            // expands, but they are moved out of sight.
            for (int i = 0; i < children.length; i++) {
                Gadget g = children[i];

                if (refresh) {
                    g.layout(-1, -1, refresh);
                }

                g.y = OUT_OF_SIGHT;
                g.x = OUT_OF_SIGHT;
            }
        } else {
            child = null;
            if (children.length > 0) {
                child = children[0];
            }

            // == null if empty element or if empty text node.

            if (child != null) {
                child.x = width;
                if (refresh) {
                    // Only a positive width is a real limit; the child gets what is left after the
                    // start tag and the end tag.
                    if (Wavail > 0) {
                        Wavail -= width + endTagWidth;
                        if (Wavail <= 0) {
                            // Can't return 0 which is a special value 
                            // meaning *infinite* width.
                            Wavail = 1;
                        }
                    }

                    child.layout(Wavail, -1, refresh);
                }

                width += child.width;

                Font font;
                int off;
                // A text outline shares the markup baseline. Other children are drawn in a box, so
                // their baseline moves down by the box border plus the vertical margin and
                // padding.
                if (child instanceof TextNodeOutline) {
                    font = (((TextNodeOutline) child).preserveSpace) ?
                        settings.verbatimTextFont : settings.textFont;

                    // Aligned with markup.
                    off = 0;
                } else {
                    font = (child instanceof CharView) ?
                        settings.verbatimTextFont : settings.textFont;

                    // Aligned with text.
                    off = 1 + // + 1 for the *text node box*
                        settings.textNodeVMargin +
                        settings.textNodeVPadding;
                }

                fm = getFontMetrics(font);
                int a2 = off + fm.getAscent();
                // The row's ascent and descent are the larger of the markup's and the child's, so
                // neither is clipped.
                a1 = Math.max(a1, a2);

                int d2 = off + fm.getDescent();
                d1 = Math.max(d1, d2);

                child.y = a1; // Baseline.

                // Go with 1 of 2: markup or child text, whichever
                // is most extremal.

                int ch = TreeViewSettings.collapseIconHeight;

                // When the icon is taller than the text, the icon sits at y=0 and the text moves
                // down by the difference; singleLinePaint() does the same. For example, ascent 10,
                // descent 3 and icon height 16 give (13-16)/2 = -1, so the child moves down 1
                // pixel.
                int collapseIconY = (a1 + d1 - ch) / 2;
                if (collapseIconY < 0) {
                    child.y += -collapseIconY;
                }

                // Before this line child.y holds the row baseline; subtracting the child's own
                // ascent turns it into the child's top edge.
                child.y -= a2; // -= child's baseline.

                height = Math.max(height, child.y + child.height);
            }
        }

        width += endTagWidth;
    }

    /**
     * Wraps the start tag over one or more rows and stacks every child below it at its indent.
     * Elements with children then get one more row for the end tag. The width is the widest of the
     * tag rows, the children's right edges and the end tag.
     */
    private void multiLineLayout(int Wavail, boolean refresh) 
    {
        List<String> markup = toMarkup(element, true, settings.showAttribute,
                                       false);

        String endTag = null;
        // An identity comparison works here because toMarkup() adds the START_TAG_END constant
        // itself.
        if (markup.get(markup.size() - 1) == START_TAG_END) {
            endTag = getMarkup(element, false, false, true);
        } else {
            markup.add(SHORT_END_TAG);
        }

        // Kept for multiLinePaint(), which replays the same tokens, including the newlines that
        // wrapStartTag() puts in place of spaces.
        multiLineStartTag = new String[markup.size()];
        markup.toArray(multiLineStartTag);

        // ---

        Gadget child = null;
        FontMetrics fm = getFontMetrics(settings.markupFont);
        int a1 = fm.getAscent();
        int d1 = fm.getDescent();
        int h1 = fm.getHeight();

        // Tag rows begin after the icon column, so wrapping uses the width left after
        // treeBodyIndent.
        int Wtmp = Wavail;
        if (Wtmp > 0) {
            Wtmp -= settings.treeBodyIndent;
            if (Wtmp <= 0) {
                // Can't return 0 which is a special value 
                // meaning *infinite* width.
                Wtmp = 1;
            }
        }

        wrapStartTag(multiLineStartTag, fm, Wtmp);

        width = 0;
        height = 0;

        int maxW = 0;
        // The first row is one markup line high, raised so it centers on the icon when the icon is
        // taller. For example, a line of 13 and an icon of 16 give 13 + 1 = 14.
        int y = a1 + d1;
        if (TreeViewSettings.collapseIconHeight > y) {
            y += (TreeViewSettings.collapseIconHeight-y)/2; 
        } 

        int lineW = 0; // Current line's width.

        // Measures each tag row; a newline token starts a new row that begins at childIndent, the
        // same start width that wrapStartTag() uses after a break.
        for (String s : multiLineStartTag) {
            if (s == "\n") {
                y += h1;
                if (lineW > maxW) {
                    maxW = lineW;
                }

                lineW = settings.childIndent;
                continue;
            }

            lineW += fm.stringWidth(s);
        }

        if (lineW > maxW) {
            maxW = lineW;
        }

        // Row widths were measured from the body indent, so the indent is added back here.
        int maxLinesW = maxW + settings.treeBodyIndent;

        height += y;

        // Each child sits below the one before it, with childVGap above it; its y is its top edge.
        for (int i = 0; i < children.length; i++) {
            child = children[i];
            int indent;
            
            if (child instanceof TreeView) {
                indent = settings.childIndent1;
            } else {
                indent = settings.childIndent;
            }

            if (refresh) {
                Wtmp = Wavail;
                if (Wtmp > 0) {
                    Wtmp -= indent;
                    if (Wtmp <= 0) {
                        // Can't return 0 which is a special value 
                        // meaning *infinite* width.
                        Wtmp = 1;
                    }
                }

                child.layout(Wtmp, -1, refresh);
            }

            child.x = indent;
            height += settings.childVGap;
            child.y = height;
            height += child.height;

            int p2 = child.x + child.width;
            if (p2 > maxLinesW) {
                maxLinesW = p2;
            }
        } 

        // Only an element with children gets a separate end-tag row, which multiLinePaint() draws
        // one gap below the last child.
        if (endTag != null) {
            height += settings.childVGap + a1 + d1; 

            int p2 = settings.treeBodyIndent + 
                fm.stringWidth(endTag);
            if (p2 > maxLinesW) {
                maxLinesW = p2;
            }
        }    
        
        width = maxLinesW;
        height = Math.max(height, TreeViewSettings.collapseIconHeight);
    }

    /**
     * Replaces the space before an attribute with a newline when the space plus that attribute's
     * name, '="', value and '"' would go past Wavail. A wrapped row starts at the child indent
     * with the attribute and no space. A non-positive Wavail means unlimited width, so nothing
     * wraps. For example, with Wavail 100, a current row of 70, a space of 4 and an attribute of
     * 40, 114 > 100, so the row breaks and the new row width is indent + 40.
     */
    private void wrapStartTag(String[] markup, FontMetrics fm, int Wavail)
    {
        if (Wavail <= 0) {
            Wavail = Integer.MAX_VALUE;
        }

        int indent = settings.childIndent;
        int w = 0; // Current line's width.
        int n = markup.length;

        for (int i = 0; i < n; i++) {
            String s = markup[i];

            // Should always be the same instance.
            if (s == " ") {
                // A separator is always followed by the four tokens of its attribute, so indexes
                // i+1 to i+4 stay within the array.
                int w1 = fm.stringWidth(s); // Space width.

                // Include \n if not enough width for:
                //   '=' '"' attribute_value '"'.
                // What we really should do instead is use BreakIterator,
                // but ain't gonna spent so much time on a detail like this.

                int w2 = fm.stringWidth(markup[i+1]) +
                    fm.stringWidth(markup[i+2]) +
                    fm.stringWidth(markup[i+3]) + 
                    fm.stringWidth(markup[i+4]);
                
                if (w + w1 + w2 > Wavail) {
                    markup[i] = "\n";
                    w = indent + w2;
                } else {
                    w += w1 + w2;
                }

                i += 4; // Skipping next 4 tokens.
            } else {
                w += fm.stringWidth(s);
            }
        }
    }

    /**
     * Handles a child whose size changed while painting by choosing the cheapest update: repaint
     * one row, shift the later siblings, or pass the case to the container's default handling.
     */
    public void paintRelayout(Gadget child, int oldWidth, int oldHeight, 
                              GadgetContainer.Side side, int extent)
    {
        // The children of a collapsed view are out of sight, so their size changes need no
        // repaint.
        if (collapsed) {
            return;
        }

        // Same height, with both the old and the new right edge inside this view: only that
        // child's row changes, and it is repainted from p1 to the right edge. With side RIGHT,
        // only the last extent pixels of the child changed.
        if (child.height == oldHeight && (child.x+oldWidth) < width && 
                (child.x+child.width) <= width) {
            int p1;

            if (side == GadgetContainer.Side.RIGHT) {
                p1 = child.x + child.width - extent;
            } else {
                p1 = child.x;
            }

            // Repaint only this line.

            repaint(p1, child.y, width-p1, child.height, true);
        } else if (child.width == oldWidth) {
            // Only need to reposition the following siblings (if any).

            int deltaHeight = child.height - oldHeight;

            // The height changed but the width did not, so the siblings after the child move by
            // the height difference. For example, a child that grows from 20 to 30 pushes every
            // later sibling, and this view's height, down by 10.
            int index = indexOfChild(child);
            for (int i = index+1; i < children.length; i++) {
                children[i].y += deltaHeight;
            }

            height += deltaHeight;

            int p1;

            // With side BOTTOM, p1 narrows to the last extent pixels of the child; the parent is
            // given this view's old height.
            if (side == GadgetContainer.Side.BOTTOM) {
                p1 = child.y + child.height - extent;
            } else {
                p1 = child.y;
            }

            // The extent passed up is the distance from p1 to the new bottom, so the parent
            // repaints from p1 down.
            parent.paintRelayout(this, width, (height - deltaHeight), 
                                 GadgetContainer.Side.BOTTOM, (height - p1));
        } else {
            // The width changed as well, so the container's default handling applies.
            super.paintRelayout(child, oldWidth, oldHeight, side, extent);
        }
    }

    // Painting
    
    public void paint(Graphics g)
    {
        Color col = null;

        // Only the root element fills its clip with the normal background. A nested element fills
        // only when it is read-only, and otherwise the parent's paint stays visible.
        if (element.getParentElement() == null) {
            col = element.isReadOnly() ? 
                settings.readOnlyColor : settings.backgroundColor;
        } else {
            if (element.isReadOnly()) {
                col = settings.readOnlyColor;
            }
        }

        paint(g, col);
    }

    public void print(Graphics g)
    {
        Color col = null;
        // Printing never fills the normal background, only the read-only color.
        if (element.isReadOnly()) {
            col = settings.readOnlyColor;
        }

        paint(g, col);
    }

    protected void paint(Graphics g, Color background) 
    {  
        if (background != null) {
            g.setColor(background);

            // Fills the whole clip rectangle, not just this view's bounds.
            Rectangle cb = g.getClipBounds();
            g.fillRect(cb.x, cb.y, cb.width, cb.height);
        }

        PaintUtil.configureTextRendering(g);

        // The mode is worked out again here, so a change in the collapsed flag or in the model
        // since layout() can switch to single-line painting. The multi-line path needs the tokens
        // that layout stored.
        if (isSingleLineLayout()) {
            singleLinePaint(g);
        } else { // multi-line layout.
            // Nothing to paint if layout not performed.
            if (multiLineStartTag != null) {
                multiLinePaint(g);
            }
        }
    }

    /**
     * Repeats the vertical calculation of singleLineLayout() to find the shared baseline. It then
     * draws the icon, the start tag, at most one attribute, the child through the container's
     * paint, and the closing markup.
     */
    private void singleLinePaint(Graphics g) 
    {
        FontMetrics fm = getFontMetrics(settings.markupFont);
        int a1 = fm.getAscent();
        int d1 = fm.getDescent();

        // Single child.
        Gadget child = null; 

        if (!collapsed && children.length > 0) {
            child = children[0];
        }

        // == null => empty element or empty text node.

        if (child != null) {
            Font font;
            int off;
            if (child instanceof TextNodeOutline) {
                // Not verbatim, this is for markup.
                font = settings.textFont;

                // Aligned with markup.
                off = 0;
            } else {
                font = (child instanceof CharView) ?
                    settings.verbatimTextFont : settings.textFont;

                // Aligned with text
                off = 1 + // + 1 for the *text node box*.
                    settings.textNodeVMargin +
                    settings.textNodeVPadding;
            }

            FontMetrics fm2 = g.getFontMetrics(font);
            a1 = Math.max(a1, off + fm2.getAscent());
            d1 = Math.max(d1, off + fm2.getDescent());
        }

        int x = 0;
        int baseline = a1;

        // Go with 1 of 2: markup or child text, whichever
        // is most extremal.

        int ch = TreeViewSettings.collapseIconHeight;

        // Same icon centering as in layout: when the icon is taller, it stays at the top and the
        // baseline moves down by the difference.
        int collapseIconY = (a1 + d1 - ch) / 2;
        int markerOffset;
        if (collapseIconY < 0) {
            markerOffset = -collapseIconY;
            collapseIconY = 0;

            baseline += markerOffset;
        }

        // Stored for grabsMouseButton(), which hit-tests the icon against this value.
        this.collapseIconY = (short) collapseIconY;

        // ---

        g.setFont(settings.markupFont);

        String name = element.getName().format(false, element);
        x = paintStartTag(g, fm, name, x, baseline, collapseIconY);

        // Only the first attribute returned by the element is drawn; an uncollapsed single-line
        // layout has at most one shown attribute.
        if (!collapsed && settings.showAttribute) {
            if (element.getAttributeCount() > 0) {
                x = paintAttribute(g, fm, 
                                   element.getAttributes().next(),
                                   true, x, baseline);
            }
        }

        // An element without children gets '/>'. Otherwise the tags are '>' and '</name>', and
        // when the element is collapsed there is no child, so the end tag is drawn right after
        // '>'.
        if (element.hasNoChildren()) {
            paintShortEndTag(g, fm, name, x, baseline);
        } else {
            x = paintStartTagEnd(g, fm, name, x, baseline);

            if (child != null) {
                super.paint(g);

                // super.paint(g) translates as needed.
                x += child.width;
            }

            paintEndTag(g, fm, name, x, baseline);
        }
    }

    /**
     * Draws the icon at the left edge for collapsible elements, then '<' and the name after
     * treeBodyIndent. It returns the x just past the name, so the following pieces continue from
     * there.
     */
    private int paintStartTag(Graphics g, FontMetrics fm, String name,
                              int x, int baseline, int collapseIconY) 
    {
        if (isCollapsible()) {
            ImageResource.drawImage(
                g, (collapsed ? TreeViewSettings.expandIcon : 
                    TreeViewSettings.collapseIcon), x, collapseIconY);
        }

        x += settings.treeBodyIndent;

        g.setColor(settings.markupColor);
        g.drawString(START_TAG_BEGIN, x, baseline);
        x += fm.charWidth(START_TAG_BEGIN.charAt(0)); 

        g.setColor(settings.elementNameColor);
        g.drawString(name, x, baseline);
        x += fm.stringWidth(name);

        return x;
    }

    private int paintAttribute(Graphics g, FontMetrics fm, 
                               Attribute attr, boolean space, 
                               int x, int baseline)
    {
        return paintAttribute(g, fm,
                              attr.name.format(true, element), 
                              shortenAttrValue(attr.value), space,
                              x, baseline);
    }

    /**
     * Draws ' name="value"' in the attribute-name, markup and value colors and returns the x after
     * the closing quote. The leading space is left out for the first attribute on a wrapped row.
     */
    private int paintAttribute(Graphics g, FontMetrics fm, 
                               String name, String value, boolean space, 
                               int x, int baseline)
    {
        if (space) {
            name = ATTR_SEPAR1 + name;
        }

        g.setColor(settings.attributeNameColor);
        g.drawString(name, x, baseline);
        x += fm.stringWidth(name);

        g.setColor(settings.markupColor);
        g.drawString(ATTR_VALUE_BEGIN, x, baseline);
        x += fm.stringWidth(ATTR_VALUE_BEGIN);  

        g.setColor(settings.attributeValueColor);
        g.drawString(value, x, baseline);
        x += fm.stringWidth(value);

        g.setColor(settings.markupColor);
        g.drawString(ATTR_VALUE_END, x, baseline);
        x += fm.charWidth(ATTR_VALUE_END.charAt(0));

        return x;
    }

    private int paintStartTagEnd(Graphics g, FontMetrics fm, String name,
                                 int x, int baseline)
    {
        g.setColor(settings.markupColor);
        g.drawString(START_TAG_END, x, baseline);
        x += fm.charWidth(START_TAG_END.charAt(0));

        return x;
    }

    private void paintShortEndTag(Graphics g, FontMetrics fm, String name,
                                  int x, int baseline)
    {
        g.setColor(settings.markupColor);
        g.drawString(SHORT_END_TAG, x, baseline);
    }

    private void paintEndTag(Graphics g, FontMetrics fm, String name,
                             int x, int baseline)
    {
        g.setColor(settings.markupColor);
        g.drawString(END_TAG_BEGIN, x, baseline);
        x += fm.stringWidth(END_TAG_BEGIN);    

        g.setColor(settings.elementNameColor);
        g.drawString(name, x, baseline);
        x += fm.stringWidth(name);

        g.setColor(settings.markupColor);
        g.drawString(END_TAG_END, x, baseline);
    }

    /**
     * Replays multiLineStartTag: index 1 is the element name, and from index 2 on each separator
     * token starts a five-token attribute. A newline separator moves down one markup line and back
     * to treeBodyIndent plus childIndent, the same positions that layout measured.
     */
    private void multiLinePaint(Graphics g)
    {
        FontMetrics fm = getFontMetrics(settings.markupFont);
        int a1 = fm.getAscent();
        int d1 = fm.getDescent();
        int h1 = fm.getHeight();

        int x = 0;
        int baseline = a1;
        int y2;

        // Go with 1 of 2: markup or child text, whichever
        // is most extremal.

        int ch = TreeViewSettings.collapseIconHeight;

        int collapseIconY = (a1 + d1 - ch) / 2;
        int markerOffset;
        if (collapseIconY < 0) {
            markerOffset = -collapseIconY;
            collapseIconY = 0;

            baseline += markerOffset;
        }

        this.collapseIconY = (short) collapseIconY;

        // ---

        g.setFont(settings.markupFont);

        String name = multiLineStartTag[1];
        x = paintStartTag(g, fm, name, x, baseline, collapseIconY);

        boolean done = false;

        // The loop stops at '>', after which the children follow and the end tag is drawn later,
        // or at '/>' for an empty element, after which nothing follows.
        for (int i = 2; i < multiLineStartTag.length; i++) {
            String s = multiLineStartTag[i];

            if (s == " " || s == "\n") {
                boolean space = true;

                if (s == "\n") {
                    // Newline instead of space and then
                    // absolute x.

                    space = false;
                    x = settings.treeBodyIndent + settings.childIndent;
                    baseline += h1;
                } 

                x = paintAttribute(g, fm, 
                                   multiLineStartTag[i+1], // name.
                                   multiLineStartTag[i+3], // value.
                                   space, x, baseline);

                i += 4; // Skipping next 4 tokens.
            }

            if (s == START_TAG_END) {
                x = paintStartTagEnd(g, fm, name, x, baseline);
                done = true; // Done with start-tag.
                break;
            } else if (s == SHORT_END_TAG) {
                paintShortEndTag(g, fm, name, x, baseline);
                break;
            }
        }

        // ---

        super.paint(g);

        // The end tag goes on its own row; its baseline is childVGap plus the markup ascent below
        // the last child's bottom, in the row that multiLineLayout() reserved.
        if (done) {
            Gadget child = children[children.length-1];
            x = settings.treeBodyIndent;

            y2 = child.y + child.height + settings.childVGap + a1;

            paintEndTag(g, fm, name, x, y2);
        }
    }

    // Target appearance

    public int[] getNonBreakableVerticalRanges()
    {
        // Returns inclusive [start, end] pairs of rows that must not be split. A single-line view
        // is one unit. A multi-line view with children protects the start-tag rows down to just
        // above the first child's gap and the end-tag rows from just below the last child's gap,
        // which leaves the children splittable. For example, a first child at y 20 with gap 4
        // gives 0 to 15.
        if (isSingleLineLayout()) {
            return new int[] { 0, height-1 };
        }

        int n = children.length-1;
        if (n >= 0) {
            // The start-tag and the end-tag are not breakable.

            return new int[] { 
                0, // Start-tag.

                children[0].y - settings.childVGap - 1,

                // End-tag.

                children[n].y + children[n].height + settings.childVGap,

                height - 1
            };
        }

        return new int[] { 0, height-1 };
    }

    // Mouse and selection

    public boolean grabsMouseButton(MouseEvent event)
    {
        // Only the collapse icon can grab the mouse, and only on a collapsible element.
        if (!isCollapsible()) {
            return false;
        }

        // The hit area is the icon column left of treeBodyIndent, above the icon's bottom as
        // recorded by the last paint. The modifiers must match exactly, so a button pressed with
        // Shift held is refused; Control with button 1 counts as the menu click on macOS.
        if (event.getX() < settings.treeBodyIndent &&
            event.getY() < (collapseIconY+TreeViewSettings.collapseIconHeight)) {
            int modifiers = event.getModifiers();

            return modifiers == InputEvent.BUTTON1_MASK ||
                modifiers == InputEvent.BUTTON3_MASK || 
                (SystemUtil.IS_MAC_OS && 
                 modifiers == InputEvent.BUTTON1_MASK+InputEvent.CTRL_MASK);
        } else {
            return false;
        }
    }

    public void handleMouseEvent(MouseEvent event)
    {
        int modifiers = event.getModifiers();

        if (modifiers == InputEvent.BUTTON1_MASK &&
            event.getID() == MouseEvent.MOUSE_CLICKED) {
            // A single click toggles this view. The click before a double click has already
            // toggled it, so a click count of 2 applies that new state to every collapsible view
            // in the subtree.
            switch (event.getClickCount()) {
            case 1:
                collapsed = !collapsed;
                refresh();
                break;
            case 2:
                collapseTree(this, collapsed);
                refresh();
                break;
            }
        } else if ((modifiers == InputEvent.BUTTON3_MASK || 
                    (SystemUtil.IS_MAC_OS && 
                     modifiers == InputEvent.BUTTON1_MASK+InputEvent.CTRL_MASK)) &&
                   event.getID() == MouseEvent.MOUSE_PRESSED) {
            // The right button, or Control-click on macOS, opens the collapse/expand menu on
            // press.
            showMenu(menuSpec, event.getX(), event.getY());
        }
    }

    public Object executeCommand(Gadget source, String command,
                                 int x, int y)
    {
        // Commands come from the static menu; unknown commands are ignored, and null is returned
        // in every case.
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
     * Walks the gadget tree depth first, going through every container, and sets the state only on
     * collapsible gadgets, so an empty element with no shown attributes is left unchanged.
     * Children are updated before their container.
     */
    private static void collapseTree(GadgetContainer container, boolean collapsed) 
    {
        Gadget[] children = container.getChildren();

        for (int i = 0; i < children.length; i++) {
            Gadget child = children[i];

            if (child instanceof GadgetContainer) {
                collapseTree(((GadgetContainer) child), collapsed);
            }
        }

        if (container instanceof CollapsibleGadget) {
            CollapsibleGadget collapsible = (CollapsibleGadget) container;

            if (collapsible.isCollapsible()) {
                collapsible.setCollapsed(collapsed);
            }
        }
    }

    // ---

    private static final String START_TAG_BEGIN = "<";
    /**
     * Other methods compare tokens against these constants with ==. This works because toMarkup()
     * stores these instances, and equal string literals such as " " and "\n" elsewhere in the
     * class are interned to the same objects.
     */
    private static final String START_TAG_END = ">";
    private static final String ATTR_SEPAR1 = " ";
    private static final String ATTR_SEPAR2 = "\n";
    private static final String ATTR_VALUE_BEGIN = "=\"";
    private static final String ATTR_VALUE_END = "\"";
    private static final String SHORT_END_TAG = "/>";
    private static final String END_TAG_BEGIN = "</";
    private static final String END_TAG_END = ">";
}
