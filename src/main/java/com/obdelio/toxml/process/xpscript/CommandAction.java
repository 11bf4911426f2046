/*
 * An action that runs one named command. resolveCommands must succeed before performAction,
 * because it is the only place that sets command. It prefers a macro of the script with that name
 * over entries in Commands, and checks the argument count: exactly the macro's parameter count, or
 * within the entry's minimum and maximum. A failure becomes a ScriptLoadException carrying this
 * action's script location. performAction passes the raw arguments to executeCommand unchanged.
 */
package com.obdelio.toxml.process.xpscript;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.xpath.ExprContext;

/**
 * Command execution.
 */
final class CommandAction extends Action
{
   /**
    * Arguments of the command, possibly zero length.
    */
   public final Object[] arguments;

   private Command command;

   public CommandAction(String name, Object[] arguments)
   {
      super(name);
      this.arguments = arguments;
   }

   public void resolveCommands(Script script)
      throws ScriptLoadException
   {
      // The field is cleared first, so an unknown name leaves it null after the exception.
      this.command = null;
      String message = null;

      // A macro shadows any command of the same name, including predefined ones such as delete.
      MacroCmd macro = script.getMacro(name);
      if (macro != null) {
         command = macro;
         if (arguments.length != macro.parameterNames.length) {
            message =
               Msg.msg(
                  "wrongNumberOfArguments",
                  Integer.valueOf(arguments.length), name);
         }
      } else {
         Commands.Entry entry = Commands.get(name);
         if (entry != null) {
            command = entry.command;

            // For example, delete-text accepts 1 to 3 arguments, so 4 arguments fail here.
            if (arguments.length < entry.minArgCount ||
                arguments.length > entry.maxArgCount) {
               message =
                  Msg.msg(
                     "wrongNumberOfArguments",
                     Integer.valueOf(arguments.length), name);
            }
         } else {
            message = Msg.msg("unknownCommand", name);
         }
      }

      if (message != null) {
         throw new ScriptLoadException(scriptURL, lineNumber, columnNumber,
                                       message);
      }
   }

   public Command getCommand()
   {
      return command;
   }

   public void performAction(XNode contextNode,
                             ExprContext exprContext,
                             NamespacePrefixMap prefixMap,
                             Console console)
      throws Exception
   {
      // Arguments are still unevaluated XPathExpr or XMLTemplate objects; each command converts
      // its own arguments.
      command.executeCommand(arguments,
                             contextNode, exprContext, prefixMap, console);
   }

   public void toString(int indent, StringBuilder buf)
   {
      indent(indent, buf);

      buf.append(name);
      buf.append('(');
      for (int i = 0; i < arguments.length; ++i) {
         Object argument = arguments[i];
         if (i > 0) {
            buf.append(", ");
         }
         buf.append(argument);
      }
      buf.append(')');
      buf.append(';');
   }
}
