/*
 * Joins blocks by reusing Join's execution, but chooses the target from where the dot sits in its
 * block. BlockList.findBlock returns the block and reports a position through the one-slot array.
 * Going backwards from the block's start joins the block itself; going forward from its end joins
 * the next sibling element.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.view.DocumentView;

// We handle JoinBlock as a specialization of Join.

final class JoinBlock extends Join {
    /**
     * One-slot output array that findBlock fills with the position; it is reused on each prepare.
     */
    private BlockList.Position[] position = new BlockList.Position[1];

    public JoinBlock() {
    }

    public boolean prepare(DocumentView document, String param,
			   int x0, int x1) {
	joinElement = null;

	// Only the exact string "backwards" counts; null or any other value means forward.
	boolean backwards = "backwards".equals(param);

	Element blockElement;
	// The flag value 4 is passed when going backwards and 0 otherwise.
	int flags = backwards ? 4 : 0;

	blockElement = BlockList.findBlock(document, position, flags);
	if (blockElement == null || position[0] == null) {
	    return false;
	}

	if (position[0] == BlockList.Position.START && backwards) {
	    joinElement = blockElement;
	} else if (position[0] == BlockList.Position.END && !backwards) {
	    Node node = blockElement.getNextSibling();
	    if (node != null && node.getType() == Node.Type.ELEMENT) {
		joinElement = (Element) node;
	    }
	}

	// Any other pairing, such as start while going forward, leaves joinElement null and fails
	// here.
	if (joinElement == null) {
	    return false;
	}

	return document.getTextEditor().canJoin(joinElement);
    }

    protected Object doExecute(DocumentView document, String param,
			    int x0, int x1) {
	// Join.doExecute does not read its parameter, so null is passed.
	return super.doExecute(document, null, x0, x1);
    }
}
