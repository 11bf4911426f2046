/*
 * Script command insert-before: copies the given nodes and places them, in their given order,
 * directly before a reference node that defaults to the context node. A reference with no parent
 * leaves the document unchanged.
 */
package com.obdelio.toxml.process.xpscript;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.xpath.ExprContext;

final
class InsertBeforeCmd extends Command {
    private static final String[] ARG_SPEC = new String[] {
        "inserted", "Node*", null,
        "before", "Node", "(context node)"
    };

    public void executeCommand(Object[] args,
                               XNode contextNode, ExprContext contextEnv,
                               NamespacePrefixMap nspmap, Console console)
        throws IllegalArgumentException {

        Object[] a = parseArguments(args, ARG_SPEC, "insert-before",
                                    contextNode, contextEnv, nspmap);
        Node[] nodes = (Node[]) a[0];
        Node ref = (Node) a[1];
        // Copies are inserted, so the source nodes stay where they are and can be inserted again.
        NodeUtil.insert(true, ref, NodeUtil.copyNodes(nodes));
    }
}
