/*
 * Script command remove-property: removes a named property from a node, which by default is the
 * context node. Unlike remove-attribute, the target may be any node type, not only an element.
 */
package com.obdelio.toxml.process.xpscript;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.xpath.ExprContext;

final
class RemovePropertyCmd extends Command {
    /**
     * Triples of argument name, type and default; only the name is required.
     */
    private static final String[] ARG_SPEC = new String[] {
        "name", "Name", null,
        "node", "Node", "(context node)"
    };

    public void executeCommand(Object[] args,
                               XNode contextNode, ExprContext contextEnv,
                               NamespacePrefixMap nspmap, Console console)
        throws IllegalArgumentException {

        Object[] a = parseArguments(args, ARG_SPEC, "remove-property",
                                    contextNode, contextEnv, nspmap);
        Name name = (Name) a[0];

        Node n = (Node) a[1];
        n.removeProperty(name);
    }
}
