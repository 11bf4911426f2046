/*
 * Implements a node-selection command whose parameter names a move (parent, child, sibling,
 * ancestor, descendant, preceding, following, extend and so on), optional fallbacks and an
 * optional node filter. prepare() parses the parameter into the reused parsedParam and picks a
 * start node from the SELECTED mark or from dot. It then lets doPrepare() compute the target into
 * selectedNode and selected2Node, and, for moves up or down the tree, into fromSelectedNode.
 * doExecute() applies these fields to the SELECTED and SELECTED2 marks and then clears them, so it
 * depends on a successful prepare() on the same instance just before. accept() applies the parsed
 * filter to every candidate node.
 */
package com.obdelio.xmledit.cmd.select;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.util.StringTokenizer;

/**
 * Select a node.
 *
 * <div class="command">
 * Parameter: <span class="param">op[OrNode|OrElement|OrNone]
 * [[implicitElement]|[implicitNode]] [nodeSpecs]</span>
 * </div>
 *
 * @xce.implicit <code>dot</code>
 * @xce.explicit <code>selected</code>
 * @xce.undoable false
 * @xce.markers <code>SELECTED SELECTED2</code>
 */
public class SelectNode extends RecordableCommand {
    /** Kind of move. */
    private static enum Op {
        /**
         * Each constant is produced by one keyword prefix in parseParameter(). PARENT, ANCESTOR,
         * ANCESTOR_OR_SELF, SELF, CHILD, DESCENDANT and DESCENDANT_OR_SELF also set the
         * fromSelectedNode field on success, which makes doExecute() walk the SELECTED mark step
         * by step instead of setting it directly.
         */
        PARENT, CHILD, CHILDREN, 
        PREVIOUS_SIBLING, NEXT_SIBLING,
        FIRST_SIBLING, LAST_SIBLING,
        ANCESTOR, ANCESTOR_OR_SELF, SELF,
        DESCENDANT, DESCENDANT_OR_SELF,
        PRECEDING, PRECEDING_OR_SELF,
        FOLLOWING, FOLLOWING_OR_SELF,
        /**
         * The two extend ops keep the start node as SELECTED and move only the other end of a
         * range, SELECTED2.
         */
        EXTEND_TO_PREVIOUS_SIBLING, EXTEND_TO_NEXT_SIBLING,
        FIRST_CHILD, LAST_CHILD
    };

    /**
     * Implicit says which node near dot serves as the start when no SELECTED mark exists: the
     * parent element of dot's text node, the text node itself, or none. With none, prepare() goes
     * straight to the alternative.
     */
    private static enum Implicit {NONE, NODE, ELEMENT};
    /**
     * Chosen by the OrNode, OrElement and OrNone suffixes; NONE means no suffix. NODE and ELEMENT
     * only help when no start node is found. NOTHING only helps when the SELECTED mark exists but
     * the move fails, and it turns that failure into clearing the selection.
     */
    private static enum Alternative {NONE, NODE, ELEMENT, NOTHING};

    /**
     * Holds one parsed parameter; the single instance in parsedParam is overwritten by each
     * prepare() call.
     */
    private static final class ParsedParameter { 
        public Op op;
        public Implicit implicit;
        public Alternative alternative;
        /**
         * acceptAll is true when no filter tokens follow the keyword and its suffixes. In that
         * case the other accept fields keep whatever an earlier parse left in them, and accept()
         * never reads them.
         */
        public boolean acceptAll;
        public boolean acceptText, acceptComment, acceptPI;
        public Name[] acceptedNames;
        /**
         * acceptedNames is sized to the token count, but only its first acceptedNameCount entries
         * are filled, because #text, #comment and #processing-instruction tokens set flags
         * instead.
         */
        public int acceptedNameCount;
    };

    /** Node selected before the move, when moving up or down. */
    private Node fromSelectedNode;
    /** Selected node (always). */
    private Node selectedNode;
    /** 2nd node selected by SELECTED2 when selecting a range of nodes. */
    private Node selected2Node;
    /** Parsed parameter. */
    private ParsedParameter parsedParam = new ParsedParameter();

    public SelectNode() {}

    /**
     * Returns false when there is no mark manager, the parameter does not parse, or neither a
     * start node nor a usable alternative exists. The three result fields are cleared first so
     * nothing from an earlier call reaches doExecute().
     */
    public boolean prepare(DocumentView view, String param, int x, int y) {
        fromSelectedNode = null;
        selectedNode = null;
        selected2Node = null;

        final MarkManager markManager = view.getMarkManager();
        if (markManager == null) {
            return false;
        }

        // Example: "childrenOrElement[implicitElement]".
        if (!parseParameter(param, parsedParam)) {
            return false;
        }

        // The SELECTED mark takes priority: dot and the implicit setting are consulted only when
        // no node is selected.
        final NodeMark selected = markManager.getSelected();
        final TextLocation dot = markManager.getDot();

        final Node node;

        if (selected != null) {
            node = selected.getNode();
        } else {
            if (dot == null) {
                return false;
            }

            // Example: with no selection and [implicitElement], dot inside the text of an element
            // makes that element the start node. With no implicit part, node stays null.
            switch (parsedParam.implicit) {
            case ELEMENT:
                node = dot.getTextNode().getParentElement();
                break;
            case NODE:
                node = dot.getTextNode();
                break;
            default:
                node = null;
                break;
            }
        }

        // With no start node, OrElement or OrNode selects the node near dot directly and skips
        // doPrepare(), so no move and no filter applies. Example: "parentOrElement" with nothing
        // selected selects dot's parent element instead of failing.
        if (node == null) {
            switch (parsedParam.alternative) {
            case ELEMENT:
                if (dot != null) {
                    selectedNode = dot.getTextNode().getParentElement();
                    return true;
                }
                break;
            case NODE:
                if (dot != null) {
                    selectedNode = dot.getTextNode();
                    return true;
                }
                break;
            default:
                break;
            }

            return false;
        }

        // When the move fails, OrNone still succeeds if a node was selected. doPrepare() leaves
        // the result fields null on each failure path, so doExecute() then removes SELECTED.
        if (!doPrepare(markManager, selected, dot, node)) {
            if (parsedParam.alternative == Alternative.NOTHING && 
                selected != null) {
                return true;
            }

            return false;
        }

        return true;
    }

    // Only computes the nodes to be selected; the marks themselves are
    // changed in doExecute().
    private boolean doPrepare(MarkManager markManager, NodeMark selected,
                              TextLocation dot, Node fromSelectedNode) {
        // The parameter fromSelectedNode is the start node and shadows the field. The field is
        // assigned only by the moves up or down the tree, and only once the target is known.
        switch (parsedParam.op) {
        case PARENT:
            {
                // PARENT succeeds only if the direct parent element passes the filter; it does not
                // search further up. Example: "parent p" from a text node inside an em inside a p
                // fails, while "ancestor p" climbs from em to p and selects the p.
                final Element parent = fromSelectedNode.getParentElement();
                if (parent == null || !accept(parent, parsedParam)) {
                    return false;
                }

                selectedNode = parent;
                this.fromSelectedNode = fromSelectedNode;
            }
            break;

        case ANCESTOR:
        case ANCESTOR_OR_SELF:
        case SELF:
            {
                // A non-element start is replaced by its parent element, so SELF and
                // ANCESTOR_OR_SELF test that element first. ANCESTOR skips an element start.
                Element ancestor;
                if (!(fromSelectedNode instanceof Element)) {
                    ancestor = fromSelectedNode.getParentElement();
                } else {
                    ancestor = (Element) fromSelectedNode;
                }

                if (parsedParam.op == Op.ANCESTOR && 
                    fromSelectedNode instanceof Element) {
                    ancestor = ancestor.getParentElement();
                }

                // Climbs parent elements until one passes the filter; SELF stops after testing the
                // first one. Example: "self" on a text node selects its parent element, because
                // acceptAll accepts it.
                while (ancestor != null) {
                    if (accept(ancestor, parsedParam)) {
                        selectedNode = ancestor;
                        break;
                    }

                    if (parsedParam.op == Op.SELF) {
                        break;
                    }

                    ancestor = ancestor.getParentElement();
                }

                if (selectedNode == null) {
                    return false;
                }

                this.fromSelectedNode = fromSelectedNode;
            }
            break;

        case PREVIOUS_SIBLING:
        case NEXT_SIBLING:
            {
                final Node sibling;

                // Siblings are looked up only when a parent element exists; otherwise the node
                // counts as having none. Only the adjacent sibling is tested, so "nextSibling p"
                // fails when the next node is a comment, even if a p follows it.
                final Element parent = fromSelectedNode.getParentElement();
                if (parent != null) {
                    if (parsedParam.op == Op.PREVIOUS_SIBLING) {
                        sibling = fromSelectedNode.getPreviousSibling();
                    } else {
                        sibling = fromSelectedNode.getNextSibling();
                    }
                } else {
                    // The root element has no previousSibling and no
                    // nextSibling.
                    sibling = null;
                }

                if (sibling == null || !accept(sibling, parsedParam)) {
                    return false;
                }

                selectedNode = sibling;
            }
            break;

        case EXTEND_TO_PREVIOUS_SIBLING:
        case EXTEND_TO_NEXT_SIBLING:
            {
                // Extend the selection to the previous/next sibling node.

                final Node sibling;
                final Node end;

                // The moving end is SELECTED2 when a range exists, else the start node itself,
                // which also stays SELECTED.
                final NodeMark selected2 = markManager.getSelected2();
                if (selected2 == null) {
                    end = fromSelectedNode;
                } else {
                    end = selected2.getNode();
                }

                final Element parent = end.getParentElement();
                if (parent != null) {
                    if (parsedParam.op == Op.EXTEND_TO_PREVIOUS_SIBLING) {
                        sibling = end.getPreviousSibling();
                     } else {
                         sibling = end.getNextSibling();
                     }
                 } else {
                     // The root element has no previousSibling and no
                     // nextSibling.
                     sibling = null;
                 }

                if (sibling == null || !accept(sibling, parsedParam)) {
                    return false;
                }

                // Example: siblings a, b, c with SELECTED a and SELECTED2 b. extendToNextSibling
                // sets SELECTED2 to c. extendToPreviousSibling yields a, which equals SELECTED, so
                // selected2Node is nulled and only a stays selected.
                selectedNode = fromSelectedNode;
                selected2Node = sibling;
                if (selected2Node == selectedNode) {
                    selected2Node = null;
                }
            }
            break;

        case FIRST_SIBLING:
            {
                Node firstSibling = null;

                final Element parent = fromSelectedNode.getParentElement();
                if (parent != null) {
                    firstSibling = fromSelectedNode.getFirstSibling();
                    if (firstSibling == null) {
                        // The current node is the first content node child
                        // of the parent. 
                        firstSibling = fromSelectedNode;
                    }
                } else {
                    // The root element has no other siblings.
                    firstSibling = fromSelectedNode;
                }

                // Only the first sibling itself is tested against the filter; no later sibling is
                // tried in its place.
                if (!accept(firstSibling, parsedParam)) {
                    return false;
                }

                selectedNode = firstSibling;
            }
            break;

        case LAST_SIBLING:
            {
                Node lastSibling = null;

                final Element parent = fromSelectedNode.getParentElement();
                if (parent != null) {
                    lastSibling = fromSelectedNode.getLastSibling();
                    if (lastSibling == null) {
                        // The current node is the last content node child
                        // of the parent. 
                        lastSibling = fromSelectedNode;
                    }
                } else {
                    // The root element has no other siblings.
                    lastSibling = fromSelectedNode;
                }

                // As with FIRST_SIBLING, a rejected last sibling fails the move without trying
                // earlier siblings.
                if (!accept(lastSibling, parsedParam)) {
                    return false;
                }

                selectedNode = lastSibling;
            }
            break;

        case PRECEDING:
        case PRECEDING_OR_SELF:
            {
                // PRECEDING starts one sibling back and PRECEDING_OR_SELF at the node itself. The
                // loop then steps back sibling by sibling until a node passes the filter. Example:
                // siblings p, comment, text with the text as start; "preceding p" skips the
                // comment and selects p.
                Node preceding = fromSelectedNode;
                if (parsedParam.op == Op.PRECEDING) {
                    if (fromSelectedNode.getParentElement() != null) {
                        preceding = preceding.getPreviousSibling();
                    } else {
                        // The root element has no previousSibling.
                        preceding = null;
                    }
                }

                while (preceding != null) {
                    if (accept(preceding, parsedParam)) {
                        break;
                    }

                    preceding = preceding.getPreviousSibling();
                }

                if (preceding == null) {
                    return false;
                }

                selectedNode = preceding;
            }
            break;

        case FOLLOWING:
        case FOLLOWING_OR_SELF:
            {
                // Mirrors the preceding case, scanning forward over next siblings. Like it, the
                // scan never leaves the parent.
                Node following = fromSelectedNode;
                if (parsedParam.op == Op.FOLLOWING) {
                    if (fromSelectedNode.getParentElement() != null) {
                        following = following.getNextSibling();
                    } else {
                        // The root element has no nextSibling.
                        following = null;
                    }
                }

                while (following != null) {
                    if (accept(following, parsedParam)) {
                        break;
                    }

                    following = following.getNextSibling();
                }

                if (following == null) {
                    return false;
                }

                selectedNode = following;
            }
            break;

        case CHILDREN:
            {
                // When all children must be selected, no filtering takes place.
                // Filtering only takes place when the default ("all") is
                // overriden.

                if (!(fromSelectedNode instanceof Element)) {
                    return false;
                }

                final Element element = (Element) fromSelectedNode;

                if (element.hasNoChildren()) {
                    // There are no children.
                    return false;
                }

                Node child = element.getFirstChild();
                while (child != null) {
                    if (!accept(child, parsedParam)) {
                        return false;
                    }
                    child = child.getNextSibling();
                }

                // The range runs from the first to the last child. With a single child,
                // selected2Node is nulled so doExecute() sets only SELECTED. Example: "children
                // #text" on an element whose only child is text selects that text alone.
                selectedNode = element.getFirstChild();
                selected2Node = element.getLastChild();
                if (selected2Node == selectedNode) {
                    selected2Node = null;
                }
            }
            break;

        case FIRST_CHILD:
        case LAST_CHILD:
            {
                if (!(fromSelectedNode instanceof Element)) {
                    return false;
                }

                final Element element = (Element) fromSelectedNode;
                // Only the one child at the chosen end is tested; a rejected first child does not
                // make FIRST_CHILD try the next one.
                Node firstOrLastChild = (parsedParam.op == Op.FIRST_CHILD)  ?
                    element.getFirstChild() : element.getLastChild();

                if (firstOrLastChild == null ||
                    !accept(firstOrLastChild, parsedParam)) {
                    return false;
                }

                selectedNode = firstOrLastChild;
            }
            break;

        case CHILD:
            {
                // Select the previously marked child of the node currently
                // selected, or else its first child.

                Node child = null;
                // The remembered child, index 0 of the mark's previously marked children, is used
                // only when the start node is the SELECTED mark's node. Otherwise, or when none is
                // remembered, the first child of an element is taken. A non-element start without
                // a remembered child fails.
                if (selected != null && fromSelectedNode == selected.getNode()) {
                    child = selected.getPreviouslyMarkedChild(0);
                }
                if (child == null && fromSelectedNode instanceof Element) {
                    child = ((Element) fromSelectedNode).getFirstChild();
                }
                if (child == null || !accept(child, parsedParam)) {
                    return false;
                }

                selectedNode = child;
                this.fromSelectedNode = fromSelectedNode;
            }
            break;

        case DESCENDANT_OR_SELF:
            {
                // If the start node itself passes the filter, it becomes the target and the field
                // equals selectedNode, so doExecute() just sets SELECTED there. Otherwise control
                // falls into DESCENDANT.
                if (accept(fromSelectedNode, parsedParam)) {
                    // The node currently selected is accepted.
                    this.fromSelectedNode = fromSelectedNode;
                    selectedNode = fromSelectedNode;
                    break;
                }
            }
            // Pass through:
        case DESCENDANT:
            {
                Node descendant = fromSelectedNode;

                // Take into account the previously marked children.
                if (selected != null && fromSelectedNode == selected.getNode()) {
                    int childCount = selected.getPreviouslyMarkedChildCount();
                    for (int i = 0; i < childCount; i++) {
                        descendant = selected.getPreviouslyMarkedChild(i);
                        if (accept(descendant, parsedParam)) {
                            selectedNode = descendant;
                            break;
                        }
                    }
                }

                // Descend along first children until one is accepted.
                if (selectedNode == null) {
                    // Follows first children only, never siblings, and ends at a non-element or a
                    // childless element. Example: start A whose first child B is an element and
                    // B's first child is text T; "descendant #text" rejects B, accepts T and
                    // selects it.
                    for (;;) {
                        if (!(descendant instanceof Element)) {
                            break;
                        }
                        descendant = ((Element) descendant).getFirstChild();
                        if (descendant == null) {
                            break;
                        }

                        if (accept(descendant, parsedParam)) {
                            selectedNode = descendant;
                            break;
                        }
                    }
                }

                if (selectedNode == null) {
                    return false;
                }

                this.fromSelectedNode = fromSelectedNode;
            }
            break;

        default:
            return false;
        }

        return true;
    }

    /**
     * Parses the keyword, then an optional alternative suffix, then an optional implicit suffix,
     * each matched exactly at pos, then whitespace-separated filter tokens. Example:
     * "childrenOrElement[implicitElement]" gives CHILDREN at pos 8, then the ELEMENT alternative
     * at pos 17, then implicit ELEMENT at pos 34, which equals the length, hence acceptAll.
     */
    private static final boolean parseParameter(String param, 
                                                ParsedParameter parsedParam) {
        if (param == null) {
            return false;
        }

        // op.
        int pos = 0;
        // Prefix tests are ordered so that a longer keyword sharing a prefix comes first: children
        // before child, ancestorOrSelf before ancestor, and likewise for descendant, preceding and
        // following. pos becomes the matched keyword's length.
        if (param.startsWith("parent")) {
            parsedParam.op = Op.PARENT;
            pos = 6;
        } else if (param.startsWith("children")) {
            parsedParam.op = Op.CHILDREN;
            pos = 8;
        } else if (param.startsWith("child")) {
            parsedParam.op = Op.CHILD;
            pos = 5;
        } else if (param.startsWith("previousSibling")) {
            parsedParam.op = Op.PREVIOUS_SIBLING;
            pos = 15;
        } else if (param.startsWith("nextSibling")) {
            parsedParam.op = Op.NEXT_SIBLING;
            pos = 11;
        } else if (param.startsWith("firstSibling")) {
            parsedParam.op = Op.FIRST_SIBLING;
            pos = 12;
        } else if (param.startsWith("lastSibling")) {
            parsedParam.op = Op.LAST_SIBLING;
            pos = 11;
        } else if (param.startsWith("ancestorOrSelf")) {
            parsedParam.op = Op.ANCESTOR_OR_SELF;
            pos = 14;
        } else if (param.startsWith("ancestor")) {
            parsedParam.op = Op.ANCESTOR;
            pos = 8;
        } else if (param.startsWith("self")) {
            parsedParam.op = Op.SELF;
            pos = 4;
        } else if (param.startsWith("descendantOrSelf")) {
            parsedParam.op = Op.DESCENDANT_OR_SELF;
            pos = 16;
        } else if (param.startsWith("descendant")) {
            parsedParam.op = Op.DESCENDANT;
            pos = 10;
        } else if (param.startsWith("precedingOrSelf")) {
            parsedParam.op = Op.PRECEDING_OR_SELF;
            pos = 15;
        } else if (param.startsWith("preceding")) {
            parsedParam.op = Op.PRECEDING;
            pos = 9;
        } else if (param.startsWith("followingOrSelf")) {
            parsedParam.op = Op.FOLLOWING_OR_SELF;
            pos = 15;
        } else if (param.startsWith("following")) {
            parsedParam.op = Op.FOLLOWING;
            pos = 9;
        } else if (param.startsWith("extendToPreviousSibling")) {
            parsedParam.op = Op.EXTEND_TO_PREVIOUS_SIBLING;
            pos = 23;
        } else if (param.startsWith("extendToNextSibling")) {
            parsedParam.op = Op.EXTEND_TO_NEXT_SIBLING;
            pos = 19;
        } else if (param.startsWith("firstChild")) {
            parsedParam.op = Op.FIRST_CHILD;
            pos = 10;
        } else if (param.startsWith("lastChild")) {
            parsedParam.op = Op.LAST_CHILD;
            pos = 9;
        } else {
            return false;
        }

        // alternative.
        if (param.indexOf("OrNode", pos) == pos) {
            parsedParam.alternative = Alternative.NODE;
            pos += 6;
        } else if (param.indexOf("OrElement", pos) == pos) {
            parsedParam.alternative = Alternative.ELEMENT;
            pos += 9;
        } else if (param.indexOf("OrNone", pos) == pos) {
            parsedParam.alternative = Alternative.NOTHING;
            pos += 6;
        } else {
            parsedParam.alternative = Alternative.NONE;
        }

        // implicit.
        if (param.indexOf("[implicitElement]", pos) == pos) {
            parsedParam.implicit = Implicit.ELEMENT;
            pos += 17;
        } else if (param.indexOf("[implicitNode]", pos) == pos) {
            parsedParam.implicit = Implicit.NODE;
            pos += 14;
        } else {
            parsedParam.implicit = Implicit.NONE;
        }

        // Whatever follows the suffixes is split on whitespace; an empty or all-blank remainder
        // means every node is accepted.
        if (pos < param.length()) {
            final StringTokenizer st = new StringTokenizer(param.substring(pos));
            final int n = st.countTokens();

            if (n == 0) {
                parsedParam.acceptAll = true;
            } else {
                parsedParam.acceptAll = false;
                parsedParam.acceptText = false;
                parsedParam.acceptComment = false;
                parsedParam.acceptPI = false;

                parsedParam.acceptedNames = new Name[n];
                parsedParam.acceptedNameCount = 0;

                // Each token is first tried as an element name. The #text, #comment and
                // #processing-instruction keywords are checked only when Name.fromString yields
                // null, and any other token makes the whole parse fail.
                for (int i = 0; i < n; ++i) {
                    String s = st.nextToken();
                    Name name = Name.fromString(s);
                    if (name != null) {
                        parsedParam.acceptedNames[parsedParam.acceptedNameCount++] = name;
                    } else if ("#text".equals(s)) {
                        parsedParam.acceptText = true;
                    } else if ("#comment".equals(s)) {
                        parsedParam.acceptComment = true;
                    } else if ("#processing-instruction".equals(s)) {
                        parsedParam.acceptPI = true;
                    } else {
                        return false;
                    }
                }
            }
        } else {
            parsedParam.acceptAll = true;
        }

        return true;
    }        

    /**
     * Text, comment and processing-instruction nodes pass by their flags. An element passes when
     * its name is the same reference as one of the parsed names, so the comparison uses identity
     * rather than equals(). Any other node type is rejected unless acceptAll is set.
     */
    private static final boolean accept(Node node, ParsedParameter parsedParam) {
        if (parsedParam.acceptAll) {
            return true;
        }

        switch (node.getType()) {
        case TEXT:
            if (parsedParam.acceptText) { 
                return true;
            }
            break;
        case COMMENT:
            if (parsedParam.acceptComment) {
                return true;
            }
            break;
        case PROCESSING_INSTRUCTION:
            if (parsedParam.acceptPI) {
                return true;
            }
            break;
        case ELEMENT:
            final Name name = ((Element) node).getName();
            final Name[] names = parsedParam.acceptedNames;
            final int n = parsedParam.acceptedNameCount;
            for (int i = 0; i < n; ++i) {
                if (name == names[i]) {
                    return true;
                }
            }
            break;
        default:
            break;
        }

        return false;
    }

    /**
     * Uses the fields filled by prepare() and makes every mark change between beginMark() and
     * endMark(). MARK is removed so no text selection remains beside the node selection.
     */
    protected Object doExecute(DocumentView view, String param, 
                               int x, int y) {
        final MarkManager markManager = view.getMarkManager();

        markManager.beginMark();

        markManager.remove("MARK");

        // For moves up or down the tree, SELECTED is first put on the start node. It is then moved
        // one level at a time with moveToChild() or moveToParent() until it reaches selectedNode,
        // rather than set on the target directly. The loop also stops if a step fails.
        if (fromSelectedNode != null) {
            // Selection moved from the current selection to a descendant
            // or to an ancestor.

            markManager.remove("SELECTED2");

            switch (parsedParam.op) {
            case CHILD:
            case DESCENDANT_OR_SELF:
            case DESCENDANT:
                {
                    final NodeMark mark =
                        markManager.set("SELECTED", fromSelectedNode);

                    while (fromSelectedNode != selectedNode && 
                           mark.moveToChild()) {
                        fromSelectedNode = mark.getNode();
                    }
                }
                break;
            default:
                {
                    final NodeMark mark =
                        markManager.set("SELECTED", fromSelectedNode);

                    while (fromSelectedNode != selectedNode && 
                           mark.moveToParent()) {
                        fromSelectedNode = mark.getNode();
                    }
                }
                break;
            }

            view.ensureDotIsInside(selectedNode);

        } else if (selected2Node != null) {
            // A range of nodes is selected.

            markManager.set("SELECTED", selectedNode);
            // For a range, dot is placed inside the SELECTED2 node: the end just moved by the
            // extend ops, or the last child for CHILDREN.
            markManager.set("SELECTED2", selected2Node);

            view.ensureDotIsInside(selected2Node);

        } else {
            markManager.remove("SELECTED2");

            // selectedNode is null here after an OrNone failure that prepare() accepted; the
            // selection is then cleared.
            if (selectedNode != null) {
                markManager.set("SELECTED", selectedNode);
                view.ensureDotIsInside(selectedNode);
            } else {
                markManager.remove("SELECTED");
            }
        }

        markManager.endMark();

        // Clearing the fields means a later doExecute() without a new prepare() cannot reapply
        // this result.
        fromSelectedNode = null;
        selectedNode = null;
        selected2Node = null;

        return null;
    }
}
