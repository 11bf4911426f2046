/*
 * Represents a macro as a tree of items and runs it against a DocumentView in two phases: prepare,
 * which checks whether each item can run and caches what it computed, and execute, which consumes
 * those cached values. Group items (Choice, Sequence) run other items, and test items (Pass, Fail)
 * only check them. Invocation calls a named editor command, while the XPath items (Match, Test,
 * Get, Set, RunScript) first resolve a context node and then apply a pattern, expression or script
 * to it. An ExecContext carries the state the items share: the view, mouse position, macro
 * arguments and variables, the trace flag and lastResult, which items read through %-substitution
 * and may overwrite. MacroCommand.prepare resets its ExecContext and prepares the root group;
 * doExecute runs a copy of that context while command-history recording is suspended and undoable
 * edits are merged into one step.
 */
package com.obdelio.xmleditapp.cmd.macro;

import com.obdelio.util.Console;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.toxml.process.xpscript.Script;
import com.obdelio.toxml.process.xpscript.ScriptCache;
import com.obdelio.toxml.process.xpscript.ScriptExprContext;
import com.obdelio.toxml.process.xpscript.ScriptLoadException;
import com.obdelio.toxml.process.xpscript.ScriptLoader;
import com.obdelio.xml.xpath.BooleanExpr;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.NodeSetExpr;
import com.obdelio.xml.xpath.NodeSetVariant;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xml.xpath.PathPattern;
import com.obdelio.xml.xpath.Pattern;
import com.obdelio.xml.xpath.StringExpr;
import com.obdelio.xml.xpath.StringVariant;
import com.obdelio.xml.xpath.Variant;
import com.obdelio.xml.xpath.VariantExpr;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.CommandHistory;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.view.DocumentView;

import java.io.IOException;
import java.net.URL;

/**
 * <p>Ready to execute representation of macros.</p>
 */
public final class MacroCommand extends RecordableCommand
{
	/**
	 * Kinds of macro item; Item.prefix maps each to the lower-case word shown in trace output,
	 * with INVOCATION printed as "command".
	 */
	public static enum ItemType {INVOCATION, CHOICE, SEQUENCE, PASS, FAIL,
		MATCH, TEST, GET, SET, SCRIPT};

	/**
	 * ExecContext.getSelectedNode(docView, true).
	 */
	private static final String SELECTED_XPATH = "$selected";

	/**
	 * selectedElement().
	 */
	private static final String SELECTED_ELEMENT_XPATH = "$selectedElement";

	/**
	 * implicitSelectedElement().
	 */
	private static final String IMPLICIT_ELEMENT_XPATH = "$implicitElement";

	/** 
	 * selectedNode().
	 */
	private static final String SELECTED_NODE_XPATH = "$selectedNode";

	/** 
	 * implicitSelectedNode().
	 */
	private static final String IMPLICIT_NODE_XPATH = "$implicitNode";

	/** 
	 * dot().textNode().
	 */
	private static final String DOT_XPATH = "$dot";

	/** 
	 * mark().textNode().
	 */
	private static final String MARK_XPATH = "$mark";

	/**
	 * ExecContext.getSelectedNode(docView, false).
	 */
	private static final String SELECTED2_XPATH = "$selected2";

	/** 
	 * clickedNode().
	 */
	private static final String CLICKED_NODE_XPATH = "$clickedNode";

	/**
	 * clickedElement().
	 */
	private static final String CLICKED_ELEMENT_XPATH = "$clickedElement";

	//--------------------------------------------------------------------------

	public static abstract class Item
	{
		protected Item(ItemType type)
		{
			this.type = type;
		}

		public ItemType getType()
		{
			return type;
		}

		/**
		 * Template around doPrepare. When context.trace is set, it brackets the check with "-->"
		 * and "<--" lines on standard error, such as "-->myMacro:test: checking..." followed by
		 * "<--myMacro:test: can execute". The boolean returned is exactly the one doPrepare
		 * returned.
		 */
		public boolean prepare(ExecContext context)
		{
			boolean canExecute = false;

			if(context.trace)
			{
				System.err.print(prefix(true, context.macroName, type));
				System.err.println("checking...");
			}

			canExecute = doPrepare(context);

			if(context.trace)
			{
				System.err.print(prefix(false, context.macroName, type));
				if(canExecute)
					System.err.println("can execute");
				else
					System.err.println("CANNOT EXECUTE");
			}

			return canExecute;
		}

		/**
		 * Runs doExecute and, when tracing, reports the outcome from context.lastResult: null
		 * prints "executed", the EXECUTION_FAILED marker prints the failure line, and any other
		 * value is printed as the result.
		 */
		public void execute(ExecContext context)
		{
			if(context.trace)
			{
				System.err.print(prefix(true, context.macroName, type));
				System.err.println("executing...");
			}

			doExecute(context);

			if(context.trace)
			{
				System.err.print(prefix(false, context.macroName, type));
				if(context.lastResult == null)
					System.err.println("executed");
				else if(context.lastResult == EXECUTION_FAILED)
					System.err.println("EXECUTION CANCELED OR FAILED");
				else
					System.err.println("execution result='" + 
					    context.lastResult + "'");
			}
		}

		//----------------------------------------------------------------------

		private static final String prefix(boolean start, String macroName,
			ItemType type)
		{
			// Builds the trace prefix; a null macroName is simply omitted, giving for example
			// "<--:choice: ".
			StringBuilder sbuf = new StringBuilder();
			if(start)
				sbuf.append("-->");
			else
				sbuf.append("<--");
			if(macroName != null)
				sbuf.append(macroName);
			sbuf.append(':');
			switch(type)
			{
				case INVOCATION:
					sbuf.append("command");
					break;
				case CHOICE:
					sbuf.append("choice");
					break;
				case SEQUENCE:
					sbuf.append("sequence");
					break;
				case PASS:
					sbuf.append("pass");
					break;
				case FAIL:
					sbuf.append("fail");
					break;
				case MATCH:
					sbuf.append("match");
					break;
				case TEST:
					sbuf.append("test");
					break;
				case GET:
					sbuf.append("get");
					break;
				case SET:
					sbuf.append("set");
					break;
				case SCRIPT:
					sbuf.append("script");
					break;
			}
			sbuf.append(": ");

			return sbuf.toString();
		}

		/**
		 * Default refuses execution; each concrete item in this class overrides it either directly
		 * or through XPathItem.
		 */
		protected boolean doPrepare(ExecContext context)
		{
			return false;
		}

		/**
		 * Default does nothing, which is all that items that only test conditions need.
		 */
		protected void doExecute(ExecContext context)
		{}
		
		//----------------------------------------------------------------------

		protected ItemType type;
	}

	//--------------------------------------------------------------------------
	
	public static final class Invocation extends Item
	{
		/**
		 * Holds the command name and raw parameter. The Command itself is resolved lazily by
		 * getCommand, and preparedCmd and substitutedParam are filled only between a successful
		 * doPrepare and the doExecute that follows it.
		 */
		public Invocation(String commandName, String parameter)
		{
			super(ItemType.INVOCATION);

			this.commandName = commandName;
			this.parameter = parameter;
			command = null;
			preparedCmd = null;
			substitutedParam = null;
		}

		public String getCommandName()
		{
			return commandName;
		}

		public String getParameter()
		{
			return parameter;
		}

		public Command getCommand()
		{
			// Looks the command up by name once and caches it; a failed lookup leaves null, so the
			// lookup is tried again on every call.
			if(command == null)
				command = Commands.getCommand(commandName);
			return command;
		}

		protected boolean doPrepare(ExecContext context)
		{
			// Resolving the command at prepare time makes an unknown name show up as an item that
			// cannot execute, rather than as a failure during execution.
			preparedCmd = getCommand();
			if(preparedCmd == null)
			{
				if(context.trace)
					System.err.println("   COMMAND '" + 
					   commandName + "' NOT FOUND");
				return false;
			}

			String param = parameter;

			// A parameter without '%' is passed through unchanged; only a parameter containing '%'
			// goes through variable substitution.
			if(param == null)
				substitutedParam = null;
			else if(param.indexOf('%') < 0)
				substitutedParam = param;
			else
			{
				// Publishes the previous item's result as the last-result macro variable before
				// substitution, using the empty string when there is none, so a parameter can
				// refer to the output of an earlier step.
				if(context.lastResult == null)
					context.macroVars[ExecContext.LAST_RESULT_INDEX] = "";
				else
					context.macroVars[ExecContext.LAST_RESULT_INDEX] = 
						context.lastResult.toString();

				substitutedParam = StringUtil.substituteVars(param,
					ExecContext.MACRO_VAR_NAMES, context.macroVars,
					context.macroArgs, context.macroAllArgs, true);
			}

			if(context.trace)
				System.err.println("   " + cmd(commandName, 
					substitutedParam));

			// This item's prepare outcome is the command's own prepareCommand answer, computed
			// with the substituted parameter and the mouse position of the invocation.
			return preparedCmd.prepareCommand(context.docView, 
				substitutedParam, context.mouseX, context.mouseY);
		}

		protected void doExecute(ExecContext context)
		{
			if(context.trace)
				System.err.println("   " + cmd(commandName,
					substitutedParam));

			// The command's return value becomes lastResult, which Sequence, later items and the
			// trace output in Item.execute all inspect.
			context.lastResult = preparedCmd.executeCommand(context.docView, 
				substitutedParam, context.mouseX, context.mouseY);

			// Clears the per-run state, so the next run has to prepare again and no Command
			// reference is kept between runs.
			preparedCmd = null;
			substitutedParam = null;
		}

		//----------------------------------------------------------------------

		private static final String cmd(String commandName, String parameter)
		{
			StringBuilder buf = new StringBuilder();
			buf.append(commandName);
			if(parameter != null)
			{
				buf.append(' ');
				// Uses a double quote unless the parameter already contains one: the parameter
				// x="1" is shown as 'x="1"', and abc is shown as "abc".
				int quote = parameter.indexOf('\"') < 0 ? '\"' : '\'';
				buf.append((char) quote);
				buf.append(parameter);
				buf.append((char) quote);
			}
			return buf.toString();
		}

		//----------------------------------------------------------------------

		private String commandName;
		private String parameter;
		/**
		 * Cached result of Commands.getCommand(commandName).
		 */
		private Command command;
		/**
		 * Command confirmed by the last doPrepare; it is null outside a prepare/execute pair.
		 */
		private Command preparedCmd;
		private String substitutedParam;
	}

	//--------------------------------------------------------------------------

	public static abstract class TestItem extends Item
	{
		/**
		 * Base for guard items whose outcome is decided entirely during prepare; their child items
		 * are prepared but never executed.
		 */
		protected TestItem(ItemType type, Item[] items)
		{
			super(type);
			this.items = items;
		}

		public Item[] getItems()
		{
			return items;
		}

		/**
		 * Replaces Item.execute with a no-op, so a Pass or Fail runs neither doExecute nor trace
		 * output when executed, and lastResult stays as it was.
		 */
		public void execute(ExecContext context)
		{}
		
		//----------------------------------------------------------------------

		protected Item[] items;
	}

	public static final class Pass extends TestItem
	{
		public Pass(Item[] items)
		{
			super(ItemType.PASS, items);
		}

		/**
		 * Succeeds only when every child prepares, stopping at the first child that refuses; with
		 * no children it succeeds.
		 */
		protected boolean doPrepare(ExecContext context)
		{
			for(Item item : items)
			{
				if(!item.prepare(context))
					return false;
			}

			return true;
		}
	}

	public static final class Fail extends TestItem
	{
		public Fail(Item[] items)
		{
			super(ItemType.FAIL, items);
		}

		/**
		 * Inverse of Pass: succeeds as soon as one child refuses to prepare and fails when all
		 * children prepare; with no children it fails.
		 */
		protected boolean doPrepare(ExecContext context)
		{
			for(Item item : items)
			{
				if(!item.prepare(context))
					return true;
			}

			return false;
		}
	}

	//--------------------------------------------------------------------------

	public static abstract class GroupItem extends Item
	{
		/**
		 * Base for items that execute their children as well as prepare them.
		 */
		protected GroupItem(ItemType type, Item[] items)
		{
			super(type);
			this.items = items;
		}

		public Item[] getItems()
		{
			return items;
		}
		
		//----------------------------------------------------------------------

		protected Item[] items;
	}

	public static final class Choice extends GroupItem
	{
		public Choice(Item[] items)
		{
			super(ItemType.CHOICE, items);
			chosenItem = null;
		}

		/**
		 * Tries the children in order and remembers the first one that prepares; later children
		 * are not checked at all. Example: for the children [Test A, Invocation B], if A's
		 * expression is false, B is prepared and becomes the chosen item.
		 */
		protected boolean doPrepare(ExecContext context)
		{
			for(Item item : items)
			{
				if(item.prepare(context))
				{
					chosenItem = item;
					return true;
				}
			}

			return false;
		}

		/**
		 * Runs the child picked in doPrepare, so prepare must have returned true just before this
		 * call; the choice is then cleared for the next run.
		 */
		protected void doExecute(ExecContext context)
		{
			chosenItem.execute(context);
			chosenItem = null;
		}

		//----------------------------------------------------------------------

		private Item chosenItem;
	}

	public static final class Sequence extends GroupItem
	{
		public Sequence(Item[] items)
		{
			super(ItemType.SEQUENCE, items);
		}

		/**
		 * Only the first child is checked up front. Later children are prepared just before they
		 * run, so their checks see the document and lastResult as the earlier children left them.
		 * An empty sequence cannot execute.
		 */
		protected boolean doPrepare(ExecContext context)
		{
			int length = items.length;

			if(length == 0)
				return false;
			else
				return items[0].prepare(context);
		}

		/**
		 * The first child is executed without preparing it again, relying on the doPrepare call
		 * that came before. Execution stops at the first later child that refuses to prepare, or
		 * at the first child that leaves EXECUTION_FAILED in lastResult; the remaining children
		 * are skipped.
		 */
		protected void doExecute(ExecContext context)
		{
			int length = items.length;
			for(int i = 0; i < length; i++)
			{
				Item item = items[i];

				if(i > 0)
				{
					// Check that item can be executed.

					if(!item.prepare(context))
						break;
				}

				item.execute(context);

				if(context.lastResult == EXECUTION_FAILED)
					break;		
			}
		}
	}

	//--------------------------------------------------------------------------

	public static abstract class XPathItem extends Item
	{
		/**
		 * A context of "/" is stored as null and means the document itself. Each recognised
		 * $-variable is replaced by this class's own constant instance, so doPrepare can dispatch
		 * with == instead of equals. Any other context without '%' is parsed once here, and a
		 * ParseException escapes the constructor; a context containing '%' is kept as text and
		 * parsed on each prepare after substitution.
		 */
		protected XPathItem(ItemType type, String contextXPath,
			PrefixToNamespace prefixToNS) throws ParseException
		{
			super(type);

			if("/".equals(contextXPath))
				contextXPath = null;

			this.contextXPath = contextXPath;
			this.prefixToNS = prefixToNS;
			contextExpr = null;
			contextNode = null;

			if(contextXPath != null)
			{
				if(SELECTED_XPATH.equals(contextXPath))
					this.contextXPath = SELECTED_XPATH;
				else if(SELECTED_ELEMENT_XPATH.equals(contextXPath))
					this.contextXPath = SELECTED_ELEMENT_XPATH;
				else if(IMPLICIT_ELEMENT_XPATH.equals(contextXPath))
					this.contextXPath = IMPLICIT_ELEMENT_XPATH;
				else if(SELECTED_NODE_XPATH.equals(contextXPath))
					this.contextXPath = SELECTED_NODE_XPATH;
				else if(IMPLICIT_NODE_XPATH.equals(contextXPath))
					this.contextXPath = IMPLICIT_NODE_XPATH;
				else if(DOT_XPATH.equals(contextXPath))
					this.contextXPath = DOT_XPATH;
				else if(MARK_XPATH.equals(contextXPath))
					this.contextXPath = MARK_XPATH;
				else if(SELECTED2_XPATH.equals(contextXPath))
					this.contextXPath = SELECTED2_XPATH;
				else if(CLICKED_ELEMENT_XPATH.equals(contextXPath))
					this.contextXPath = CLICKED_ELEMENT_XPATH;
				else if(CLICKED_NODE_XPATH.equals(contextXPath))
					this.contextXPath = CLICKED_NODE_XPATH;
				else if(contextXPath.indexOf('%') < 0)
				{
					contextExpr = ExprParser.parseNodeSetExpr(contextXPath,
						prefixToNS);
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
		 * Resolves contextNode for the subclass to one of these: the document, a node from the
		 * view's selection, dot or mark, the node under the mouse, or the first node of the
		 * context expression. The result is true only when a node was found; subclasses take
		 * contextNode immediately afterwards and clear it.
		 */
		protected boolean doPrepare(ExecContext context)
		{
			contextNode = null;

			Document doc = context.docView.getDocument();

			// The identity comparisons below work because the constructor stored the shared
			// constant, not the caller's string.
			if(contextXPath == null)
				contextNode = doc;
			else if(contextXPath == SELECTED_XPATH)
				contextNode = ExecContext.getSelectedNode(context.docView, true);
			else if(contextXPath == SELECTED2_XPATH)
			{
				contextNode = 
				    ExecContext.getSelectedNode(context.docView, false);
			}
			else if(contextXPath == SELECTED_ELEMENT_XPATH)
				contextNode = context.docView.getSelectedElement(false);
			else if(contextXPath == IMPLICIT_ELEMENT_XPATH)
				contextNode = context.docView.getSelectedElement(true);
			else if(contextXPath == SELECTED_NODE_XPATH)
				contextNode = context.docView.getSelectedNode(false);
			else if(contextXPath == IMPLICIT_NODE_XPATH)
				contextNode = context.docView.getSelectedNode(true);
			else if(contextXPath == DOT_XPATH)
			{
				// Dot and mark resolve to the text node that holds that position; when no dot or
				// mark is set, contextNode stays null and prepare fails.
				TextLocation loc = context.docView.getMarkManager().getDot();
				if(loc != null)
					contextNode = loc.getTextNode();
			}
			else if(contextXPath == MARK_XPATH)
			{
				TextLocation loc = context.docView.getMarkManager().getMark();
				if(loc != null)
					contextNode = loc.getTextNode();
			}
			else if(contextXPath == CLICKED_ELEMENT_XPATH ||
				contextXPath == CLICKED_NODE_XPATH)
			{
				// Hit-tests the mouse coordinates of the invocation; for $clickedElement, a hit on
				// a non-element such as a text node is replaced by its parent element.
				contextNode = context.docView.viewToModel(context.mouseX, 
					context.mouseY);
				if(contextNode != null && contextXPath == CLICKED_ELEMENT_XPATH)
				{
					if(!(contextNode instanceof Element))
						contextNode = ((Node) contextNode).getParentElement();
				}
			}
			else
			{
				String xpath = contextXPath;

				// A pre-parsed expression is used as is. Otherwise the stored text contains '%',
				// so it is substituted and parsed now, and a parse error makes only this run
				// refuse.
				NodeSetExpr expr = contextExpr;
				if(expr == null)
				{
					if(context.lastResult == null)
						context.macroVars[ExecContext.LAST_RESULT_INDEX] = "";
					else
						context.macroVars[ExecContext.LAST_RESULT_INDEX] = 
							context.lastResult.toString();

					xpath = StringUtil.substituteVars(xpath,
						ExecContext.MACRO_VAR_NAMES, context.macroVars,
						context.macroArgs, context.macroAllArgs, true);

					try
					{
						expr = ExprParser.parseNodeSetExpr(xpath, prefixToNS);
					}
					catch(ParseException e)
					{
						if(context.trace)
							System.err.println("   cannot parse context='" +
								xpath + "': " + ThrowableUtil.reason(e));
						return false;
					}
				}

				try
				{
					// Only the first node produced by the node set is used as the context.
					contextNode = expr.eval(doc, context).next();
				}
				catch(EvalException e)
				{
					if(context.trace)
						System.err.println("   cannot evaluate context='" + 
							xpath + "': " + ThrowableUtil.reason(e));
					return false;
				}

				if(contextNode != null)
				{
					// A node reached through the expression may belong to another document; such a
					// node is rejected, so the item acts only on the view's own document.
					if(contextNode.document() != doc)
					{
						contextNode = null;

						if(context.trace)
							System.err.println(
								"   context='" + xpath + 
								"' is not inside document '" + 
								doc.getSourceURL() + "'");
						
						return false;
					}
				}
			}
		
			return contextNode != null;
		}

		//----------------------------------------------------------------------

		protected String contextXPath;
		protected PrefixToNamespace prefixToNS;
		/**
		 * Parsed form of contextXPath when it is an ordinary expression without '%'; null for the
		 * special variables, the root and contexts that need substitution.
		 */
		protected NodeSetExpr contextExpr;
		/**
		 * Node found by the last doPrepare, handed to the subclass and then reset to null.
		 */
		protected XNode contextNode;
	}

	public static class Match extends XPathItem
	{
		/**
		 * Parses the pattern now unless it contains '%'. With isAntiPattern true, the item
		 * prepares only when the context node does not match.
		 */
		public Match(String contextXPath, String pattern, 
			boolean isAntiPattern, PrefixToNamespace prefixToNS)
			throws ParseException
		{
			super(ItemType.MATCH, contextXPath, prefixToNS);
			this.patternXPath = pattern;
			this.antiPattern = isAntiPattern;

			if(pattern.indexOf('%') < 0)
				this.pattern = ExprParser.parsePattern(pattern, prefixToNS);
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
			if(!super.doPrepare(context))
			{
				// assert(contextNode == null)
				return false;
			}

			// The context node is moved into a local and the field cleared at once, so no node
			// reference outlives this prepare.
			XNode node = contextNode;
			contextNode = null;

			String pattern = patternXPath;

			Pattern pat = this.pattern;
			// A pattern containing '%' is substituted, with the last result included, and parsed
			// now; a parse error only makes this item refuse.
			if(pat == null)
			{
				if(context.lastResult == null)
					context.macroVars[ExecContext.LAST_RESULT_INDEX] = "";
				else
					context.macroVars[ExecContext.LAST_RESULT_INDEX] = 
						context.lastResult.toString();

				pattern = StringUtil.substituteVars(pattern,
					ExecContext.MACRO_VAR_NAMES, context.macroVars,
					context.macroArgs, context.macroAllArgs, true);

				try
				{
					pat = ExprParser.parsePattern(pattern, prefixToNS);
				}
				catch(ParseException e)
				{
					if(context.trace)
						System.err.println("   cannot parse pattern='" +
							pattern + "': " + ThrowableUtil.reason(e));
					return false;
				}
			}

			boolean matches = false;
			try
			{
				matches = pat.matches(node, context);
			}
			catch(EvalException e)
			{
				if(context.trace)
					System.err.println("   cannot match pattern='" + 
						pattern + "': " + ThrowableUtil.reason(e));
				return false;
			}
			
			// Example: with context $selectedElement on a <p> element and the pattern "p", matches
			// is true, so a plain Match prepares and an anti-pattern Match refuses. Evaluation and
			// parse errors refuse in both modes, without inversion.
			return antiPattern ? !matches : matches;
		}

		/**
		 * Matching happens only in prepare; executing does nothing and leaves lastResult
		 * unchanged.
		 */
		public void execute(ExecContext context)
		{}
		
		//----------------------------------------------------------------------

		private String patternXPath;
		private PathPattern pattern;
		private boolean antiPattern;
	}

	public static class Test extends XPathItem
	{
		/**
		 * Parses the boolean expression now unless it contains '%'; in that case it is parsed on
		 * each run after substitution.
		 */
		public Test(String contextXPath, String expression, 
			PrefixToNamespace prefixToNS) throws ParseException
		{
			super(ItemType.TEST, contextXPath, prefixToNS);
			this.expressionXPath = expression;

			if(expression.indexOf('%') < 0)
			{
				this.expression = ExprParser.parseBooleanExpr(expression,
					prefixToNS);
			}
		}

		public String getExpression()
		{
			return expressionXPath;
		}

		protected boolean doPrepare(ExecContext context)
		{
			if(!super.doPrepare(context))
			{
				// assert(contextNode == null)
				return false;
			}

			XNode node = contextNode;
			contextNode = null;

			String expr = expressionXPath;

			BooleanExpr boolExpr = expression;
			if(boolExpr == null)
			{
				if(context.lastResult == null)
					context.macroVars[ExecContext.LAST_RESULT_INDEX] = "";
				else
					context.macroVars[ExecContext.LAST_RESULT_INDEX] = 
						context.lastResult.toString();

				expr = StringUtil.substituteVars(expr,
					ExecContext.MACRO_VAR_NAMES, context.macroVars,
					context.macroArgs, context.macroAllArgs, true);

				try
				{
					boolExpr = ExprParser.parseBooleanExpr(expr, 
						prefixToNS);
				}
				catch(ParseException e)
				{
					if(context.trace)
						System.err.println("   cannot parse expression='" +
							expr + "': " + ThrowableUtil.reason(e));
					return false;
				}
			}

			boolean test = false;
			try
			{
				// The expression is evaluated relative to the resolved context node; its value is
				// the prepare result, and errors count as false.
				test = boolExpr.eval(node, context);
			}
			catch(EvalException e)
			{
				if(context.trace)
					System.err.println("   cannot evaluate expression='" + 
						expr + "': " + ThrowableUtil.reason(e));
				return false;
			}
			
			return test;
		}

		/**
		 * Like Match, a Test is a pure condition that has no effect when executed.
		 */
		public void execute(ExecContext context)
		{}
		
		//----------------------------------------------------------------------

		private String expressionXPath;
		private BooleanExpr expression;
	}

	public static class Get extends XPathItem
	{
		public Get(String contextXPath, String expression,
			PrefixToNamespace prefixToNS) throws ParseException
		{
			super(ItemType.GET, contextXPath, prefixToNS);
			this.expressionXPath = expression;
			value = null;

			if(expression.indexOf('%') < 0)
			{
				this.expression = ExprParser.parseStringExpr(expression,
					prefixToNS);
			}
		}

		public String getExpression()
		{
			return expressionXPath;
		}

		/**
		 * Evaluates the string expression during prepare and keeps it in value, so the string
		 * reflects the document as it was at prepare time.
		 */
		protected boolean doPrepare(ExecContext context)
		{
			if(!super.doPrepare(context))
			{
				// assert(contextNode == null)
				// assert(value == null)
				return false;
			}

			XNode node = contextNode;
			contextNode = null;

			String expr = expressionXPath;

			StringExpr strExpr = expression;
			if(strExpr == null)
			{
				if(context.lastResult == null)
					context.macroVars[ExecContext.LAST_RESULT_INDEX] = "";
				else
					context.macroVars[ExecContext.LAST_RESULT_INDEX] = 
						context.lastResult.toString();

				expr = StringUtil.substituteVars(expr,
					ExecContext.MACRO_VAR_NAMES, context.macroVars,
					context.macroArgs, context.macroAllArgs, true);

				try
				{
					strExpr = ExprParser.parseStringExpr(expr, prefixToNS);
				}
				catch(ParseException e)
				{
					if(context.trace)
						System.err.println("   cannot parse expression='" +
							expr + "': " + ThrowableUtil.reason(e));
					return false;
				}
			}

			value = null;
			try
			{
				value = strExpr.eval(node, context);
			}
			catch(EvalException e)
			{
				if(context.trace)
					System.err.println("   cannot evaluate expression='" + 
						expr + "': " + ThrowableUtil.reason(e));
				return false;
			}

			return true;
		}

		protected void doExecute(ExecContext context)
		{		
			// Hands the computed string to later items as lastResult and drops it, so executing
			// again without a fresh prepare would publish null.
			context.lastResult = value;
			value = null;	
		}
		
		//----------------------------------------------------------------------

		private String expressionXPath;
		private StringExpr expression;
		private String value;
	}

	public static class Set extends XPathItem
	{
		/**
		 * With plainString, the expression is taken as literal text and never parsed; otherwise it
		 * is parsed now unless it contains '%'.
		 */
		public Set(Name variableName, String contextXPath, 
			String expression, boolean plainString,
			PrefixToNamespace prefixToNS) throws ParseException
		{		
                        super(ItemType.SET, contextXPath, prefixToNS);
			this.varName = variableName;
			this.expressionXPath = expression;
			this.plainString = plainString;
			this.value = null;

			if(!plainString && expression.indexOf('%') < 0)
			{
				this.expression = ExprParser.parseVariantExpr(expression,
					prefixToNS);
			}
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
			if(!super.doPrepare(context))
			{
				// assert(contextNode == null)
				// assert(value == null)
				return false;
			}

			XNode node = contextNode;
			contextNode = null;

			// Plain string mode: the text, substituted when it contains '%', becomes a
			// StringVariant. A context node must still be found for prepare to succeed, but it is
			// not used.
			if(plainString)
			{
				String str = null;
				if(expressionXPath.indexOf('%') < 0)
					str = expressionXPath;
				else
				{
					if(context.lastResult == null)
					{
						context.macroVars[ 
							ExecContext.LAST_RESULT_INDEX] = "";
					}
					else
					{
						context.macroVars[ 
							ExecContext.LAST_RESULT_INDEX] = 
							context.lastResult.toString();
					}

					str = StringUtil.substituteVars(expressionXPath,
						ExecContext.MACRO_VAR_NAMES, context.macroVars,
						context.macroArgs, context.macroAllArgs, true);
				}

				value = new StringVariant(str);
				return true;
			}

			String expr = expressionXPath;

			VariantExpr varExpr = expression;
			if(varExpr == null)
			{
				if(context.lastResult == null)
					context.macroVars[ExecContext.LAST_RESULT_INDEX] = "";
				else
					context.macroVars[ExecContext.LAST_RESULT_INDEX] = 
						context.lastResult.toString();

				expr = StringUtil.substituteVars(expr,
					ExecContext.MACRO_VAR_NAMES, context.macroVars,
					context.macroArgs, context.macroAllArgs, true);

				try
				{
					varExpr = ExprParser.parseVariantExpr(expr, prefixToNS);
				}
				catch(ParseException e)
				{
					if(context.trace)
						System.err.println("   cannot parse expression='" +
							expr + "': " + ThrowableUtil.reason(e));
					return false;
				}
			}

			value = null;
			try
			{
				// The Variant is evaluated against the context node and kept unconverted until
				// doExecute stores it.
				value = varExpr.eval(node, context);
			}
			catch(EvalException e)
			{
				if(context.trace)
					System.err.println("   cannot evaluate expression='" + 
						expr + "': " + ThrowableUtil.reason(e));
				return false;
			}

			return true;
		}

		//----------------------------------------------------------------------

		protected void doExecute(ExecContext context)
		{
			// First, make permanent any XNode inside value:

			try
			{
				// A node set produced during prepare is converted to its permanent form before it
				// goes into a variable that outlives this evaluation; if the conversion fails, the
				// item ends with EXECUTION_FAILED.
				if(value instanceof NodeSetVariant)
					value = ((NodeSetVariant) value).makePermanent();
			}
			catch(EvalException e)
			{
				if(context.trace)
					System.err.println(
					    "   internal error: cannot make node set which" +
					    " results from the evaluation of expression='" + 
					    expressionXPath + 
					    "' permanent: " + ThrowableUtil.detailedReason(e));

				context.lastResult = EXECUTION_FAILED;
				value = null;
				return;
			}

			// Second, set variable varName to value:

			try
			{
				// setVariable may reject the value with IllegalArgumentException; this marks the
				// item as failed instead of propagating.
				context.setVariable(varName, value);
			}
			catch(IllegalArgumentException e)
			{
				// The value may not be acceptable for the variable.

				if(context.trace)
					System.err.println("   cannot set variable '" + 
					    varName + "' to value '" + value + 
					    "': " + ThrowableUtil.reason(e));

				context.lastResult = EXECUTION_FAILED;
				value = null;
				return;
			}

			// A successful assignment produces no result: lastResult is cleared, so a later
			// %-substitution sees the empty string.
			context.lastResult = null;
			value = null;
		}

		//----------------------------------------------------------------------

		private Name varName;
		private String expressionXPath;
		private VariantExpr expression;
		private boolean plainString;
		/**
		 * Value computed by doPrepare, then consumed and set to null by doExecute.
		 */
		private Variant value;
	}

	//--------------------------------------------------------------------------

	public static final class RunScript extends XPathItem
	{
		/**
		 * Number of script-argumentN slots. A non-null argument array is indexed from 0 to 9, so
		 * it must have at least this many entries.
		 */
		public static final int ARGUMENT_COUNT = 10;
		
		/**
		 * The script is supplied already loaded (see loadScript). The argument XPaths may be null
		 * as a whole or slot by slot, and they are parsed only at execution.
		 */
		public RunScript(Script script, String contextXPath,
			String[] argumentXPaths, PrefixToNamespace prefixToNS)
			throws ParseException
		{
			super(ItemType.SCRIPT, contextXPath, prefixToNS);
			this.script = script;
			this.argumentXPaths = argumentXPaths;
		}

		/**
		 * Prepends one namespace declaration for each prefix entry with a non-empty prefix, so the
		 * macro's prefix bindings are visible in the script. Example: an entry x bound to uri U
		 * and the source S give the text namespace x = "U"; then a newline, a blank line and S.
		 * When no entry has a prefix, the source is loaded unchanged.
		 */
		public static Script loadScript(String scriptSource, URL sourceURL,
			PrefixEntry[] prefixEntries) throws ScriptLoadException
		{
			if(prefixEntries != null)
			{
				StringBuilder buf = new StringBuilder();
				for(PrefixEntry entry : prefixEntries)
				{
					if(entry.prefix.length() > 0)
					{
						buf.append("namespace ");
						buf.append(entry.prefix);
						buf.append(" = \"");
						buf.append(entry.namespace.uri);
						buf.append("\";\n");
					}
				}

				if(buf.length() > 0)
				{
					buf.append('\n');
					buf.append(scriptSource);
					scriptSource = buf.toString();
				}
			}

			ScriptLoader loader = new ScriptLoader();
			return loader.load(scriptSource, sourceURL);
		}

		/**
		 * A URL with a non-blank fragment names an entry point. A small wrapper script includes
		 * the URL without its fragment and then calls that function; the fragment "fix" produces
		 * an include of the base URL followed by fix();. Without a fragment, or with a blank one,
		 * the whole URL is loaded through ScriptCache.
		 */
		public static Script loadScript(URL url)
			throws ScriptLoadException, IOException
		{
			Script script = null;

			String fragment = URLUtil.getFragment(url);
			if(fragment != null)
			{
				URL sourceURL = URLUtil.setRawFragment(url, null);

				String entryPoint = fragment.trim();
				if(entryPoint.length() > 0)
				{
					// include "scSource";
					// entryPoint();

					StringBuilder buf = new StringBuilder();
					buf.append("include \"");
					buf.append(sourceURL.toExternalForm());
					buf.append("\";\n");
					buf.append(entryPoint);
					buf.append("();\n");

					String scriptSource = buf.toString();

					ScriptLoader loader = new ScriptLoader();
					// The wrapper is loaded afresh each time, with the full URL, fragment
					// included, as its source URL.
					script = loader.load(scriptSource, url);
				}
			}

			if(script == null)
			{
				// Reuse loaded script.
				script = ScriptCache.load(url, null);
			}

			return script;
		}

		public Script getScript()
		{
			return script;
		}

		public String[] getArguments()
		{
			return argumentXPaths;
		}

		/**
		 * RunScript has no doPrepare of its own, so it can execute whenever XPathItem finds a
		 * context node. That node serves as the script's context here and is cleared at the end.
		 */
		protected void doExecute(ExecContext context) 
		{
			final boolean trace = context.trace;
			if(trace)
				System.err.println("    " + script.getURL());

			Document doc = context.docView.getDocument();
			// Each run gets a new expression context, so argument and result variables from a
			// previous run cannot carry over into this one.
			ScriptExprContext exprContext = new ScriptExprContext(doc);
			
			String[] xpaths = argumentXPaths;
			if(xpaths != null)
			{
				for(int i = 0; i < ARGUMENT_COUNT; i++)
				{
					String xpath = xpaths[i];
					if(xpath == null)
						continue;

					setArgument(exprContext, i, xpath, context);
				}
			}

			// Script messages are written to standard error only while tracing and are otherwise
			// discarded.
			Console console = new Console()
				{
					public void showMessage(String text, MessageType messageType)
					{
						if(trace)
							System.err.println("    " + messageType + ": " + text);
					}
				};

			// The script runs between beginEdit and endEdit on the document. Any exception from
			// run or getResult marks the item as failed instead of propagating.
			doc.beginEdit();
			try
			{
				script.run(contextNode, exprContext, console);
				getResult(exprContext, context);
			}
			catch(Exception e)
			{
				if(trace)
					System.err.println("    cannot run script: " + 
						ThrowableUtil.reason(e));

				context.lastResult = EXECUTION_FAILED;
			}
			doc.endEdit();

			// Selection, dot and mark are updated only after a run that did not fail.
			if(context.lastResult != EXECUTION_FAILED)
				updateSelection(exprContext, context);

			contextNode = null;
		}

		/**
		 * Binds the value of one argument XPath as the global variable script-argument<index>;
		 * index 3, for example, gives script-argument3. Arguments are substituted and parsed on
		 * every run. A parse or evaluation error leaves that variable unset, and the script still
		 * runs.
		 */
		private void setArgument(ScriptExprContext exprContext,
			int index, String xpath, ExecContext context)
		{
			if(context.lastResult == null)
				context.macroVars[ExecContext.LAST_RESULT_INDEX] = "";
			else
				context.macroVars[ExecContext.LAST_RESULT_INDEX] = 
					context.lastResult.toString();

			String expr = StringUtil.substituteVars(xpath,
				ExecContext.MACRO_VAR_NAMES, context.macroVars,
				context.macroArgs, context.macroAllArgs, true);

			VariantExpr varExpr = null;
			try
			{
				varExpr = ExprParser.parseVariantExpr(expr, prefixToNS);
			}
			catch(ParseException e)
			{
				if(context.trace)
					System.err.println("    cannot parse argument" +
						index + "='" + expr + "': " + ThrowableUtil.reason(e));
				return;
			}
		
			Variant value = null;
			try
			{
				// Evaluated against the macro's context node, with the macro's ExecContext, not
				// the script's context, as the evaluation context.
				value = varExpr.eval(contextNode, context);
			}
			catch(EvalException e)
			{
				if(context.trace)
					System.err.println("    cannot evaluate argument" + 
						index + "='" + expr + "': " + ThrowableUtil.reason(e));
				return;
			}
			
			exprContext.setGlobalVariable(
				Name.get("script-argument" + index), value);
		}

		/**
		 * Copies the global variable script-result, converted to a string, into lastResult; when
		 * the script did not set it, lastResult keeps its value from before the script ran.
		 */
		private void getResult(ScriptExprContext exprContext, 
			ExecContext context)
		{
			try
			{
				Variant result = exprContext.getGlobalVariable(
					Name.get("script-result"), contextNode);
				if(result != null)
					context.lastResult = result.convertToString();
			}
			catch(EvalException e)
			{
				if(context.trace)
					System.err.println("   cannot get script-result: " + 
						ThrowableUtil.reason(e));
			}
		}

		/**
		 * Reads script-selected, script-selected2, script-dot, script-dot-offset, script-mark and
		 * script-mark-offset, each in its own try, so one bad value does not stop the others. A
		 * defined variable sets its bit in updated even when it is not a node set, which then
		 * means remove. A node of the wrong kind fails its cast, is reported when tracing and is
		 * ignored.
		 */
		private void updateSelection(ScriptExprContext exprContext, 
			ExecContext context)
		{
			// Bit set of SELECTED_MASK, SELECTED2_MASK, DOT_MASK and MARK_MASK recording which
			// marks the script asked to change.
			int updated = 0;

			Node selected = null;
			Node selected2 = null;
			TextNode dot = null;
			// Offsets default to -1 and are clamped later, so an unset offset ends up as 0.
			int dotOffset = -1;
			TextNode mark = null;
			int markOffset = -1;

			try
			{
				Variant value = exprContext.getGlobalVariable(
					Name.get("script-selected"), contextNode);
				if(value != null)
				{
					if(value.isNodeSet())
						selected = (Node) value.convertToNodeSet().next();
					updated |= SELECTED_MASK;
				}
			}
			catch(Exception e)
			{
				if(context.trace)
					System.err.println("   cannot get script-selected: " + 
						ThrowableUtil.reason(e));
			}

			try
			{
				Variant value = exprContext.getGlobalVariable(
					Name.get("script-selected2"), contextNode);
				if(value != null)
				{
					if(value.isNodeSet())
						selected2 = (Node) value.convertToNodeSet().next();
					updated |= SELECTED2_MASK;
				}
			}
			catch(Exception e)
			{
				if(context.trace)
					System.err.println("   cannot get script-selected2: " + 
						ThrowableUtil.reason(e));
			}

			try
			{
				Variant value = exprContext.getGlobalVariable(
					Name.get("script-dot"), contextNode);
				if(value != null)
				{
					if(value.isNodeSet())
						dot = (TextNode) value.convertToNodeSet().next();
					updated |= DOT_MASK;
				}
			}
			catch(Exception e)
			{
				if(context.trace)
					System.err.println("   cannot get script-dot: " + 
						ThrowableUtil.reason(e));
			}

			try
			{
				Variant value = exprContext.getGlobalVariable(
					Name.get("script-dot-offset"), contextNode);
				if(value != null)
					dotOffset = (int) value.convertToNumber();
			}
			catch(Exception e)
			{
				if(context.trace)
					System.err.println("   cannot get script-dot-offset: " + 
						ThrowableUtil.reason(e));
			}

			try
			{
				Variant value = exprContext.getGlobalVariable(
					Name.get("script-mark"), contextNode);
				if(value != null)
				{
					if(value.isNodeSet())
						mark = (TextNode) value.convertToNodeSet().next();
					updated |= MARK_MASK;
				}

			}
			catch(Exception e)
			{
				if(context.trace)
					System.err.println("   cannot get script-mark: " + 
						ThrowableUtil.reason(e));
			}

			try
			{
				Variant value = exprContext.getGlobalVariable(
					Name.get("script-mark-offset"), contextNode);
				if(value != null)
					markOffset = (int) value.convertToNumber();
			}
			catch(Exception e)
			{
				if(context.trace)
					System.err.println("   cannot get script-mark-offset: " + 
						ThrowableUtil.reason(e));
			}

			Document doc = context.docView.getDocument();

			// A node from another document is dropped and its bit cleared, so the existing mark is
			// left alone rather than removed. These messages are printed even when tracing is off.
			if(selected != null && selected.getDocument() != doc)
			{
				System.err.println("   unusable script-selected");
				selected = null;
				updated &= ~SELECTED_MASK;
			}

			if(selected2 != null)
			{
				// When selected is also given, selected2 must have the same parent as selected.
				if(selected2.getDocument() != doc ||
					(selected != null && 
					 selected2.getParent() != selected.getParent()))
				{
					System.err.println("   unusable script-selected2");
					selected2 = null;
					updated &= ~SELECTED2_MASK;
				}
			}

			if(dot != null && dot.getDocument() != doc)
			{
				System.err.println("   unusable script-dot");
				dot = null;
				updated &= ~DOT_MASK;
			}

			if(dot != null)
			{
				// Clamps the offset into the range from 0 to the text length: on a text node of
				// length 5, offset 12 becomes 5 and -1 becomes 0.
				if(dotOffset < 0)
					dotOffset = 0;
				else if(dotOffset > dot.getTextLength())
					dotOffset = dot.getTextLength();
			}

			if(mark != null && mark.getDocument() != doc)
			{
				System.err.println("   unusable script-mark");
				mark = null;
				updated &= ~MARK_MASK;
			}

			if(mark != null)
			{
				if(markOffset < 0)
					markOffset = 0;
				else if(markOffset > mark.getTextLength())
					markOffset = mark.getTextLength();
			}

			// The mark manager is touched only when at least one node remained; if the script only
			// asked for removals through non-node values, nothing is removed.
			if(selected != null || selected2 != null || 
				dot != null || mark != null)
			{
				MarkManager manager = context.docView.getMarkManager();

				// All changes are grouped between beginMark and endMark, with endMark in finally,
				// so the group is closed even if a set or remove throws. SELECTED2 is applied
				// before SELECTED, and MARK before DOT.
				manager.beginMark();
				try
				{
					if((updated & SELECTED2_MASK) != 0)
					{
						if(selected2 == null)
							manager.remove("SELECTED2");
						else
							manager.set("SELECTED2", selected2);
					}
	
					if((updated & SELECTED_MASK) != 0)
					{
						if(selected == null)
							manager.remove("SELECTED");
						else
							manager.set("SELECTED", selected);
					}

					if((updated & MARK_MASK) != 0)
					{
						if(mark == null)
							manager.remove("MARK");
						else
							manager.set("MARK", mark, markOffset, false);
					}

					// DOT is only ever set, never removed, so a script-dot without a usable text
					// node leaves the dot where it was.
					if((updated & DOT_MASK) != 0 && dot != null)
						manager.set("DOT", dot, dotOffset, true);
				}
				finally
				{
					manager.endMark();
				}
			}
		}

		//----------------------------------------------------------------------

		private Script script;
		private String[] argumentXPaths;

		private static final int SELECTED_MASK = 1;
		private static final int SELECTED2_MASK = 2;
		private static final int DOT_MASK = 4;
		private static final int MARK_MASK = 8;
	}

	//--------------------------------------------------------------------------

	public MacroCommand(GroupItem group, URL configURL,
		boolean repeatable, boolean undoable, String label)
	{
		this.group = group;
		this.configURL = configURL;
		this.repeatable = repeatable;
		this.undoable = undoable;
		this.label = label;

		// One ExecContext is kept for the command's whole life and reset by every prepare;
		// execution works on a copy of it.
		execContext = new ExecContext();
	}

	public GroupItem getGroup()
	{
		return group;
	}

	public URL getConfigurationURL()
	{
		return configURL;
	}

	public boolean isRepeatable()
	{
		return repeatable;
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

	public void setTrace(boolean trace)
	{
		this.trace = trace;
	}

	public boolean getTrace()
	{
		return trace;
	}

	public boolean prepare(DocumentView docView, String parameter, 
		int mouseX, int mouseY)
	{
		// Resets the shared context for this view, parameter and mouse position, and refuses at
		// once if the reset fails.
		if(!execContext.resetForPrepare(configURL, docView, parameter,
			mouseX, mouseY))
			return false;

		if(trace)
		{
			System.err.println("----------");
			execContext.trace = true;
			// The macro name is looked up only while tracing, and only the first time.
			if(execContext.macroName == null)
				execContext.macroName = Commands.getName(this);
		}
		else
			execContext.trace = false;

		boolean canExecute = group.prepare(execContext);
	
		if(trace)
			System.err.println("----------");

		return canExecute;
	}

	protected Object doExecute(DocumentView docView, String parameter, 
		int mouseX, int mouseY)
	{
		if(trace)
			System.err.println("==========");

		// Running on a copy of the prepared context means a later prepare can reset the field
		// without affecting this run.
		ExecContext execContext = this.execContext.copyForExecute();
		
		// Disable tracing while executing; afterwards, restore it from
		// the execution context.

		trace = false;

		try	
		{
			doExecute(execContext, parameter);
		} 
		finally	
		{
			trace = execContext.trace;
		}

		if(trace)
			System.err.println("==========");

		// The copy's lastResult becomes the command's result, for example the string from a final
		// Get or the EXECUTION_FAILED marker.
		Object result = execContext.lastResult;
		execContext = null;

		return result;
	}

	/**
	 * Wraps the group's execution in command-history and undo bookkeeping and restores both on
	 * every exit, whether normal or thrown.
	 */
	private void doExecute(ExecContext execContext, String parameter)
	{
		//
		// Turn CommandHistory into read-only mode unless it already is,
		// and merge undoable edits.
		//

		CommandHistory history = null;
		// Only repeatable macros touch the history. Making it read-only keeps the commands run by
		// the macro from being recorded one by one. If it is already read-only, this macro leaves
		// it alone and does not record itself.
		if(repeatable)
		{
			history = execContext.docView.getCommandHistory();
			if(history != null)
			{
				if(history.isReadOnly())
					history = null;
				else
					history.setReadOnly(true);
			}
		}

		UndoManager undoManager = null;
		// Undoable macros merge all edits made by their items into one undo step named by
		// guiLabel.
		if(undoable)
		{
			undoManager = execContext.docView.getUndoManager();
			if(undoManager != null)
				undoManager.beginMerge();
		}

		String label = null;

		try
		{
			group.execute(execContext);
		}
		catch(Throwable e)
		{
			//
			// End the merge and restore CommandHistory to read-write mode.
			//

			if(undoManager != null)
				undoManager.endMerge(guiLabel());

			if(history != null)
				history.setReadOnly(false);
			
			// The original Throwable is rethrown after cleanup, and in that case the macro is not
			// added to the history.
			throw e;
		}

		if(undoManager != null)
		{
			label = guiLabel();
			undoManager.endMerge(label);
		}

		if(history != null)
			history.setReadOnly(false);

		// After success, the macro itself is added to the history with its parameter and label as
		// one repeatable command, and context-change listeners are notified.
		if(history != null)
		{
			// guiLabel is computed at most once, reusing the undo label when one was made.
			if(label == null)
				label = guiLabel();

			history.addCommand(this, parameter, label);
			execContext.docView.notifyContextChangeListeners();
		}
	}

	/**
	 * Label priority: the explicit label, then the macro name stored while tracing, then the
	 * registered command name, and finally "macro".
	 */
	private String guiLabel()
	{
		if(label != null)
			return label;

		String name;
		if(execContext.macroName != null)
			name = execContext.macroName;
		else
			name = Commands.getName(this);

		if(name == null)
			return "macro";
		else
			return macroNameToLabel(name);
	}

	/**
	 * When the first part returned by Commands.splitName is null, a second part of the form
	 * prefix.suffix is shortened to suffix. This happens if the prefix has at most 6 characters
	 * and is not longer than the suffix, both contain a letter, and the suffix has no further dot.
	 * Examples: "xy.insertRow" becomes "insertRow", while "a.b.c" and "toolong7.x" stay whole. The
	 * result is then passed to StyleValue.nameToLabel.
	 */
	private static final String macroNameToLabel(String macroName)
	{
		String[] names = Commands.splitName(macroName);
		String l = names[1];

		if(names[0] == null)
		{
			// If the name has the form 'prefix.suffix', use only the
			// suffix when the prefix looks meaningful.

			int dot = l.indexOf('.');
			if(dot > 0 && dot < l.length() - 1)
			{
				String prefix = l.substring(0, dot);
				String suffix = l.substring(dot + 1);

				// Heuristic: prefix must not be longer than 6 characters,
				// must not be longer than suffix and both must contain
				// at least one letter.

				int plen = prefix.length();
				int slen = suffix.length();

				if(plen <= 6 && slen >= plen &&
					countLetters(prefix, plen) > 0 &&
					countLetters(suffix, slen) > 0)
				{
					if(suffix.indexOf('.') < 0)
						l = suffix;
				}
			}
		}

		return StyleValue.nameToLabel(l);
	}

	/**
	 * Counts the letters among the first length characters; callers pass the whole length.
	 */
	private static final int countLetters(String string, int length)
	{
		int count = 0;
		for(int i = 0; i < length; i++)
		{
			if(Character.isLetter(string.charAt(i)))
				++count;
		}
		return count;
	}

	//----------------------------------------------------------------------

	private final GroupItem group;
	private final URL configURL;
	/**
	 * When true, a successful run records the macro in the command history.
	 */
	private final boolean repeatable;
	/**
	 * When true, the edits of a run are merged into one undo step.
	 */
	private final boolean undoable;

	// Mutable state.

	private String label;
	/**
	 * Tracing flag; it is false while executing and afterwards restored from the execution copy.
	 */
	private boolean trace;
	/**
	 * Context used by prepare; the field is assigned only in the constructor.
	 */
	private ExecContext execContext;
}
