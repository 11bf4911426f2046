package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;

import java.util.Iterator;

public final class NodeUtil
{
    //--------------------------------------------------------------------- 
    // Non-public constructors/methods
    //--------------------------------------------------------------------- 

    private NodeUtil()
    {
    }

    /**
     * Checks if two lists of nodes are "the same", that is, have the same
     * node content.
     * @param nodes1 List of nodes to check; can be null; typically
     * a list obtained by calling Element.getChildren() or
     * XInclusion.uninclude().
     * @param nodes2 List of nodes to check; can be null; typically
     * a list obtained by calling Element.getChildren() or
     * XInclusion.uninclude().
     * @return True if nodes in <code>nodes1</code> and <code>nodes2</code>
     * have the same content.
     */
    public static boolean sameNodes(Node[] nodes1, Node[] nodes2)
    {
	// Two null lists are the same, while a null list and a non-null list are not.
	if (nodes1 != null && nodes2 != null) {
	    int n = nodes1.length;

	    if (n != nodes2.length) {
		return false;
	    }

	    // Order matters: nodes are compared position by position.
	    for (int i = 0; i < n; i++) {
		if (!sameNode(nodes1[i], nodes2[i])) {
		    return false;
		}
	    }

	    return true;
	} else {
	    return nodes1 == null && nodes2 == null;
	}
    }

    public static boolean sameNode(Node n1, Node n2)
    {
	// Types other than text, element, comment and processing instruction are never the same as
	// anything.
	switch (n1.getType()) {
	case TEXT:
	    if (n2.getType() == Node.Type.TEXT) {
		Text t1 = (Text) n1;
		Text t2 = (Text) n2;

		return t1.getText().equals(t2.getText());
	    }

	    break;

	case ELEMENT:
	    if (n2.getType() == Node.Type.ELEMENT) {
		return sameElement((Element) n1, (Element) n2);
	    }

	    break;

	case COMMENT:
	    if (n2.getType() == Node.Type.COMMENT) {
		Comment c1 = (Comment) n1;
		Comment c2 = (Comment) n2;

		return c1.getText().equals(c2.getText());
	    }

	    break;

	case PROCESSING_INSTRUCTION:
	    if (n2.getType() == Node.Type.PROCESSING_INSTRUCTION) {
		ProcessingInstruction pi1 = (ProcessingInstruction) n1;
		ProcessingInstruction pi2 = (ProcessingInstruction) n2;

		return pi1.getTarget().equals(pi2.getTarget()) &&
		       pi1.getText().equals(pi2.getText());
	    }

	    break;
	}

	return false;
    }

    public static boolean sameElement(Element e1, Element e2)
    {
	// Names are compared by reference, not with equals().
	if (e1.getName() != e2.getName()) {
	    return false;
	}

	int n1 = e1.getAttributeCount();

	// Equal counts plus finding every attribute of e1 in e2 with the same value means both have
	// the same attributes. If e2 lacks a name, value is null and equals() gives false.
	if (n1 != e2.getAttributeCount()) { 
	    return false;
	}

	if (n1 > 0) { // test all attributes.
	    Iterator iter = e1.getAttributes();

	    while (iter.hasNext()) {
		Attribute attr1 = (Attribute) iter.next();
		String value = e2.getAttribute(attr1.name);

		if (attr1.value.equals(value)) {
		    ; // ok
		} else {
		    return false;
		}
	    }
	}

	// Then compares children recursively, in order.
	return sameNodes(e1.getChildren(), e2.getChildren());
    }
}
