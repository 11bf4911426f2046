/*
 * Script command insert-into: copies the given nodes into an element or document, either ahead of
 * its current children or after them. Any other kind of target is rejected with
 * IllegalArgumentException.
 */
package com.obdelio.toxml.process.xpscript;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.xpath.ExprContext;

final
class InsertIntoCmd extends Command {
    private static final String[] ARG_SPEC = new String[] {
        "inserted", "Node*", null,
        "first", "Boolean", "false",
        "into", "Node", "(context node)"
    };

    public void executeCommand(Object[] args,
                               XNode contextNode, ExprContext contextEnv,
                               NamespacePrefixMap nspmap, Console console)
        throws IllegalArgumentException {

        Object[] a = parseArguments(args, ARG_SPEC, "insert-into",
                                    contextNode, contextEnv, nspmap);
        Node[] nodes = (Node[]) a[0];
        boolean first = (Boolean) a[1];
        Node n = (Node) a[2];

        Tree parent = null;
        // Only ELEMENT and DOCUMENT nodes are taken as a Tree; every other type leaves parent null
        // and fails below.
        switch (n.getType()) {
        case ELEMENT:
        case DOCUMENT:
            parent = (Tree) n;
            break;
        }

        if (parent == null) {
            throw new IllegalArgumentException(
                Msg.msg("cannotEvaluateArgAs",
                        "insert-into", "into", "Element|Document"));
        }

        // With first=true the copies go before the current first child, which is null for an empty
        // parent. With false a null reference is passed, the same value NodeUtil.insert uses when
        // the reference is the last sibling.
        NodeUtil.insertBefore(parent, (first ? parent.getFirstChild() : null),
                              NodeUtil.copyNodes(nodes));
    }
}
