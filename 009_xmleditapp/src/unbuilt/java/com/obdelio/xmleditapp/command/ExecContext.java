/*
 * Serves as the XPath evaluation context for macro commands run against a DocumentView.
 * resetForPrepare binds the view, mouse position, arguments and per-document macro variables, and
 * copyForExecute then gives each execution its own copy. Reading and writing a fixed set of
 * reserved names (selection, clicked node, dot, mark and their offsets) goes live to the view and
 * its MarkManager. Any other name is stored in a map chosen by namespace: view-scope names go to a
 * map kept on the view's panel, the rest to this context's own map. Writes first turn node-set
 * values into a deduplicated node array with toNodes.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doc.Traversal;
import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.edit.EditUtil;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.SimpleDocumentCache;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.util.LinearHashtable;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.view.DocumentPane;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xpath.ArrayNodeIterator;
import com.obdelio.xmledit.xpath.EvalException;
import com.obdelio.xmledit.xpath.NodeIterator;
import com.obdelio.xmledit.xpath.NullNodeIterator;
import com.obdelio.xmledit.xpath.NumberVariant;
import com.obdelio.xmledit.xpath.PermanentNodeSetVariant;
import com.obdelio.xmledit.xpath.SimpleExprContext;
import com.obdelio.xmledit.xpath.SingleNodeIterator;
import com.obdelio.xmledit.xpath.StringVariant;
import com.obdelio.xmledit.xpath.Variant;

import java.net.URL;
import java.util.ArrayList;

final class ExecContext extends SimpleExprContext {
	/**
	 * One slot per name in MacroCommandUtil.VAR_NAMES plus one extra slot for ${_}; with five
	 * names, for example, the count is 6 and the extra slot is index 5.
	 */
	public static final int MACRO_VAR_COUNT = MacroCommandUtil.VAR_NAMES.length + 1;
	public static char[] MACRO_VAR_NAMES = new char[MACRO_VAR_COUNT];
	static {
		// The names are copied first so that '_' lands in the last slot, which is the same index
		// as LAST_RESULT_INDEX.
		System.arraycopy(MacroCommandUtil.VAR_NAMES,
				 0, MACRO_VAR_NAMES, 0, MacroCommandUtil.VAR_NAMES.length);
		MACRO_VAR_NAMES[MacroCommandUtil.VAR_NAMES.length] = '_'; // ${_}
	}

	/**
	 * Index of the ${_} slot in macroVars, cleared on every resetForPrepare.
	 */
	public static final int LAST_RESULT_INDEX = MacroCommandUtil.VAR_NAMES.length;

	/**
	 * Local parts of the reserved variable names; every check in getVariableValue and setVariable
	 * compares Name objects with ==, so a name is recognized only if it is the very instance held
	 * in the constants below.
	 */
	public static final String IMPLICIT_ELEMENT_LP = "implicitElement";
	public static final String SELECTED_ELEMENT_LP = "selectedElement";
	public static final String IMPLICIT_NODE_LP = "implicitNode";
	public static final String SELECTED_NODE_LP = "selectedNode";
	public static final String SELECTED_CHARS_LP = "selectedChars";
	public static final String SELECTED_NODES_LP = "selectedNodes";
	public static final String SELECTED_LP = "selected";
	public static final String SELECTED2_LP = "selected2";
	public static final String CLICKED_ELEMENT_LP = "clickedElement";
	public static final String CLICKED_NODE_LP = "clickedNode";
	public static final String DOT_LP = "dot";
	public static final String MARK_LP = "mark";
	public static final String DOT_OFFSET_LP = "dotOffset";
	public static final String MARK_OFFSET_LP = "markOffset";

	private static final Name IMPLICIT_ELEMENT_NAME = Name.get(IMPLICIT_ELEMENT_LP);
	private static final Name SELECTED_ELEMENT_NAME = Name.get(SELECTED_ELEMENT_LP);
	private static final Name IMPLICIT_NODE_NAME = Name.get(IMPLICIT_NODE_LP);
	private static final Name SELECTED_NODE_NAME = Name.get(SELECTED_NODE_LP);
	private static final Name SELECTED_CHARS_NAME = Name.get(SELECTED_CHARS_LP);
	private static final Name SELECTED_NODES_NAME = Name.get(SELECTED_NODES_LP);
	private static final Name SELECTED_NAME = Name.get(SELECTED_LP);
	private static final Name SELECTED2_NAME = Name.get(SELECTED2_LP);
	private static final Name CLICKED_ELEMENT_NAME = Name.get(CLICKED_ELEMENT_LP);
	private static final Name CLICKED_NODE_NAME = Name.get(CLICKED_NODE_LP);
	private static final Name DOT_NAME = Name.get(DOT_LP);
	private static final Name MARK_NAME = Name.get(MARK_LP);
	private static final Name DOT_OFFSET_NAME = Name.get(DOT_OFFSET_LP);
	private static final Name MARK_OFFSET_NAME = Name.get(MARK_OFFSET_LP);

	// View scope variables use namespace
	// "http://www.obdelio.com/xmleditor/namespace/scope/view" and are
	// stored in the client property of the same name of the view's
	// panel (getPanel()).

	private static final Namespace VIEW_SCOPE_NAMESPACE =
		Namespace.get("http://www.obdelio.com/xmleditor/namespace/scope/view");

	/**
	 * Shared empty result for node-set variables with nothing to show; if the constructor threw,
	 * this stays null and those lookups return null.
	 */
	private static PermanentNodeSetVariant EMPTY_NODE_SET_VARIANT;
	static {
		try {
			EMPTY_NODE_SET_VARIANT = 
				new PermanentNodeSetVariant(new NullNodeIterator());

		} catch (EvalException ignored) {
		}
	}

	private static final StringVariant EMPTY_STRING_VARIANT =
		new StringVariant("");

	/**
	 * Reported for dotOffset or markOffset when that text location does not exist.
	 */
	private static final NumberVariant NO_OFFSET_VARIANT =
		new NumberVariant(-1);

	public boolean trace;

	public String macroName;

	/**
	 * Must be set, normally by resetForPrepare, before any variable is read or written, since both
	 * paths dereference it at once.
	 */
	public DocumentView docView;

	/**
	 * The mouse coordinates are only used to resolve clickedElement and clickedNode through
	 * viewToModel.
	 */
	public int mouseX;

	public int mouseY;

	public String[] macroArgs;

	/**
	 * Holds the values derived from the document URL by MacroCommandUtil, plus the ${_} slot.
	 */
	public String[] macroVars;

	/**
	 * Location for which macroVars was last computed, so it is only recomputed when the document
	 * changes.
	 */
	public URL docURL;

	public Object lastResult;

	// Document scope or local variables.
	private LinearHashtable varMap;

	/**
	 * The constructor sizes macroVars to MACRO_VAR_COUNT, so the ${_} slot always exists.
	 */
	public ExecContext() {
		macroVars = new String[MACRO_VAR_COUNT];

		varMap = new LinearHashtable();

		SimpleDocumentCache.installDefaultDocumentManager();
	}

	/**
	 * Returns false without changing any field if the view has no document. A null argument list
	 * becomes the shared empty array. macroVars is refilled only when the document location
	 * differs from docURL, but ${_} is cleared on every call. The inherited idMaps is reset as
	 * well.
	 */
	public boolean resetForPrepare(DocumentView docView, String argumentList,
					int mouseX, int mouseY) {
		Document doc = docView.getDocument();
		if (doc == null) {
			return false;
		}

		this.docView = docView;
		this.mouseX = mouseX;
		this.mouseY = mouseY;

		if (argumentList == null) {
			macroArgs = NO_ARGUMENTS;
		} else {
			macroArgs = StringUtil.splitArguments(argumentList);
		}

		URL url = doc.getLocation();
		if (!url.equals(docURL)) {
			MacroCommandUtil.setVariables(url, macroVars);
			docURL = url;
		}
		macroVars[LAST_RESULT_INDEX] = null;

		idMaps = null;

		return true;
	}

	/**
	 * Shallow clone: the copy shares docView, macroArgs, docURL and the mouse position, but gets
	 * its own macroVars array and an empty varMap, so writes during one execution do not reach
	 * this prepared context. Returns null only if clone() throws.
	 */
	public ExecContext copyForExecute() {
		ExecContext ctx = null;

		try {
			ctx = (ExecContext) clone();
			ctx.macroVars = (String[]) macroVars.clone();
			ctx.varMap = new LinearHashtable();

		} catch (CloneNotSupportedException unexpected) {
		}

		return ctx;
	}

	/**
	 * The context node is ignored. Each reserved name is read from the view or the MarkManager on
	 * every call, not cached, and empty cases return the shared constants. Any other name that was
	 * never set reads as the empty string rather than failing.
	 */
	public Variant getVariableValue(Name varName, XNode unusedContextNode)
		throws EvalException {

		MarkManager markManager = docView.getMarkManager();

		if (varName == IMPLICIT_ELEMENT_NAME ||
		    varName == SELECTED_ELEMENT_NAME) {

			// True asks the view for the implicit element, false for the selected element; the
			// same pattern is used for nodes below.
			Element elem = docView.getSelectedElement
				(varName == IMPLICIT_ELEMENT_NAME);
			if (elem == null) {
				return EMPTY_NODE_SET_VARIANT;
			} else {
				return nodeSetVariant(elem);
			}

		} else if (varName == IMPLICIT_NODE_NAME ||
			   varName == SELECTED_NODE_NAME) {

			Node selNode = docView.getSelectedNode
				(varName == IMPLICIT_NODE_NAME);
			if (selNode == null) {
				return EMPTY_NODE_SET_VARIANT;
			} else {
				return nodeSetVariant(selNode);
			}

		} else if (varName == SELECTED_CHARS_NAME) {
			String s = docView.getSelectedChars();
			if (s == null || s.length() == 0) {
				return EMPTY_STRING_VARIANT;
			} else {
				return new StringVariant(s);
			}

		} else if (varName == SELECTED_NODES_NAME) {
			// Gives one node when only SELECTED exists or both marks are on the same node,
			// otherwise the range from SELECTED to SELECTED2 built by the two-node nodeSetVariant.
			NodeMark selected = markManager.getSelected();
			NodeMark selected2 = markManager.getSelected2();

			if (selected == null) {
				return EMPTY_NODE_SET_VARIANT;

			} else {
				Node node1 = selected.getNode();

				if (selected2 == null) {
					return nodeSetVariant(node1);

				} else {
					Node node2 = selected2.getNode();
					if (node2 == node1) {
						return nodeSetVariant(node1);
					} else {
						return nodeSetVariant(node1, node2);
					}
				}
			}

		} else if (varName == SELECTED_NAME) {
			Node node = docView.getSelectedNode();
			if (node == null) {
				return EMPTY_NODE_SET_VARIANT;
			} else {
				return nodeSetVariant(node);
			}

		} else if (varName == SELECTED2_NAME) {
			Node node = docView.getSelectedNode2();
			if (node == null) {
				return EMPTY_NODE_SET_VARIANT;
			} else {
				return nodeSetVariant(node);
			}

		} else if (varName == CLICKED_ELEMENT_NAME ||
			   varName == CLICKED_NODE_NAME) {

			// Resolves the stored mouse position; for clickedElement a non-element hit, such as a
			// text node, is replaced by its parent element, and a null parent yields the empty
			// set.
			Node clickedNode = docView.viewToModel(mouseX, mouseY);
			if (clickedNode != null && 
			    varName == CLICKED_ELEMENT_NAME &&
			    !(clickedNode instanceof Element)) {

				clickedNode = clickedNode.getParentElement();
			}
			if (clickedNode == null) {
				return EMPTY_NODE_SET_VARIANT;
			} else {
				return nodeSetVariant(clickedNode);
			}

		} else if (varName == DOT_NAME || varName == DOT_OFFSET_NAME) {
			// dot yields the text node holding DOT; dotOffset yields the character offset inside
			// it, or -1 when there is no DOT.
			TextLocation m = markManager.getDot();
			if (m == null) {
				if (varName == DOT_NAME) {
					return EMPTY_NODE_SET_VARIANT; 
				} else {
					return NO_OFFSET_VARIANT;
				}
			} else {
				if (varName == DOT_NAME) {
					return nodeSetVariant(m.getTextNode());
				} else {
					return new NumberVariant(m.getOffset());
				}
			}

		} else if (varName == MARK_NAME || varName == MARK_OFFSET_NAME) {
			TextLocation m = markManager.getMark();
			if (m == null) {
				if (varName == MARK_NAME) {
					return EMPTY_NODE_SET_VARIANT;
				} else {
					return NO_OFFSET_VARIANT;
				}
			} else {
				if (varName == MARK_NAME) {
					return nodeSetVariant(m.getTextNode());
				} else {
					return new NumberVariant(m.getOffset());
				}
			}

		} else {
			// Falls through to the map for the name's scope; see getVariableMap.
			Variant retval = (Variant) getVariableMap(varName).get(varName);
			if (retval == null) {
				retval = EMPTY_STRING_VARIANT;
			}

			return retval;
		}
	}

	/**
	 * Wraps one node; returns null if the variant cannot be built.
	 */
	private static final PermanentNodeSetVariant nodeSetVariant(Node node) {
		PermanentNodeSetVariant retval = null;

		try {
			retval = new PermanentNodeSetVariant
				(new SingleNodeIterator(node));

		} catch (EvalException ignored) {
		}

		return retval;
	}

	/**
	 * Uses node1's parent element as the common parent for EditUtil.getRange. A null range yields
	 * the empty set, and a failed construction yields null.
	 */
	private static final PermanentNodeSetVariant
	nodeSetVariant(Node node1, Node node2) {
		PermanentNodeSetVariant retval = null;

		Node parent = node1.getParentElement();
		
		Node[] nodes = EditUtil.getRange(parent, node1, node2);
		if (nodes == null) {
			retval = EMPTY_NODE_SET_VARIANT;
			
		} else {
			try {
				retval = new PermanentNodeSetVariant
					(new ArrayNodeIterator(nodes));
		
			} catch (EvalException ignored) {
			}
		}

		return retval;
	}

	/**
	 * View-scope names (compared by namespace identity) go to a map kept as a client property of
	 * the view's panel. It is created on first use, so it outlives this context and is shared by
	 * every context working on the same panel. All other names use varMap.
	 */
	private LinearHashtable getVariableMap(Name varName) {
		if (varName.getNamespace() == VIEW_SCOPE_NAMESPACE) {
			LinearHashtable m = (LinearHashtable)
				((DocumentPane) docView.getPanel()).getClientProperty(VIEW_SCOPE_NAMESPACE);
			if (m == null) {
				m = new LinearHashtable();
				((DocumentPane) docView.getPanel()).putClientProperty(VIEW_SCOPE_NAMESPACE, m);
			}

			return m;

		} else {
			return varMap;
		}
	}

	/**
	 * Writing a reserved name changes the view's selection or marks. An empty node-set, or a value
	 * that cannot be converted to one, clears the matching selection where that is allowed.
	 * Invalid values and read-only names raise IllegalArgumentException. Any other name is stored
	 * as given.
	 */
	public void setVariable(Name varName, Variant value)
		throws IllegalArgumentException {

		MarkManager markManager = docView.getMarkManager();

		if (varName == IMPLICIT_ELEMENT_NAME ||
		    varName == SELECTED_ELEMENT_NAME || 
		    varName == IMPLICIT_NODE_NAME ||
		    varName == SELECTED_NODE_NAME) {

			// Only the first node is used, and the implicit and selected forms behave the same on
			// write; only the element forms also demand an Element.
			Node[] nodes = toNodes(value);

			if (nodes == null || nodes.length == 0) {
				if (markManager.getSelected() != null) {
					clearNodeSelection(markManager);
				}
			} else {
				Node node = nodes[0];

				if ((varName == IMPLICIT_ELEMENT_NAME ||
				     varName == SELECTED_ELEMENT_NAME) &&
				    !(node instanceof Element)) {

					throw new IllegalArgumentException
					("node '" + node + "' should be" +
					 " an element");
				}

				docView.selectNode(node);
			}

		} else if (varName == SELECTED_NODES_NAME) {
			Node[] nodes = toNodes(value);

			if (nodes == null || nodes.length == 0) {
				if (markManager.getSelected() != null) {
					clearNodeSelection(markManager);
				}
			} else {
				// Only the first and last nodes matter and any nodes between them are ignored; a
				// single distinct node is selected alone, otherwise both ends must be siblings
				// before the range is selected.
				Node first = nodes[0];
				Node last = nodes[nodes.length - 1];

				if (first == last) {
					docView.selectNode(first);
				} else {
					if (!first.isSiblingOf(last)) {
						throw new IllegalArgumentException
						("node '" + first + "' should be a sibling" +
						 " of " + "' node '" + last + "'");
					}

					docView.selectNodeRange(first, last);
				}
			}

		} else if (varName == SELECTED_CHARS_NAME) {
			// An empty value removes only MARK. Otherwise the selection runs from offset 0 of the
			// first text node found scanning forward to the end of the last text node found
			// scanning backward; if that last text node has 5 characters, it ends at offset 5.
			Node[] nodes = toNodes(value);

			if (nodes == null || nodes.length == 0) {
				TextLocation m = markManager.getMark();
				if (m != null) {
					markManager.remove("MARK");
				}
			} else {
				// Find first text node and last text node.

				TextNode first = null;
				for (int i = 0; i < nodes.length; ++i) {
					first = (TextNode)
						Traversal.traverse
						(nodes[i], Traversal.textNodeFinder);
					if (first != null) {
						break;
					}
				}

				TextNode last = null;
				for (int i = nodes.length - 1; i >= 0; --i) {
					last = (TextNode)
						Traversal.traverseBackwards
						(nodes[i], Traversal.textNodeFinder);
					if (last != null) {
						break;
					}
				}

				if (first == null || last == null) {
					throw new IllegalArgumentException
						("no text nodes found in node-set" + 
						 " value '" + value + "'");
				}

				docView.selectText(first, 0, last, last.getTextLength());
			}

		} else if (varName == SELECTED_NAME) {
			Node[] nodes = toNodes(value);

			NodeMark m = markManager.getSelected();

			if (nodes == null || nodes.length == 0) {
				if (m != null) {
					clearNodeSelection(markManager);
				}
			} else {
				Node node = nodes[0]; // one node only

				// Nothing changes when SELECTED is already on this node; otherwise all three mark
				// changes are grouped in one batch.
				if (m == null || m.getNode() != node) {
					markManager.beginBatchMarking();

					// So that SELECTED has priority over MARK and
					// SELECTED2.
					markManager.remove("MARK");
					markManager.remove("SELECTED2");

					markManager.set("SELECTED", node);

					markManager.endBatchMarking();
				}
			}

		} else if (varName == SELECTED2_NAME) {
			Node[] nodes = toNodes(value);

			NodeMark m = markManager.getSelected2();

			if (nodes == null || nodes.length == 0) {
				if (m != null) {
					markManager.remove("SELECTED2");
				}
			} else {
				Node node = nodes[0]; // one node only

				// SELECTED2 can only be placed next to an existing SELECTED, and only on a sibling
				// of its node.
				if (m == null || m.getNode() != node) {
					m = markManager.getSelected();
					if (m == null) {
						// SELECTED2 cannot be added without knowing first
						// SELECTED.
						throw new IllegalArgumentException
						("node mark '" + "SELECTED" +
						 "' should exist before adding" +
						 " node mark '" + "SELECTED2" + "'");
					}

					Node selectedNode = m.getNode();
					if (!node.isSiblingOf(selectedNode)) {
						throw new IllegalArgumentException
						("node '" + node + "' should be a sibling" +
						 " of '" + "SELECTED" + "' node" +
						 " '" + selectedNode + "'");
					}

					markManager.set("SELECTED2", node);
				}
			}

		} else if (varName == DOT_NAME) {
			Node[] nodes = toNodes(value);

			TextLocation m = markManager.getDot();

			// Clearing is refused while DOT exists; an empty value with no DOT does nothing.
			if (nodes == null || nodes.length == 0) {
				if (m != null) {
					throw new IllegalArgumentException
					("text location '" + "DOT" + "'" +
					 " cannot be removed");
				}
			} else {
				Node node = nodes[0]; // one node only

				// DOT is always placed at offset 0 of the given text node; a non-text node is
				// rejected.
				if (node instanceof TextNode) {
					if (m == null || m.getNode() != node) {
						markManager.set("DOT",
								(TextNode) node, 0, true);
					}
				} else {
					throw new IllegalArgumentException
					("'" + node + "' is not a text node:" +
					 " cannot mark it as being a text location");
				}
			}

		} else if (varName == MARK_NAME) {
			Node[] nodes = toNodes(value);

			TextLocation m = markManager.getMark();

			if (nodes == null || nodes.length == 0) {
				if (m != null) {
					markManager.remove("MARK");
				}
			} else {
				Node node = nodes[0]; // one node only

				// Setting MARK removes both node-selection marks in the same batch, the reverse of
				// what setting selected does to MARK.
				if (node instanceof TextNode) {
					if (m == null || m.getNode() != node) {
						markManager.beginBatchMarking();
						markManager.remove("SELECTED2");
						markManager.remove("SELECTED");
						markManager.set("MARK",
								(TextNode) node, 0);
						markManager.endBatchMarking();
					}
				} else {
					throw new IllegalArgumentException
					("'" + node + "' is not a text node:" +
					 " cannot mark it as being a text location");
				}
			}

		} else if (varName == DOT_OFFSET_NAME ||
			   varName == MARK_OFFSET_NAME) {
			// The offset is clamped to the current text node: with a length of 4, 7 becomes 4 and
			// -2 becomes 0, and no move happens if the offset is unchanged.
			int offset = toOffset(value);

			String locName = (varName == DOT_OFFSET_NAME) ?
				"DOT" : "MARK";

			TextLocation m = (TextLocation) markManager.get(locName);
			if (m == null) {
				throw new IllegalArgumentException
				("text location '" + locName + "' does not" +
				 " exist: cannot move it");
			}

			TextNode node = m.getTextNode();
			if (offset < 0) {
				offset = 0;
			} else if (offset > node.getTextLength()) {
				offset = node.getTextLength();
			}

			if (m.getOffset() != offset) {
				m.moveTo(node, offset);
			}

		} else if (varName == CLICKED_ELEMENT_NAME ||
			   varName == CLICKED_NODE_NAME) {
			// The clicked variables come from the mouse position and cannot be assigned.
			throw new IllegalArgumentException
			("variable '" + varName.getLocalPart() + "' is read-only");

		} else {
			// Any other name is stored without a type check and replaces an earlier value.
			getVariableMap(varName).put(varName, value);
		}
	}

	/**
	 * Removes both node-selection marks in one batch.
	 */
	private static final void clearNodeSelection(MarkManager markManager) {
		markManager.beginBatchMarking();

		markManager.remove("SELECTED2");
		markManager.remove("SELECTED");

		markManager.endBatchMarking();
	}

	/**
	 * Returns null when the value is not a node-set. An error while iterating ends the iteration
	 * early. A node from another document, or from none, raises IllegalArgumentException. The
	 * result keeps first-seen order and has no duplicates.
	 */
	private Node[] toNodes(Variant value) throws IllegalArgumentException {
		NodeIterator I = null;
		try {
			I = value.convertToNodeSet();

		} catch (EvalException ignored) {
			return null;
		}

		XNode xnode;
		Node node;
		int i;
		Document document = docView.getDocument();
		ArrayList nodeList = new ArrayList();

		while (true) {
			try {
				xnode = I.next();
			} catch (EvalException unexpected) {
				xnode = null;
			}
			if (xnode == null) {
				break;
			}

			if (xnode.document() != document) {
				throw new IllegalArgumentException
				("node-set value '" + value + "' contains nodes" +
				 " which are not attached to a document or" +
				 " which are attached to a document which is" +
				 " different from '" + document.getLocation() + "'");
			}

			// Nodes of type 5 or 6 are replaced as their comments say; non-element children of the
			// document itself are skipped.
			switch (xnode.type()) {
			case 5 : // replaced by the root element
				node = document.getRootElement();
				break;

			case 6 : // replaced by its parent
				node = (Node) xnode.parent();
				break;

			default :
				if (xnode.parent() == document &&
				    !(xnode instanceof Element)) {
					continue;
				} else {
					node = (Node) xnode;
				}
				break;
			}

			// Duplicates are found by identity with a linear scan of the list, which matters
			// because types 5 and 6 can map several inputs onto one node.
			boolean found = false;
			for (i = 0; i < nodeList.size(); ++i) {
				if (node == (Node) nodeList.get(i)) {
					found = true;
					break;
				}
			}
			if (!found) {
				nodeList.add(node);
			}
		}

		Node[] retval = new Node[nodeList.size()];
		nodeList.toArray(retval);

		return retval;
	}

	/**
	 * Rounds with Math.rint, which rounds halves to even, so 2.5 gives 2 and 3.5 gives 4. NaN or
	 * infinite values are rejected, and the message explains why the conversion failed.
	 */
	private static int toOffset(Variant value)
		throws IllegalArgumentException {

		double number;
		String reason = "not a number";

		try {
			number = value.convertToNumber();

		} catch (EvalException e) {
			number = Double.NaN;
			reason = MiscUtil.reason(e);
		}

		if (Double.isNaN(number) || Double.isInfinite(number)) {
			throw new IllegalArgumentException
			("'" + value + "' is not a character offset: " + reason);
		}

		return (int) Math.rint(number);
	}

	/**
	 * Shared empty argument array used when resetForPrepare gets no argument list.
	 */
	private static final String[] NO_ARGUMENTS = new String[0];
}
