/*
 * Moves the node selection of a DocumentView in a direction named in a string parameter, such as
 * parent, next sibling or first descendant, filtered by element names or node kinds.
 * prepareCommand parses the parameter into the reused parsedParam. It then picks an origin node:
 * the SELECTED mark's node, or a node derived from the dot when nothing is selected.
 * doPrepareCommand computes the target into the three node fields, and prepareCommand returns
 * false when there is no target. executeCommand must follow a successful prepareCommand: it reads
 * those fields and parsedParam, rewrites the SELECTED, SELECTED2 and MARK marks in one batch,
 * moves the dot into the new selection and clears the fields.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.Name;

import java.util.StringTokenizer;

/**
  Selects a node relative to the selected node (or, implicitly, to the
  node containing the dot).

  <p>Parameter:
  direction[OrNode|OrElement|OrNone][[implicitElement]|[implicitNode]]
  optionally followed by a list of accepted element names,
  <tt>#text</tt>, <tt>#comment</tt> and
  <tt>#processing-instruction</tt>.
*/
public class SelectNode implements Command
{
    /**
     * Direction codes kept in ParsedParameter.command; parseParameter maps each camel-case prefix
     * to one of them, and doPrepareCommand switches on it.
     */
    private static final int
        PARENT = 0,
        CHILD = 1,
        CHILDREN = 2,
        PREVIOUS_SIBLING = 3,
        NEXT_SIBLING = 4,
        FIRST_SIBLING = 5,
        LAST_SIBLING = 6,
        ANCESTOR = 7,
        ANCESTOR_OR_SELF = 8,
        SELF = 9,
        DESCENDANT = 10,
        DESCENDANT_OR_SELF = 11,
        PRECEDING = 12,
        PRECEDING_OR_SELF = 13,
        FOLLOWING = 14,
        FOLLOWING_OR_SELF = 15,
        EXTEND_TO_PREVIOUS_SIBLING = 16,
        EXTEND_TO_NEXT_SIBLING = 17,
        FIRST_CHILD = 18,
        LAST_CHILD = 19;

    /**
     * How prepareCommand finds the origin when there is no SELECTED mark: EXPLICIT finds none,
     * IMPLICIT_NODE uses the dot's text node, and IMPLICIT_ELEMENT uses that node's parent
     * element.
     */
    private static final int
        EXPLICIT = 0,
        IMPLICIT_NODE = 1,
        IMPLICIT_ELEMENT = 2;

    /**
     * What to do when the direction yields nothing. OR_NODE and OR_ELEMENT only apply when no
     * origin was found, and they select the dot's text node or its parent element. OR_NONE turns a
     * failed move from an existing selection into clearing the selection.
     */
    private static final int
        NO_ALTERNATIVE = 0,
        OR_NODE = 1,
        OR_ELEMENT = 2,
        OR_NONE = 3;

    /**
     * Result of parseParameter; one instance is kept in parsedParam and overwritten on each
     * prepareCommand, so executeCommand sees the values from the latest prepare.
     */
    private static final class ParsedParameter
    {
        // Search direction.
        public int command;

        // Implicit node choice.
        public int implicit;

        // Alternative node choice.
        public int alternative;

        // Acceptable types.
        public boolean acceptAll;
        /**
         * acceptText, acceptComment and acceptPI are only reset when a name list is given; when
         * acceptAll is true, accept ignores them and acceptedNames.
         */
        public boolean acceptText;
        public boolean acceptComment;
        public boolean acceptPI;
        /**
         * Holds acceptedNameCount valid entries; the array is sized to the token count, which also
         * includes any # keywords, so trailing slots can stay null.
         */
        public Name[] acceptedNames;
        public int acceptedNameCount;
    }

    private ParsedParameter parsedParam = new ParsedParameter();
    /**
     * Set by doPrepareCommand only for PARENT, CHILD, the ancestor/self directions and the
     * descendant directions. When non-null, executeCommand walks the SELECTED mark from this node
     * to selectedNode instead of setting the mark directly.
     */
    private Node fromSelectedNode;
    private Node selectedNode;
    /**
     * Far end of a node range (CHILDREN, EXTEND_*); it is null when the range would hold one node,
     * so a one-node range becomes a plain selection.
     */
    private Node selected2Node;

    public SelectNode()
    {
    }

    public boolean prepareCommand(Gadget gadget, String parameter, int x, int y)
    {
        // Clear the previous result so a failed prepare leaves nothing for executeCommand;
        // doPrepareCommand writes these fields only when it succeeds.
        fromSelectedNode = null;
        selectedNode = null;
        selected2Node = null;

        DocumentView docView = (DocumentView) gadget;
        MarkManager markManager = docView.getMarkManager();
        if (markManager == null) {
            return false;
        }

        // A malformed parameter, or an unknown token in the name list, makes the command
        // unavailable.
        if (!parseParameter(parameter, parsedParam)) {
            return false;
        }

        NodeMark selected = markManager.getSelected();
        TextLocation dot = markManager.getDot();

        // This local origin shadows the field; doPrepareCommand sets the field itself for the
        // directions that need it.
        Node fromSelectedNode = null;

        // An existing node selection always wins over the dot; the implicit suffix only matters
        // when nothing is selected.
        if (selected != null) {
            fromSelectedNode = selected.getNode();
        }
        else {
            if (dot == null) {
                return false;
            }

            // With EXPLICIT neither case applies and the origin stays null, which leaves only the
            // alternative below.
            switch (parsedParam.implicit) {
            case IMPLICIT_NODE:
                fromSelectedNode = dot.getTextNode();
                break;
            case IMPLICIT_ELEMENT:
                fromSelectedNode = dot.getTextNode().getParentElement();
                break;
            }
        }

        // With no origin, OR_NODE and OR_ELEMENT select straight from the dot without applying the
        // direction. With OR_ELEMENT and a text node that has no parent element, selectedNode
        // stays null and executeCommand then removes SELECTED. OR_NONE and NO_ALTERNATIVE fail
        // here.
        if (fromSelectedNode == null) {
            switch (parsedParam.alternative) {
            case OR_NODE:
                if (dot != null) {
                    selectedNode = dot.getTextNode();
                    return true;
                }
                break;
            case OR_ELEMENT:
                if (dot != null) {
                    selectedNode = dot.getTextNode().getParentElement();
                    return true;
                }
                break;
            }

            return false;
        }

        if (doPrepareCommand(markManager, selected, dot, fromSelectedNode)) {
            return true;
        }

        // Handle alternative.

        if (parsedParam.alternative == OR_NONE && selected != null) {
            // On failure doPrepareCommand leaves all three fields null, so returning true here
            // makes executeCommand remove SELECTED and SELECTED2: the selection is dropped instead
            // of the command being disabled.
            return true;
        }

        return false;
    }

    /**
     * Computes the target for parsedParam.command from the origin and stores it in selectedNode,
     * plus selected2Node or fromSelectedNode where the direction needs them. Every candidate goes
     * through accept. Returns false, leaving the fields unset, when no accepted node exists.
     */
    private boolean doPrepareCommand(
        MarkManager markManager, NodeMark selected,
        TextLocation dot, Node fromSelectedNode)
    {
        switch (parsedParam.command) {
        case PARENT:
        {
            // Only the immediate parent element is tried; when it is rejected, no higher ancestor
            // is considered.
            Element parent = fromSelectedNode.getParentElement();
            if (parent != null && accept(parent, parsedParam)) {
                this.selectedNode = parent;
                this.fromSelectedNode = fromSelectedNode;
            }
            else {
                return false;
            }
            break;
        }

        case CHILD:
        {
            // Prefer the child which was previously marked, if any.

            Node firstChild = null;

            // The remembered child is only used when the origin is the selected node itself, not a
            // node derived from the dot.
            if (selected != null) {
                if (fromSelectedNode == selected.getNode()) {
                    firstChild = selected.getPreviouslyMarkedChild(0);
                }
            }

            if (firstChild == null && fromSelectedNode instanceof Element) {
                firstChild = ((Element) fromSelectedNode).getFirstChild();
            }

            // Only this one candidate is tested; a rejected first child does not lead on to its
            // siblings.
            if (firstChild != null && accept(firstChild, parsedParam)) {
                this.selectedNode = firstChild;
                this.fromSelectedNode = fromSelectedNode;
            }
            else {
                return false;
            }
            break;
        }

        case CHILDREN:
        {
            if (fromSelectedNode instanceof Element) {
                Element parent = (Element) fromSelectedNode;

                // Every child must be accepted or nothing is selected; e.g. with the filter para,
                // an element whose children are para, para and a text node fails.
                if (parent.hasNoChildren()) {
                    return false;
                }

                Node c = parent.getFirstChild();
                while (c != null) {
                    if (!accept(c, parsedParam)) {
                        return false;
                    }

                    c = c.getNextSibling();
                }

                selectedNode = parent.getFirstChild();
                selected2Node = parent.getLastChild();
                // A single child gives a plain selection rather than a one-node range.
                if (selected2Node == selectedNode) {
                    selected2Node = null;
                }
            }
            else {
                return false;
            }
            break;
        }

        case PREVIOUS_SIBLING:
        case NEXT_SIBLING:
        {
            Node sibling = null;
            // A node without a parent element is treated as having no siblings.
            if (fromSelectedNode.getParentElement() != null) {
                if (parsedParam.command == PREVIOUS_SIBLING) {
                    sibling = fromSelectedNode.getPreviousSibling();
                }
                else {
                    sibling = fromSelectedNode.getNextSibling();
                }
            }

            if (sibling != null && accept(sibling, parsedParam)) {
                this.selectedNode = sibling;
            }
            else {
                return false;
            }
            break;
        }

        case FIRST_SIBLING:
        case LAST_SIBLING:
        {
            // Without a parent element, or when the sibling lookup returns null, the origin itself
            // is the candidate, so firstSibling on a root still selects the root if it is
            // accepted.
            Node sibling = fromSelectedNode;

            if (fromSelectedNode.getParentElement() != null) {
                if (parsedParam.command == FIRST_SIBLING) {
                    sibling = fromSelectedNode.getFirstSibling();
                }
                else {
                    sibling = fromSelectedNode.getLastSibling();
                }
                if (sibling == null) {
                    sibling = fromSelectedNode;
                }
            }

            if (accept(sibling, parsedParam)) {
                this.selectedNode = sibling;
            }
            else {
                return false;
            }
            break;
        }

        case ANCESTOR:
        case ANCESTOR_OR_SELF:
        case SELF:
        {
            Element parent = null;
            // Start from the origin element, or from the nearest element above a non-element
            // origin; so for a text node even ancestorOrSelf and self begin at its parent element.
            if (!(fromSelectedNode instanceof Element)) {
                parent = fromSelectedNode.getParentElement();
            }
            else {
                parent = (Element) fromSelectedNode;
            }

            // ancestor on an element skips the element itself; on a non-element origin the
            // starting parent is already a proper ancestor.
            if (parsedParam.command == ANCESTOR && fromSelectedNode instanceof Element) {
                parent = parent.getParentElement();
            }

            for (; parent != null; parent = parent.getParentElement()) {
                if (accept(parent, parsedParam)) {
                    this.selectedNode = parent;
                    break;
                }

                // self tests just the starting element and never climbs.
                if (parsedParam.command == SELF) {
                    break;
                }
            }

            if (this.selectedNode == null) {
                return false;
            }

            this.fromSelectedNode = fromSelectedNode;
            break;
        }

        case DESCENDANT:
        case DESCENDANT_OR_SELF:
        {
            Node parent = null;

            // The origin itself is tested only in the OrSelf form.
            if (parsedParam.command == DESCENDANT_OR_SELF) {
                if (accept(fromSelectedNode, parsedParam)) {
                    this.selectedNode = fromSelectedNode;
                    this.fromSelectedNode = fromSelectedNode;
                    break;
                }
            }

            // Try the previously marked children first.

            parent = fromSelectedNode;
            // Same rule as CHILD: remembered children only count when the origin is the selected
            // node.
            if (selected != null && fromSelectedNode == selected.getNode()) {
                int c = selected.getPreviouslyMarkedChildCount();
                for (int i = 0; i < c; ++i) {
                    parent = selected.getPreviouslyMarkedChild(i);
                    if (accept(parent, parsedParam)) {
                        this.selectedNode = parent;
                        break;
                    }
                }
            }

            // If no remembered child matched, parent still holds the last one tried (or the origin
            // when there were none), and the descent continues from there.
            if (this.selectedNode == null) {
                // Follows first children only, testing each level. E.g. from a section whose first
                // child is a title holding a text node, descendant #text tests the title, then its
                // text node, and selects the text node. Siblings are never visited.
                for (;;) {
                    if (!(parent instanceof Element)) {
                        break;
                    }

                    parent = ((Element) parent).getFirstChild();
                    if (parent == null) {
                        break;
                    }

                    if (accept(parent, parsedParam)) {
                        this.selectedNode = parent;
                        break;
                    }
                }
            }

            if (this.selectedNode == null) {
                return false;
            }

            this.fromSelectedNode = fromSelectedNode;
            break;
        }

        case PRECEDING:
        case PRECEDING_OR_SELF:
        {
            Node prev = fromSelectedNode;

            // preceding starts at the previous sibling, and a node without a parent element has
            // none; the walk stays among siblings.
            if (parsedParam.command == PRECEDING) {
                if (fromSelectedNode.getParentElement() != null) {
                    prev = prev.getPreviousSibling();
                }
                else {
                    prev = null;
                }
            }

            // Skips rejected siblings until one is accepted or the first sibling has been passed.
            while (prev != null && !accept(prev, parsedParam)) {
                prev = prev.getPreviousSibling();
            }

            if (prev == null) {
                return false;
            }
            else {
                this.selectedNode = prev;
            }
            break;
        }

        case FOLLOWING:
        case FOLLOWING_OR_SELF:
        {
            Node next = fromSelectedNode;

            // Mirror of PRECEDING, walking next siblings.
            if (parsedParam.command == FOLLOWING) {
                if (fromSelectedNode.getParentElement() != null) {
                    next = next.getNextSibling();
                }
                else {
                    next = null;
                }
            }

            while (next != null && !accept(next, parsedParam)) {
                next = next.getNextSibling();
            }

            if (next == null) {
                return false;
            }
            else {
                this.selectedNode = next;
            }
            break;
        }

        case EXTEND_TO_PREVIOUS_SIBLING:
        case EXTEND_TO_NEXT_SIBLING:
        {
            // Extension grows from the current far end: the SELECTED2 node if there is one,
            // otherwise the origin, which stays the anchor.
            NodeMark selected2 = markManager.getSelected2();
            Node n = (selected2 == null ? fromSelectedNode : selected2.getNode());
            Node sibling = null;
            if (n.getParentElement() != null) {
                if (parsedParam.command == EXTEND_TO_PREVIOUS_SIBLING) {
                    sibling = n.getPreviousSibling();
                }
                else {
                    sibling = n.getNextSibling();
                }
            }

            if (sibling != null && accept(sibling, parsedParam)) {
                this.selectedNode = fromSelectedNode;
                this.selected2Node = sibling;
                // Stepping back onto the anchor collapses the range: with siblings A B C D,
                // SELECTED on B and SELECTED2 on C, extendToPreviousSibling finds B and yields the
                // single selection B.
                if (this.selected2Node == this.selectedNode) {
                    this.selected2Node = null;
                }
            }
            else {
                return false;
            }
            break;
        }

        case FIRST_CHILD:
        case LAST_CHILD:
        {
            Element parent = null;
            // Only elements have children here; any other origin fails.
            if (fromSelectedNode instanceof Element) {
                parent = (Element) fromSelectedNode;
            }
            else {
                return false;
            }

            Node child = null;
            if (parsedParam.command == FIRST_CHILD) {
                child = parent.getFirstChild();
            }
            else {
                child = parent.getLastChild();
            }

            // Only the first or last child itself is tested; rejected ones are not skipped.
            if (child != null && accept(child, parsedParam)) {
                this.selectedNode = child;
            }
            else {
                return false;
            }
            break;
        }

        default:
            return false;
        }

        return true;
    }

    /**
     * Reads a parameter as a prefix, an optional alternative, an optional implicit suffix and a
     * whitespace-separated name list, advancing an index past each part. Example:
     * childOrNone[implicitElement] #text para gives CHILD ending at 5, OrNone to 11,
     * [implicitElement] to 28, then the tokens #text and para.
     */
    private static final boolean parseParameter(
        String parameter, SelectNode.ParsedParameter parsedParam)
    {
        if (parameter == null) {
            return false;
        }

        // direction ends as the length of the matched prefix, i.e. the index where the suffixes
        // start.
        int direction = 0;
        if (parameter.startsWith("parent")) {
            parsedParam.command = PARENT;
            direction += 6;
        }
        else if (parameter.startsWith("children")) {
            parsedParam.command = CHILDREN;
            direction += 8;
        }
        else if (parameter.startsWith("child")) {
            parsedParam.command = CHILD;
            direction += 5;
        }

        else if (parameter.startsWith("previousSibling")) {
            parsedParam.command = PREVIOUS_SIBLING;
            direction += 15;
        }
        else if (parameter.startsWith("nextSibling")) {
            parsedParam.command = NEXT_SIBLING;
            direction += 11;
        }
        else if (parameter.startsWith("firstSibling")) {
            parsedParam.command = FIRST_SIBLING;
            direction += 12;
        }
        else if (parameter.startsWith("lastSibling")) {
            parsedParam.command = LAST_SIBLING;
            direction += 11;
        }

        // The longer prefix is tested first.
        else if (parameter.startsWith("ancestorOrSelf")) {
            parsedParam.command = ANCESTOR_OR_SELF;
            direction += 14;
        }
        else if (parameter.startsWith("ancestor")) {
            parsedParam.command = ANCESTOR;
            direction += 8;
        }
        else if (parameter.startsWith("self")) {
            parsedParam.command = SELF;
            direction += 4;
        }

        else if (parameter.startsWith("descendantOrSelf")) {
            parsedParam.command = DESCENDANT_OR_SELF;
            direction += 16;
        }
        else if (parameter.startsWith("descendant")) {
            parsedParam.command = DESCENDANT;
            direction += 10;
        }

        else if (parameter.startsWith("precedingOrSelf")) {
            parsedParam.command = PRECEDING_OR_SELF;
            direction += 15;
        }
        else if (parameter.startsWith("preceding")) {
            parsedParam.command = PRECEDING;
            direction += 9;
        }
        else if (parameter.startsWith("followingOrSelf")) {
            parsedParam.command = FOLLOWING_OR_SELF;
            direction += 15;
        }
        else if (parameter.startsWith("following")) {
            parsedParam.command = FOLLOWING;
            direction += 9;
        }

        else if (parameter.startsWith("extendToPreviousSibling")) {
            parsedParam.command = EXTEND_TO_PREVIOUS_SIBLING;
            direction += 23;
        }
        else if (parameter.startsWith("extendToNextSibling")) {
            parsedParam.command = EXTEND_TO_NEXT_SIBLING;
            direction += 19;
        }

        else if (parameter.startsWith("firstChild")) {
            parsedParam.command = FIRST_CHILD;
            direction += 10;
        }
        else if (parameter.startsWith("lastChild")) {
            parsedParam.command = LAST_CHILD;
            direction += 9;
        }

        else {
            return false;
        }

        int type = direction;

        // indexOf(s, type) == type checks that s starts exactly at type.
        if (parameter.indexOf("OrNode", type) == type) {
            parsedParam.alternative = OR_NODE;
            type += 6;
        }
        else if (parameter.indexOf("OrElement", type) == type) {
            parsedParam.alternative = OR_ELEMENT;
            type += 9;
        }
        else if (parameter.indexOf("OrNone", type) == type) {
            parsedParam.alternative = OR_NONE;
            type += 6;
        }
        else {
            parsedParam.alternative = NO_ALTERNATIVE;
        }

        // Checked after the alternative, so this suffix must follow it.
        if (parameter.indexOf("[implicitElement]", type) == type) {
            parsedParam.implicit = IMPLICIT_ELEMENT;
            type += 17;
        }
        else if (parameter.indexOf("[implicitNode]", type) == type) {
            parsedParam.implicit = IMPLICIT_NODE;
            type += 14;
        }
        else {
            parsedParam.implicit = EXPLICIT;
        }

        // A list of only whitespace gives zero tokens and accepts everything, like no list at all.
        if (type < parameter.length()) {
            StringTokenizer st = new StringTokenizer(parameter.substring(type));
            int c = st.countTokens();

            if (c == 0) {
                parsedParam.acceptAll = true;
            }
            else {
                parsedParam.acceptAll = false;
                parsedParam.acceptText = false;
                parsedParam.acceptComment = false;
                parsedParam.acceptPI = false;
                parsedParam.acceptedNames = new Name[c];
                parsedParam.acceptedNameCount = 0;

                for (int i = 0; i < c; ++i) {
                    String name = st.nextToken();
                    // Each token is first tried as a name; only tokens Name.fromString rejects
                    // with null are matched against the three # keywords, and any other token
                    // fails the whole parse.
                    Name nm = Name.fromString(name);
                    if (nm != null) {
                        parsedParam.acceptedNames[parsedParam.acceptedNameCount++] = nm;
                    }
                    else if ("#text".equals(name)) {
                        parsedParam.acceptText = true;
                    }
                    else if ("#comment".equals(name)) {
                        parsedParam.acceptComment = true;
                    }
                    else if ("#processing-instruction".equals(name)) {
                        parsedParam.acceptPI = true;
                    }
                    else {
                        return false;
                    }
                }
            }
        }
        else {
            parsedParam.acceptAll = true;
        }

        return true;
    }

    /**
     * With acceptAll every node passes; otherwise elements need a listed name, and text, comment
     * and processing-instruction nodes need their flag. Other node types are refused.
     */
    private static final boolean accept(
        Node selectedNode, SelectNode.ParsedParameter parsedParam)
    {
        if (parsedParam.acceptAll) {
            return true;
        }

        switch (selectedNode.getNodeType()) {
        case 4: // Element.
        {
            Name nm = ((Element) selectedNode).getName();

            Name[] acceptedNames = parsedParam.acceptedNames;
            int acceptedNameCount = parsedParam.acceptedNameCount;

            for (int i = 0; i < acceptedNameCount; ++i) {
                Name an = acceptedNames[i];
                if (nm == an) { // Names are compared by identity.
                    return true;
                }
            }
            break;
        }

        case 0: // Text.
            return parsedParam.acceptText;
        case 1: // Comment.
            return parsedParam.acceptComment;
        case 2: // Processing instruction.
            return parsedParam.acceptPI;
        }

        return false;
    }

    /**
     * Applies the result of the preceding prepareCommand; the parameter is not read again, and
     * parsedParam and the node fields are used instead.
     */
    public Object executeCommand(Gadget gadget, String parameter, int x, int y)
    {
        DocumentView docView = (DocumentView) gadget;

        MarkManager markManager = docView.getMarkManager();
        markManager.beginBatchMarking();

        // A node selection replaces any text selection.
        markManager.remove("MARK");

        // Origin-based directions: SELECTED is put on the origin and then stepped one level at a
        // time with the mark's own moves until it reaches selectedNode or can move no further.
        if (this.fromSelectedNode != null) {
            markManager.remove("SELECTED2");

            switch (parsedParam.command) {
            // CHILD and the descendant directions step downward; PARENT, SELF and the ancestor
            // directions step upward.
            case CHILD:
            case DESCENDANT:
            case DESCENDANT_OR_SELF:
            {
                NodeMark selected = markManager.set("SELECTED", this.fromSelectedNode);

                while (this.fromSelectedNode != this.selectedNode &&
                       selected.moveToChild()) {
                    this.fromSelectedNode = selected.getNode();
                }
                break;
            }

            default:
            {
                NodeMark selected = markManager.set("SELECTED", this.fromSelectedNode);

                while (this.fromSelectedNode != this.selectedNode &&
                       selected.moveToParent()) {
                    this.fromSelectedNode = selected.getNode();
                }
                break;
            }
            }

            docView.ensureDotIsInside(this.selectedNode);
        }
        else if (this.selected2Node != null) {
            // Range from CHILDREN or EXTEND_*: SELECTED is the anchor, SELECTED2 the far end, and
            // the dot goes into the far end.
            markManager.set("SELECTED", this.selectedNode);
            markManager.set("SELECTED2", this.selected2Node);
            docView.ensureDotIsInside(this.selected2Node);
        }
        else {
            markManager.remove("SELECTED2");

            // A null selectedNode (from OrNone, or OrElement without a parent element) clears the
            // node selection.
            if (this.selectedNode != null) {
                markManager.set("SELECTED", this.selectedNode);
                docView.ensureDotIsInside(this.selectedNode);
            }
            else {
                markManager.remove("SELECTED");
            }
        }

        markManager.endBatchMarking();

        // The result is consumed; a later execute without a new prepare removes SELECTED.
        this.fromSelectedNode = null;
        this.selectedNode = null;
        this.selected2Node = null;

        return null;
    }
}
