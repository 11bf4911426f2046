/*
 * Computes forward and backward focus moves inside a styled document pane, where focus rests
 * either on the caret in a document node or on Swing components carried by element labels and
 * custom views; any other container falls back to the inherited layout policy. Each request first
 * works out what is focused (the caret's node, the active component image, or a wrapped
 * component). It then looks for the next candidate in the same element part, and failing that
 * walks the document tree through StyledTraversal with this object as the handler. Candidates are
 * gathered as Focusable records, sorted by on-screen position and layout order, and the chosen one
 * is turned into a real component, activating a component image when needed. One shared instance
 * keeps all working state in fields, set just before each traversal or sort and cleared right
 * after.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.ComponentImage;
import com.obdelio.xmledit.gadget.ComponentWrapper;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.GadgetListImpl;
import com.obdelio.xmledit.view.DocumentFocusTraversalPolicy;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.TextNodeView;
import com.obdelio.xmledit.view.TextNodeViewText;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.LayoutFocusTraversalPolicy;

/**
 * @exclude
 */
public class StyledDocFocusTraversalPolicy extends LayoutFocusTraversalPolicy
                                           implements StyledTraversal.Handler
{
	/**
	 * Shared by every styled document pane; since all working state lives in the fields below,
	 * calls on it must not overlap.
	 */
	public static final StyledDocFocusTraversalPolicy INSTANCE =
		new StyledDocFocusTraversalPolicy();

	/**
	 * Set by initTraversal for the handler callbacks: true when walking towards the document
	 * start, which changes where custom views are picked up.
	 */
	private boolean backwards;
	/**
	 * When true, the first processContentBefore or processContentAfter call of a walk skips its
	 * label lookup and clears the flag.
	 */
	private boolean skipGeneratedContent;
	/**
	 * These three are valid only between initTraversal and finishTraversal; viewIndex is the slot
	 * under which nodes store this view's data, -1 when idle.
	 */
	private StyledDocumentPane docPane;
	private StyledDocumentView docView;
	private int viewIndex;

	private CompareFocusable compareFocusable;
	/**
	 * Valid only while sortFocusables runs; read by CompareFocusable.
	 */
	private StyledDocumentPane sortPane;
	// Initialized when sorting the focusables.
	private Comparator<? super Component> comparator;
	/**
	 * Last inactive component image whose template the comparator fetched, so a run of comparisons
	 * within one image fetches it once.
	 */
	private ComponentImage lastComponentImage;

	/**
	 * A candidate focus target: the node, the part holding the component (an image or a wrapper,
	 * not both), the part's role, its top-left in root coordinates, and the concrete Swing
	 * component.
	 */
	private final static class Focusable
		implements Cloneable
	{
		public Node	node;
		public ComponentImage componentImage;
		public ComponentWrapper componentWrapper;
		public StyledElementViewPart.Role role;
		public int partX, partY;
		public Component component;

		// ---

		public Focusable
		copy() 
		{
			// Shallow copy: node, image, wrapper and component references are shared; addComponent
			// uses it so each accepted component gets its own record.
			Focusable copy = null;

			try {
				copy = (Focusable) clone();
			}
			catch (CloneNotSupportedException e) {
				// Never thrown.
			}

			return copy;
		}
	}

	/**
	 * Receives getFocused's result on every forward or backward request and is overwritten each
	 * time.
	 */
	private Focusable focused;
	/**
	 * Reused by processTextNode for text candidates; only its node is ever set, so focusComponent
	 * always takes the caret branch for it.
	 */
	private Focusable focusable;
	// Used to pass only one focusable to method focusComponent().
	// If more than one focusable, focusables are sorted ASAP in order
	// to get only one focusable.
	private Focusable[] singleFocusables;
	/**
	 * Gadget buffer refilled by getFocusables and isFocusable and emptied after use.
	 */
	private GadgetListImpl gadgetList;
	/**
	 * Point converted from gadget to root coordinates for the visibility tests.
	 */
	private Point point;
	/**
	 * Accumulator for getFocusables; copied into a fresh array and cleared before returning.
	 */
	private ArrayList<Focusable> list;

	// ---

	public 
	StyledDocFocusTraversalPolicy()
	{
		this.backwards = false;
		this.skipGeneratedContent = false;
		this.docPane = null;
		this.docView = null;
		this.viewIndex = -1;

		this.compareFocusable = new CompareFocusable();
		this.sortPane = null;
		this.comparator = null;
		this.lastComponentImage = null;

		this.focused = new Focusable();
		this.focusable = new Focusable();
		this.singleFocusables = new Focusable[1];
		this.gadgetList = new GadgetListImpl();
		this.point = new Point();
		this.list = new ArrayList<Focusable>();
	}

	// ---

	public Component 
	getComponentAfter(Container aContainer, Component aComponent)
	{
		// Only styled panes get the document-aware ordering; every other container keeps the
		// inherited layout order.
		if (aContainer instanceof StyledDocumentPane) {
			return doGetComponentAfter((StyledDocumentPane) aContainer, aComponent);
		} else {
			return super.getComponentAfter(aContainer, aComponent);
		}	
	}

	public Component 
	getComponentBefore(Container aContainer, Component aComponent)
	{
		if (aContainer instanceof StyledDocumentPane) {
			return doGetComponentBefore((StyledDocumentPane) aContainer, aComponent);
		} else {
			return super.getComponentBefore(aContainer, aComponent);
		}
	}

	// ---

	public Component 
	getFirstComponent(Container aContainer)
	{
		if (aContainer instanceof StyledDocumentPane) {
			return doGetFirstComponent((StyledDocumentPane) aContainer);
		} else {
			return super.getFirstComponent(aContainer);
		}
	}

	public Component 
	getLastComponent(Container aContainer)
	{
		if (aContainer instanceof StyledDocumentPane) {
			return doGetLastComponent((StyledDocumentPane) aContainer);
		} else {
			return super.getLastComponent(aContainer);
		}
	}

	// ---

	public Component 
	getDefaultComponent(Container aContainer)
	{
		if (aContainer instanceof StyledDocumentPane) {
			return doGetDefaultComponent((StyledDocumentPane) aContainer);
		} else {
			return super.getDefaultComponent(aContainer);
		}
	}

	// ---

	private Component 
	doGetComponentAfter(StyledDocumentPane docPane, Component aComponent)
	{
		// If aComponent is neither the pane, the active image's component, nor inside a wrapper
		// part, no successor is offered.
		if (! getFocused(docPane, aComponent, focused)) {
			return null;
		}

		Focusable[] focusables = null;

		// A null role means the pane itself had focus, so focused.node is the node under the
		// caret.
		if (focused.role == null) {
			// Are we at/past the end of the current element?
			if (focused.node.getNextSibling() == null) {
				// With no next sibling the next stop is the parent's end label, when it has
				// visible components.
				Element parent = focused.node.getParentElement();

				if (parent != null) {
					focusables = getFocusables(
						docPane, parent, StyledElementViewPart.Role.END_LABEL);
				}
			}

			if (focusables == null) {
				focusables = traverseAfter(docPane, focused.node);
			}
		} else {
			// Within an element the order is start label, custom view, end label; each case first
			// tries the next component in the same part, then the following part, then the rest of
			// the document.
			switch (focused.role) {
			case START_LABEL:
				focusables = getFocusables(
					docPane, (Element) focused.node,
					StyledElementViewPart.Role.START_LABEL);

				if (focusables != null) {
					focusables = getFocusableAfter(docPane, focusables, aComponent);
				}

				if (focusables == null) {
					// Go into subtrees.
					focusables = traverseFrom(docPane, focused.node);
				}

				break;

			// A focused standard view part is matched against CUSTOM_VIEW parts; if aComponent is
			// not among them the search moves on to the end label.
			case STANDARD_VIEW:
			case CUSTOM_VIEW:
				focusables = getFocusables(
					docPane, (Element) focused.node, 
					StyledElementViewPart.Role.CUSTOM_VIEW);

				if (focusables != null) {
					focusables = getFocusableAfter(docPane, focusables, aComponent);
				}

				if (focusables == null) {
					focusables = getFocusables(
						docPane, (Element) focused.node, 
						StyledElementViewPart.Role.END_LABEL);
				}

				if (focusables == null) {
					focusables = traverseAfter(docPane, focused.node);
				}

				break;

			case END_LABEL:
				focusables = getFocusables(
					docPane, (Element) focused.node,
					StyledElementViewPart.Role.END_LABEL);

				if (focusables != null) {
					focusables = getFocusableAfter(docPane, focusables, aComponent);
				}

				if (focusables == null) {
					focusables = traverseAfter(docPane, focused.node);
				}

				break;
			}
		}

		if (focusables == null) {		
			// aComponent keeps focus.
			return aComponent;
		}

		// Sorting puts the earliest candidate in reading order at index 0.
		if (focusables.length > 1) {
			// Sort focusables ASAP in order to get only one focusable.
			sortFocusables(docPane, focusables);
		}

		// aComponent is passed so that a refused commit of the active image leaves focus where it
		// is.
		return focusComponent(docPane, focusables[0], false, aComponent);
	}

	private boolean
	getFocused(StyledDocumentPane docPane, Component aComponent, Focusable focused)
	{
		// Cleared first because the record is reused, so no value from a previous call survives a
		// partial match.
		focused.node = null;
		focused.componentImage = null;
		focused.componentWrapper = null;
		focused.role = null;
		focused.component = null;

		// The pane itself has focus when the caret is active; the dot's node becomes the position,
		// with no role.
		if (aComponent == docPane) {
			MarkManager mm = docPane.getDocumentView().getMarkManager();
			if (mm == null) {
				return false;
			}

			TextLocation dot = mm.getDot();
			if (dot == null) {
				return false;
			}

			focused.node = dot.getNode();
			return true;
		}

		Component activeComponent = docPane.getActiveComponent();
		// aComponent may be the active image's component or any descendant of it.
		if (activeComponent != null &&
		    (activeComponent == aComponent ||
		     (activeComponent instanceof Container &&
		      ((Container) activeComponent).isAncestorOf(aComponent))))
		{
			// Only image parts of styled elements can be placed; any other active image makes the
			// focus unplaceable.
			ComponentImage activeComponentImage = docPane.getActiveComponentImage();	
			if (! (activeComponentImage instanceof StyledElementViewPart)) {
				return false;
			}

			StyledElementViewPart part = (StyledElementViewPart) activeComponentImage;

			focused.node = part.getView().getModel();
			focused.componentImage = activeComponentImage;
			// No need to set focused.componentWrapper.
			focused.role = part.getRole();
			focused.component = aComponent;

			return true;
		}

		ComponentWrapper componentWrapper = null;
		// Otherwise search wrapped components; the first wrapper whose component is or contains
		// aComponent wins.
		ComponentWrapper[] componentWrappers = docPane.getComponentWrappers();	
		for (int i = 0; i < componentWrappers.length; ++i) {
			Component component = componentWrappers[i].getComponent();

			if (aComponent == component ||
			    (component instanceof Container && 
			     ((Container) component).isAncestorOf(aComponent))) {
				componentWrapper = componentWrappers[i];
				break;
			}
		}

		if (componentWrapper == null ||
		    !(componentWrapper instanceof StyledElementViewPart)) {
			return false;
		}

		StyledElementViewPart part = (StyledElementViewPart) componentWrapper;

		focused.node = part.getView().getModel();
		// No need to set focused.componentImage.
		focused.componentWrapper = componentWrapper;
		focused.role = part.getRole();
		focused.component = aComponent;  // May differ from component.

		return true;
	}

	private Focusable[] 
	getFocusables(StyledDocumentPane docPane, Element element, 
		      StyledElementViewPart.Role role)
	{
		// Resolves this view's data slot and delegates; unlike the handler path it does not depend
		// on fields set by initTraversal.
		DocumentView docView = docPane.getDocumentView();

		return getFocusables(docPane, docView, 
				     docView.getDocument().indexOfDocumentListener(
					docView, true),
				     element, role);
	}

	private Focusable[] getFocusables(
		StyledDocumentPane docPane, DocumentView docView, int viewIndex,
		Element element, StyledElementViewPart.Role role)
	{
		// Returns null rather than an empty array when no visible, accepted component has the
		// requested role.
		list.clear();

		ElementView elementView = (ElementView) 
			element.getDocumentListenerData(viewIndex);
		// No view data means the element has no view here, hence no candidates.
		if (elementView == null) {
			return null;
		}

		gadgetList.removeAll();
		// Collects the element view's top-level gadgets; each is then searched recursively.
		elementView.getGadgets(gadgetList, viewIndex);

		for (int i = 0; i < gadgetList.size; ++i) {
			doGetFocusables(docPane, docView, viewIndex, element, role,
					gadgetList.list[i], list);
		}

		gadgetList.removeAll();

		int count = list.size();
		if (count == 0) {
			return null;
		}

		Focusable[] focusables = new Focusable[count];
		list.toArray(focusables);

		list.clear();

		return focusables;
	}

	private void
	doGetFocusables(StyledDocumentPane docPane, DocumentView docView, int viewIndex,
			Element element, StyledElementViewPart.Role role, 
			Gadget aGadget, ArrayList<Focusable> list)
	{
		// Gadgets that are not parts of this element are ignored, and their children are not
		// searched either.
		if (!(aGadget instanceof StyledElementViewPart) ||
		    ((StyledElementViewPart) aGadget).getView().getModel() != element) {
			return;
		}

		point.x = point.y = 0;

		// Converts the gadget origin to root coordinates; the result is the part position later
		// used for sorting.
		aGadget.gadgetToRoot(point);

		// Rejects parts with no overlap with the view rectangle; e.g. x = -30 with width 20 ends
		// at -10 and is skipped, as is x equal to docView.width.
		if (point.x >= docView.width || point.y >= docView.height ||
		    point.x + aGadget.width <= 0 ||
		    point.y + aGadget.height <= 0) {
			// Looks clipped out.
			return;
		}

		if (aGadget instanceof ComponentImage &&
		    ((StyledElementViewPart) aGadget).getRole() == role) {
			ComponentImage componentImage = (ComponentImage) aGadget;

			Focusable focusable = new Focusable();
			focusable.node = element;
			focusable.componentImage = componentImage;
			// No need to set focusable.componentWrapper.
			focusable.role = role;
			focusable.partX = point.x;
			focusable.partY = point.y;

			Component component;

			// For the active image the live component stands in for the template, so
			// getFocusableAfter can match aComponent by identity.
			if (docPane.getActiveComponentImage() == componentImage) {
				component = docPane.getActiveComponent();
			} else {
				// Neither activated nor being activated.
				component = componentImage.getTemplate();
			}

			addComponent(component, focusable, list);
		} else if (aGadget instanceof ComponentWrapper &&
			   ((StyledElementViewPart) aGadget).getRole() == role) {
			ComponentWrapper componentWrapper = (ComponentWrapper) aGadget;

			Focusable focusable = new Focusable();
			focusable.node = element;
			focusable.componentWrapper = componentWrapper;
			// No need to set focusable.componentImage.
			focusable.role = role;
			focusable.partX = point.x;
			focusable.partY = point.y;

			addComponent(componentWrapper.getComponent(), focusable, list);
		} else if (aGadget instanceof GadgetContainer) {
			Gadget[] children = ((GadgetContainer) aGadget).getChildren();

			for (int i = 0; i < children.length; ++i) {
				doGetFocusables(docPane, docView, viewIndex, element, role,
						children[i], list);
			}
		}
	}

	private void
	addComponent(Component aComponent, Focusable focusable, ArrayList<Focusable> list)
	{
		// accept() is the inherited focusability test; each accepted component gets its own copy
		// of the record so list entries never share the component field.
		if (accept(aComponent)) {
			focusable = focusable.copy();
			focusable.component = aComponent;

			list.add(focusable);
		}

		if (aComponent instanceof Container) {
			Container container = (Container) aComponent;

			// Descends only into containers that are not focus cycle roots; a cycle root's
			// children are traversed within that root instead.
			if (!container.isFocusCycleRoot()) {
				int count = container.getComponentCount();
				for (int i = 0; i < count; ++i) {
					addComponent(container.getComponent(i), focusable, list);
				}
			}
		}
	}

	private Focusable[]
	getFocusableAfter(StyledDocumentPane docPane, Focusable[] focusables,
			  Component aComponent)
	{
		if (focusables.length > 1) {
			// Sort focusables ASAP in order to get only one focusable.
			sortFocusables(docPane, focusables);
		}

		// Finds aComponent among the sorted candidates and returns the following one in the shared
		// one-element array; null when aComponent is last or absent, which sends the caller on to
		// the next part.
		for (int i = 0; i < focusables.length; ++i) {
			if (aComponent == focusables[i].component) {
				if (i + 1 < focusables.length) {
					singleFocusables[0] = focusables[i + 1];
					return singleFocusables;
				} else {
					return null;
				}
			}	
		}

		return null;
	}

	private Component
	focusComponent(StyledDocumentPane docPane, Focusable focusable,
		       boolean backwards, Component aComponent)
	{
		// Text candidates move the caret into the node, passing the direction to moveCaret, and
		// the pane becomes the focus owner.
		if (focusable.node instanceof TextNode) {
			DocumentFocusTraversalPolicy.moveCaret(
				docPane, (TextNode) focusable.node, backwards);

			// The new focus is defined by the caret.
			return docPane;
		}

		if (focusable.componentImage != null) {
			ComponentImage activeComponentImage = docPane.getActiveComponentImage();

			// Another image is active: it must commit before focus leaves it; if the commit is
			// refused, focus stays on aComponent.
			if (activeComponentImage != null &&
			    activeComponentImage != focusable.componentImage) {
				if (!activeComponentImage.commit(true)) {
					return aComponent;
				}

				activeComponentImage.passivate();
				activeComponentImage = null;
			}

			// The target image is not active yet, so the candidate found in its template has to be
			// mapped onto the component that activation provides.
			if (activeComponentImage != focusable.componentImage) {
				if (focusable.componentImage.getRoot() == null) {
					// Looks clipped out.
					return null;
				}

				// The child-index path is taken from the template and replayed below the active
				// component, which must therefore have the same child layout.
				int[] location = 
					descendantToLocation(focusable.componentImage.getTemplate(),
							     focusable.component);
				if (location == null) {
					// focusable.component is not inside the template.
					return null;
				}

				focusable.componentImage.activate();

				Component activeComponent = docPane.getActiveComponent();
				if (activeComponent == null) {
					return null;
				}

				return locationToDescendant(activeComponent, location, 0);
			}
		}

		// Wrapper candidates and candidates of the already active image are real components and
		// are returned as they are.
		return focusable.component;
	}

	private static final int[]
	descendantToLocation(Component ancestor, Component aComponent)
	{
		// First pass counts the levels between aComponent and ancestor; null if ancestor is not on
		// aComponent's parent chain.
		boolean found = false;
		int depth = 0;

		for (Component component = aComponent; 
		     component != null; component = component.getParent()) {
			if (component == ancestor) {
				found = true;
				break;
			}	

			++depth;
		}

		if (!found) {
			return null;
		}

		// Second pass fills indexes from the deepest level upwards; e.g. aComponent as child 2 of
		// panel P, itself child 0 of ancestor, gives depth 2 and location {0, 2}, and aComponent
		// equal to ancestor gives an empty array.
		int[] location = new int[depth];

		Component component = aComponent;

		while (component != ancestor) {
			Container parent = component.getParent();

			for (int i = 0, count = parent.getComponentCount(); i < count; ++i) {
				if (parent.getComponent(i) == component) {
					location[depth - 1] = i;
					--depth;
					break;
				}
			}

			component = parent;
		}

		return location;
	}

	private static final Component
	locationToDescendant(Component ancestor, int[] location, int n)
	{
		// Follows location from index n: with {0, 2} it takes child 0, then that child's child 2;
		// each step casts the current component to Container.
		if (n == location.length) {
			return ancestor;
		} else {
			return locationToDescendant(
				((Container) ancestor).getComponent(location[n]),
				location, n + 1);
		}
	}

	private Component 
	doGetComponentBefore(StyledDocumentPane docPane, Component aComponent)
	{
		if (! getFocused(docPane, aComponent, focused)) {
			return null;
		}

		Focusable[] focusables = null;

		// Mirror of doGetComponentAfter: the order within an element is reversed and the last
		// sorted candidate is taken.
		if (focused.role == null) {
			// Are we at/before the beginning of the current element?
			if (focused.node.getPreviousSibling() == null) {
				// With no previous sibling the previous stop is the parent's start label.
				Element parent = focused.node.getParentElement();

				if (parent != null) {
					focusables = getFocusables(
						docPane, parent, StyledElementViewPart.Role.START_LABEL);
				}
			}

			if (focusables == null) {
				focusables = traverseBefore(docPane, focused.node);
			}
		} else {
			switch (focused.role) {
			case START_LABEL:
				focusables = getFocusables(
					docPane, (Element) focused.node, 
					StyledElementViewPart.Role.START_LABEL);

				if (focusables != null) {
					focusables = getFocusableBefore(docPane, focusables, aComponent);
				}

				if (focusables == null) {
					focusables = traverseBefore(docPane, focused.node);
				}

				break;

			case STANDARD_VIEW:
			case CUSTOM_VIEW:
				focusables = getFocusables(
					docPane, (Element) focused.node, 
					StyledElementViewPart.Role.CUSTOM_VIEW);

				if (focusables != null) {
					focusables = getFocusableBefore(docPane, focusables, aComponent);
				}

				// Before a custom view comes the element's own start label.
				if (focusables == null) {
					focusables = getFocusables(
						docPane, (Element) focused.node, 
						StyledElementViewPart.Role.START_LABEL);
				}

				if (focusables == null) {
					focusables = traverseBefore(docPane, focused.node);
				}

				break;

			case END_LABEL:
				focusables = getFocusables(
					docPane, (Element) focused.node,
					StyledElementViewPart.Role.END_LABEL);

				if (focusables != null) {
					focusables = getFocusableBefore(docPane, focusables, aComponent);
				}

				if (focusables == null) {
					// Go into subtrees.
					focusables = traverseBackwardsFrom(docPane, focused.node);
				}

				break;
			}
		}

		if (focusables == null) {		
			// aComponent keeps focus.
			return aComponent;
		}

		if (focusables.length > 1) {
			// Sort focusables ASAP in order to get only one focusable.
			sortFocusables(docPane, focusables);
		}

		// After sorting, the last entry is the one latest in reading order, so backward moves land
		// on it.
		return focusComponent(docPane, focusables[focusables.length - 1], 
				      true, aComponent);
	}

	private Focusable[]
	getFocusableBefore(StyledDocumentPane docPane, Focusable[] focusables,
			   Component aComponent)
	{
		if (focusables.length > 1) {
			// Sort focusables ASAP in order to get only one focusable.
			sortFocusables(docPane, focusables);
		}

		// Returns the candidate just before aComponent; null when aComponent is first or absent.
		for (int i = 0; i < focusables.length; ++i) {
			if (aComponent == focusables[i].component) {
				if (i - 1 >= 0) {
					singleFocusables[0] = focusables[i - 1];
					return singleFocusables;
				} else {
					return null;
				}
			}	
		}

		return null;
	}

	// ---

	private Component 
	doGetFirstComponent(StyledDocumentPane docPane)
	{
		Document document = docPane.getDocumentView().getDocument();
		if (document == null) {
			// Unlikely.
			return null;
		}

		// Walks forward from the root element; null when no visible candidate exists anywhere.
		Focusable[] focusables = traverse(docPane, document.getRootElement());
		if (focusables == null) {
			return null;
		}

		if (focusables.length > 1) {
			// Sort focusables ASAP in order to get only one focusable.
			sortFocusables(docPane, focusables);
		}

		// With no current component, a refused commit of an active image yields null.
		return focusComponent(docPane, focusables[0], false, null);
	}

	private Component
	doGetLastComponent(StyledDocumentPane docPane)
	{
		Document document = docPane.getDocumentView().getDocument();
		if (document == null) {
			// Unlikely.
			return null;
		}

		Focusable[] focusables = traverseBackwards(docPane, document.getRootElement());
		if (focusables == null) {
			return null;
		}

		if (focusables.length > 1) {
			// Sort focusables ASAP in order to get only one focusable.
			sortFocusables(docPane, focusables);
		}

		return focusComponent(docPane, focusables[focusables.length - 1], 
				      true, null);
	}

	// ---

	private Component
	doGetDefaultComponent(StyledDocumentPane aContainer)
	{
		// The pane itself, not an embedded component, is the default focus target.
		return aContainer;
	}

	// ---

	private Focusable[]
	traverseFrom(StyledDocumentPane docPane, Node aNode)
	{
		// Used after leaving a start label; the skip flag keeps the first label lookup from
		// offering that label again.
		initTraversal(docPane, false, true);
		Focusable[] focusables =
			(Focusable[]) StyledTraversal.traverseFrom(aNode, this);
		finishTraversal();

		return focusables;
	}

	private Focusable[]
	traverseBackwardsFrom(StyledDocumentPane docPane, Node aNode)
	{
		// Used after leaving an end label backwards; the skip flag keeps the first label lookup
		// from offering that label again.
		initTraversal(docPane, true, true);
		Focusable[] focusables =
			(Focusable[]) StyledTraversal.traverseBackwardsFrom(aNode, this);
		finishTraversal();

		return focusables;
	}

	private Focusable[]
	traverseAfter(StyledDocumentPane docPane, Node aNode)
	{
		initTraversal(docPane, false, false);
		Focusable[] focusables =
			(Focusable[]) StyledTraversal.traverseAfter(aNode, this);
		finishTraversal();

		return focusables;
	}

	private Focusable[]
	traverseBefore(StyledDocumentPane docPane, Node aNode)
	{
		initTraversal(docPane, true, false);
		Focusable[] focusables =
			(Focusable[]) StyledTraversal.traverseBefore(aNode, this);
		finishTraversal();

		return focusables;
	}

	private Focusable[]
	traverse(StyledDocumentPane docPane, Node aNode)
	{
		initTraversal(docPane, false, false);
		Focusable[] focusables =
			(Focusable[]) StyledTraversal.traverse(aNode, this);
		finishTraversal();

		return focusables;
	}

	private Focusable[]
	traverseBackwards(StyledDocumentPane docPane, Node aNode)
	{
		initTraversal(docPane, true, false);
		Focusable[] focusables =
			(Focusable[]) StyledTraversal.traverseBackwards(aNode, this);
		finishTraversal();

		return focusables;
	}

	private void
	initTraversal(StyledDocumentPane docPane, boolean backwards,
		      boolean skipGeneratedContent)
	{
		// Must precede any StyledTraversal call, because the handler callbacks read these fields.
		this.backwards = backwards;
		this.skipGeneratedContent = skipGeneratedContent;
		this.docPane = docPane;
		this.docView = docPane.getStyledDocumentView();
		this.viewIndex = docView.getDocument().indexOfDocumentListener(
			docView, true);
	}

	private void
	finishTraversal()
	{
		this.docPane = null;
		this.docView = null;
		this.viewIndex = -1;

		gadgetList.removeAll();
	}

	// ---

	public Object 
	processText(Text aText)
	{
		return processTextNode(aText);
	}

	public Object 
	processPI(ProcessingInstruction aPI)
	{
		return processTextNode(aPI);
	}

	public Object 
	processComment(Comment aComment)
	{
		return processTextNode(aComment);
	}

	private Object processTextNode(TextNode tnode)
	{
		// Only nodes with a visible text gadget count; the result is the shared one-element array,
		// valid until the next call.
		if (isFocusable(tnode)) {
			focusable.node = tnode;
			singleFocusables[0] = focusable;

			return singleFocusables;
		}

		return null;
	}

	private boolean isFocusable(TextNode tnode)
	{
		// Applies the same overlap rule as doGetFocusables to the node's text gadgets; one visible
		// piece is enough.
		TextNodeView textNodeView = (TextNodeView)
			tnode.getDocumentListenerData(viewIndex);

		if (textNodeView == null) {
			return false;
		}

		gadgetList.removeAll();
		textNodeView.getTextGadgets(gadgetList, viewIndex);

		for (int i = 0; i < gadgetList.size; ++i) {
			Gadget gadget = gadgetList.list[i];

			if (gadget instanceof TextNodeViewText) {
				point.x = point.y = 0;	 
				gadget.gadgetToRoot(point);

				if (point.x < docView.width && point.y < docView.height &&
				    point.x + gadget.width > 0 && point.y + gadget.height > 0)
				{
					return true;
				}
			}
		}

		return false;
	}

	public Object 
	processContentBefore(Element element)
	{
		Focusable[] focusables = null;

		// Start labels are offered unless the skip flag is pending.
		if (skipGeneratedContent) {
			skipGeneratedContent = false;
		} else {
			focusables = getFocusables(
				docPane, docView, viewIndex, element,
				StyledElementViewPart.Role.START_LABEL);
		}

		// Forward walks fall back to the custom view only when the start label offers nothing;
		// otherwise the view is reached after leaving the start label, when the skip flag
		// suppresses the label.
		if (focusables == null && !backwards) {
			focusables = getFocusables(
				docPane, docView, viewIndex, element, 
				StyledElementViewPart.Role.CUSTOM_VIEW);
		}

		return (focusables != null) ? focusables : null;
	}

	public Object 
	processContentAfter(Element element)
	{
		Focusable[] focusables = null;

		if (skipGeneratedContent) {
			skipGeneratedContent = false;
		} else {
			focusables = getFocusables(
				docPane, docView, viewIndex, element, 
				StyledElementViewPart.Role.END_LABEL);
		}

		// Backward walks fall back to the custom view only when the end label offers nothing,
		// mirroring processContentBefore.
		if (focusables == null && backwards) {
			focusables = getFocusables(
				docPane, docView, viewIndex, element, 
				StyledElementViewPart.Role.CUSTOM_VIEW);
		}

		return (focusables != null) ? focusables : null;
	}

	public Object 
	enterElement(Element element)
	{
		// Entering or leaving an element yields no candidate; labels and views come only from the
		// content callbacks.
		return null;
	}

	public Object 
	leaveElement(Element element)
	{
		return null;
	}

	// ---

	private void
	sortFocusables(StyledDocumentPane sortPane, Focusable[] focusables)
	{
		// Publishes the pane and the inherited layout comparator for CompareFocusable, then clears
		// them so no reference outlives the sort.
		this.sortPane = sortPane;
		this.comparator = getComparator();
		this.lastComponentImage = null;
		Arrays.sort(focusables, compareFocusable);
		this.sortPane = null;
		this.comparator = null;
		this.lastComponentImage = null;
	}

	private final class CompareFocusable
		implements Comparator<Focusable>
	{
		public 
		CompareFocusable()
		{
		}

		public int
		compare(Focusable o1, Focusable o2)
		{
			// Components inside the same image part are ordered by the layout comparator; for an
			// inactive image the template is fetched once per run of comparisons.
			if (o1.componentImage != null &&
			    o1.componentImage == o2.componentImage) {
				if (o1.componentImage != sortPane.getActiveComponentImage() &&
				    o1.componentImage != lastComponentImage) {
					lastComponentImage = o1.componentImage;
					lastComponentImage.getTemplate();
				}

				return comparator.compare(o1.component, o2.component);
			}

			// Components inside the same wrapper part are likewise ordered by the layout
			// comparator.
			if (o1.componentWrapper != null &&
			    o1.componentWrapper == o2.componentWrapper) {
				return comparator.compare(o1.component, o2.component);
			}

			// Different parts within 10 pixels vertically count as one row and are ordered by x;
			// e.g. y values 100 and 108 compare by x, while 100 and 110 compare by y.
			if (Math.abs(o1.partY - o2.partY) < 10) {
				// Sort according to the x axis.
				return (o1.partX < o2.partX) ? -1 : 1;
			} else {
				// Sort according to the y axis.
				return (o1.partY < o2.partY) ? -1 : 1;
			}
		}
	}
}
