package com.obdelio.xmledit.cssparser;

import java.net.URL;

/**
 * Default implementation of {@link Handler}.
 * All methods of this class do nothing; the <code>begin</code> methods
 * return true and {@link #resolveURI} returns null.
 */
public class HandlerBase implements Handler {
    /**
     * From Handler.
     */
    public URL resolveURI(String uri, URL baseURI) {
	// No URI is resolved by default; a subclass must override this to load imported resources.
	return null;
    }

    /**
     * From Handler.
     */
    public boolean beginStyleSheet(URL styleSheetURI, String uri,
				   String[] media) {
	// Returning true lets the parser go on to the content of the style sheet.
	return true;
    }

    /**
     * From Handler.
     */
    public void endStyleSheet(URL styleSheetURI, String uri,
			      String[] media) {
    }

    /**
     * From Handler.
     */
    public boolean beginMedia(String[] mediaList) {
	// Returning true lets the rules inside the media block be reported, whatever the media list
	// is.
	return true;
    }

    /**
     * From Handler.
     */
    public void endMedia() {
    }

    /**
     * From Handler.
     */
    public boolean beginPage(String name, String pseudoClass) {
	// Returning true lets the page rule content be reported.
	return true;
    }

    /**
     * From Handler.
     */
    public void endPage() {
    }

    /**
     * From Handler.
     */
    public boolean beginFontFace() {
	// Returning true lets the font face properties be reported.
	return true;
    }

    /**
     * From Handler.
     */
    public void endFontFace() {
    }

    /**
     * From Handler.
     */
    public void namespace(String prefix, String uri) {
    }

    /**
     * From Handler.
     */
    public void script(String name, String uri, String contents,
		       URL contentsURL, int line, int col) {
    }

    /**
     * From Handler.
     */
    public void atRule(String name, String params, String block) {
    }

    /**
     * From Handler.
     */
    public void beginRule() {
    }

    /**
     * From Handler.
     */
    public void endRule() {
    }

    /**
     * From Handler.
     */
    public void beginSelectors() {
    }

    /**
     * From Handler.
     */
    public void selector(SelectorComponent[] selector) {
    }

    /**
     * From Handler.
     */
    public void endSelectors() {
    }

    /**
     * From Handler.
     */
    public void beginProperties() {
    }

    /**
     * From Handler.
     */
    public void property(String name,
			 ValueComponent[] value, boolean important) {
    }

    /**
     * From Handler.
     */
    public void endProperties() {
    }

    /**
     * From Handler.
     */
    public void error(URL baseURI, int line, int column, String msg) {
    }
}
