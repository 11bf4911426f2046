package com.obdelio.xmledit.cssparser;

import java.net.URL;

/**
 * Receives the events of a {@link Parser} while it parses a CSS style
 * sheet: style sheets (the main one and each imported one), <tt>@media</tt>,
 * <tt>@page</tt> and <tt>@font-face</tt> blocks, namespace declarations,
 * other at-rules, rules with their selectors and properties, and errors.
 *
 * @see HandlerBase
 */
public interface Handler {
    /**
     * Resolves the URI of an imported style sheet against the URL of
     * the importing style sheet.
     *
     * @return the resolved URL, or <code>null</code> when the import is to
     * be skipped.
     */
    URL resolveURI(String uri, URL baseURI);

    /**
     * Starts a style sheet (the main one or an imported one).
     *
     * @param media the media list of the style sheet, may be
     * <code>null</code>.
     * @return true if the content of the style sheet is to be parsed.
     */
    boolean beginStyleSheet(URL styleSheetURI, String uri,
			    String[] media);

    /**
     * Ends the style sheet opened by beginStyleSheet and receives the same identifying arguments.
     */
    void endStyleSheet(URL styleSheetURI, String uri,
		       String[] media);

    /**
     * Starts a <tt>@media</tt> block.
     *
     * @return true if the rules of this block are to be reported.
     */
    boolean beginMedia(String[] mediaList);

    /**
     * Closes the block opened by beginMedia.
     */
    void endMedia();

    /**
     * Starts a <tt>@page</tt> block.
     *
     * @param name page name or <code>null</code>.
     * @param pseudoClass page pseudo-class or <code>null</code>.
     * @return true if the properties of this block are to be reported.
     */
    boolean beginPage(String name, String pseudoClass);

    /**
     * Closes the block opened by beginPage.
     */
    void endPage();

    /**
     * Starts a <tt>@font-face</tt> block.
     *
     * @return true if the properties of this block are to be reported.
     */
    boolean beginFontFace();

    /**
     * Closes the block opened by beginFontFace.
     */
    void endFontFace();

    /**
     * Reports a <tt>@namespace</tt> declaration. <code>prefix</code> is
     * <code>null</code> for the default namespace.
     */
    void namespace(String prefix, String uri);

    /**
     * Reports a script statement: its name, the URI of its code and/or its
     * inline contents (the text of the block), the URL of the style sheet
     * holding the block and the line and column where the block starts.
     */
    void script(String name, String uri, String contents,
		URL contentsURL, int line, int col);

    /**
     * Reports an at-rule not known to the parser: its name, its
     * parameters and its block, if any.
     */
    void atRule(String name, String params, String block);

    /**
     * Opens a rule. Its selectors, then its properties, are reported between this call and
     * endRule.
     */
    void beginRule();

    void endRule();

    /**
     * The selectors of the current rule follow, one selector call each, until endSelectors.
     */
    void beginSelectors();

    /**
     * Reports one selector of the rule being parsed, as a sequence of
     * components joined by combinators.
     */
    void selector(SelectorComponent[] selector);

    void endSelectors();

    /**
     * The declarations of the current rule follow, one property call each, until endProperties.
     */
    void beginProperties();

    /**
     * Reports one declaration.
     *
     * @param important true if the declaration ends with
     * <tt>!important</tt>.
     */
    void property(String name, ValueComponent[] value, boolean important);

    void endProperties();

    /**
     * Reports a syntax error. The parser skips what cannot be parsed
     * and goes on.
     */
    void error(URL baseURI, int line, int column, String msg);
}
