/*
 * Implements set-variable. The value argument is evaluated to a permanent Variant and assigned to
 * a macro-local variable when that name is already bound locally, otherwise to a global variable.
 * The static evaluateArgument turns either a compiled XPath expression or an XML template into a
 * Variant and reports evaluation failures as RuntimeException.
 */
package com.obdelio.toxml.process.xpscript;

import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.PermanentNodeSetVariant;
import com.obdelio.xml.xpath.SingleNodeIterator;
import com.obdelio.xml.xpath.Variant;

final class SetVariableCmd extends Command {
    @Override
    public void
    executeCommand(Object[] arguments, XNode node, ExprContext context,
            NamespacePrefixMap prefixMap, Console errorConsole)
        throws IllegalArgumentException, RuntimeException
    {
        Object[] args = parseArguments(arguments, ARG_SPEC, "set-variable",
            node, context, prefixMap);

        Name name = (Name)args[0];
        // ARG_SPEC gives value a null type, so args[1] still holds the compiled argument and is
        // evaluated here against the current node and context.
        Variant value = evaluateArgument(args[1], node, context, "set-variable",
                "value");

        boolean global = true;

        if (context instanceof MacroExprContext) {
            MacroExprContext mcontext = (MacroExprContext)context;

            // first, local ?
            Variant oldValue = mcontext.getLocalVariable(name, node);

            // A non-null old value means the name is already bound in the macro, so only then is
            // the local updated; a new name falls through to the global branch.
            if (oldValue != null) {
                mcontext.setLocalVariable(name, value);
                global = false;
            }
        }

        // otherwise, global
        if (global && context instanceof WithVariables) {
            WithVariables wvcontext = (WithVariables)context;
            wvcontext.setGlobalVariable(name, value);
        }
    }

    ///

    static Variant
    evaluateArgument(Object arg, XNode node, ExprContext context,
            String cmdName, String argName)
        throws RuntimeException
    {
        try {
            Variant ret;

            if (arg instanceof XPathExpr) {
                XPathExpr xpe = (XPathExpr)arg;
                Variant value = xpe.expr.eval(node, context);

                ret = value.makePermanent();
            } else {
                XMLTemplate xml = (XMLTemplate)arg;
                Element value = xml.expand(node, context);

                // A template expands to one element, wrapped as a one-node set so both argument
                // kinds yield a Variant.
                ret = new PermanentNodeSetVariant(new SingleNodeIterator(value));
            }

            return ret;
        } catch (EvalException ex) {
            throw new RuntimeException(Msg.msg("cannotEvaluateArg", cmdName,
                    argName, ThrowableUtil.reason(ex)));
        }
    }

    ///

    private static final String[] ARG_SPEC = {
        "name", "Name", null,
        "value", null, null
    };
}
