/*
 * Holds one comparable unit of a document for the diff code and defines when two units are equal.
 * A unit is one of three kinds, told apart by which field group is non-null: a slice of text, a
 * single element, comment or PI node, or an inclusion with the range of nodes it brought in.
 * equals tests the kinds in that order and compares like with like: text by characters, elements
 * by serial number, comments and PIs by content, and inclusions by their directive. The fields are
 * public and are filled in place by NodeItemList.
 */
package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextAccess;
import com.obdelio.xml.load.EntityRef;
import com.obdelio.xml.load.XInclusion;

import java.util.Arrays;

final class NodeItem
{
    // ---------------------------------------------------------------------
    // Public instance fields
    // ---------------------------------------------------------------------

    //
    // Purpose: Either (for non-empty text)
    //
    public Text text;
    /**
     * The slice is the characters from offset onward, length long, and is only meaningful while
     * text is non-null.
     */
    public int offset, length;

    // or: (for element, comment pi)
    //
    public Node node;
    /**
     * Read by equals whenever this node is not a comment or PI and the other node is an element.
     */
    public SerialNumber serialNumber; // for elements only

    // or: (for xinclude, entityref)
    //
    public Inclusion inclusion;
    /**
     * Bounds of the nodes an inclusion produced; uninclude receives them to rebuild the directive
     * for XInclude comparison.
     */
    public Node firstIncluded, lastIncluded;

    // ---------------------------------------------------------------------
    // Public instance constructors/methods
    // ---------------------------------------------------------------------

    public NodeItem()
    {
    }

    public boolean equals(Object o) 
    {
	if (o != null && o instanceof NodeItem) {
	    NodeItem other = (NodeItem) o;

	    if (text != null) {
		if (other.text == null) {
		    return false;
		}

		// Unequal lengths fail at once; otherwise the characters are compared, so offset 2, length
		// 3 in "abcdef" equals offset 0, length 3 in "cde".
		return (length != other.length)? false :
		       regionMatches(text, offset, other.text, other.offset,
				     length);
	    } else if (node != null) {
		if (other.node == null) {
		    return false;
		}

		switch (node.getType()) {
		// The default branch covers elements and any node type not listed; it compares serial
		// numbers only when the other node is an element and never reads either element's content.
		default:
		    if (other.node.getType() == Node.Type.ELEMENT) {
			return serialNumber.equals(other.serialNumber);
		    }

		    break;

		case COMMENT:
		    if (other.node.getType() == Node.Type.COMMENT) {
			Comment comment1 = (Comment) node;
			Comment comment2 = (Comment) other.node;
			
			return Arrays.equals(comment1.getTextChars(), 
					     comment2.getTextChars());
		    }

		    break;

		case PROCESSING_INSTRUCTION:
		    if (other.node.getType() == 
			Node.Type.PROCESSING_INSTRUCTION) {
			ProcessingInstruction pi1 = (ProcessingInstruction) node;
			ProcessingInstruction pi2 = 
			    (ProcessingInstruction) other.node;
			
			return pi1.getTarget().equals(pi2.getTarget()) &&
			       Arrays.equals(pi1.getTextChars(), 
					     pi2.getTextChars());
		    }

		    break;
		}

		return false;
	    } else {
		// With neither text nor node set, the item must be an inclusion; items of different kinds
		// are never equal.
		assert inclusion != null;

		if (other.inclusion != null) {
		    return sameInclusionDirective(inclusion, 
						  firstIncluded, lastIncluded,
						  other.inclusion,
						  other.firstIncluded,
						  other.lastIncluded);
		}

		return false;
	    }

	} else {
	    return false;
	}
    }

    private static boolean sameInclusionDirective(Inclusion i1,
	Node firstIncluded1, Node lastIncluded1,
	Inclusion i2, Node firstIncluded2, Node lastIncluded2)
    { 
	// XInclusions are turned back into node lists by uninclude and compared structurally with
	// NodeUtil.sameNodes; an XInclusion never equals an entity reference.
	if (i1 instanceof XInclusion) {
	    if (i2 instanceof XInclusion) {
		XInclusion xinclusion1 = (XInclusion) i1;
		XInclusion xinclusion2 = (XInclusion) i2;
		
		return NodeUtil.sameNodes(
			xinclusion1.uninclude(firstIncluded1, lastIncluded1), 
			xinclusion2.uninclude(firstIncluded2, lastIncluded2));
	    } else {
		return false;
	    }
	} else {
	    // Entity references are compared by name.
	    if (i2 instanceof XInclusion) {
		return false;
	    } else {
		EntityRef ref1 = (EntityRef) i1;
		EntityRef ref2 = (EntityRef) i2;
		
		return ref1.name.equals(ref2.name);
	    }
	}
    }
    
    public String toString()
    {
	StringBuilder buffer = new StringBuilder();
	buffer.append("NodeItem[");

	if (text != null) {
	    buffer.append("text=");
	    buffer.append(text.getXPath());

	    buffer.append(", offset=");
	    buffer.append(offset);
	    buffer.append(", length=");
	    buffer.append(length);
	} else if (node != null) {
	    buffer.append("node=");
	    buffer.append(node.getXPath());

	    if (serialNumber != null) {
		buffer.append(", serialNumber=");
		buffer.append(serialNumber);
	    }
	} else if (inclusion != null) {
	    buffer.append("inclusion=");
	    buffer.append(inclusion);
	    buffer.append(", firstIncluded=");

	    if (firstIncluded == lastIncluded) {
		buffer.append("lastIncluded=");
		buffer.append(firstIncluded);
	    } else {
		buffer.append(firstIncluded);
		buffer.append(", lastIncluded=");
		buffer.append(lastIncluded);
	    }
	}

	buffer.append(']');
	return buffer.toString();
    }

    private static boolean
	regionMatches(TextAccess text1, int offset1,
		      TextAccess text2, int offset2,
		      int length)
    {
	char[] chars1 = text1.getTextChars(); 
	int length1 = chars1.length;

	char[] chars2 = text2.getTextChars();
	int length2 = chars2.length;

	// Both slices must lie wholly inside their arrays, and the long casts keep the subtractions
	// from overflowing. With length1 10 and length 4, offset1 may run from 0 to 6; a slice out of
	// range returns false instead of throwing.
	if (offset2 >= 0 && offset1 >= 0 &&
	    offset1 <= (long) length1 - length &&
	    offset2 <= (long) length2 - length) {
	    while (length-- > 0) {
		if (chars1[offset1++] != chars2[offset2++]) {
		    return false;
		}
	    }

	    return true;
	}

	return false;
    }
}
