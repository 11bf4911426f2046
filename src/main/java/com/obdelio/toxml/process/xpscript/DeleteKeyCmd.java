/*
 * Implements delete-key: parses a required key name and an optional key value, which defaults to
 * null, and asks the expression context to delete that key.
 */
package com.obdelio.toxml.process.xpscript;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.xpath.ExprContext;

final class DeleteKeyCmd extends Command
{
    private static final String[] ARG_SPEC = {
        "keyName",  "Name", null,
        "keyValue", "String", "(null value)",
    };

    public void executeCommand(Object[] args, XNode contextNode,
        ExprContext exprContext, NamespacePrefixMap nsPrefixMap,
        Console console)
        throws IllegalArgumentException
    {
        Object[] arguments = parseArguments(
            args, ARG_SPEC, "delete-key", contextNode, exprContext,
            nsPrefixMap
        );

        Name keyName = (Name) arguments[0];
        String keyValue = (String) arguments[1];

        // Only contexts implementing WithVariables hold keys; with any other context the command
        // silently does nothing.
        if (exprContext instanceof WithVariables) {
            ((WithVariables) exprContext).deleteKey(keyName, keyValue);
        }
    }
}
