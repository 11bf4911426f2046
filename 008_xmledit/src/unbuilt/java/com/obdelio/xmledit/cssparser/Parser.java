/*
 * Parses CSS text by recursive descent and reports what it finds as calls on a Handler: begin/end
 * pairs for style sheets, rules, selector lists, property blocks, media, pages and font faces,
 * plus single calls for selectors, properties, namespaces, scripts, other at-rules and errors.
 * Every parse entry point funnels into the char-array overload, which pushes a Source wrapping a
 * Scanner and reads one lookahead token into the token field. Each production inspects that token
 * and calls nextToken to consume it. An @import is handled by pushing a new Source for the loaded
 * sheet, running stylesheet on it and popping back, so scanner, url, media and token describe the
 * innermost source. Malformed input is reported through handler.error and then skipped up to the
 * end of the statement, block or declaration, so parsing carries on.
 */
package com.obdelio.xmledit.cssparser;

import com.obdelio.xmledit.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Stack;

// Minimal, tolerant, CSS2 parser.

public class Parser
{
    /**
     * Saved state of one input being parsed: its scanner, its URL, the media it applies to, and
     * the lookahead token that was current when another source was pushed over it, so popSource
     * can resume exactly where it left off.
     */
    private static class Source {
        public Scanner scanner;
        public URL url;
        public String[] media;
        /**
         * Written by pushSource only when another source is pushed on top; zero until then.
         */
        public int token;

        public Source(Scanner scanner, URL url, String[] media) {
            this.scanner = scanner;
            this.url = url;
            this.media = media;
            this.token = 0;
        }
    }

    private Handler handler;
    /**
     * Stack of Source objects; its top is mirrored by the scanner, url, media and token fields
     * below.
     */
    private Stack sources = new Stack();

    /**
     * These fields copy the top Source so productions can use them without peeking at the stack;
     * pushSource and popSource keep them in step.
     */
    private Scanner scanner;
    private URL url;
    private String[] media;
    /**
     * Negative values are Scanner token codes (the switch cases below label several, such as -1
     * for EOF); single-character tokens such as ';' or '{' are compared directly as their char
     * code.
     */
    private int token; // lookahead token.

    public Parser() {
    }

    // Handler.
    // ---------------------------------------------------------------------

    public void setHandler(Handler handler) {
        // Must be set before parsing, since parse calls handler.beginStyleSheet before anything
        // else and every production reports to it.
        this.handler = handler;
    }

    public Handler getHandler() {
        return handler;
    }

    // Entry point.
    // ---------------------------------------------------------------------

    public void parse(File file)
	throws MalformedURLException, IOException {
        // A null media list is replaced by an empty array in the char-array overload.
        parse(file, null);
    }

    public void parse(File file, String[] media)
	throws MalformedURLException, IOException {
        // Converting the file to a URL gives relative @import URIs a base to resolve against.
        URL url = FileUtil.fileToURL(file);
        parse(url, media);
    }

    public void parse(URL url)
	throws IOException {
        parse(url, null);
    }

    public void parse(URL url, String[] media)
	throws IOException {
        // The whole resource is read into a String before parsing starts; an IOException from
        // loading reaches the caller and no handler call is made.
        String content = ParseUtil.loadSource(url);
        parse(content, url, media);
    }

    public void parse(InputStream in, String encoding, URL url, String[] media)
	throws IOException {
        // The stream is decoded with the given encoding; url serves only as the base for imports
        // and as the location in error reports, and may be null.
        String content = ParseUtil.loadSource(in, encoding);
        parse(content, url, media);
    }

    public void parse(String content) {
        // With no URL, relative @import URIs must be resolved by the handler, because new
        // URL(null, uri) accepts only an absolute URI.
        parse(content, null, null);
    }

    public void parse(String content, URL url, String[] media) {
        char[] chars = content.toCharArray();
        parse(chars, 0, content.length(), url, media);
    }

    public void parse(char[] content, int offset, int count,
                      URL url, String[] media) {
        // Normalizing here means beginStyleSheet, endStyleSheet and the pushed Source never
        // receive a null media array for the top-level sheet.
        if (media == null) {
            media = new String[0];
        }

        try {
            // When the handler returns false the whole sheet is skipped, nothing is pushed, and
            // endStyleSheet is not called.
            if (handler.beginStyleSheet(url, null, media)) {
                pushSource(content, offset, count, url, media);

                // Primes the lookahead; every production assumes token already holds the first
                // unconsumed token.
                nextToken();
                stylesheet();

                handler.endStyleSheet(url, null, media);
            }
        } catch (Throwable t) {
            // Unwinds every Source, including those pushed by nested imports that the exception
            // interrupted, so the parser holds no stale state; the original Throwable is then
            // rethrown.
            while (scanner != null) {
                popSource();
            }

            throw t;
        }

        // On normal completion import_ has already popped the sources it pushed, so this pops the
        // top-level source and leaves scanner, url and media null.
        while (scanner != null) {
            popSource();
        }
    }

    // Utility.
    // ---------------------------------------------------------------------

    private void nextToken() {
        // Consumes the current token and reads the next one from the innermost source's scanner.
        token = scanner.getNextToken();
    }

    private void pushSource(String content, URL url, String[] media) {
        char[] chars = content.toCharArray();
        pushSource(chars, 0, content.length(), url, media);
    }

    private void pushSource(char[] content, int offset, int count,
                            URL url, String[] media) {
        // Saves the outer source's lookahead before switching; for an import this is the first
        // non-space token after the import's ';', which popSource restores.
        if (sources.empty() == false) {
            Source source = (Source) sources.peek();
            source.token = this.token;
        }

        Source source = 
            new Source(new Scanner(content, offset, count), url, media);
        sources.push(source);

        this.scanner = source.scanner;
        this.url = source.url;
        this.media = source.media;
        // Zero means no token has been read yet from the new source, so the caller must call
        // nextToken before any production runs.
        this.token = 0;
    }

    private void popSource() {
        // Popping an empty stack does nothing, and popping the last source nulls scanner, which is
        // what ends the cleanup loops in parse.
        if (sources.empty() == false) {
            sources.pop();
            if (sources.empty()) {
                this.scanner = null;
                this.url = null;
                this.media = null;
                this.token = 0;
            } else {
                // Restores the enclosing source together with the lookahead token pushSource
                // saved, so parsing resumes right after the @import statement.
                Source source = (Source) sources.peek();
                this.scanner = source.scanner;
                this.url = source.url;
                this.media = source.media;
                this.token = source.token;
            }
        }
    }

    public URL getURL() {
        return url; // can be null.
    }

    public String[] getMedia() {
        return media; // can be null or empty.
    }

    public int getLineNumber() {
        // Only valid while a source is active, because scanner is null otherwise; positions come
        // from the innermost scanner, so they refer to an imported sheet while it is being parsed.
        return scanner.getLineNumber();
    }

    public int getColumnNumber() {
        return scanner.getColumnNumber();
    }

    // Productions.
    // ---------------------------------------------------------------------

    // stylesheet : [ CHARSET_SYM STRING ';' ]?
    //              [S|CDO|CDC]* [ import ]* [ namespace ]*
    //              [ [ ruleset | media | page | font_face ] [S|CDO|CDC]* ]*
    // ;
    private void stylesheet() {
        // A leading charset rule is skipped as a whole statement and never reaches the handler.
        if (token == -14) { // CHARSET_SYM
            skipStatement();
        }

        skipSpaceBetweenBlocks();

        // Imports and namespaces are collected only in this leading run; an import after the first
        // rule is not listed in the switch below and is handed to ruleset like any other unlisted
        // token.
        for (;;) {
            if (token == -10) { // IMPORT_SYM
                import_();
                skipSpaceBetweenBlocks();
            } else if (token == -29) { // NAMESPACE_SYM
                namespace();
                skipSpaceBetweenBlocks();
            } else {
                break;
            }
        }

        // Each statement is dispatched on its first token; any unlisted token, including stray
        // punctuation, goes to ruleset, whose error recovery consumes tokens up to a closing brace
        // or EOF, so the loop keeps moving.
        for (;;) {
	    switch (token) {
	    default:
		ruleset();
		break;
	    case -30: // SCRIPT_SYM
		script();
		break;
	    case -12: // MEDIA_SYM
		media();
		break;
	    case -11: // PAGE_SYM
		page();
		break;
	    case -13: // FONT_FACE_SYM
		font_face();
		break;
	    case -29: // NAMESPACE_SYM
		namespace();
		break;
	    case -15: // ATKEYWORD
		atRule();
		break;
	    case -1: // EOF
		return;
	    }
        
	    // Drops whitespace and the CDO/CDC markers that may appear between top-level statements.
	    skipSpaceBetweenBlocks();
	}
    }

    // Preconditions:
    // - token == IMPORT_SYM
    // 
    // import : IMPORT_SYM S* [STRING|URI] S* media_list? ';' S*
    // ;
    private void import_() {
        // Reads the target, an optional media list and ';', resolves the URI, then parses the
        // imported sheet on a pushed source between beginStyleSheet and endStyleSheet calls.
        nextToken(); // skip IMPORT_SYM
        skipSpace();

        String uri;
        if (token == -26) { // URI
            uri = ParseUtil.lexemeToURI(scanner.getLexeme());
        } else if (token == -7) { // STRING
            uri = ParseUtil.lexemeToString(scanner.getLexeme());
        } else {
            reportError("expected " + 
                        Scanner.tokenName(-7) + " or " +
                        Scanner.tokenName(-26) + ", found " + 
                        Scanner.tokenName(token));
            skipStatement();
            return;
        }
        // A URI that is empty or only whitespace is rejected before any resolution is attempted.
        if (uri.trim().length() == 0) {
            reportError("empty import specification");
            skipStatement();
            return;
        }

        nextToken(); // skip STRING URI
        skipSpace();

        // An empty array comes back when no media are listed, and it is passed to the handler
        // unchanged.
        String[] imported_media = mediaList();

        if (!matchToken(';')) {
            skipStatement();
            return;
        }

        nextToken(); // skip ;
        skipSpace();

        // The handler gets the first chance to resolve the URI against the importing sheet's URL;
        // a null answer falls back to java.net.URL relative resolution.
        URL url = handler.resolveURI(uri, this.url);
        if (url == null) {
            try {
                // With this.url null only an absolute URI succeeds; a MalformedURLException leaves
                // url null, which is reported just below.
                url = new URL(this.url, uri);
            } catch (MalformedURLException mex) {
                // NOP
            }
        }

        if (url == null) {
            reportError("cannot convert \"" + uri + "\" to an URL");
            return;
        }

        // The importing sheet's URL and the raw uri string are passed, not the resolved URL; a
        // false return skips loading and parsing the imported sheet.
        if (handler.beginStyleSheet(this.url, uri, imported_media)) {
            String content;
            try {
                content = ParseUtil.loadSource(url);
            } catch (IOException ex) {
                // endStyleSheet is still called so that an accepted beginStyleSheet is matched by
                // an end call even when loading fails.
                reportError("cannot load " + url.toExternalForm(), ex);
                handler.endStyleSheet(this.url, uri, imported_media);
                return;
            }

            // The import's ';' and following spaces are already consumed, so the lookahead saved
            // by pushSource is the next statement's first token.
            pushSource(content, url, imported_media);
            nextToken();

            // Runs the full stylesheet production, so the imported sheet may contain its own
            // imports, each nesting one more source on the stack.
            stylesheet();

            // Must come before endStyleSheet so that this.url once again names the importing sheet
            // when it is passed.
            popSource();

            handler.endStyleSheet(this.url, uri, imported_media);
        }
    }

    // media_list : IDENT [',' IDENT]*
    // ;
    private String[] mediaList() {
        // Collects comma-separated identifiers and stops at the first token that is not an IDENT:
        // 'screen, print {' yields two entries with '{' left as lookahead, and a trailing comma as
        // in 'screen, {' simply ends the list.
        ArrayList list = new ArrayList();

        while (token == -8) { // IDENT
            list.add(ParseUtil.lexemeToIdent(scanner.getLexeme()));

            nextToken(); // skip IDENT
            skipSpace();

            if (token != ',') {
                break;
            }

            nextToken(); // skip ,
            skipSpace();
        }

        String[] array = new String[list.size()];
        list.toArray(array);
        return array;
    }

    // Preconditions:
    // - token == MEDIA_SYM
    //
    // media : MEDIA_SYM S* media_list '{' S* ruleset* '}' S*
    // ;
    private void media() {
        // The media names are read before the brace; the rules inside are reported between
        // beginMedia and endMedia.
        nextToken(); // skip MEDIA_SYM
        skipSpace();

        String[] media = mediaList();

        // The '{' check comes before the empty-list check, so a missing brace is reported first;
        // both paths discard the whole block.
        if (!matchToken('{')) {
            skipBlock();
            return;
        }

        if (media.length == 0) {
            reportError("no media specified");
            skipBlock();
            return;
        }

        // A false return from the handler discards the enclosed rules unparsed, and no endMedia
        // call follows.
        if (!handler.beginMedia(media)) {
            skipBlock();
            return;
        }

        nextToken(); // skip {
        skipSpace();

        // Unlike the top-level loop, an import or a nested media rule has no case here and falls
        // to ruleset through the default branch.
        for (;;) {
	    switch (token) {
	    case -30: // SCRIPT_SYM
		script();
		break;
	    case -11: // PAGE_SYM
		page();
		break;
	    case -13: // FONT_FACE_SYM
		font_face();
		break;
	    case -1: // EOF
	    // endMedia is called on EOF as well, keeping the handler's begin/end calls paired;
	    // matchToken then reports the missing '}'.
	    case '}':
		handler.endMedia();

                if (!matchToken('}')) {
                    skipBlock();
                    return;
                }

		nextToken(); // skip }
		skipSpace();
		return;
	    default:
		if (token == -29) { // NAMESPACE_SYM
		    namespace();
		} else if (token == -15) { // ATKEYWORD
		    atRule();
		} else {
		    ruleset();
		}
		break;
	    }
	}
    }

    // Preconditions:
    // - token == PAGE_SYM
    //
    // page : PAGE_SYM S*
    //        [ ':'? IDENT ] S* [ ':' IDENT ] S*
    //        '{' S*
    //        [ declaration | page_content ]?
    //        [ ';' S* [ declaration | page_content ]? ]*
    //        '}' S*
    // ;
    //
    private void page() {
        // Reads an optional page name and ':name' pseudo name, then the declarations inside
        // braces, reported between beginPage and endPage.
        nextToken(); // skip PAGE_SYM
        skipSpace();

        String identifier = null;
        String pseudo = null;
        if (token == -8) { // IDENT
            identifier = ParseUtil.lexemeToIdent(scanner.getLexeme());
            // No whitespace is skipped before the colon, so 'first:left' gives both names while
            // 'first :left' leaves a space as lookahead and then fails the '{' check.
            nextToken(); // skip IDENT
        }

        if (token == ':') {
            nextToken(); // skip :
            // Any failure here falls back to skipBlock, which discards up to and including the '}'
            // closing the page body.
            if (!matchToken(-8)) {
                skipBlock();
                return;
            }
            pseudo = ParseUtil.lexemeToIdent(scanner.getLexeme());
            nextToken(); // skip IDENT
        }

        skipSpace();

        if (!matchToken('{')) {
            skipBlock();
            return;
        }

        // beginPage receives null for whichever of the name and the pseudo name is absent.
        if (!handler.beginPage(identifier, pseudo)) {
            skipBlock();
            return;
        }

        nextToken(); // skip {
        skipSpace();

        declarations();

        // endPage is called before the '}' check, so the handler sees a balanced pair even when
        // the body ends at EOF.
        handler.endPage();

        if (!matchToken('}')) {
            skipBlock();
            return;
        }

        nextToken(); // skip }
        skipSpace();
    }

    /**
     * Loops until '}' or EOF, neither of which it consumes; empty declarations between semicolons
     * are skipped, and each declaration leaves its ';' or '}' terminator here for this loop to
     * handle.
     */
    private void declarations() {
        for (;;) {
	    switch (token) {
	    case ';':
		nextToken(); // skip ;
		skipSpace();
		break;
	    case '}':
	    case -1: // EOF
		return;
	    default:
		declaration();
		break;
	    }
	}
    }

    // Preconditions:
    // - token == FONT_FACE_SYM
    //
    // in_font_face : FONT_FACE_SYM S* 
    //                '{' S* declaration [ ';' S* declaration ]* '}' S*
    // ;
    private void font_face() {
        // Same structure as page without the names: a braced list of declarations reported between
        // beginFontFace and endFontFace.
        nextToken(); // skip FONT_FACE_SYM
        skipSpace();

        if (!matchToken('{')) {
            skipBlock();
            return;
        }

        if (!handler.beginFontFace()) {
            skipBlock();
            return;
        }

        nextToken(); // skip {
        skipSpace();

        declarations();

        // As in page, endFontFace precedes the '}' check so the begin/end calls stay paired.
        handler.endFontFace();

        if (!matchToken('}')) {
            skipBlock();
            return;
        }

        nextToken(); // skip }
        skipSpace();
    }

    // Preconditions:
    // - token == NAMESPACE_SYM
    //
    // namespace : NAMESPACE_SYM S* [namespace_prefix]? [STRING|URI] S* ';' S*
    // ;
    // 
    // namespace_prefix : IDENT
    // ;
    private void namespace() {
        // Reads an optional prefix, kept case-sensitive, and a STRING or URI, then requires ';'.
        nextToken(); // skip NAMESPACE
        skipSpace();

        String prefix = null;
        if (token == -8) { // IDENT
            prefix = ParseUtil.lexemeToCaseSensitiveIdent(scanner.getLexeme());

            nextToken(); // skip IDENT
            skipSpace();
        }

        String uri;
       
        switch (token) {
        case -7: // STRING
            uri = ParseUtil.lexemeToString(scanner.getLexeme());
            break;
        case -26: // URI
            uri = ParseUtil.lexemeToURI(scanner.getLexeme());
            break;
	default:
	    reportError(
		"expected " + Scanner.tokenName(-7) + 
		" or " + Scanner.tokenName(-26) + 
		", found " + Scanner.tokenName(token));
            skipStatement();
            return;
	}

	nextToken(); // skip STRING URI
        skipSpace();

        if (!matchToken(';')) {
            skipStatement();
            return;
        }

        nextToken(); // skip ;
        skipSpace();

        // Reached only after the ';' is consumed, so a malformed statement never produces a
        // namespace call.
        handler.namespace(prefix, uri);
    }

    // Note: the grammar doesn't cover <![CDATA[
    //
    // Preconditions:
    // - token == SCRIPT_SYM
    //
    // script : SCRIPT_SYM [STRING]? [
    //            ';' 
    //            | BLOCK 
    //            | [STRING | URI] ';'
    //          ]
    // ;
    private void script() {  
        // Reads an optional type string and then either ';', an inline braced block, or a source
        // STRING or URI, and passes the results to handler.script.
        nextToken(); // skip SCRIPT_SYM
        skipSpace();

        String type = null;
        if (token == -7) { // STRING
            type = ParseUtil.lexemeToString(scanner.getLexeme());
            nextToken(); // skip STRING
            skipSpace();
        }

        boolean error = false;
        String src = null;
        String contents = null;
        URL url = null;
        int line = -1;
        int column = -1;
        
        switch (token) {
	case ';':
	    // NOP
	    break;
	case '{':
	    // The URL and position are captured at the '{' before the scanner skips the block, so they
	    // mark where the inline contents begin.
	    url = getURL();
	    line = getLineNumber();
	    column = getColumnNumber();

	    // scanner.skipBlock moves past the braced block as one step and contents is then read from
	    // the scanner's current lexeme; a false return is treated as an error.
	    if (scanner.skipBlock()) {
		contents = scanner.getLexeme();
	    } else {
		error = true;
	    }
	    break;
	case -7: // STRING
	    src = ParseUtil.lexemeToString(scanner.getLexeme());
	    nextToken(); // skip STRING
	    skipSpace();
	    break;
	case -26: // URI
	    src = ParseUtil.lexemeToURI(scanner.getLexeme());
            nextToken(); // skip URI
            skipSpace();
	    break;
	default:
	    error = true;
	    break;
        }

        if (error) {
	    reportError("expected " + Scanner.tokenName(';') + ", " + 
			Scanner.tokenName('{') + ", " + 
			Scanner.tokenName(-7) + " or " + 
			Scanner.tokenName(-26) + ", found " + 
			Scanner.tokenName(token));
	    skipStatement();
	    return;
	}

        // Only the inline-block form may omit the ';'; the other forms must end with it, and a
        // statement with neither type nor source is reported and dropped without a handler call.
        if (contents == null) {
            if (!matchToken(';')) {
                skipStatement();
                return;
            }

	    if (type == null && src == null) {
                reportError("useless " + 
			    Scanner.tokenName(-30));
		nextToken(); // skip ;
		skipSpace();
		return;
	    }
        } else {
            // Consumes the block; the shared nextToken below then consumes the token after it.
            nextToken(); // skip BLOCK
            skipSpace();
        }

        // The ';' comming after BLOCK is not erroneus but becomes useless. 
        nextToken(); // skip ;
        skipSpace();
         
        // url, line and column stay null and -1 unless the inline-block form set them.
        handler.script(type, src, contents, url, line, column);
    }

    // any : token - ( '{' | '(' | '[' | ')' | ']' | '}' | ';' | '!' | ':' )+
    //     | '{' any? '}'
    //     | '[' any? ']'
    //     | '(' any? ')'
    //     | ';' 
    //     | '!'
    //     | ':' 
    // ;
    // atkeyword : '@' IDENT S* any* ';' S*
    //           | ATKEYWORD S* any* '{' any* '}' S*
    // ;    
    private void atRule() {    
        // The first character of the ATKEYWORD lexeme, the '@' in the grammar above, is stripped
        // before the name is converted.
        String keyword = 
	    ParseUtil.lexemeToIdent(scanner.getLexeme().substring(1));
        nextToken(); // skip ATKEYWORD                                            

        skipSpace();

	String argument = null;
	if (token == -7) { // STRING
	    argument = ParseUtil.lexemeToString(scanner.getLexeme());
	    nextToken(); // skip STRING
	    skipSpace();
	}

        String block = null;
        boolean error = false;
        // Only ';' or a braced block may follow the optional string; anything else is reported and
        // the statement skipped.
        switch (token) {
	case ';':
	    // NOP
	    break;
	case '{':
	    if (scanner.skipBlock()) {
		block = scanner.getLexeme();
		nextToken(); // skip BLOCK
		skipSpace();
	    } else {
		error = true;
	    }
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

        // On the ';' path this consumes the ';'; on the block path it consumes the token following
        // the block.
        nextToken(); // skip ;
        skipSpace();

        handler.atRule(keyword, argument, block);
    }
 
    // ruleset : selector [ ',' S* selector ]*
    //           '{'S* declaration? [ ';' S* declaration? ]* '}' S*
    // ;
    // 
    // Forms the proverbial "skip noxious input" loop.
    private void ruleset() {
        // beginRule and beginSelectors open before any selector is parsed, and each exit path
        // closes them in order (endSelectors, then endRule) so the handler's calls stay nested.
        handler.beginRule();
        handler.beginSelectors();

        for (;;) {
	    if (!selector()) {
		skipBlock();
		handler.endSelectors();
		handler.endRule();
		return;
	    }

	    // selector returns true only with ',' or '{' as lookahead, so a comma loops for the next
	    // selector and '{' leaves the loop.
	    switch (token) {
	    default:
		continue;
	    case ',':
		nextToken(); // skip ,
		skipSpace();
		continue;
	    case -1: // EOF
	    case '{':
		break;
	    }

	    break;
	}

        handler.endSelectors();

        if (!matchToken('{')) {
            skipBlock();
            handler.endRule();
            return;
        }

        // Properties are reported between beginProperties and endProperties, and both are called
        // even when the body ends at EOF.
        handler.beginProperties();

        nextToken(); // skip {
        skipSpace();

        declarations();

        handler.endProperties();
        handler.endRule();

        // The rule's end calls have already been made, so a missing '}' only triggers recovery.
        if (!matchToken('}')) {
            skipBlock();
            return;
        }

        nextToken(); // skip }
        skipSpace();
    }

    // selector : simple_selector [combinator simple_selector]* 
    // ;
    private boolean selector() {
        // Builds one selector as a list of simple selectors: for 'ul > li.a' the first component
        // has combinator '\0' and the second '>'; a later component with '\0' was separated from
        // the previous one only by whitespace.
        ArrayList components = new ArrayList();

        SelectorComponent comp = new SelectorComponent();
        // The first component never has a combinator.
        comp.combinator = '\0'; // Not applicable. 

        switch (simple_selector(comp)) {
        case -1:
            return false;
        case 0:
            reportError("expected simple selector, found " +
                        Scanner.tokenName(token));
            return false;
        }

        components.add(comp);

        for (;;) {
            SelectorComponent comp2 = new SelectorComponent();

            switch (token) {
	    case '>':
	    case '+':
		comp2.combinator = (char) token;
		nextToken(); // skip combinator
		skipSpace();
		break;
	    default:
		comp2.combinator = '\0'; // NO combinator.
		break;
            }
            
            switch (simple_selector(comp2)) {
            case -1:
                return false;
            case 0:
                // A combinator with nothing after it, as in 'a > {', is an error; otherwise the
                // selector is complete.
                if (comp2.combinator != '\0') {
                    reportError("expected simple selector " +
                                "after " + Scanner.tokenName(comp2.combinator) +
                                ", found " + Scanner.tokenName(token));
                    return false;
                }

                // Requires ',' or '{' so that leftover tokens are reported; the lookahead is left
                // for ruleset to act on.
                if (!matchToken(',', '{')) {
                    return false;
                }

                SelectorComponent[] compArray = 
                    new SelectorComponent[components.size()];
                components.toArray(compArray);

                // Emitted only for a fully parsed selector; a failed selector produces no selector
                // call.
                handler.selector(compArray);

                return true;
            }

            components.add(comp2);
        }
    }
    
    // simple_selector : element_name [id_attrib|class_attrib|named_attrib]*
    //                   [':' ':'? IDENT | FUNCTION S* expr ')' ]?
    // ;
    //
    // Returns -1 for error, 0 if no simple selector starts here, 1 otherwise.
    private int simple_selector(SelectorComponent component) {
        // Fills component with an optional element name ('*', IDENT or QNAME), then any number of
        // #id, .class, [attr] and :pseudo parts in any order, stopping at the first other token.
        component.elementPrefix = null;

        switch (token) {
	case -8: // IDENT
	    component.elementName = ParseUtil.lexemeToCaseSensitiveIdent(
		scanner.getLexeme());
	    nextToken(); // skip IDENT
	    break;
	case '*':
	    component.elementName = "*";
	    nextToken(); // skip *
	    break;
	case -31: // QNAME
	    {
		String[] qname = 
		    ParseUtil.lexemeToCaseSensitiveQName(scanner.getLexeme());
		// The QNAME lexeme is split into prefix and local name, both kept case-sensitive.
		component.elementPrefix = qname[0];
		component.elementName = qname[1];

		nextToken(); // skip QNAME
	    }
	    break;
	default:
	    break; 
	}
        
        ArrayList attributeSelectors = new ArrayList();
        ArrayList fuzzySelectors = new ArrayList();

        // No whitespace is skipped between parts, so 'a.b' forms one component while in 'a .b' the
        // space ends the first component and '.b' starts another.
        for (;;) {
	    switch (token) {
	    case -9: // HASH
		{
                    AttributeSelector selector = idAttrib();
                    if (selector == null) {
                        return -1;
                    }

                    attributeSelectors.add(selector);
		}
		break;
	    case '.':
		{
                    AttributeSelector selector = classAttrib();
                    if (selector == null) {
                        return -1;
                    }

                    attributeSelectors.add(selector);
		}
		break;
	    case ':':
		{
                    ValueComponent fuzzySelector = pseudo();
                    if (fuzzySelector == null) {
                        return -1;
                    }

                    fuzzySelectors.add(fuzzySelector);
		}
		break;
	    case '[':
		{
                    AttributeSelector selector = namedAttrib();
                    if (selector == null) {
                        return -1;
                    }

                    attributeSelectors.add(selector);
		}
		break;
	    default:
                // Consuming trailing whitespace here lets selector see a following combinator or
                // the next simple selector directly.
                skipSpace();

                // Nothing was read, for instance because the lookahead is '{', so 0 tells selector
                // that no simple selector starts here.
                if (component.elementName == null &&
                    attributeSelectors.size() == 0 &&
                    fuzzySelectors.size() == 0) {
                    return 0;
                }

                // A component made only of attribute or pseudo parts, such as '.a', gets the
                // element name '*'.
                if (component.elementName == null) {
                    component.elementName = "*";
                }

                component.attributeSelectors = 
                    new AttributeSelector[attributeSelectors.size()];
                attributeSelectors.toArray(component.attributeSelectors);

                component.pseudos = 
                    new ValueComponent[fuzzySelectors.size()];
                fuzzySelectors.toArray(component.pseudos);

                return 1;
            }
        }
    }

    // Precondition:
    // - token == HASH
    //
    // id_attrib : '#' IDENT
    // ;
    private AttributeSelector idAttrib() {
        // Stored with matcher "#" and the HASH lexeme minus its first character, with case kept.
        AttributeSelector attributeSelector = new AttributeSelector();
        attributeSelector.matcher = "#";
        attributeSelector.value = 
            ParseUtil.lexemeToCaseSensitiveIdent(scanner.getLexeme().substring(1));

        nextToken(); // skip HASH_IDENT
        return attributeSelector;
    }

    // Precondition:
    // - token == '.'
    //
    // class_attrib : '.' IDENT
    // ;
    private AttributeSelector classAttrib() {
        nextToken(); // skip .

        // A '.' not directly followed by an identifier, as in '. a', fails the whole selector.
        if (!matchToken(-8)) {
            return null;
        }

        AttributeSelector attributeSelector = new AttributeSelector();
        attributeSelector.matcher = ".";
        attributeSelector.value = 
            ParseUtil.lexemeToCaseSensitiveIdent(scanner.getLexeme());

        nextToken(); // skip IDENT
        return attributeSelector;
    }

    // Precondition:
    // - token == '['
    //
    // named_attrib : '[' S* [ IDENT | QNAME ] S* 
    //                [ [ '=' 
    //                    | INCLUDES 
    //                    | DASHMATCH 
    //                    | BEGINS_WITH 
    //                    | ENDS_WITH 
    //                    | HAS 
    //                  ]
    //                  S* [IDENT | STRING] S*
    //                ]?
    //                ']'
    // ;
    private AttributeSelector namedAttrib() {
        // Parses '[name]' or '[name op value]' into an AttributeSelector; the name may carry a
        // prefix from a QNAME, and matcher stays unset when no operator follows.
        nextToken(); // skip [
        skipSpace();

        AttributeSelector attributeSelector = new AttributeSelector();
        switch (token) {
        case -8: // IDENT
            attributeSelector.prefix = null;
            attributeSelector.name = 
                ParseUtil.lexemeToCaseSensitiveIdent(scanner.getLexeme());
             break;
        case -31: // QNAME
	    {
		String qname = scanner.getLexeme();
		String[] prefixAndName = 
		    ParseUtil.lexemeToCaseSensitiveQName(qname);
		attributeSelector.prefix = prefixAndName[0];
		attributeSelector.name = prefixAndName[1];

		// A QNAME whose local name is '*' is rejected here.
		if ("*".equals(attributeSelector.name)) {
		    reportError("\"" + qname + "\" not allowed here");
		    return null;
		}
	    }
	    break;
	default:
	    reportError("expected " + Scanner.tokenName(-31) + 
			" or " + Scanner.tokenName(-8) + 
			", found " + Scanner.tokenName(token));
	    return null;
	}
 
        nextToken(); // skip IDENT|QNAME
        skipSpace();

        boolean hasMatcher = true;
 
        // Maps the operator token to its matcher string; any other token means a presence-only
        // test such as '[title]', which goes straight to the ']' check.
        switch (token) {
	case '=':
	    attributeSelector.matcher = "=";
	    break;
	case -5:
	    attributeSelector.matcher = "~=";
	    break;
	case -6:
	    attributeSelector.matcher = "|=";
	    break;
	case -32:
	    attributeSelector.matcher = "^=";
	    break;
	case -33:
	    attributeSelector.matcher = "$=";
	    break;
	case -34:
	    attributeSelector.matcher = "*=";
	    break;
	default:
	    hasMatcher = false;
	    break;
        }
 
        if (hasMatcher) {
            nextToken(); // skip matcher
            skipSpace();

            // The value must be an identifier, kept case-sensitive, or a quoted string; '[a=]'
            // fails here because ']' is neither.
            if (!matchToken(-8, -7)) {
                return null;
            }

            if (token == -8) { // IDENT
                attributeSelector.value = 
                    ParseUtil.lexemeToCaseSensitiveIdent(scanner.getLexeme());
            } else {
                attributeSelector.value =
                    ParseUtil.lexemeToString(scanner.getLexeme());
            }

            nextToken(); // skip IDENT|STRING
            skipSpace();
        }
 
        if (!matchToken(']')) {
            return null;
        }

        nextToken(); // skip ]
        // Whitespace after ']' is not skipped, so simple_selector sees it and ends the component
        // there.
        return attributeSelector;
    }

    // Precondition:
    // - token == ':'
    //
    private ValueComponent pseudo() {
        // Parses ':name', '::name' or ':f(args)' into a ValueComponent; one or two colons give the
        // same result.
        ValueComponent valueComponent = new ValueComponent();

        nextToken(); // skip :

        if (token == ':') {
            nextToken(); // skip :
        }

        // No whitespace is allowed after the colons, so ': hover' fails here.
        if (!matchToken(-8, -27)) {
            return null;
        }

        // The IDENT or FUNCTION token code is stored as type so consumers can tell a plain name
        // from a function call.
        valueComponent.type = token;

        String lexeme = scanner.getLexeme();
        if (token == -8) { // IDENT
            valueComponent.stringValue = ParseUtil.lexemeToIdent(lexeme);
            nextToken(); // skip IDENT
        } else {
            nextToken(); // skip FUNCTION_IDENT
            skipSpace();

            // An empty argument list such as ':f()' stores a zero-length array rather than leaving
            // the field null.
            if (token != ')') {
                valueComponent.functionArguments = expr();
                if (valueComponent.functionArguments == null) {
                    return null;
                }
                
                if (token != ')') {
                    reportError("expected " + 
                                Scanner.tokenName(')') + ", found " + 
                                Scanner.tokenName(token));
                    return null;
                }
            } else {
                valueComponent.functionArguments = new ValueComponent[] {};
            }
            
            // The name comes from the FUNCTION lexeme saved before the arguments were read,
            // because the scanner's lexeme has moved on by now.
            valueComponent.functionName = ParseUtil.lexemeToFunction(lexeme);

            nextToken(); // skip )
        }

        return valueComponent;
    }

    // declaration : property ':' S* expr [PRIO]? 
    // ;
    private void declaration() {
        // Parses 'property: expr' with an optional priority token and emits handler.property; on
        // any error it skips to the ';' or '}' ending the declaration and emits nothing.
        if (!matchToken(-8)) {
            skipToEndOfDecl();
            return;
        }

        // Property names go through lexemeToIdent rather than the case-sensitive conversion used
        // for selector names.
        String property = ParseUtil.lexemeToIdent(scanner.getLexeme());

        nextToken(); // skip IDENT
        skipSpace();

        if (!matchToken(':')) {
            skipToEndOfDecl();
            return;
        }

        nextToken(); // skip :
        skipSpace();

        ValueComponent[] expr = expr();
        if (expr == null) {
            skipToEndOfDecl();
            return;
        }

        boolean important = false;
        if (token == -16) { // PRIO
            important = true;
            nextToken();
            skipSpace();
        }

        // The terminator is checked but left as lookahead for declarations() to consume or stop
        // on.
        if (!matchToken(';', '}')) {
            skipToEndOfDecl();
            return;
        }
        
        handler.property(property, expr, important);
    }

    // expr : term [ operator? term ]*
    // ;
    private ValueComponent[] expr() {
        // Collects terms joined by '/', ',' or nothing: 'bold 12px/1.5 serif' gives four
        // components whose operators are '\0', '\0', '/' and '\0'.
        ArrayList components = new ArrayList();

        ValueComponent component = new ValueComponent();
        component.operator = '\0'; // NO operator.

        switch (term(component)) {
        case -1:
            return null;
        case 0:
            reportError("expected expression term, found " + 
                        Scanner.tokenName(token));
            return null;
        }

        components.add(component);

        for (;;) {
            ValueComponent component2 = new ValueComponent();

            switch (token) {
	    case '/':
	    case ',':
		component2.operator = (char) token;
		nextToken(); // skip operator
		skipSpace();
		break;
	    default:
		component2.operator = '\0'; // NO operator.
		break;
	    }

            switch (term(component2)) {
            case -1:
                return null;
            // A trailing operator, as in 'a,' before ';', is an error; otherwise the expression
            // ends at the first token that cannot start a term, which stays as lookahead.
            case 0:
                if (component2.operator != '\0') {
                    reportError("expected expression term " +
                                "after " + 
                                Scanner.tokenName(component2.operator) +
                                ", found " + 
                                Scanner.tokenName(token));
                    return null;
                }

                ValueComponent[] compArray = 
                    new ValueComponent[components.size()];
                components.toArray(compArray);
                return compArray;
            }

            components.add(component2);
        }
    }

    // Returns:
    // -1 for error, 
    //  0 if the next token does not start a term,
    //  1 if no_error && start_of_term.
    //
    // term : [ '+' | '-' ]?
    //        [NUMBER|LENGTH|EM_LENGTH|EX_LENGTH|PX_LENGTH|PERCENTAGE|FREQ|TIME]
    //        | STRING S* | IDENT S* | URI S* | hexcolor 
    //        | FUNCTION S* expr ')' S*
    //        | UNICODERANGE S*
    // ;   
    private int term(ValueComponent component) {
        // op stays -1 without a sign; otherwise it holds '+' or '-'.
        int op = -1;

        switch (token) {
	case '+':
	case '-':
	    op = token;
	    // The sign must touch the term because no whitespace is skipped after it, so '- 5' reaches
	    // the default case and is reported.
	    nextToken(); // skip sign
	    break;
	default:
	    break;
        }
        
        // Set before the switch so each case starts from the raw token code; the -18 and -17 cases
        // overwrite it.
        component.type = token;
        
        String lexeme = scanner.getLexeme();
        switch (token) {
	// These cases fall through: unit-bearing codes set the unit, then every numeric code, -25
	// included, reaches the number conversion.
	case -18:
	case -17:
            // Reported with the type of token -19.
            component.type = -19;
	case -24:
	case -23:
	case -22:
	case -21:
	case -20:
	case -19:
            component.unit = ParseUtil.lexemeToUnit(lexeme);
        case -25:
            component.numericValue = ParseUtil.lexemeToNumber(lexeme);
            // A NaN result is treated as an invalid number and fails the term.
            if (Double.isNaN(component.numericValue)) {
                reportError("invalid " + Scanner.tokenName(token));
                return -1;
            }

            // token still holds the original code even where type was remapped; a '-' before -21
            // or -22 is rejected, and for the other numeric codes the parsed magnitude is negated.
            if (op == '-') {
                if (token == -21 ||
		    token == -22) {
                    reportError("negative " + Scanner.tokenName(token));
                    return -1;
                }

                component.numericValue = -component.numericValue;
            }
            break; 
	case -9: // HASH
            // A null result means the HASH text is not a color; inside a selector the same HASH
            // token is read as an id instead.
            component.hexColor = ParseUtil.lexemeToHexColor(lexeme);
            if (component.hexColor == null) {
                reportError(Scanner.tokenName(token) + " is not a color");
                return -1;
            }
            break;
	case -8: // IDENT
            component.stringValue = ParseUtil.lexemeToIdent(lexeme);
            break;
	case -31: // QNAME
	    {
		String[] qname = ParseUtil.lexemeToCaseSensitiveQName(lexeme);
		component.prefix = qname[0];
		component.stringValue = qname[1];

		if ("*".equals(component.stringValue)) {
		    reportError("\"" + lexeme + "\" not allowed here");
		    return -1;
		}
	    }
	    break;
	case -7: // STRING
            component.stringValue = ParseUtil.lexemeToString(lexeme);
            break;
	case -26: // URI
            component.stringValue = ParseUtil.lexemeToURI(lexeme);
            break;
	case -28: // UNICODERANGE
            component.unicodeRange = ParseUtil.lexemeToUnicodeRange(lexeme);
            if (component.unicodeRange == null) {
                reportError("invalid " + Scanner.tokenName(token));
                return -1;
            }
            break;
	case -27: // FUNCTION
            // The FUNCTION lexeme was saved in lexeme before this advance, so the function name is
            // still taken from it.
            nextToken(); // skip FUNCTION_IDENT
            skipSpace();

            component.functionName = ParseUtil.lexemeToFunction(lexeme);

            if (token == ')') {
		component.functionArguments = new ValueComponent[] {};
            } else {

		// For attr with a lone identifier argument, such as attr(Href), a one-element argument
		// array is built by hand instead of going through expr.
		if (component.functionName.equals("attr") && 
		    token == -8) {
		    // The argument of attr() is a case-sensitive name.

		    ValueComponent[] arg = new ValueComponent[1];
		    arg[0] = new ValueComponent();
		    arg[0].type = -8;
		    arg[0].stringValue = 
			ParseUtil.lexemeToCaseSensitiveIdent(scanner.getLexeme());

		    component.functionArguments = arg;
		    nextToken(); // skip IDENT
		    skipSpace();

		} else {
		    component.functionArguments = expr();
		    if (component.functionArguments == null) {
			return -1;
		    }
		}

		// The ')' stays as lookahead so the shared nextToken after the switch consumes it as the
		// end of the term.
		if (token != ')') {
                    reportError("expected " + 
				Scanner.tokenName(')') + ", found " + 
				Scanner.tokenName(token));
                    return -1;
                }
            }
            break;
	default:
	    // A sign followed by no valid term is an error; a plain non-term token returns 0 so expr
	    // can end the expression there.
	    if (op != -1) {
		reportError("expected term after " + 
			    Scanner.tokenName(op) + ", found " + 
			    Scanner.tokenName(token));
		return -1;
	    } else {
		return 0;
	    }
	}
        
        // Each successful case leaves the term's last token as lookahead; this consumes it and any
        // whitespace after it.
        nextToken(); // skip term
        skipSpace();
        
        return 1;
    }

    // Utility.
    // ---------------------------------------------------------------------

    // Preconditions:
    //
    // Token must have been read.
    //
    // Does not advance to the next token.
    private boolean matchToken(int expected) {
        // The mismatch is reported here, so callers only choose how to recover.
        if (token != expected) {
            reportError(
                "expected " + Scanner.tokenName(expected) + 
                ", found " + Scanner.tokenName(token));
            return false;
        }
            
        return true;
    }

    // Preconditions:
    //
    // Token must have been read.
    //
    // Does not advance to the next token.
    private boolean matchToken(int expected1, int expected2) {
        if (token != expected1 && token != expected2) {
            reportError(
                "expected " + Scanner.tokenName(expected1) + 
		" or " + Scanner.tokenName(expected2) + 
                ", found " + Scanner.tokenName(token));
            return false;
        }
            
        return true;
    }

    private void reportError(String message) {
        reportError(message, null);
    }

    private void reportError(String message, Exception ex) {
        // When an exception is given, its message, or its class name if the message is null, is
        // appended after ": ".
        if (ex != null) {
            String info = ex.getMessage();
            if (info == null) {
                info = ex.getClass().getName();
            }
            message = message + ": " + info;
        }

        // The location comes from the innermost source, so errors inside an imported sheet carry
        // that sheet's URL, line and column.
        handler.error(getURL(), getLineNumber(), getColumnNumber(), message);
    }

    // Skips S, CDO and CDC tokens.
    private void skipSpaceBetweenBlocks() {
	for (;;) {
	    switch (token) {
	    default:
		return;
	    case -2:
	    case -3:  
	    case -4:
		nextToken();
		break;
	    }
	}
    }

    private void skipSpace() {
	// Only S tokens are skipped; CDO and CDC are left, unlike in skipSpaceBetweenBlocks.
	while (token == -2) { // S
            nextToken();
	}
    }

    // Skips past the next ';' found outside braces, then the spaces after it.
    private void skipStatement() {
        // depth counts open braces, so in 'x { ; } ;' the inner ';' is passed over and the outer
        // one ends the skip; a stray '}' makes depth negative, after which the next ';' still ends
        // it.
        int depth = 0;

        for (;;) {
	    switch (token) {
	    case ';':
		nextToken();
		if (depth <= 0) {
		    skipSpace();
		    return;
		}
		break;
	    case '{':
		depth++;
		nextToken();
		break;
	    case '}':
		depth--;
		nextToken();
		break;
	    case -1: // EOF
		return;
	    default:
		nextToken();
		break;
	    }
	}
    }

    // Skips past the closing '}' of the current block, then the spaces after it.
    private void skipBlock() {
        // Stops after the '}' that brings depth to zero or below: called on 'a { b } c' it
        // consumes through the '}' and leaves 'c', and with '}' already as lookahead it consumes
        // just that brace. A ';' does not stop it; EOF does.
        int depth = 0;

        for (;;) {
	    switch (token) {
	    case '{':
		depth++;
		nextToken();
		break;
	    case '}':
		depth--;
		nextToken();
		if (depth <= 0) {
		    skipSpace();
		    return;
		}
		break;
	    case -1: // EOF
		return;
	    default:
		nextToken();
		break;
	    }
	}
    }

    // Skips until ; or unbalanced }.
    private void skipToEndOfDecl() {
        // Unlike the other skips it never consumes the stopping ';' or '}', leaving it for
        // declarations() to act on; depth rises at '{', so a ';' after an opened brace is passed
        // over.
        int depth = 0;

        for (;;) {
	    switch (token) {
	    case ';':
		if (depth <= 0) {
		    return;
		}
		nextToken();
		break;
	    case '{':
		depth++;
		nextToken();
		break;
	    case '}':
		if (--depth <= 0) {
		    return;
		}
		nextToken();
		break;
	    case -1: // EOF
		return;
	    default:
		nextToken();
		break;
	    }
	}
    }
}
