/*
 * Finds the collapsible gadget of the element nearest the selection or caret and collapses,
 * expands, toggles or reports it. prepare picks a starting element from the selected node marks or
 * from a caret with no extent, then walks up its ancestors. It asks each ancestor's element view
 * for its gadgets, which arrive through the GadgetList callbacks, and parses the argument into at
 * most two ops. doExecute applies those ops in order, refreshes the gadget and selects the
 * element, then clears the state prepare built. The returned string gives the collapsed state left
 * by the last op.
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
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeViewPart;

public final class ToggleCollapsed extends RecordableCommand
    implements GadgetList
{
    /**
     * Operations named in the argument; STATE only reads the collapsed state and changes nothing.
     */
    private static enum Op {
        TOGGLE,
        COLLAPSE,
        EXPAND,
        COLLAPSE_ALL,
        EXPAND_ALL,
        STATE
    }

    /**
     * Capacity of two: prepare fails when the argument still has text after two keywords.
     */
    private Op[] ops = new Op[2];
    /**
     * Number of valid entries in ops; cleanUp resets it without clearing the array.
     */
    private int opCount;

    /**
     * Element whose view supplied collapsibleGadget; doExecute makes it the selection.
     */
    private Element collapsibleElement;
    // View whose gadgets are being searched by findCollapsibleGadget.
    private ElementView elementView;
    /**
     * First collapsible gadget reported through appendGadget; once set, appendGadget ignores every
     * later gadget.
     */
    private Gadget collapsibleGadget;

    public ToggleCollapsed()
    {
    }

    public boolean prepare(DocumentView view, String argument,
        int repeatCount, int flags)
    {
        // Clears results of an earlier prepare so the ancestor search below starts empty.
        cleanUp();

        MarkManager markManager = view.getMarkManager();
        if (markManager == null) {
            return false;
        }

        NodeMark nodeMark = null;
        Element candidate = null;
        Node node;

        nodeMark = markManager.getSelected();
        if (nodeMark != null) {
            node = nodeMark.getNode();

            // A second selected mark on a different node means several nodes are selected, so the
            // search starts one level up from the first node.
            NodeMark nodeMark2 = markManager.getSelected2();
            if (nodeMark2 != null && nodeMark2.getNode() != node) {
                node = node.getParentElement();
            }

            // A non-element node such as text starts the search at its parent element.
            if (node instanceof Element) {
                candidate = (Element) node;
            } else if (node != null) {
                candidate = node.getParentElement();
            }
        } else {
            TextLocation dot = markManager.getDot();
            if (dot == null) {
                return false;
            }

            // A mark at a different position from the dot means a text range is selected, and the
            // command does not apply.
            TextLocation mark = markManager.getMark();
            if (mark != null) {
                if (mark.getTextNode() != dot.getTextNode() ||
                    mark.getOffset() != dot.getOffset()
                ) {
                    return false;
                }
            }

            candidate = dot.getTextNode().getParentElement();
        }

        // Index of this view among the document's listeners, used as the key for each element's
        // per-view data.
        int listenerID = view.getDocument().indexOfDocumentListener(
            view, true);

        // Find the innermost ancestor element having a collapsible gadget.

        while (candidate != null) {
            // Kept in a field while getGadgets runs so findCollapsibleGadget can keep only parts
            // of this view.
            elementView = 
                (ElementView) candidate.getDocumentListenerData(listenerID);

            if (elementView != null) {
                // Gadgets are passed back through appendGadget().
                elementView.getGadgets(this, listenerID);
                elementView = null;

                // Stops at the innermost ancestor whose view yields a collapsible gadget.
                if (collapsibleGadget != null) {
                    collapsibleElement = candidate;
                    break;
                }
            }

            candidate = candidate.getParentElement();
        }

        if (collapsibleGadget == null) {
            return false;
        }

        CollapsibleGadget gadget = (CollapsibleGadget) collapsibleGadget;
        // A gadget that reports it cannot collapse makes prepare fail; outer ancestors are not
        // tried.
        if (!gadget.isCollapsible()) {
            return false;
        }

        // Build op sequence. Each keyword is followed by one separator
        // character.

        if (argument == null) {
            // With no argument the command is a single toggle.
            ops[opCount++] = Op.TOGGLE;
        } else {
            int pos = 0;
            int n = argument.length();

            while (pos < n) {
                if (opCount == ops.length) {
                    return false;
                }

                // "collapseAll" is tested before "collapse" because the shorter word is its
                // prefix, and likewise for expandAll. The character after each keyword is skipped,
                // whatever it is. Example "collapseAll expand" (length 18): COLLAPSE_ALL, pos 12;
                // EXPAND, pos 19; the loop ends.
                if (argument.indexOf("collapseAll", pos) == pos) {
                    ops[opCount++] = Op.COLLAPSE_ALL;
                    pos += "collapseAll".length() + 1;
                } else if (argument.indexOf("collapse", pos) == pos) {
                    ops[opCount++] = Op.COLLAPSE;
                    pos += "collapse".length() + 1;
                } else if (argument.indexOf("expandAll", pos) == pos) {
                    ops[opCount++] = Op.EXPAND_ALL;
                    pos += "expandAll".length() + 1;
                } else if (argument.indexOf("expand", pos) == pos) {
                    ops[opCount++] = Op.EXPAND;
                    pos += "expand".length() + 1;
                } else if (argument.indexOf("toggle", pos) == pos) {
                    ops[opCount++] = Op.TOGGLE;
                    pos += "toggle".length() + 1;
                } else if (argument.indexOf("state", pos) == pos) {
                    ops[opCount++] = Op.STATE;
                    pos += "state".length() + 1;
                } else {
                    // Junk.
                    return false;
                }
            }
        }

        // An empty argument yields no ops, so prepare fails.
        return opCount > 0;
    }

    private void cleanUp()
    {
        collapsibleElement = null;
        collapsibleGadget = null;
        opCount = 0;
    }

    protected Object doExecute(DocumentView view, String argument,
        int repeatCount, int flags)
    {
        // Relies on prepare having stored a CollapsibleGadget.
        CollapsibleGadget gadget = (CollapsibleGadget) collapsibleGadget;
        int opsDone = 0;
        boolean retval = false;

        // retval holds the state left by the last op; an op overrides what earlier ones set.
        for (int k = 0; k < opCount; ++k) {
            switch (ops[k]) {
                case TOGGLE:
                    retval = !gadget.isCollapsed();
                    gadget.setCollapsed(retval);
                    ++opsDone;
                    break;

                // When the gadget is not a container, COLLAPSE_ALL falls through to COLLAPSE and
                // changes only the gadget itself; EXPAND_ALL falls through to EXPAND the same way.
                case COLLAPSE_ALL:
                    if (collapsibleGadget instanceof GadgetContainer) {
                        retval = true;
                        collapseAll((GadgetContainer) collapsibleGadget,
                            retval);
                        ++opsDone;
                        break;
                    }

                case COLLAPSE:
                    retval = true;
                    gadget.setCollapsed(retval);
                    ++opsDone;
                    break;


                case EXPAND_ALL:
                    if (collapsibleGadget instanceof GadgetContainer) {
                        retval = false;
                        collapseAll((GadgetContainer) collapsibleGadget,
                            retval);
                        ++opsDone;
                        break;
                    }

                case EXPAND:
                    retval = false;
                    gadget.setCollapsed(retval);
                    ++opsDone;
                    break;

                // STATE does not count in opsDone, so a "state" argument alone neither refreshes
                // nor moves the selection.
                case STATE:
                    retval = gadget.isCollapsed();
                    break;
            }
        }

        if (opsDone > 0) {
            MarkManager markManager = view.getMarkManager();
            // Between beginMark and endMark, the text range and second selection are dropped, the
            // element becomes the selection and the caret moves into it.
            markManager.beginMark();

            collapsibleGadget.refresh();
            markManager.remove("MARK");
            markManager.remove("SELECTED2");
            markManager.set("SELECTED", collapsibleElement);

            view.moveDotInto(collapsibleElement);
            markManager.endMark();
        }

        // Clears the state from prepare so the next run cannot reuse it.
        cleanUp();

        return (retval) ? "collapsed" : "expanded";
    }

    // ---------------------------------------------------------------------
    // Private
    // ---------------------------------------------------------------------

    private static void collapseAll(GadgetContainer gadgetContainer,
        boolean yes)
    {
        // Descendants are handled first, then the container itself; only gadgets that report
        // themselves collapsible are changed.
        Gadget[] children = gadgetContainer.getChildren();
        for (int i = 0; i < children.length; ++i) {
            if (children[i] instanceof GadgetContainer) {
                collapseAll((GadgetContainer) children[i], yes);
            }
        }

        if (gadgetContainer instanceof CollapsibleGadget) {
            CollapsibleGadget gadget = (CollapsibleGadget) gadgetContainer;
            if (gadget.isCollapsible()) {
                gadget.setCollapsed(yes);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Implementation of GadgetList
    // ---------------------------------------------------------------------

    public void appendGadget(Gadget gadget)
    {
        // Only the first gadget that is collapsible, or holds a collapsible part of this view, is
        // kept.
        if (collapsibleGadget == null) {
            if (gadget instanceof CollapsibleGadget) {
                collapsibleGadget = gadget;
            } else if (gadget instanceof GadgetContainer) {
                Gadget g = findCollapsibleGadget((GadgetContainer) gadget);
                if (g != null) {
                    collapsibleGadget = g;
                }
            }
        }
    }

    public void appendGadgets(Gadget[] gadgets, int ofs, int len)
    {
        // Visits gadgets[ofs] up to gadgets[ofs+len-1].
        for (int k = ofs, end = ofs+len; k < end; ++k) {
            appendGadget(gadgets[k]);
        }
    }

    /**
     * Depth-first search over children that are parts of elementView; children of other views are
     * skipped with their whole subtrees. Returns the first collapsible match, or null.
     */
    private Gadget findCollapsibleGadget(GadgetContainer gadgetContainer)
    {
        Gadget[] children = gadgetContainer.getChildren();
        for (int i = 0; i < children.length; ++i) {
            Gadget gadget = children[i];

            if (gadget instanceof NodeViewPart &&
                ((NodeViewPart) gadget).getView() == elementView
            ) {
                if (gadget instanceof CollapsibleGadget) {
                    return gadget;
                } else if (gadget instanceof GadgetContainer) {
                    gadget = findCollapsibleGadget(
                        (GadgetContainer) gadget);
                    if (gadget != null) {
                        return gadget;
                    }
                }
            }
        }

        return null;
    }
}
