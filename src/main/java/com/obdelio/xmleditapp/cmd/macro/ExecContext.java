/*
 * Holds the state a macro runs with and exposes the live editor state of a document view to XPath
 * as variables. Most of the fixed variable names (selection marks, dot and mark, clipboard, system
 * selection) are computed fresh from the view on each read in getGlobalVariable, and setVariable
 * turns an assignment to one of them into changes made through the view's MarkManager. Other names
 * go to a map owned by this context, or, in the view-scope namespace, to a map kept on the view's
 * panel. Both of those methods dereference docView, so resetForPrepare must run and return true
 * first. copyForExecute then yields a copy with its own macroVars array and an empty variable map.
 */
package com.obdelio.xmleditapp.cmd.macro;

import com.obdelio.guiutil.ClipboardUtil;
import com.obdelio.util.IdentityLinearHashtable;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.xpath.ArrayNodeIterator;
import com.obdelio.xml.xpath.BooleanVariant;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContextImpl;
import com.obdelio.xml.xpath.NodeIterator;
import com.obdelio.xml.xpath.NullNodeIterator;
import com.obdelio.xml.xpath.NumberVariant;
import com.obdelio.xml.xpath.PermanentNodeSetVariant;
import com.obdelio.xml.xpath.SingleNodeIterator;
import com.obdelio.xml.xpath.StringVariant;
import com.obdelio.xml.xpath.Variant;
import com.obdelio.xmledit.edit.EditUtil;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.XMLClipboard;
import com.obdelio.xmledit.view.DocumentPane;
import com.obdelio.xmledit.view.DocumentView;

import java.net.URL;
import java.util.ArrayList;

/**
 * Evaluation and execution context.
*/
final class ExecContext extends ExprContextImpl {
    /**
     * One slot for each name in MacroCommandUtil.VAR_NAMES plus one extra slot for the last-result
     * variable `_`. For example, five names give a count of six, with `_` at index five.
     */
    public static final int MACRO_VAR_COUNT =
        MacroCommandUtil.VAR_NAMES.length + 1;

    /**
     * Holds the names of VAR_NAMES followed by '_', so position i here names the value stored in
     * macroVars[i].
     */
    public static char[] MACRO_VAR_NAMES = new char[MACRO_VAR_COUNT];
    static {
        // MACRO_VAR_COUNT is declared above this block, so it is already set when the array is
        // sized and filled here.
        System.arraycopy(MacroCommandUtil.VAR_NAMES, 0,
                         MACRO_VAR_NAMES, 0, MacroCommandUtil.VAR_NAMES.length);
        MACRO_VAR_NAMES[MacroCommandUtil.VAR_NAMES.length] = '_';
    }

    // macroVars array index of ${_} variable.
    public static final int LAST_RESULT_INDEX = MacroCommandUtil.VAR_NAMES.length;

    // "implicitElement"
    public static final String IMPLICIT_ELEMENT_LP = "implicitElement";

    // "selectedElement"
    public static final String SELECTED_ELEMENT_LP = "selectedElement";

    // "implicitNode"
    public static final String IMPLICIT_NODE_LP = "implicitNode";

    // "selectedNode"
    public static final String SELECTED_NODE_LP = "selectedNode";

    // "selectedChars"
    public static final String SELECTED_CHARS_LP = "selectedChars";

    // "selectedNodes"
    public static final String SELECTED_NODES_LP = "selectedNodes";

    // "selected"
    public static final String SELECTED_LP = "selected";

    // "selected2"
    public static final String SELECTED2_LP = "selected2";

    // "clickedElement"
    public static final String CLICKED_ELEMENT_LP = "clickedElement";

    // "clickedNode"
    public static final String CLICKED_NODE_LP = "clickedNode";

    ////

    // "dot"
    public static final String DOT_LP = "dot";

    // "mark"
    public static final String MARK_LP = "mark";

    // "dotOffset"
    public static final String DOT_OFFSET_LP = "dotOffset";

    // "markOffset"
    public static final String MARK_OFFSET_LP = "markOffset";

    ////

    // "clipboard"
    public static final String CLIPBOARD_LP = "clipboard";

    // "systemSelection"
    public static final String SYSTEM_SELECTION_LP = "systemSelection";

    // "hasExplicitSelection"
    public static final String HAS_EXPLICIT_SELECTION_LP =
        "hasExplicitSelection";

    /**
     * getGlobalVariable and setVariable compare names with ==. An incoming Name matches only if it
     * is the very object returned by these Name.get calls.
     */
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

    private static final Name CLIPBOARD_NAME = Name.get(CLIPBOARD_LP);
    private static final Name SYSTEM_SELECTION_NAME = Name.get(SYSTEM_SELECTION_LP);
    private static final Name HAS_EXPLICIT_SELECTION_NAME = Name.get(HAS_EXPLICIT_SELECTION_LP);

    /**
     * Variables whose name has this namespace are stored per view instead of per context (see
     * getVariableMap).
     */
    private static final Namespace VIEW_SCOPE_NAMESPACE = 
        Namespace.get("http://www.obdelio.com/xmleditor/namespace/scope/view");

    static {
        // This block runs before the declaration at 144 in textual order. That field has no
        // initializer, so the value assigned here is kept. If the constructor throws, the field
        // stays null.
        PermanentNodeSetVariant emptyNodeSet = null;
        try {
            emptyNodeSet = new PermanentNodeSetVariant(
                                new NullNodeIterator());
        } catch (EvalException ignored)  {
        }
        EMPTY_NODE_SET_VARIANT = emptyNodeSet;
    }

    /**
     * Shared result for every node variable that currently has no node.
     */
    private static PermanentNodeSetVariant EMPTY_NODE_SET_VARIANT;

    // Unmutable.
    private static final StringVariant EMPTY_STRING_VARIANT =
        new StringVariant("");

    // Unmutable.
    private static final NumberVariant NO_OFFSET_VARIANT =
        new NumberVariant(-1);

    ////////////////////////////////////////////////////////////////////////////

    public boolean trace;
    public String macroName;
    public DocumentView docView;   // Where macro is executed.
    public int mouseX, mouseY;     // In docView coordinates.
    /**
     * Split form of macroAllArgs. It is the empty list when resetForPrepare receives null
     * arguments.
     */
    public String[] macroArgs;
    public String macroAllArgs;
    /**
     * Source URL of the document for which macroVars was last computed. resetForPrepare recomputes
     * macroVars only when the view's document has a different URL.
     */
    public URL docURL;    // Associated with macroVars.

    // Index in this array uses constants defined above.
    // Valid only if the document of the current docView is associated with docURL.
    // This array is cloned in copyForExecute().
    public String[] macroVars;

    // Last command result.
    public Object lastResult;

    /**
     * Ordinary XPath variables set by the macro that are neither editor-backed nor in the
     * view-scope namespace. This map lives only as long as this context.
     */
    private IdentityLinearHashtable<Name, Variant> varMap;

    ////////////////////////////////////////////////////////////////////////////

    public ExecContext()
    {
        // All slots start null, including `_`.
        macroVars = new String[MACRO_VAR_COUNT];
        varMap = new IdentityLinearHashtable<Name, Variant>();
    }

    /**
     * Copies every field by reference except macroVars, which is cloned, so an execution can
     * change macro variables without touching the prepared context. lastResult is not copied, so
     * it starts null.
     */
    private ExecContext(ExecContext cloned)
    {
        this.trace      = cloned.trace;
        this.macroName  = cloned.macroName;
        this.docView    = cloned.docView;
        this.mouseX     = cloned.mouseX;
        this.mouseY     = cloned.mouseY;
        this.macroArgs  = cloned.macroArgs;
        this.macroAllArgs = cloned.macroAllArgs;
        this.docURL    = cloned.docURL;
        this.macroVars = cloned.macroVars.clone();

        this.varMap = new IdentityLinearHashtable<Name, Variant>();
        // Must be empty initially.
    }

    /**
     * Returns false, leaving docView null, when the given view has no document. Otherwise it
     * records the view, the mouse position and the arguments. For example, null arguments give an
     * empty macroArgs and an empty macroAllArgs string.
     */
    public boolean resetForPrepare(URL docURL, DocumentView docView,
                                   String macroAllArgs,
                                   int mouseX, int mouseY)
    {
        // Clears the inherited expression state before anything else is set up.
        super.reset();

        // Cleared before the document check, so a failed reset cannot leave an earlier view in
        // place.
        this.docView = null;

        Document doc = docView.getDocument();
        if (doc == null) {
            return false;
        }

        this.docView   = docView;
        this.mouseX    = mouseX;
        this.mouseY    = mouseY;
        if (macroAllArgs == null) {
            this.macroArgs = StringUtil.EMPTY_LIST;
            this.macroAllArgs = "";
        } else {
            this.macroArgs = StringUtil.splitArguments(macroAllArgs);
            this.macroAllArgs = macroAllArgs;
        }

        // The source URL must not be null here, because equals is called on it.
        URL sourceURL = doc.getSourceURL();
        if (!sourceURL.equals(this.docURL)) {
            // The third argument is the docURL parameter, not the field, which is updated on the
            // next line.
            MacroCommandUtil.setVariables(sourceURL, null, docURL, macroVars);
            // Remembering the URL lets a later reset for the same document keep the existing
            // macroVars values.
            this.docURL = sourceURL;
        }

        // The last result `_` is cleared on every reset, even when the other macro variables are
        // kept.
        macroVars[LAST_RESULT_INDEX] = null;
        return true;
    }

    /**
     * The copy has an empty variable map, so variables set during one execution are not seen by
     * the next copy. The exception is view-scope variables, which live on the panel.
     */
    public ExecContext copyForExecute()
    {
        return new ExecContext(this);
    }

    @Override
    public Variant getGlobalVariable(Name name, XNode node)
        throws EvalException
    {
        Variant result;
        MarkManager mmgr = docView.getMarkManager();

        if (name == IMPLICIT_ELEMENT_NAME || name == SELECTED_ELEMENT_NAME) {
            // Passes true only for implicitElement, which is the one thing that distinguishes it
            // from selectedElement. The same holds for implicitNode below.
            Element elem = docView.getSelectedElement(name==IMPLICIT_ELEMENT_NAME);
            if (elem == null) {
                result = EMPTY_NODE_SET_VARIANT;
            } else {
                result = nodeSetVariant(elem);
            }
        } else if (name == IMPLICIT_NODE_NAME || name == SELECTED_NODE_NAME) {
            Node node__ = docView.getSelectedNode(name==IMPLICIT_NODE_NAME);
            if (node__ == null) {
                result = EMPTY_NODE_SET_VARIANT;
            } else {
                result = nodeSetVariant(node__);
            }
        } else if (name == SELECTED_CHARS_NAME) {
	    String chars = docView.getSelectedChars();
            // A null selection and an empty selection both yield the shared empty string.
            if (chars == null || chars.length() == 0) {
                result = EMPTY_STRING_VARIANT;
            } else {
                result = new StringVariant(chars);
            }
        } else if (name == SELECTED_NODES_NAME) {
            // With only SELECTED, the result is that one node. With SELECTED2 on a different node,
            // the result is every node in the range between the two.
            NodeMark selected  = mmgr.getSelected();
            NodeMark selected2 = mmgr.getSelected2();

            if (selected == null) {
                result = EMPTY_NODE_SET_VARIANT;
            } else {
                Node node1 = selected.getNode();
                Node node2;

                // node2 is assigned inside the condition. If SELECTED2 marks the same node as
                // SELECTED, the result falls back to a single node.
                if (selected2 != null && (node2 = selected2.getNode()) != node1) {
                    result = nodeSetVariant(node1, node2);
                } else {
                    result = nodeSetVariant(node1);
                }
            }
        } else if (name == SELECTED_NAME) {
            // selected is the first selected node in sibling order. selected2 is the last one, and
            // it is empty when only one node is selected.
            Node node__ = getSelectedNode(docView, true);
            if (node__ == null) {
                result = EMPTY_NODE_SET_VARIANT;
            } else {
                result = nodeSetVariant(node__);
            }
        } else if (name == SELECTED2_NAME) {
            Node node__ = getSelectedNode(docView, false);
            if (node__ == null) {
                result = EMPTY_NODE_SET_VARIANT;
            } else {
                result = nodeSetVariant(node__);
            }
        } else if (name == CLICKED_ELEMENT_NAME || name == CLICKED_NODE_NAME) {
            // Resolves the node under the mouse position recorded at reset. For clickedElement, a
            // non-element hit such as a text node is replaced by its parent element.
            Node node__ = docView.viewToModel(mouseX, mouseY);
            if (node__ != null && name == CLICKED_ELEMENT_NAME &&
                node__.getType() != Node.Type.ELEMENT) {
                node__ = node__.getParentElement();
            }
            if (node__ == null) {
                result = EMPTY_NODE_SET_VARIANT;
            } else {
                result = nodeSetVariant(node__);
            }
        } else if (name == DOT_NAME || name == DOT_OFFSET_NAME) {
            // dot yields the text node holding the caret, and dotOffset yields its character
            // offset. When there is no dot, they yield an empty node-set and -1 respectively. The
            // mark branch below follows the same pattern.
            TextLocation loc = mmgr.getDot();
            if (loc == null) {
                if (name == DOT_NAME) {
                    result = EMPTY_NODE_SET_VARIANT;
                } else {
                    result = NO_OFFSET_VARIANT;
                }
            } else {
                if (name == DOT_NAME) {
                    result = nodeSetVariant(loc.getTextNode());
                } else {
                    result = new NumberVariant(loc.getOffset());
                }
            }
        } else if (name == MARK_NAME || name == MARK_OFFSET_NAME) {
            TextLocation loc = mmgr.getMark();
            if (loc == null) {
                if (name == MARK_NAME) {
                    result = EMPTY_NODE_SET_VARIANT;
                } else {
                    result = NO_OFFSET_VARIANT;
                }
            } else {
                if (name == MARK_NAME) {
                    result = nodeSetVariant(loc.getTextNode());
                } else {
                    result = new NumberVariant(loc.getOffset());
                }
            }
        } else if (name == CLIPBOARD_NAME) {
	    XMLClipboard clip = XMLClipboard.getInstance();
	    String str = clip.get();
            if (str == null) {
                result = EMPTY_STRING_VARIANT;
            } else {
                result = new StringVariant(str);
            }
        } else if (name == SYSTEM_SELECTION_NAME) {
            String str = ClipboardUtil.getSelection();
            if (str == null) {
                result = EMPTY_STRING_VARIANT;
            } else {
                result = new StringVariant(str);
            }
        } else if (name == HAS_EXPLICIT_SELECTION_NAME) {
            // True when either a node selection (SELECTED) or a text mark (MARK) exists.
            result = new BooleanVariant(mmgr.getSelected() != null ||
                                        mmgr.getMark() != null);
        } else {
            // Return a variable previously set by setVariable().
            result = getVariableMap(name).get(name);
            if (result == null) {
                result = EMPTY_STRING_VARIANT;
            }
        }

        return result;
    }

    // Returns the first (or, if first is false, the last) of the selected
    // nodes in sibling order.
    static final Node getSelectedNode(DocumentView docView, boolean first)
    {
        Node node1 = docView.getSelectedNode();
        if (node1 == null) {
            return null;
        }

        Node node2 = docView.getSelectedNode2();
        if (node2 == null || node2 == node1) {
            return (first ? node1 : null);
        }

        // Assumes node2 comes earlier until the forward walk from node1 actually meets it.
        boolean swap = true;
        for (Node node = node1; node != null; node = node.getNextSibling()) {
            if (node == node2) {
                swap = false;
                break;
            }
        }

        if (swap) {
            Node tmp = node2;
            node2 = node1;
            node1 = tmp;
        }

        return (first ? node1 : node2);
    }

    /**
     * Returns null if the node-set constructor throws.
     */
    private static final PermanentNodeSetVariant nodeSetVariant(Node node)
    {
        PermanentNodeSetVariant var = null;
        try {
            var = new PermanentNodeSetVariant(
                          new SingleNodeIterator(node));
        } catch (EvalException ignored)  {
        }
        return var;
    }

    /**
     * Builds the set from the children of node1's parent element, from node1 through node2, as
     * returned by EditUtil.getRange. A null range gives the shared empty set.
     */
    private static final PermanentNodeSetVariant nodeSetVariant(Node node1,
                                                                Node node2)
    {
        PermanentNodeSetVariant var = null;

        Element parent = node1.getParentElement();

        Node[] nodes = EditUtil.getRange(parent, node1, node2);
        if (nodes == null) {
            return EMPTY_NODE_SET_VARIANT;
        }

        try {
            var = new PermanentNodeSetVariant(
                          new ArrayNodeIterator(nodes));
        } catch (EvalException ignored)  {
        }
        return var;
    }

    ////////////////////////////////////////////////////////////////////////////

    private IdentityLinearHashtable<Name, Variant> getVariableMap(Name name)
    {
        // The view-scope map is kept as a client property of the view's DocumentPane, keyed by the
        // namespace object. It is created on first use and then lasts across macro executions in
        // that view. All other names use this context's varMap.
        if (name.namespace == VIEW_SCOPE_NAMESPACE) {
            IdentityLinearHashtable<Name, Variant> map = 
                (IdentityLinearHashtable<Name, Variant>)
                ((DocumentPane) docView.getPanel()).getClientProperty(
                    VIEW_SCOPE_NAMESPACE);

            if (map == null) {
                map = new IdentityLinearHashtable<Name, Variant>();
                ((DocumentPane) docView.getPanel()).putClientProperty(
                    VIEW_SCOPE_NAMESPACE, map);
            }

            return map;
        } else {
            return varMap;
        }
    }

    /**
     * Assigning an editor-backed name changes the view's selection or marks right away, and an
     * empty node-set generally clears the matching selection. Values that cannot be applied raise
     * IllegalArgumentException. Names not handled here are stored as plain variables through
     * getVariableMap.
     */
    public void setVariable(Name name, Variant value)
        throws IllegalArgumentException
    {
        MarkManager mmgr = docView.getMarkManager();

        if (name == IMPLICIT_ELEMENT_NAME || name == SELECTED_ELEMENT_NAME ||
            name == IMPLICIT_NODE_NAME    || name == SELECTED_NODE_NAME)
        {
            // Only the first node of the set is used for these four names. Any others are ignored.
            Node[] nodes = toNodes(value);
            if (nodes == null || nodes.length == 0) {
                if (mmgr.getSelected() != null) {
                    clearNodeSelection(mmgr);
                }
                return;
            }

            Node node = nodes[0];

            // The element names reject non-element nodes, while the node names accept any node.
            if ((name == IMPLICIT_ELEMENT_NAME || name == SELECTED_ELEMENT_NAME) &&
                node.getType() != Node.Type.ELEMENT) {
                throw new IllegalArgumentException(
                    "node '" + node + "' should be an element");
            }

            docView.selectNode(node);
        } else if (name == SELECTED_CHARS_NAME) {
            // An empty set removes MARK, which clears the character selection, and only if a MARK
            // exists.
            Node[] nodes = toNodes(value);
            if (nodes == null || nodes.length == 0) {
                if (mmgr.getMark() != null) {
                    mmgr.remove("MARK");
                }
                return;
            }

            // The selection starts at the beginning of the first text node found from the set's
            // nodes in order. If a node yields no text node, the next node is tried.
            TextNode textNode1 = null;
            for (int i=0; i<nodes.length; ++i) {
                textNode1 = (TextNode)
                    Traversal.traverse(nodes[i], Traversal.textNodeFinder);
                if (textNode1 != null) {
                    break;
                }
            }

            // Searching backwards from the last node gives the end point, and the selection ends
            // at that text node's full length. For example, for [p1, p2] it runs from offset 0 of
            // p1's first text node to the end of p2's last text node.
            TextNode textNode2 = null;
            for (int i=nodes.length-1; i>=0; --i) {
                textNode2 = (TextNode) Traversal.traverseBackwards(
                                           nodes[i], Traversal.textNodeFinder);
                if (textNode2 != null) {
                    break;
                }
            }

            if (textNode1 == null || textNode2 == null) {
                throw new IllegalArgumentException(
                    "no text nodes found in node-set value '" + value + "'");
            }

            docView.selectText(textNode1, 0, textNode2, textNode2.getTextLength());
        } else if (name == SELECTED_NODES_NAME) {
            Node[] nodes = toNodes(value);
            if (nodes == null || nodes.length == 0) {
                if (mmgr.getSelected() != null) {
                    clearNodeSelection(mmgr);
                }
                return;
            }

            // Only the first and last nodes matter. They are selected as a sibling range, so the
            // nodes between them in the set are ignored.
            Node node1 = nodes[0];
            Node node2 = nodes[nodes.length-1];

            if (node1 == node2) {
                docView.selectNode(node1);
            } else if (node1.isSiblingOf(node2)) {
                docView.selectNodeRange(node1, node2);
            } else {
                throw new IllegalArgumentException(
                    "node '" + node1 + "' should be a sibling of " +
                    "' node '" + node2 + "'");
            }
        } else if (name == SELECTED_NAME) {
            Node[] nodes = toNodes(value);
            NodeMark selected  = mmgr.getSelected();
            if (nodes == null || nodes.length == 0) {
                if (selected != null) {
                    clearNodeSelection(mmgr);
                }
                return;
            }

            Node node = nodes[0];
            // Does nothing when SELECTED already marks this node. Otherwise the three mark changes
            // are made between beginMark and endMark.
            if (selected == null || selected.getNode() != node) {
                // Set the SELECTED mark to node and make sure that there's no
                // MARK and no SELECTED2.
                mmgr.beginMark();
                mmgr.remove("MARK");
                mmgr.remove("SELECTED2");
                mmgr.set("SELECTED", node);
                mmgr.endMark();
            }
        } else if (name == SELECTED2_NAME) {
            Node[] nodes = toNodes(value);
            NodeMark selected2  = mmgr.getSelected2();
            if (nodes == null || nodes.length == 0) {
                if (selected2 != null) {
                    // Remove existing SELECTED2.
                    mmgr.remove("SELECTED2");
                }
                return;
            }

            Node node = nodes[0];
            // Adding SELECTED2 requires an existing SELECTED on a sibling node. Reassigning the
            // same node is a no-op.
            if (selected2 == null || selected2.getNode() != node) {
                NodeMark selected  = mmgr.getSelected();
                if (selected == null) {
                    throw new IllegalArgumentException(
                        "node mark '" + "SELECTED" +
                        "' should exist before adding node mark '" +
                        "SELECTED2" + "'");
                }

                Node node1 = selected.getNode();
                if (!node.isSiblingOf(node1)) {
                    throw new IllegalArgumentException(
                        "node '" + node + "' should be a sibling of " +
                        "'" + "SELECTED" + "' node '" + node1 + "'");
                }

                mmgr.set("SELECTED2", node);
            }
        } else if (name == DOT_NAME) {
            Node[] nodes = toNodes(value);
            TextLocation loc = mmgr.getDot();
            // The dot can be moved but never removed. An empty set is accepted only when there is
            // no dot.
            if (nodes == null || nodes.length == 0) {
                if (loc != null) {
                    throw new IllegalArgumentException(
                        "text location '" + "DOT" + "' cannot be removed");
                }
                return;
            }

            Node node = nodes[0];
            if (!(node instanceof TextNode)) {
                throw new IllegalArgumentException(
                    "'" + node + "' is not a text node: " +
                    "cannot mark it as being a text location");
            }

            // A new dot is placed at offset 0 of the text node. If the dot is already in that
            // node, it is left where it is, whatever its offset.
            if (loc == null || loc.getNode() != node) {
                mmgr.set("DOT", (TextNode) node, 0, true);
            }
        } else if (name == MARK_NAME) {
            Node[] nodes = toNodes(value);
            TextLocation loc = mmgr.getMark();
            if (nodes == null || nodes.length == 0) {
                if (loc != null) {
                    mmgr.remove("MARK");
                }
                return;
            }

            Node node = nodes[0];
            if (!(node instanceof TextNode)) {
                throw new IllegalArgumentException(
                    "'" + node + "' is not a text node: " +
                    "cannot mark it as being a text location");
            }

            // Setting MARK replaces any node selection. The new mark starts at offset 0 of the
            // text node and is left alone if it is already in that node.
            if (loc == null || loc.getNode() != node) {
                mmgr.beginMark();
                mmgr.remove("SELECTED2");
                mmgr.remove("SELECTED");
                mmgr.set("MARK", (TextNode) node, 0);
                mmgr.endMark();
            }
        } else if (name == DOT_OFFSET_NAME || name == MARK_OFFSET_NAME) {
            // The offset is clamped to the range from 0 to the text length. For example, with a
            // text length of 5, a value of 7.6 rounds to 8 and becomes 5, and a value of -2
            // becomes 0.
            int offset = toOffset(value);

            String key;
            if (name == DOT_OFFSET_NAME) {
                key = "DOT";
            } else {
                key = "MARK";
            }

            // The keys "DOT" and "MARK" are the same strings used with the MarkManager elsewhere
            // in this class.
            TextLocation loc = (TextLocation) mmgr.get(key);
            if (loc == null) {
                throw new IllegalArgumentException(
                    "text location '" + key + "' does not exist: " +
                    "cannot move it");
            }

            TextNode textNode = loc.getTextNode();
            if (offset < 0) {
                offset = 0;
            } else if (offset > textNode.getTextLength()) {
                offset = textNode.getTextLength();
            }

            // The location is moved only when the clamped offset differs from the current one.
            if (loc.getOffset() != offset) {
                loc.moveTo(textNode, offset);
            }
        } else if (name == CLICKED_ELEMENT_NAME || name == CLICKED_NODE_NAME ||
                   name == HAS_EXPLICIT_SELECTION_NAME) {
            throw new IllegalArgumentException(
                "variable '" + name.localPart + "' is read-only");
        } else if (name == CLIPBOARD_NAME) {
            XMLClipboard clip = XMLClipboard.getInstance();
            // toString returns an empty string when conversion fails, so an unconvertible value
            // empties the clipboard.
            clip.set(toString(value));
            docView.notifyContextChangeListeners();
        } else if (name == SYSTEM_SELECTION_NAME) {
            ClipboardUtil.setSelection(toString(value));
        } else {
            // Names in the view-scope namespace land in the panel's map. All other names land in
            // varMap.
            getVariableMap(name).put(name, value);
        }
    }

    /**
     * Removes SELECTED2 and SELECTED between beginMark and endMark. Callers check for a SELECTED
     * mark before calling.
     */
    private static final void clearNodeSelection(MarkManager mmgr)
    {
        mmgr.beginMark();
        // Remove SELECTED2 (if any).
        mmgr.remove("SELECTED2");
        // Remove SELECTED (if any).
        mmgr.remove("SELECTED");

        mmgr.endMark();
    }

    /**
     * Returns null when the value cannot be converted to a node-set. An error while iterating ends
     * the list early instead of failing. Each node must belong to the view's document. Attributes
     * are replaced by their parent and the document node by its root element. Direct non-element
     * children of the document are skipped. Duplicates are dropped, keeping first-seen order.
     */
    private Node[] toNodes(Variant var)
        throws IllegalArgumentException
    {
        NodeIterator iter = null;

        try {
            iter = var.convertToNodeSet();
        } catch (EvalException e) {
            return null;
        }

        Document doc = docView.getDocument();

        ArrayList list = new ArrayList();
        for (;;) {
            XNode xnode = null;
            try {
                xnode = iter.next();
            } catch (EvalException e) {
                xnode = null;
            }

            if (xnode == null) {
                break;
            }

            // A node whose document() is not the view's document, including one with no document,
            // fails the whole conversion.
            Document doc2 = (Document) xnode.document();
            if (doc2 != doc) {
                throw new IllegalArgumentException(
                    "node-set value '" + var + "' contains nodes which " +
                    "are not attached to a document or which are attached to " +
                    "a document which is different from '" + doc.getSourceURL() + "'");
            }

            switch (xnode.type()) {
            case ATTRIBUTE:
                xnode = xnode.parent();
                break;
            case DOCUMENT:
                xnode = doc.getRootElement();
                break;
            default:
                if (xnode.parent() == doc && xnode.type() != XNode.Type.ELEMENT) {
                    continue; // Ignore these nodes.
                }
                break;
            }

            boolean unique = true;
            for (int i=0, size=list.size(); i<size; ++i) {
                // Duplicates are detected by identity with a linear scan, so the cost grows with
                // the square of the set size.
                if (xnode == (Node) list.get(i)) {
                    unique = false;
                    break;
                }
            }

            if (unique) {
                list.add((Node) xnode);
            }
        }

        Node[] nodes = new Node[list.size()];
        list.toArray(nodes);
        return nodes;
    }

    /**
     * Rejects NaN and infinite values. The error message is "not a number" unless the conversion
     * itself failed, in which case the exception's reason is used. Math.rint rounds halves to
     * even, so 2.5 gives 2 and 3.5 gives 4, and the int cast saturates very large values before
     * the caller clamps them.
     */
    private static int toOffset(Variant var)
        throws IllegalArgumentException
    {
        double num;
        String e = "not a number";

        try {
            num = var.convertToNumber();
        } catch (EvalException ex) {
            num = Double.NaN;
            e = ThrowableUtil.reason(ex);
        }

        if (Double.isNaN(num) || Double.isInfinite(num)) {
            throw new IllegalArgumentException(
                "'" + var + "' is not a character offset: " + e);
        }

        return (int) Math.rint(num);
    }

    /**
     * A failed conversion yields an empty string instead of an error.
     */
    private static String toString(Variant var)
    {
        String str = "";

        try {
            str = var.convertToString();
        } catch (EvalException ex) {
        }

        return str;
    }
}
