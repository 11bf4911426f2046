/*
 * Moves keyboard focus through a StyledDocumentPane in document order, and hands any other focus
 * cycle root to the inherited Swing layout policy. From the focused component, getFocused finds
 * the document node and the element part (role) that hold it. The doGetComponentAfter and
 * doGetComponentBefore switches then look in three places, in order: the sibling components of the
 * same part, the element's generated content, and a StyledTraversal walk with this object as
 * handler. Candidates become Focusable records taken from visible gadgets and are ordered by
 * compare. focusComponent either moves the text caret and returns the pane, or activates a
 * component image and returns its live descendant. Traversal context, sort context and scratch
 * objects all live in fields, so calls on one instance must not overlap.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Comment;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.ComponentImage;
import com.obdelio.xmledit.gadget.ComponentWrapper;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.GadgetListImpl;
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
 * A keyboard focus traversal policy for StyledDocumentPane.
 *
 * <p>
 * @see StyledDocumentPane
 */
public class StyledDocFocusTraversalPolicy
    extends LayoutFocusTraversalPolicy
    implements StyledTraversal.Handler, Comparator
{
    /**
     * Shared instance that every StyledDocumentPane installs in its constructor; because the
     * policy keeps per-call state in fields, all panes share that state.
     */
    public static final StyledDocFocusTraversalPolicy INSTANCE =
        new StyledDocFocusTraversalPolicy();

    //--------------------------------------------------------------------------

    private static final class Focusable implements Cloneable
    {
        /**
         * Element or text node the candidate belongs to; for the focused record, the caret's node
         * or the model of the part holding focus.
         */
        public Node node;
        /**
         * For a gadget candidate exactly one of componentImage and componentWrapper is set; both
         * stay null for text node candidates and when the pane itself has focus.
         */
        public ComponentImage componentImage;
        public ComponentWrapper componentWrapper;
        /**
         * Role reported by StyledElementViewPart.getRole; -1 in the focused record when focus is
         * on the pane's caret, 0 in the text node record.
         */
        public int role;
        /**
         * Origin of the owning part gadget in root coordinates, taken from gadgetToRoot; compare
         * uses partX and partY to order candidates from different parts.
         */
        public int partX;
        public int partY;
        /**
         * Swing component to focus; for an inactive image this is a component of the image's
         * template tree, which focusComponent maps to the live tree.
         */
        public Component component;

        // ---

        public Focusable()
        {
        }

        /**
         * Shallow copy so that addComponent can give each accepted descendant its own record while
         * sharing node, part, role and position; the class implements Cloneable, so clone does not
         * throw and the catch only satisfies the checked exception.
         */
        public Focusable copy()
        {
            Focusable copy = null;

            try {
                copy = (Focusable)clone();
            } catch (CloneNotSupportedException exc) {
            }

            return copy;
        }
    }

    // ---

    private boolean backwards = false;
    /**
     * One-shot flag set by traverseFrom and traverseBackwardsFrom; whichever content callback runs
     * first clears it and collects no generated content that time.
     */
    private boolean skipGeneratedContent = false;
    /**
     * Traversal context written by initTraversal and cleared by finishTraversal; the handler
     * callbacks read it, so it is valid only during a traverse call.
     */
    private StyledDocumentPane docPane = null;
    private StyledDocumentView docView = null;
    private int viewIndex = -1;

    /**
     * Sort context that compare reads; sortFocusables sets it only for the duration of
     * Arrays.sort.
     */
    private StyledDocumentPane sortPane = null;
    private Comparator comparator = null;
    private ComponentImage lastComponentImage = null;

    /**
     * Reused record that getFocused refills for the currently focused component on each call.
     */
    private Focusable focused = new Focusable();
    /**
     * Reused record handed out by processTextNode; only node is ever assigned, so role stays 0 and
     * componentImage and componentWrapper stay null.
     */
    private Focusable focusable = new Focusable();
    /**
     * One-slot array shared by getFocusableAfter, getFocusableBefore and processTextNode; its
     * content is replaced on each call, so a caller must use it before the next one.
     */
    private Focusable[] singleResult = new Focusable[1];
    /**
     * Scratch gadget list used by getFocusables and isFocusable; it is emptied before each use,
     * and finishTraversal and getFocusables empty it again afterwards.
     */
    private GadgetListImpl gadgetList = new GadgetListImpl();
    private Point point = new Point();
    /**
     * Scratch list into which doGetFocusables collects candidates; getFocusables clears it before
     * and after copying it to an array.
     */
    private ArrayList list = new ArrayList();

    //--------------------------------------------------------------------------

    /** Use INSTANCE rather than this constructor. */
    public StyledDocFocusTraversalPolicy()
    {
    }

    /**
     * Only a StyledDocumentPane is traversed in document order; for any other focus cycle root the
     * Swing layout order applies. The four overrides below dispatch the same way.
     */
    public Component getComponentAfter(Container focusCycleRoot,
                                       Component aComponent)
    {
        if (focusCycleRoot instanceof StyledDocumentPane) {
            return doGetComponentAfter((StyledDocumentPane) focusCycleRoot,
                                       aComponent);
        } else {
            return super.getComponentAfter(focusCycleRoot, aComponent);
        }
    }

    public Component getComponentBefore(Container focusCycleRoot,
                                        Component aComponent)
    {
        if (focusCycleRoot instanceof StyledDocumentPane) {
            return doGetComponentBefore((StyledDocumentPane) focusCycleRoot,
                                        aComponent);
        } else {
            return super.getComponentBefore(focusCycleRoot, aComponent);
        }
    }

    public Component getFirstComponent(Container focusCycleRoot)
    {
        if (focusCycleRoot instanceof StyledDocumentPane) {
            return doGetFirstComponent((StyledDocumentPane) focusCycleRoot);
        } else {
            return super.getFirstComponent(focusCycleRoot);
        }
    }

    public Component getLastComponent(Container focusCycleRoot)
    {
        if (focusCycleRoot instanceof StyledDocumentPane) {
            return doGetLastComponent((StyledDocumentPane) focusCycleRoot);
        } else {
            return super.getLastComponent(focusCycleRoot);
        }
    }

    /**
     * For a styled pane the default component is the pane itself, so entering the pane focuses its
     * caret rather than a gadget.
     */
    public Component getDefaultComponent(Container focusCycleRoot)
    {
        if (focusCycleRoot instanceof StyledDocumentPane) {
            return doGetDefaultComponent((StyledDocumentPane) focusCycleRoot);
        } else {
            return super.getDefaultComponent(focusCycleRoot);
        }
    }

    //--------------------------------------------------------------------------

    private Component doGetComponentAfter(StyledDocumentPane pane,
                                          Component aComponent)
    {
        // Returns null when focus can't be mapped to a document position: no mark manager, no
        // caret, or a component outside any StyledElementViewPart.
        if( !getFocused(pane, aComponent, focused) )
            return null;

        Focusable[] focusables = null;

        // Role 1 is handled like role 3: the next component among the element's role-3 parts, else
        // its AFTER content (role 4), else whatever follows the element. Role 2 moves from the
        // BEFORE content into the element's contents, role 4 moves past the element, and a caret
        // position (role -1) takes the default branch.
        switch( focused.role ) {
        case 1:
        case 3:
            focusables = getFocusables(pane, (Element)focused.node, 3);

            // getFocusableAfter returns null both when aComponent is the last of these and when it
            // is not among them, so either case falls through to the next source.
            if( focusables != null )
                focusables = getFocusableAfter(pane, focusables, aComponent);

            if( focusables == null ) {
                // Then the AFTER generated content of this element.
                focusables = getFocusables(pane, (Element)focused.node, 4);
            }

            if( focusables == null ) {
                // Then what follows this element.
                focusables = traverseAfter(pane, focused.node);
            }

            break;

        case 2:
            // Focusable gadgets of the BEFORE generated content.
            focusables = getFocusables(pane, (Element)focused.node, 2);

            if( focusables != null )
                focusables = getFocusableAfter(pane, focusables, aComponent);

            if( focusables == null ) {
                // Then the contents of this element.
                focusables = traverseFrom(pane, focused.node);
            }

            break;

        case 4:
            // Focusable gadgets of the AFTER generated content.
            focusables = getFocusables(pane, (Element)focused.node, 4);

            if( focusables != null )
                focusables = getFocusableAfter(pane, focusables, aComponent);

            if( focusables == null ) {
                // Then what follows this element.
                focusables = traverseAfter(pane, focused.node);
            }

            break;

        // Reached for the caret case, where getFocused left role at -1 and the node is the caret's
        // node.
        default:
            if( focused.node.getNextSibling() == null ) {
                Element parent = focused.node.getParentElement();

                if( parent != null ) {
                    // This is the last child node of its parent=> parent's
                    // AFTER generated content.
                    focusables = getFocusables(pane, parent, 4);
                }
            }

            if( focusables == null ) {
                focusables = traverseAfter(pane, focused.node);
            }

            break;
        }

        // Nothing focusable follows, so focus stays on the current component instead of leaving
        // the pane.
        if( focusables == null )
            return aComponent;

        // Candidates from the traversal or from generated content are unsorted; a one-slot result
        // from getFocusableAfter needs no sort.
        if( focusables.length > 1 )
            sortFocusables(pane, focusables);

        // After sorting, index 0 is the earliest candidate in visual order.
        return focusComponent(pane, focusables[0], false, aComponent);
    }

    /**
     * Fills the reused focused record and returns whether a position was found. There are three
     * sources: the pane itself (caret node, role -1), a component inside the active component
     * image's live component, or a component inside a component wrapper. A match whose gadget is
     * not a StyledElementViewPart yields false.
     */
    private boolean getFocused(StyledDocumentPane pane,
                               Component focusedComponent, Focusable focused)
    {
        // Reset the reused record so that no node, part or component from an earlier call leaks
        // into this one.
        focused.node = null;
        focused.componentImage = null;
        focused.componentWrapper = null;
        focused.role = -1;
        focused.component = null;

        // When the pane holds focus, the caret (the DOT mark) supplies the node; role stays -1, so
        // callers take their default branch.
        if( focusedComponent == pane ) {
            MarkManager markManager = pane.getDocumentView().getMarkManager();

            if( markManager == null )
                return false;

            TextLocation dot = markManager.getDot();

            if( dot == null ) {
                return false;
            }

            focused.node = dot.getNode();
            return true;
        }

        // The active image's live component; focusedComponent counts as inside it if it is that
        // component or one of its descendants.
        Component focusedImageTemplate = pane.getActiveComponent();

        // i.e. componentImage is active&&focusedComponent is descendant
        if( focusedImageTemplate != null &&
            (focusedImageTemplate == focusedComponent ||
             (focusedImageTemplate instanceof Container &&
              ((Container)focusedImageTemplate).isAncestorOf(
                                                    focusedComponent))) )
        {
            ComponentImage componentImage = pane.getActiveComponentImage();

            if( componentImage instanceof StyledElementViewPart ) {
                StyledElementViewPart part =
                    (StyledElementViewPart)componentImage;

                focused.node = part.getView().getModel();
                focused.componentImage = componentImage;
                focused.role = part.getRole();
                focused.component = focusedComponent;
                return true;
            }

        } else {
            // Iterate over ComponentWrapper-s and locate the wrapper
            // containing focusedComponent as a descendant.

            ComponentWrapper componentWrapper = null;
            // Linear scan in array order; the first wrapper whose component is or contains
            // focusedComponent is taken.
            ComponentWrapper[] componentWrappers = pane.getComponentWrappers();

            for( int i = 0; i < componentWrappers.length; ++i ) {
                ComponentWrapper wrapper = componentWrappers[i];
                Component template = wrapper.getComponent();

                if( focusedComponent == template ||
                    (template instanceof Container &&
                    ((Container)template).isAncestorOf(focusedComponent)) )
                {
                    componentWrapper = wrapper;
                    break;
                }
            }

            if( componentWrapper != null &&
                componentWrapper instanceof StyledElementViewPart )
            {
                StyledElementViewPart part =
                    (StyledElementViewPart)componentWrapper;

                focused.node = part.getView().getModel();
                focused.componentWrapper = componentWrapper;
                focused.role = part.getRole();
                focused.component = focusedComponent;
                return true;
            }
        }

        return false;
    }

    /**
     * Overload that derives the view index from the pane's document view, then collects the
     * element's candidates for the given role.
     */
    private Focusable[] getFocusables(StyledDocumentPane pane, Element element,
                                      int role)
    {
        DocumentView docView = pane.getDocumentView();
        Document doc = docView.getDocument();
        // Index under which this view stores its per-node data; getDocumentListenerData takes it
        // to fetch a node's view.
        int viewIndex = doc.documentListenerIndex(docView);
        return getFocusables(pane, docView, viewIndex, element, role);
    }

    private Focusable[] getFocusables(StyledDocumentPane pane,
                                      DocumentView docView, int viewIndex,
                                      Element element, int role)
    {
        list.clear();

        // The element's view for this document view; null means the element is not laid out here,
        // so it has no candidates.
        ElementView elementView =
            (ElementView)element.getDocumentListenerData(viewIndex);

        if( elementView == null )
            return null;

        gadgetList.removeAll();
        elementView.getGadgets(gadgetList, viewIndex);

        // Each top-level gadget of the element's view is searched recursively, and matches
        // accumulate in the shared list in gadget order.
        for( int i = 0; i < gadgetList.size; ++i ) {
            Gadget gadget = gadgetList.list[i];
            doGetFocusables(pane, docView, viewIndex, element, role, gadget,
                            list);
        }

        gadgetList.removeAll();

        int count = list.size();

        // Returns null rather than an empty array, so callers can chain fallbacks with plain null
        // checks.
        if( count == 0 )
            return null;

        Focusable[] array = new Focusable[count];
        list.toArray(array);
        list.clear();
        return array;
    }

    /**
     * Only StyledElementViewPart gadgets are considered: any other gadget is ignored together with
     * its children, and parts whose model is another element are skipped. Matching parts must also
     * be at least partly visible.
     */
    private void doGetFocusables(StyledDocumentPane pane, DocumentView docView,
                                 int viewIndex, Element element, int role,
                                 Gadget gadget, ArrayList list)
    {
        if( gadget instanceof StyledElementViewPart ) {
            StyledElementViewPart part = (StyledElementViewPart)gadget;

            if( part.getView().getModel() != element )
                return;

            // Origin of the gadget converted into root coordinates, reusing the scratch point.
            point.x = point.y = 0;
            gadget.gadgetToRoot(point);

            // Overlap test against the view bounds. Example: a part at y = -30 with height 30
            // gives -30 + 30 <= 0 and is dropped; with height 31 it is kept.
            if( point.x >= docView.width || point.y >= docView.height ||
                point.x + gadget.width <= 0 || point.y + gadget.height <= 0 )
            {
                // gadget not visible at all
                return;
            }

            if( gadget instanceof ComponentImage &&
                part.getRole() == role )
            {
                ComponentImage componentImage = (ComponentImage)gadget;

                Focusable focusable = new Focusable();
                focusable.node = element;
                focusable.componentImage = componentImage;
                focusable.role = role;
                focusable.partX = point.x;
                focusable.partY = point.y;

                Component template = null;

                // An active image has a live component tree, so that is searched. Otherwise the
                // template tree stands in, and focusComponent later maps a template component to
                // the live one by child indices.
                if(pane.getActiveComponentImage() == componentImage) {
                    template = pane.getActiveComponent();
                } else {
                    // componentImage not active=> use image's template.
                    template = componentImage.getTemplate();
                }

                addComponent(template, focusable, list);

            } else if( gadget instanceof ComponentWrapper &&
                       part.getRole() == role )
            {
                ComponentWrapper componentWrapper = (ComponentWrapper)gadget;

                Focusable focusable = new Focusable();
                focusable.node = element;
                focusable.componentWrapper = componentWrapper;
                focusable.role = role;
                focusable.partX = point.x;
                focusable.partY = point.y;

                Component template = componentWrapper.getComponent();
                addComponent(template, focusable, list);

            } else if( gadget instanceof GadgetContainer ) {
                Gadget[] allChildren =
                    ((GadgetContainer)gadget).getChildren();

                for( int j = 0; j < allChildren.length; ++j ) {
                     gadget = allChildren[j];

                     doGetFocusables(pane, docView, viewIndex,
                                     element, role, gadget, list);
                }
            }
        }
    }

    /**
     * Adds one record for the component and one for each descendant that the inherited Swing
     * accept test approves, depth first in child order. Descent stops at nested focus cycle roots,
     * whose children belong to their own cycle.
     */
    private void addComponent(Component component, Focusable focusable,
                              ArrayList list)
    {
        if( accept(component) ) {
            // A copy for each accepted component, because the same template record serves the
            // whole subtree.
            Focusable focusable2 = focusable.copy();
            focusable2.component = component;
            list.add(focusable2);
        }

        if( component instanceof Container ) {
            Container c = (Container)component;

            if( !c.isFocusCycleRoot() ) {
                int count = c.getComponentCount();

                for( int i = 0; i < count; ++i )
                    addComponent(c.getComponent(i), focusable, list);
            }
        }
    }

    /**
     * Sorts the candidates and returns the one right after focusedComponent in the shared
     * singleResult; null if focusedComponent is last or absent. Example: sorted [a, b, c] with b
     * focused gives [c]; with c focused it gives null.
     */
    private Focusable[] getFocusableAfter(StyledDocumentPane pane,
                                          Focusable[] focusables,
                                          Component focusedComponent)
    {
        if( focusables.length > 1 )
            sortFocusables(pane, focusables);

        for( int i = 0; i < focusables.length; ++i ) {
            if( focusedComponent == focusables[i].component ) {
                if( i + 1 < focusables.length ) {
                    singleResult[0] = focusables[i + 1];
                    return singleResult;
                } else {
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Turns a candidate into the component to focus. A text candidate moves the caret and returns
     * the pane. An image candidate may first commit and passivate a different active image, then
     * activate its own image and return the live counterpart. A wrapper candidate returns its
     * component directly.
     */
    private Component focusComponent(StyledDocumentPane pane,
                                     Focusable focusable, boolean added,
                                     Component focusedComponent)
    {
        MarkManager markManager =
            pane.getDocumentView().getMarkManager();

        if( focusable.node instanceof TextNode ) {
            TextNode node = (TextNode)focusable.node;

            // Always position the caret on the first character.
            int offset = 0;

            // Selection marks and the mark are removed and the caret is set, all between
            // beginBatchMarking and endBatchMarking, so that only the caret remains.
            markManager.beginBatchMarking();
            markManager.remove("SELECTED");
            markManager.remove("SELECTED2");
            markManager.remove("MARK");
            markManager.set("DOT", node, offset, true);
            markManager.endBatchMarking();

            // The pane owns the caret, so the pane is the component that receives focus.
            return pane;

        } else if( focusable.componentImage != null ) {
            ComponentImage activeComponentImage =
                    pane.getActiveComponentImage();

            if( activeComponentImage != null &&
                activeComponentImage != focusable.componentImage )
            {
                // Some active but distinct component image is known.

                if( !activeComponentImage.commit(true) ) {
                    // Could not commit=> don't change focus.
                    return focusedComponent;
                }

                // Passivate ComponentImage.

                activeComponentImage.passivate();
                activeComponentImage = null;
            }

            if( activeComponentImage != focusable.componentImage ) {
                // The image must be activated before its descendant
                // focusable.component can be focused.

                if( focusable.componentImage.getRoot() == null )
                    return null;

                // The candidate was found in the template tree, so its path is recorded as child
                // indices and followed again in the live tree after activation. Example: template
                // > child 1 > child 0 gives {1, 0}.
                int[] location = descendantToLocation(
                        focusable.componentImage.getTemplate(),
                        focusable.component);

                // Null when the candidate is not inside the image's template, so there is no path
                // to follow.
                if( location == null )
                    return null;

                // Activate ComponentImage.

                focusable.componentImage.activate();

                // After activation the pane exposes the image's live root component, in which the
                // recorded path is resolved.
                Component root = pane.getActiveComponent();

                if( root == null )
                    return null;

                Component descendant = locationToDescendant(root, location, 0);
                return descendant;

            } else {
                // focusable.componentImage already active.
                return focusable.component;
            }

        } else {
            return focusable.component;
        }
    }

    /**
     * Returns the child indices leading from ancestor down to descendant, or null if ancestor is
     * not on descendant's parent chain; descendant == ancestor gives an empty array.
     */
    private static final int[] descendantToLocation(Component ancestor,
                                                    Component descendant)
    {
        boolean found = false;
        int depth = 0;

        // First pass counts the levels between the two components, which gives the array length.
        for( Component c = descendant; c != null; c = c.getParent() ) {
            if( c == ancestor ) {
                found = true;
                break;
            } else {
                ++depth;
            }
        }

        if( !found )
            return null;

        int[] location = new int[depth];

        Container par;
        // Second pass fills the array from the end, because walking upward meets the deepest index
        // first.
        for( Component c = descendant; c != ancestor; c = par ) {
            par = c.getParent();

            int count = par.getComponentCount();
            for( int i = 0; i < count; ++i ) {
                if( par.getComponent(i) == c ) {
                    location[depth - 1] = i;
                    --depth;
                    break;
                }
            }
        }

        return location;
    }

    /**
     * Follows location[offset..] one child index at a time from ancestor; the live tree is
     * expected to have the template's structure at every index on the path.
     */
    private static final Component locationToDescendant(Component ancestor,
                                                        int[] location,
                                                        int offset)
    {
        if( offset == location.length ) {
            return ancestor;
        } else {
            Container container = (Container)ancestor;

            Component c = container.getComponent(location[offset]);
            ++offset;
            return locationToDescendant(c, location, offset);
        }
    }

    //--------------------------------------------------------------------------

    private Component doGetComponentBefore(StyledDocumentPane pane,
                                           Component aComponent)
    {
        // Same mapping as for forward traversal; null when focus has no document position.
        if( !getFocused(pane, aComponent, focused) )
            return null;

        Focusable[] focusables = null;

        // Mirror of the forward switch. Roles 1 and 3 step back among the contents, then to the
        // BEFORE content, then before the element. Role 2 goes before the element. Role 4 moves
        // back into the element's contents from their end. The caret case tries the parent's
        // BEFORE content when its node is a first child.
        switch( focused.role ) {
        case 1:
        case 3:
            focusables = getFocusables(pane, (Element)focused.node, 3);

            if( focusables != null )
                focusables = getFocusableBefore(pane, focusables, aComponent);

            if( focusables == null ) {
                // Then the BEFORE generated content of this element.
                focusables = getFocusables(pane, (Element)focused.node, 2);
            }

            if( focusables == null ) {
                // Then what precedes this element.
                focusables = traverseBefore(pane, focused.node);
            }

            break;

        case 2:
            // Focusable gadgets of the BEFORE generated content.
            focusables = getFocusables(pane, (Element)focused.node, 2);

            if( focusables != null )
                focusables = getFocusableBefore(pane, focusables, aComponent);

            if( focusables == null ) {
                // Then what precedes this element.
                focusables = traverseBefore(pane, focused.node);
            }

            break;

        case 4:
            // Focusable gadgets of the AFTER generated content.
            focusables = getFocusables(pane, (Element)focused.node, 4);

            if( focusables != null )
                focusables = getFocusableBefore(pane, focusables, aComponent);

            if( focusables == null ) {
                // Then the contents of this element, backwards.
                focusables = traverseBackwardsFrom(pane, focused.node);
            }

            break;

        default:
            if( focused.node.getPreviousSibling() == null ) {
                Element parent = focused.node.getParentElement();

                if( parent != null ) {
                    // This is the first child node of its parent=> parent's
                    // BEFORE generated content.
                    focusables = getFocusables(pane, parent, 2);
                }
            }

            if( focusables == null ) {
                focusables = traverseBefore(pane, focused.node);
            }

            break;
        }

        // Nothing focusable precedes, so focus stays on the current component.
        if( focusables == null )
            return aComponent;

        if( focusables.length > 1 )
            sortFocusables(pane, focusables);

        // After sorting, the last entry is the nearest preceding candidate.
        return focusComponent(pane, focusables[focusables.length - 1], true,
                              aComponent);
    }

    /**
     * Mirror of getFocusableAfter: sorts, then returns the entry right before focusedComponent, or
     * null if it is first or absent.
     */
    private Focusable[] getFocusableBefore(StyledDocumentPane pane,
                                           Focusable[] focusables,
                                           Component focusedComponent)
    {
        if( focusables.length > 1 )
            sortFocusables(pane, focusables);

        for( int i = 0; i < focusables.length; ++i ) {
            if( focusedComponent == focusables[i].component ) {
                if( i - 1 >= 0 ) {
                    singleResult[0] = focusables[i - 1];
                    return singleResult;
                } else {
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Walks the whole document from the root element and focuses the earliest candidate; null when
     * the pane has no document or nothing is focusable.
     */
    private Component doGetFirstComponent(StyledDocumentPane pane)
    {
        Document doc = pane.getDocumentView().getDocument();

        if( doc == null )
            // Pane has no edited document.
            return null;

        Element rootElem = doc.getRootElement();
        Focusable[] focusables = traverse(pane, rootElem);

        if( focusables == null )
            return null;

        if( focusables.length > 1 )
            sortFocusables(pane, focusables);

        return focusComponent(pane, focusables[0], false, null);
    }

    /**
     * Walks the document backwards from the root element and focuses the last candidate in sorted
     * order.
     */
    private Component doGetLastComponent(StyledDocumentPane pane)
    {
        Document doc = pane.getDocumentView().getDocument();

        if( doc == null )
            // Pane has no edited document.
            return null;

        Element rootElem = doc.getRootElement();
        Focusable[] focusables = traverseBackwards(pane, rootElem);

        if( focusables == null )
            return null;

        if( focusables.length > 1 )
            sortFocusables(pane, focusables);

        return focusComponent(pane, focusables[focusables.length - 1], true,
                              null);
    }

    private Component doGetDefaultComponent(StyledDocumentPane pane)
    {
        return pane;
    }

    //--------------------------------------------------------------------------

    private Focusable[] traverseFrom(StyledDocumentPane pane, Node node)
    {
        // The From variants set skipGeneratedContent, so the first content callback of the walk
        // collects no generated content; callers use them right after checking that element's
        // generated content themselves.
        initTraversal(pane, false, true);
        Focusable[] focusables = (Focusable[])StyledTraversal.traverseFrom(
                                                                  node, this);
        // Clears the per-walk context so that it does not outlive this call.
        finishTraversal();
        return focusables;
    }

    private Focusable[] traverseBackwardsFrom(StyledDocumentPane pane,
                                              Node node)
    {
        initTraversal(pane, true, true);
        Focusable[] focusables = (Focusable[])StyledTraversal.
                                            traverseBackwardsFrom(node, this);
        finishTraversal();
        return focusables;
    }

    private Focusable[] traverseAfter(StyledDocumentPane pane, Node node)
    {
        initTraversal(pane, false, false);
        Focusable[] focusables = (Focusable[])StyledTraversal.traverseAfter(
                                                                node, this);
        finishTraversal();
        return focusables;
    }

    private Focusable[] traverseBefore(StyledDocumentPane pane, Node node)
    {
        initTraversal(pane, true, false);
        Focusable[] focusables = (Focusable[])StyledTraversal.traverseBefore(
                                                                node, this);
        finishTraversal();
        return focusables;
    }

    private Focusable[] traverse(StyledDocumentPane pane, Node node)
    {
        initTraversal(pane, false, false);
        Focusable[] focusables = (Focusable[])StyledTraversal.traverse(
                                                                node, this);
        finishTraversal();
        return focusables;
    }

    private Focusable[] traverseBackwards(StyledDocumentPane pane, Node node)
    {
        initTraversal(pane, true, false);
        Focusable[] focusables = (Focusable[])StyledTraversal.traverseBackwards(
                                                                node, this);
        finishTraversal();
        return focusables;
    }

    /**
     * Stores the direction and the view context that the handler callbacks read; it must run
     * before every StyledTraversal call and be paired with finishTraversal.
     */
    private void initTraversal(StyledDocumentPane pane, boolean backwards,
                               boolean skipGeneratedContent)
    {
        this.backwards = backwards;
        this.skipGeneratedContent = skipGeneratedContent;
        this.docPane = pane;
        this.docView = pane.getStyledDocumentView();

        Document doc = docView.getDocument();
        this.viewIndex = doc.documentListenerIndex(docView);
    }

    private void finishTraversal()
    {
        this.docPane = null;
        this.docView = null;
        this.viewIndex = -1;

        this.gadgetList.removeAll();
    }

    //--------------------------------------------------------------------------

    //  StyledTraversal.Handler

    public Object processText(Text text)
    {
        // Text, processing instructions and comments are all caret stops when some of their text
        // is visible.
        return processTextNode(text);
    }

    public Object processPI(ProcessingInstruction pi)
    {
        return processTextNode(pi);
    }

    public Object processComment(Comment comment)
    {
        return processTextNode(comment);
    }

    private Object processTextNode(TextNode textNode)
    {
        // A visible node yields the shared focusable record in singleResult. Its role is 0 and it
        // has no image or wrapper, so focusComponent takes its text branch.
        if( isFocusable(textNode) ) {
            focusable.node = textNode;
            singleResult[0] = focusable;
            return singleResult;
        } else {
            return null;
        }
    }

    /**
     * True when at least one TextNodeViewText gadget of the node's view overlaps the view bounds,
     * using the same test as doGetFocusables; other gadget kinds are ignored, and a node with no
     * view is not focusable.
     */
    private boolean isFocusable(TextNode textNode)
    {
        TextNodeView textNodeView =
            (TextNodeView)textNode.getDocumentListenerData(viewIndex);

        if( textNodeView != null ) {
            gadgetList.removeAll();
            textNodeView.getTextGadgets(gadgetList, viewIndex);

            for( int i = 0; i < gadgetList.size; ++i ) {
                Gadget gadget = gadgetList.list[i];

                if( gadget instanceof TextNodeViewText ) {
                    point.x = point.y = 0;
                    gadget.gadgetToRoot(point);

                    if( point.x < docView.width && point.y < docView.height &&
                        point.x + gadget.width > 0 &&
                        point.y + gadget.height > 0 )
                    {
                        // textNodeView maybe partly displayed
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Forward walks try the BEFORE content (role 2) and then the role-3 parts. Backward walks try
     * role 2 only, because they pick up role-3 parts in processContentAfter.
     */
    public Object processContentBefore(Element element)
    {
        Focusable[] focusables = null;

        // Whichever content callback runs first in a From walk consumes the one-shot skip.
        if( skipGeneratedContent ) {
            skipGeneratedContent = false;
        } else {
            focusables = getFocusables(docPane, docView, viewIndex, element,
                                       2);
        }

        if( focusables == null && !backwards ) {
            // element doesn't generate a focusable BEFORE pseudo element=>
            // try its other contents.

            focusables = getFocusables(docPane, docView, viewIndex, element,
                                       3);
        }

        if( focusables != null ) {
            return focusables;
        }

        return null;
    }

    /**
     * Mirror of processContentBefore: AFTER content (role 4) first, and role-3 parts only on
     * backward walks.
     */
    public Object processContentAfter(Element element)
    {
        Focusable[] focusables = null;

        if( skipGeneratedContent ) {
            skipGeneratedContent = false;
        } else {
            focusables = getFocusables(docPane, docView, viewIndex, element,
                                       4);
        }

        if( focusables == null && backwards ) {
            // element doesn't generate a focusable AFTER pseudo element=>
            // try its other contents.

            focusables = getFocusables(docPane, docView, viewIndex, element,
                                       3);
        }

        if( focusables != null ) {
            return focusables;
        }

        return null;
    }

    /**
     * Elements are not stops themselves; their parts are reached through the two content
     * callbacks.
     */
    public Object enterElement(Element element)
    {
        return null;
    }

    public Object leaveElement(Element element)
    {
        return null;
    }

    //--------------------------------------------------------------------------

    // Document position

    private void sortFocusables(StyledDocumentPane pane, Focusable[] focusables)
    {
        // compare reads these fields, so they are set only around Arrays.sort; getComparator is
        // the inherited Swing comparator for components.
        sortPane = pane;
        comparator = getComparator();
        lastComponentImage = null;

        Arrays.sort(focusables, this);

        sortPane = null;
        comparator = null;
        lastComponentImage = null;
    }

    /**
     * Candidates from the same image or the same wrapper are ordered by the inherited component
     * comparator, all others by part position. Example: parts at (200, 100) and (50, 106) differ
     * by 6 in y, which is under 10, so x decides and the second sorts first. With the second at
     * (50, 120) the gap is 20, so y decides and the first sorts first.
     */
    public int compare(Object o1, Object o2)
    {
        Focusable focusable1 = (Focusable)o1;
        Focusable focusable2 = (Focusable)o2;

        if( focusable1.componentImage != null &&
            focusable1.componentImage == focusable2.componentImage )
        {
            // lastComponentImage limits the getTemplate call to once per consecutive run of
            // comparisons on the same inactive image.
            if( focusable1.componentImage != sortPane.getActiveComponentImage()
                && focusable1.componentImage != lastComponentImage )
            {
                lastComponentImage = focusable1.componentImage;
                lastComponentImage.getTemplate();
            }

            return comparator.compare(focusable1.component,
                                      focusable2.component);

        } else if( focusable1.componentWrapper != null && 
                   focusable1.componentWrapper == focusable2.componentWrapper )
        {
            return comparator.compare(focusable1.component,
                                      focusable2.component);

        } else {
            // Parts on roughly the same line are ordered left to right,
            // otherwise top to bottom.
            if( Math.abs(focusable1.partY - focusable2.partY) < 10 ) {
                return (focusable1.partX < focusable2.partX) ? -1 : 1;
            } else {
                return (focusable1.partY < focusable2.partY) ? -1 : 1;
            }
        }
    }
}
