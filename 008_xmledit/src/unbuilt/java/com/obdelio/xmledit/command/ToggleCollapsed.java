/*
 * Implements the command that collapses or expands the display of the element nearest the
 * selection or caret. prepareCommand finds a starting element from the selected node, or from the
 * caret when no text range is set. It then walks up through that element's ancestors. At each
 * ancestor it asks the element's view to report its gadgets back through appendGadget, and it
 * stops at the first collapsible one. It also parses up to two operation words from arg.
 * executeCommand applies those operations in order, refreshes the gadget, selects the element, and
 * clears the state that prepareCommand filled in, so the two calls must come in that order.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.CollapsibleGadget;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.GadgetList;
import com.obdelio.xmledit.view.NodeViewPart;

/**
 * Implements command <b>toggleCollapsed</b>.

 * <div class="command-summary">
 *   <span class="command-id">toggleCollapsed</span> |
 *   <table class="command-table">
 *     <tr>
 *       <td class="command-pname"><span class="command-pname-terminal">arg</span></td>
 *       <td class="command-presentation">
 *         A list of at most two of the following words, each one
 *         followed by a single separator character.<br/>
 *         &nbsp;&nbsp;&nbsp;&nbsp;&bull;&nbsp;toggle - expand if collapsed, collapse if expanded.<br/>
 *         &nbsp;&nbsp;&nbsp;&nbsp;&bull;&nbsp;expand - expand.<br/>
 *         &nbsp;&nbsp;&nbsp;&nbsp;&bull;&nbsp;collapse - collapse.<br/>
 *         &nbsp;&nbsp;&nbsp;&nbsp;&bull;&nbsp;expandAll - expand all children.<br/>
 *         &nbsp;&nbsp;&nbsp;&nbsp;&bull;&nbsp;collapseAll - collapse all children.<br/>
 * 
 *         <p>
 *         Default value is "toggle" when <em>arg</em> is omitted.
 *       </td>
 *     </tr>
 *   </table>
 * </div>
 *
 * @navigCommand
 *
 * @see CollapsibleGadget
 */
public class ToggleCollapsed implements Command, GadgetList {
    private Element collapsibleElement; //not null when executing

    private Gadget collapsibleGadget; //not null when executing

    /**
     * Codes for the operations to apply, in order; only the first opCount entries are valid, so at
     * most two operations can be given.
     */
    private int[] ops = new int[2];
    private int opCount;

    /**
     * Holds a value only while getGadgets runs in prepareCommand; findCollapsibleGadget reads it
     * to keep only parts that belong to this element's view.
     */
    private ElementView elementView;

    /**
     * Constructor.
     */
    public ToggleCollapsed() {
    }

    //--------------------------------------------------------------------
    // Command
    //--------------------------------------------------------------------

    /**
     * From interface {@link Command}.
     */
    public boolean prepareCommand(Gadget gadget, String arg,
                                  int numericArg, int mouseLocation) {
        // Reset first, because appendGadget ignores every gadget once collapsibleGadget is set,
        // and a failed prepare must not leave a gadget from an earlier call.
        collapsibleElement = null;
        collapsibleGadget = null;
        opCount = 0;

        DocumentView view = (DocumentView) gadget;
        MarkManager markManager = view.getMarkManager();
        if (markManager == null)
            return false;
	
        Element element;
        NodeMark nodeMark = markManager.getSelected();
        if (nodeMark != null) {
            Node node = nodeMark.getNode();
            NodeMark nodeMark2 = markManager.getSelected2();
            // When two different nodes are selected, the search starts from the parent element of
            // the first one.
            if (nodeMark2 != null && nodeMark2.getNode() != node) {
                node = node.getParentElement();
            }

            if (node instanceof Element) {
                element = (Element) node;
            } else {
                // A selected node that is not an element, such as text, starts the search from its
                // parent element.
                element = (node == null) ? null : node.getParentElement();
            }
        } else {
            TextLocation dot = markManager.getDot();
            if (dot == null)
                return false;

            TextLocation mark = markManager.getMark();
            // A caret with a non-empty text range (mark at a different node or offset than dot)
            // makes the command unavailable.
            if (mark != null && 
                (mark.getTextNode() != dot.getTextNode() ||
                 mark.getOffset() != dot.getOffset())) {

                return false;
            }

            element = dot.getTextNode().getParentElement();
        }

        // Each view stores its per-element data in the document under this index, which maps an
        // element to its ElementView.
        int docListenerIndex =
            view.getDocument().documentListenerIndex(view);

        while (element != null) {
            elementView = (ElementView)
                element.getDocumentListenerData(docListenerIndex);

            if (elementView != null) {
                elementView.getGadgets(this, docListenerIndex);
                // The field is cleared right after the callback, so it is non-null only during
                // that search.
                elementView = null;

                if (collapsibleGadget != null) {
                    collapsibleElement = element;
                    break;
                }
            }

            element = element.getParentElement();
        }

        if (collapsibleGadget == null)
            return false;
        // When the nearest collapsible gadget cannot collapse right now, the command fails instead
        // of trying higher ancestors.
        if (!((CollapsibleGadget) collapsibleGadget).isCollapsible())
            return false;

        if (arg != null) {
            // Each word is followed by one separator character.
            int pos = 0;
            int len = arg.length();
            while (pos < len) {
                if (opCount == ops.length)
                    return false;

                // Longer words are tested first, because "collapse" would also match the start of
                // "collapseAll". Tracing "collapseAll expand" gives COLLAPSE_ALL, then pos 12,
                // then EXPAND, then pos 19, which ends the loop. A final word without a trailing
                // separator also ends it, because pos passes len.
                if (arg.indexOf("collapseAll", pos) == pos) {
                    ops[opCount++] = COLLAPSE_ALL;
                    pos += "collapseAll".length() + 1;
                } else if (arg.indexOf("collapse", pos) == pos) {
                    ops[opCount++] = COLLAPSE;
                    pos += "collapse".length() + 1;
                } else if (arg.indexOf("expandAll", pos) == pos) {
                    ops[opCount++] = EXPAND_ALL;
                    pos += "expandAll".length() + 1;
                } else if (arg.indexOf("expand", pos) == pos) {
                    ops[opCount++] = EXPAND;
                    pos += "expand".length() + 1;
                } else if (arg.indexOf("toggle", pos) == pos) {
                    ops[opCount++] = TOGGLE;
                    pos += "toggle".length() + 1;
                } else {
                    return false;
                }
            }
        } else {
            ops[opCount++] = TOGGLE;
        }

        // An empty arg runs no loop pass and leaves opCount at 0, so the command is refused.
        return (opCount > 0);
    }

    /**
     * Operation codes stored in ops by prepareCommand and dispatched in executeCommand.
     */
    private static final int TOGGLE = 0;
    private static final int COLLAPSE = 1;
    private static final int EXPAND = 2;
    private static final int COLLAPSE_ALL = 3;
    private static final int EXPAND_ALL = 4;
    
    /**
     * From interface {@link Command}.
     *
     * @return null.
     */
    public Object executeCommand(Gadget gadget, String arg,
                                 int numericArg, int mouseLocation) {
        // Depends on a successful prepareCommand just before; otherwise collapsibleGadget is null.
        CollapsibleGadget d = ((CollapsibleGadget) collapsibleGadget);

        for (int i = 0; i < opCount; ++i) {
            switch (ops[i]) {
            case TOGGLE :
                // Toggle reads the current state each time, so "toggle toggle" ends where it
                // began.
                d.setCollapsed(!d.isCollapsed());
                break;

            case COLLAPSE :
                d.setCollapsed(true);
                break;

            case EXPAND :
                d.setCollapsed(false);
                break;

            case COLLAPSE_ALL :
                // A gadget that has no children to visit falls back to setting its own state.
                if (collapsibleGadget instanceof GadgetContainer) {
                    collapseAll((GadgetContainer) collapsibleGadget, true);
                } else {
                    d.setCollapsed(true);
                }
                break;

            case EXPAND_ALL :
                if (collapsibleGadget instanceof GadgetContainer) {
                    collapseAll((GadgetContainer) collapsibleGadget, false);
                } else {
                    d.setCollapsed(false);
                }
                break;
            }
        }

        DocumentView view = (DocumentView) gadget;
        MarkManager markManager = view.getMarkManager();

        // The refresh and mark changes that follow are grouped into one batch that ends at
        // endBatchMarking.
        markManager.beginBatchMarking();

        collapsibleGadget.refresh();

        // Removes any range and second selection, then selects the element whose gadget changed
        // and moves the caret into it.
        markManager.remove("MARK");
        markManager.remove("SELECTED2");
        markManager.set("SELECTED", collapsibleElement);
        view.moveDotInto(collapsibleElement);

        markManager.endBatchMarking();

        // Don't hang on to collapsibleElement.

        collapsibleElement = null;
        // Cleared so that a later executeCommand cannot reuse this state without a new
        // prepareCommand.
        collapsibleGadget = null;
        opCount = 0;

        return null;
    }

    // Sets the collapsed state of every collapsible gadget found in the
    // tree rooted at 'gadgetContainer', the container itself included.
    private static final void collapseAll(GadgetContainer gadgetContainer,
                                          boolean collapsed) {
        // Depth first: descendants are set before their container, and only containers that report
        // isCollapsible are changed.
        Gadget[] children = gadgetContainer.getChildren();
        for (int i = 0; i < children.length; ++i) {
            if (children[i] instanceof GadgetContainer) {
                collapseAll((GadgetContainer) children[i], collapsed);
            }
        }

        if (gadgetContainer instanceof CollapsibleGadget) {
            CollapsibleGadget ggct = (CollapsibleGadget) gadgetContainer;
            if (ggct.isCollapsible()) {
                ggct.setCollapsed(collapsed);
            }
        }
    }

    //--------------------------------------------------------------------
    // GadgetList
    //--------------------------------------------------------------------

    /**
     * From interface {@link GadgetList}.
     */
    public void appendGadgets(Gadget[] gadgets, int offset, int length) {
        // Visits gadgets[offset] through gadgets[offset + length - 1].
        int len = offset + length;
        for (int i = offset; i < len; ++i) {
            appendGadget(gadgets[i]);
        }
    }

    /**
     * From interface {@link GadgetList}.
     */
    public void appendGadget(Gadget gadget) {
        // The first gadget that yields a match is kept, and later reports are ignored.
        if (collapsibleGadget != null)
            return;

        if (gadget instanceof CollapsibleGadget) {
            collapsibleGadget = gadget;
        } else if (gadget instanceof GadgetContainer) {
            Gadget g = findCollapsibleGadget((GadgetContainer) gadget);
            if (g != null) {
                collapsibleGadget = g;
            }
        }
    }

    /**
     * Searches the children in order, descending only into parts whose view is the current
     * elementView, so gadgets from other views are skipped. Returns the first collapsible match,
     * or null.
     */
    private Gadget findCollapsibleGadget(GadgetContainer gadgetContainer) {
        Gadget[] children = gadgetContainer.getChildren();
        for (int i = 0; i < children.length; ++i) {
            Gadget component = children[i];

            if (component instanceof NodeViewPart) {
                if (((NodeViewPart) component).getView() == elementView) {
                    if (component instanceof CollapsibleGadget) {
                        return component;
                    }

                    if (component instanceof GadgetContainer) {
                        Gadget g = findCollapsibleGadget((GadgetContainer) component);
                        if (g != null)
                            return g;
                    }
                }
            }

        }

        return null;
    }
}
