/*
 * Parses CSS text by recursive descent and reports what it finds as calls on a Handler, such as
 * rule, selector, property, at-rule and error events. Every public parse overload turns its input
 * into a char array and ends in the char-array overload, which asks the handler whether to begin,
 * pushes a Source, reads the first token and runs the grammar. The current scanner, URL, media
 * list and lookahead token mirror the top of a stack of sources, so an @import can push a nested
 * sheet and pop back to the exact token after its statement. Each grammar method expects the
 * current token to be the first token of its construct and leaves the following token loaded.
 * Errors carry the scanner position to the handler, and recovery skips ahead to a statement end, a
 * block end or a declaration end.
 */
package com.obdelio.xmledit.cssparser;

import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Stack;

public class Parser {
    /**
     * Saved state for one input on the source stack; token stays 0 while the source is on top and
     * receives the lookahead only when another source is pushed over it.
     */
    protected static class Source {
        public Scanner scanner;
        public URL url;
        public String[] media;
        public int token;
        
        public Source(Scanner scanner, URL url, String[] media) {
            this.scanner = scanner;
            this.url = url;
            this.media = media;
            this.token = 0;
        }
    }

    /**
     * Default pseudo-element names; the parser uses them only to reject a pseudo-element inside
     * :not().
     */
    public static final String[] PSEUDO_ELEMENT_NAMES = {
        "first-line", "first-letter", "before", "after"
    };

    /**
     * Names compared by exact string equality against a pseudo-class identifier or function name
     * inside :not(); setPseudoElementNames keeps this non-null and non-empty.
     */
    protected String[] pseudoElementNames;
    /**
     * Every handle method calls this directly, so a handler must be set before any parse call.
     */
    protected Handler handler;

    protected Stack<Source> sources;
    /**
     * The four fields below are copies of the top Source, refreshed by pushSource and popSource,
     * so grammar code can read them without going through the stack.
     */
    protected Scanner scanner;
    protected URL url;
    protected String[] media;
    /**
     * Current lookahead: either a Scanner token constant or, for single-character tokens such as
     * ';' or '{', the character code itself.
     */
    protected int token;

    public Parser() {
        pseudoElementNames = PSEUDO_ELEMENT_NAMES;
        sources = new Stack<Source>();
    }

    public void setPseudoElementNames(String[] pseudoElementNames) {
        // A null or empty argument falls back to the defaults, so the :not() check always has
        // names to compare.
        if (pseudoElementNames == null || pseudoElementNames.length == 0) {
            pseudoElementNames = PSEUDO_ELEMENT_NAMES;
        }

        this.pseudoElementNames = pseudoElementNames;
    }

    public String[] getPseudoElementNames() {
        return pseudoElementNames;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * The File and URL overloads load the text first; a null media list is treated as an empty one
     * further down.
     */
    public void parse(File file) throws IOException {
        parse(file, null);
    }

    public void parse(File file, String[] media) throws IOException {
        parse(FileUtil.fileToURL(file), media);
    }

    public void parse(URL url) throws IOException {
        parse(url, null);
    }

    public void parse(URL url, String[] media) throws IOException {
        // A load failure throws IOException here, before the handler receives any event.
        String contents = ParseUtil.loadSource(url);
        parse(contents, url, media);
    }

    public void parse(InputStream is, String encoding, URL url,
                      String[] media) throws IOException {
        String contents = ParseUtil.loadSource(is, encoding);
        parse(contents, url, media);
    }

    public void parse(String contents) {
        parse(contents, null, null);
    }

    public void parse(String contents, URL url, String[] media) {
        char[] data = contents.toCharArray();
        parse(data, 0, data.length, url, media);
    }

    /**
     * Parses a range of characters as one style sheet and brackets it with begin and end
     * style-sheet events, passing null as the import URI to mark the top-level sheet.
     */
    public void parse(char[] data, int dataOffset, int dataCount,
                      URL url, String[] media) {
        // Replaced by an empty list so handlers and getMedia never see null for the top-level
        // sheet.
        if (media == null) { media = StringUtil.EMPTY_LIST; }

        try {
            // A false answer from the handler skips the sheet entirely: no source is pushed and no
            // token is read.
            if (handleBeginStyleSheet(url, null, media)) {
                pushSource(data, dataOffset, dataCount, url, media);
                
                // The first token must be loaded before stylesheet(), because each grammar method
                // inspects token on entry.
                nextToken();
                stylesheet();

                handleEndStyleSheet(url, null, media);
            }
        } finally {
            // Runs even if parsing throws, popping every source until popSource sets scanner to
            // null, so the parser can be reused; on a throw the end style-sheet event is not sent.
            while (scanner != null) { popSource(); }
        }
    }

    protected void nextToken() {
        token = scanner.getNextToken();
    }

    protected void pushSource(String contents, URL url, String[] media) {
        char[] data = contents.toCharArray();
        pushSource(data, 0, data.length, url, media);
    }

    /**
     * Makes a new scanner over the given characters the current source; the caller must call
     * nextToken before using token, since it is reset to 0.
     */
    protected void pushSource(char[] data, int dataOffset, int dataCount,
                              URL url, String[] media) {
        // Stores the outer source's lookahead in its stack entry so popSource can resume it
        // exactly where the @import statement ended.
        if (!sources.empty()) {
            Source source = sources.peek();
            source.token = token;
        }

        Source source = 
            new Source(new Scanner(data, dataOffset, dataCount), url, media);
        sources.push(source);

        this.scanner = source.scanner;
        this.url = source.url;
        this.media = source.media;
        this.token = 0;
    }

    /**
     * Discards the current source and restores the previous one, including the lookahead token
     * saved by pushSource; does nothing on an empty stack.
     */
    protected void popSource() {
        if (!sources.empty()) {
            sources.pop();

            // With the last source gone the mirrored fields are cleared, and the null scanner is
            // the exit condition of the cleanup loop in parse.
            if (sources.empty()) {
                scanner = null; 
                url = null;
                media = null;
                token = 0;
            } else {
                Source source = sources.peek();
                this.scanner = source.scanner;
                this.url = source.url;
                this.media = source.media;
                this.token = source.token;
            }
        }
    }

    public URL getURL() {
        return url;
    }
    
    public String[] getMedia() {
        return media;
    }

    /**
     * This and getColumnNumber read the active scanner, so they only work while a source is
     * pushed; reportError relies on them for every error.
     */
    public int getLineNumber() {
        return scanner.getLineNumber();
    }
            
    public int getColumnNumber() {
        return scanner.getColumnNumber();
    }

    protected void stylesheet() {
        // A leading statement of this kind is ignored.
        if (token == Scanner.CHARSET_SYM) {
            skipStatement();
        }

        // Whitespace and CDO/CDC tokens are dropped between top-level statements only, not inside
        // rules.
        skipSpaceBetweenBlocks();
        while (true) {
            switch (token) {
            case Scanner.IMPORT_SYM: // @import
                import_();
                break;
            case Scanner.MEDIA_SYM: // @media
                media();
                break;
            case Scanner.PAGE_SYM: // @page
                page();
                break;
            case Scanner.FONT_FACE_SYM: // @font-face
                font_face();
                break;
            case Scanner.NAMESPACE_SYM: // @namespace
                namespace();
                break;
            case Scanner.SCRIPT_SYM: // @script
                script();
                break;
            case Scanner.ATKEYWORD: // other at-rule
                atRule();
                break;
            case Scanner.EOF: // end of input
                return;
            default:
                ruleset();
                break;
            }

            // Each statement method leaves the next token loaded, so separators after it are
            // skipped before the next dispatch.
            skipSpaceBetweenBlocks();
        }
    }

    protected void import_() {
        // token == @import
        nextToken();
        skipSpace();

        String uri;
        switch (token) {
        case Scanner.STRING: // string
            uri = ParseUtil.lexemeToString(scanner.getLexeme());
            break;

        case Scanner.URI: // uri
            uri = ParseUtil.lexemeToURI(scanner.getLexeme());
            break;

        default:
            reportError("expected " + Scanner.tokenName(Scanner.STRING) + 
                        " or " + Scanner.tokenName(Scanner.URI) +
                        ", found " + Scanner.tokenName(token));
            skipStatement();
            return;
        }

        // A target of only spaces is reported and the whole statement skipped; the check runs on
        // the raw string before any "---" prefix is removed.
        if (uri.trim().length() == 0) {
            reportError("empty import specification");
            skipStatement();
            return;
        }

        nextToken();
        skipSpace();

        // An empty array here means the import has no media restriction; it becomes the media list
        // of the nested source.
        String[] media = mediaList();

        if (matchToken(';') == false) {
            skipStatement();
            return;
        }
        // The ';' and trailing spaces are consumed before pushing, so the lookahead saved for the
        // outer sheet is already the first token after the statement.
        nextToken();
        skipSpace();

        boolean logError = true;
        if (uri.startsWith("---")) { // "---" prefix: no error if the URI cannot be resolved
            uri = uri.substring(3);
            logError = false;
        }

        // Resolution is relative to the URL of the sheet containing the @import, so nested imports
        // resolve against their own sheet.
        URL url = resolveURI(uri);
        if (url == null) {
            if (logError) { reportError("cannot convert \"" + uri + "\" to an URL"); }
            return;
        }

        // The handler gets the importing sheet's URL and the unresolved target string, and can
        // return false to skip loading.
        if (handleBeginStyleSheet(getURL(), uri, media)) {
            String contents;
            try {
                contents = ParseUtil.loadSource(url);
            } catch (IOException e) {
                reportError("cannot load " + url.toExternalForm(), e);
                // The end event is still sent after a load failure so every accepted begin
                // style-sheet event has a matching end.
                handleEndStyleSheet(getURL(), uri, media);
                return;
            }

            pushSource(contents, url, media);
        
            nextToken();
            stylesheet();
        
            // Restores the importing sheet's scanner and the token after the @import before the
            // end event, so getURL() again names the importing sheet.
            popSource();
            
            handleEndStyleSheet(getURL(), uri, media);
        }
    }

    /**
     * Reads a comma-separated list of identifiers; for "screen, print {" it returns {"screen",
     * "print"} and leaves token at '{'; with no identifier it returns an empty array and consumes
     * nothing.
     */
    protected String[] mediaList() {
        ArrayList<String> mediaList = new ArrayList<String>();

        while (token == Scanner.IDENT) {
            String medium = ParseUtil.lexemeToIdent(scanner.getLexeme());
            mediaList.add(medium);

            nextToken();
            skipSpace();

            // A comma followed by a non-identifier ends the loop with the comma already consumed,
            // so "screen, {" yields {"screen"} with token at '{'.
            if (token != ',') {
                break;
            }

            nextToken();
            skipSpace();
        }

        String[] media = new String[mediaList.size()];
        mediaList.toArray(media);
        return media;
    }

    protected URL resolveURI(String uri) {
        URL url = handleResolveURI(uri, getURL());
        
        if (url == null) {
            try {
                // A malformed combination leaves url null, which import_ reports unless the target
                // carried the "---" prefix.
                url = URLUtil.createURL(getURL(), uri);
            } catch (MalformedURLException e) {
            }
        }
        
        return url;
    }

    protected void media() {
        // token == @media
        nextToken();
        skipSpace();

        String[] media = mediaList();

        if (matchToken('{') == false) {
            skipBlock();
            return;
        }  

        // An @media with no medium is an error; the block is skipped without any media event.
        if (media.length == 0) {
            reportError("no media specified");
            skipBlock();
            return;
        }

        if (!handleBeginMedia(media)) {
            skipBlock();
            return;
        }

        nextToken();
        skipSpace();
        // Stops at the closing '}' or at EOF, so an unterminated media block ends the loop instead
        // of spinning.
        while (token != Scanner.EOF && token != '}') {
            switch (token) {
            case Scanner.SCRIPT_SYM: // @script
                script();
                break;
            case Scanner.NAMESPACE_SYM: // @namespace
                namespace();
                break;
            case Scanner.ATKEYWORD: // other at-rule
                atRule();
                break;
            case Scanner.FONT_FACE_SYM: // @font-face
                font_face();
                break;
            case Scanner.PAGE_SYM: // @page
                page();
                break;
            default:
                ruleset();
                break;
            }
        }

        // The end event is sent before checking for '}', so begin and end media events stay paired
        // even when the block is cut off by EOF.
        handleEndMedia();

        if (matchToken('}') == false) {
            skipBlock();
            return;
        }
        nextToken();
        skipSpace();
    }

    protected void page() {
        // token == @page
        nextToken();
        skipSpace();

        String pageName = null;
        if (token == Scanner.IDENT) {
            pageName = ParseUtil.lexemeToIdent(scanner.getLexeme());
            nextToken();
        }

        String pseudoPageName = null;
        if (token == ':') {
            nextToken();

            if (matchToken(Scanner.IDENT) == false) {
                skipBlock();
                return;
            }
            pseudoPageName = ParseUtil.lexemeToIdent(scanner.getLexeme());
            nextToken();
        }
        skipSpace();

        if (matchToken('{') == false) {
            skipBlock();
            return;
        }
        
        // A false answer from the handler skips the whole block, including its declarations.
        if (!handleBeginPage(pageName, pseudoPageName)) {
            skipBlock();
            return;
        }
            
        nextToken();
        skipSpace();
        declarations();

        handleEndPage();

        if (matchToken('}') == false) { 
            skipBlock();
            return; 
        }
        nextToken();
        skipSpace();
    }

    /**
     * Reads declarations until '}' or EOF without consuming either; the caller checks and consumes
     * the closing brace.
     */
    protected void declarations() {
        while (true) {
            // declaration() leaves the ';' that ends a declaration unconsumed, so that ';' is
            // eaten here by the same path that drops empty declarations like ";;".
            if (token == ';') {
                // empty declaration
                nextToken();
                skipSpace();
            } else if (token == Scanner.EOF || token == '}') {
                break;
            } else {
                // On an error the declaration is skipped up to, but not including, the next ';' or
                // '}' at the same nesting level, so this loop always resumes on a separator.
                declaration();
            }
        }
    }

    protected void font_face() {
        // token == @font-face
        nextToken();
        skipSpace();

        if (matchToken('{') == false) {
            skipBlock();
            return;
        }

        if (!handleBeginFontFace()) {
            skipBlock();
            return;
        }
        
        nextToken();
        skipSpace();
        declarations();

        handleEndFontFace();

        if (matchToken('}') == false) { 
            skipBlock();
            return; 
        }
        nextToken();
        skipSpace();
    }

    protected void namespace() {
        // token == @namespace
        nextToken();
        skipSpace();

        // Case sensitive prefix.
        String prefix = null;
        if (token == Scanner.IDENT) {
            prefix = ParseUtil.lexemeToCaseSensitiveIdent(scanner.getLexeme());
            nextToken();
            skipSpace();
        }

        String namespaceURI;
        switch (token) {
        case Scanner.URI: // uri
            namespaceURI = ParseUtil.lexemeToURI(scanner.getLexeme());
            break;

        case Scanner.STRING: // string
            namespaceURI = ParseUtil.lexemeToString(scanner.getLexeme());
            break;

        default:
            reportError("expected " + Scanner.tokenName(Scanner.STRING) + 
                        " or " + Scanner.tokenName(Scanner.URI) +
                        ", found " + Scanner.tokenName(token));
            skipStatement();
            return;
        }

        nextToken();
        skipSpace();

        if (matchToken(';') == false) {
            skipStatement();
            return;
        }
        nextToken();
        skipSpace();

        // The handler is called only after the closing ';' has been matched and consumed; any
        // syntax error skips the statement without a namespace event.
        handleNamespace(prefix, namespaceURI);
    }

    protected void script() {
        // token == @script
        nextToken();
        skipSpace();

        String name = null;
        if (token == Scanner.STRING) {
            name = ParseUtil.lexemeToString(scanner.getLexeme());
            nextToken();
            skipSpace();
        }

        String uri = null;
        String contents = null;
        URL contentsURL = null;
        // Line and column stay -1 unless an inline block is present.
        int contentsFirstLine = -1;
        int contentsFirstColumn = -1;

        boolean error = false;

        switch (token) {
        case Scanner.STRING: // string
            uri = ParseUtil.lexemeToString(scanner.getLexeme());
            nextToken();
            skipSpace();
            break;

        case Scanner.URI: // uri
            uri = ParseUtil.lexemeToURI(scanner.getLexeme());
            nextToken();
            skipSpace();
            break;

        // The position is taken while token is still '{', so the handler can map lines inside the
        // captured block back to the sheet.
        case '{':
            contentsURL = getURL();
            contentsFirstLine = getLineNumber();
            contentsFirstColumn = getColumnNumber();
            // The scanner itself skips the balanced block and exposes its raw text as the lexeme,
            // so the block content is never tokenised by this parser.
            if (scanner.skipBlock()) {
                contents = scanner.getLexeme();
            } else {
                error = true;
            }
            break;

        case ';':
            break;

        default:
            error = true;
            break;
        }

        if (error) {
            reportError("expected " + Scanner.tokenName(';') +
                        ", " + Scanner.tokenName('{') + 
                        ", " + Scanner.tokenName(Scanner.STRING) + 
                        " or " + Scanner.tokenName(Scanner.URI) + 
                        ", found " + Scanner.tokenName(token));
            skipStatement();
            return;
        } else if (contents == null) {
            if (matchToken(';') == false) {
                skipStatement();
                return;
            }

            // An @script with neither name nor target is reported and consumed without a handler
            // call.
            if (name == null && uri == null) {
                reportError("useless " + Scanner.tokenName(Scanner.SCRIPT_SYM));
                nextToken();
                skipSpace();
                return;
            }
        } else {
            nextToken();
            skipSpace();
        }

        // For the string, url() and bare ';' forms the current token here is the matched ';', so
        // this consumes it.
        nextToken();
        skipSpace();

        handleScript(name, uri, contents, contentsURL, contentsFirstLine,
                     contentsFirstColumn);
    }

    protected void atRule() {
        // token == at-rule keyword
        String name = ParseUtil.lexemeToIdent(scanner.getLexeme().substring(1));

        nextToken();
        skipSpace();

        String prelude = null;
        if (token == Scanner.STRING) {
            prelude = ParseUtil.lexemeToString(scanner.getLexeme());
            nextToken();
            skipSpace();
        }

        String block = null;
        boolean error = false;

        // Only '{' or ';' may follow the name and optional prelude; anything else, including a
        // block the scanner cannot close, is reported and the statement skipped.
        switch (token) {
        case '{':
            if (scanner.skipBlock()) {
                block = scanner.getLexeme();
                nextToken();
                skipSpace();
            } else {
                error = true;
            }
            break;

        case ';':
            break;

        default:
            error = true;
            break;
        }

        if (error) {
            reportError("expected " + Scanner.tokenName(';') +
                        " or " + Scanner.tokenName('{') + 
                        ", found " + Scanner.tokenName(token));
            skipStatement();
            return;
        } 

        // On the ';' form this consumes the ';'.
        nextToken();
        skipSpace();

        handleAtRule(name, prelude, block);
    }

    /**
     * Parses one rule: a comma-separated selector group, then a declaration block, reported as
     * begin rule, begin selectors, each selector, end selectors, begin properties, each property,
     * end properties, end rule.
     */
    protected void ruleset() {
        handleBeginRule();
        handleBeginSelectors();

        // Parse selectors.
        while (true) {
            // A failed selector skips through the end of the rule's block, then still closes the
            // selector list and the rule so handler events stay balanced.
            if (selector() == false) {
                skipBlock();

                handleEndSelectors();
                handleEndRule();
                return;
            }

            // selector() only returns true with token at ',' or '{', so the group ends at '{' and
            // each ',' leads to another selector.
            if (token == Scanner.EOF || token == '{') {
                break;
            } else if (token == ',') {
                nextToken();
                skipSpace();
                continue;
            }
        }

        handleEndSelectors();

        // Parse properties.
        if (matchToken('{') == false) { 
            skipBlock();
            handleEndRule();
            return; 
        }

        // Properties are reported between begin and end properties events, and the rule is closed
        // before the closing '}' is checked.
        handleBeginProperties();
        nextToken();
        skipSpace();
        declarations();
        handleEndProperties();

        handleEndRule();

        if (matchToken('}') == false) { 
            skipBlock();
            return; 
        }
        nextToken();
        skipSpace();
    }

    /**
     * Parses one complex selector into a list of compound parts and reports it; "ul > li.a" gives
     * part one with combinator '\0' and type ul, and part two with combinator '>', type li and a
     * class selector "a".
     */
    protected boolean selector() {
        ArrayList<SelectorComponent> simpleSelectors =
            new ArrayList<SelectorComponent>();

        SelectorComponent component = new SelectorComponent();
        // '\0' marks both the first part and a part joined to the previous one by whitespace only,
        // since simple_selector consumes trailing whitespace.
        component.combinator = '\0';

        switch (simple_selector(component)) {
        case 1:
            break;

        case 0:
            reportError("expected simple selector, found " + 
                        Scanner.tokenName(token));
            return false;

        default: // -1
            return false;
        }
        simpleSelectors.add(component);

        while (true) {
            component = new SelectorComponent();
            switch (token) {
            case '>':
            case '+':
                // An explicit combinator is stored as its character code and then requires another
                // compound after it.
                component.combinator = (char) token;
                nextToken();
                skipSpace();
                break;

            default:
                component.combinator = '\0';
                break;
            }

            switch (simple_selector(component)) {
            case 1:
                simpleSelectors.add(component);
                break;

            // Nothing parseable follows: an error if a combinator was just read, otherwise the
            // selector is complete.
            case 0:
                if (component.combinator != '\0') {
                    reportError("expected simple selector after " +
                                Scanner.tokenName(component.combinator) + 
                                ", found " +
                                Scanner.tokenName(token));
                    return false;
                }

                // The selector must be followed by ',' or '{', which is left unconsumed for
                // ruleset.
                if (matchToken(',', '{') ==
                    false) {
                    return false;
                }

                SelectorComponent[] components = 
                    new SelectorComponent[simpleSelectors.size()];
                simpleSelectors.toArray(components);

                handleSelector(components);    
                return true;

            default: // -1:
                 return false;
            }
        }
    }

    /**
     * Parses one compound selector into component: returns 1 when something was read, 0 when the
     * current token cannot start one (only whitespace consumed), and -1 when an error has already
     * been reported.
     */
    protected int simple_selector(SelectorComponent component) {
        switch (token) {
        case Scanner.IDENT: { // ident
            component.typeSelector = new TypeSelector();
            component.typeSelector.elementName = 
                ParseUtil.lexemeToCaseSensitiveIdent(scanner.getLexeme());
            nextToken();
            break;
        }
        case Scanner.QNAME: { // qualified name
            component.typeSelector = new TypeSelector();

            String[] names = ParseUtil.lexemeToCaseSensitiveQName(scanner.getLexeme());
            component.typeSelector.elementPrefix = names[0];
            component.typeSelector.elementName = names[1];

            nextToken();
            break;
        }
        case '*':
            component.typeSelector = new TypeSelector();
            component.typeSelector.elementName = "*";
            nextToken();
            break;

        // The type selector is optional; without one, the loop below may still find id, class,
        // attribute or pseudo parts.
        default:
            // Type element selector is missing
            break;
        }

        // The loop continues only on '#', '.', '[' and ':' tokens, so whitespace or any other
        // token ends the compound.
        ArrayList<SimpleSelector> simpleSelectors = new ArrayList<SimpleSelector>();

        while (true) {
            switch (token) {
            case Scanner.HASH: { // hash
                AttributeSelector selector = idAttrib();
                if (selector == null) { return -1; }
                simpleSelectors.add(selector);
                break;
            }
            case '.': {
                AttributeSelector selector = classAttrib();
                if (selector == null) { return -1; }
                simpleSelectors.add(selector);
                break;
            }
            case '[': {
                AttributeSelector selector = namedAttrib();
                if (selector == null) { return -1; }
                simpleSelectors.add(selector);
                break;
            }
            case ':': {
                SimpleSelector selector = notOrPseudo();
                if (selector == null) { return -1; }
                simpleSelectors.add(selector);
                break;
            }
            default:
                skipSpace();

                // No type selector and no other part means no compound here.
                if (component.typeSelector == null && simpleSelectors.size() == 0) {
                    return 0;
                }

                // A compound with only id, class, attribute or pseudo parts gets an implied "*"
                // type, so ".a" becomes type "*" with one class part.
                if (component.typeSelector == null) {
                    component.typeSelector = new TypeSelector();
                    component.typeSelector.elementName = "*";
                }

                component.simpleSelectors = 
                    new SimpleSelector[simpleSelectors.size()];
                simpleSelectors.toArray(component.simpleSelectors);

                return 1;
            }
        }
    }

    /**
     * Turns a hash token such as "#main" into an AttributeSelector with matcher "#" and value
     * "main", dropping the leading '#' from the lexeme.
     */
    protected AttributeSelector idAttrib() {
        // token == hash
        AttributeSelector idAttrib = new AttributeSelector();
        idAttrib.matcher = "#";
        // Case sensitive ID.
        idAttrib.value = 
            ParseUtil.lexemeToCaseSensitiveIdent(scanner.getLexeme().substring(1));

        nextToken();
        return idAttrib;
    }

    /**
     * Requires an identifier after '.'; on failure the error is reported and null returned, which
     * simple_selector turns into -1.
     */
    protected AttributeSelector classAttrib() {
        // token == '.'
        nextToken();

        if (matchToken(Scanner.IDENT) == false) { return null; }

        AttributeSelector classAttrib = new AttributeSelector();
        classAttrib.matcher = ".";
        // Case sensitive class name.
        classAttrib.value = 
            ParseUtil.lexemeToCaseSensitiveIdent(scanner.getLexeme());

        nextToken();
        return classAttrib;
    }

    /**
     * Parses "[name]", "[prefix|name]" and either form with an operator and an identifier or
     * string value; "[lang|=en]" gives name "lang", matcher "|=" and value "en".
     */
    protected AttributeSelector namedAttrib() {
        // token == '['
        nextToken();
        skipSpace();

        AttributeSelector attribSelector = new AttributeSelector();

        switch (token) {
        case Scanner.IDENT: // ident
            attribSelector.prefix = null;
            // Case sensitive named attribute.
            attribSelector.name = 
                ParseUtil.lexemeToCaseSensitiveIdent(scanner.getLexeme());

            break;

        case Scanner.QNAME: { // qualified name
            String lexeme = scanner.getLexeme(); // used only for error message!
            String[] names = ParseUtil.lexemeToCaseSensitiveQName(lexeme);

            attribSelector.prefix = names[0];
            attribSelector.name = names[1];

            // [prefix|*] not allowed
            if ("*".equals(attribSelector.name)) {
                reportError("\"" + lexeme + "\" not allowed here");
                return null;
            }

            break;
        }
        default:
            reportError("expected " + Scanner.tokenName(Scanner.QNAME) + 
                        " or " + Scanner.tokenName(Scanner.IDENT) +
                        ", found " + 
                        Scanner.tokenName(token));
            return null;
        }

        nextToken();
        skipSpace();

        // Without an operator, matcher and value keep whatever the AttributeSelector constructor
        // set, which stands for a presence test.
        boolean hasValue = true;
        switch (token) {
        case '=':  attribSelector.matcher = "=";   break;
        case Scanner.INCLUDES:   attribSelector.matcher = "~="; break;
        case Scanner.DASHMATCH:   attribSelector.matcher = "|="; break;
        case Scanner.STARTS_WITH:  attribSelector.matcher = "^="; break;
        case Scanner.ENDS_WITH:  attribSelector.matcher = "$="; break;
        case Scanner.CONTAINS:  attribSelector.matcher = "*="; break;
        default:   hasValue = false; break;
        }

        if (hasValue) {
            nextToken();
            skipSpace();

            // Both forms of value are accepted; an identifier keeps its case, and a string has its
            // quotes handled by lexemeToString.
            if (matchToken(Scanner.IDENT, Scanner.STRING) == false) { return null; }

            if (token == Scanner.IDENT) {
                attribSelector.value = 
                    ParseUtil.lexemeToCaseSensitiveIdent(scanner.getLexeme());
            } else {
                attribSelector.value = 
                    ParseUtil.lexemeToString(scanner.getLexeme());
            }

            nextToken();
            skipSpace();
        }

        if (matchToken(']') == false) { return null; }
        nextToken();
        return attribSelector;
    }

    /**
     * Parses what follows ':': either :not() with one simple selector argument, returned with
     * negated set, or a pseudo-class or pseudo-element via pseudo().
     */
    protected SimpleSelector notOrPseudo() {
        // token == ':'
        nextToken();

        if (token == Scanner.NOT) { // :NOT()
            nextToken();
            skipSpace();

            SimpleSelector argument = null;

            switch (token) {
            case Scanner.IDENT: { // ident
                TypeSelector typeSelector = new TypeSelector();
                // Case sensitive type selector.
                typeSelector.elementName = 
                    ParseUtil.lexemeToCaseSensitiveIdent(scanner.getLexeme());
                argument = typeSelector;

                skipSpace();
                nextToken();
                break;
            }
            case Scanner.QNAME: { // qualified name
                TypeSelector typeSelector = new TypeSelector();
                String[] names = 
                    ParseUtil.lexemeToCaseSensitiveQName(scanner.getLexeme());
                typeSelector.elementPrefix = names[0];
                typeSelector.elementName = names[1];
                argument = typeSelector;

                skipSpace();
                nextToken();
                break;
            }
            case '*': {
                TypeSelector typeSelector = new TypeSelector();
                typeSelector.elementName = "*";
                argument = typeSelector;
                
                skipSpace();
                nextToken();
                break;
            }
            case Scanner.HASH: // hash
                argument = idAttrib();
                break;

            case '.':
                argument = classAttrib();
                break;

            case '[':
                argument = namedAttrib();
                break;

            // Inside :not(), ':' is consumed here and pseudo() reads the name; pseudo() also skips
            // a second ':' if present.
            case ':':
                nextToken();
                argument = pseudo();
                break;

            default:
                reportError("expected simple selector, found " +
                            Scanner.tokenName(token));
                break;
            }
            // Every failing branch has already reported its error, so null is returned without
            // another report.
            if (argument == null) { return null; }

            // The identifier or function name is compared with pseudoElementNames, so with the
            // defaults ":not(:before)" is rejected.
            if (argument instanceof Pseudo) {
                // Pseudo-element not allowed in :NOT()
                Pseudo pseudo = (Pseudo) argument;
                String identifier = pseudo.identifier;
                if (identifier == null) {
                    identifier = pseudo.functionName;
                }

                if (identifier != null) {
                    for (String pseudoElement : pseudoElementNames) {
                        if (pseudoElement.equals(identifier)) {
                            reportError(":not(pseudo-element) is not allowed");
                            return null;
                        }
                    }
                }
            }

            // A single whitespace token is allowed before ')'.
            if (token == Scanner.S) {
                nextToken();
            }
            if (token != ')') {
                reportError("expected " + Scanner.tokenName(')') + 
                            ", found " + Scanner.tokenName(token));
                return null;
            }
            nextToken();

            // The argument itself is returned, flagged as negated, rather than wrapped in another
            // selector object.
            argument.negated = true;
            return argument;
        } else {
            // For "::before" the token here is the second ':', which pseudo() skips.
            return pseudo();
        }
    }

    /**
     * Parses a pseudo name or a pseudo function with its argument expression; returns null after
     * reporting an error.
     */
    protected Pseudo pseudo() {
        if (token == ':') {
            nextToken();
        }

        if (matchToken(Scanner.IDENT, Scanner.FUNCTION) == false) {
            return null;
        } 

        Pseudo pseudo = new Pseudo();
        // The lexeme is captured before any nextToken call, because getLexeme describes only the
        // current token and the function name is needed after the arguments are parsed.
        String lexeme = scanner.getLexeme();

        if (token == Scanner.IDENT) {
            pseudo.identifier = ParseUtil.lexemeToIdent(lexeme);
            nextToken();
        } else {
            // Function arguments.
            nextToken();
            skipSpace();

            if (token != ')') {
                pseudo.functionArguments = expr();
                if (pseudo.functionArguments == null) { return null; }

                if (token != ')') {
                    reportError("expected " + Scanner.tokenName(')') +
                                ", found " + Scanner.tokenName(token));
                    return null;
                }
            } else {
                // Empty parentheses give a zero-length argument array, not null, so null keeps
                // meaning "not a function".
                pseudo.functionArguments = new ValueComponent[0];
            }

            pseudo.functionName = ParseUtil.lexemeToFunction(lexeme);
            nextToken();
        }

        return pseudo;
    }

    /**
     * Parses "name:" and hands the value part to declaration(String); on any error the rest of the
     * declaration is skipped.
     */
    protected void declaration() {
        // token == ident
        if (matchToken(Scanner.IDENT) == false) { 
            // skipToEndOfDecl stops before ';' or '}' without consuming it, so declarations() can
            // resume there.
            skipToEndOfDecl();
            return;
        }
        String name = ParseUtil.lexemeToIdent(scanner.getLexeme());
        
        nextToken();
        skipSpace();

        if (matchToken(':') == false) { 
            skipToEndOfDecl();
            return;
        }
        nextToken();
        skipSpace();

        declaration(name);
    }

    /**
     * Parses the value expression and optional !important for an already read property name, then
     * reports the property; the terminating ';' or '}' is left unconsumed.
     */
    protected void declaration(String name) {
        ValueComponent[] expr = expr();
        if (expr == null) { 
            skipToEndOfDecl();
            return; 
        }

        boolean important = false;
        if (token == Scanner.IMPORTANT_SYM) { // !important
            important = true;
            nextToken();
            skipSpace();
        }

        // '}' is accepted as well as ';', so the last declaration in a block may omit its
        // semicolon.
        if (matchToken(';', '}') == false) { 
            skipToEndOfDecl();
            return;
        }

        handleProperty(name, expr, important);
    }

    /**
     * Parses terms separated by ',', '/' or whitespace; "1px solid red" gives three terms with
     * operator '\0', and "a, b" gives a second term with operator ','; returns null after
     * reporting an error.
     */
    protected ValueComponent[] expr() {
        ArrayList<ValueComponent> exprList = new ArrayList<ValueComponent>();

        ValueComponent term = new ValueComponent();
        // '\0' means the term follows the previous one with only whitespace between them, or is
        // the first term.
        term.operator = '\0';

        switch (term(term)) {
        case 1:
            break;

        case 0:
            reportError("expected expression term, found " +
                        Scanner.tokenName(token));
            return null;

        default: // -1
            return null;
        }
        exprList.add(term);

        while (true) {
            term = new ValueComponent();

            switch (token) {
            case ',': case '/':
                term.operator = (char) token;
                nextToken();
                skipSpace();
                break;

            default:
                term.operator = '\0';
                break;
            }

            switch (term(term)) {
            case 1:
                exprList.add(term);
                break;

            // No term here ends the expression unless an operator was just consumed, in which case
            // a term was required.
            case 0:
                if (term.operator != '\0') {
                    reportError("expected expression term after " +
                                Scanner.tokenName(term.operator) + 
                                ", found " +
                                Scanner.tokenName(token));
                    return null;
                }

                ValueComponent[] expr = new ValueComponent[exprList.size()];
                exprList.toArray(expr);
                return expr;

            default: // -1:
                return null;
            }
        }
    }

    /**
     * Parses one value term into term and returns 1, 0 when the token cannot start a term and no
     * sign was read, or -1 after reporting an error.
     */
    protected int term(ValueComponent term) {
        // Number's sign.
        int sign = -1;

        // sign stays -1 when absent; otherwise it holds the character code of '+' or '-', which is
        // only applied to numeric terms.
        switch (token) {
        case '+':
        case '-':
            sign = token;
            nextToken();
            break;

        default:
            break;
        }

        // The term type is the token code of what follows the sign, except where a case below
        // replaces it.
        term.type = token;

        // Read after any sign is consumed, so the lexeme is the text of the term token itself.
        String lexeme = scanner.getLexeme();

        switch (token) {
        case Scanner.FUNCTION: // function
            nextToken();
            skipSpace();

            term.functionName = ParseUtil.lexemeToFunction(lexeme);
            
            // For "f()" the argument array is empty; the ')' is consumed by the nextToken after
            // the switch, as in the non-empty case.
            if (token == ')') {
                term.functionArguments = new ValueComponent[0];
            } else {
                // attr() with an identifier argument keeps the identifier's case; other functions
                // parse their arguments as a general expression.
                if (term.functionName.equals("attr") &&
                    token == Scanner.IDENT) {
                    ValueComponent argument = new ValueComponent();
                    argument.type = ValueComponent.IDENTIFIER;
                    argument.stringValue = 
                        ParseUtil.lexemeToCaseSensitiveIdent(scanner.getLexeme());
                    term.functionArguments = new ValueComponent[1];
                    term.functionArguments[0] = argument;

                    nextToken();
                    skipSpace();
                } else { // any expression
                    term.functionArguments = expr();
                    if (term.functionArguments == null) { return -1; }
                }

                if (token != ')') {
                    reportError("expected " + Scanner.tokenName(')') +
                                ", found " + Scanner.tokenName(token));
                    return -1;
                }
            }
            break;

        // Ex and em units are given the generic ValueComponent.LENGTH type and then share the unit
        // and number handling below.
        case Scanner.EXS:
        case Scanner.EMS:
            term.type = ValueComponent.LENGTH;
            // Fall through

        case Scanner.PERCENTAGE: case Scanner.DIMEN: case Scanner.FREQ: case Scanner.TIME: case Scanner.ANGLE: case Scanner.LENGTH:
            // Numeric tokens carrying a unit.
            term.unit = ParseUtil.lexemeToUnit(lexeme);
            // Fall through

        case Scanner.NUMBER: // number
            // For "-2em" the sign is '-', the unit comes from the lexeme, lexemeToNumber yields 2,
            // and the stored value becomes -2.
            term.numericValue = ParseUtil.lexemeToNumber(lexeme);
            if (Double.isNaN(term.numericValue)) {
                reportError("invalid " + Scanner.tokenName(token));
                return -1;
            } else if (sign == '-') {
                // Negative times and frequencies are rejected; other numeric types accept a minus
                // sign.
                if (token == Scanner.TIME || token == Scanner.FREQ) {
                    reportError("negative " + Scanner.tokenName(token));
                    return -1;
                }

                term.numericValue = -term.numericValue;
            }

            break;

        case Scanner.URI: // uri
            term.stringValue = ParseUtil.lexemeToURI(lexeme); 
            break;

        case Scanner.HASH: // hash
            term.hexColor = ParseUtil.lexemeToHexColor(lexeme);
            if (term.hexColor == null) {
                reportError(Scanner.tokenName(token) + " is not a color");
                return -1;
            }
            break;

        case Scanner.IDENT: // ident
            term.stringValue = ParseUtil.lexemeToIdent(lexeme); 
            break;

        case Scanner.STRING: // string
            term.stringValue = ParseUtil.lexemeToString(lexeme); 
            break;

        case Scanner.QNAME: { // qualified name
            String[] names = ParseUtil.lexemeToCaseSensitiveQName(lexeme);
            term.prefix = names[0];
            term.stringValue = names[1];
            
            // prefix|* not allowed
            if ("*".equals(term.stringValue)) {
                reportError("\"" + lexeme + "\" not allowed here");                            
                return -1;
            }
            break;
        }
        case Scanner.UNICODERANGE: // unicode range
            term.unicodeRange = ParseUtil.lexemeToUnicodeRange(lexeme);
            if (term.unicodeRange == null) {
                reportError("invalid " + Scanner.tokenName(token));
                return -1;
            }
            break;

        default:
            // A consumed sign must be followed by a term, so this is an error rather than a 0
            // result.
            if (sign != -1) {
                reportError("expected term after " + Scanner.tokenName(sign) + 
                            ", found " + Scanner.tokenName(token));
                return -1;
            } else {
                return 0;
            }
        }

        // Shared by every successful case: moves past the term, or past the ')' of a function
        // term, and skips trailing whitespace.
        nextToken();
        skipSpace();

        return 1;
    }

    /**
     * Only checks the current token and reports a mismatch; it never consumes, so callers call
     * nextToken themselves after a match.
     */
    protected boolean matchToken(int token) {
        if (this.token != token) {
            reportError("expected " + Scanner.tokenName(token) +
                        ", found " + Scanner.tokenName(this.token));

            return false;
        } else {
            return true;
        }
    }

    protected boolean matchToken(int token1, int token2) {
        if (this.token != token1 && this.token != token2) {
            reportError("expected " + Scanner.tokenName(token1) + " or " +
                        Scanner.tokenName(token2) + ", found " +
                        Scanner.tokenName(this.token));

            return false;
        } else {
            return true;
        }
    }

    protected void reportError(String reason) {
        reportError(reason, null);
    }

    /**
     * The exception's reason is appended to the message, and the position comes from the current
     * scanner, so this needs an active source.
     */
    protected void reportError(String reason, Exception exception) {
        if (exception != null) {
            reason += ": " + ThrowableUtil.reason(exception);
        }
        
        handleError(getURL(), getLineNumber(), getColumnNumber(), reason);
    }

    /**
     * Like skipSpace but also drops CDO and CDC tokens; used only between top-level statements.
     */
    protected void skipSpaceBetweenBlocks() {
        while (true) {
            switch (token) {
            case Scanner.S: // white space
            case Scanner.CDO:
            case Scanner.CDC:
                nextToken();
                break;

            default:
                return;
            }
        }
    }

    protected void skipSpace() {
        while (token == Scanner.S) {
            nextToken();
        }
    }

    protected void skipStatement() {
        int depth = 0;

        while (true) {
            switch (token) {
            case Scanner.EOF:
                return;

            case ';':
                nextToken();
                if (depth <= 0) { 
                    skipSpace();
                    return ; 
                }
                break;

            case '{':
                ++depth;
                nextToken();
                break;

            case '}':
                --depth;
                nextToken();
                break;
                
            default:
                nextToken();
                break;
            }
        }
    }

    /**
     * Skips through the '}' that brings the depth to 0 or below and consumes it; a ';' never stops
     * it, and started at the '}' of an enclosing block it consumes that brace and returns.
     */
    protected void skipBlock() {
        int depth = 0;

        while (true) {
            switch (token) {
            case Scanner.EOF:
                return;

            case '{':
                ++depth;
                nextToken();
                break;

            case '}':
                --depth;
                nextToken();
                if (depth <= 0) { 
                    skipSpace();
                    return ; 
                }
                break;

            default:
                nextToken();
                break;
            }
        }
    }

    /**
     * Skips to the end of a declaration without consuming it: stops before a ';' or '}' at depth
     * 0, skipping over any nested braces, or at EOF.
     */
    protected void skipToEndOfDecl() {
        int depth = 0;

        while (true) {
            switch (token) {
            case Scanner.EOF:
                return;

            case ';':
                if (depth <= 0) { return ; }
                nextToken();
                break;

            case '{':
                ++depth;
                nextToken();
                break;

            case '}':
                if (depth <= 0) { return ; }
                --depth;
                nextToken();
                break;

            default:
                nextToken();
                break;
            }
        }
    }

    /**
     * Each handle method below forwards to the handler; being protected, they can be overridden to
     * intercept events.
     */
    protected URL handleResolveURI(String uri, URL base) {
        return handler.resolveURI(uri, base);
    }
    
    /**
     * Returning false makes the parser skip the whole sheet, whether top-level or imported.
     */
    protected boolean handleBeginStyleSheet(URL url, String uri, String[] media) {
        return handler.beginStyleSheet(url, uri, media);
    }
    
    protected void handleEndStyleSheet(URL url, String uri, String[] media) {
        handler.endStyleSheet(url, uri, media);
    }

    protected boolean handleBeginMedia(String[] media) {
        return handler.beginMedia(media);
    }

    protected void handleEndMedia() {
        handler.endMedia();
    }

    protected boolean handleBeginPage(String name, String pseudoName) {
        return handler.beginPage(name, pseudoName);
    }

    protected void handleEndPage() {
        handler.endPage();
    }

    protected boolean handleBeginFontFace() {
        return handler.beginFontFace();
    }

    protected void handleEndFontFace() {
        handler.endFontFace();
    }

    protected void handleNamespace(String prefix, String namespaceURI) {
        handler.namespace(prefix, namespaceURI);
    }

    protected void handleScript(String name, String uri, String contents,
                                URL contentsURL, int contentsFirstLine,
                                int contentsFirstColumn) {
        handler.script(name, uri, contents, contentsURL, contentsFirstLine,
                       contentsFirstColumn);
    }

    protected void handleAtRule(String identifier, String queryParameters,
                                String unknown) {
        handler.atRule(identifier, queryParameters, unknown);
    }

    protected void handleBeginRule() {
        handler.beginRule();
    }

    protected void handleEndRule() {
        handler.endRule();
    }

    protected void handleBeginSelectors() {
        handler.beginSelectors();
    }

    protected void handleSelector(SelectorComponent[] components) {
        handler.selector(components);
    }

    protected void handleEndSelectors() {
        handler.endSelectors();
    }

    protected void handleBeginProperties() {
        handler.beginProperties();
    }

    protected void handleProperty(String name, ValueComponent[] expr, boolean important) {
        handler.property(name, expr, important);
    }

    protected void handleEndProperties() {
        handler.endProperties();
    }

    protected void handleError(URL url, int lineno, int columnno, String reason) {
        handler.error(url, lineno, columnno, reason);
    }
}
