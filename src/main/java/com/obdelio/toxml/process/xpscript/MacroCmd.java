/*
 * User-defined script macro: a named command with formal parameters and a body of actions. Each
 * call checks the argument count and evaluates each argument in the caller's context. It binds the
 * results as local variables in a fresh MacroExprContext layered over the caller's context, then
 * runs the body there. resolveCommands must run on the body before execution, and compareTo orders
 * macros by name.
 */
package com.obdelio.toxml.process.xpscript;

import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.Variant;

final
class MacroCmd extends Command implements Comparable<MacroCmd> {
    public final String name;
    public final String[] parameterNames;
    public final Action[] actions;

    public MacroCmd(String name, String[] parameterNames, Action[] actions) {
        this.name = name;
        this.parameterNames = parameterNames;
        this.actions = actions;
    }

    public void resolveCommands(Script script) throws ScriptLoadException {
        for (Action a : actions) {
            a.resolveCommands(script);
        }
    }

    @Override
    public void executeCommand(Object[] args,
                               XNode contextNode, ExprContext contextEnv,
                               NamespacePrefixMap nspmap, Console console)
        throws RuntimeException, ActionException {

        int paramCount = parameterNames.length;
        // Arity must match exactly; there are no optional macro parameters.
        if (args.length != paramCount) {
            throw new RuntimeException(
                Msg.msg("wrongNumberOfArguments", args.length, name));
        }

        // A new context for each call keeps parameter bindings out of the caller and gives nested
        // or recursive calls their own locals.
        MacroExprContext macroEnv = new MacroExprContext(contextEnv);
        for (int i = 0; i < paramCount; ++i) {
            String param = parameterNames[i];

            // Arguments are evaluated against the caller's contextEnv, not macroEnv, so an
            // argument cannot see parameters bound earlier in this same call.
            Variant value = SetVariableCmd.evaluateArgument(args[i], contextNode,
                                                  contextEnv, name, param);
            macroEnv.setLocalVariable(Name.get(param), value);
        }

        for (Action a : actions) {
            try {
                // Same handling as in IfAction: ActionException passes unchanged, and other
                // exceptions are wrapped with the failing action's name and position.
                a.performAction(contextNode, macroEnv, nspmap, console);
            } catch (ActionException e) {
                throw e;
            } catch (Exception e) { // runtime exception
                throw new ActionException(
                    a.name, a.scriptURL, a.lineNumber, a.columnNumber,
                    ThrowableUtil.reason(e));
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        toString(buf);
        return buf.toString();
    }

    /**
     * Renders as "macro name(a, b) {", then each body action indented four, then the closing
     * brace.
     */
    public void toString(StringBuilder buf) {
        buf.append("macro ");
        buf.append(name);
        buf.append('(');

        for (int i = 0; i < parameterNames.length; ++i) {
            if (i > 0) {
                buf.append(", ");
            }
            buf.append(parameterNames[i]);
        }
        buf.append(") {\n");

        for (Action a : actions) {
            a.toString(4, buf);
            buf.append('\n');
        }

        buf.append('}');
    }

    public int compareTo(MacroCmd m) {
        return name.compareTo(m.name);
    }
}
