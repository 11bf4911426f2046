package com.obdelio.xmledit.cmd.xsearch;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContextImpl;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.NodeIterator;
import com.obdelio.xml.xpath.NodeSetExpr;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NavigationHistory;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Binding;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.CommandEvent;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Rectangle;
import java.util.HashMap;

/**
 * The __xpathSearch__ command.
 * Finds an element or a sequence of elements by
 * evaluating an XPath node set expression. The matched elements (or
 * elements substituted to leaf text nodes, comments, procesing
 * instructions or attributes) become selected.
 */
public class XPathSearch extends RecordableCommand implements PrefixToNamespace {		
    private static boolean dialogHasHelp = false;

    /**
     * Specifies whether this command's search dialog has a "Help"
     * button.
     *
     * @param hasHelp true for a search dialog with a "Help"
     * button. false for a search dialog with no "Help" button.
     */
    public static void setDialogHasHelp(boolean hasHelp) {
	XPathSearch.dialogHasHelp = hasHelp;
    }

    /**
     * Is this command's search dialog have a "Help" button? 
     *
     * @return true for a search dialog with a "Help"
     * button. false for a search dialog with no "Help" button.
     */
    public static boolean getDialogHasHelp() {
	return dialogHasHelp;
    }

    //---

    /** The node where the expression is to be evaluated. */
    private XNode contextNode;

    /** The node set expression. */
    private String expression;

    /** The node set expression compiled to a NodeSetExpr. */
    private NodeSetExpr selector;

    private HashMap<String,Namespace> prefixToNamespaceMap = 
	new HashMap<String,Namespace>();

    /**
     * Prepares a search for an XPath node set expression in the XML
     * document associated with the specified DocumentView. Determines
     * the context node and, if an expression is specified, parses it.
     * The execute() method is called afterwards.
     *
     * @param view the document view whose XML document is to be
     * searched.
     *
     * @param spec optional flags followed by the node set expression
     * to look for:
     *
     * <b>&#91;flags&#93; expression</b>
     *
     * <p>If the expression contains "{", namespaces may be specified
     * using Clark's notation: each <b>{namespace-uri}</b> is replaced
     * by a generated prefix bound to this namespace. Otherwise,
     * prefixes are resolved using the namespace prefix map of the
     * context node.
     *
     * <p>The following flags may be used:
     *
     *	<dl>
     *	  <dt>[implicitElement]</dt>
     *		<dd>When no node is selected, the parent element of
     *		the text node containing the caret is the context
     *		node.</dd>
     *	  <dt>[implicitNode]</dt>
     *		<dd>When no node is selected, the text node containing
     *		the caret is the context node.
     *		
     *		<p>Note that "[implicitElement]" flag takes precedence
     *		over "[implicitNode]" if both are specified.</dd>
     * <dt>[again]</dt>
     * <dd>To re-execute the last search.</dd>
     *	</dl>
     *
     * <p>The flags end at the first space following the opening
     * "[".
     *
     * @return false if the command cannot be executed; true otherwise.
     */
    @Override
    public boolean prepare(DocumentView view, String spec, int dummy1, int dummy2) {	
	contextNode = null;
	expression = null;
	selector = null;

	MarkManager marks = view.getMarkManager();
	if (marks == null) {
	    return false;	    
	}

	// ---
	
	if ("[again]".equals(spec)) {
	    if (lastSearch == null) {
		// No previous search. Reported by doExecute().
		return true;
	    }

	    // The previous search, with its flags, is parsed again so the context node and the
	    // expression are recomputed from the current selection.
	    spec = lastSearch;
	}

	boolean implicitElement = false;
	boolean implicitNode = false;

	// Check spec further.

	if (spec != null && spec.startsWith("[")) {
	    String flags;

	    // The search for the space starts at index 1, so everything up to the first space is
	    // flags. With no space the whole spec is flags and no expression is left, which makes
	    // doExecute() show the form.
	    int k = spec.indexOf(' ', 1);
	    if (k > 0) {				    
		flags = spec.substring(0, k);
		spec = spec.substring(k + 1);
	    } else {
		flags = spec;
		spec = null;
	    }
	    
	    implicitElement = (flags.indexOf("[implicitElement]") >= 0);
	    // If both flags are given, implicitElement wins and implicitNode stays false.
	    if (!implicitElement) {
		implicitNode = (flags.indexOf("[implicitNode]") >= 0);
	    }
	}

	// ---

	// Try figuring out the context node.

	NodeMark mark = marks.getSelected();
	if (mark != null) {
	    // There is a selected node.

	    contextNode = mark.getNode();

	    NodeMark mark2 = marks.getSelected2();
	    // A range of several selected nodes has no single context node, so the command is
	    // disabled.
	    if (mark2 != null && mark2.getNode() != contextNode) {
		// Many nodes selected.
		return false;
	    }
	} else if (implicitElement || implicitNode) {
	    // No node selected.
	    // But infer the context node if possible.

	    TextLocation dot = marks.getDot();
	    if (dot == null) {
		return false;
	    }

	    TextLocation mark2 = marks.getMark();
	    // A caret that spans a text selection, rather than sitting at one point, gives no context
	    // node.
	    if (mark2 != null 
		&& (mark2.getTextNode() != dot.getTextNode() ||
		    mark2.getOffset() != dot.getOffset())) {
		// Text is selected.
		return false; 
	    }

	    contextNode = dot.getTextNode();
	    if (implicitElement) {
		// The caret text node's parent becomes the context node, the element that contains the
		// text.
		contextNode = contextNode.parent();
	    } 
	} else {
	    return false;
	}

	// ---

	if (spec != null && spec.length() > 0) {
	    spec = spec.trim();

	    PrefixToNamespace prefixToNamespace;

	    if (spec.indexOf('{') >= 0) {
		// spec looks like an XPath expression. One which
		// uses Clark's notation to express full namespace
		// names.

		prefixToNamespaceMap.clear();
		// Clark's notation is rewritten to generated prefixes; the base-36 timestamp makes these
		// prefixes unlikely to clash with prefixes the user wrote. For example "{urn:a}p" becomes
		// a prefix such as "lx3k0" followed by ":p".
		expression = 
		    substituteNamespaces(spec, 
					 Long.toString(System.currentTimeMillis(), 
						       36), 
					 prefixToNamespaceMap);
		// This object resolves the generated prefixes first and falls back to the context node's
		// prefix map for any other prefix.
		prefixToNamespace = this;
	    } else {
		expression = spec;
		prefixToNamespace = contextNode.namespacePrefixMap();
	    }

	    try {
		selector = ExprParser.parseNodeSetExpr(expression, 
						       prefixToNamespace);
	    } catch (ParseException e) {
		return false;
	    }
	}

	return true;
    }

    /**
     * Returns the expression unchanged if braces are unbalanced, nested or empty; the parser then
     * reports it. Each distinct URI is given one prefix, so "{u}a/{u}b" becomes "P0:a/P0:b" when
     * the prefix argument is P.
     */
    private static final String substituteNamespaces(String expression,
						     String prefix, 
						     HashMap<String,Namespace> prefixToNamespaceMap) {
	HashMap<String,String> namespaceToPrefixMap = new HashMap<String,String>();
	int hack = 0;
	String nsPrefix;

	StringBuilder buf = new StringBuilder();
	StringBuilder namespace = null;

	int n = expression.length();
	for (int k = 0; k < n; ++k) {
	    char ch = expression.charAt(k);

	    switch (ch) {
	    case '{':
		if (namespace != null) {
		    // Unbalanced '{'.
		    return expression;
		}
		namespace = new StringBuilder();
		break;
	    case '}':
		if (namespace != null) {
		    // Be pragmatic. No strict XML syntax check.
		    nsPrefix = namespace.toString().trim();
		    if (nsPrefix.length() == 0) {
			return expression;
		    }

		    // Substitute {namespace} => prefix.

		    String p = namespaceToPrefixMap.get(nsPrefix);
		    if (p == null) {
			// The counter goes after the timestamp prefix, giving P0, P1, ... in order of first
			// appearance.
			p = prefix + hack++;
			prefixToNamespaceMap.put(p, Namespace.get(nsPrefix));			
		    
			namespaceToPrefixMap.put(nsPrefix, p);
		    }

		    buf.append(p);
		    buf.append(':');

		    namespace = null;
		} else {
		    // Unbalanced '}'.
		    return expression;
		}

		break;
	    default:
		if (namespace != null) {
		    namespace.append(ch);
		} else {
		    buf.append(ch);
		}
		break;
	    }
	}
		
	if (namespace != null) {
	    // Unbalanced '{'.
	    return expression;
	}

	return buf.toString();	
    }

    @Override
    public Namespace prefixToNamespace(String prefix) {
	Namespace namespace = prefixToNamespaceMap.get(prefix);
	// A prefix that was not generated is resolved against the context node, so Clark and ordinary
	// prefixes can be mixed.
	if (namespace == null) {
	    namespace = contextNode.namespacePrefixMap().prefixToNamespace(prefix);
	}
	return namespace;
    }

    //---

    private XPathSearchForm xpathSearchForm;
    private String lastSearch;

    @Override
    protected Object doExecute(DocumentView view, String spec, int dummy1, int dummy2) {
	if ("[again]".equals(spec)) {
	    if (lastSearch == null) {
		Alert.showError(view.getPanel(), Msg.msg("XS.noPreviousSearch"));
		return EXECUTION_FAILED;
	    }

	    spec = lastSearch;
	}

	// A null selector means prepare() parsed no expression, so the user is asked for one.
	boolean formDisplayed = (selector == null);
	if (formDisplayed) {
	    if (xpathSearchForm == null) {
		// Construct the XPathSearchForm associated
		// with this command.

		// Try generating a hint about the key binding which
		// can be used to repeat the search.

		String binding = null;

		Command command = Commands.getCommand("xpathSearch");
		if (command != null) {
		    // The hint is shown only when "[again]" is bound to a key; mouse bindings are ignored.
		    Binding keyBinding = view.findBinding(command, "[again]");
		    if (keyBinding != null && keyBinding.isKeyBinding()) {
			binding = keyBinding.triggerToString();
		    }
		}

		xpathSearchForm = new XPathSearchForm(binding);

		// The action that will be forced when "ENTER" is
		// pressed while the focus is into some
		// XPathSearchForm widget.

		xpathSearchForm.setActionCommand("ok");
	    }

	    // Ask the user to provide additional parameters.

	    XPathSearchDialog dialog =
		new XPathSearchDialog(view.getPanel(), 
				      Msg.msg("XS.title"), 
				      dialogHasHelp,
				      xpathSearchForm);

	    // The dialog listens only while it is open, so the form can be reused by later dialogs
	    // without keeping old ones attached.
	    xpathSearchForm.addActionListener(dialog);

	    XSearchFormInfo info = dialog.getInfo(contextNode.namespacePrefixMap());

	    xpathSearchForm.removeActionListener(dialog);

	    if (info == null) {
		// Cancelled.
		return EXECUTION_FAILED;
	    }

	    expression = info.expression;
	    selector = info.selector;

	    xpathSearchForm.getAdvancedXSearchForm().addToHistory(expression);
	}

	// ---
	
	XNode firstNode = null;
	XNode lastNode = null;
	XNode lastMatch = null;

	try {
	    NodeIterator nodes = selector.eval(contextNode, new ExprContextImpl());

	    for (;;) {
		XNode node = nodes.next();
		if (node == null) {
		    break;
		}

		// Attributes map to their owner element, and text, comments and PIs are kept only inside
		// an element. Any other node type, such as the document node, is dropped.
		switch (node.type()) {
		case ATTRIBUTE:
		    // The matched node is the parent element of that 
		    // attribute.
		    //
		    node = node.parent();
		    break;
		case ELEMENT:
		    break;
		case TEXT: case COMMENT: case PROCESSING_INSTRUCTION:
		    // Skip nodes which are not contained in an element.
		    if (node.parent().type() != XNode.Type.ELEMENT) {
			node = null;
		    }
		    break;
		default:
		    node = null;
		    break;
		}
		
		if (node != null) {		    
		    if (lastMatch == null) {
			firstNode = node;
			lastNode = node;
		    } else {
			// Matches are merged only while each one directly follows the previous one as a
			// sibling, so one contiguous range can be selected. At the first gap the selection
			// falls back to the first match alone.
			if (node.preceding() != lastMatch) {
			    // More than one matched range: keep only
			    // the first matched node.
			    lastNode = firstNode;
			    break;
			}

			lastNode = node;
		    }

		    lastMatch = node;
		}
	    }
	} catch (EvalException e) {
	    Alert.showError(view.getPanel(),
			    Msg.msg("XS.cannotEval", 
				    ShowStatus.shorten(expression, 80),
				    ThrowableUtil.reason(e)));
	    return EXECUTION_FAILED;
	}

	if (firstNode == null) {
	    // No match. Note that matched nodes of other types (e.g.
	    // the document node) have been skipped above.
	    //
	    ShowStatus.showStatus(Msg.msg("XS.notFound", 
					  ShowStatus.shorten(expression, 40)));
	    return EXECUTION_FAILED;
	}

	// ---
	
	if (formDisplayed) {
	    // Remember the flags and the expression specified in the
	    // form, so that the search can be repeated by "[again]".

	    StringBuilder buf = new StringBuilder();
	    // The stored spec is the flags followed by the expression, so "[again]" finds a selector
	    // in prepare() and does not reopen the form.
	    if (spec != null && spec.length() > 0) {
		buf.append(spec.trim());
		buf.append(' ');
	    }
	    buf.append(expression);

	    spec = buf.toString();
	}

	lastSearch = spec; // May be null.

	// Remember old location, select the matched nodes and
	// scroll to them. Then record the old location.

	NavigationHistory.Location beforeLoc = 
	    NavigationHistory.locationFromMarks(view.getMarkManager());

	Node gotoNode;

	// Several contiguous matches become a node range, and the view scrolls to its last node.
	if (lastNode != firstNode) {
	    gotoNode = (Node) lastNode;
	    view.selectNodeRange((Node) firstNode, gotoNode);
	} else {
	    gotoNode = (Node) firstNode;	    
	    view.selectNode(gotoNode);
	}

	// ---

	view.ensureViewIsExpanded(gotoNode);

	Rectangle r = view.modelToView(gotoNode);
	if (r != null) {
	    view.makeRectangleVisible(r);
	}

	// The pre-search location is added only after the new selection is made, so going back returns
	// there.
	NavigationHistory.add(beforeLoc);

	return null;
    }

    @Override
    protected boolean notifyCommandListeners(DocumentView view,
					     String spec, int dummy1, int dummy3, 
					     CommandEvent.Status status, Object result) {
	if (status == CommandEvent.Status.EXECUTED) {
	    // Listeners and recording receive the resolved search rather than "[again]", so a replay
	    // repeats the same expression.
	    spec = lastSearch;
	}

	return view.notifyCommandListeners(this, spec, dummy1, dummy3,
					   status, result);
    }
}
