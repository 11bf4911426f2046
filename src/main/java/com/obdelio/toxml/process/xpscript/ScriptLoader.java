package com.obdelio.toxml.process.xpscript;

import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xmledit.cssparser.ParseUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Stack;

import org.xml.sax.InputSource;

/**
 * Reads a source script and returns the corresponding tree of actions. Not
 * thread-safe.
 */
public final class ScriptLoader {
    /**
     * Creates a script loader.
     */
    public ScriptLoader() {
        // Single-slot holder that scanner.scanXPathExpr fills with the token following the
        // expression it consumed; callers copy it into token afterwards.
        token1 = new int[1];
    }

    /**
     * Compiles the specified script file.
     *
     * @param scriptFile the script file to compile.
     *
     * @return the compiled script.
     *
     * @exception IOException if scriptFile cannot be read.
     * @exception ScriptLoadException if load fails for any other reason.
     */
    public Script load(File scriptFile)
        throws IOException, ScriptLoadException
    {
        URL url = FileUtil.fileToURL(scriptFile);
        return load(url);
    }

    /**
     * Compiles the specified script resource.
     *
     * @param url the script resource (URL) to compile.
     *
     * @return the compiled script.
     *
     * @exception IOException if source cannot be read.
     * @exception ScriptLoadException if load fails for any other reason.
     */
    public Script load(URL url)
        throws IOException, ScriptLoadException
    {
        String source = loadSource(url, /*encoding=*/null);
        return load(source, url);
    }

    private static String
    loadSource(URL url, String encoding)
        throws IOException
    {
        InputStream input = URLUtil.openStreamNoCache(url);

        try {
            return loadSource(input, encoding);
        } finally {
            input.close();
        }
    }

    /**
     * Compiles the specified script resource.
     *
     * @param in the script (input stream) to compile.
     * @param encoding if not null specifies script's character encoding.
     * @param scriptBase for resolving relative URIs, eg imported scripts,
     *        stylesheets, etc. If null, only absolute URIs can be resolved.
     *
     * @return the compiled script.
     *
     * @exception IOException if source cannot be read.
     * @exception ScriptLoadException if load fails for any other reason.
     */
    public Script load(InputStream in, String encoding, URL scriptBase)
        throws IOException, ScriptLoadException
    {
        String source = loadSource(in, encoding);
        return load(source, scriptBase);
    }

    private static String
    loadSource(InputStream in, String encoding)
        throws IOException
    {
        BufferedInputStream input = new BufferedInputStream(in);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        final int SIZE = 65535;
        byte[] b = new byte[SIZE];

        int nb;

        while ((nb = input.read(b)) >= 0) {
            baos.write(b, 0, nb);
        }

        byte[] bytes = baos.toByteArray();
        return ParseUtil.loadSource(bytes, 0, bytes.length, encoding, "encoding");
    }

    /**
     * Compiles the specified script source.
     *
     * @param source the script (string) to compile.
     * @param scriptBase for resolving relative URIs, eg imported scripts,
     *        stylesheets, etc. If null, only absolute URIs can be resolved.
     *
     * @return the compiled script.
     *
     * @exception ScriptLoadException if load fails.
     */
    public Script load(String source, URL scriptBase)
        throws ScriptLoadException
    {
        return load(source, 0, source.length(), scriptBase);
    }

    private Script
    load(String source, int offset, int limit, URL scriptBase)
        throws ScriptLoadException
    {
        // A fresh Script per call, so one loader can be reused sequentially but never by two
        // threads at once.
        script = new Script();

        if (scriptBase != null) {
            /* defaultBase= */script.setURL(scriptBase);
        }

        boolean ok = false;

        try {
            // The outermost source is pushed onto an empty stack, so no previous token is saved;
            // the first nextToken primes token before parsing.
            pushSource(source, offset, limit, scriptBase);
            nextToken();

            script();
            ok = true;
        } finally {
            // Necessary in case of error.
            while (scanner != null) {
                popSource();
            }

            // Commands are resolved only after the whole script, including every included file,
            // has parsed, so a command may refer to a macro declared later.
            if (ok) {
                script.resolveCommands();
            }
        }

        return this.script;
    }

    // <script> ::= (<m:namespace-decl> | <m:include-decl> | <command-action> |
    //                     <if-action> | <foreach-action> | <macro-decl>)*
    //
    private void
    script()
        throws ScriptLoadException
    {
        // Deal with the optional shebang: #! command-line
        if (token == Scanner.ENCODING_KEYWORD) {
            skipStatement();
        }

        skipSpace();

        for (;;) {
            switch (token) {
            case Scanner.EOF: // end of input
                return;
            case Scanner.NAMESPACE_KEYWORD: // namespace
                namespace();
                break;
            case Scanner.INCLUDE_KEYWORD: // include
                include();
                break;
            case Scanner.NCNAME: // identifier: <command-action>
                script.addAction(commandAction());
                break;
            case Scanner.IF_KEYWORD: // if: <if-action>
                script.addAction(ifAction());
                break;
            case Scanner.FOR_EACH_KEYWORD: // for-each: <foreach-action>
                script.addAction(forEachAction());
                break;
            case Scanner.MACRO_KEYWORD: // macro: <macro-decl>
                script.addMacro(macroCmd());
                break;
            case ';':
                nextToken();
                break;
            default:
                // unexpectedToken always throws, so the loop never spins on an unknown token.
                unexpectedToken(token);
            }

            skipSpace();
        }
    }

    // <include-decl> ::= INCLUDE <space>+ <StringLiteral> ';'
    //
    private void
    include()
        throws ScriptLoadException
    {
        nextToken();
        skipSpace();

        matchToken(Scanner.STRING); // string literal
        // The lexeme still holds its surrounding quotes; unquoteString strips them and unescapes
        // XML entities.
        String scriptURI = unquoteString(scanner.getLexeme());

        nextToken(); // eat string literal
        skipSpace();

        matchToken(';');
        nextToken();
        skipSpace();

        URL url = null;
        try {
            // Relative URIs resolve against the URL of the file currently being parsed, so nested
            // includes resolve relative to their includer; XML catalogs are consulted first.
            url = XMLCatalogs.resolveURI(scriptURI, this.url);
        } catch (MalformedURLException ex) {
            // handled below
        }

        if (url == null) {
            // loadError always throws, so url is non-null past this point.
            loadError(Msg.msg("notAnURL", scriptURI));
        }

        String source = null;

        try {
            source = loadSource(url, /*encoding=*/null);
        } catch (IOException ex) {
            loadError(Msg.msg("cannotLoad", url, ThrowableUtil.reason(ex)));
        }

        // The current token is saved on the stack before switching scanners and restored by
        // popSource, so parsing of the including file resumes right after the ';'.
        pushSource(source, url);
        nextToken();

        // Declarations and actions of the included file are added to the same Script as if written
        // inline.
        script();

        popSource();
    }

    private void
    namespace()
        throws ScriptLoadException
    {
        nextToken();
        skipSpace();

        String prefix = null;

        // Without an identifier the prefix stays null, which declares the default namespace.
        if (token == Scanner.NCNAME) { // identifier
            prefix = scanner.getLexeme();

            nextToken();
            skipSpace();

            matchToken('=');
            nextToken();
            skipSpace();
        }

        matchToken(Scanner.STRING); // string literal
        String namespaceUri = unquoteString(scanner.getLexeme());

        nextToken(); // eat string literal
        skipSpace();

        matchToken(';');
        nextToken();
        skipSpace();

        /* nsdecl= */script.declareNamespace(prefix, namespaceUri);
    }

    // <macro-decl> ::= MACRO IDENTIFIER '(' <param-name-list> ')' <action-block>
    // <param-name-list> ::= ( IDENTIFIER ( ',' IDENTIFIER )* )?
    //
    private MacroCmd
    macroCmd()
        throws ScriptLoadException
    {
        nextToken(); // eat 'macro' keyword
        skipSpace();

        matchToken(Scanner.NCNAME); // identifier
        String macroName = scanner.getLexeme();
        nextToken(); // eat macroName
        skipSpace();

        matchToken('(');
        nextToken();
        skipSpace();

        // paramNameList is a reused work list; clearing it is needed because each macro builds its
        // own array from it.
        paramNameList.clear();
        boolean expectParameterName = true;

        for (;;) {
            switch (token) {
            case ')':
                nextToken();
                skipSpace();

                // The parameter array is built only after actionBlock returns; a nested macro
                // cannot occur inside a block, so the list is not overwritten in between.
                Action[] actions = actionBlock();
                return new MacroCmd(macroName, paramNameList.toArray(StringUtil.EMPTY_LIST),
                        actions);

            case ',':
                // Rejects a leading comma and two commas in a row; a trailing comma before ')' is
                // accepted.
                if (expectParameterName) {
                    unexpectedToken(token);
                }
                expectParameterName = true;
                nextToken();
                break;

            case Scanner.NCNAME: // identifier
                if (!expectParameterName) {
                    unexpectedToken(token);
                }
                paramNameList.add(scanner.getLexeme());
                expectParameterName = false;
                nextToken();
                break;

            default:
                unexpectedToken(token);
            }

            skipSpace();
        }
    }

    // <foreach-action> ::= FOR-EACH <xpath-expr> <action-block>
    private ForEachAction
    forEachAction()
        throws ScriptLoadException
    {
        // Location is captured before scanning the expression so errors point at the keyword.
        int lineNumber = scanner.getLineNumber();
        int columnNumber = scanner.getColumnNumber();

        XPathExpr xpe = scanXPathExpr();
        // scanXPathExpr reads past the expression itself; the token after it is taken from token1.
        token = token1[0];

        Action[] actions = actionBlock();
        ForEachAction action = new ForEachAction(xpe, actions);
        action.initLocation(url, lineNumber, columnNumber);
        return action;
    }

    // <action-block> ::= <space>* '{' <space>* ( <CMD> | <action-block> )* '}'
    // ( <space>| ';' )*
    //
    private Action[]
    actionBlock()
        throws ScriptLoadException
    {
        matchToken('{');
        nextToken();
        skipSpace();

        ArrayList<Action> list = new ArrayList<Action>();

        for (;;) {
            switch (token) {
            case '}':
                nextToken();
                skipSpace();

                Action[] actions = new Action[list.size()];
                list.toArray(actions);
                return actions;

            case Scanner.NCNAME: // identifier: <command-action>
                list.add(commandAction());
                break;
            case Scanner.IF_KEYWORD: // if: <if-action>
                list.add(ifAction());
                break;
            case Scanner.FOR_EACH_KEYWORD: // for-each: <foreach-action>
                list.add(forEachAction());
                break;
            case ';':
                nextToken();
                break;
            default:
                unexpectedToken(token);
            }

            skipSpace();
        }
    }

    // <if-action> ::= IF <test-case> <switch-block>
    // <test-case> ::= '(' <space>* <xpath-expr> <space>* ')'
    // <switch-block> ::= <action-block> ( <alternate-case> )* (<else-case>)?
    // <alternate-case> ::= ELSE-IF <test-case> <action-block>
    // <else-case> ::= ELSE <action-block>
    private IfAction
    ifAction()
        throws ScriptLoadException
    {
        int lineNumber = scanner.getLineNumber();
        int columnNumber = scanner.getColumnNumber();

        ArrayList<IfAction.TestCase> tcList = new ArrayList<IfAction.TestCase>();

        XPathExpr xpe = scanXPathExpr();
        token = token1[0];

        Action[] actions = actionBlock();
        tcList.add(new IfAction.TestCase(xpe, actions));

        // Conditions are kept in source order; the final else, if any, has a null condition and
        // must stay last.
        while (token == Scanner.ELSEIF_KEYWORD) { // else-if
            xpe = scanXPathExpr();
            token = token1[0];

            actions = actionBlock();
            tcList.add(new IfAction.TestCase(xpe, actions));
        }

        if (token == Scanner.ELSE_KEYWORD) { // else
            nextToken();
            skipSpace();

            actions = actionBlock();
            tcList.add(new IfAction.TestCase(/*condition=*/null, actions));
        }

        IfAction.TestCase[] tcs = new IfAction.TestCase[tcList.size()];
        tcList.toArray(tcs);

        IfAction action = new IfAction(tcs);
        action.initLocation(url, lineNumber, columnNumber);
        return action;
    }

    // <command-action> ::= IDENTIFIER '(' <space>* <argument-list>? <space>* ')'
    //
    // NOTE: an empty argument is ignored (an empty node-set for example can become
    // an empty argument)
    //
    // NOTE: we don't check that IDENTIFIER is a valid XML element or attribute
    // name.
    //
    private CommandAction
    commandAction()
        throws ScriptLoadException
    {
        int lineNumber = scanner.getLineNumber();
        int columnNumber = scanner.getColumnNumber();

        String commandName = scanner.getLexeme();
        nextToken(); // eat IDENTIFIER
        skipSpace();

        matchToken('(');

        boolean first = true;
        // argumentList is cleared here but an argument's parse could recurse into another command
        // only through XPath, not commandAction, so the shared list is not clobbered.
        argumentList.clear();

        for (;;) {
            switch (token) {
            case ')':
                nextToken();
                skipSpace();

                Object[] arguments = new Object[argumentList.size()];
                argumentList.toArray(arguments);

                CommandAction action = new CommandAction(commandName, arguments);
                action.initLocation(url, lineNumber, columnNumber);
                return action;
            case '(':
                // '(' is accepted only once, as the opener; afterwards arguments are separated by
                // ','.
                if (!first) {
                    unexpectedToken(token);
                }
                first = false;
                break; // yes
            case ',':
                break; // yes
            default:
                unexpectedToken(token);
                // Unreachable after unexpectedToken, which always throws.
                continue;
            }

            Object value = argument();
            // Empty arguments, e.g. "f()" or "f(a,)", return null and are dropped, so the argument
            // count can be smaller than the comma count plus one.
            if (value != null) {
                argumentList.add(value);
            }
        }
    }

    // <argument-source> ::= <xpath-expr> | <string-literal> | <number-literal> |
    // <xml-template-literal>
    //
    // Neither <argument-source> nor <argument> start nor end with <ws>*
    //
    private Object
    argument()
        throws ScriptLoadException
    {
        // The scanner yields null when the text is not an XPath expression; only then are ')' or
        // an XML template literal tried.
        Object arg = scanXPathExpr();
        if (arg != null) {
            token = token1[0];
        } else {
            nextToken();
            skipSpace();

            if (token == ')') { // empty argument
                arg = null;
            } else {
                matchToken(Scanner.XML_TEMPLATE); // XML template literal
                arg = parseXMLTemplate(scanner.getLexeme());
                nextToken();
                skipSpace();
            }
        }

        return arg;
    }

    private XPathExpr
    scanXPathExpr()
        throws ScriptLoadException
    {
        XPathExpr xpe = null;

        try {
            xpe = scanner.scanXPathExpr(script, token1);
        } catch (ParseException ex) {
            loadError(Msg.msg("badXPathExpr", ThrowableUtil.reason(ex)));
        }

        return xpe;
    }

    private XMLTemplate
    parseXMLTemplate(String xml)
        throws ScriptLoadException
    {
        XMLTemplate xmlTemplate = null;

        try {
            Element element = parseElement(xml);
            xmlTemplate = new XMLTemplate(element, xml, script);
        } catch (Exception ex) {
            loadError(Msg.msg("cannotParseXMLTemplate", xml, ThrowableUtil.reason(ex)));
        }

        return xmlTemplate;
    }

    private Element
    parseElement(String xml)
        throws Exception
    {
        StringBuilder buf = new StringBuilder();
        // The fragment is wrapped in a synthetic root that redeclares every script namespace
        // prefix, so prefixes used in the template resolve when parsed.
        buf.append("<root");
        for (PrefixEntry e : script.getNamespacePrefixes()) { // for each prefix binding
            buf.append(" xmlns");
            // An empty prefix is written as a plain xmlns default declaration.
            if (e.prefix.length() > 0) {
                buf.append(':');
                buf.append(e.prefix);
            }
            buf.append('=');
            XMLText.quoteXML(e.namespace.uri, buf);
        }
        buf.append('>');
        buf.append(xml);
        buf.append("</root>");

        InputSource source = new InputSource(new StringReader(buf.toString()));
        // The system ID lets relative references inside the template resolve against the current
        // script file.
        if (url != null) {
            source.setSystemId(url.toExternalForm());
        }

        if (docLoader == null) {
            docLoader = new DocumentLoader();
        }

        Element rootElement = docLoader.load(source).getRootElement();
        Element element = rootElement.getFirstChildElement();
        // Detaching the first child element leaves it free of the synthetic root; any other
        // content after it is discarded.
        rootElement.removeChild(element);
        return element;
    }

    private void
    matchToken(int expected)
        throws ScriptLoadException
    {
        if (token != expected) {
            loadError(Msg.msg("unexpectedToken2", Scanner.tokenName(expected), Scanner
                    .tokenName(token)));
        }
    }

    private void
    unexpectedToken(int actual)
        throws ScriptLoadException
    {
        loadError(Msg.msg("unexpectedToken", Scanner.tokenName(actual)));
    }

    private void
    loadError(String error)
        throws ScriptLoadException
    {
        throw new ScriptLoadException(url, scanner.getLineNumber(), scanner.getColumnNumber(),
                error);
    }

    ///

    private void
    skipStatement()
    {
        for (;;) {
            switch (token) {
            case Scanner.EOF: // end of input
                return;
            case ';':
                nextToken(); // eat ;
                skipSpace();
                return;
            default:
                nextToken();
            }
        }
    }

    private void
    skipSpace()
    {
        for (;;) {
            switch (token) {
            case Scanner.COMMENT:
            case Scanner.S: // space
                nextToken();
                break;
            default:
                return;
            }
        }
    }

    private void
    nextToken()
    {
        token = scanner.getNextToken();
    }

    ///

    /**
     * <code>text</code> is a string literal.
     */
    private static String
    unquoteString(String text)
    {
        // lose surrounding quotes.
        return XMLText.unescapeXML(text.substring(1, text.length() - 1));
    }

    ///

    private Script script;

    private Stack<Source> sources = new Stack<Source>();
    private Scanner scanner;
    /**
     * Kept in sync with the top of sources by pushSource and popSource.
     */
    private URL url; // always null if scanner is null
    private int importPrecedence;
    private int token;
    private int[] token1;

    // work...
    private ArrayList<String> paramNameList = new ArrayList<String>();
    private ArrayList<Object> argumentList = new ArrayList<Object>();
    private DocumentLoader docLoader;

    private void
    pushSource(String source, URL url)
    {
        pushSource(source, 0, source.length(), url);
    }

    private void
    pushSource(String source, int offset, int limit, URL url)
    {
        if (!sources.empty()) {
            // Saves the lookahead of the including source so it can be restored when the included
            // source is popped.
            sources.peek().token = token;
        }

        Source newSource = new Source(new Scanner(source, offset, limit), url);
        sources.push(newSource);

        scanner = newSource.scanner;
        this.url = newSource.url;
        // Zero is any value other than the shebang cookie -4, so the new source starts without a
        // pending token.
        token = 0; // not the statement scanner cookie
    }

    private void
    popSource()
    {
        // Tolerates extra pops, which lets load's cleanup loop and include's own pop coexist.
        if (sources.empty()) {
            return;
        }

        sources.pop();

        if (sources.empty()) {
            scanner = null;
            url = null;
            token = 0; // not the statement scanner cookie
        } else {
            Source oldSource = sources.peek();

            scanner = oldSource.scanner;
            this.url = oldSource.url;
            token = oldSource.token;
        }
    }

    private static final class Source {
        public Source(Scanner scanner, URL url) {
            this.scanner = scanner;
            this.url = url;

            this.token = 0; // not the statement scanner cookie
        }

        public Scanner scanner;
        public URL url;

        public int token; // token has not been read yet
    }
}
