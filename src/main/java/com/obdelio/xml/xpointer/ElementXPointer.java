package com.obdelio.xml.xpointer;

import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;

/**
 * Parsed form of an element XPointer: either a bare ID or an
 * <code>element()</code> scheme pointer.
 */
public final class ElementXPointer implements SimpleXPointer {
    /**
     * Finds the element having a given ID in a document.
     */
    public interface Context {
	Element findElementById(Document doc, String id);
    }

    public final String id;
    public final int[] descendant;

    public ElementXPointer(String id) {
	this(id, null);
    }

    public ElementXPointer(String id, int[] descendant) {
	this.id = id;
	// A null descendant becomes an empty array, so callers may read descendant.length without a
	// null check.
	this.descendant = (descendant == null) ? new int[0] : descendant;
    }

    public boolean isRootElement() {
	// Only element(/1) is the root: no ID and a single step selecting the first child of the
	// document.
	return (id == null && descendant.length == 1 && 
		descendant[0] == 1);
    }

    public boolean isElementID() {
	return (id != null && descendant.length == 0);
    }

    /**
     * Returns the element pointed to in <code>doc</code> or
     * <code>null</code> if there is no such element.
     *
     * @param resolver a {@link Context}, used to find the element having
     * {@link #id}
     */
    public Node[] findNodes(Document doc, Object resolver) {
	Element element = null;
	int i = 0;

	if (id != null) {
	    element = ((Context) resolver).findElementById(doc, id);
	    if (element == null) {
		return null;
	    }
	} else {
	    // The first step selects the root element among the children of the document.
	    if (descendant[0] != 1) {
		return null;
	    }
	    element = doc.getRootElement();
	    i = 1;
	}

	for (; element != null && i < descendant.length; ++i) {
	    element = childElement(element, descendant[i]);
	}

	return (element == null) ? null : new Node[] { element };
    }

    private static Element childElement(Element parent, int index) {
	int count = 0;
	for (Node child = parent.getFirstChild(); child != null; 
	     child = child.getNextSibling()) {
	    if (child.getType() == Node.Type.ELEMENT && ++count == index) {
		return (Element) child;
	    }
	}
	return null;
    }

    public String toString() {
	// A bare ID has no steps and prints as the ID alone; for example element(/1/3) prints the same
	// as it was parsed.
	if (descendant.length == 0) {
	    return id;
	}

	StringBuilder buf = new StringBuilder();
	buf.append("element(");

	if (id != null) {
	    buf.append(id);
	}

	for (int i = 0; i < descendant.length; ++i) {
	    buf.append('/');
	    buf.append(Integer.toString(descendant[i]));
	}

	buf.append(')');

	return buf.toString();
    }

    public static ElementXPointer parse(String data) {
	// Without a parenthesis the whole string must be an XML Name and is taken as an ID.
	int i = data.indexOf('(');

	if (i < 0) {
	    if (XMLText.isName(data) == false) {
		return null;
	    } else {
		return new ElementXPointer(data);
	    }
	} else {
	    // Only the element() scheme is accepted; text before it is skipped and only the first
	    // closing parenthesis after it ends the scheme data.
	    int k = data.indexOf("element(");

	    if (k < 0) {
		return null;
	    }

	    int j = data.indexOf(')', k);

	    if (j < 0) {
		return null;
	    }

	    // 8 is the length of "element(", so the substring holds just the scheme data, e.g. "x/2/1"
	    // for element(x/2/1).
	    data = data.substring(k + 8, j);
	    return parseElementSchemeData(data);
	}
    }

    // Private.

    private static final ElementXPointer parseElementSchemeData(String data) {
	// Expected format: id/i0/i1... where:
	//
	// id, if present, is an ID of a descendant-of-document element.
	//
	// i0, i1... are zero or more child indices (1-based).
	//
	// The first part may be empty, in which case the whole pointer 
	// denotes a descendant of the root element of the document.
	//
	// Invalid format means xpointer failure.

	String[] toks = StringUtil.split(data, '/');
	String id = null;
	// Sized for the worst case; token 0 is never a step, so at most length - 1 slots are used.
	int[] descendant = new int[toks.length];
	int nids = 0;

	for (int i = 0; i < toks.length; ++i) {
	    String t = toks[i];

	    if (i == 0) {
		if (t.length() > 0) {
		    // A non-empty string which should be a valid Name.
		    id = t;

		    if (XMLText.isName(id) == false) {
			return null;
		    }
		}
	    } else {
		int idx;

		try {
		    idx = Integer.parseInt(t);
		} catch (NumberFormatException e) {
		    idx = -1;
		}

		// Zero, negative and non-numeric steps are all rejected, since child indices are 1-based.
		if (idx <= 0) {
		    return null;
		}

		descendant[nids++] = idx;
	    }
	}

	// An empty scheme data, e.g. element(), is rejected.
	if (id == null && nids == 0) {
	    return null;
	}

	int[] dd = new int[nids];
	System.arraycopy /* ensures capacity(dd) == size(dd) */
	    (descendant, 0, dd, 0, nids);

	return new ElementXPointer(id, dd);
    }
}
