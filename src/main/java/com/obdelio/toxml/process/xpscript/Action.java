package com.obdelio.toxml.process.xpscript;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.xpath.ExprContext;

import java.net.URL;

/**
 * An action. An action is either a command execution or a control
 * structure (see {@link Command}).
 */
abstract class Action
{
   /**
    * Name of the action.
    */
   public final String name;

   /**
    * Location of this action in script.
    */
   protected URL scriptURL;
   /**
    * Both stay 0 until initLocation is called.
    */
   protected int lineNumber;
   protected int columnNumber;

   protected Action(String name)
   {
      this.name = name;
   }

   /**
    * Initialize location.
    *
    * @param scriptURL script's URL.
    * @param lineNumber line number.
    * @param columnNumber column number.
    * @throws IllegalStateException if a location has already been
    * initialized.
    */
   public void initLocation(URL scriptURL, int lineNumber, int columnNumber)
   {
      // The URL doubles as the "already initialized" flag, so a call with a null URL leaves the
      // location open to a later call.
      if (this.scriptURL != null) {
         throw new IllegalStateException();
      }

      // Arguments are stored as given; the line and column numbers are not range-checked.
      this.scriptURL = scriptURL;
      this.lineNumber = lineNumber;
      this.columnNumber = columnNumber;
   }

   /**
    * Returns the URL of the script which contains the action.
    */
   public URL getScriptURL()
   {
      return scriptURL;
   }

   /**
    * Returns the line number of the action in the script.
    */
   public int getLineNumber()
   {
      return lineNumber;
   }

   /**
    * Returns the column number of the action in the script.
    */
   public int getColumnNumber()
   {
      return columnNumber;
   }

   /**
    * Resolves commands directly embedded in the action.
    *
    * @throws ScriptLoadException if a command could not be resolved.
    */
   public abstract void resolveCommands(Script script)
      throws ScriptLoadException;

   /**
    * Performs the action using the specified XPath context node.
    *
    * @param contextNode XPath context node.
    * @param exprContext expression evaluation context.
    * @param prefixMap namespace prefixes used by the script (but not
    * necessarily the prefixes used by the document to transform).
    * @param console console.
    *
    * @throws Exception in case an error occurred during execution of
    * {@link Command#executeCommand executeCommand} or during
    * expression evaluation.
    */
   public abstract void performAction(XNode contextNode,
                                      ExprContext exprContext,
                                      NamespacePrefixMap prefixMap,
                                      Console console)
      throws Exception;

   /**
    * Delegates to the indented form with no leading spaces, so subclasses only implement
    * toString(int, StringBuilder).
    */
   public String toString()
   {
      StringBuilder buf = new StringBuilder();
      toString(0, buf);
      return buf.toString();
   }

   /**
    * Converts the action to a string.
    */
   public abstract void toString(int indent, StringBuilder buf);

   /**
    * Appends one space per unit of indent; zero or a negative count appends nothing.
    */
   protected static final void indent(int indent, StringBuilder buf)
   {
      while (indent > 0) {
         buf.append(' ');
         --indent;
      }
   }
}
