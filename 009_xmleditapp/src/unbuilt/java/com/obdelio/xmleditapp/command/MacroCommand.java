/*
 * Runs a macro, which is a tree of items that invoke other commands, choose between branches, test
 * XPath conditions, and read or set variables, through the two-phase prepareCommand/executeCommand
 * protocol of Command. Preparation walks the tree to check whether each item can run, and stores
 * what it computes in item fields: the chosen branch, the resolved command, the substituted
 * parameter, the evaluated value. Execution then uses and clears those fields, so an item must be
 * prepared right before it is executed. All items share one ExecContext holding the document view,
 * the mouse position, arguments, variables, the trace flag and the last result, and later items
 * read that state through '%' substitution. A run can be merged into one undo step and recorded as
 * one command-history entry.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.edit.CommandHistory;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xpath.BooleanExpr;
import com.obdelio.xmledit.xpath.EvalException;
import com.obdelio.xmledit.xpath.ExprParser;
import com.obdelio.xmledit.xpath.NodeSetExpr;
import com.obdelio.xmledit.xpath.NodeSetVariant;
import com.obdelio.xmledit.xpath.ParseException;
import com.obdelio.xmledit.xpath.PathPattern;
import com.obdelio.xmledit.xpath.StringExpr;
import com.obdelio.xmledit.xpath.StringVariant;
import com.obdelio.xmledit.xpath.Variant;
import com.obdelio.xmledit.xpath.VariantExpr;

/**
 * Holds the root group and one ExecContext that is reused by every prepare. The flags set through
 * the setters decide tracing, undo merging and history recording for each run.
 */
public final class MacroCommand
	implements Command
{
    /**
     * Type codes stored in Item.type; prefix() maps each one to the word printed in trace output.
     * All of them fit in the byte that field uses.
     */
    public static final int INVOCATION = 0;
    public static final int CHOICE = 1;
    public static final int SEQUENCE = 2;
    public static final int PASS = 3;
    public static final int FAIL = 4;
    public static final int MATCH = 5;
    public static final int TEST = 6;
    public static final int GET = 7;
    public static final int SET = 8;

    // Special context values, compared by identity in XPathItem.doPrepare().
    private static final String SELECTED_XPATH = "$selected";
    private static final String SELECTED_ELEMENT_XPATH = "$selectedElement";
    private static final String IMPLICIT_ELEMENT_XPATH = "$implicitElement";
    private static final String SELECTED_NODE_XPATH = "$selectedNode";
    private static final String IMPLICIT_NODE_XPATH = "$implicitNode";
    private static final String DOT_XPATH = "$dot";
    private static final String MARK_XPATH = "$mark";
    private static final String SELECTED2_XPATH = "$selected2";
    private static final String CLICKED_NODE_XPATH = "$clickedNode";
    private static final String CLICKED_ELEMENT_XPATH = "$clickedElement";

    /**
     * Base of every macro node. prepare() and execute() print trace lines around the subclass
     * hooks doPrepare() and doExecute(), so callers go through these wrappers rather than the
     * hooks.
     */
    public static abstract class Item
    {
        protected byte type;

        protected Item(int type)
        {
            // Narrowed to a byte; the codes 0 to 8 fit without loss.
            this.type = (byte) type;
        }

        public int getType()
        {
            return type;
        }

        /**
         * Returns doPrepare()'s verdict on whether the item can run now; with tracing on, it
         * prints a checking line before and the verdict after.
         */
        public boolean prepare(ExecContext context)
        {            
	    if (context.trace) {
		System.err.print(prefix(true, context.macroName, type));
		System.err.println("checking...");
	    }

	    boolean ok = doPrepare(context);

	    if (context.trace) {
		System.err.print(prefix(false, context.macroName, type));

		if (ok) {
		    System.err.println("can execute");
		} else {
		    System.err.println("CANNOT EXECUTE");
		}
	    }

	    return ok;
        }

        /**
         * Runs doExecute(), then with tracing reports the outcome from context.lastResult. Null
         * means no value, the EXECUTION_FAILED marker (compared by identity) means canceled or
         * failed, and anything else is printed.
         */
        public void execute(ExecContext context)
        {
	    if (context.trace) {
		System.err.print(prefix(true, context.macroName, type));
		System.err.println("executing...");
	    }

	    doExecute(context);

	    if (context.trace) {
		System.err.print(prefix(false, context.macroName, type));

		if (context.lastResult == null) {
		    System.err.println("executed");
		} else if (context.lastResult == EXECUTION_FAILED) {
		    System.err.println("EXECUTION CANCELED OR FAILED");
		} else {
		    System.err.println(
			"execution result='" + context.lastResult + "'");
		}
	    }
        }

	/**
	 * Builds the start of a trace line: start=true, macro "m" and SEQUENCE give "-->m:sequence: ",
	 * and a null macro name gives "-->:sequence: ".
	 */
	private final static String prefix(boolean start, String macroName, int type)
	{
	    StringBuffer buf = new StringBuffer();

            if (start) {
                buf.append("-->");
            } else {
                buf.append("<--");
            }

            if (macroName != null) {
                buf.append(macroName);
            }

            buf.append(':');

            switch (type) {
            case INVOCATION:
                buf.append("command");
		break;
            case CHOICE:
                buf.append("choice");
                break;
            case SEQUENCE:
                buf.append("sequence");
                break;
            case PASS:
                buf.append("pass");
                break;
            case FAIL:
                buf.append("fail");
                break;
            case MATCH:
                buf.append("match");
                break;
            case TEST:
                buf.append("test");
                break;
            case GET:
                buf.append("get");
                break;
            case SET:
                buf.append("set");
                break;
            }

            buf.append(": ");

            return buf.toString();
        }

        /**
         * The default refuses, so a subclass that does not override this can never be prepared.
         */
        protected boolean doPrepare(ExecContext context)
        {
            return false;
        }

        /**
         * The default does nothing, which suits items whose work is finished during preparation.
         */
        protected void doExecute(ExecContext context)
        {
        }
    }

    /**
     * Calls another command by name. The lookup is cached in command, while preparedCmd and
     * substitutedParam carry state from doPrepare() to doExecute() and are cleared after
     * execution.
     */
    public static final class Invocation extends Item
    {
        private String commandName;
        private String parameter;

        private Command command;
        private Command preparedCmd;
	private String substitutedParam;

        public Invocation(String commandName, String parameter)
        {
            super(INVOCATION);
            
	    preparedCmd = null;
	    substitutedParam = null;

            this.commandName = commandName;
            this.parameter = parameter;
            this.command = null;
        }

        public String getCommandName()
        {
            return commandName;
        }

        public String getParameter()
        {
            return parameter;
        }

        /**
         * Looks the command up on first use and keeps it; a null result caches nothing, so the
         * lookup is retried on the next call.
         */
        public Command getCommand()
        {
            if (command == null) {
                command = Commands.getCommand(commandName);
            }

            return command;
        }

        /**
         * Fails when the name is unknown; otherwise builds the parameter and leaves the decision
         * to the command's own prepareCommand, with the macro's view and mouse position.
         */
        protected boolean doPrepare(ExecContext context)
        {
	    preparedCmd = getCommand();

	    if (preparedCmd == null) {
		if (context.trace) {
		    System.err.println(
			"   COMMAND '" + commandName + "' NOT FOUND");
		}

		return false;
	    }

	    // Three cases: a null parameter stays null, a parameter without '%' is used as is, and
	    // only one containing '%' goes through variable substitution.
	    if (parameter == null) {
		substitutedParam = null;
	    } else if (parameter.indexOf('%') < 0) {
		substitutedParam = parameter;
	    } else {
		// Refreshes the last-result slot of macroVars first, so the substitution sees the value
		// left by the previous item; a null result becomes the empty string.
		if (context.lastResult == null) {
		    context.macroVars[ExecContext.LAST_RESULT_INDEX] = "";
		} else {
		    context.macroVars[ExecContext.LAST_RESULT_INDEX] = 
			context.lastResult.toString();
		}

		substitutedParam = StringUtil.substituteVars(
		    parameter, context.macroArgs,
		    ExecContext.MACRO_VAR_NAMES, context.macroVars);
	    }
            
	    if (context.trace) {
		System.err.println("   " + cmd(commandName, substitutedParam));
	    }
	    
	    return preparedCmd.prepareCommand(
		context.docView, substitutedParam, context.mouseX, context.mouseY);
        }

        protected void doExecute(ExecContext context)
        {
	    if (context.trace) {
		System.err.println("   " + cmd(commandName, substitutedParam));
	    }
	    
	    // The command's return value becomes the last result that later items can test or
	    // substitute. Clearing the fields afterwards means another run needs a new prepare.
	    context.lastResult = preparedCmd.executeCommand(
		context.docView, substitutedParam, context.mouseX, context.mouseY);
	    preparedCmd = null;
	    substitutedParam = null;
        }

	/**
	 * Formats a trace line: the name, then the parameter in double quotes, or in single quotes if
	 * it contains a double quote. For example, name cmd with text a"b gives cmd 'a"b'.
	 */
	private final static String cmd(String cmdName, String text)
	{
	    StringBuffer buf = new StringBuffer();
	    buf.append(cmdName);

            if (text != null) {
		buf.append(' ');

		int quote = (text.indexOf('"') < 0)? '"' : '\'';
		buf.append((char) quote);
		buf.append(text);
		buf.append((char) quote);
            }

	    return buf.toString();
	}
    }

    /**
     * Base of the condition items, which decide in prepare only. They override execute() to do
     * nothing, which also skips the execute trace output.
     */
    public static abstract class TestItem extends Item
    {
	protected Item[] items;

        protected TestItem(int type, Item[] items)
        {
            super(type);
            this.items = items;
        }

        public Item[] getItems()
        {
            return items;
        }

	public void execute(ExecContext context)
	{
	    // nop
	}
    }

    /**
     * Succeeds only if every nested item prepares, checked in order and stopping at the first
     * refusal; an empty array passes. The nested items are only prepared, never executed.
     */
    public static final class Pass extends TestItem
    {
        public Pass(Item[] items)
        {
	    super(PASS, items);
        }

        protected boolean doPrepare(ExecContext context)
        {
            for (int i = 0; i < items.length; ++i) {
                if (!items[i].prepare(context)) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * The opposite of Pass: succeeds as soon as one nested item refuses to prepare, and fails when
     * all of them prepare, including when the array is empty.
     */
    public static final class Fail extends TestItem
    {
        public Fail(Item[] items)
        {
	    super(FAIL, items);
        }

        protected boolean doPrepare(ExecContext context)
        {
            for (int i = 0; i < items.length; ++i) {
                if (!items[i].prepare(context)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Base for items whose children are executed, unlike TestItem; the macro's root is one of
     * these.
     */
    public static abstract class GroupItem extends Item
    {
	protected Item[] items;

        protected GroupItem(int type, Item[] items)
        {
            super(type);
            this.items = items;
        }

        public Item[] getItems()
        {
            return items;
        }
    }

    /**
     * Picks the first child that prepares, in array order, and keeps it for doExecute(). An empty
     * array, or refusal by every child, makes the choice fail.
     */
    public static final class Choice extends GroupItem
    {
        private Item chosenItem;

        public Choice(Item[] items)
        {
            super(CHOICE, items);
	    chosenItem = null;
        }

        protected boolean doPrepare(ExecContext context)
        {
            for (int i = 0; i < items.length; ++i) {
		Item item = items[i];

                if (item.prepare(context)) {
                    chosenItem = item;
                    return true;
                }
            }

            return false;
        }

	protected void doExecute(ExecContext context)
	{
	    // Needs a successful doPrepare() just before this, otherwise chosenItem is null. Clearing
	    // it means each run needs a fresh prepare.
	    chosenItem.execute(context);
	    chosenItem = null;
	}

    }

    /**
     * Runs its children in order. Only the first is checked up front; each later child is prepared
     * just before it runs, so it sees the last result and variables left by the children before
     * it.
     */
    public static final class Sequence extends GroupItem
    {
        public Sequence(Item[] items)
        {
	    super(SEQUENCE, items);
        }

        protected boolean doPrepare(ExecContext context)
        {
            // An empty sequence can never run.
            if (items.length == 0) {
                return false;
            }

            return items[0].prepare(context);
        }

        protected void doExecute(ExecContext context)
        {
            for (int i = 0; i < items.length; ++i) {
		Item item = items[i];

                // Index 0 was already prepared by doPrepare(). A later child that cannot prepare
                // ends the sequence without setting the failure marker, and the results so far are
                // kept.
                if (i > 0) {
                    if (!item.prepare(context)) {
                        break;
                    }
                }

                item.execute(context);

                // Abort sequence when the last execution was canceled
                // or failed.
                if (context.lastResult == EXECUTION_FAILED) {
                    break;
                }
            }
        }
    }

    /**
     * Base for items that evaluate something relative to a context node. doPrepare() stores that
     * node in contextNode; subclasses move it into a local and clear the field before their own
     * evaluation.
     */
    public static abstract class XPathItem extends Item
    {
	protected String contextXPath;     // may be null
	protected PrefixToNamespace prefixToNS;
	protected NodeSetExpr contextExpr; // may be null

	// Computed by doPrepare(); null when no context node was found.
	protected XNode contextNode;

        protected XPathItem(
	    int type, String contextXPath, PrefixToNamespace prefixToNS)
	    throws ParseException
        {
	    super(type);

 	    // A context of "/" is stored as null, and doPrepare() maps null straight to the document
 	    // node without parsing.
 	    if ("/".equals(contextXPath)) {
		contextXPath = null;
	    }

            this.contextXPath = contextXPath;
	    this.prefixToNS = prefixToNS;

	    // Each special name found is replaced by the shared constant so doPrepare() can test it
	    // with ==; an equal string in another instance would not match by identity. A context
	    // containing '%' is not parsed here and keeps contextExpr null.
	    if (contextXPath != null) {
		if (SELECTED_XPATH.equals(contextXPath)) {
		    this.contextXPath = SELECTED_XPATH;
		} else if (SELECTED_ELEMENT_XPATH.equals(contextXPath)) {
		    this.contextXPath = SELECTED_ELEMENT_XPATH;
		} else if (IMPLICIT_ELEMENT_XPATH.equals(contextXPath)) {
		    this.contextXPath = IMPLICIT_ELEMENT_XPATH;
		} else if (SELECTED_NODE_XPATH.equals(contextXPath)) {
		    this.contextXPath = SELECTED_NODE_XPATH;
		} else if (IMPLICIT_NODE_XPATH.equals(contextXPath)) {
		    this.contextXPath = IMPLICIT_NODE_XPATH;
		} else if (DOT_XPATH.equals(contextXPath)) {
		    this.contextXPath = DOT_XPATH;
		} else if (MARK_XPATH.equals(contextXPath)) {
		    this.contextXPath = MARK_XPATH;
		} else if (SELECTED2_XPATH.equals(contextXPath)) {
		    this.contextXPath = SELECTED2_XPATH;
		} else if (CLICKED_ELEMENT_XPATH.equals(contextXPath)) {
		    this.contextXPath = CLICKED_ELEMENT_XPATH;
		} else if (CLICKED_NODE_XPATH.equals(contextXPath)) {
		    this.contextXPath = CLICKED_NODE_XPATH;
		} else if (contextXPath.indexOf('%') < 0) {
		    // No variables to substitute: parse once.
		    contextExpr = ExprParser.parseNodeSetExpr(
			contextXPath, prefixToNS, true);
		}
	    }
        }

	public String getContext()
	{
	    return contextXPath;
	}

	public PrefixToNamespace getPrefixToNamespace()
	{
	    return prefixToNS;
	}

	/**
	 * Returns true only when a context node was found and stored. Special names read the view's
	 * selection, its marks or the node under the mouse; any other context is a node-set expression
	 * evaluated from the document.
	 */
	protected boolean doPrepare(ExecContext context)
	{
	    contextNode = null;
	    Document doc = context.docView.getDocument();

	    if (contextXPath == null) {
		contextNode = doc;
		return true;
	    }

	    // The selection branches differ only in the view query they use; the boolean passed to
	    // getSelectedElement/getSelectedNode separates the selected variants from the implicit
	    // ones.
	    if (contextXPath == SELECTED_XPATH) {
		contextNode = context.docView.getSelectedNode();
		return (contextNode != null);
	    }

	    if (contextXPath == SELECTED_ELEMENT_XPATH) {
		contextNode = context.docView.getSelectedElement(false);
		return (contextNode != null);
	    }

	    if (contextXPath == IMPLICIT_ELEMENT_XPATH) {
		contextNode = context.docView.getSelectedElement(true);
		return (contextNode != null);
	    }

	    if (contextXPath == SELECTED_NODE_XPATH) {
		contextNode = context.docView.getSelectedNode(false);
		return (contextNode != null);
	    }

	    if (contextXPath == IMPLICIT_NODE_XPATH) {
		contextNode = context.docView.getSelectedNode(true);
		return (contextNode != null);
	    }

	    // Uses the text node of the dot location; a missing dot, or a location with no text node,
	    // refuses the item.
	    if (contextXPath == DOT_XPATH) {
		TextLocation tloc = context.docView.getMarkManager().getDot();

		if (tloc != null) {
		    contextNode = tloc.getTextNode();
		}

		return (contextNode != null);
	    }

	    if (contextXPath == MARK_XPATH) {
		TextLocation tloc = context.docView.getMarkManager().getMark();

		if (tloc != null) {
		    contextNode = tloc.getTextNode();
		}

		return (contextNode != null);
	    }

	    if (contextXPath == SELECTED2_XPATH) {
		contextNode = context.docView.getSelectedNode2();
		return (contextNode != null);
	    }

	    // Takes the node at the mouse position recorded in the context. For the element variant, a
	    // hit that is not an element is replaced by its parent element, and the item fails if
	    // there is none.
	    if (contextXPath == CLICKED_ELEMENT_XPATH ||
		contextXPath == CLICKED_NODE_XPATH) {
		contextNode = context.docView.viewToModel(context.mouseX, context.mouseY);

		if (contextNode != null) {
		    if (contextXPath == CLICKED_ELEMENT_XPATH) {
			if (!(contextNode instanceof Element)) {
			    contextNode = ((Node) contextNode).getParentElement();
			}	
		    }
		}

		return (contextNode != null);
	    }

	    String contextPath = contextXPath;
	    NodeSetExpr ns = contextExpr;

	    // Only contexts containing '%' arrive here with no pre-parsed expression. They are
	    // substituted and parsed on every prepare, and a parse error just refuses the item.
	    if (ns == null) {
		if (context.lastResult == null) {
		    context.macroVars[ExecContext.LAST_RESULT_INDEX] = "";
		} else {
		    context.macroVars[ExecContext.LAST_RESULT_INDEX] = 
			context.lastResult.toString();
		}

		contextPath = StringUtil.substituteVars(
		    contextPath, context.macroArgs,
		    ExecContext.MACRO_VAR_NAMES, context.macroVars);
		
		try {
		    ns = ExprParser.parseNodeSetExpr(
			contextPath, prefixToNS, true);
		} catch (ParseException e) {
		    if (context.trace) {
			System.err.println(
			    "   cannot parse context='" + contextPath + "': " +
			    MiscUtil.reason(e));
		    }

		    return false;
		}
	    }

	    try {
		// The first node of the result becomes the context; an evaluation error refuses the item.
		contextNode = ns.eval(doc, context).next();
	    } catch (EvalException e) {
		if (context.trace) {
		    System.err.println(
			"   cannot evaluate context='" + contextPath + "': " +
			MiscUtil.reason(e));
		}

		return false;
	    }

	    // The context node must belong to this document.
	    if (contextNode != null && contextNode.document() != doc) {
		contextNode = null;

		if (context.trace) {
		    System.err.println(
			"   context='" + contextPath + 
			"' is not inside document '" + 
			doc.getLocation() + "'");
		}

		return false;
	    }

	    return (contextNode != null);
        }
    }

    /**
     * Tests whether the context node matches an XPath pattern, optionally inverted; like the other
     * tests, it does all its work in prepare.
     */
    public static class Match extends XPathItem
    {
	private String patternXPath;
	private PathPattern pattern; // may be null
	private boolean antiPattern;

        public Match(
	    String contextXPath, String pattern, boolean invert,
	    PrefixToNamespace prefixToNS)
	    throws ParseException
        {
            super(MATCH, contextXPath, prefixToNS);

	    this.patternXPath = pattern;
	    this.antiPattern = invert;

	    // A pattern containing '%' stays unparsed here and is rebuilt after substitution in each
	    // doPrepare().
	    if (pattern.indexOf('%') < 0) {
		// No variables to substitute: parse once.
		this.pattern = ExprParser.parsePattern(
		    pattern, prefixToNS, true);
	    }
        }

	public String getPattern()
	{
	    return patternXPath;
	}

	public boolean isAntiPattern()
	{
	    return antiPattern;
	}

	protected boolean doPrepare(ExecContext context)
        {
	    if (!super.doPrepare(context)) {
		return false;
	    }

	    // Moves the node into a local and clears the field, so the field holds no node once
	    // preparation is over.
	    XNode node = contextNode;
	    contextNode = null;

	    String buf = patternXPath;
	    PathPattern p = pattern;

	    if (p == null) {
		if (context.lastResult == null) {
		    context.macroVars[ExecContext.LAST_RESULT_INDEX] = "";
		} else {
		    context.macroVars[ExecContext.LAST_RESULT_INDEX] = 
			context.lastResult.toString();
		}

		buf = StringUtil.substituteVars(
		    buf, context.macroArgs,
		    ExecContext.MACRO_VAR_NAMES, context.macroVars);

		try {
		    p = ExprParser.parsePattern(
			buf, prefixToNS, true);
		} catch (ParseException e) {
		    if (context.trace) {
			System.err.println(
			    "   cannot parse pattern='" + buf + "': " +
			    MiscUtil.reason(e));
		    }

		    return false;
		}
	    }

	    boolean matches;

	    try {
		matches = p.matches(node, context);
	    } catch (EvalException e) {
		if (context.trace) {
		    System.err.println(
			"   cannot match pattern='" + buf + "': " +
			MiscUtil.reason(e));
		}

		return false;
	    }
           
	    // A pattern that cannot be parsed or matched has already refused the item above, so
	    // inversion never turns an error into success.
	    if (antiPattern) {
		return !matches;
	    } else {
		return matches;
	    }
        }

	public void execute(ExecContext context)
	{
	    // nop
	}
    }

    /**
     * Evaluates a boolean XPath expression against the context node, and that value is the prepare
     * verdict. Parse and evaluation errors count as false.
     */
    public static class Test extends XPathItem
    {
	private String expressionXPath;
	private BooleanExpr expression; // may be null

        public Test(String contextXPath, String expr,
		    PrefixToNamespace prefixToNS)
	    throws ParseException
        {
            super(TEST, contextXPath, prefixToNS);

	    this.expressionXPath = expr;

	    if (expr.indexOf('%') < 0) {
		// No variables to substitute: parse once.
		this.expression = ExprParser.parseBooleanExpr(
		    expr, prefixToNS, true);
	    }
        }

	public String getExpression()
	{
	    return expressionXPath;
	}

	protected boolean doPrepare(ExecContext context)
        {
	    if (!super.doPrepare(context)) {
		return false;
	    }

	    XNode node = contextNode;
	    contextNode = null;

	    String buf = expressionXPath;
	    BooleanExpr b = expression;

	    if (b == null) {
		if (context.lastResult == null) {
		    context.macroVars[ExecContext.LAST_RESULT_INDEX] = "";
		} else {
		    context.macroVars[ExecContext.LAST_RESULT_INDEX] = 
			context.lastResult.toString();
		}

		buf = StringUtil.substituteVars(
		    buf, context.macroArgs,
		    ExecContext.MACRO_VAR_NAMES, context.macroVars);

		try {
		    b = ExprParser.parseBooleanExpr(
			buf, prefixToNS, true);
		} catch (ParseException e) {
		    if (context.trace) {
			System.err.println(
			    "   cannot parse expression='" + buf + "': " +
			    MiscUtil.reason(e));
		    }

		    return false;
		}
	    }

	    try {
		return b.eval(node, context);
	    } catch (EvalException e) {
		if (context.trace) {
		    System.err.println(
			"   cannot evaluate expression='" + buf + "': " +
			MiscUtil.reason(e));
		}

		return false;
	    }
        }

	public void execute(ExecContext context)
	{
	    // nop
	}
    }

    /**
     * Evaluates a string expression in prepare and hands the string over as the last result on
     * execute, where following items can use it.
     */
    public static class Get extends XPathItem
    {
	private String expressionXPath;
	private StringExpr expression; // may be null

	private String value;
	
        public Get(String contextXPath, String expr,
		   PrefixToNamespace prefixToNS)
	    throws ParseException
        {
            super(GET, contextXPath, prefixToNS);

	    this.expressionXPath = expr;

	    if (expr.indexOf('%') < 0) {
		// No variables to substitute: parse once.
		this.expression = ExprParser.parseStringExpr(
		    expr, prefixToNS, true);
	    }

	    this.value = null;
        }

	public String getExpression()
	{
	    return expressionXPath;
	}

	protected boolean doPrepare(ExecContext context)
        {
	    if (!super.doPrepare(context)) {
		return false;
	    }

	    XNode node = contextNode;
	    contextNode = null;

	    String buf = expressionXPath;
	    StringExpr e = expression;

	    if (e == null) {
		if (context.lastResult == null) {
		    context.macroVars[ExecContext.LAST_RESULT_INDEX] = "";
		} else {
		    context.macroVars[ExecContext.LAST_RESULT_INDEX] = 
			context.lastResult.toString();
		}
		
		buf = StringUtil.substituteVars(
		    buf, context.macroArgs,
		    ExecContext.MACRO_VAR_NAMES, context.macroVars);

		try {
		    e = ExprParser.parseStringExpr(
			buf, prefixToNS, true);
		} catch (ParseException ex) {
		    if (context.trace) {
			System.err.println(
			    "   cannot parse expression='" + buf + "': " +
			    MiscUtil.reason(ex));
		    }

		    return false;
		}
	    }

	    // Cleared before evaluating, so a failed prepare leaves no stale value from an earlier
	    // run.
	    value = null;

	    try {
		value = e.eval(node, context);
		return true;
	    } catch (EvalException ex) {
		if (context.trace) {
		    System.err.println
			("   cannot evaluate expression='" + buf + "': " +
			 MiscUtil.reason(ex));
		}

		return false;
	    }
        }

	/**
	 * Must follow a successful doPrepare(); otherwise value is null and the last result becomes
	 * null.
	 */
	protected void doExecute(ExecContext context) 
	{
	    context.lastResult = value;
	    value = null;
	}
    }

    /**
     * Assigns a variable in the context. With plainString, the expression text itself (after '%'
     * substitution) is the value; otherwise the text is parsed as an XPath expression that may
     * return any result type.
     */
    public static class Set extends XPathItem
    {
	private Name varName;
	private String expressionXPath;
	private VariantExpr expression; // may be null
	private boolean plainString;

	private Variant value;

        public Set(Name varName, String contextXPath, String expr,
		   boolean plainString, PrefixToNamespace prefixToNS)
	    throws ParseException
        {
            super(SET, contextXPath, prefixToNS);

	    this.varName = varName;
	    this.expressionXPath = expr;
	    this.plainString = plainString;

	    // Plain strings are never parsed, so expression stays null for them whatever they contain.
	    if (!plainString && expr.indexOf('%') < 0) {
		// No variables to substitute: parse once.
		this.expression = ExprParser.parseVariantExpr(
		    expr, prefixToNS, true);
	    }

	    this.value = null;
        }

	public Name getVariableName()
	{
	    return varName;
	}

	public String getExpression()
	{
	    return expressionXPath;
	}

	public boolean isPlainString()
	{
	    return plainString;
	}

	protected boolean doPrepare(ExecContext context)
        {
	    if (!super.doPrepare(context)) {
		return false;
	    }

	    XNode node = contextNode;
	    contextNode = null;

	    // Plain-string values need no parsing or evaluation, so this path succeeds whenever a
	    // context node was found, even though the node itself is not used.
	    if (plainString) {
		String buf;

		if (expressionXPath.indexOf('%') < 0) {
		    buf = expressionXPath;
		} else {
		    if (context.lastResult == null) {
			context.macroVars[ExecContext.LAST_RESULT_INDEX] = "";
		    } else {
			context.macroVars[ExecContext.LAST_RESULT_INDEX] = 
			    context.lastResult.toString();
		    }
		    
		    buf = StringUtil.substituteVars(
			expressionXPath, context.macroArgs,
			ExecContext.MACRO_VAR_NAMES, context.macroVars);
		}

		value = new StringVariant(buf);
		return true;
	    }

	    String buf = expressionXPath;
	    VariantExpr e = expression;

	    if (e == null) {
		if (context.lastResult == null) {
		    context.macroVars[ExecContext.LAST_RESULT_INDEX] = "";
		} else {
		    context.macroVars[ExecContext.LAST_RESULT_INDEX] = 
			context.lastResult.toString();
		}

		buf = StringUtil.substituteVars(
		    buf, context.macroArgs,
		    ExecContext.MACRO_VAR_NAMES, context.macroVars);

		try {
		    e = ExprParser.parseVariantExpr(
			buf, prefixToNS, true);
		} catch (ParseException ex) {
		    if (context.trace) {
			System.err.println(
			    "   cannot parse expression='" + buf + "': " +
			    MiscUtil.reason(ex));
		    }

		    return false;
		}
	    }
	    
	    value = null;

	    try {
		value = e.eval(node, context);
		return true;
	    } catch (EvalException ex) {
		if (context.trace) {
		    System.err.println
			("   cannot evaluate expression='" + buf + "': " +
			 MiscUtil.reason(ex));
		}
		
		return false;
	    }
        }
	
	/**
	 * Converts a node-set value with makePermanent() before storing it. A failed conversion or a
	 * rejected assignment sets the EXECUTION_FAILED marker, which stops an enclosing Sequence;
	 * success leaves a null last result.
	 */
	protected void doExecute(ExecContext context) 
	{
	    try {
		if (value instanceof NodeSetVariant) {
		    value = ((NodeSetVariant) value).makePermanent();
		}
	    } catch (EvalException e) {
		if (context.trace) {
		    System.err.println(
			"   internal error: cannot make node set which results from the evaluation of expression='" + 
			expressionXPath + "' permanent: " + MiscUtil.detailedReason(e));
		}

		context.lastResult = EXECUTION_FAILED;
		value = null;
		return;
	    }

	    try {
		context.setVariable(varName, value);
	    } catch (IllegalArgumentException e) {
		if (context.trace) {
		    System.err.println(
			"   cannot set variable '" + varName + 
			"' to value '" + value + "': " + MiscUtil.reason(e));
		}

		context.lastResult = EXECUTION_FAILED;
		value = null;
		return;
	    }

	    context.lastResult = null;
	    value = null;
	}
    }

    //-----------------------------------------------------------------------
    // MacroCommand.
    //-----------------------------------------------------------------------

    private GroupItem group;
    
    private ExecContext execContext; // never null

    /**
     * Copied into the context by prepareCommand(); executeCommand() switches it off while the
     * group runs.
     */
    private boolean trace;
    /**
     * When set, a run is recorded in the command history as one entry.
     */
    private boolean repeatable;
    /**
     * When set, all edits of a run are merged into one undo step.
     */
    private boolean undoable;
    /**
     * Optional text for the undo and history entries; when it is null, desc() derives the text
     * from the macro's command name.
     */
    private String label;

    public MacroCommand(GroupItem group)
    {
	this.group = group;
	execContext = new ExecContext();
    }

    public GroupItem getGroup()
    {
	return group;
    }

    public void setTraced(boolean value)
    {
	trace = value;
    }

    public boolean isTraced()
    {
	return trace;
    }

    public void setRepeatable(boolean value)
    {
	repeatable = value;
    }

    public boolean isRepeatable()
    {
	return repeatable;
    }

    public void setUndoable(boolean value)
    {
	undoable = value;
    }

    public boolean isUndoable()
    {
	return undoable;
    }

    public void setLabel(String label)
    {
	this.label = label;
    }

    public String getLabel()
    {
        return label;
    }

    /**
     * Resets the shared context for this view, parameter and mouse position, then asks the root
     * group whether it can run. The gadget must be a DocumentView because of the cast.
     */
    public boolean prepareCommand(
	Gadget gadget, String parameter, int mouseX, int mouseY)
    {
	// A false return refuses the command before any item is prepared.
	if (!execContext.resetForPrepare(
		(DocumentView) gadget, parameter, mouseX, mouseY)) {
	    return false;
	}

	if (trace) {
	    System.err.println("----------");
	    execContext.trace = true;

	    // The macro name is looked up only when tracing and not yet known, and it is kept in the
	    // context.
	    if (execContext.macroName == null) {
		execContext.macroName = Commands.getName(this);
	    }
	} else {
	    execContext.trace = false;
	}

	boolean ok = group.prepare(execContext);

	if (trace) {
	    System.err.println("----------");
	}

	return ok;
    }

    public Object executeCommand(
	Gadget gadget, String parameter, int mouseX, int mouseY)
    {
	if (trace) {
	    System.err.println("==========");
	}

	// Execution runs on the context returned by copyForExecute(), not on execContext itself.
	ExecContext ctx = execContext.copyForExecute();

	// While the group runs, trace reads false, so a nested prepareCommand() on this same instance
	// prepares without tracing. The finally block restores the flag from the context even if
	// execution throws.
	trace = false;

	try {
	    doExecute(ctx, parameter);
	} finally {
	    trace = ctx.trace;
	}

	if (trace) {
	    System.err.println("==========");
	}
	
	// The caller receives the last result left by the final item executed.
	return ctx.lastResult;
    }

    private void doExecute(ExecContext ctx, String parameter)
    {
        CommandHistory cmdHist = null;

	// The history is made read-only during the run so the inner commands are not recorded on their
	// own. If it is already read-only, for instance when an enclosing macro holds it, this run
	// neither unlocks it nor records itself.
	if (repeatable) {
            cmdHist = ctx.docView.getCommandHistory();

            if (cmdHist != null) {
                if (cmdHist.isReadOnly()) {
                    cmdHist = null;
                } else {
                    cmdHist.setReadOnly(true);
                }
            }
        }

        UndoManager undoMngr = null;
        String desc = null;

	// Wraps all edits of the run in one undo merge, which is closed below with the macro's
	// description.
	if (undoable) {
            undoMngr = ctx.docView.getUndoManager();

            if (undoMngr != null) {
                undoMngr.beginMerge();
            }
        }

	try {
	    group.execute(ctx);
	} catch (java.lang.Throwable e) {
	    if (undoMngr != null) {
		undoMngr.endMerge(desc(desc));
	    }
	    
	    if (cmdHist != null) {
		cmdHist.setReadOnly(false);
	    }
	    
	    throw e;
	}

	if (undoMngr != null) {
	    desc = desc(desc);
	    undoMngr.endMerge(desc);
	}

	if (cmdHist != null) {
	    cmdHist.setReadOnly(false);
	}

        // desc is computed once and reused for the history entry when the undo merge has already
        // needed it.
        if (cmdHist != null) {
            if (desc == null) {
                desc = desc(desc);
            }

            cmdHist.addCommand(this, parameter, desc);
        }
    }
    
    // Returns the label shown for this macro in the undo and command history.
    private String desc(String desc)
    {
	// The argument is always replaced: the label wins, then the macro's command name turned into a
	// label, then the fixed text "macro".
	if (label != null) {
            desc = label;
        } else {
	    String cmdName;

	    if (execContext.macroName != null) {
                cmdName = execContext.macroName;
            } else {
		cmdName = Commands.getName(this);
            }
	    
	    if (cmdName != null) {
		desc = macroNameToLabel(cmdName);
	    } else {
		desc = "macro";
	    }
	}

	return desc;
    }

    private final static String macroNameToLabel(String name)
    {
	// If name = <prefix>.<local> where <prefix> is at most 6
	// characters long and contains a letter, <local> is at least as
	// long as <prefix>, contains a letter and no '.', then only
	// <local> is kept. The result is converted to a humanly readable
	// label (XMLUtil.nameToLabel).

	int dot = name.indexOf('.');

	// Example: "xe.insertSection" has dot 2, prefix "xe" (two letters, at most 6) and local
	// "insertSection" (13 chars, at least 2, no dot), so only "insertSection" is labeled. "a.b.c"
	// keeps its full name because its local part holds a dot, and a leading or trailing dot fails
	// the test here.
	if (dot > 0 && dot < name.length()-1) {
	    String prefix = name.substring(0, dot);
	    String local = name.substring(dot+1);
	    int prefixLen = prefix.length();
	    int localLen = local.length();

	    if (prefixLen <= 6 && localLen >= prefixLen) {
		if (countLetters(prefix, prefixLen) > 0) {
		    if (countLetters(local, localLen) > 0) {
			if (local.indexOf('.') < 0) {
			    name = local;
			}
		    }
		}
	    }
	}

	name = XMLUtil.nameToLabel(name);
	
	return name;
    }

    /**
     * Counts the Character.isLetter characters among the first len characters; both callers pass
     * the full length.
     */
    private final static int countLetters(String str, int len)
    {
	int n = 0;

	for (int i = 0; i < len; i++) {
	    if (Character.isLetter(str.charAt(i))) {
		++n;
	    }
	}

	return n;
    }
}
