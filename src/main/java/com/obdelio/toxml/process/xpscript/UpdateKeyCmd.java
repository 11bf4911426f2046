/*
 * Implements update-key: parses a key name, a key value and a keyed node, then passes them to the
 * context's updateKey.
 */
package com.obdelio.toxml.process.xpscript;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.xpath.ExprContext;

// --- update-key ---------------------------------------------------

final class UpdateKeyCmd extends Command
{
    private static final String[] ARG_SPEC = new String[] {
        "keyName", "Name", null,
        "keyValue", "String", null,
        "keyedNode", "XNode", "(context node)",
    };

    public UpdateKeyCmd()
    {
    }

    public void executeCommand(Object[] argv,
                               XNode contextNode,
                               ExprContext context,
                               NamespacePrefixMap prefixMap,
                               Console console)
        throws IllegalArgumentException
    {
        Object[] args = 
            parseArguments(argv, ARG_SPEC, "update-key", 
                           contextNode, context, prefixMap);
        Name keyName = (Name) args[0];
        String keyValue = (String) args[1];
        XNode keyedNode = (XNode) args[2];

        // A context that does not implement WithVariables ignores the command without error. The
        // arguments are still parsed first, so argument errors are reported either way.
        if (context instanceof WithVariables) {
            ((WithVariables) context).updateKey(keyName, keyValue, keyedNode);
        }
    }
}
