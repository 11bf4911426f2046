package com.obdelio.xmleditext.mathml;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.GadgetList;
import com.obdelio.xmledit.gadget.GadgetListImpl;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.ContainerView;
import com.obdelio.xmledit.styledview.GroupView;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.styledview.ViewParameters;
import com.obdelio.xmledit.view.NodeView;

/**
 * The view of a MathML element, which is also its only gadget: a row
 * ({@link MrowVP}) holding the gadgets of the views of its child nodes.
 * Subclasses lay these children out as a fraction, a root, scripts, etc.
 */
public class MathElementView
    extends MrowVP
    implements StyledElementView, ContainerView, Constants
{
    protected Element element;
    private String viewToolTip;

    /**
     * The container of the child gadgets: this view, or the inferred row of
     * an element which lays out its content as a single part (msqrt).
     */
    private GadgetContainer content;

    public MathElementView(Element element, Style style)
    {
        super(style, null, StyledElementViewPart.Role.STANDARD_VIEW);
        // MrowVP receives a null view in the super call, so the view is set here to this object.
        // Its only part is itself.
        this.view = this;
        this.element = element;
        // The gadgets of child views go into this view unless inferRow redirects them.
        this.content = this;
    }

    /**
     * Makes the children of this view the children of a single row, the
     * only child of this view. To be called before any child is added.
     */
    public void inferRow()
    {
        // The row shares this view's style. Children added before this call would stay outside the
        // row.
        MrowVP row = new MrowVP(style, this, StyledElementViewPart.Role.STANDARD_VIEW);
        addChild(row);
        content = row;
    }

    // -----------------------------------------------------------------------
    // NodeView, ElementView
    // -----------------------------------------------------------------------

    public Node getModel()
    {
        return element;
    }

    public Element getElement()
    {
        return element;
    }

    public void getGadgets(GadgetList list, int vdi)
    {
        // The whole view is a single gadget: this row.
        list.appendGadget(this);
    }

    public void detachingFromModel(Document doc, int vdi)
    {
    }

    /**
     * Inserts the gadgets of <code>nodeView</code>, the view of a child
     * node or of a node inside a child without gadgets of its own, after the
     * gadgets of the nodes which precede it.
     */
    public Gadget addChildViewGadgets(NodeView nodeView, int vdi)
    {
        // Walks back through the preceding siblings to the last one whose view has gadgets, then
        // inserts after its last gadget.
        Node n = nodeView.getModel();
        int j = -1;

        for (;;) {
            Node prevSibling = n.getPreviousSibling();
            if (prevSibling != null) {
                n = prevSibling;

                NodeView view = (NodeView) n.getDocumentListenerData(vdi);
                if (view == null) {
                    // Siblings with no view or no gadgets have no place in this row and are
                    // skipped.
                    continue;
                }

                GadgetListImpl list = new GadgetListImpl();
                view.getGadgets(list, vdi);
                if (list.size <= 0) {
                    continue;
                }

                j = content.indexOfChild(list.list[list.size - 1]) + 1;
                break;
            }

            // No preceding gadget among the siblings: after the start label
            // of the parent, or else before the preceding siblings of the
            // parent.
            n = n.getParentElement();
            // Reaching this element means no preceding gadget exists, so the gadgets go first in
            // content.
            if (n == element || n == null) {
                j = 0;
                break;
            }

            // The loop continues from the parent, so the next pass looks at the parent's preceding
            // siblings unless its start label gives a position.
            NodeView view = (NodeView) n.getDocumentListenerData(vdi);
            if (!(view instanceof GroupView)) {
                continue;
            }

            GadgetListImpl list = new GadgetListImpl();
            ((GroupView) view).getStartLabelGadgets(list);
            if (list.size <= 0) {
                continue;
            }

            j = content.indexOfChild(list.list[list.size - 1]) + 1;
            break;
        }

        GadgetListImpl list = new GadgetListImpl();
        nodeView.getGadgets(list, vdi);
        // A view without gadgets changes nothing, and null tells the caller that no container
        // changed.
        if (list.size == 0) {
            return null;
        }

        // Inserting from the last gadget to the first at the same index keeps their order: b goes
        // in at j, then a goes in before it.
        for (int i = list.size - 1; i >= 0; --i) {
            content.insertChild(j, list.list[i]);
        }

        return content;
    }

    public Gadget removeChildViewGadgets(NodeView nodeView, int vdi)
    {
        GadgetListImpl list = new GadgetListImpl();
        nodeView.getGadgets(list, vdi);

        // Each gadget is removed from whatever parent holds it. Gadgets without a parent are left
        // alone.
        for (int i = 0; i < list.size; ++i) {
            Gadget g = list.list[i];
            if (g.parent != null) {
                g.parent.removeChild(g);
            }
        }

        return content;
    }

    // -----------------------------------------------------------------------
    // StyledElementView
    // -----------------------------------------------------------------------

    public boolean isCustomView()
    {
        return false;
    }

    /**
     * Only the tool tip of the parameters is used: a MathML view has no
     * generated content.
     */
    public void initView(ViewParameters viewParameters,
                         ViewParameters startLabelParameters,
                         Style startLabelStyle,
                         ViewParameters endLabelParameters,
                         Style endLabelStyle,
                         StyledViewFactory viewFactory)
    {
        viewToolTip = viewParameters.toolTip;
    }

    public StyledView.Display getDisplay()
    {
        return StyledView.Display.INLINE;
    }

    public boolean isInlineDisplay()
    {
        return true;
    }

    public String getViewToolTip()
    {
        return viewToolTip;
    }
}
