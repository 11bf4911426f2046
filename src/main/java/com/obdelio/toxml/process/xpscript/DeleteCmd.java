/*
 * Removes from the document each node selected by the xnodes argument, which defaults to the
 * context node. Child nodes are unlinked from their parent and, when a text sibling was next to
 * them, the parent's contiguous text is merged; attributes are dropped from their owning element.
 * Nodes of other types, and child nodes without a parent, are left in place.
 */
package com.obdelio.toxml.process.xpscript;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.xpath.ExprContext;

final class DeleteCmd extends Command
{
    private static final String[] ARG_SPEC = {
        "xnodes",  "XNode*", "(context node)",
    };

    public void executeCommand(Object[] args, XNode contextNode,
        ExprContext exprContext, NamespacePrefixMap nsPrefixMap,
        Console console)
        throws IllegalArgumentException
    {
        Object[] arguments = parseArguments(
            args, ARG_SPEC, "delete", contextNode, exprContext, nsPrefixMap
        );

        for (XNode node: (XNode[])arguments[0]) {
            switch (node.type()) {
            case COMMENT:
            case PROCESSING_INSTRUCTION:
            case TEXT:
            case ELEMENT:
            case DOCUMENT_TYPE_DECLARATION: {
                Tree parent = (Tree) node.parent();
                if (parent != null) {
                    Node n = (Node) node;

                    boolean mergeText = false;
                    Node sibling;

                    // The siblings are inspected before removal because they can no longer be
                    // reached from the node afterwards; a text neighbor means two text nodes may
                    // become adjacent once the node is gone.
                    if (((sibling = n.getPreviousSibling()) != null &&
                         sibling.getType() == Node.Type.TEXT) ||
                        ((sibling = n.getNextSibling()) != null &&
                         sibling.getType() == Node.Type.TEXT)) {
                        mergeText = true;
                    }

                    parent.removeChild(n);

                    if (mergeText) {
                        NodeUtil.mergeContiguousText(parent);
                    }
                }
                break;
                }
            case ATTRIBUTE: {
                Attribute attr = (Attribute) node;
                attr.element.removeAttribute(attr.name);
                break;
                }
            }
        }
    }
}
