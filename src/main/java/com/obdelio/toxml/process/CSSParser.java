/*
 * Extends the CSS parser in two ways. Errors reported while a declaration whose property starts
 * with "mso-" is parsed are dropped. An @list rule is turned into beginList and endList calls on a
 * Styles handler, with its declarations parsed in between. Other at-rules and all other errors go
 * to the superclass unchanged.
 */
package com.obdelio.toxml.process;

import com.obdelio.xmledit.cssparser.ParseUtil;
import com.obdelio.xmledit.cssparser.Parser;

final class CSSParser extends Parser {
    protected void reportError(String message, Exception exception) {
        if (!ignoreError) {
            super.reportError(message, exception);
        }
    }

    private boolean ignoreError;

    /**
     * ignoreError is set only around the super call, so errors after the declaration are reported
     * again.
     */
    protected void declaration(String property) {
        // Works around "Microsoft Extensions to CSS"

        ignoreError = property.startsWith("mso-");

        super.declaration(property);

        ignoreError = false;
    }

    // *** List templates found in embedded and external stylesheets. ***

    protected void atRule() {
        // substring(1) drops the '@' before the lexeme is converted.
        final String name = ParseUtil.lexemeToIdent(
            scanner.getLexeme().substring(1));

        if (!"list".equals(name)) {
            super.atRule();
            return;
        }

        nextToken();
        skipSpace();

        // -8 is the identifier token.
        if (!matchToken(-8)) {
            skipBlock();
            return;
        }

        final String listId = ParseUtil.lexemeToIdent(scanner.getLexeme());

        nextToken();

        String extendedListId = null;
        String pseudoId = null;

        // The accepted form is @list id { ... } or @list id:base pseudo { ... } with pseudo
        // optional; any mismatch skips the rest of the block.
        if (token == ':') {
            // *** List extensions are not standard CSS.

            nextToken();

            if (!matchToken(-8)) {
                skipBlock();
                return;
            }

            extendedListId = ParseUtil.lexemeToIdent(scanner.getLexeme());

            nextToken();
            skipSpace();

            if (token == -8) {
                pseudoId = ParseUtil.lexemeToIdent(scanner.getLexeme());
                nextToken();
            }
        }

        skipSpace();

        if (!matchToken('{')) {
            skipBlock();
            return;
        }

        // A Styles handler may refuse the list; its body is then skipped and endList is not
        // called.
        if (!handleBeginList(listId, extendedListId, pseudoId)) {
            skipBlock();
            return;
        }

        nextToken();
        skipSpace();

        // endList runs before the closing brace is checked, so every accepted beginList gets its
        // endList.
        declarations();
        handleEndList();

        if (!matchToken('}')) {
            skipBlock();
            return;
        }

        nextToken();
        skipSpace();
    }

    // Returns false if list should be ignored.
    //
    private boolean handleBeginList(
        String listId, String extendedListId, String pseudoId) {

        if (handler instanceof Styles) {
            return ((Styles) handler).beginList(
                listId, extendedListId, pseudoId);
        }

        // Handlers other than Styles accept every list and receive no callbacks.
        return true;
    }

    private void handleEndList() {
        if (handler instanceof Styles) {
            ((Styles) handler).endList();
        }
    }
}
