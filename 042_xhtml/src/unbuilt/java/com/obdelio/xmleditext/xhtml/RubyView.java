/*
 * Lays out an XHTML ruby element as one inline-block box whose children are ParagraphVP containers
 * taken in pairs: the even-indexed container holds base content and the odd-indexed one holds the
 * annotation shown above it. addChildViewGadgets rebuilds these pairs from the element's model
 * children and moves the gadgets of each child's view into the current container.
 * removeChildViewGadgets detaches one child's gadgets and drops pairs left empty. layoutContent
 * relies on the even child count both methods keep: it places the pairs side by side, centres the
 * narrower member of each pair and stores the baseline that the TextLines methods report. refresh
 * reruns that layout and tells the parent when the size or baseline moved.
 */
package com.obdelio.xmleditext.xhtml;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.GadgetList;
import com.obdelio.xmledit.gadget.GadgetListImpl;
import com.obdelio.xmledit.styledgadget.ContainerBox;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.TextLines;
import com.obdelio.xmledit.styledview.ContainerView;
import com.obdelio.xmledit.styledview.ParagraphVP;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.styledview.ViewParameters;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;

/**
 * View of a <CODE>ruby</CODE> element.
 * @exclude
 */
final class RubyView
    extends ContainerBox
    implements StyledElementView, ContainerView, StyledElementViewPart, TextLines
{
    public RubyView(Element element, Style style)
    {
        super(style);
        this.element = element;
        // Stays -1 until layoutContent computes a real baseline.
        this.baseLine = -1;
    }

    public void initView(ViewParameters viewParams,
                         ViewParameters contentViewParams, Style contentStyle,
                         ViewParameters largestAncestorViewParams,
                         Style largestAncestorStyle, StyledViewFactory factory)
    {
        // The style is copied before the change and never edited in place, and it is replaced only
        // when it is not already NOWRAP; the paragraphs built later take this.style, so they
        // inherit the no-wrap setting.
        if (style.whiteSpace != Style.WhiteSpace.NOWRAP) {
            Style s = style.copy();
            s.whiteSpace = Style.WhiteSpace.NOWRAP;

            style = factory.shareStyle(s);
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

    public Gadget addChildViewGadgets(NodeView view,
                                      int documentListenerDataID)
    {
        // Children of this ContainerBox are ParagraphVP instances.
        // These ParagraphVP instances are then used as pseudo-parents
        // of the gadgets corresponding to model-children of this
        // element.

        for (Gadget g : children) {
            ((ParagraphVP) g).removeAllChildren();
        }

        removeAllChildren();

        Style defaultStyle = this.style;

        ParagraphVP vp = new ParagraphVP
            (defaultStyle, this, StyledElementViewPart.Role.STANDARD_VIEW);
        // The first container always exists and collects base content until an rt or rp starts a
        // new slot.
        addChild(vp);

        GadgetListImpl g = new GadgetListImpl();

        boolean wantRP = false;

        for (Node child = element.getFirstChild();
             child != null; child = child.getNextSibling()) {
            // Does this child simply go into the current ParagraphVP?
            boolean newRubyPart = true;

            // While wantRP is set, every child, including an rt, goes into the current odd slot;
            // only an element named rp ends the group. For example, the sequence "x", rp, rt, rp
            // yields slot 0 holding "x" and slot 1 holding both rp elements and the rt.
            if (wantRP) {
                // An opening rp was seen; everything up to the closing rp
                // goes into the same ParagraphVP.

                if (child.getType() == Node.Type.ELEMENT &&
                    "rp".equals(((Element) child).getLocalName())) {

                    wantRP = false;

                    addChildViewGadgets(child, documentListenerDataID, g, vp);
                    newRubyPart = false;

                    vp = new ParagraphVP
                        (defaultStyle, this, 
                         StyledElementViewPart.Role.STANDARD_VIEW);
                    addChild(vp);
                }
            } else if (child.getType() == Node.Type.ELEMENT) {
                String localName = ((Element) child).getLocalName();

                if ("rt".equals(localName)) {
                    // This rt annotates the base content collected so far:
                    // it gets its own ParagraphVP and a new pair is started.

                    ParagraphVP vp2 = new ParagraphVP
                        (defaultStyle, this, 
                         StyledElementViewPart.Role.STANDARD_VIEW);
                    addChild(vp2);

                    // The rt gets its own odd slot after the base collected so far, and a fresh
                    // even slot is opened for the next base.
                    addChildViewGadgets(child, documentListenerDataID, g, vp2);
                    newRubyPart = false;

                    vp = new ParagraphVP
                        (defaultStyle, this, 
                         StyledElementViewPart.Role.STANDARD_VIEW);
                    addChild(vp);
                } else if ("rp".equals(localName)) {
                    // This rp opens a new ParagraphVP.

                    vp = new ParagraphVP
                        (defaultStyle, this, 
                         StyledElementViewPart.Role.STANDARD_VIEW);
                    addChild(vp);

                    addChildViewGadgets(child, documentListenerDataID, g, vp);
                    newRubyPart = false;

                    // Wait for the closing rp.
                    wantRP = true;
                }
            }

            if (newRubyPart) {
                addChildViewGadgets(child, documentListenerDataID, g, vp);
            }
        }

        // For the sake of completeness, finish this RubyPart.

        int n = children.length;

        // Restores the even child count that layoutContent and removeChildViewGadgets need. A
        // trailing empty base slot after at least one full pair is dropped; otherwise an empty
        // annotation slot is added. For example, a ruby with no rt has n = 1 and receives an empty
        // annotation.
        if (n % 2 == 1) {
            vp = (ParagraphVP) children[n - 1];

            if (n >= 3 && vp.getChildCount() == 0) {
                removeChild(n - 1);
            } else {
                // For the sake of completeness.
                addChild
                    (new ParagraphVP(defaultStyle, this, 
                                     StyledElementViewPart.Role.STANDARD_VIEW));
            }            
        }

        return this;
    }

    /**
     * Finds the child's view through the listener data stored under the given id; a child without
     * a view adds nothing. The shared list g is cleared first, so only this child's gadgets are
     * appended to vp, in their original order.
     */
    private static void addChildViewGadgets(Node child,
                                            int documentListenerDataID,
                                            GadgetListImpl g,
                                            ParagraphVP vp)
    {
        NodeView view = (NodeView)
            child.getDocumentListenerData(documentListenerDataID);

        if (view != null) {
            g.removeAll();

            view.getGadgets(g, documentListenerDataID);

            for (int i = 0; i < g.size; ++i) {
                vp.addChild(g.list[i]);
            }
        }
    }

    public Gadget removeChildViewGadgets(NodeView view,
                                         int documentListenerDataID)
    {
        GadgetListImpl g = new GadgetListImpl();
        view.getGadgets(g, documentListenerDataID);

        for (int i = 0; i < g.size; ++i) {
            Gadget removed = g.list[i];
            // Each gadget is detached from whichever ParagraphVP currently holds it, which may be
            // either member of a pair.
            removed.parent.removeChild(removed);
        }

        Gadget[] a = children;

        // Pairs are scanned from last to first so that removing one pair does not shift the
        // indexes of pairs still to be checked. A pair goes only when both members are empty, and
        // removing both members keeps the count even; if every pair goes, the box lays out as
        // width 0 and height 0.
        for (int i = a.length - 2; i >= 0; i -= 2) {
            ParagraphVP vp = (ParagraphVP) a[i];
            ParagraphVP vp2 = (ParagraphVP) a[i + 1];

            if (vp.getChildCount() == 0 && vp2.getChildCount() == 0) {
                // Remove whole RubyPart.
                removeChild(vp2);
                removeChild(vp);
            }
        }

        return this;
    }

    public Node getModel()
    {
        return element;
    }

    public void getGadgets(GadgetList list,
                           int documentListenerDataID)
    {
        // The view is its own and only gadget.
        list.appendGadget(this);
    }

    public void detachingFromModel(Document document,
                                   int documentListenerDataID)
    {
    }

    public StyledElementView getStyledElementView()
    {
        return this;
    }

    public StyledElementViewPart.Role getRole()
    {
        return StyledElementViewPart.Role.STANDARD_VIEW;
    }

    public void detachingViewFromModel(Document document,
                                       int documentListenerDataID)
    {
    }

    public ElementView getElementView()
    {
        return this;
    }

    public NodeView getView()
    {
        return this;
    }

    public void getSizeConstraints(Gadget gadget, Dimension size)
    {
        // Every child is offered the same 1 by 1 size that layoutContent passes to each child's
        // layout call.
        size.width = 1;
        size.height = 1;
    }

    public void refresh()
    {
        int oldWidth = width;
        int oldHeight = height;
        int oldBaseLine = baseLine;

        relayout(true);

        // The old size is passed to the parent so it can relayout around the changed box. When
        // nothing moved, only this box's own area is repainted. With no parent, a change is not
        // reported anywhere.
        if (width != oldWidth || height != oldHeight ||
            baseLine != oldBaseLine) {
            if (parent != null) {
                parent.paintRelayout(this, oldWidth, oldHeight,
                                     GadgetContainer.Side.NONE, -1);
            }
        } else {
            repaint(0, 0, width, height, true);
        }
    }

    protected void layoutContent(int availableWidth, int availableHeight,
                                 boolean relayout)
    {
        if (relayout) {
            for (Gadget c : children) {
                c.layout(1, 1, true);
            }
        }

        Font font = style.font;
        FontMetrics fm = getFontMetrics(font);
        // The font's leading is the vertical gap between an annotation and its base.
        int gap = fm.getLeading();

        int x = 0, actualWidth = 0;
        int ascent = 0, descent = 0;

        Gadget[] a = children;
        int n = a.length;

        for (int i = 0; i < n; i += 2) {
            ParagraphVP vp = (ParagraphVP) a[i];
            ParagraphVP vp2 = (ParagraphVP) a[i + 1];

            // The narrower member is centred over the wider one, and x then advances by the wider
            // width. For example, a base 30 wide with an annotation 50 wide puts the annotation at
            // x and the base at x + 10, and x grows by 50. When the widths are equal, both start
            // at x.
            if (vp2.width < vp.width) {
                vp2.x = x + (vp.width - vp2.width) / 2;
                vp.x = x; 
            } else {
                vp2.x = x;
                vp.x = x + (vp2.width - vp.width) / 2;
            }

            x += Math.max(vp.width, vp2.width);

            int a1 = getChildAscent(vp);
            int d1 = vp.height - a1;

            // The box ascent must fit the annotation, the gap and the base ascent. For example, an
            // annotation 10 high, a gap of 2 and a base ascent of 12 need 24. The descent is the
            // deepest base part below its baseline.
            ascent = Math.max(ascent, vp2.height + gap + a1);
            descent = Math.max(descent, d1);
        }

        actualWidth = x;
        width = actualWidth;
        height = ascent + descent;

        baseLine = ascent;

        for (int i = 0; i < n; i += 2) {
            ParagraphVP vp = (ParagraphVP) a[i];
            ParagraphVP vp2 = (ParagraphVP) a[i + 1];

            int a1 = getChildAscent(vp);

            // Aligns every base on the shared baseline and places its annotation gap pixels above
            // it.
            vp.y = baseLine - a1;
            vp2.y = vp.y - gap - vp2.height;
        }
    }

    /**
     * Uses the child's first text baseline when it lies within 0 to the child's height; otherwise,
     * for example -1 when the child reports none, the bottom edge counts as the baseline.
     */
    private static int getChildAscent(Gadget vp)
    {
        int a = -1;

        if (vp instanceof TextLines) {
            a = ((TextLines) vp).getFirstBaseLine();
        }

        if (a < 0 || a > vp.height) {
            a = vp.height;
        }

        return a;
    }

    public int[] getNonBreakableVerticalRanges()
    {
        // The whole box, rows 0 to height - 1, is reported as a single range that must not be
        // broken.
        return new int[] {0, height - 1};
    }

    public int getFirstBaseLine()
    {
        // There is only one row of pairs, so the first and last baselines are the same value.
        return baseLine;
    }

    public int getLastBaseLine()
    {
        return baseLine;
    }

    private Element element;

    private int baseLine;
}
