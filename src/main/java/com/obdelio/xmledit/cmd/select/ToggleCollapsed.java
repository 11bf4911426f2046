/*
 * Collapses or expands the collapsible gadget of the element around the selection, or sets every
 * collapsible gadget of the view to a given depth. prepare() parses the subcode, finds the
 * selected element, then walks up its ancestors and asks each element view for its gadgets, with
 * this object receiving them as a GadgetList. It keeps the found gadget, its element and the
 * chosen Op in fields, and doExecute() acts on them and then clears them, so prepare() must
 * succeed before each execution. For element operations the result is "collapsed" or "expanded";
 * for a level it is null.
 */
package com.obdelio.xmledit.cmd.select;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.CollapsibleGadget;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.GadgetList;
import com.obdelio.xmledit.gadget.RootGadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeViewPart;

/**
 * Toggles, collapses or expands the collapsible element containing the
 * selection, or shows the document down to a given level.
 */
public final class ToggleCollapsed extends RecordableCommand
    implements GadgetList
{
    // "showLevel" subcode only.
    private int showLevel;

    /**
     * Picked by prepare() from the subcode; a null subcode means TOGGLE.
     */
    private enum Op {
        TOGGLE, COLLAPSE, EXPAND, COLLAPSE_ALL, EXPAND_ALL, STATE
    }

    /**
     * Stays null in "showLevel" mode, where doExecute() never reads it.
     */
    private Op op;

    /**
     * Nearest element, starting at the selected one and going up, whose view yields a collapsible
     * gadget.
     */
    private Element collapsibleElement;
    /**
     * Only ever holds a CollapsibleGadget, because appendGadget and the container search store
     * nothing else, so the casts to CollapsibleGadget hold.
     */
    private Gadget collapsibleGadget;
    /**
     * Set only while an element view reports its gadgets, so the container search accepts only
     * parts of that view.
     */
    private ElementView elementView;

    public ToggleCollapsed() {
    }

    @Override
    public boolean prepare(DocumentView documentView, String subcode, 
                           int x, int y)
    {
        // Resets all state first, so a failed prepare() leaves no target from an earlier call.
        collapsibleElement = null;
        collapsibleGadget = null;
        showLevel = -1;
        op = null;

        MarkManager markManager = documentView.getMarkManager();

        if (markManager == null) {
            return false;
        }
        
        // "showLevel" is 9 characters long, so the rest is the number: "showLevel 2" gives 2. A
        // bad number leaves -1, which is rejected just below.
        if (subcode != null && subcode.startsWith("showLevel")) {
            try {
                showLevel = Integer.parseInt(subcode.substring(9).trim());
            } catch (NumberFormatException ignored) {
            }

            // Level 0 or below is refused; levels count from 1.
            if (showLevel <= 0) {
                return false;
            }
        } else {
            Element element = getSelectedElement(markManager);

            if (element == null) {
                return false;
            }

            // Fills collapsibleGadget and collapsibleElement as a side effect, or leaves both
            // null.
            findCollapsibleGadget(documentView, element);
        
            if (collapsibleGadget == null) {
                return false;
            }

            // A gadget that exists but cannot collapse counts as no target.
            if (!((CollapsibleGadget) collapsibleGadget).isCollapsible()) {
                collapsibleElement = null;
                collapsibleGadget = null;        
                return false;
            }

            if (subcode == null) {
                op = Op.TOGGLE;
            } else if ("collapseAll".equals(subcode)) {
                op = Op.COLLAPSE_ALL;
            } else if ("collapse".equals(subcode)) {
                op = Op.COLLAPSE;
            } else if ("expandAll".equals(subcode)) {
                op = Op.EXPAND_ALL;
            } else if ("expand".equals(subcode)) {
                op = Op.EXPAND;
            } else if ("toggle".equals(subcode)) {
                op = Op.TOGGLE;
            } else if ("state".equals(subcode)) {
                op = Op.STATE;
            } else {
                // An unknown subcode fails and clears the target found above.
                collapsibleElement = null;
                collapsibleGadget = null;        
                return false;
            }
        }

        return true;
    }

    /**
     * With a node selection, two different selected nodes resolve to the first node's parent, and
     * a non-element node resolves to its parent element. With a text caret, a real text range
     * gives null; a bare caret gives the text node's parent element.
     */
    private static Element getSelectedElement(MarkManager markManager)
    {
        Element element = null;

        NodeMark mark = markManager.getSelected();

        if (mark != null) {
            Node node = mark.getNode();

            NodeMark mark2 = markManager.getSelected2();

            if (mark2 != null && mark2.getNode() != node) {
                // Several nodes are selected: use their parent element.
                node = node.getParentElement();
            }

            element = (node instanceof Element)
                ? (Element) node
                : (node == null) ? null : node.getParentElement();
        } else {
            TextLocation location = markManager.getDot();

            if (location == null) {
                return null;
            }

            TextLocation location2 = markManager.getMark();

            // The mark counts as empty when it is absent or sits at the very same text node and
            // offset as the dot.
            if (location2 != null &&
                (location2.getTextNode() != location.getTextNode() ||
                 location2.getOffset() != location.getOffset())) {
                return null;
            }

            element = location.getTextNode().getParentElement();
        }

        return element;
    }

    private void findCollapsibleGadget(DocumentView documentView,
                                       Element element)
    {
        // Index of this view among the document's listeners, used to fetch each element's view
        // data.
        int index = documentView.getDocument().indexOfDocumentListener(
            documentView, true);

        // Walks up the ancestors and stops at the first one whose view gives a collapsible gadget;
        // if none does, the gadget stays null.
        while (element != null) {
            elementView = (ElementView) element.getDocumentListenerData(index);
            
            if (elementView != null) {
                // getGadgets calls back appendGadget/appendGadgets. elementView must be set before
                // this call so the part filter works, and it is cleared right after.
                elementView.getGadgets(this, index);
                elementView = null;
     
                if (collapsibleGadget != null) {
                    this.collapsibleElement = element;
                    break;
                }
            }

            element = element.getParentElement();
        }
    }

    @Override
    protected Object doExecute(DocumentView documentView, String subcode, 
                               int x, int y)
    {
        String oldState = null;

        // The document view is both the top container and the root, and it starts at depth 1.
        if (showLevel >= 1) {
            showLevel(documentView, showLevel, documentView, 1);
            documentView.refresh();
        } else {
            CollapsibleGadget gadget = 
                (CollapsibleGadget) collapsibleGadget;

            boolean refresh = true;
            boolean collapsed = false;

            switch (op) {
            case STATE:
                refresh = false;
                collapsed = gadget.isCollapsed();
                break;

            case TOGGLE:
                // collapsed holds the new state after the toggle.
                collapsed = !gadget.isCollapsed();
                gadget.setCollapsed(collapsed);
                break;
                
            // On a container, every collapsible descendant and the gadget itself are set.
            // Otherwise control falls into COLLAPSE and changes only this gadget.
            case COLLAPSE_ALL:
                if (collapsibleGadget instanceof GadgetContainer) {
                    collapsed = true;
                    collapseAll((GadgetContainer) collapsibleGadget, collapsed);
                    break;
                }
                // Not a container: falls through.
                
            case COLLAPSE:
                collapsed = true;
                gadget.setCollapsed(collapsed);
                break;

            case EXPAND_ALL:
                if (collapsibleGadget instanceof GadgetContainer) {
                    collapsed = false;
                    collapseAll((GadgetContainer) collapsibleGadget, collapsed);
                    break;
                }
                // Not a container: falls through.
                
            case EXPAND:
                collapsed = false;
                gadget.setCollapsed(collapsed);
                break;
            }
            
            // Only STATE skips this step, so it only reads the gadget and changes neither the view
            // nor the selection.
            if (refresh) {
                MarkManager markManager = documentView.getMarkManager();

                // The gadget refresh and the selection changes run between beginMark and endMark.
                markManager.beginMark();

                collapsibleGadget.refresh();

                // Select the collapsible element and put the caret inside it.
                markManager.remove("MARK");
                // Removing MARK and SELECTED2 leaves one selected node, the collapsible element.
                markManager.remove("SELECTED2");
                markManager.set("SELECTED", collapsibleElement);

                documentView.moveDotInto(collapsibleElement);
                markManager.endMark();
            }

            // The target is cleared, so a new prepare() is needed before the next execution.
            collapsibleElement = null;
            collapsibleGadget = null;
            
            // The state after the operation, or the current state for STATE.
            oldState = collapsed ? "collapsed" : "expanded";
        }

        return oldState;
    }

    //-----------------------------------------------------------------
    // Interface GadgetList.  Used by findCollapsibleGadget().
    //-----------------------------------------------------------------

    public void appendGadget(Gadget gadget)
    {
        // The first collapsible gadget found wins; later gadgets reported in the same walk are
        // ignored.
        if (collapsibleGadget != null) {
            return;
        }

        if (gadget instanceof CollapsibleGadget) {
            collapsibleGadget = gadget;
        } else if (gadget instanceof GadgetContainer) {
            // A container may hold the collapsible gadget deeper down; it is searched among parts
            // of elementView only.
            Gadget g = findCollapsibleGadget((GadgetContainer) gadget);

            if (g != null) {
                collapsibleGadget = g;
            }
        }
    }

    /**
     * Depth-first search. It considers and descends only into children that are NodeViewParts of
     * elementView, and returns the first CollapsibleGadget, or null.
     */
    private Gadget findCollapsibleGadget(GadgetContainer gadget)
    {
        Gadget[] children = gadget.getChildren();
        
        for (int i = 0; i < children.length; ++i) {
            Gadget child = children[i];
            
            if (child instanceof NodeViewPart) {
                NodeViewPart part = (NodeViewPart) child;

                if (part.getView() == elementView) {
                    if (child instanceof CollapsibleGadget) {
                        return child;
                    } else if (child instanceof GadgetContainer) {
                        Gadget g = findCollapsibleGadget((GadgetContainer) child);

                        if (g != null) {
                            return g;
                        }
                    }
                }
            }
        }
        
        return null;
    }

    public void appendGadgets(Gadget[] gadgets, int offset, int length)
    {
        // Reports gadgets[offset] through gadgets[offset+length-1].
        int end = offset+length;
        
        for (int i = offset; i < end; ++i) {
            appendGadget(gadgets[i]);
        }
    }

    //-----------------------------------------------------------------

    /**
     * Collapse or expand all descendant gadgets of specified gadget.
     */
    public static final void collapseAll(GadgetContainer gadget, 
                                         boolean collapse)
    {
        // Post-order walk: descendants are set before the gadget itself. Gadgets whose
        // isCollapsible() is false are left unchanged.
        Gadget[] children = gadget.getChildren();

        for (Gadget child : children) {
            if (child instanceof GadgetContainer) {
                collapseAll((GadgetContainer) child, collapse);
            }
        }

        if (gadget instanceof CollapsibleGadget) {
            CollapsibleGadget collapsible = (CollapsibleGadget) gadget;

            if (collapsible.isCollapsible()) {
                collapsible.setCollapsed(collapse);
            }
        }
    }

    /**
     * Collapses the collapsible gadgets found deeper than the specified
     * level and expands the others.
     */
    public static final void showLevel(GadgetContainer gadget, int level, 
                                       RootGadget root, int depth)
    {
        // Depth rises only below the root and below collapsible gadgets, because plain containers
        // pass it on unchanged. From the root at depth 1, a top collapsible gadget gets depth 2:
        // with level 1 it collapses (2 > 1), and with level 2 it stays expanded while its
        // collapsible children, at depth 3, collapse.
        int childDepth = depth;
        boolean visible = gadget instanceof CollapsibleGadget;

        if (visible || gadget == root) {
            ++childDepth;
        }

        Gadget[] children = gadget.getChildren();

        for (Gadget child : children) {
            if (child instanceof GadgetContainer) {
                showLevel((GadgetContainer) child, level, root, childDepth);
            }
        }

        if (visible) {
            CollapsibleGadget collapsible = (CollapsibleGadget) gadget;

            if (collapsible.isCollapsible()) {
                collapsible.setCollapsed(depth > level);
            }
        }
    }
}
