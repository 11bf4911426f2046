/*
 * Handles string data dropped on a document view. Data that does not start with an XML declaration
 * is first offered to the open command. Otherwise up to three destinations are located around the
 * dropped-on point: inside the picked text node, after the dropped-on element or an ancestor, or
 * before one. A popup menu then offers to copy there, and also to move there when the data equals
 * the current selection of the same document. All menu items share one anonymous command that
 * calls drop. For text selections, the nested Selection class turns the selection ends and
 * destinations into linear document positions, so a destination inside the selection can be
 * refused.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xmledit.cmd.RecordMacro;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.cmd.edit.Copy;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.edit.EditUtil;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.gadget.AppEvent;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.MenuItemSpec;
import com.obdelio.xmledit.gadget.MenuSpec;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.helper.Fail;

import java.net.URL;
import java.util.EventObject;

/**
 * doExecute returns null both when the menu was shown and when the open command handled the data.
 * It returns EXECUTION_FAILED only when no element lies under the drop point.
 */
public final class Drop
    extends RecordableCommand
    implements RecordMacro.Abort
{
    /**
     * Menu used when the dropped data is not the current selection: three copy items, a separator
     * (the empty MenuItemSpec) and cancel. getMenuSpec overwrites each item's command and label on
     * every drop, so these same item objects are reused across drops. The last constructor
     * argument is the id that getMenuSpec later compares against spec.parameter.
     */
    private final MenuSpec copyMenuSpec = new MenuSpec(null, new MenuItemSpec[] {
        new MenuItemSpec(Msg.msg("copyBefore", "???"), null, null, null, null, "copyBefore"),
        new MenuItemSpec(Msg.msg("copyInto", "???"), null, null, null, null, "copyInto"),
        new MenuItemSpec(Msg.msg("copyAfter", "???"), null, null, null, null, "copyAfter"),
        new MenuItemSpec(),
        new MenuItemSpec(Msg.msg("cancel"), null, null, null, null, "cancel"),
    });

    /**
     * Menu used when the dropped data is the current selection. It adds the three move items,
     * which prepareCommand enables only when the matching canMove flag was computed true.
     */
    private final MenuSpec copyMoveMenuSpec = new MenuSpec(null, new MenuItemSpec[] {
        new MenuItemSpec(Msg.msg("copyBefore", "???"), null, null, null, null, "copyBefore"),
        new MenuItemSpec(Msg.msg("copyInto", "???"), null, null, null, null, "copyInto"),
        new MenuItemSpec(Msg.msg("copyAfter", "???"), null, null, null, null, "copyAfter"),
        new MenuItemSpec(),
        new MenuItemSpec(Msg.msg("moveBefore", "???"), null, null, null, null, "moveBefore"),
        new MenuItemSpec(Msg.msg("moveInto", "???"), null, null, null, null, "moveInto"),
        new MenuItemSpec(Msg.msg("moveAfter", "???"), null, null, null, null, "moveAfter"),
        new MenuItemSpec(),
        new MenuItemSpec(Msg.msg("cancel"), null, null, null, null, "cancel"),
    });

    /**
     * Used only to serialize the current selection, so droppingCurrentSelection can compare it
     * with the dropped string.
     */
    private final Copy copyCmd = new Copy();

    public Drop()
    {}

    /**
     * Enables the command only when the view has a document, the data is non-empty and both
     * coordinates are non-negative; for example x = -1 gives false.
     */
    public boolean prepare(DocumentView view, String data, int x, int y)
    {
        return (view.getDocument() != null &&
                data != null && data.length() > 0 &&
                x >= 0 && y >= 0);
    }

    /**
     * Once resolved to Fail because no command was found, it stays Fail for the life of this
     * object and the lookup is not retried.
     */
    private Command openCmd; // lazily resolved; Fail when no open command

    /**
     * The data is always interpreted at the (x, y) view point. The three destinations are computed
     * once here and captured by the menu command, which runs later when the user picks an item.
     */
    protected Object doExecute(DocumentView view, String data, int x, int y)
    {
        // Only data beginning exactly with "<?xml " skips the open attempt. For other data, if the
        // open command's prepareCommand refuses, execution falls through and the data is treated
        // as content to paste.
        if (!data.startsWith("<?xml ")) {
            if (openDroppedURL(view, data, x, y)) {
                return null;
            }
        }

        // Any non-element node under the point is replaced by its parent element. After this step,
        // node is either an Element or null, which makes the cast below hold.
        Node node = view.viewToModel(x, y);

        if (node != null && node.getType() != Node.Type.ELEMENT) {
            node = node.getParentElement();
        }
        if (node == null) {
            return EXECUTION_FAILED;
        }

        Element nodeOrAncestor = (Element) node;
        
        ElementEditor elementEditor = view.getElementEditor();

        // We have 3 kinds of "destination".
        // (1) An insertion point inside a text node 
        //     (=text insertion point).
        // (2) A position after the dropped-on element or one of its
        //     ancestors (=selection insertion point). 
        // (3) A position before the dropped-on element or one of its
        //     ancestors (=node insertion point).
        Element textParent = null;
        // Stays null unless the element editor accepts pasting the data at the picked text offset.
        TextOffset textInsertionPoint = null;

        TextOffset textOffset = new TextOffset();
        // editElement is called before canPaste because canPaste is asked of the element currently
        // being edited. The same pairing recurs in both ancestor loops below.
        if (view.pickText(x, y, textOffset)) {
            Element textOwner = textOffset.text.getParentElement();
            if (textOwner != null) {
                elementEditor.editElement(textOwner);
                if (elementEditor.canPaste(textOffset.text, 
                                           textOffset.offset, data)) {
                    textParent = textOwner;
                    textInsertionPoint = textOffset;
                }
            }
        }

        // Find first ancestor for whom selection insertion point is
        // enabled.

        Element selectionParent = null;
        Node selectionInsertionPoint = null;

        // Tries inserting after the dropped-on element, then after each ancestor in turn, stopping
        // at the first accepted spot. A null next sibling means appending at the end of the
        // parent. The loop stops when the parent is null, so the root element never gets a sibling
        // destination. For example, dropping on b in <root><a><b/></a></root> first tests after b
        // inside a, then after a inside root.
        Node ancestor = nodeOrAncestor;
        while (ancestor != null) {
            Element parent = ancestor.getParentElement();
            if (parent == null) { // parent== document (or root elem)
                break;
            }

            elementEditor.editElement(parent);
            Node point = ancestor.getNextSibling();
            if (elementEditor.canPaste(point, data)) {
                selectionParent = parent;
                selectionInsertionPoint = point;
                break;
            }
            
            ancestor = parent;
        }

        // Find first ancestor (!) for whom node insertion point is enabled.

        Element nodeParent = null;
        Element nodeInsertionPoint = null;

        // Same upward walk, but the insertion point is the ancestor itself, so data would be
        // placed before it.
        ancestor = nodeOrAncestor;
        while (ancestor != null) {
            Element parent = ancestor.getParentElement();
            if (parent == null) { // parent== document (or root elem)
                break;
            }

            elementEditor.editElement(parent);
            if (elementEditor.canPaste(ancestor, data)) {
                nodeParent = parent;
                nodeInsertionPoint = (Element) ancestor;
                break;
            }

            ancestor = parent;
        }

        // ------------
        
        MenuSpec menuSpec = getMenuSpec(view, data, 
                                        textParent, textInsertionPoint, 
                                        selectionParent, selectionInsertionPoint, 
                                        nodeParent, nodeInsertionPoint);
        // Nothing is edited here. The edit happens only if the user picks a menu item, through the
        // command built in getMenuSpec.
        view.showMenu(menuSpec, x, y);

        return null;
    }

    /**
     * Returns true only when the open command both accepts and runs the data, so the caller stops
     * before any paste handling.
     */
    private boolean openDroppedURL(DocumentView view,
                                   String data, int x, int y)
    {
        if (openCmd == null) {
            openCmd = Commands.getCommand("XXE.open");
            if (openCmd == null) {
                openCmd = Fail.INSTANCE;
            }
        }
        if (openCmd.prepareCommand(view, data, x, y)) {
            openCmd.executeCommand(view, data, x, y);
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null parent argument means that destination does not exist. A null selectionInsertionPoint
     * with a non-null selectionParent means appending after the parent's last child.
     */
    private MenuSpec getMenuSpec(DocumentView docView,
                                 final String data,
                                 final Element textParent,
                                 final TextOffset textInsertionPoint,
                                 final Element selectionParent,
                                 final Node selectionInsertionPoint,
                                 final Element nodeParent,
                                 final Node nodeInsertionPoint)
    {
        final boolean canMoveIntoText;
        final boolean canMoveAfterSelection;
        final boolean canMoveBeforeNode;

        MenuSpec menuSpec;

        // Move is offered only for a drop of this document's own current selection. Otherwise all
        // move flags stay false and the copy-only menu is used.
        if (!droppingCurrentSelection(docView, data)) {
            menuSpec = copyMenuSpec;

            canMoveIntoText = false;
            canMoveAfterSelection = false;
            canMoveBeforeNode = false;
        } else { // data is current selection
            menuSpec = copyMoveMenuSpec;

            boolean canMoveInto = false;
            boolean canMoveAfter = false;
            boolean canMoveBefore = false;

            Selection selection = new Selection();

            // If the current selection cannot be deleted, the move menu is still shown, but every
            // move flag stays false, so prepareCommand disables all move items.
            if (canDeleteSelection(docView, selection)) {
                if (selection.isTextSelection()) {
                    // For a text selection, up to five (node, offset) pairs are searched in one
                    // traversal: mark, dot and each existing destination. Pairs left null are not
                    // searched, and their positions stay -1.
                    Node[] searchedNodes = new Node[POSITION_COUNT];
                    int[] searchedOffsets = new int[POSITION_COUNT];

                    searchedNodes[MARK_POS] = selection.markNode;
                    searchedOffsets[MARK_POS] = selection.markOffset;

                    searchedNodes[DOT_POS] = selection.dotNode;
                    searchedOffsets[DOT_POS] = selection.dotOffset;

                    if (textParent != null) {
                        searchedNodes[INTO_POS] = textInsertionPoint.text;
                        searchedOffsets[INTO_POS] = textInsertionPoint.offset;
                    }

                    if (selectionParent != null) {
                        // Appending at the end is expressed as the position just after the
                        // parent's last child. An empty parent leaves this destination unsearched,
                        // so canMoveAfter sees -1 and allows the move.
                        if (selectionInsertionPoint == null) {
                            Node node = selectionParent.getLastChild();
                            if (node != null) {
                                searchedNodes[AFTER_POS] = node;
                                searchedOffsets[AFTER_POS] = AFTER_NODE;
                            }
                        } else {
                            searchedNodes[AFTER_POS] = selectionInsertionPoint;
                            searchedOffsets[AFTER_POS] = BEFORE_NODE;
                        }
                    }

                    if (nodeParent != null && nodeInsertionPoint != null) {
                        searchedNodes[BEFORE_POS] = nodeInsertionPoint;
                        searchedOffsets[BEFORE_POS] = BEFORE_NODE;
                    }

                    selection.computePositions(docView.getDocument(), 
                                               searchedNodes, searchedOffsets);
                }

                if (textParent != null) {
                    canMoveInto = canMoveInto(selection, textParent, textInsertionPoint);
                }

                if (selectionParent != null) {
                    canMoveAfter = canMoveAfter(selection, selectionParent, selectionInsertionPoint);
                }

                if (nodeParent != null) {
                    canMoveBefore = canMoveBefore(selection, nodeParent, nodeInsertionPoint);
                }
            }

            canMoveIntoText = canMoveInto;
            canMoveAfterSelection = canMoveAfter;
            canMoveBeforeNode = canMoveBefore;
        }
        
        // Captures the final locals, so it acts on the destinations computed for this drop only.
        // prepareCommand enables a copy item whenever its destination exists; a move item also
        // needs its flag. Any other id, such as cancel, is enabled, and executeCommand does
        // nothing for it.
        Command command = new Command() {
                public boolean prepareCommand(Gadget gadget, String menuItemId, 
                                              int x, int y) 
                {
                    if ("copyInto".equals(menuItemId)) {
                        return textParent != null;
                    } else if ("copyAfter".equals(menuItemId)) {
                        return selectionParent != null;
                    } else if ("copyBefore".equals(menuItemId)) {
                        return nodeParent != null;
                    } else if ("moveInto".equals(menuItemId)) {
                        return textParent != null && canMoveIntoText;
                    } else if ("moveAfter".equals(menuItemId)) {
                        return selectionParent != null && canMoveAfterSelection;
                    } else if ("moveBefore".equals(menuItemId)) {
                        return nodeParent != null && canMoveBeforeNode;                        
                    } else {
                        return true;
                    }
                }

                public Object executeCommand(Gadget gadget, String menuItemId, 
                                             int x, int y)
                {
                    if ("copyInto".equals(menuItemId)) {
                        drop(docView, data, textParent, textInsertionPoint, 
                             null, false);
                    } else if ("copyAfter".equals(menuItemId)) {
                        drop(docView, data, selectionParent, null, 
                             selectionInsertionPoint, false);
                    } else if ("copyBefore".equals(menuItemId)) {
                        drop(docView, data, nodeParent, null, 
                             nodeInsertionPoint, false);
                    } else if ("moveInto".equals(menuItemId)) {
                        drop(docView, data, textParent, textInsertionPoint, 
                             null, true);
                    } else if ("moveAfter".equals(menuItemId)) {
                        drop(docView, data, selectionParent, null, 
                             selectionInsertionPoint, true);
                    } else if ("moveBefore".equals(menuItemId)) {
                        drop(docView, data, nodeParent, null, 
                             nodeInsertionPoint, true);
                    }
                    return null;
                }
            };

        // Each label is rebuilt from its message key and a description of the node next to the
        // destination. An absent destination gives an empty description.
        for (MenuItemSpec spec : menuSpec.items) {
            spec.command = command;

            if ("copyInto".equals(spec.parameter)) {
                spec.label = Msg.msg("copyInto", whereInto(textParent, textInsertionPoint));
            } else if ("copyAfter".equals(spec.parameter)) {
                spec.label = Msg.msg("copyAfter", whereAfter(selectionParent, selectionInsertionPoint));
            } else if ("copyBefore".equals(spec.parameter)) {
                spec.label = Msg.msg("copyBefore", whereBefore(nodeParent, nodeInsertionPoint));
            } else if ("moveInto".equals(spec.parameter)) {
                spec.label = Msg.msg("moveInto", whereInto(textParent, textInsertionPoint));
            } else if ("moveAfter".equals(spec.parameter)) {
                spec.label = Msg.msg("moveAfter", whereAfter(selectionParent, selectionInsertionPoint));
            } else if ("moveBefore".equals(spec.parameter)) {
                spec.label = Msg.msg("moveBefore", whereBefore(nodeParent, nodeInsertionPoint));
            }
        }

        return menuSpec;
    }

    //------------------------------------------------------------------------
    // Drag'n drop + copy/paste
    //------------------------------------------------------------------------

    private boolean droppingCurrentSelection(DocumentView docView, String data)
    {
        // Returns true only when three things hold. The last trigger must be an AppEvent named
        // "drop". Its "dragged-selection-in" info must equal this document's source URL in
        // external form. The data must equal the text copyCmd produces for the current selection.
        // A document whose getSourceURL is null therefore always gets the copy-only menu.
        EventObject trigger = docView.getBindingsDelegate().getLastTrigger();
        if (trigger != null && 
            trigger instanceof AppEvent && 
            "drop".equals(((AppEvent)trigger).getName())) {
            
            Object id = ((AppEvent)trigger).getInfo("dragged-selection-in");
            if (id != null) {
                URL docURL = docView.getDocument().getSourceURL();
                if (docURL != null && id.equals(docURL.toExternalForm())) {
                    String currentSelection = copyCmd.copySelection(docView, null);
                    if (data.equals(currentSelection)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * For a node selection, refuses if the target text lies inside a selected node. For a text
     * selection, refuses if the target position lies within [mark, dot], inclusive. For example,
     * with mark 10 and dot 20, positions 10, 15 and 20 are all refused. A position of -1 (not
     * found) is allowed.
     */
    private boolean canMoveInto(Selection selection, Element parent,
                                TextOffset insertionPoint)
    {
        if (selection.isNodeSelection()) {
            if (selection.nodeSelectionContains(insertionPoint.text)) {
                return false;
            }
        } else {
            long pos = selection.positions[INTO_POS];
            if (pos >= 0L && 
                pos >= selection.positions[MARK_POS] && 
                pos <= selection.positions[DOT_POS]) {
                return false;
            }
        }
        return true;
    }

    /**
     * ref is the node the moved data would follow. Moving is refused if ref is inside the
     * selection. It is also refused if ref is directly followed by the first selected node,
     * because that drop would land right before the selection itself.
     */
    private boolean canMoveAfter(Selection selection, Element parent,
                                 Node insertionPoint)
    {
        if (selection.isNodeSelection()) {
            Node ref;
            if (insertionPoint == null) {
                ref = parent.getLastChild();
            } else {
                ref = insertionPoint.getPreviousSibling();
            }
            if (ref != null) {
                if (selection.nodeSelectionContains(ref)) {
                    return false;
                }
                if (ref.getNextSibling() == selection.selectedNode) {
                    return false;
                }
            }
        } else {
            long pos = selection.positions[AFTER_POS];
            if (pos >= 0L && 
                pos >= selection.positions[MARK_POS] && 
                pos <= selection.positions[DOT_POS]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Refused when the node the data would precede is inside the selection, or directly follows
     * the last selected node, which would place the data right after the selection itself.
     */
    private boolean canMoveBefore(Selection selection, Element parent,
                                  Node insertionPoint)
    {
        if (selection.isNodeSelection()) {
            Node ref = insertionPoint;
            if (ref != null) {
                if (selection.nodeSelectionContains(ref)) {
                    return false;
                }
                if (ref.getPreviousSibling() == selection.selectedNode2) {
                    return false;
                }
            }
        } else {
            long pos = selection.positions[BEFORE_POS];
            if (pos >= 0L && 
                pos >= selection.positions[MARK_POS] && 
                pos <= selection.positions[DOT_POS]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Indexes shared by the searchedNodes, searchedOffsets and positions arrays; POSITION_COUNT is
     * their length.
     */
    private static final int MARK_POS = 0;
    private static final int DOT_POS = 1;
    private static final int INTO_POS = 2;
    private static final int AFTER_POS = 3;
    private static final int BEFORE_POS = 4;
    private static final int POSITION_COUNT = 5;

    /**
     * Negative markers that select a node boundary instead of a character offset; real text
     * offsets are 0 or greater.
     */
    private static final int BEFORE_NODE = -1;
    private static final int AFTER_NODE = -2;

    /**
     * Holds either a node range or a text range read from the mark manager. For text ranges,
     * computePositions assigns each searched spot one increasing number in document order, so
     * ranges can be compared as plain longs.
     */
    private static final class Selection 
        implements Traversal.Handler
    {
        public Selection()
        {}

        // empty selection
        //     selectedNode== null && markNode== null && dotNode== null 
        // node selection
        //     selectedNode!= null && selectedNode2!= null
        // text selection
        //     markNode!= null && dotNode!= null 
        //        && markNode/markOffset & dotNode/dotOffset are ordered

        // node selection (or empty selection)
        public Node selectedNode;
        public Node selectedNode2;

        // text selection
        public TextNode markNode;
        public int markOffset;
        public TextNode dotNode;
        public int dotOffset;

        /**
         * Swaps the two ends when checkRange reports them reversed. Afterwards selectedNode
         * precedes selectedNode2, and mark precedes dot. The canMove range tests depend on mark
         * being at or below dot.
         */
        public void normalize()
        {
            if (selectedNode != null) { // node sequence selection
                EditUtil.RangeStatus rangeStatus = 
                    EditUtil.checkRange(selectedNode.getParent(), 
                                        selectedNode, selectedNode2);

                if (rangeStatus == EditUtil.RangeStatus.REVERSED) {
                    Node temp = selectedNode;
                    selectedNode = selectedNode2;
                    selectedNode2 = temp;
                }
            } else if (markNode != null) {
                EditUtil.RangeStatus rangeStatus = 
                    EditUtil.checkRange(markNode, markOffset, dotNode, dotOffset);

                if (rangeStatus == EditUtil.RangeStatus.REVERSED) {
                    TextNode tempNode = markNode;
                    int tempOffset = markOffset;
                    markNode = dotNode;
                    markOffset = dotOffset;
                    dotNode = tempNode;
                    dotOffset = tempOffset;
                }
            }
        }

        public boolean isNodeSelection()
        {
            return selectedNode != null;
        }

        /**
         * Walks siblings from selectedNode up to and including selectedNode2. It returns true as
         * soon as one of them reports isAncestorOf for the node. If the sibling chain ends without
         * reaching selectedNode2, the result is false.
         */
        public boolean nodeSelectionContains(Node node)
        {
            if (selectedNode != null) {
                for (Node ancestor = selectedNode; 
                     ancestor != null; ancestor = ancestor.getNextSibling()) {
                    if (ancestor.isAncestorOf(node)) {
                        return true;
                    } else if (ancestor == selectedNode2) {
                        return false;
                    }
                }

                return false;
            } else {
                return false;
            }
        }

        public boolean isTextSelection()
        {
            return markNode != null;
        }

        /**
         * Clears every position to -1 and counts the non-null searched nodes before traversing
         * from the root element. The passed searchedNodes array is modified: each entry is set to
         * null once found.
         */
        public void computePositions(Document doc, 
                                     Node[] searchedNodes, int[] searchedOffsets)
        {
            this.searchedNodes = searchedNodes;
            this.searchedOffsets = searchedOffsets;
            this.positions = new long[POSITION_COUNT];
            for (int i = 0; i < POSITION_COUNT; ++i) {
                positions[i] = -1L;
            }

            this.remainingSearches = 0;
            for (Node node : searchedNodes) {
                if (node != null) {
                    ++remainingSearches;
                }
            }

            position = 0L;
            Traversal.traverse(doc.getRootElement(), this);
        }

        public Object processText(Text node)
        {
            return processNode(node, null, false);
        }

        public Object processPI(ProcessingInstruction node)
        {
            return processNode(node, null, false);
        }

        public Object processComment(Comment node)
        {
            return processNode(node, null, false);
        }

        public Object enterElement(Element node)
        {
            return processNode(node, node, false);
        }

        public Object leaveElement(Element node)
        {
            return processNode(node, node, true);
        }

        /**
         * Numbering scheme: entering or leaving an element each takes one unit. A text, PI or
         * comment leaf takes its length plus two: one before its first character and one after its
         * last. For example, at position 5, a leaf of length 3 gets pos 6 and newPos 6 + 3 + 1 =
         * 10. Offset 2 maps to 8, BEFORE_NODE to 5 and AFTER_NODE to 10.
         */
        private Object processNode(Node node, Element element, boolean leaving)
        {
            long pos = position;
            int length = -1;

            long newPos;
            if (element == null) {
                // processXXX
                ++pos;
                // processText, processPI and processComment all reach this branch, and each of
                // those nodes is cast to TextNode to read its length.
                length = ((TextNode)node).getTextLength();
                newPos = pos + length + 1L;
            } else {
                // enterElement/leaveElement
                newPos = pos + 1L;
            }

            for (int i = 0; i < POSITION_COUNT; ++i) {
                // Clearing the entry once it is found stops an element that is both entered and
                // left from matching a second time and being counted twice.
                if (searchedNodes[i] == node) {
                    int offset = searchedOffsets[i];

                    switch (offset) {
                    // For elements, this matches on entry, so the position falls just before the
                    // element's start boundary.
                    case BEFORE_NODE:
                        positions[i] = position;
                        --remainingSearches;
                        searchedNodes[i] = null;
                        break;

                    case AFTER_NODE:
                        // For an element, AFTER_NODE waits for leaveElement so the position falls
                        // after its whole content. Entry alone records nothing.
                        if (element == null || leaving) {
                            positions[i] = newPos;
                            --remainingSearches;
                            searchedNodes[i] = null;
                        }
                        break;

                    default:
                        // Character offsets apply only to leaves, and any offset past the end is
                        // clamped to the length. An element paired with a non-negative offset is
                        // never resolved and stays -1.
                        if (element == null) {
                            if (offset > length) {
                                offset = length;
                            }
                            positions[i] = pos + offset;
                            --remainingSearches;
                            searchedNodes[i] = null;
                        }
                        break;
                    }

                    if (remainingSearches == 0) {
                        // found them all! Stop traversal.
                        return positions;
                    }
                }
            }

            // Reached only while searches remain; the counter advances past this node for the next
            // callback.
            position = newPos;
            return null;
        }

        public long[] positions;

        private Node[] searchedNodes;
        private int[] searchedOffsets;
        private int remainingSearches;

        private long position;
    }

    /**
     * Fills selection from the mark manager. A selected node range comes from SELECTED, with
     * SELECTED2 defaulting to the same node. Otherwise a text range comes from mark and dot. The
     * root element, with no parent element, is never deletable. An empty text range, where mark
     * equals dot, gives false.
     */
    private static boolean canDeleteSelection(DocumentView docView,
                                              Selection selection)
    {
        boolean canDelete = false;

        MarkManager markMgr = docView.getMarkManager();

        NodeMark mark = markMgr.getSelected();
        if (mark != null) {
            selection.selectedNode = mark.getNode();
            NodeMark mark2 = markMgr.getSelected2();
            if (mark2 == null) {
                mark2 = mark;
            }
            selection.selectedNode2 = mark2.getNode();

            ElementEditor elementEditor = docView.getElementEditor();

            Element parent = selection.selectedNode.getParentElement();
            if (parent != null) { // not the root element ?
                elementEditor.editElement(parent);
                canDelete =
                    elementEditor.canDelete(selection.selectedNode, 
                                            selection.selectedNode2);
            }
        } else { // selection= (Mark, Dot) sequence
            TextLocation cursor = markMgr.getDot();
            TextLocation mark2 = markMgr.getMark();
            if (cursor != null && mark2 != null) {
                selection.markNode = mark2.getTextNode();
                selection.markOffset = mark2.getOffset();
                selection.dotNode = cursor.getTextNode();
                selection.dotOffset = cursor.getOffset();

                if (selection.markNode != selection.dotNode || 
                    selection.markOffset != selection.dotOffset) {
                    TextEditor textEditor = docView.getTextEditor();
                    canDelete =
                        textEditor.canDelete(selection.markNode, 
                                             selection.markOffset, 
                                             selection.dotNode, 
                                             selection.dotOffset);
                }
            }
        }

        // Normalizing only deletable selections is enough, because the callers read positions only
        // when this returned true.
        if (canDelete) {
            selection.normalize();
        }

        return canDelete;
    }

    /**
     * Describes the into destination: the parent's label when the target is a plain text node,
     * otherwise the label of the text-bearing node itself.
     */
    private static String whereInto(Element parent, TextOffset insertionPoint)
    {
        if (parent != null) {
        	TextNode text = insertionPoint.text;
            return text.getType() == Node.Type.TEXT ?
                parent.getShortLabel() : text.getShortLabel();
        } else {
            return "";
        }
    }

    /**
     * Names the node the data would follow: the previous sibling of the insertion point, or the
     * parent's last child when appending. It is empty when there is no such node.
     */
    private static String whereAfter(Element parent, Node insertionPoint)
    {
        if (parent != null) {
            Node ref;
            if (insertionPoint == null) {
                ref = parent.getLastChild();
            } else {
                ref = insertionPoint.getPreviousSibling();
            }

            return ref != null ? ref.getShortLabel() : "";
        } else {
            return "";
        }
    }

    private static String whereBefore(Element parent, Node insertionPoint)
    {
        if (parent != null) {
            Node ref = insertionPoint;
            return ref != null ? ref.getShortLabel() : "";
        } else {
            return "";
        }
    }

    /**
     * Name of the temporary mark that keeps the dot end of a text selection during a move; it is
     * removed before drop returns.
     */
    private static final String NON_CURSOR_DOT_ID ="DROP_NON_CURSOR_DOT";

    /**
     * Runs inside one mark batch and one document edit, so the paste and the deletion form a
     * single undoable step labelled by describeUndo. The paste happens before the deletion, so the
     * destinations, computed on the unchanged document, are still used as they were found.
     * insertionPoint selects a text paste; otherwise refNode is the node to paste before, with
     * null meaning at the end.
     */
    private void drop(DocumentView docView, String data, 
                      Element insertionParent, TextOffset insertionPoint, Node refNode, 
                      boolean deleteSelection)
    {
        MarkManager markMgr = docView.getMarkManager();
        markMgr.beginMark();

        Document doc = docView.getDocument();
        doc.beginEdit();

        // Must run before the paste: the dot end of a text selection is saved as a named mark, and
        // deleteSelection reads it back afterwards instead of the dot.
        if (deleteSelection) {
            prepareDeleteSelection(docView, markMgr);
        }

        Node insertedNode = null;

        ElementEditor elementEditor = docView.getElementEditor();
        elementEditor.editElement(insertionParent);
        Node[] insertedNodes;
        if (insertionPoint != null) {
            // text insertion point
            insertedNodes = elementEditor.paste(insertionPoint.text, insertionPoint.offset, data);
        } else {
            // selection or node insertion point
            insertedNodes = elementEditor.paste(refNode, data);
        }

        if (deleteSelection) {
            if (!deleteSelection(docView, markMgr, elementEditor)) {
                // should not happen
                System.err.println("Cannot delete selection after pasting dropped data.");
            }
                
            markMgr.remove(NON_CURSOR_DOT_ID);
        }

        doc.endEdit();
        docView.describeUndo(Msg.msg("drop"));

        // Picks the first pasted node that is still attached to a document; this node receives the
        // new selection and dot.
        if (insertedNodes != null) {
            // insertedNodes may contain nodes that are not attached to any
            // document.
            for (int i = 0; i < insertedNodes.length; ++i) {
                if (insertedNodes[i].getDocument() != null) {
                    insertedNode = insertedNodes[i];
                    break;
                }
            }
        }

        // When no attached pasted node is found, the text node at a text insertion point is used
        // instead, provided it is still in a document.
        if (insertedNode == null) {
        	if (insertionPoint != null) {
        		TextNode text = insertionPoint.text;
	        	if (text.getDocument() != null) {
	        		insertedNode = text;
	        	}
        	}
        }

        // The text mark and the range end are always cleared. The single node selection then moves
        // to the inserted node, or is removed when none was found.
        markMgr.remove("MARK");
        markMgr.remove("SELECTED2");

        if (insertedNode == null) {
            markMgr.remove("SELECTED");
        } else {
            markMgr.set("SELECTED", insertedNode);
            docView.moveDotInto(insertedNode);
        }

        markMgr.endMark();
    }

    // -----------

    private static void prepareDeleteSelection(DocumentView docView,
                                               MarkManager markMgr)
    {
        // Saves the dot only for a non-empty text range. A node selection or a collapsed caret
        // adds no mark, and deleteSelection then finds no text range to delete.
        TextLocation cursor = markMgr.getDot();
        TextLocation mark = markMgr.getMark();
            
        if (cursor != null && mark != null &&
            (mark.getTextNode() != cursor.getTextNode() ||
             mark.getOffset() != cursor.getOffset())) {
            markMgr.add(NON_CURSOR_DOT_ID, 
                        cursor.getTextNode(), cursor.getOffset(),
                        false);
        }
    }

    /**
     * Returns true only if it actually deleted something. Node ranges are deleted from SELECTED to
     * SELECTED2 under their parent element. Otherwise the range from Mark to the saved non-cursor
     * mark is deleted, and only when that range is not empty.
     */
    private static boolean deleteSelection(DocumentView docView,
                                           MarkManager markMgr,
                                           ElementEditor elementEditor)
    {
        NodeMark mark = markMgr.getSelected();
        if (mark != null) { // selectedNode+extensions are currently selected
            Node node = mark.getNode();
            NodeMark mark2 = markMgr.getSelected2();
            if (mark2 == null) {
                mark2 = mark;
            }
            Node node2 = mark2.getNode();

	        // Editable parent ?
    	    Element parent = node.getParentElement();
            if (parent != null) {
                // parent != doc
                elementEditor.setEditedElement(parent); // Hmm, no "editElement" here !
                if (elementEditor.canDelete(node, node2)) {
                    elementEditor.delete(node, node2);
                    return true;
                }
            }
        } else { // selection= <Mark, NON_CURSOR_DOT_ID> sequence
            // Reads the position saved by prepareDeleteSelection rather than the current dot,
            // which the paste step may have changed.
            TextLocation nonCursor = (TextLocation) markMgr.get(NON_CURSOR_DOT_ID);
            TextLocation textMark = markMgr.getMark();
            if (nonCursor != null && textMark != null &&
                (textMark.getTextNode() != nonCursor.getTextNode() ||
                 textMark.getOffset() != nonCursor.getOffset())) { 

		        TextEditor textEditor = docView.getTextEditor();
    		    if (textEditor.canDelete(textMark, nonCursor)) {
        		    textEditor.delete(textMark, nonCursor);
	            	return true;
                }
            }
        }

        return false;
    }
}
