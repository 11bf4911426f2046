/*
 * Walks a node's children from last to first by following preceding(), and skips document type
 * declarations. A null parent, or a parent with no children, gives an iterator that returns null
 * at once.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.DocumentTypeDeclaration;
import com.obdelio.xml.doc.XNode;

/**
 * @exclude
 */
class ReverseChildNodeIterator implements SafeNodeIterator
{
    private XNode node;

    public ReverseChildNodeIterator(XNode parent)
    {
        if (parent != null) {
            node = parent.lastChild();
        }
    }

    public XNode next()
    {
        // The position is advanced before the skip check, so the recursive call moves past the
        // declaration; the recursion goes one level deeper for each consecutive declaration.
        XNode temp = node;

        if (node != null) {
            node = node.preceding();
        }

        // Document type declarations are skipped.
        if (temp instanceof DocumentTypeDeclaration) {
            return next();
        } else {
            return temp;
        }
    }
}
