package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.styledgadget.Division;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.Styled;
import com.obdelio.xmledit.view.GadgetListImpl;
import com.obdelio.xmledit.view.NodeView;

/**
 * View of an element displayed as a paragraph which may contain both
 * inline and block child views.
 * @exclude
 */
public class ParagraphView extends ContainerView
{
    /**
     * Top gadget of this view: the paragraph, its single child, or a Division holding blocks. The
     * child add and remove methods replace it.
     */
    private Gadget viewGadget;

    public ParagraphView(Element element, Style style)
    {
        super(element, style);
    }

    /**
     * Before and after content consumed here is set to null so super.initView, which gets the same
     * parameters, sees it as already handled.
     */
    public void initView(ViewParameters vp,
                         ViewParameters before, Style bstyle,
                         ViewParameters after, Style astyle,
                         StyledViewFactory viewFactory)
    {
        boolean hasContent = (vp.content != null);
        if (hasContent) {
            flags |= 1;
        }
        if (vp.display == 88) {
            flags |= 2;
        }

        // Role 1, the role used for anonymous containers, so that the child scan searches inside
        // it.
        ParagraphVP paragraph =
            new ParagraphVP(style, this, 
                            1);
        Gadget beforeBlock = null;

	// Content of the before part.
	if (before != null && before.content != null && before.display == 75) {
            // A before part made of one division or paragraph is kept as a block. Anything else
            // flows inline into the paragraph with role 2.
            beforeBlock = getBlock(before.content);
            if (beforeBlock == null) {
                addContent(before.content, 2, paragraph);
                before.content = null; // All done.
            }
	}

	// Inline content.
	if (hasContent) {
	    addContent(vp.content, 3, paragraph);
            vp.content = null; // No longer needed.
        }

	// Content of the after part.
	Gadget afterBlock = null;
	if (after != null && after.content != null && after.display == 75) {           
            afterBlock = getBlock(after.content);
            if (afterBlock == null) {
                addContent(after.content, 4, paragraph);
                after.content = null; // All done.
            }
	}

        // A lone child replaces the paragraph as the view gadget, so no wrapper is drawn around
        // it.
        if (hasContent && paragraph.getChildCount() == 1) {
            Gadget gadget = paragraph.getChild(0);

            if (style.hasBox() && beforeBlock == null && afterBlock == null) {
                // Move the box of this element onto the single child.

                StyledElementViewPart part = 
                    (StyledElementViewPart) gadget;

                // Works on a copy, then shares it through the factory, rather than changing the
                // child's existing style.
                Style finalStyle = part.getStyle().copy();
                finalStyle.putBox(style);
                part.setStyle(viewFactory.shareStyle(finalStyle)); 
            }
	    
            if (gadget instanceof ParagraphTextVP) {
                // Convert this paragraph into a simple text.
                ParagraphTextVP vp2 = (ParagraphTextVP) gadget;

                // The label keeps role 3, so addChildViewGadgets still stops its scan on it as
                // inline content.
                gadget = new TextLabelVP(vp2.getStyle(),
                                         vp2.getTextAccess().getText(),
                                         this, 3);
            }

            viewGadget = gadget;
        } else {
            viewGadget = paragraph;
        }

        // Block before and after parts cannot sit inside a paragraph, so they become siblings of
        // it inside a Division carrying the element's style.
        if (beforeBlock != null || afterBlock != null) {     
            // Use a Division for achieving block inside.

            Division division = 
                createDivision(style, this, 1);

	    // The before block comes first.
	    if (beforeBlock != null) {
                addBlock(division, beforeBlock);
                before.content = null; // All done.
	    }

            // An empty paragraph is left out. A lone child that replaced the paragraph is always
            // added.
            if (viewGadget != paragraph || paragraph.getChildCount() > 0) {
                // Create one anonymous block as after any optional
                // beforeBlock.

                // Remove all box parameters from paragraph's style.
                // Thus we avoid displaying margins, borders and paddings
                // more than once (1 time by division, 1 time by
                // paragraph).

                Style copied = style.copy();
                copied.resetBox();

                Style finalStyle = viewFactory.shareStyle(copied);
                if (viewGadget == paragraph) {
                    ((StyledElementViewPart) viewGadget).setStyle(finalStyle);
                }

                division.addChild(viewGadget);
            }

	    // The after block comes last.
	    if (afterBlock != null) {
                addBlock(division, afterBlock);
                after.content = null; // All done.
	    }

            viewGadget = division;
        }

        super.initView(vp, before, bstyle, after, astyle, viewFactory);
    }

    /**
     * Appends parts in order. A TextLabelVP becomes a ParagraphTextVP tagged with role; other
     * parts keep their own role.
     */
    private void addContent(StyledElementViewPart[] parts,
                            int role, GadgetContainer parent)
    {
        for (int i = 0; i < parts.length; ++i) {
	    StyledElementViewPart part = parts[i];
    
	    if (part instanceof TextLabelVP) {
		// Replace this gadget with a ParagraphTextVP.
                
		TextLabelVP gadget = (TextLabelVP) part;
		part = new ParagraphTextVP(gadget.getStyle(), gadget.getText(),
					   this, role);
	    }

	    parent.addChild((Gadget) part);
        }
    }

    /**
     * Returns the part only when it is the sole part and is a division or paragraph. Null means
     * the content is handled inline.
     */
    private static final Gadget getBlock(StyledElementViewPart[] parts)
    {
        if (parts.length != 1) {
            return null;
        }

        Gadget gadget = (Gadget) parts[0];
        
        if (gadget instanceof DivisionVP
            || gadget instanceof ParagraphVP) {
            return gadget;
        }
        return null;
    }

    /**
     * A nested DivisionVP is flattened: its children move to the end of parent in their order, and
     * the emptied DivisionVP itself is not added.
     */
    private static void addBlock(GadgetContainer parent, Gadget gadget)
    {
        if (gadget instanceof DivisionVP) {
            // Hey, there's a division in the division!

            DivisionVP child = (DivisionVP) gadget;
            Gadget[] children = child.getChildren();

            int base = parent.getChildCount();
            // Walking backwards while inserting at the fixed base keeps order: children a, b, c
            // with base 2 end up at 2, 3, 4 as a, b, c.
            for (int i = children.length - 1; i >= 0; --i) {
                child.removeChild(children[i]);
                parent.insertChild(base, children[i]);
            }
        } else {
            // Don't bother wrapping block into a div!

            parent.addChild(gadget);
        }
    }

    protected Gadget getViewGadget()
    {
        return viewGadget;
    }

    /**
     * Inserts vp's gadgets right after those of the nearest preceding node that has gadgets,
     * climbing ancestors up to this element. Returns the top-most container that changed, or null
     * when vp has no gadgets.
     */
    public Gadget addChildViewGadgets(NodeView vp, int role)
    {
	GadgetListImpl children = new GadgetListImpl();

	Node node = vp.getModel();

	// Find the parent view that will hold the new children and child
	// index where to insert these children.

	GadgetContainer parent = null;
	int index = -1;

	SCAN_PREV: for (;;) {
	    Node prev = node.getPreviousSibling();

	    // No previous sibling: step up. An ancestor below this element anchors on the last of its
	    // start label gadgets.
	    if (prev == null) {
		node = node.getParentElement();

		if (node != element) {
		    NodeView vp2 = (NodeView) 
			node.getDocumentListenerData(role);

		    if (vp2 == null) {
			continue;
		    }

		    children.removeAll();
		    ((GroupView) vp2).getStartLabelGadgets(children);
		    if (children.size <= 0) {
			continue;
		    }

                    Gadget gadget = children.list[children.size - 1];
		    parent = gadget.parent;
		    index = parent.indexOfChild(gadget);
		    ++index;
		    break;
		} else {
		    // Reached this element itself: insert at the start of its own content, past any before
		    // parts.
		    parent = (GadgetContainer) viewGadget;

		    // Skip before parts, if any.
		    find_first_child:
		    for (;;) {
			Gadget[] gadgets = parent.getChildren();

			// Stays at the end when every child is before content.
			index = gadgets.length;

			scan:
			for (int i = 0; i < gadgets.length; ++i) {
			    Gadget gadget = gadgets[i];

			    if (gadget instanceof StyledElementViewPart) {
				StyledElementViewPart part = 
				    (StyledElementViewPart) gadget;

				if (part.getView() == this) {
				    switch (part.getRole()) {
				    // A role 1 container is anonymous; search restarts inside it.
				    case 1:
					if (gadget instanceof GadgetContainer) {
					    // Search inside this anonymous
					    // container.

					    parent = (GadgetContainer) gadget;
					    continue find_first_child;
					} 

					index = i;
					break scan; // Stop searching.
                                        
				    case 3:
				    case 4:
					index = i;
					break scan; // Stop searching.

				    // Other roles, including role 2 of before content, are skipped.
				    default:
					continue scan; // Keep searching.
				    }
				}
			    }

			    // A gadget belonging to no part of this view also ends the scan.
			    index = i; 
			    break scan; // Stop searching.
			}

			break find_first_child;
		    }

		    break SCAN_PREV;
		}
	    } else {
		node = prev;

		NodeView vp2 = (NodeView) 
		    node.getDocumentListenerData(role);

		if (vp2 == null) {
		    continue;
		}

		children.removeAll();
		vp2.getGadgets(children, role);
		if (children.size <= 0) {
		    continue;
		}

                Gadget gadget = children.list[children.size - 1];
		parent = gadget.parent;
		index = parent.indexOfChild(gadget);
		++index;
		break;
	    }
	}

        // Create and attach new gadgets.

        children.removeAll();
        vp.getGadgets(children, role);
	if (children.size == 0) {
	    return null;
	}

        // A block cannot go inside a paragraph, so the paragraph is bypassed or split and the
        // block becomes its sibling.
        if (parent instanceof ParagraphVP) {
            // It's possible to merge inline views inside a paragraph.

            if (vp instanceof InlineOrBlockView
                && !(((InlineOrBlockView) vp).isInlineView()) ) {

                ParagraphVP paragraph = (ParagraphVP) parent;
                GadgetContainer topParent;
                GadgetContainer container;

                // The paragraph is this view's top gadget, so a division is created to host
                // siblings and becomes the new viewGadget.
                if (paragraph == viewGadget) {
                    // Create a division around this paragraph to get a
                    // container for the block gadgets.

                    Style finalStyle = paragraph.getStyle();
                    Division division = createDivision(finalStyle, this, 1);

                    // Paragraph takes the style without the box.
                    Style copied = finalStyle.copy();
                    copied.resetBox();
                    finalStyle = getViewFactory(role).shareStyle(copied);
                    paragraph.setStyle(finalStyle);

                    // The division takes the paragraph's place in its parent before the paragraph
                    // moves into it.
                    topParent = paragraph.parent;
                    if (topParent != null) {
                        topParent.replaceChild(paragraph, division);
                    }

                    division.addChild(paragraph);
                    container = division;

                    viewGadget = division;
                } else {
                    topParent = container = paragraph.parent;
                }

                int paragraphIndex = container.indexOfChild(paragraph);
                int paragraphChildCount = paragraph.getChildCount();

                // Index 0 inserts before the paragraph, index equal to the child count inserts
                // after it, and anything else splits it.
                if (paragraphChildCount == 0) {
                    // Empty paragraph: replace it by the new gadgets
                    // (in the right order).

                    container.removeChild(paragraphIndex);
                    insertGadgets(container, paragraphIndex, children);
                } else if (index == 0) {
                    insertGadgets(container, paragraphIndex, children);
                } else if (index == paragraphChildCount) {
                    insertGadgets(container, paragraphIndex + 1, children);
                } else {
                    // In the middle of a paragraph, split this paragraph
                    // in two at this index and add new view gadgets 
                    // between these two paragraphs.

                    ParagraphVP paragraph2 = 
                        new ParagraphVP(paragraph.getStyle(), this, 1);

                    Gadget[] paragraphChildren = paragraph.getChildren();

                    // With 5 children and index 2, children 2 to 4 move to paragraph2.
                    for (int i = index; i < paragraphChildCount; ++i) {
                        paragraph.removeChild(paragraphChildren[i]);
                        paragraph2.addChild(paragraphChildren[i]);
                    }

                    container.insertChild(paragraphIndex + 1, paragraph2);
                    // Inserting at paragraphIndex + 1 puts the new gadgets between paragraph and
                    // paragraph2.
                    insertGadgets(container, paragraphIndex + 1, children);                    
                }

                return topParent;
            } else {
                insertGadgets(parent, index, children);
                return parent; // Top-most parent unchanged.
            }
        } else {
            // Blocks go straight into parent. Inline gadgets are wrapped in a new anonymous
            // paragraph, and adjacent anonymous paragraphs are then merged.
            if (vp instanceof InlineOrBlockView
                && !(((InlineOrBlockView) vp).isInlineView()) ) {

                insertGadgets(parent, index, children);
                return parent; // Top-most parent unchanged.
            } else {
                // Create a paragraph in which add these gadgets.

                Style src = ((Styled) parent).getStyle();
                // Box removed so margins, borders and paddings already drawn by parent are not
                // drawn twice.
                Style copied = src.copy();
                copied.resetBox();
                    
                Style finalStyle = getViewFactory(role).shareStyle(copied);

                ParagraphVP paragraph =
                    new ParagraphVP(finalStyle, this, 1);
                insertGadgets(paragraph, 0, children);

                parent.insertChild(index, paragraph);
                sweepAnonymousParagraphs();

                return parent;
            }
        }
    }

    protected Division createDivision(Style style, StyledElementView vp, 
                                      int role)
    {
        return new DivisionVP(style, vp, role);
    }

    /**
     * Inserting backwards at a fixed index keeps list order: [a, b] at 3 ends up with a at 3 and b
     * at 4.
     */
    protected static final void insertGadgets(GadgetContainer parent, int index,
                                              GadgetListImpl children)
    {
        // Insert in reverse order.
        for (int i = children.size - 1; i >= 0 ; --i) {
            parent.insertChild(index, children.list[i]);
        }
    }

    /**
     * Removes vp's gadgets wherever they are. Then anonymous paragraphs are merged or dropped, and
     * a division left with one anonymous paragraph is unwrapped.
     */
    public Gadget removeChildViewGadgets(NodeView vp, int role)
    {
        // Simply remove, anywhere in the tree, all gadgets representing 
        // vp, then make some cleanup.
        GadgetListImpl children = new GadgetListImpl();
        vp.getGadgets(children, role);
        
        for (int i = 0; i < children.size; ++i) {
            Gadget gadget = children.list[i];
            
            GadgetContainer parent = gadget.parent;
            parent.removeChild(gadget);
        }

        if (viewGadget instanceof ParagraphVP) {
            // viewGadget is the paragraph itself. Nothing to sweep.
            return viewGadget;
        }

        // Otherwise viewGadget is a division.

        sweepAnonymousParagraphs();

        Division division = (Division) viewGadget;

        if (division.getChildCount() != 1) {
            // Keep this division.
            return division;
        }

        Gadget gadget = division.getChild(0);
        if (!(gadget instanceof ParagraphVP)
            || ((ParagraphVP) gadget).getView() != this
            || ((ParagraphVP) gadget).getRole() != 1) {
            // The single child is not an anonymous paragraph.
            // Keep this division.
            return division;
        }

        // The division contains a single anonymous paragraph. Get
        // rid of this division.
        
        ParagraphVP paragraph = (ParagraphVP) gadget;
        // The paragraph takes the division's style, box included, since the division no longer
        // draws it.
        paragraph.setStyle(division.getStyle());

        GadgetContainer parent = division.parent;
        parent.replaceChild(division, paragraph);

        viewGadget = paragraph;
        return parent; // Top-most parent changed.
    }

    /**
     * Among the top container's direct children, empty role 1 paragraphs are removed and
     * consecutive ones merged into the first. Any other gadget ends a run.
     */
    private void sweepAnonymousParagraphs()
    {
        GadgetContainer parent = (GadgetContainer) viewGadget;

        Gadget[] children = parent.getChildren();
        ParagraphVP lastAnonymousParagraph = null;

        for (int i = 0; i < children.length; ++i) {
            Gadget gadget = children[i];

            if (gadget instanceof ParagraphVP
                && ((ParagraphVP) gadget).getView() == this
                && ((ParagraphVP) gadget).getRole() == 1) {
                // gadget is an anonymous paragraph.

                ParagraphVP paragraph = (ParagraphVP) gadget;
                Gadget[] kids = paragraph.getChildren();

                if (kids.length == 0) {
                    parent.removeChild(paragraph);
                } else {
                    if (lastAnonymousParagraph != null) {
                        // Merge this paragraph into the previous one.

                        for (int j = 0; j < kids.length; ++j) {
                            paragraph.removeChild(kids[j]);
                            lastAnonymousParagraph.addChild(kids[j]);
                        }

                        parent.removeChild(paragraph);
                    } else {
                        lastAnonymousParagraph = paragraph;
                    }
                }
            } else {
                lastAnonymousParagraph = null;
            }
        }
    }
}
