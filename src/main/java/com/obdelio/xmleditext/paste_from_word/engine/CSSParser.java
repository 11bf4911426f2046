/*
 * Extends the CSS parser for Word style sheets. Errors while parsing "mso-" property declarations
 * are suppressed, and "@list" at-rules are parsed here instead of by the base parser. For "@list
 * l0:level1 { ... }" it reads name "l0", level "level1" and an optional list style, calls
 * beginList on a Styles handler, parses the declarations, then calls endList. Any other handler
 * accepts every list and just receives its declarations.
 */
package com.obdelio.xmleditext.paste_from_word.engine;

import com.obdelio.xmledit.cssparser.ParseUtil;
import com.obdelio.xmledit.cssparser.Parser;
import com.obdelio.xmledit.cssparser.Scanner;

// Parser fails to parse unexpected at-rules such as "@list l0".
// Hack it for now.

final class CSSParser extends Parser
{
   @Override
   protected void declaration(String propertyName) {
      if (propertyName.startsWith("mso-")) {
         // ignoreError stays set only while this one declaration is parsed, and reportError reads
         // it.
         ignoreError = true;
         super.declaration(propertyName); // may set an error
         ignoreError = false;
      } else {
         super.declaration(propertyName);
      }
   }

   @Override
   protected void reportError(String message, Exception exception) {
      if (!ignoreError) {
         super.reportError(message, exception);
      }
   }

   @Override
   protected void atRule() {
      String atRuleName = ParseUtil.lexemeToIdent(scanner.getLexeme().substring(1));
      if (!"list".equals(atRuleName)) {
         super.atRule();
         return;
      }

      nextToken(); // at '@'

      // ---

      skipSpace();
      if (!matchToken(Scanner.IDENT)) {
         skipBlock();
         return;
      }
      String name = ParseUtil.lexemeToIdent(scanner.getLexeme());
      nextToken();

      String level = null;
      String listStyle = null;

      // Level and list style are read only after a ':'; without one, both stay null.
      if (token == ':') {
         nextToken();

         if (!matchToken(Scanner.IDENT)) {
            skipBlock();
            return;            
         }
         level = ParseUtil.lexemeToIdent(scanner.getLexeme());
         nextToken();

         skipSpace();
         if (token == Scanner.IDENT) {
            listStyle = ParseUtil.lexemeToIdent(scanner.getLexeme());
            nextToken();
         }
      }

      skipSpace();
      if (!matchToken('{')) {
         skipBlock();
         return;            
      }

      // When beginList rejects the list, the block is skipped without calling endList, which keeps
      // the two calls paired.
      if (!handleBeginList(name, level, listStyle)) {
         skipBlock();
         return;
      }

      nextToken();
      skipSpace();

      // ---

      declarations();

      // endList runs before the closing brace is checked, so each accepted beginList is matched
      // even when '}' is missing.
      handleEndList();

      // ---

      if (!matchToken('}')) {
         skipBlock();
         return;
      }
      nextToken();
      skipSpace();
   }

   // ---

   private boolean handleBeginList(String name, String level,
                                   String listStyle) {
      if (handler instanceof Styles) {
         return ((Styles) handler).beginList(name, level, listStyle);
      }

      return true;
   }

   private void handleEndList() {
      if (handler instanceof Styles) {
         ((Styles) handler).endList();
      }
   }

   // ---

   private boolean ignoreError;
}
