/*
 * Implements variable: evaluates a value and stores it as a local variable of the macro expression
 * context.
 */
package com.obdelio.toxml.process.xpscript;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.Variant;

// --- variable -----------------------------------------------------

final class VariableCmd extends Command
{
    /**
     * The value entry has no type; its raw argument is turned into a Variant by
     * SetVariableCmd.evaluateArgument.
     */
    private static final String[] ARG_SPEC = new String[] {
        "name", "Name", null,
        "value",  null, null,
    };

    public VariableCmd()
    {
    }

    public void executeCommand(Object[] argv,
                               XNode contextNode,
                               ExprContext context,
                               NamespacePrefixMap prefixMap,
                               Console console)
        throws RuntimeException, IllegalArgumentException
    {
        // The context check runs before argument parsing, so outside a macro this error is raised
        // even when the arguments are also wrong.
        if (!(context instanceof MacroExprContext)) {
            throw new RuntimeException(Msg.msg("variableCmdUsedOutsideMacro", 
                                               "variable"));
        } 

        Object[] args = 
            parseArguments(argv, ARG_SPEC, "variable", 
                           contextNode, context, prefixMap);

        Name name = (Name) args[0];
        Variant value = 
            SetVariableCmd.evaluateArgument(args[1], contextNode, context,
                                            "variable", "value");
        ((MacroExprContext) context).setLocalVariable(name, value);
    }
}
