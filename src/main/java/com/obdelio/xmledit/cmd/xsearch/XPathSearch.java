/*
 * Runs an XPath search over the document and selects what it finds. prepare must run before
 * doExecute: it reads option flags and the expression from the action command, picks the context
 * node from the selection or caret, and parses the expression, rewriting {uri} namespace forms
 * into generated prefixes that prefixToNamespace later resolves. doExecute prompts with a reused
 * dialog when nothing was parsed, evaluates the expression, narrows the matches to one element or
 * a run of adjacent siblings, selects it and records the search so that "[again]" can repeat it.
 */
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

import java.awt.Container;
import java.awt.Rectangle;
import java.util.HashMap;

public class XPathSearch extends RecordableCommand
	implements PrefixToNamespace
{
    public static void setDialogHasHelp(boolean dialogHasHelp)
    {
	// Static, so the setting applies to every dialog this command opens afterwards.
	XPathSearch.dialogHasHelp = dialogHasHelp;
    }

    public static boolean getDialogHasHelp()
    {
	return dialogHasHelp;
    }

    public XPathSearch()
    {
    }

    @Override
    public boolean prepare(DocumentView view, String actionCommand,
	int x, int y)
    {
	// Cleared on each call so a selector from an earlier run cannot carry over; doExecute prompts
	// whenever selector stays null.
	contextNode = null;
	expression = null;
	selector = null;

	MarkManager markManager = view.getMarkManager();
	if (markManager == null) {
	    return false;
	}

	if ("[again]".equals(actionCommand)) {
	    if (lastSearch == null) {
		// Returns true with no selector so that doExecute runs and reports that there is no
		// previous search.
		return true;
	    }

	    actionCommand = lastSearch;
	}

	boolean implicitElement = false;
	boolean implicitNode = false;

	if (actionCommand != null && actionCommand.startsWith("[")) {
	    // Options are the text before the first space; e.g. "[implicitElement] //para" splits at
	    // index 17 into "[implicitElement]" and "//para". With no space the whole string is
	    // options and no expression is left, so the user is prompted.
	    int rightBrac = actionCommand.indexOf(' ', 1);

	    String opts = null;
	    if (rightBrac > 0) {
		opts = actionCommand.substring(0, rightBrac);
		actionCommand = actionCommand.substring(rightBrac + 1);
	    } else {
		opts = actionCommand;
		actionCommand = null;
	    }

	    implicitElement = (opts.indexOf("[implicitElement]") >= 0);
	    // When both flags appear, implicitElement wins and implicitNode stays false.
	    if (!implicitElement) {
		implicitNode = (opts.indexOf("[implicitNode]") >= 0);
	    }
	}

	// Find and possibly validate the starting node wrt which a relative
	// XPath expression should be evaluated.

	NodeMark dot = markManager.getSelected();
	if (dot != null) {
	    contextNode = dot.getNode();

	    NodeMark mark = markManager.getSelected2();
	    // A selection spanning two different nodes gives no single context, so the command is
	    // refused.
	    if (mark != null && mark.getNode() != contextNode) {
		return false;
	    }
	} else {
	    // Without a selected node, a caret position is usable only when an implicit option was
	    // given and no text range is selected, meaning mark and dot coincide.
	    if (!implicitElement && !implicitNode) {
		return false;
	    }

	    TextLocation dotLoc = markManager.getDot();
	    if (dotLoc == null) {
		return false;
	    }

	    TextLocation markLoc = markManager.getMark();
	    if (markLoc != null) {
		if (markLoc.getTextNode() != dotLoc.getTextNode() ||
		    markLoc.getOffset() != dotLoc.getOffset()) {
		    return false;
		}
	    }

	    contextNode = dotLoc.getTextNode();
	    if (implicitElement) {
		contextNode = contextNode.parent();
	    }
	}

	if (actionCommand != null && actionCommand.length() > 0) {
	    PrefixToNamespace prefixToNamespace = null;

	    actionCommand = actionCommand.trim();

	    if (actionCommand.indexOf('{') >= 0) {
		prefixToNamespaceMap.clear();

		// Prefixes are built from the current time in base 36 plus a counter, so each run gets a
		// fresh set.
		String uniqueBase = Long.toString(System.currentTimeMillis(), 36);
		expression = substituteNamespaces(actionCommand, uniqueBase,
		    prefixToNamespaceMap);

		prefixToNamespace = this;
	    } else {
		// Simple and fast.
		expression = actionCommand;

		// With no braces, prefixes in the expression resolve only through the context node's
		// in-scope map.
		prefixToNamespace = contextNode.namespacePrefixMap();
	    }

	    try {
		selector = ExprParser.parseNodeSetExpr(expression, 
		    prefixToNamespace);
	    } catch (ParseException pe) {
		return false;
	    }
	}

	return true;
    }

    // Helpers ----------------------------------------------------------------

    // VERY SIMPLE: It may make errors, e.g. in an XPath string literal
    // like: "{A{B{C{D".

    private static final String substituteNamespaces(String expr, 
	String uniqueBase, HashMap<String, Namespace> prefixToNamespaceMap)
    {
	// Replaces each {uri} with a generated prefix and a colon, reusing one prefix per distinct
	// URI; e.g. with base "abc", "{u1}a/{u2}b/{u1}c" becomes "abc0:a/abc1:b/abc0:c" and the map
	// gets abc0 and abc1. On nested, empty or unmatched braces the input is returned unchanged.
	HashMap<String, String> namespaceToPrefixMap = 
	    new HashMap<String, String>();

	int num = 0;

	StringBuilder sb = new StringBuilder();
	StringBuilder ns = null;

	int slen = expr.length();

	int i;
	for (i = 0; i < slen; ++i) {
	    char c = expr.charAt(i);

	    switch (c) {
	    case '{': 
	    {
		if (ns == null) {
		    ns = new StringBuilder();
		} else {
		    // Error: nested braces.
		    return expr;
		}
		break;
	    }
	    case '}':
		if (ns != null) {
		    String namespace = ns.toString().trim();
		    if (namespace.length() == 0) {
			// Error: empty namespace.
			return expr;
		    }

		    String prefix = namespaceToPrefixMap.get(namespace);
		    if (prefix == null) {
			prefix = uniqueBase + (num++);
			prefixToNamespaceMap.put(prefix, 
			    Namespace.get(namespace));
			namespaceToPrefixMap.put(namespace, prefix);
		    }

		    sb.append(prefix).append(':');

		    ns = null;
		} else {
		    // Error: unmatched but seen brace.
		    return expr;
		}
		break;

	    default:
		if (ns != null) {
		    ns.append(c);
		} else {
		    sb.append(c);
		}
		break;
	    }
	}
	
	if (ns != null) {
	    // Error: unmatched but expected braces.
	    return expr;
	}

	return sb.toString();
    }

    /**
     * Generated prefixes are looked up first, then the context node's own in-scope prefixes, so
     * ordinary prefixes still work next to {uri} forms.
     */
    public Namespace prefixToNamespace(String prefix)
    {
	Namespace namespace = prefixToNamespaceMap.get(prefix);
	if (namespace == null) {
	    namespace = 
		contextNode.namespacePrefixMap().prefixToNamespace(prefix);
	}

	return namespace;
    }

    // Execution --------------------------------------------------------------

    protected Object doExecute(DocumentView view, 
	String actionCommand, int x, int y)
    {
	Container panel = view.getPanel();

	if ("[again]".equals(actionCommand)) {
	    if (lastSearch == null) {
		Alert.showError(panel, Msg.msg("XS.noPreviousSearch"));
		return EXECUTION_FAILED;
	    }

	    actionCommand = lastSearch;
	}

	boolean promptUser = (selector == null);

	if (promptUser) {
	    // The form is built once and kept, so its tab, fields and history carry over to later
	    // searches.
	    if (xpathSearchForm == null) {
		String trigger = null;

		// The hint names the key bound to "[again]", and only when that binding is a key binding;
		// otherwise the form shows no hint.
		Command command = Commands.getCommand("xpathSearch");
		if (command != null) {
		    Binding binding = 
			view.findBinding(command, "[again]");
		    if (binding != null) {
			if (binding.isKeyBinding()) {
			    trigger = binding.triggerToString();
			}
		    }
		}

		xpathSearchForm = new XPathSearchForm(trigger);
		xpathSearchForm.setActionCommand("ok");
	    }

	    XPathSearchDialog search = 
		new XPathSearchDialog(panel, Msg.msg("XS.title"),
		    dialogHasHelp, xpathSearchForm);
	    // The listener is tied to this one dialog and removed after it closes, because the kept
	    // form outlives the dialog.
	    xpathSearchForm.addActionListener(search);

	    XSearchFormInfo info = 
		search.getInfo(contextNode.namespacePrefixMap());

	    xpathSearchForm.removeActionListener(search);

	    if (info == null) {
		return EXECUTION_FAILED;
	    }

	    expression = info.expression;
	    selector = info.selector;


	    xpathSearchForm.getAdvancedXSearchForm().addToHistory(expression);
	}

	XNode firstNode = null;
	XNode lastNode = null;
	XNode node = null;

	// selector was previously parsed (see "prepare" (above) or expression
	// was parsed in "if (promptUser)" above.
	// "expression" may or may not be an absolute XPath expression.
	// No big deal.

	try {
	    NodeIterator iter = selector.eval(contextNode, 
		new ExprContextImpl());
	    while ((node = iter.next()) != null) {
		// Only element nodes can be selected: attributes are mapped
		// to their parent elements and other nodes are kept only
		// when their parent is an element.

		switch (node.type()) {
		case ELEMENT:
		    break;

		case ATTRIBUTE:
		    node = node.parent();
		    break;

		case TEXT:
		case COMMENT:
		case PROCESSING_INSTRUCTION:
		    // A kludge.
		    if (node.parent().type() != XNode.Type.ELEMENT) {
			node = null;
		    }
		    break;

		default:
		    node = null;
		    break;
		}

		if (node == null) {
		    continue;
		}

		if (lastNode == null) {
		    firstNode = lastNode = node;
		} else {
		    // A further match extends the range only if its preceding() node is the last one kept;
		    // e.g. adjacent matches p1, p2, p3 select p1 to p3, while p1 then p3 falls back to p1
		    // alone and ends the loop.
		    if (node.preceding() == lastNode) {
			lastNode = node;
		    } else {
			// Only a run of adjacent siblings forms a range.
			lastNode = firstNode; 
			break;
		    }
		}
	    }
	} catch (EvalException ee) {
	    Alert.showError(panel,
		Msg.msg("XS.cannotEval", ShowStatus.shorten(expression, 80),
		    ThrowableUtil.reason(ee)));
	    return EXECUTION_FAILED;
	}

	if (firstNode == null) {
	    ShowStatus.showStatus(panel, 
		Msg.msg("XS.notFound", ShowStatus.shorten(expression, 40)));
	    return EXECUTION_FAILED;
	}

	// A prompted search is stored as the original options plus the entered expression; e.g.
	// "[implicitNode]" and "//a" give "[implicitNode] //a", so "[again]" reruns it without a
	// dialog.
	if (promptUser) {
	    StringBuilder sb = new StringBuilder();

	    if (actionCommand != null && actionCommand.length() > 0) {
		sb.append(actionCommand.trim()).append(' ');
	    }

	    sb.append(expression);

	    actionCommand = sb.toString();
	}

	lastSearch = actionCommand;

	// The old location is taken before the selection moves, so it can be added to the navigation
	// history as the place to go back to.
	NavigationHistory.Location oldLocation = 
	    NavigationHistory.locationFromMarks(view.getMarkManager());

	Node lastNodeAsNode = (Node) lastNode;

	// A range is selected only when more than one node was kept; in both cases lastNode is the one
	// expanded and scrolled into view.
	if (lastNode != firstNode) {
	    view.selectNodeRange((Node) firstNode, lastNodeAsNode);
	} else {
	    view.selectNode(lastNodeAsNode);
	}

	view.ensureViewIsExpanded(lastNodeAsNode);

	Rectangle r = view.modelToView(lastNodeAsNode);
	if (r != null) {
	    view.makeRectangleVisible(r);
	}

	NavigationHistory.add(panel, oldLocation);

	// Null signals success; every failure path above returns EXECUTION_FAILED.
	return null;
    }

    protected boolean notifyCommandListeners(DocumentView view, 
	String actionCommand, int x, int y,
	CommandEvent.Status status, Object result)
    {
	// After a successful run, listeners get the full command that repeats this search instead of
	// the one received, such as "[again]".
	if (status == CommandEvent.Status.EXECUTED) {
	    actionCommand = lastSearch;
	}

	return view.notifyCommandListeners(this, 
	    actionCommand, x, y, status, result);
    }

    // Static ---------------------------------------------------------------

    private static boolean dialogHasHelp;

    // Private --------------------------------------------------------------

    // Set by "prepare".

    private XNode contextNode;
    private String expression;
    private NodeSetExpr selector;

    // Remembered ...

    private HashMap<String, Namespace> prefixToNamespaceMap =
	new HashMap<String, Namespace>();
    /**
     * Kept across runs, like lastSearch, which holds the command string that "[again]" replays.
     */
    private XPathSearchForm xpathSearchForm;
    private String lastSearch;
}
