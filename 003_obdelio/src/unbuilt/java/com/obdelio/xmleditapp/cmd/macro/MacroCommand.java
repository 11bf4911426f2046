/*
 * Runs a macro: a tree of items that is first checked against a document view and then executed,
 * where each item can run another command, apply an XSLT stylesheet, or evaluate XPath to match,
 * test, read or assign variables. MacroCommand.prepare resets its ExecContext and asks the root
 * group whether it can run; doExecute runs the group on the context returned by copyForExecute,
 * optionally under one merged undo step and with the command history held read-only so that only
 * the macro itself is recorded. Items keep what they compute in prepare (chosen child, command,
 * substituted text, evaluated value) and consume and clear it in execute, so an execute must
 * follow its own successful prepare. Results pass between steps through the context's lastResult,
 * which is also copied into a macro variable before each '%' substitution; EXECUTION_FAILED stops
 * a sequence.
 */
package com.obdelio.xmleditapp.cmd.macro;

import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.save.DocumentWriter;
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
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.view.DocumentView;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public final class MacroCommand extends RecordableCommand
{
    /**
     * Kinds of macro items; Item.prefix turns each into the lower-case word used in trace output,
     * with INVOCATION shown as "command".
     */
    public static enum ItemType
    {
	// command invocation and group items
	INVOCATION,
	CHOICE,
	SEQUENCE,
	// test items
	PASS,
	FAIL,
	// atomic items
	TRANSFORM,
	MATCH,
	TEST,
	GET,
	SET
    }

    /**
     * Base of every macro item. prepare and execute wrap the subclass hooks doPrepare and
     * doExecute with optional trace lines on standard error; callers call execute only after
     * prepare returned true, because subclasses stash state during prepare.
     */
    public static abstract class Item
    {
	protected ItemType type;

	protected Item(ItemType type)
	{
	    this.type = type;
	}

	public ItemType getType()
	{
	    return type;
	}

	/**
	 * Returns exactly what doPrepare returns; tracing only adds a "checking..." line before and
	 * the verdict after, and never changes the outcome.
	 */
	public boolean prepare(ExecContext context)
	{
	    if (context.trace) {
		System.err.print(prefix(true, context.macroName, type));
		System.err.println("checking...");
	    }

	    boolean prepared = doPrepare(context);
	    if (context.trace) {
		System.err.print(prefix(false, context.macroName, type));
		if (prepared)
		    System.err.println("can execute");
		else
		    System.err.println("CANNOT EXECUTE");
	    }
            
	    return prepared;
	}

	/**
	 * Runs doExecute, then, when tracing, reports context.lastResult: null is printed as plain
	 * success, Command.EXECUTION_FAILED as cancel or failure, and any other value through its
	 * toString.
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
		if (context.lastResult == null)
			System.err.println("executed");
		else {
		    if (context.lastResult == Command.EXECUTION_FAILED)
			System.err.println("EXECUTION CANCELED OR FAILED");
		    else {
			System.err.println("execution result='" +
			    context.lastResult + "'");
		    }
		}
	    }
	}        

	/**
	 * Builds the trace prefix, the arrow showing start or end: begin=true, macroName "m" and
	 * CHOICE give "-->m:choice: ", and a null macro name gives "-->:choice: ".
	 */
	private static final String prefix(boolean begin, String macroName,
	    ItemType itemType)
	{
	    StringBuilder builder = new StringBuilder();
	    if (begin)
		builder.append("-->");
	    else
		builder.append("<--");
	    if (macroName != null)
		builder.append(macroName);
	    builder.append(':');

	    switch (itemType) {
	    case INVOCATION:
		builder.append("command");
		break;
	    case CHOICE:
		builder.append("choice");
		break;
	    case SEQUENCE:
		builder.append("sequence");
		break;
	    case PASS:
		builder.append("pass");
		break;
	    case FAIL:
		builder.append("fail");
		break;
	    case TRANSFORM:
		builder.append("transform");
		break;
	    case MATCH:
		builder.append("match");
		break;
	    case TEST:
		builder.append("test");
		break;
	    case GET:
		builder.append("get");
		break;
	    case SET:
		builder.append("set");
		break;
	    }

	    builder.append(": ");
	    return builder.toString();
	}

	/**
	 * Default hooks: an item overriding neither can never run, and executing it leaves lastResult
	 * untouched.
	 */
	protected boolean doPrepare(ExecContext context)
	{
	    return false;
	}

	protected void doExecute(ExecContext context)
	{}
    }

    /**
     * Runs one named command with an optional parameter. doPrepare substitutes the parameter and
     * prepares the command; doExecute runs exactly that prepared command with that text and then
     * drops both.
     */
    public static final class Invocation extends Item
    {
	private String commandName;
	private String parameter;
	private Command command;

	/**
	 * Set by doPrepare and cleared by doExecute; doExecute relies on a successful doPrepare having
	 * set it.
	 */
	private Command preparedCmd;
	private String substitutedParam;

	public Invocation(String commandName, String parameter)
	{
	    super(ItemType.INVOCATION);
	    this.preparedCmd = null;
	    this.substitutedParam = null;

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
	 * The lookup by name happens on first use and is cached; while it finds nothing the field
	 * stays null, so the next call tries again.
	 */
	public Command getCommand()
	{
	    if (command == null)
		command = Commands.getCommand(commandName);

	    return command;
	}

	//--

	protected boolean doPrepare(ExecContext context)
	{
	    preparedCmd = getCommand();
	    if (preparedCmd == null) {
		if (context.trace)
		    System.err.println("   COMMAND '" + commandName + "' NOT FOUND");
		return false;
	    }

	    // Substitution runs only when the text contains '%'; otherwise the parameter passes on as
	    // written, null included.
	    if (parameter == null)
		substitutedParam = null;
	    else if (parameter.indexOf('%') < 0)
		substitutedParam = parameter;
	    else {
 		// The last-result slot of macroVars is refreshed first so a reference to it in the
 		// parameter sees the outcome of the previous step; a null result becomes the empty string.
 		// The other items repeat this step before their own substitutions.
 		if (context.lastResult == null)
		    context.macroVars[ExecContext.LAST_RESULT_INDEX] = "";
		else
		    context.macroVars[ExecContext.LAST_RESULT_INDEX] =
			context.lastResult.toString();

		substitutedParam = StringUtil.substituteVars(parameter,
		    ExecContext.MACRO_VAR_NAMES, context.macroVars,
		    context.macroArgs, context.macroAllArgs, true);
	    }

	    if (context.trace)
		System.err.println("   " + cmd(commandName, substitutedParam));

	    // The command's own readiness decides whether this item can run, given the same view and
	    // mouse position the macro was prepared with.
	    return preparedCmd.prepareCommand(context.docView, 
		substitutedParam, context.mouseX, context.mouseY);
	}

	protected void doExecute(ExecContext context)
	{
	    if (context.trace)
		System.err.println("   " + cmd(commandName, substitutedParam));

	    // The command's return value becomes lastResult, which later items read and which Sequence
	    // checks for EXECUTION_FAILED.
	    context.lastResult = preparedCmd.executeCommand(context.docView,
		substitutedParam, context.mouseX, context.mouseY);

	    preparedCmd = null;
	    substitutedParam = null;
	}

	/**
	 * Formats a trace line; the parameter is wrapped in double quotes unless it contains one, in
	 * which case single quotes are used, e.g. a"b becomes name 'a"b'.
	 */
	private static final String cmd(String name, String param)
	{
	    StringBuilder builder = new StringBuilder();
	    builder.append(name);

	    if (param != null) {
		builder.append(' ');

		char quote = (param.indexOf('"') < 0 ? '"' : '\'');
		builder.append(quote);
		builder.append(param);
		builder.append(quote);
	    }

	    return builder.toString();
	}
    }

    /**
     * Base of Pass and Fail, which only test their children during prepare. execute is overridden
     * as a no-op that also skips Item's tracing, so the children are prepared but never executed.
     */
    public static abstract class TestItem extends Item
    {
	protected Item[] items;

	protected TestItem(ItemType type, Item[] items)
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
	    // NOP
	}
    }

    public static final class Pass extends TestItem
    {
	public Pass(Item[] items)
	{
	    super(ItemType.PASS, items);
	}

	//--

	protected boolean doPrepare(ExecContext context)
	{
	    // Every child must prepare, checked in order and stopping at the first that does not; an
	    // empty Pass succeeds.
	    for (Item child : items) {
		if (!child.prepare(context))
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

	//--

	protected boolean doPrepare(ExecContext context)
	{
	    // Succeeds as soon as one child cannot prepare and fails when all can, so an empty Fail
	    // never passes; children after the first failing one are not checked.
	    for (Item child : items) {
		if (!child.prepare(context))
		    return true;
	    }

	    return false;
	}
    }

    public static abstract class GroupItem extends Item
    {
	protected Item[] items;

	protected GroupItem(ItemType type, Item[] items)
	{
	    super(type);
	    this.items = items;
	}

	public Item[] getItems()
	{
	    return items;
	}
    }

    public static final class Choice extends GroupItem
    {
	/**
	 * Child picked by doPrepare and run by doExecute; it is cleared after use, so each execute
	 * needs a fresh prepare.
	 */
	private Item chosenItem;

	public Choice(Item[] items)
	{
	    super(ItemType.CHOICE, items);
	    this.chosenItem = null;
	}

	//--

	protected boolean doPrepare(ExecContext context)
	{
	    // The first child that prepares wins, in order; children after it are not prepared at all.
	    for (Item child : items) {
		if (child.prepare(context)) {
		    chosenItem = child;
		    return true;
		}
	    }

	    return false;
	}

	protected void doExecute(ExecContext context)
	{
	    chosenItem.execute(context);
	    chosenItem = null;
	}
    }

    public static final class Sequence extends GroupItem
    {
	public Sequence(Item[] items)
	{
	    super(ItemType.SEQUENCE, items);
	}

	//--

	protected boolean doPrepare(ExecContext context)
	{
	    // Only the first item is checked up front, and an empty sequence cannot run. Later items
	    // are checked just before they run, so they can depend on results and variables left by
	    // earlier ones.
	    if (items.length == 0)
		return false;
	    else
		return items[0].prepare(context);
	}

	protected void doExecute(ExecContext context)
	{
	    // Item 0 was already prepared by doPrepare, so only later items are prepared here. The
	    // loop stops, leaving lastResult as the previous item set it, when a later item cannot
	    // prepare, and stops after any item that leaves EXECUTION_FAILED in lastResult.
	    for (int i = 0, n = items.length; i < n; ++i) {
		Item item = items[i];
		if (i > 0) {
		    if (!item.prepare(context))
			break;
		}

		item.execute(context);
		if (context.lastResult ==  Command.EXECUTION_FAILED)
		    break;
	    }
	}
    }

    /**
     * Applies an XSLT stylesheet, held as an element of the macro definition, to a source text
     * given in the macro, and leaves the output text in lastResult. The item is also the error
     * listener for both compiling and transforming.
     */
    public static final class Transform extends Item
	implements ErrorListener
    {
	private String source;
	private Element styleSheet;
	/**
	 * Compiled form of styleSheet, built on the first successful prepare and reused afterwards; a
	 * failed compile leaves it null so the next prepare tries again.
	 */
	private Templates templates;

	/**
	 * Source text after substitution, set by doPrepare and cleared by doExecute.
	 */
	private String substitutedSource;

	public Transform(String source, Element styleSheet) 
	{
	    super(ItemType.TRANSFORM);
	    this.templates = null;
	    this.substitutedSource = null;

	    this.source = source;
	    this.styleSheet = styleSheet;
	}

	public String getSource()
	{
	    return source;
	}

	public Element getStyleSheet()
	{
	    return styleSheet;
	}

	//--

	protected boolean doPrepare(ExecContext context)
	{
	    // Compile the stylesheet.
	    //
	    if (templates == null) {
		// A compile error only makes this item unavailable; with tracing on, the serialized
		// stylesheet is printed together with the reason.
		try {
		    templates = createTemplates(context);
		} catch (Exception ignored) {
		    if (context.trace) {
			String xslt;
			try {
			    xslt = xsltSource();
			} catch (Exception ignored2) {
			    xslt = "???";
			}

			System.err.println("   cannot compile\n---\n" +
			    xslt + "\n---\n: " + ThrowableUtil.reason(ignored));
		    }

		    return false;
		}
	    }

	    // Substitute variables.
	    //
	    if (source.indexOf('%') < 0)
		substitutedSource = source;
	    else {
 		// As in Invocation, only text containing '%' is substituted, after the last-result slot is
 		// refreshed.
 		if (context.lastResult == null)
		    context.macroVars[ExecContext.LAST_RESULT_INDEX] = "";
		else
		    context.macroVars[ExecContext.LAST_RESULT_INDEX] =
			context.lastResult.toString();

		substitutedSource = StringUtil.substituteVars(source,
		    ExecContext.MACRO_VAR_NAMES, context.macroVars,
		    context.macroArgs, context.macroAllArgs, true);
	    }
            
            if (context.trace)
            	System.err.println("   " + transformLabel());

	    // The substituted source is parsed only when the transform executes. Text that is not
	    // well-formed XML then makes the execution fail.
	    return true;
	}

	/**
	 * Chooses the processor from the stylesheet's version attribute, defaulting to "1.0": a value
	 * starting with "1." loads the XSLT 1 factory class, anything else, such as "2.0", the XSLT 2
	 * one. Both are loaded by name, so a missing class surfaces as the exception that makes
	 * prepare fail.
	 */
	private Templates createTemplates(ExecContext context)
	    throws Exception
	{
	    final String versionAttr = styleSheet.getNmtokenAttribute(
		Name.get("version"), "1.0");
	    boolean xslt1 = versionAttr.startsWith("1.");

	    TransformerFactory factory = (TransformerFactory)
		Class.forName(xslt1 ? XSLT1_FACTORY : XSLT2_FACTORY)
		.newInstance();

	    factory.setErrorListener(this);
	    factory.setURIResolver(XMLCatalogs.getURIResolver());

	    return factory.newTemplates(createTemplatesSource(context));
	}

	/**
	 * Supplies the serialized stylesheet as text. When slot 17 of macroVars holds a non-empty
	 * string, a system id under it is set so relative URIs inside the stylesheet have a base;
	 * otherwise none is set.
	 */
	private StreamSource createTemplatesSource(ExecContext context)
	    throws Exception
	{
	    final String serialized = xsltSource();

	    StringReader reader = new StringReader(serialized);
	    StreamSource source = new StreamSource(reader);

	    String macroSourceURL = context.macroVars[17];
	    if (macroSourceURL != null && macroSourceURL.length() > 0)
		source.setSystemId(macroSourceURL + "/__stylesheet.xslt");

	    return source;
	}

	/**
	 * Serializes the stylesheet element after an XML declaration. The XSLT namespace is mapped to
	 * "xsl", and the prefixes declared on the element and its ancestors are added as preferences
	 * for the writer.
	 */
	private String xsltSource()
	    throws Exception
	{
	    PrefixPreferences prefPrefs = new PrefixPreferences();
	    prefPrefs.add(Namespace.XSLT, "xsl");
	    collectPrefixes(styleSheet, prefPrefs);

	    StringWriter writer = new StringWriter();

	    DocumentWriter saver = new DocumentWriter(writer);
	    saver.setPrefixPreferences(prefPrefs.getAll());

	    writer.write("<?xml version=\"1.0\"?>\n");
	    saver.write(styleSheet);
	    saver.flush();

	    return writer.toString();
	}

	/**
	 * Walks from elem up through every ancestor element, adding each DECLARED_PREFIXES_PROPERTY
	 * entry; elements without that property are skipped.
	 */
	private static void collectPrefixes(Element elem, PrefixPreferences prefPrefs)
	{
	    for (; elem != null; elem = elem.getParentElement()) {
		PrefixEntry[] list = (PrefixEntry[])
		    elem.getProperty(Constants.DECLARED_PREFIXES_PROPERTY);

		if (list != null) {
		    for (PrefixEntry entry : list)
			prefPrefs.add(entry.namespace, entry.prefix);
		}
	    }
	}        

	/**
	 * Label for trace and listener messages; it shows the source before substitution.
	 */
	private String transformLabel()
	{
            StringBuilder builder = new StringBuilder("transform \"");
            builder.append(source);
            builder.append('"');
            return builder.toString();
        }

	protected void doExecute(ExecContext context)
	{
	    if (context.trace)
		System.err.println("   " + transformLabel());

	    // Any failure while parsing the source or transforming becomes EXECUTION_FAILED instead of
	    // an exception for the caller.
	    try {
	    	context.lastResult = transform(context);
	    } catch (Exception ignored) {
		if (context.trace) {
		    System.err.println("   cannot transform\n---\n" + 
			substitutedSource + "\n---\n: " + 
			ThrowableUtil.reason(ignored));
		}

	    	context.lastResult = Command.EXECUTION_FAILED;
	    }

	    // don't keep this after it is of no use any more
	    substitutedSource = null;
	}

	/**
	 * Needs templates and substitutedSource from a successful doPrepare. The source is parsed by a
	 * SAX reader using the catalog entity resolver, and the output is captured as a string.
	 */
	private String transform(ExecContext context)
	    throws Exception
	{
	    Transformer transformer = templates.newTransformer();
	    transformer.setErrorListener(this);
	    transformer.setURIResolver(XMLCatalogs.getURIResolver());

	    XMLReader reader = XMLUtil.newSAXParser().getXMLReader();
	    reader.setEntityResolver(XMLCatalogs.getEntityResolver());

	    URL inputURL = null;
	    URL outputURL = null;
	    // System ids for input and output are built by URLUtil.createURL from the document's URL
	    // and the names "__in.xml" and "__out.xml"; a null docURL skips this, and a
	    // MalformedURLException leaves both unset.
	    if (context.docURL != null) {
		try {
		    inputURL = URLUtil.createURL(context.docURL, "__in.xml");
		    outputURL = URLUtil.createURL(context.docURL, "__out.xml");
		} catch (MalformedURLException ignored) {
		}
	    }

	    InputSource saxSource = new InputSource(
		new StringReader(substitutedSource));

	    SAXSource source = new SAXSource(reader, saxSource);
	    if (inputURL != null)
		source.setSystemId(inputURL.toExternalForm());

	    StringWriter writer = new StringWriter();
	    StreamResult result = new StreamResult(writer);
	    if (outputURL != null)
		result.setSystemId(outputURL.toExternalForm());

	    transformer.transform(source, result);
	    return writer.toString();
	}

        /**
         * Warnings and recoverable errors are always printed, tracing or not, and do not stop
         * compiling or transforming.
         */
        public void warning(TransformerException exc)
         throws TransformerException
        {
	    System.err.println("   " + transformLabel() + ": warning: " +
		ThrowableUtil.reason(exc));
	}

        public void error(TransformerException exc)
         throws TransformerException
        {
	    System.err.println("   " + transformLabel() + ": error: " +
		ThrowableUtil.reason(exc));
	}

        /**
         * Rethrows so the compile or transform aborts; the exception then reaches doPrepare or
         * doExecute, which treat it as failure.
         */
        public void fatalError(TransformerException exc)
         throws TransformerException
        {
	    System.err.println("   " + transformLabel() + ": fatal error: " +
		ThrowableUtil.reason(exc));

	    throw exc;
	}
    }

    /**
     * Base of items that evaluate XPath against a context node. The constructor turns the context
     * string into a keyword constant, a pre-parsed expression, or text left for later
     * substitution; doPrepare resolves it to contextNode, which subclasses read and then clear.
     */
    public static abstract class XPathItem extends Item
    {
	protected String contextXPath;

	protected PrefixToNamespace prefixToNS;

	protected NodeSetExpr contextExpr;

	protected XNode contextNode;

	protected XPathItem(ItemType type, String contextXPath,
	    PrefixToNamespace prefixToNS)
	    throws ParseException
	{
	    super(type);
	    this.contextNode = null;

	    // A context of "/" means the document itself, the same as no context.
	    if ("/".equals(contextXPath))
		contextXPath = null;
	    this.contextXPath = contextXPath;
	    this.prefixToNS = prefixToNS;

	    if (contextXPath == null) {
		this.contextExpr = null;
	    } else {
		// Keywords are replaced by the class constants so doPrepare can test them with ==;
		// contextExpr stays null for them.
		if ("$selected".equals(contextXPath))
		    this.contextXPath = SELECTED_XPATH;
		else if ("$selectedElement".equals(contextXPath))
		    this.contextXPath = SELECTED_ELEMENT_XPATH;
		else if ("$implicitElement".equals(contextXPath))
		    this.contextXPath = IMPLICIT_ELEMENT_XPATH;
		else if ("$selectedNode".equals(contextXPath))
		    this.contextXPath = SELECTED_NODE_XPATH;
		else if ("$implicitNode".equals(contextXPath))
		    this.contextXPath = IMPLICIT_NODE_XPATH;
		else if ("$dot".equals(contextXPath))
		    this.contextXPath = DOT_XPATH;
		else if ("$mark".equals(contextXPath))
		    this.contextXPath = MARK_XPATH;
		else if ("$selected2".equals(contextXPath))
		    this.contextXPath = SELECTED2_XPATH;
		else if ("$clickedElement".equals(contextXPath))
		    this.contextXPath = CLICKED_ELEMENT_XPATH;
		else if ("$clickedNode".equals(contextXPath))
		    this.contextXPath = CLICKED_NODE_XPATH;
		else {
		    // A context containing '%' is left unparsed, with contextExpr null, and is substituted
		    // and parsed on every prepare. A parse error in a plain context is thrown to whoever
		    // builds the item.
		    if (contextXPath.indexOf('%') < 0) {
			this.contextExpr =
			    ExprParser.parseNodeSetExpr(contextXPath, prefixToNS);
		    }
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

	//--

	protected boolean doPrepare(ExecContext context)
	{
	    // Each branch below sets contextNode and returns true only when a node was found.
	    contextNode = null;
            Document doc = context.docView.getDocument();

	    if (this.contextXPath == null)
		contextNode = doc;
	    else {
		// $selected and $selected2 differ only in the flag passed to ExecContext.getSelectedNode;
		// the implicit element and node forms likewise pass true where the selected ones pass
		// false.
		if (this.contextXPath == SELECTED_XPATH) {
		    contextNode =
			ExecContext.getSelectedNode(context.docView, true);
		    return (contextNode != null);
		}

		if (this.contextXPath == SELECTED2_XPATH) {
		    contextNode =
			ExecContext.getSelectedNode(context.docView, false);
		    return (contextNode != null);
		}

		if (this.contextXPath == SELECTED_ELEMENT_XPATH) {
		    contextNode = context.docView.getSelectedElement(false);
		    return (contextNode != null);
		}
                
		if (this.contextXPath == IMPLICIT_ELEMENT_XPATH) {
		    contextNode = context.docView.getSelectedElement(true);
		    return (contextNode != null);
		}

		if (this.contextXPath == SELECTED_NODE_XPATH) {
		    contextNode = context.docView.getSelectedNode(false);
		    return (contextNode != null);		    
		}

		if (this.contextXPath == IMPLICIT_NODE_XPATH) {
		    contextNode = context.docView.getSelectedNode(true);
		    return (contextNode != null);		    
		}
                
		// $dot and $mark use the text node at the caret or at the mark, and fail when that
		// location is not set.
		if (this.contextXPath == DOT_XPATH) {
		    TextLocation tloc = context.docView.getMarkManager().getDot();
		    if (tloc != null)
			contextNode = tloc.getTextNode();

		    return (contextNode != null);
		}

		if (this.contextXPath == MARK_XPATH) {
		    TextLocation tloc = context.docView.getMarkManager().getMark();
		    if (tloc != null)
			contextNode = tloc.getTextNode();

		    return (contextNode != null);
		}                

		// Clicked forms use the node at the mouse position given to prepare; for $clickedElement a
		// non-element hit is replaced by its parent element, so a click in text yields the
		// enclosing element.
		if (this.contextXPath == CLICKED_ELEMENT_XPATH ||
		    this.contextXPath == CLICKED_NODE_XPATH) {
		    contextNode = context.docView.
			viewToModel(context.mouseX, context.mouseY);

		    if (contextNode != null && this.contextXPath == CLICKED_ELEMENT_XPATH) {
			if (!(contextNode instanceof Element))
	 		    contextNode = ((Node) contextNode).getParentElement();
		    }

		    return (contextNode != null);
		}

		String xpath = this.contextXPath;
		NodeSetExpr expr = this.contextExpr;

		// A null expr here means the context contained '%' and is substituted and parsed now; a
		// parse error only makes the item unavailable.
		if (expr == null) {
		    // needed by the variable substitution below
		    if (context.lastResult == null)
			context.macroVars[ExecContext.LAST_RESULT_INDEX] = "";
		    else
			context.macroVars[ExecContext.LAST_RESULT_INDEX] =
			    context.lastResult.toString();

		    xpath = StringUtil.substituteVars(xpath,
			ExecContext.MACRO_VAR_NAMES, context.macroVars,
			context.macroArgs, context.macroAllArgs, true);

		    try {
		    	expr = ExprParser.parseNodeSetExpr(xpath, prefixToNS);
		    } catch (ParseException ignored) {
			if (context.trace) {
			    System.err.println("   cannot parse context='" + xpath +
				"': " + ThrowableUtil.reason(ignored));
			}

			return false;
		    }
		}

		try {
		    // Only the first node of the result is used; an empty result gives null and the item
		    // cannot run.
		    contextNode = expr.eval(doc, context).next();
		} catch (EvalException ignored) {
		    if (context.trace) {
			System.err.println("   cannot evaluate context='" +
			    xpath + "': " + ThrowableUtil.reason(ignored));
		    }

		    return false;
		}

		// A node belonging to a document other than the one in the view is refused.
		if (contextNode != null && contextNode.document() != doc) {
		    contextNode = null;

		    if (context.trace) {
			System.err.println("   context='" + xpath +
			    "' is not inside document '" + 
			    doc.getSourceURL() + "'");
		    }

		    return false;
		}
	    }

	    return (contextNode != null);
	}
    }

    /**
     * Checks whether the context node matches an XPath pattern, or, with antiPattern set, that it
     * does not. It only decides whether preparation succeeds and does nothing on execute.
     */
    public static class Match extends XPathItem
    {
	private String patternXPath;
	private PathPattern pattern;

	private boolean antiPattern;

	public Match(String contextXPath, String pattern, boolean antiPattern,
	    PrefixToNamespace prefixToNS)
	    throws ParseException
	{
	    super(ItemType.MATCH, contextXPath, prefixToNS);
	    this.patternXPath = pattern;
	    this.antiPattern = antiPattern;

	    // Patterns without '%' are parsed once here; the others are substituted and parsed on each
	    // prepare.
	    if (pattern.indexOf('%') < 0)
		this.pattern = ExprParser.parsePattern(pattern, prefixToNS);
	    else
		this.pattern = null;
	}

	public String getPattern()
	{
	    return patternXPath;
	}

	public boolean isAntiPattern()
	{
	    return antiPattern;
	}

	//--

	protected boolean doPrepare(ExecContext context)
	{
	    if (!super.doPrepare(context))
		return false;

	    // The node is taken and the field cleared so no document node stays referenced after
	    // preparing.
	    XNode node = contextNode;
	    contextNode = null; // not needed any more

	    String xpath = patternXPath;
	    Pattern pat = pattern;

	    if (pat == null) {
		// needed by the variable substitution below
		if (context.lastResult == null)
		    context.macroVars[ExecContext.LAST_RESULT_INDEX] = "";
		else
		    context.macroVars[ExecContext.LAST_RESULT_INDEX] =
			context.lastResult.toString();

		xpath = StringUtil.substituteVars(xpath,
		    ExecContext.MACRO_VAR_NAMES, context.macroVars,
		    context.macroArgs, context.macroAllArgs, true);

		try {
		    pat = ExprParser.parsePattern(xpath, prefixToNS);
		} catch (ParseException ignored) {
		    if (context.trace) {
			System.err.println("   cannot parse pattern='" + xpath +
			    "': " + ThrowableUtil.reason(ignored));
		    }

		    return false;
		}
	    }

	    boolean matched;
	    try {
		matched = pat.matches(node, context);
	    } catch (EvalException ignored) {
		if (context.trace) {
		    System.err.println("   cannot match pattern='" + xpath +
			"': " + ThrowableUtil.reason(ignored));
		}

		return false;
	    }

	    // antiPattern inverts only the match result: a missing context node or a parse or
	    // evaluation error still fails.
	    return (antiPattern ? !matched : matched);
	}


	public void execute(ExecContext context)
	{
	    // NOP
	}
    }

    /**
     * Evaluates an XPath boolean expression at the context node; prepare succeeds only when it is
     * true. Like Match it does nothing on execute.
     */
    public static class Test extends XPathItem
    {
	private String expressionXPath;
	private BooleanExpr expression;

	public Test(String contextXPath, String expression, PrefixToNamespace prefixToNS)
	    throws ParseException
	{
	    super(ItemType.TEST, contextXPath, prefixToNS);
	    this.expressionXPath = expression;

	    if (expression.indexOf('%') < 0)
		this.expression = ExprParser.parseBooleanExpr(expression, prefixToNS);
	    else
		this.expression = null;
	}

	public String getExpression()
	{
	    return expressionXPath;
	}

	//--

	protected boolean doPrepare(ExecContext context)
	{
	    if (!super.doPrepare(context))
		return false;

	    XNode node = contextNode;
	    contextNode = null; // not needed any more

	    String xpath = expressionXPath;
	    BooleanExpr expr = expression;

	    if (expr == null) {
		// needed by the variable substitution below
		if (context.lastResult == null)
		    context.macroVars[ExecContext.LAST_RESULT_INDEX] = "";
		else
		    context.macroVars[ExecContext.LAST_RESULT_INDEX] =
			context.lastResult.toString();

		xpath = StringUtil.substituteVars(xpath,
		    ExecContext.MACRO_VAR_NAMES, context.macroVars,
		    context.macroArgs, context.macroAllArgs, true);

		try {
		    expr = ExprParser.parseBooleanExpr(xpath, prefixToNS);
		} catch (ParseException ignored) {
		    if (context.trace) {
			System.err.println("   cannot parse expression='" + xpath +
			    "': " + ThrowableUtil.reason(ignored));
		    }

		    return false;
		}
	    }

	    // Evaluation errors count as failure rather than propagating.
	    boolean result;
	    try {
		result = expr.eval(node, context);
	    } catch (EvalException ignored) {
		if (context.trace) {
		    System.err.println("   cannot evaluate expression='" + 
			xpath + "': " + ThrowableUtil.reason(ignored));
		}

		return false;
	    }

	    return result;
	}


	public void execute(ExecContext context)
	{
	    // NOP
	}
    }

    /**
     * Evaluates an XPath string expression at the context node during prepare and, on execute,
     * puts that string into lastResult for later items and '%' substitutions.
     */
    public static class Get extends XPathItem
    {
	private String expressionXPath;
	private StringExpr expression;

	/**
	 * Value computed by the last successful doPrepare; doExecute hands it on and clears it.
	 */
	private String value;

	public Get(String contextXPath, String expression, PrefixToNamespace prefixToNS)
	    throws ParseException
	{
	    super(ItemType.GET, contextXPath, prefixToNS);
	    this.value = null;

	    this.expressionXPath = expression;

	    if (expression.indexOf('%') < 0)
		this.expression = ExprParser.parseStringExpr(expression, prefixToNS);
	    else
		this.expression = null;
	}

	public String getExpression()
	{
	    return expressionXPath;
	}

	//--

	protected boolean doPrepare(ExecContext context)
	{
	    if (!super.doPrepare(context))
		return false;

	    XNode node = contextNode;
	    contextNode = null; // not needed any more

	    String xpath = expressionXPath;
	    StringExpr expr = expression;

	    if (expr == null) {
		// needed by the variable substitution below
		if (context.lastResult == null)
		    context.macroVars[ExecContext.LAST_RESULT_INDEX] = "";
		else
		    context.macroVars[ExecContext.LAST_RESULT_INDEX] =
			context.lastResult.toString();

		xpath = StringUtil.substituteVars(xpath,
		    ExecContext.MACRO_VAR_NAMES, context.macroVars,
		    context.macroArgs, context.macroAllArgs, true);

		try {
		    expr = ExprParser.parseStringExpr(xpath, prefixToNS);
		} catch (ParseException ignored) {
		    if (context.trace) {
			System.err.println("   cannot parse expression='" + xpath +
			    "': " + ThrowableUtil.reason(ignored));
		    }

		    return false;
		}
	    }

	    value = null;
	    try {
		value = expr.eval(node, context);
	    } catch (EvalException ignored) {
		if (context.trace) {
		    System.err.println("   cannot evaluate expression='" +
			xpath + "': " + ThrowableUtil.reason(ignored));
		}

		return false;
	    }

	    return true;
	}

	protected void doExecute(ExecContext context)
	{
	    context.lastResult = value;
	    value = null; // release
	}
    }

    /**
     * Assigns a variable in the context, either from an XPath expression evaluated during prepare
     * or, when plainString is set, from the literal text after '%' substitution.
     */
    public static class Set extends XPathItem
    {
	private Name varName;

	private String expressionXPath;
	private VariantExpr expression;
	private boolean plainString;

	private Variant value;

	public Set(Name varName, String contextXPath, String expression, 
	    boolean plainString, PrefixToNamespace prefixToNS)
	    throws ParseException
	{
	    super(ItemType.SET, contextXPath, prefixToNS);
	    this.value = null;

	    this.varName = varName;
	    this.expressionXPath = expression;
	    this.plainString = plainString;

	    // Plain strings are never parsed, so any text is accepted at construction.
	    if (plainString) {
		this.expression = null;
	    } else {
		if (expression.indexOf('%') < 0) {
		    this.expression = 
			ExprParser.parseVariantExpr(expression, prefixToNS);
		} else {
		    this.expression = null;
		}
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

	//--

	protected boolean doPrepare(ExecContext context)
	{
	    if (!super.doPrepare(context))
		return false;

	    XNode node = contextNode;
	    contextNode = null; // not needed any more

	    // The context must still resolve before a plain string is taken, even though the string
	    // does not use the node.
	    if (plainString) {
		String str;

		if (this.expressionXPath.indexOf('%') < 0)
		    str = this.expressionXPath;
		else {
		    if (context.lastResult == null)
			context.macroVars[ExecContext.LAST_RESULT_INDEX] = "";
		    else
			context.macroVars[ExecContext.LAST_RESULT_INDEX] =
			    context.lastResult.toString();

		    str = StringUtil.substituteVars(this.expressionXPath,
			ExecContext.MACRO_VAR_NAMES, context.macroVars,
			context.macroArgs, context.macroAllArgs, true);
		}

		this.value = new StringVariant(str);
		return true;
	    }

	    String xpath = expressionXPath;
	    VariantExpr expr = expression;

	    if (expr == null) {
		// needed by the variable substitution below
		if (context.lastResult == null)
		    context.macroVars[ExecContext.LAST_RESULT_INDEX] = "";
		else
		    context.macroVars[ExecContext.LAST_RESULT_INDEX] =
			context.lastResult.toString();

		xpath = StringUtil.substituteVars(xpath,
		    ExecContext.MACRO_VAR_NAMES, context.macroVars,
		    context.macroArgs, context.macroAllArgs, true);

		try {
		    expr = ExprParser.parseVariantExpr(xpath, prefixToNS);
		} catch (ParseException ignored) {
		    if (context.trace) {
			System.err.println("   cannot parse expression='" + xpath +
			    "': " + ThrowableUtil.reason(ignored));
		    }

		    return false;
		}
	    }

	    // The result may be any variant, a node set included, which doExecute stores.
	    value = null;
	    try {
		value = expr.eval(node, context);
	    } catch (EvalException ignored) {
		if (context.trace) {
		    System.err.println("   cannot evaluate expression='" +
			xpath + "': " + ThrowableUtil.reason(ignored));
		}

		return false;
	    }

	    return true;
	}

	protected void doExecute(ExecContext context)
	{
	    // If we keep a reference to the evaluated (possibly transient)
	    // node-set into a variable, we must make this node-set
	    // permanent as soon as possible. 
	    //
	    try {
		// Evaluation happened during prepare, so a node set is made permanent here, just before it
		// is stored in a variable.
		if (value instanceof NodeSetVariant)
		    value = ((NodeSetVariant) value).makePermanent();
	    } catch (EvalException ignored) {
		// Should not happen.
		if (context.trace) {
		    System.err.println("   internal error: cannot make " +
			"node set which results from the evaluation of " +
			"expression='" + expressionXPath + "' " +
			"permanent: " + ThrowableUtil.detailedReason(ignored));
		}

		context.lastResult = Command.EXECUTION_FAILED;
		value = null; // release
		return;
	    }

	    // setVariable can refuse the name or value with IllegalArgumentException, which counts as
	    // execution failure.
	    try {
		context.setVariable(varName, value);
	    } catch (IllegalArgumentException ignored) {
		if (context.trace) {
		    System.err.println("   cannot set variable '" +
			varName + "' to value '" + value + "': " +
			ThrowableUtil.reason(ignored));
		}

		context.lastResult = Command.EXECUTION_FAILED;
		value = null; // release
		return;
	    }

	    // Success leaves lastResult null, which trace output reports as "executed" and a later
	    // substitution sees as the empty string.
	    context.lastResult = null;
	    value = null; // release
	}
    }

    // --- MacroCommand----------------------------------------------------------

    private final GroupItem group;
    private final URL configURL;
    /**
     * When set, execution holds the view's command history read-only and records this macro in it.
     */
    private final boolean repeatable;
    /**
     * When set, all edits made during execution are merged into one undo step.
     */
    private final boolean undoable;
    private String label;
    private boolean trace;
    /**
     * Reset and refilled on every prepare; execution works on the context returned by
     * copyForExecute.
     */
    private ExecContext execContext;

    public MacroCommand(GroupItem group, URL configURL, boolean repeatable,
	boolean undoable, String label)
    {
	this.group = group;
	this.configURL = configURL;
        this.repeatable = repeatable;
        this.undoable = undoable;
	this.label = label;
	this.execContext = new ExecContext();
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

    //--

    public boolean prepare(DocumentView docView, String parameter, 
        int mouseX, int mouseY)
    {
	// A false result from resetForPrepare ends preparation before any item is checked.
	if (!execContext.resetForPrepare(configURL, docView, 
		parameter, mouseX, mouseY))
	    return false;

	if (trace) {
	    System.err.println("----------");

	    // The macro name is looked up once for trace prefixes and then kept in the context.
	    execContext.trace = true;
	    if (execContext.macroName == null)
		execContext.macroName = Commands.getName(this);
	} else
	    execContext.trace = false;

	boolean prepared = group.prepare(execContext);

	if (trace)
	    System.err.println("----------");

	return prepared;
    }

    protected Object doExecute(DocumentView docView, String parameter,
        int mouseX, int mouseY)
    {
	if (trace)
	    System.err.println("==========");

	// Execution runs on the context returned by copyForExecute rather than on execContext itself.
	ExecContext context = execContext.copyForExecute();

	// Tracing is switched off in the field while items run, so a prepare of this same command
	// reached during the run prints nothing; afterwards the field is restored from the context's
	// flag, which prepare set from it.
	trace = false;
	try {
	    doExecute(context, parameter);
	} finally {
	    trace = context.trace;
	}

	if (trace)
	    System.err.println("==========");

	// The result left by the last item run is the macro's result.
	Object value = context.lastResult;
	context = null;

	return value;
    }

    private void doExecute(ExecContext context, String parameter)
    {
	// If the history is already read-only, something enclosing this run holds it, so this run
	// neither unlocks it nor records itself. Otherwise it is locked so the commands run here are
	// not recorded one by one.
	CommandHistory history = null;
	if (repeatable) {
	    history = context.docView.getCommandHistory();
	    if (history != null) {
		if (history.isReadOnly())
		    history = null;
		else
		    history.setReadOnly(true);
	    }
	}

	UndoManager undoManager = null;
	// beginMerge and endMerge bracket the whole run; the finally block closes the merge and
	// unlocks the history even when an item throws.
	if (undoable) {
	    undoManager = context.docView.getUndoManager();
	    if (undoManager != null)
		undoManager.beginMerge();
	}

	String label = null;
	try {
	    group.execute(context);
	} finally {
	    if (undoManager != null)
		undoManager.endMerge(guiLabel());

	    // Don't keep read_only any longer.
	    if (history != null)
		history.setReadOnly(false);
	}

	if (history != null) {
	    // Only the macro which made the history read-only records itself;
	    // the commands it runs are not recorded.

	    if (label == null)
		label = guiLabel();
	    // The macro is recorded with the parameter it was executed with, after which the view's
	    // context-change listeners are notified.
	    history.addCommand(this, parameter, label);

	    context.docView.notifyContextChangeListeners();
	}
    }

    /**
     * Label for undo and history: the explicit label if set, else one made from the macro's name,
     * else "macro".
     */
    private String guiLabel()
    {
	if (label != null)
	    return label;

	String macroName;

	if (execContext.macroName != null)
	    macroName = execContext.macroName;
	else
	    macroName = Commands.getName(this);

	if (macroName == null)
	    return "macro";
	else
	    return macroNameToLabel(macroName);
    }

    /**
     * When splitName's first part is null, a name shaped as short prefix, dot, local name keeps
     * only the local part: "ab.insertRow" has prefix "ab" (2 chars, at most 6) and local
     * "insertRow" (9 chars, not shorter), both with letters and no second dot, so "insertRow" goes
     * to nameToLabel. "a.b.c" is kept whole because its local part "b.c" has a dot.
     */
    private static final String macroNameToLabel(String macroName)
    {
	String[] tmp = Commands.splitName(macroName);
	String name = tmp[1];

	// Detect name which look like "<prefix>.<localname>".
	//
	if (tmp[0] == null) {
	    int n = name.indexOf('.');

	    // The dot must be neither first nor last, so both parts are non-empty.
	    if (n > 0 && n < name.length() - 1) {
		String prefix = name.substring(0, n);
		String localname = name.substring(n + 1);

		int prefixLength = prefix.length();
		int localnameLength = localname.length();

		if (prefixLength <= 6 &&
		    localnameLength >= prefixLength &&
		    countLetters(prefix, prefixLength) > 0 &&
		    countLetters(localname, localnameLength) > 0 &&
 		    localname.indexOf('.') < 0) {
		    name = localname;
		}
	    }
	}

	return StyleValue.nameToLabel(name);
    }

    /**
     * Counts letters among the first len characters of str.
     */
    private static final int countLetters(String str, int len)
    {
	int letters = 0;

	for (int i = 0; i < len; ++i) {
	    if (Character.isLetter(str.charAt(i)))
		++letters;
	}

	return letters;
    }

    //--

    private static final String XSLT1_FACTORY =
	"com.icl.saxon.TransformerFactoryImpl";

    /**
     * Both factory class names are loaded reflectively by createTemplates, so the matching
     * processor must be on the class path at run time.
     */
    private static final String XSLT2_FACTORY =
	"net.sf.saxon.TransformerFactoryImpl";

    /**
     * Context keywords; XPathItem swaps matching context strings for these exact instances and
     * compares them by identity.
     */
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
}
