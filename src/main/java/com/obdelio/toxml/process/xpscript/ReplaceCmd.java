/*
 * Script command replace: swaps a node, by default the context node, for copies of the replacement
 * nodes, so the sources stay intact. A node without a parent is left in place, and an empty
 * replacement list just removes the node.
 */
package com.obdelio.toxml.process.xpscript;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.xpath.ExprContext;

final
class ReplaceCmd extends Command {
    private static final String[] ARG_SPEC = new String[] {
        "replacement", "Node*", null,
        "replaced", "Node", "(context node)"
    };

    public void executeCommand(Object[] args,
                               XNode contextNode, ExprContext contextEnv,
                               NamespacePrefixMap nspmap, Console console)
        throws IllegalArgumentException {

        Object[] a = parseArguments(args, ARG_SPEC, "replace",
                                    contextNode, contextEnv, nspmap);
        Node[] nodes = (Node[]) a[0];
        Node replaced = (Node) a[1];
        // The copy step also unwraps a lone group element, so its children take the replaced
        // node's place.
        NodeUtil.replace(replaced, NodeUtil.copyNodes(nodes));
    }
}
