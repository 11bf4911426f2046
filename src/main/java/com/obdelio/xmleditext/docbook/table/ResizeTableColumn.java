/*
 * Command that resizes the columns of a selected tgroup or entrytbl by replacing its colspec
 * children. prepare checks the selection, parses the width spec and stores the element and widths
 * in fields. doExecute relies on those fields: it removes the old colspecs, keeps their other
 * attributes and inserts one colspec per column with a star width. Every failing prepare path and
 * doExecute reset tgroup to null.
 */
package com.obdelio.xmleditext.docbook.table;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final
class ResizeTableColumn
    extends RecordableCommand
    implements TableAttributeName {

    /**
     * tokens[1] is the column count n, the next n tokens are skipped, and the last n are widths,
     * so the length must be 2 + 2n. For example, "x 2 a b 30 70" gives widths 30 and 70. Fewer
     * than six tokens means fewer than two columns.
     */
    public boolean prepare(DocumentView view, String newColumnWidthsSpec,
			   int requestX, int requestY) {
	tgroup = view.getSelectedElement(false);
	if (tgroup == null || !tgroup.isEditable()) {
	    tgroup = null;
	    return false;
	}


	String localName = tgroup.getLocalName();
	if (!"tgroup".equals(localName) &&
	    !"entrytbl".equals(localName)) {
	    tgroup = null;
	    return false;
	}

	if (newColumnWidthsSpec == null) {
	    tgroup = null;
	    return false;
	}

	String[] tokens = StringUtil.split(newColumnWidthsSpec);
	if (tokens.length < 6) {
	    tgroup = null;
	    return false;
	}

	try {
	    // tokens[0] is not used.
	    int columnCount = Integer.parseInt(tokens[1]);
	    if (columnCount < 2 || tokens.length != (2 + 2 * columnCount)) {
		tgroup = null;
		return false;
	    }

	    newColumnWidths = new int[columnCount];

	    int x = 2 + columnCount;
	    for (int i = 0; i < newColumnWidths.length; ++i) {
		newColumnWidths[i] = Integer.parseInt(tokens[x++]);

		// Negative widths are rejected here. Zeros pass and are refused in doExecute only when
		// every width is zero.
		if (newColumnWidths[i] < 0) {
		    tgroup = null;
		    return false;
		}
	    }
	} catch (NumberFormatException ex) {
	    tgroup = null;
	    return false;
	}

	return true;
    }

    protected Object doExecute(DocumentView view, String ignored1,
			       int ignored2, int ignored3) {
	int w = 0;
	int columnCount = newColumnWidths.length;

	for (int i = 0; i < columnCount; ++i) {
	    w += newColumnWidths[i];
	}

	// When all widths are zero, the command fails before beginEdit, so no edit is opened.
	if (w == 0) {
	    tgroup = null;
	    return EXECUTION_FAILED;
	}

	Document doc = view.getDocument();
	doc.beginEdit();

	ArrayList<Attribute[]> columnAttributes = new ArrayList<Attribute[]>();
	Element insertBefore = collectColumnInfo(tgroup, columnAttributes);

	int columnAttributeCount = columnAttributes.size();

	Namespace tableNamespace = tgroup.getName().namespace;
	int percentageSum = 0;

	for (int i = 0; i < columnCount; ++i) {
	    int percentage;

	    // The last column takes what remains, so the percentages sum to 100 despite truncating
	    // division: widths 1, 1 and 1 give 33, 33 and 34.
	    if (i == columnCount - 1) {
		percentage = 100 - percentageSum;
	    } else {
		percentage = (100 * newColumnWidths[i]) / w;		
		percentageSum += percentage;
	    }

	    Element colspec = new Element(Name.get(tableNamespace, "colspec"));

	    Attribute[] attributes = null;
	    // Columns beyond those collected get no carried-over attributes, and collected entries
	    // beyond columnCount are dropped.
	    if (i < columnAttributeCount) {
		attributes = columnAttributes.get(i);
	    }

	    setColspecAttributes(colspec, percentage, attributes);

	    tgroup.insertChild(insertBefore, colspec);
	}

	tgroup = null;

	doc.endEdit();
	view.describeUndo(Msg.msg("resizeTableColumn"));

	return null;
    }

    /**
     * Removes each colspec that appears before the first tbody, thead, tfoot or spanspec, and
     * returns that element as the insertion point, or null. nextChild is read first because the
     * current child may be removed.
     */
    private static Element collectColumnInfo(Element tgroup,
					     List<Attribute[]> columnAttributes) {
	int[] columnNumber = new int[] {1};

	Node nextChild;
	for (Node child = tgroup.getFirstChild(); child != null; child = nextChild) {
	    nextChild = child.getNextSibling();

	    if (child.getType() == Node.Type.ELEMENT) {
		Element element = (Element) child;
		String localName = element.getLocalName();

		if ("colspec".equals(localName)) {
		    doCollectColumnInfo(element, columnNumber, columnAttributes);
		    tgroup.removeChild(element);

		} else if (
		    "tbody".equals(localName) ||
		    "thead".equals(localName) ||
		    "tfoot".equals(localName) ||
		    "spanspec".equals(localName))
		 {
		     return element;
		 }
	    }
	} 

	return null;
    }

    private static void doCollectColumnInfo(Element colspec,
					    int[] columnNumber,
					    List<Attribute[]> columnAttributes) {
	int[] cn = new int[1];			
	Attribute[] attributes = parseColumnAttributes(colspec, cn);

	// A colnum ahead of the running number pads the list with empty arrays. With a running number
	// of 1 and colnum 3, two empty entries are added, this entry goes at index 2, and the running
	// number becomes 4. A lower colnum, or -1, just appends.
	if (cn[0] > columnNumber[0]) {
	    int x = cn[0];
	    for (int i = columnNumber[0]; i < x; ++i) {
		columnAttributes.add(new Attribute[0]);
	    }
	    columnNumber[0] = x;
	}

	columnAttributes.add(attributes);
	++columnNumber[0];
    }

    /**
     * Copies every attribute except colnum and colwidth, storing a parsed colnum in colnum[0], or
     * -1 when it is absent or unparsable. Names are compared by reference with the constants, and
     * the array is trimmed when attributes were skipped.
     */
    private static Attribute[] parseColumnAttributes(Element colspec, int[] colnum) {
	colnum[0] = -1;

	int n = colspec.getAttributeCount();

	Attribute[] attributes = new Attribute[n];

	if (n > 0) {
	    n = 0;

	    for (Iterator it = colspec.getAttributes(true); it.hasNext();) {
		Attribute a = (Attribute) it.next();

		Name name = a.name;
		a.element = null;

		if (name == COLNUM) { // colnum
		    try {
			colnum[0] = Integer.parseInt(a.value.trim());
		    } catch (NumberFormatException ignoredEx) {
		    }
		} else if (name == COLWIDTH) { // colwidth
		} else {
		    attributes[n++] = a;
		}
	    }
	}

	if (n != attributes.length) {
	    attributes = ArrayUtil.trimToSize(attributes, n);
	}

	return attributes;
    }

    private static void setColspecAttributes(Element colspec, int percentage,
					     Attribute[] attributes) {
	if (attributes != null) {
	    for (Attribute a : attributes) {
		colspec.putAttribute(a.name, a.value);
	    }
	}

	// colwidth becomes a proportional star value such as "33*".
	String colwidth = Integer.toString(percentage) + "*";
	colspec.putAttribute(COLWIDTH, colwidth);
    }

    private Element tgroup;
    private int[] newColumnWidths;
}
