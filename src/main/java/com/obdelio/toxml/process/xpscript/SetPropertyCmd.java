/*
 * Implements set-property. It records a named string property on a node through putProperty; the
 * target is typed Node rather than Element.
 */
package com.obdelio.toxml.process.xpscript;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.xpath.ExprContext;

final class SetPropertyCmd extends Command {
    @Override
    public void
    executeCommand(Object[] arguments, XNode node, ExprContext context,
            NamespacePrefixMap prefixMap, Console errorConsole)
        throws IllegalArgumentException
    {
        // The casts assume parseArguments yields name, value and node in ARG_SPEC order, so
        // non-element nodes are accepted as targets.
        Object[] args = parseArguments(arguments, ARG_SPEC, "set-property",
            node, context, prefixMap);

        Name name = (Name)args[0];
        String value = (String)args[1];
        Node documentNode = (Node)args[2];

        documentNode.putProperty(name, value);
    }

    ///

    private static final String[] ARG_SPEC = {
        "name", "Name", null,
        "value", "String", null,
        "node", "Node", "(context node)"
    };
}
