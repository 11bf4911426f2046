/*
 * Selects a node or a range of sibling nodes relative to the current selection or the caret, as
 * set by a parameter string. prepare parses the string into parsedParam, works out the start node
 * and stores the targets in fromSelectedNode, selectedNode and selected2Node without touching any
 * marks. doExecute turns those fields into the SELECTED and SELECTED2 marks inside one
 * beginMark/endMark pair, then clears them. doExecute therefore relies on the fields set by the
 * latest prepare on the same instance.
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
 * Selects a node relative to the currently selected node (or, with an
 * implicit option, relative to the caret).
 * 
 * <p>Command parameter (parameter string):
 * <i>op</i>[OrNode|OrElement|OrNone][[implicitNode]|[implicitElement]]
 * [<i>acceptedNames</i>...]
 *
 * <p>where <i>op</i> is one of parent, child, children, previousSibling,
 * nextSibling, firstSibling, lastSibling, ancestor, ancestorOrSelf, self,
 * descendant, descendantOrSelf, preceding, precedingOrSelf, following,
 * followingOrSelf, extendToPreviousSibling, extendToNextSibling,
 * firstChild, lastChild, anyChild.
 *
 * <p>Each accepted name is either the name of an element or one of
 * #text, #comment, #processing-instruction. No accepted names means that
 * any node is accepted.
 */
public final class SelectNode extends RecordableCommand
{
    /**
     * Each constant corresponds to one op keyword that parseParameter recognizes at the start of
     * the parameter string.
     */
    private enum Op
    {
	PARENT,
	
	CHILD,

	CHILDREN,

	PREVIOUS_SIBLING,

	NEXT_SIBLING,

	FIRST_SIBLING,

	LAST_SIBLING,
	
	ANCESTOR,

	ANCESTOR_OR_SELF,

	SELF,
	
	DESCENDANT,
	
	DESCENDANT_OR_SELF,

	PRECEDING,

	PRECEDING_OR_SELF,

	FOLLOWING,

	FOLLOWING_OR_SELF,

	EXTEND_TO_PREVIOUS_SIBLING,

	EXTEND_TO_NEXT_SIBLING,

	FIRST_CHILD,
	
	LAST_CHILD,
	
	ANY_CHILD
    }

    /**
     * Chooses the start node when nothing is selected: none, the caret's text node, or that node's
     * parent element.
     */
    private enum Implicit
    {
	NONE,
	NODE,
	ELEMENT
    }

    /**
     * Used when the op finds no target. NODE and ELEMENT fall back to the caret's node or its
     * parent element, but only when there is no start node at all. NOTHING lets prepare succeed
     * when a selection already exists.
     */
    private enum Alternative
    {
	NONE,
	NODE,
	ELEMENT,
	NOTHING
    }

    /**
     * One mutable instance is reused on every prepare. acceptedNames is sized to the token count,
     * but only the first acceptedNameCount slots are filled. When acceptAll is true, the other
     * flags may keep values from an earlier parse; accept checks acceptAll first, so those values
     * are ignored.
     */
    private static final class ParsedParameter
    {
	public Op op;
	public Implicit implicit;
	public Alternative alternative;

	public boolean acceptAll;
	public boolean acceptText;
	public boolean acceptComment;
	public boolean acceptPI;

	public Name[] acceptedNames;
	public int acceptedNameCount;
    }

    /**
     * Set only by the parent, ancestor, self, child and descendant ops; a non-null value makes
     * doExecute walk the SELECTED mark from this node to the target.
     */
    private Node fromSelectedNode;
    private Node selectedNode;
    /**
     * Other end of a sibling range for the extend and children ops; it is null when the range
     * would be a single node.
     */
    private Node selected2Node;

    private ParsedParameter parsedParam;

    public SelectNode()
    {
	parsedParam = new ParsedParameter();
    }

    public boolean prepare(DocumentView view,
	String parameter, int x, int y)
    {
	// Clearing the fields first means a failed prepare leaves nothing stale for doExecute.
	fromSelectedNode = null;
	selectedNode = null;
	selected2Node = null;

	MarkManager markManager = view.getMarkManager();
	if (markManager == null)
	    return false;

	if (!parseParameter(parameter, parsedParam))
	    return false;

	NodeMark selectedMark = markManager.getSelected();
	TextLocation dot = markManager.getDot();

	// This local shadows the field, which is assigned only inside doPrepare and only for some ops.
	Node fromSelectedNode = null;

	if (selectedMark != null) {
	    fromSelectedNode = selectedMark.getNode();
	} else if (dot == null) {
	    return false;
	} else {
	    // With Implicit.NONE the start stays null, so control goes to the alternative branch
	    // below.
	    switch (parsedParam.implicit) {
	    case ELEMENT:
		// The caret's text node may have no parent element, which also leaves the start node null.
		fromSelectedNode = dot.getTextNode().getParentElement();
		break;
	    case NODE:
		fromSelectedNode = dot.getTextNode();
		break;
	    }
	}

	if (fromSelectedNode != null) {
	    if (doPrepare(markManager, selectedMark, dot, fromSelectedNode))
		return true;

	    // With OrNone, an existing selection is simply kept.
	    return parsedParam.alternative == Alternative.NOTHING &&
		selectedMark != null;
	} else {
	    // NONE and NOTHING fall through to false because there is nothing to fall back to without
	    // a start node.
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
	    }

	    return false;
	}
    }

    /**
     * Dispatches on the parsed op. On success it stores the target(s) in the fields and returns
     * true; otherwise it returns false. Each case tests candidates with accept, so the name filter
     * applies to every op.
     */
    private boolean doPrepare(MarkManager markManager,
	NodeMark selectedMark, TextLocation dot,
	Node fromSelectedNode)
    {
	switch (parsedParam.op) {
	case PARENT:
	    {
		Element parentElement = fromSelectedNode.getParentElement();
		if (parentElement != null && accept(parentElement, parsedParam)) {
		    this.selectedNode = parentElement;
		    this.fromSelectedNode = fromSelectedNode;
		} else {
		    return false;
		}
	    }

	    break;

	case ANCESTOR:
	case ANCESTOR_OR_SELF:
	case SELF:
	    {
		// Starts at the node itself if it is an element, else at its parent element. Example: a
		// text node in <p> inside <div> with op ancestor and name div gives p (not skipped, since
		// the start is text); p is rejected and div is accepted.
		Element parentElement;
		if (fromSelectedNode.getType() != Node.Type.ELEMENT) {
		    parentElement = fromSelectedNode.getParentElement();
		} else {
		    parentElement = (Element) fromSelectedNode;
		}

		// Only an element start is skipped for ancestor; a text start's parent element is already
		// a proper ancestor.
		if (parsedParam.op == Op.ANCESTOR && parentElement != null &&
		    fromSelectedNode.getType() == Node.Type.ELEMENT)
		    parentElement = parentElement.getParentElement();

		while (parentElement != null) {
		    if (accept(parentElement, parsedParam)) {
			this.selectedNode = parentElement;
			break;
		    }

		    // self tests just the first element, which for a non-element start is its parent
		    // element.
		    if (parsedParam.op == Op.SELF)
			break;

		    parentElement = parentElement.getParentElement();
		}
		
		if (this.selectedNode == null)
		    return false;

		this.fromSelectedNode = fromSelectedNode;
	    }

	    break;

	case PREVIOUS_SIBLING:
	case NEXT_SIBLING:
	    {
		Node siblingNode;

		// A node with no parent element is treated as having no siblings.
		if (fromSelectedNode.getParentElement() != null) {
		    if (parsedParam.op == Op.PREVIOUS_SIBLING) {
			siblingNode = fromSelectedNode.getPreviousSibling();
		    } else {
			siblingNode = fromSelectedNode.getNextSibling();
		    }
		} else {
		    siblingNode = null;
		}

		if (siblingNode != null && accept(siblingNode, parsedParam)) {
		    this.selectedNode = siblingNode;
		} else {
		    return false;
		}
	    }

	    break;

	case EXTEND_TO_PREVIOUS_SIBLING:
	case EXTEND_TO_NEXT_SIBLING:
	    {
		// The selection anchor stays fixed while the range end moves. The move starts from the
		// existing SELECTED2 end if there is one, else from the anchor.
		NodeMark selected2Mark = markManager.getSelected2();

		Node node = selected2Mark==null ?
		    fromSelectedNode : selected2Mark.getNode();

		Node siblingNode;

		if (node.getParentElement() != null) {
		    if (parsedParam.op == Op.EXTEND_TO_PREVIOUS_SIBLING) {
			siblingNode = node.getPreviousSibling();
		    } else {
			siblingNode = node.getNextSibling();
		    }
		} else {
		    siblingNode = null;
		}

		if (siblingNode != null && accept(siblingNode, parsedParam)) {
		    this.selectedNode = fromSelectedNode;

		    this.selected2Node = siblingNode;
		    // Example: anchor B with end C; extendToPreviousSibling finds B, equal to the anchor,
		    // so the range collapses to B alone.
		    if (this.selected2Node == this.selectedNode) {
			this.selected2Node = null;
		    }
		} else {
		    return false;
		}
	    }

	    break;

	case FIRST_SIBLING:
	case LAST_SIBLING:
	    {
		Node siblingNode;

		if (fromSelectedNode.getParentElement() != null) {
		    if (parsedParam.op == Op.FIRST_SIBLING) {
			siblingNode = fromSelectedNode.getFirstSibling();
		    } else {
			siblingNode = fromSelectedNode.getLastSibling();
		    }

		    // With no first or last sibling returned, the start node itself is the candidate and
		    // must still pass accept.
		    if (siblingNode == null)
			siblingNode = fromSelectedNode;
		} else {
		    siblingNode = fromSelectedNode;
		}

		if (accept(siblingNode, parsedParam)) {
		    this.selectedNode = siblingNode;
		} else {
		    return false;
		}
	    }

	    break;

	case PRECEDING:
	case PRECEDING_OR_SELF:
	    {
		// Walks previous siblings only, not the whole document order. The OrSelf form tests the
		// start node itself first, without the parent-element check.
		Node node = fromSelectedNode;

		if (parsedParam.op == Op.PRECEDING) {
		    if (fromSelectedNode.getParentElement() != null) {
			node = node.getPreviousSibling();
		    } else {
			node = null;
		    }
		}

		while (node != null) {
		    if (accept(node, parsedParam))
			break;

		    node = node.getPreviousSibling();
		}

		if (node != null) {
		    this.selectedNode = node;
		} else {
		    return false;
		}
	    }

	    break;

	case FOLLOWING:
	case FOLLOWING_OR_SELF:
	    {
		Node node = fromSelectedNode;

		if (parsedParam.op == Op.FOLLOWING) {
		    if (fromSelectedNode.getParentElement() != null) {
			node = node.getNextSibling();
		    } else {
			node = null;
		    }
		}

		while (node != null) {
		    if (accept(node, parsedParam))
			break;

		    node = node.getNextSibling();
		}

		if (node != null) {
		    this.selectedNode = node;
		} else {
		    return false;
		}
	    }

	    break;

	case CHILD:
	    {
		Node child = null;

		// The child the mark remembers is preferred, so going to the parent and then back to a
		// child returns to the same child. This applies only when starting from the selection
		// mark, not from the caret. Only this one candidate is tested.
		if (selectedMark != null &&
		    fromSelectedNode == selectedMark.getNode()) {
		    child = selectedMark.getPreviouslyMarkedChild(0);
		}

		if (child == null && fromSelectedNode.getType() == Node.Type.ELEMENT) {
		    Element element = (Element) fromSelectedNode;
		    child = element.getFirstChild();
		}

		if (child != null && accept(child, parsedParam)) {
		    this.selectedNode = child;
		    this.fromSelectedNode = fromSelectedNode;
		} else {
		    return false;
		}
	    }

	    break;

	// Succeeds only if every child passes the filter, then selects the range from the first to the
	// last child.
	case CHILDREN:
	    if (fromSelectedNode.getType() != Node.Type.ELEMENT)
		return false;

	    {
		Element element = (Element) fromSelectedNode;
		if (element.hasNoChildren())
		    return false;

		for (Node child = element.getFirstChild();
		     child != null; child = child.getNextSibling()) {
		    if (!accept(child, parsedParam))
			return false;
		}

		this.selectedNode = element.getFirstChild();

		this.selected2Node = element.getLastChild();
		if (this.selected2Node == this.selectedNode) {
		    this.selected2Node = null;
		}
	    }

	    break;

	// If the start node itself passes, it is the target; otherwise control continues into the
	// descendant search.
	case DESCENDANT_OR_SELF:
	    if (accept(fromSelectedNode, parsedParam)) {
		this.fromSelectedNode = fromSelectedNode;
		this.selectedNode = fromSelectedNode;
		break;
	    }

	    // Fall through.

	case DESCENDANT:
	    {
		Node node = fromSelectedNode;

		// Remembered children are tried in order. If none passes, node is left at the last one
		// tried and the descent below starts from there.
		if (selectedMark != null &&
		    fromSelectedNode == selectedMark.getNode()) {
		    int count = selectedMark.getPreviouslyMarkedChildCount();
		    for (int i = 0; i < count; ++i) {
			node = selectedMark.getPreviouslyMarkedChild(i);
			if (accept(node, parsedParam)) {
			    this.selectedNode = node;
			    break;
			}
		    }
		}

		if (this.selectedNode == null) {
		    // Follows the first-child chain only and takes the first accepted node. It stops at a
		    // non-element or an element without children. Example: div > p > text with filter
		    // #text skips p and selects the text.
		    for (;;) {
			if (node.getType() != Node.Type.ELEMENT)
			    break;

			Element element = (Element) node;
			node = element.getFirstChild();

			if (node != null) {
			    if (accept(node, parsedParam)) {
				this.selectedNode = node;
				break;
			    }
			} else {
			    break;
			}
		    }
		}

		if (this.selectedNode != null) {
		    this.fromSelectedNode = fromSelectedNode;
		} else {
		    return false;
		}
	    }

	    break;

	case FIRST_CHILD:
	case LAST_CHILD:
	    {
		// Only the end child is tested; there is no search past it.
		if (fromSelectedNode.getType() != Node.Type.ELEMENT)
		    return false;

		Element element = (Element) fromSelectedNode;
		Node child;
		
		if (parsedParam.op == Op.FIRST_CHILD) {
		    child = element.getFirstChild();
		} else {
		    child = element.getLastChild();
		}

		if (child != null && accept(child, parsedParam)) {
		    this.selectedNode = child;

		} else {
		    return false;
		}
	    }

	    break;

	case ANY_CHILD:
	    if (fromSelectedNode.getType() != Node.Type.ELEMENT)
		return false;

	    {
		Element element = (Element) fromSelectedNode;
		Node child;

		// Takes the first child in document order that passes the filter.
		for (child = element.getFirstChild();
		     child != null; child = child.getNextSibling()) {
		    if (accept(child, parsedParam)) {
			this.selectedNode = child;
			break;
		    }
		}

		if (this.selectedNode == null)
		    return false;
	    }

	    break;

	default:
	    return false;
	}

	return true;
    }

    /**
     * Matches the op by prefix, so longer keywords are tested before their prefixes (children
     * before child, ancestorOrSelf before ancestor). start1 becomes the keyword length. Example:
     * "childOrNone[implicitElement] p #text" gives CHILD at 5, then OrNone moves start1 to 11 and
     * [implicitElement] moves it to 28, leaving " p #text" as the filter.
     */
    private static final boolean parseParameter(String s,
	ParsedParameter result)
    {
	if (s == null)
	    return false;

	int len = s.length();

	int start1 = 0;

	if (s.startsWith("parent")) {
	    result.op = Op.PARENT;
	    start1 = 6;
	} else if (s.startsWith("children")) {
	    result.op = Op.CHILDREN;
	    start1 = 8;
	} else if (s.startsWith("child")) {
	    result.op = Op.CHILD;
	    start1 = 5;
	} else if (s.startsWith("previousSibling")) {
	    result.op = Op.PREVIOUS_SIBLING;
	    start1 = 15;
	} else if (s.startsWith("nextSibling")) {
	    result.op = Op.NEXT_SIBLING;
	    start1 = 11;
	} else if (s.startsWith("firstSibling")) {
	    result.op = Op.FIRST_SIBLING;
	    start1 = 12;
	} else if (s.startsWith("lastSibling")) {
	    result.op = Op.LAST_SIBLING;
	    start1 = 11;
	} else if (s.startsWith("ancestorOrSelf")) {
	    result.op = Op.ANCESTOR_OR_SELF;
	    start1 = 14;
	} else if (s.startsWith("ancestor")) {
	    result.op = Op.ANCESTOR;
	    start1 = 8;
	} else if (s.startsWith("self")) {
	    result.op = Op.SELF;
	    start1 = 4;
	} else if (s.startsWith("descendantOrSelf")) {
	    result.op = Op.DESCENDANT_OR_SELF;
	    start1 = 16;
	} else if (s.startsWith("descendant")) {
	    result.op = Op.DESCENDANT;
	    start1 = 10;
	} else if (s.startsWith("precedingOrSelf")) {
	    result.op = Op.PRECEDING_OR_SELF;
	    start1 = 15;
	} else if (s.startsWith("preceding")) {
	    result.op = Op.PRECEDING;
	    start1 = 9;
	} else if (s.startsWith("followingOrSelf")) {
	    result.op = Op.FOLLOWING_OR_SELF;
	    start1 = 15;
	} else if (s.startsWith("following")) {
	    result.op = Op.FOLLOWING;
	    start1 = 9;
	} else if (s.startsWith("extendToPreviousSibling")) {
	    result.op = Op.EXTEND_TO_PREVIOUS_SIBLING;
	    start1 = 23;
	} else if (s.startsWith("extendToNextSibling")) {
	    result.op = Op.EXTEND_TO_NEXT_SIBLING;
	    start1 = 19;

	} else if (s.startsWith("firstChild")) {
	    result.op = Op.FIRST_CHILD;
	    start1 = 10;
	} else if (s.startsWith("lastChild")) {
	    result.op = Op.LAST_CHILD;
	    start1 = 9;
	} else if (s.startsWith("anyChild")) {
	    result.op = Op.ANY_CHILD;
	    start1 = 8;
	} else {
	    return false;
	}

	// indexOf equal to start1 means the suffix sits exactly at start1, so a suffix later in the
	// string is not picked up.
	if (s.indexOf("OrNode", start1) == start1) {
	    result.alternative = Alternative.NODE;
	    start1 += 6;
	} else if (s.indexOf("OrElement", start1) == start1) {
	    result.alternative = Alternative.ELEMENT;
	    start1 += 9;
	} else if (s.indexOf("OrNone", start1) == start1) {
	    result.alternative = Alternative.NOTHING;
	    start1 += 6;
	} else {
	    result.alternative = Alternative.NONE;
	}

	if (s.indexOf("[implicitElement]", start1) == start1) {
	    result.implicit = Implicit.ELEMENT;
	    start1 += 17;
	} else if (s.indexOf("[implicitNode]", start1) == start1) {
	    result.implicit = Implicit.NODE;
	    start1 += 14;
	} else {
	    result.implicit = Implicit.NONE;
	}

	if (start1 < len) {
	    // Tokens are split on StringTokenizer's default whitespace delimiters; a remainder of only
	    // whitespace gives n == 0 and accepts every node.
	    StringTokenizer st = new StringTokenizer(s.substring(start1));
	    int n = st.countTokens();

	    if (n == 0) {
		result.acceptAll = true;
	    } else {
		result.acceptAll = false;
		result.acceptText = false;
		result.acceptComment = false;
		result.acceptPI = false;

		result.acceptedNames = new Name[n];
		result.acceptedNameCount = 0;

		for (int i = 0; i < n; ++i) {
		    String s1 = st.nextToken();

		    // The # keywords are checked only when Name.fromString yields null for the token. Any
		    // other unrecognized token fails the whole parse, which may leave result partly
		    // updated.
		    Name name = Name.fromString(s1);
		    if (name != null) {
			result.acceptedNames[result.acceptedNameCount++] = name;
		    } else if ("#text".equals(s1)) {
			result.acceptText = true;
		    } else if ("#comment".equals(s1)) {
			result.acceptComment = true;
		    } else if ("#processing-instruction".equals(s1)) {
			result.acceptPI = true;
		    } else {
			return false;
		    }
		}
	    }
	} else {
	    result.acceptAll = true;
	}

	return true;
    }

    private static final boolean accept(Node node, ParsedParameter param)
    {
	if (param.acceptAll)
	    return true;

	// Node types not listed here are never accepted under a name filter.
	switch (node.getType()) {
	case TEXT:
	    if (param.acceptText) {
		return true;
	    }
	    break;

	case COMMENT:
	    if (param.acceptComment) {
		return true;
	    }
	    break;

	case PROCESSING_INSTRUCTION:
	    if (param.acceptPI) {
		return true;
	    }
	    break;

	case ELEMENT:
	    Name name = ((Element) node).getName();
	    Name[] names = param.acceptedNames;
	    int count = param.acceptedNameCount;

	    for (int i = 0; i < count; ++i) {
		// The == comparison means a match needs the very same Name object as the parsed one.
		if (name == names[i])
		    return true;
	    }

	    break;
	}

	return false;
    }

    protected Object doExecute(DocumentView view,
	String parameter, int x, int y)
    {
	MarkManager markManager = view.getMarkManager();

	// All mark changes happen between beginMark and endMark.
	markManager.beginMark();

	markManager.remove("MARK");

	// Instead of setting SELECTED on the target directly, the mark is placed on the start node and
	// moved one level at a time until it reaches selectedNode. If a move fails, it stops where it
	// is.
	if (fromSelectedNode != null) {
	    markManager.remove("SELECTED2");

	    switch (parsedParam.op) {
	    case CHILD:
	    case DESCENDANT_OR_SELF:
	    case DESCENDANT:
		{
		    NodeMark selectedMark = markManager.set("SELECTED",
			fromSelectedNode);

		    // For descendant the target may be several levels down, so the loop repeats
		    // moveToChild.
		    while (fromSelectedNode != selectedNode) {
			if (!selectedMark.moveToChild())
			    break;

			fromSelectedNode = selectedMark.getNode();
		    }
		}

		break;

	    default:
		{
		    NodeMark selectedMark = markManager.set("SELECTED",
			fromSelectedNode);

		    while (fromSelectedNode != selectedNode) {
			if (!selectedMark.moveToParent())
			    break;

			fromSelectedNode = selectedMark.getNode();
		    }
		}

		break;
	    }

	    view.ensureDotIsInside(selectedNode);
	} else if (selected2Node != null) {
	    markManager.set("SELECTED", selectedNode);
	    markManager.set("SELECTED2", selected2Node);

	    view.ensureDotIsInside(selected2Node);
	} else {
	    markManager.remove("SELECTED2");

	    if (selectedNode != null) {
		markManager.set("SELECTED", selectedNode);
		view.ensureDotIsInside(selectedNode);
	    } else {
		// Reached when prepare set no target, so any selection is removed.
		markManager.remove("SELECTED");
	    }
	}

	markManager.endMark();

	// Clearing the fields ties each execution to the prepare that came just before it.
	fromSelectedNode = null;
	selectedNode = null;
	selected2Node = null;

	return null;
    }
}
