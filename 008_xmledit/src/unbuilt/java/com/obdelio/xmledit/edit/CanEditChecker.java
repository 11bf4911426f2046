/*
 * Works out whether every text node and element met during a document traversal is editable, up to
 * and including a chosen end node. Call setEndNode before each traversal: it sets the target and
 * resets the flag. Once any visited node is not editable, the flag stays false for the rest of the
 * walk, because leaving an element does not restore it.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Comment;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doc.Traversal;

final class CanEditChecker implements Traversal.Handler {
    private TextNode endNode;
    private boolean canEdit;

    public CanEditChecker() {
    }

    public void setEndNode(TextNode endNode) {
        this.endNode = endNode;
        // Reset here so that one checker can be reused for several traversals.
        this.canEdit = true;
    }

    public Object processText(Text node) {
        return processTextNode(node);
    }

    public Object processPI(ProcessingInstruction node) {
        return processTextNode(node);
    }

    public Object processComment(Comment node) {
        return processTextNode(node);
    }

    private Object processTextNode(TextNode node) {
        if (canEdit) {
            canEdit = node.isEditable();
        }

        // The answer is reported only at the end node, as a Boolean; every other node returns
        // null.
        if (node == endNode) {
            return canEdit
                ? Boolean.TRUE
                : Boolean.FALSE;
        }

        return null;
    }

    public Object enterElement(Element node) {
        if (canEdit) {
            canEdit = node.isEditable();
        }

        return null;
    }

    public Object leaveElement(Element node) {
        return null;
    }
}
