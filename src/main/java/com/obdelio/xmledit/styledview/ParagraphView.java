/*
 * Lays out an element as a paragraph gadget, switching to a division when block content has to sit
 * beside its inline content. initView builds a paragraph holding the inline start label, any
 * custom content and the inline end label. When a label is a single block, it wraps that paragraph
 * in a division, and the chosen top gadget is kept in viewGadget. As child views attach,
 * addChildViewGadgets places their gadgets after the previous sibling's gadgets or after the
 * labels, splits a paragraph around a block child and wraps an inline child in an anonymous
 * paragraph. removeChildViewGadgets undoes this, merging leftover anonymous paragraphs and
 * collapsing a division back to its single paragraph.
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

public class ParagraphView extends ContainerViewBase {

	public ParagraphView(Element element, Style style)
	{
		super(element, style);
	}

	// -------------------------------------------------------------------
	// StyledElementView
	// -------------------------------------------------------------------

	public void initView(ViewParameters parameters,
			     ViewParameters startParameters, Style startStyle,
			     ViewParameters endParameters, Style endStyle,
			     StyledViewFactory factory) 
	{
		// Content in the view's own parameters makes this a custom view: bit 1 of flags records it
		// and the paragraph takes the CUSTOM_VIEW role.
		boolean hasCustomView = (parameters.content != null);
		if (hasCustomView) {
			// Custom view flag.
			flags |= 1;
		}

		// Bit 2 of flags marks inline-block; isInlineDisplay and getDisplay read it back.
		if (parameters.display == StyleValue.Keyword.INLINE_BLOCK) {
			// "display: inline-block".
			flags |= 2;
		}

		ParagraphVP paragraphVP =  
			new ParagraphVP(style, this, hasCustomView ?
				StyledElementViewPart.Role.CUSTOM_VIEW : 
				StyledElementViewPart.Role.STANDARD_VIEW);

		// The call order sets the child order: start label, custom content, end label. A label
		// that is a single block is returned instead of being added, and it is placed later in a
		// division.
		Gadget startLabelGadget = addInlineContent(parameters.hideTags,
			startParameters, 
			StyledElementViewPart.Role.START_LABEL, factory, paragraphVP);

		if (hasCustomView) {
			addContent(parameters.content, StyledElementViewPart.Role.CUSTOM_VIEW, paragraphVP);
			parameters.content = null;
		}

		Gadget endLabelGadget = addInlineContent(parameters.hideTags,
			endParameters, 
			StyledElementViewPart.Role.END_LABEL, factory, paragraphVP);

		// A custom view whose content ends up as one gadget uses that gadget directly as its view
		// gadget instead of the paragraph.
		if (hasCustomView && paragraphVP.getChildCount() == 1) {
			Gadget child = paragraphVP.getChild(0);

			// Copy the box properties (background*, border*, margin*,
			// padding*) of this view to the only child.
			if (style.hasBox()) {
				StyledElementViewPart vp = (StyledElementViewPart) child;
				// The child's style is copied before the box is merged in and then shared through
				// the factory, so the style object the child had is left unchanged.
				Style childStyle = vp.getStyle().copy();
				childStyle.copyBox(style);
				vp.setStyle(factory.shareStyle(childStyle));
			}

			// A lone text part is replaced, as view gadget, by a TextLabelVP with the same style
			// and text in the CUSTOM_VIEW role.
			if (child instanceof ParagraphTextVP) {
				ParagraphTextVP textVP = (ParagraphTextVP) child;
				child = new TextLabelVP(textVP.getStyle(),
						textVP.getTextAccess().getText(), this,
						StyledElementViewPart.Role.CUSTOM_VIEW);
			}

			viewGadget = child;
		} else {
			viewGadget = paragraphVP;
		}

		// When a label came back as a block, a division carrying the element's style, box
		// included, holds the start block, the paragraph content and the end block, in that order.
		if (startLabelGadget != null || endLabelGadget != null) {
			Division division = createDivision(style, this,
					StyledElementViewPart.Role.STANDARD_VIEW);

			if (startLabelGadget != null) {
				addBlock(division, startLabelGadget);
				startParameters.content = null;
			}

			// An empty paragraph is left out. Whatever goes in gets this view's style without the
			// box, since the division has the box. For example, a start-label block with no custom
			// content and no inline end label gives a division holding only the start block's
			// parts.
			if (viewGadget != paragraphVP || paragraphVP.getChildCount() > 0) {
				Style paragraphStyle = style.copy();
				paragraphStyle.resetBox();
				Style myStyle = factory.shareStyle(paragraphStyle);

				StyledElementViewPart p = (StyledElementViewPart) viewGadget;
				p.setStyle(myStyle);

				division.addChild(viewGadget);
			}

			if (endLabelGadget != null) {
				addBlock(division, endLabelGadget);
				endParameters.content = null;
			}

			viewGadget = division;
		}

		super.initView(parameters, startParameters, startStyle, endParameters,
				endStyle, factory);
	}

	protected Gadget addInlineContent(boolean hideTags,
		ViewParameters parameters, StyledElementViewPart.Role role,
		StyledViewFactory factory, ParagraphVP paragraphVP) 
	{
		Gadget block = null;
		// Only inline content is taken. Missing parameters, no content or another display leave
		// the parameters untouched and return null.
		if (parameters != null
				&& parameters.content != null
				&& parameters.display == StyleValue.Keyword.INLINE) {
			// A single DivisionVP or ParagraphVP is returned and its content stays in the
			// parameters. Anything else is put in the paragraph and the content cleared.
			block = getBlock(parameters.content);
			if (block == null) { // not a block.
				// i.e. either a text or inline gadget(s).
				addContent(parameters.content, role, paragraphVP);
				parameters.content = null;
			}
		}

		return block;
	}

	private void addContent(StyledElementViewPart[] content,
			StyledElementViewPart.Role role, GadgetContainer parent) 
	{
		// Text labels are rebuilt as ParagraphTextVP parts with the given role, so their text
		// joins the paragraph. Other parts are added unchanged in array order, and each must be a
		// Gadget.
		for (StyledElementViewPart vp : content) {
			if (vp instanceof TextLabelVP) {
				TextLabelVP label = (TextLabelVP) vp;
				vp = new ParagraphTextVP(label.getStyle(), label.getText(),
						this, role);
			}
			parent.addChild((Gadget) vp);
		}
	}

	private static final Gadget getBlock(StyledElementViewPart[] vps) 
	{
		// Only a one-element array can be a block; an empty or longer array returns null.
		if (vps.length != 1) {
			return null;
		}

		Gadget gadget = (Gadget) vps[0];
		if (gadget instanceof DivisionVP || gadget instanceof ParagraphVP) {
			return gadget;
		} else {
			return null;
		}
	}

	private static void addBlock(GadgetContainer parent, Gadget block)
	{
		// A DivisionVP is unpacked and its children move to the end of parent. Going backwards
		// while inserting at the fixed index n keeps their order: with A, B, C and n = 2, C goes
		// to 2, then B to 2, then A to 2, giving A, B, C.
		if (block instanceof DivisionVP) {
			GadgetContainer gc = (DivisionVP) block;
			int n = parent.getChildCount();
			Gadget children[] = gc.getChildren();
			for (int i = children.length-1; i >= 0; --i) {
				gc.removeChild(children[i]);
				parent.insertChild(n, children[i]);
			}
		} else {
			parent.addChild(block);
		}
	}

	// -------------------------------------------------------------------
	//
	// -------------------------------------------------------------------

	protected Gadget getViewGadget()
	{
		return viewGadget;
	}

	/**
	 * Inserts the gadgets of an attached child view into this view's gadget tree and returns the
	 * container that changed, or null when the child has no gadgets.
	 */
	public Gadget addChildViewGadgets(NodeView childNodeView, int listenerIndex)
	{
		// Okay to use this temporary variable.
		GadgetListImpl tmp = new GadgetListImpl();

		// Remember: a view may be attached to a model without having any
		// Gadgets.

		int gadgetIndex;
		GadgetContainer container;

		Node previous;
		Node node = childNodeView.getModel();

		// Find the container and the index where the gadgets of the child
		// view are to be inserted.
		for (;;) {
			// Walks back over previous siblings, then up to the parent. The first sibling view
			// that has gadgets gives the insertion point right after its last gadget, in that
			// gadget's parent.
			previous = node.getPreviousSibling();
			if (previous == null) {
				node = node.getParentElement();

				if (node == element) {
					// No previous sibling: insert after the start label
					// gadgets of this view.

					container = (GadgetContainer) viewGadget;
					gadgetIndex = -1; // hateful compiler

					// Initially (if the element was empty before) there
					// should be at least an "anonymous" ParagraphVP.

					boolean isTop = false;
					// Descends from viewGadget through this view's STANDARD_VIEW containers. In
					// each one, start-label parts are skipped and the index stops before the first
					// END_LABEL or CUSTOM_VIEW part, non-container standard part, or gadget of
					// another view. The default is the end of the children.
					while (!isTop) {
						Gadget gadgets[] = container.getChildren();
						gadgetIndex = gadgets.length;
						isTop = true;
						scan: for (int i = 0; i < gadgets.length; ++i) {
							StyledElementViewPart vp;
							Gadget gadget = gadgets[i];
							if (!(gadget instanceof StyledElementViewPart)
							|| (vp = (StyledElementViewPart) gadget).
								getView() != this) {
								gadgetIndex = i;
								break;
							}
							
							switch (vp.getRole()) {
							case END_LABEL:
							case CUSTOM_VIEW:
								gadgetIndex = i;
								break scan;
							case STANDARD_VIEW:
								if (gadget instanceof GadgetContainer) {
									container = (GadgetContainer) gadget;
									isTop = false;
									break scan; // to outer while.
								} else {
									gadgetIndex = i;
									break scan;
								}
							}
						}
					}
				} else {
					// Insert after the start label gadgets of the
					// ancestor view.

					NodeView parentView = (NodeView) node
							.getDocumentListenerData(listenerIndex);
					// An intermediate ancestor with no view, or whose view has no start-label
					// gadgets, is passed over, and the loop goes on from that ancestor's previous
					// sibling.
					if (parentView == null) {
						continue;
					}

					// The ancestor's view is read as a GroupView, and the child goes right after
					// its last start-label gadget.
					tmp.removeAll();
					((GroupView) parentView).getStartLabelGadgets(tmp);
					if (tmp.size <= 0) {
						continue;
					}

					Gadget lastTopParagraphGadget = tmp.list[tmp.size - 1];
					container = lastTopParagraphGadget.parent;
					gadgetIndex = container
							.indexOfChild(lastTopParagraphGadget) + 1;
				}
				break;
			} else {
				node = previous;

				// Remember: a view may be attached to a model without having
				// any Gadgets!
				NodeView sibling = (NodeView) node
						.getDocumentListenerData(listenerIndex);
				if (sibling != null) {
					tmp.removeAll();

					// A sibling view with no gadgets does not stop the walk; the next earlier
					// sibling is tried.
					sibling.getGadgets(tmp, listenerIndex);
					if (tmp.size > 0) {
						Gadget lastGadget = tmp.list[tmp.size - 1];
						container = lastGadget.parent;
						gadgetIndex = container.indexOfChild(lastGadget) + 1;
						break;
					}
				}
			}
		}

		tmp.removeAll();
		childNodeView.getGadgets(tmp, listenerIndex);

		// Nothing to insert, so the tree is left as it is.
		if (tmp.size == 0) {
			return null;
		}

		// A block child does not go inside a paragraph, so the paragraph is split around it; an
		// inline child goes straight in at gadgetIndex.
		if (container instanceof ParagraphVP) {
			// Insert now.
			if (childNodeView instanceof StyledView
					&& !((StyledView) childNodeView).isInlineDisplay()) {
				// A block.
				ParagraphVP paragraphVP = (ParagraphVP) container;
				GadgetContainer parentContainer = null;

				// While the paragraph is this view's top gadget, a division takes its place in the
				// parent, adopts it and becomes viewGadget. The paragraph keeps the style without
				// the box.
				if (paragraphVP == viewGadget) {
					Style style = paragraphVP.getStyle();

					// First child which is a block => Switch to Division.
					Division division = createDivision(style, this,
							StyledElementViewPart.Role.STANDARD_VIEW);

					Style blockStyle = style.copy();
					blockStyle.resetBox();
					Style myStyle = getViewFactory(listenerIndex)
							.shareStyle(blockStyle);

					paragraphVP.setStyle(myStyle);

					parentContainer = paragraphVP.parent;
					if (parentContainer != null) {
						parentContainer.replaceChild(paragraphVP, division);
					}
					division.addChild(paragraphVP);

					container = division;
					viewGadget = division;
				} else {
					parentContainer = paragraphVP.parent;
					container = paragraphVP.parent;
				}

				int paragraphIndex = container.indexOfChild(paragraphVP);

				// gadgetIndex counts within the paragraph: 0 puts the block before it, n after it,
				// and anything between splits it. For example, children a, b, c with gadgetIndex 1
				// leave a here, move b and c to a new paragraph, and put the block between them.
				int n = paragraphVP.getChildCount();
				if (n == 0) { // unexpected
					// An empty paragraph is dropped and the block gadgets take its slot.
					container.removeChild(paragraphIndex);
					insertGadgets(container, paragraphIndex, tmp);
					return parentContainer;
				}

				if (gadgetIndex == 0) { // insert before me
					insertGadgets(container, paragraphIndex, tmp);
					return parentContainer;
				}
				if (gadgetIndex == n) { // append after me
					insertGadgets(container, paragraphIndex + 1, tmp);
					return parentContainer;
				}

				// Move the children starting at gadgetIndex to a new
				// ParagraphVP.

				ParagraphVP newParagraphVP = new ParagraphVP(paragraphVP.getStyle(), this, StyledElementViewPart.Role.STANDARD_VIEW);

				Gadget gadgets[] = paragraphVP.getChildren();
				for (int i = gadgetIndex; i < n; ++i) {
					paragraphVP.removeChild(gadgets[i]);
					newParagraphVP.addChild(gadgets[i]);
				}
				container.insertChild(paragraphIndex + 1, newParagraphVP);

				insertGadgets(container, paragraphIndex + 1, tmp);

				return parentContainer;
			} else {
				insertGadgets(container, gadgetIndex, tmp);
			}

			return container;
		}

		// Insert now.
		if (childNodeView instanceof StyledView
				&& !((StyledView) childNodeView).isInlineDisplay()) {
			// block.
			insertGadgets(container, gadgetIndex, tmp);
		} else {
			// An inline child in a non-paragraph container gets a new anonymous paragraph styled
			// like the container without its box, so the container must be Styled.
			Style style = ((Styled) container).getStyle();
			Style myStyle = style.copy();
			myStyle.resetBox();

			ParagraphVP paragraphVP = new ParagraphVP(getViewFactory(
					listenerIndex).shareStyle(myStyle), this,
					StyledElementViewPart.Role.STANDARD_VIEW);
			insertGadgets(paragraphVP, 0, tmp);
			container.insertChild(gadgetIndex, paragraphVP); // add a new child that contains me
			// The new paragraph may now sit next to another anonymous paragraph of this view;
			// sweeping merges them into one.
			sweepAnonymousParagraphs();
		}

		return container;
	}

	protected Division createDivision(Style style, StyledElementView view,
			StyledElementViewPart.Role role) 
	{
		return new DivisionVP(style, view, role);
	}

	protected static final void insertGadgets( GadgetContainer container,
		int index, GadgetListImpl gadgets )
	{
		// Inserting backwards at one index keeps the list order: gadgets x, y at index 3 put y at
		// 3, then x at 3, giving x, y.
		for (int i = gadgets.size-1; i >= 0; --i) {
			container.insertChild(index, gadgets.list[i]);
		}
	}

	public Gadget removeChildViewGadgets(NodeView childNodeView, int listenerIndex)
	{
		GadgetListImpl tmp = new GadgetListImpl();
		childNodeView.getGadgets(tmp, listenerIndex);

        // Each gadget is removed from whatever container holds it.
        for (int i = 0; i < tmp.size; ++i) {
            Gadget gadget = tmp.list[i];
            GadgetContainer parent = gadget.parent; 
            parent.removeChild(gadget);
        }

		// A view still shown as one paragraph needs no restructuring. Otherwise viewGadget is
		// taken to be a Division.
		if (viewGadget instanceof ParagraphVP) {
			return viewGadget;
		}

		// Removing a block can leave anonymous paragraphs side by side; sweeping joins them before
		// the division is checked.
		sweepAnonymousParagraphs();

		Division division = (Division) viewGadget;

		int n = division.getChildCount();
		if (n != 1) { // 0 or 2, ...
			return division;
		}

		Gadget gadget = division.getChild(0);
		if (!(gadget instanceof ParagraphVP)
		|| ((ParagraphVP) gadget).getView() != this
		|| ((ParagraphVP) gadget).getRole() != StyledElementViewPart.Role.STANDARD_VIEW) {
			return division;
		}

		// Exactly one ParagraphVP. Get rid of the Division, then.
		ParagraphVP paragraphVP = (ParagraphVP) gadget;

		// The paragraph takes back the division's style, box included, and replaces the division
		// in its parent, reversing the switch made when a block child arrived.
		paragraphVP.setStyle(division.getStyle());

		GadgetContainer parent = division.parent;
		parent.replaceChild(division, paragraphVP);
		viewGadget = paragraphVP;

		return parent;
	}

	/**
	 * Tidies the direct children of viewGadget, which must be a container. Each empty standard
	 * paragraph of this view is removed, and each non-empty one that follows another in an
	 * unbroken run is merged into the first of the run. Any other gadget ends the run. For
	 * example, P1(a), P2(b), block, P3() becomes P1(a, b), block.
	 */
	private void sweepAnonymousParagraphs()
	{
		ParagraphVP previous = null;

		GadgetContainer parent = (GadgetContainer) viewGadget;
		Gadget children[] = parent.getChildren();

		for (int i = 0; i < children.length; ++i) {
			Gadget gadget = children[i];

			if (gadget instanceof ParagraphVP
			&& ((ParagraphVP) gadget).getView() == this
			&& ((ParagraphVP) gadget).getRole() == StyledElementViewPart.Role.STANDARD_VIEW) {
				ParagraphVP previousSibling = (ParagraphVP) gadget;
				Gadget grandChildren[] = previousSibling.getChildren();
				if (grandChildren.length == 0) {
					parent.removeChild(previousSibling);
				} else {
					if (previous != null) {
						for (int j = 0; j < grandChildren.length; ++j) {
							previousSibling.removeChild(grandChildren[j]);
							previous.addChild(grandChildren[j]);
						}
						parent.removeChild(previousSibling);
					} else {
						previous = previousSibling;
					}
				}
			} else {
				previous = null;
			}
		}
	}

	// -------------------------------------------------------------------
	// StyledView
	// -------------------------------------------------------------------

	public Display getDisplay()
	{
		return (isInlineDisplay() ? Display.INLINE_BLOCK : Display.BLOCK);
	}

	public boolean isInlineDisplay()
	{
		// Bit 2 of flags, set in initView for display: inline-block.
		return ((flags & 2) != 0);
	}

	// -------------------------------------------------------------------
	// Instance data.
	// -------------------------------------------------------------------

	private Gadget viewGadget;
}
