/*
 * Builds and maintains the gadget tree of an element rendered as a paragraph, in block or
 * inline-block display. initView gathers inline labels and custom view content into one
 * ParagraphVP and wraps it in a DivisionVP when a label is itself a block. The result is stored as
 * viewGadget, which later edits may replace. addChildViewGadgets and removeChildViewGadgets insert
 * or remove a child node's gadgets at the spot matching document order. To do this they split the
 * paragraph around block children or wrap inline children in anonymous paragraphs, and
 * sweepAnonymousParagraphs merges those back. Bit 1 of flags marks a custom view and bit 2 marks
 * inline-block display.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.GadgetListImpl;
import com.obdelio.xmledit.styledgadget.Division;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.Styled;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.view.NodeView;

/**
 * @exclude
 */
public class ParagraphView extends ContainerViewBase {

    /**
     * Root gadget of this view: a ParagraphVP, a lone custom view gadget, or a Division around
     * labels and content. It changes when a block child forces a wrapping division or when that
     * division is no longer needed.
     */
    private Gadget viewGadget;

    public ParagraphView(Element element, Style style) {
        super(element, style);
    }

    @Override
    public void initView(
        ViewParameters customViewParameters,
        ViewParameters startLabelParameters, Style customViewStyle,
        ViewParameters endLabelParameters, Style endLabelStyle,
        StyledViewFactory viewFactory) {
        // The content of each part placed here is set to null below, so super.initView receives
        // null for every part this view has already consumed.
        boolean custom_view = (customViewParameters.content != null);
        if (custom_view) {
            flags |= 1; // custom view
        }

        if (customViewParameters.display == StyleValue.Keyword.INLINE_BLOCK) {
            flags |= 2; // inline display
        }

        // All inline content goes into this one paragraph. It is tagged CUSTOM_VIEW when a custom
        // view exists, so child insertion stops before it inside a division instead of descending
        // into it.
        ParagraphVP para = new ParagraphVP(style, this, custom_view ?
            StyledElementViewPart.Role.CUSTOM_VIEW :
            StyledElementViewPart.Role.STANDARD_VIEW);

        Gadget startLabelGadget = null;
        if (startLabelParameters != null &&
        startLabelParameters.content != null &&
        startLabelParameters.display == StyleValue.Keyword.INLINE) {
            // A label that is a single DivisionVP or ParagraphVP is kept aside as a block. Any
            // other inline label has its parts added to the paragraph and its content cleared.
            startLabelGadget = getBlock(startLabelParameters.content);
            if (startLabelGadget == null) {
                addContent(startLabelParameters.content,
                    StyledElementViewPart.Role.START_LABEL, para);
                startLabelParameters.content = null;
            }
        }

        if (custom_view) {
            addContent(customViewParameters.content,
                StyledElementViewPart.Role.CUSTOM_VIEW, para);
            customViewParameters.content = null;
        }

        Gadget endLabelGadget = null;
        if (endLabelParameters != null &&
        endLabelParameters.content != null &&
        endLabelParameters.display == StyleValue.Keyword.INLINE) {
            endLabelGadget = getBlock(endLabelParameters.content);
            if (endLabelGadget == null) {
                addContent(endLabelParameters.content,
                    StyledElementViewPart.Role.END_LABEL, para);
                endLabelParameters.content = null;
            }
        }

        boolean usePara = true;

        // A custom view made of exactly one gadget replaces the paragraph. When this element has a
        // box, that box is merged into a shared copy of the gadget's style. A lone paragraph text
        // is turned back into a TextLabelVP with the same style and text.
        if (custom_view && para.getChildCount() == 1) {
            Gadget first = para.getChild(0);

            if (style.hasBox()) {
                StyledElementViewPart part = (StyledElementViewPart) first;
                Style partStyle = part.getStyle().copy();
                partStyle.copyBox(style);
                part.setStyle(viewFactory.shareStyle(partStyle));
            }

            if (first instanceof ParagraphTextVP) {
                ParagraphTextVP text = (ParagraphTextVP) first;
                first = new TextLabelVP(text.getStyle(), text.getTextAccess().getText(),
                    this, StyledElementViewPart.Role.CUSTOM_VIEW);
            }

            viewGadget = first;
            usePara = false;
        } else {
            viewGadget = para;
        }

        // When either label is a block, the root becomes a division holding start label, content
        // and end label in that order. The division carries this element's style, box included,
        // while the content gets a box-free copy.
        if (startLabelGadget != null || endLabelGadget != null) {
            Division division = createDivision(style, this,
                StyledElementViewPart.Role.STANDARD_VIEW);
            if (startLabelGadget != null) {
                addBlock(division, startLabelGadget);
                startLabelParameters.content = null;
            }

            // An empty paragraph is left out, but a replacement custom view gadget is always
            // added.
            if (!usePara || para.getChildCount() > 0) {
                Style parentStyle = style.copy();
                parentStyle.resetBox();
                Style parentStyle2 = viewFactory.shareStyle(parentStyle);

                ((StyledElementViewPart) viewGadget).setStyle(parentStyle2);
                division.addChild(viewGadget);
            }

            if (endLabelGadget != null) {
                addBlock(division, endLabelGadget);
                endLabelParameters.content = null;
            }

            viewGadget = division;
        }

        super.initView(customViewParameters, startLabelParameters,
            customViewStyle, endLabelParameters, endLabelStyle, viewFactory);
    }

    /**
     * Appends the parts to container in order, turning each TextLabelVP into a ParagraphTextVP
     * owned by this view with the given role; every other part must already be a Gadget.
     */
    private void addContent(StyledElementViewPart[] parts,
    StyledElementViewPart.Role role, GadgetContainer container) {
        for (int i = 0; i < parts.length; ++i) {
            StyledElementViewPart part = parts[i];

            if (part instanceof TextLabelVP) {
                TextLabelVP label = (TextLabelVP) part;
                part = new ParagraphTextVP(label.getStyle(), label.getText(),
                    this, role);
            }

            container.addChild((Gadget) part);
        }
    }

    /**
     * Returns the only part when parts has exactly one element and it is a DivisionVP or
     * ParagraphVP, otherwise null. For example, one TextLabelVP gives null, and so do two
     * ParagraphVPs.
     */
    private static final Gadget getBlock(StyledElementViewPart[] parts) {
        if (parts.length != 1) {
            return null;
        }

        Gadget part = (Gadget) parts[0];
        if (! ((part instanceof DivisionVP) || (part instanceof ParagraphVP))) {
            return null;
        }

        return part;
    }

    /**
     * A DivisionVP label is dissolved: its children move to the end of container, each removed
     * from the division before insertion. A ParagraphVP is appended whole.
     */
    private static void addBlock(GadgetContainer container, Gadget part) {
        if (part instanceof DivisionVP) {
            DivisionVP divisionVP = (DivisionVP) part;

            Gadget[] children = divisionVP.getChildren();

            // Move all children of block in container.
            // Note: use insertChild instead of addChild.
            int index = container.getChildCount();
            // Walking backwards and inserting at one fixed index keeps the order: with 2 children
            // already in container and block children A, B, C, inserting C, then B, then A at
            // index 2 leaves A, B, C at positions 2 to 4.
            for (int i = children.length-1; i >= 0; --i) {
                divisionVP.removeChild(children[i]);
                container.insertChild(index, children[i]);
            }
        } else { // ParagraphVP
            container.addChild(part);
        }
    }

     @Override
    protected Gadget getViewGadget() {
        return viewGadget;
    }

     /**
      * Inserts child's gadgets where its document position requires and returns the container that
      * changed, or null when child has no gadgets. The loop first finds that spot by walking back
      * through earlier siblings, then up through ancestors, until it reaches a node with rendered
      * gadgets or this element itself.
      */
     @Override
    public Gadget addChildViewGadgets(NodeView child, int docListenerIndex) {
        GadgetContainer parent = null;
        int index = -1;

        Node chld = child.getModel();
        GadgetListImpl gads = new GadgetListImpl();
        Node lst;
        NodeView childView;

        while (true) {
            lst = chld.getPreviousSibling();
            // With no earlier sibling, the search climbs to the parent element. An ancestor that
            // yields no position makes the next pass try that ancestor's own earlier siblings.
            if (lst == null) {
                // Find parent or previous sibling of first rendered
                // ancestor.
                chld = chld.getParentElement();
                if (chld == element) {
                    // Find the insertion point among the gadgets of this
                    // view, after its start labels:
                    GadgetContainer gad = (GadgetContainer) viewGadget;
                    mainLoop:
                    while (true) {
                        // Skips this view's start labels, descends into its STANDARD_VIEW
                        // containers, and stops before its custom view or end label. It also stops
                        // before the first gadget of any other view, since a child with no earlier
                        // sibling precedes the other children's gadgets. Without a stop, index
                        // stays at the end.
                        Gadget[] gadgets = gad.getChildren();

                        index = gadgets.length; // Insert at end by default.

                        for (int i = 0; i < gadgets.length; ++i) {
                            Gadget g = gadgets[i];

                            if (g instanceof StyledElementViewPart) {
                                StyledElementViewPart p = (StyledElementViewPart) g;
                                if (p.getView() == this) {
                                    StyledElementViewPart.Role role = p.getRole();

                                    if (role == StyledElementViewPart.Role.STANDARD_VIEW) {
                                        if (g instanceof GadgetContainer) {
                                            gad = (GadgetContainer) g;
                                            continue mainLoop;
                                        } else {
                                            // Broken, but just do something...
                                            index = i; // insert before
                                            break mainLoop;
                                        }
                                    } else if (role == StyledElementViewPart.Role.CUSTOM_VIEW) {
                                        index = i; // Insert before custom view...
                                        break mainLoop;
                                    } else if (role == StyledElementViewPart.Role.END_LABEL) {
                                        index = i; // Insert before end label.
                                        break mainLoop;
                                    } else { // START_LABEL
                                        continue;
                                    }
                                }
                            }

                            index = i;
                            break;
                        }

                        break;
                    }
                    parent = gad;
                } else { // Must be a GroupView.
                    // For an ancestor other than this element, its view is cast to GroupView and
                    // the child goes right after that ancestor's last start label gadget.
                    childView =
                        (NodeView) chld.getDocumentListenerData(docListenerIndex);
                    if (childView == null) {
                        continue; // Skip node having no view.
                    }

                    gads.removeAll();
                    ((GroupView) childView).getStartLabelGadgets(gads);

                    // It is possible that the gads array has zero length.
                    if (gads.size <= 0) {
                        continue;
                    }

                    Gadget gadget = gads.list[gads.size-1];
                    parent = gadget.parent;
                    index = parent.indexOfChild(gadget)+1;
                }

                break;
            } else { // lst != null
                // The child goes right after the last gadget of the nearest earlier sibling that
                // has any; for example, a last gadget at position 3 of its parent gives index 4.
                chld = lst;
                childView =
                    (NodeView) chld.getDocumentListenerData(docListenerIndex);
                if (childView == null) {
                    continue; // Skip node having no view.
                }

                gads.removeAll();
                ((NodeView) childView).getGadgets(gads, docListenerIndex);

                // It is possible that the gads array has zero length.
                if (gads.size <= 0) {
                    continue;
                }

                Gadget gadget = gads.list[gads.size-1];
                parent = gadget.parent;
                index = parent.indexOfChild(gadget)+1;
                break;
            }
        }

        gads.removeAll();
        child.getGadgets(gads, docListenerIndex);
        if (gads.size == 0) {
            return null;
        }

        // A non-inline child is never put inside the paragraph. Depending on index, its gadgets
        // replace an empty paragraph, go before or after the paragraph, or go between the two
        // halves of a split.
        if (parent instanceof ParagraphVP) {
            if (child instanceof DisplayedView &&
            !((DisplayedView) child).isInlineDisplay()) {
                ParagraphVP para = (ParagraphVP) parent;
                GadgetContainer parent2;
                GadgetContainer container;

                // When the paragraph is the root gadget, it is first wrapped in a new division
                // that takes over its style, box included, and becomes viewGadget. This gives the
                // block a container beside the paragraph.
                if (para == viewGadget) {
                    // If above condition is true it means that viewGadget
                    // itself originates from a ParagraphVP:
                    Style paraStyle = para.getStyle();

                    Division division = createDivision(paraStyle, this,
                        StyledElementViewPart.Role.STANDARD_VIEW);

                    Style parentStyle = paraStyle.copy();
                    parentStyle.resetBox();
                    parentStyle =
                        getViewFactory(docListenerIndex).shareStyle(parentStyle);
                    para.setStyle(parentStyle);

                    parent2 = para.parent;
                    if (parent2 != null) {
                        parent2.replaceChild(para, division);
                    }
                    division.addChild(para);

                    container = division;
                    viewGadget = division;
                } else {
                    parent2 = container = para.parent;
                }

                int paraIndex = container.indexOfChild(para);

                int paraChildCount = para.getChildCount();
                if (paraChildCount == 0) {
                    container.removeChild(paraIndex);
                    insertGadgets(container, paraIndex, gads);
                } else if (index == 0) {
                    insertGadgets(container, paraIndex, gads);
                } else if (index == paraChildCount) {
                    insertGadgets(container, paraIndex+1, gads);
                } else {
                    // Split the paragraph around the inserted block.
                    ParagraphVP p2 = new ParagraphVP(para.getStyle(), this,
                        StyledElementViewPart.Role.STANDARD_VIEW);

                    // Children from index on move into p2, placed after para, and the block goes
                    // between them. For example, with 5 children and index 2, para keeps children
                    // 0 and 1, then come the block gadgets, then p2 with the other 3.
                    Gadget[] gadgets = para.getChildren();
                    for (int i = index; i < paraChildCount; ++i) {
                        para.removeChild(gadgets[i]);
                        p2.addChild(gadgets[i]);
                    }

                    container.insertChild(paraIndex+1, p2);
                    insertGadgets(container, paraIndex+1, gads);
                }

                // The container around the paragraph is returned, since that is what changed.
                parent = parent2;
            } else {
                insertGadgets(parent, index, gads);
            }
        } else {
            // Parent is not a paragraph.
            if (child instanceof DisplayedView &&
            !((DisplayedView) child).isInlineDisplay()) {
                insertGadgets(parent, index, gads);
            } else {
                // An inline child outside a paragraph gets its own anonymous ParagraphVP, styled
                // like the parent minus its box. The sweep then merges anonymous paragraphs that
                // end up next to each other among viewGadget's children.
                Style parentStyle = ((Styled) parent).getStyle().copy();
                parentStyle.resetBox();
                parentStyle =
                    getViewFactory(docListenerIndex).shareStyle(parentStyle);

                ParagraphVP paragraph = new ParagraphVP(parentStyle, this,
                    StyledElementViewPart.Role.STANDARD_VIEW);
                insertGadgets(paragraph, 0, gads);
                parent.insertChild(index, paragraph);

                // Clean this up later... We've possibly split something
                // that will need to be merged back...
                sweepAnonymousParagraphs();
            }
        }

        return parent;
    }

    protected Division createDivision(Style style, StyledElementView view,
    StyledElementViewPart.Role role) {
        return new DivisionVP(style, view, role);
    }

    /**
     * Inserts the list in reverse at one fixed index, which leaves the gadgets in list order
     * starting at index.
     */
    protected static final void insertGadgets(GadgetContainer parent,
    int index, GadgetListImpl gadgets) {
        for (int i = gadgets.size-1; i >= 0; --i) {
            parent.insertChild(index, gadgets.list[i]);
        }
    }

    /**
     * Detaches each of child's gadgets from the parent holding it. When the root is a division,
     * anonymous paragraphs are then merged. A division left with one anonymous paragraph of this
     * view is replaced by that paragraph, which takes back the division's style. Returns the root,
     * or its former parent after unwrapping.
     */
    @Override
    public Gadget removeChildViewGadgets(NodeView child, int docListenerIndex) {
        GadgetListImpl gadgets = new GadgetListImpl();

        child.getGadgets(gadgets, docListenerIndex);
        for (int i = 0; i < gadgets.size; ++i) {
            Gadget gadget = gadgets.list[i];
            GadgetContainer parent = gadget.parent;
            parent.removeChild(gadget);
        }

        if (viewGadget instanceof ParagraphVP) {
            return viewGadget;
        } else {
            // Clean this up. We've possibly split something
            // that will need to be merged back...
            // See comment above in addChildViewGadgets.
            sweepAnonymousParagraphs();
            Division division = (Division) viewGadget;
            if (division.getChildCount() != 1) {
                return division; // Return anonymous block itself.
            }

            Gadget g0 = division.getChild(0);

            if (g0 instanceof ParagraphVP &&
            ((ParagraphVP) g0).getView() == this &&
            ((ParagraphVP) g0).getRole() == StyledElementViewPart.Role.STANDARD_VIEW) {
                ParagraphVP paraVP = (ParagraphVP) g0;
                paraVP.setStyle(division.getStyle());
                GadgetContainer parent = division.parent;
                parent.replaceChild(division, paraVP);
                viewGadget = paraVP;

                return parent;
            } else {
                return division; // Return anonymous block itself.
            }
        }
    }

    /**
     * Among viewGadget's direct children, empty anonymous paragraphs of this view are removed, and
     * each run of consecutive non-empty ones is merged into its first. Any other gadget ends a
     * run; an empty paragraph does not. For example, P1(a), P2(), P3(b), X, P4(c) becomes P1(a,
     * b), X, P4(c).
     */
    private void sweepAnonymousParagraphs() {
        GadgetContainer parent = (GadgetContainer) viewGadget;
        Gadget[] children = parent.getChildren();

        ParagraphVP paraVP = null;

        for (int i = 0; i < children.length; ++i) {
            Gadget child = children[i];

            if (child instanceof ParagraphVP &&
            ((ParagraphVP) child).getView() == this &&
            ((ParagraphVP) child).getRole() == StyledElementViewPart.Role.STANDARD_VIEW) {
                ParagraphVP vp = (ParagraphVP) child;
                Gadget[] gadgets = vp.getChildren();

                if (gadgets.length == 0) {
                    parent.removeChild(vp);
                } else {
                    if (paraVP == null) {
                        paraVP = vp;
                    } else {
                        for (int j = 0; j < gadgets.length; ++j) {
                            vp.removeChild(gadgets[j]);
                            paraVP.addChild(gadgets[j]);
                        }

                        parent.removeChild(vp);
                    }
                }
            } else {
                paraVP = null;
            }
        }
    }

     @Override
    public DisplayedView.Display getDisplay() {
        // INLINE_BLOCK when initView saw inline-block display in the custom view parameters, BLOCK
        // otherwise.
        return isInlineDisplay() ? DisplayedView.Display.INLINE_BLOCK
            : DisplayedView.Display.BLOCK;
    }

     @Override
    public boolean isInlineDisplay() {
        return ((flags & 2) != 0 ? true : false);
    }
}
