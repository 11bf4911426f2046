/*
 * Command that rewrites the relcolwidth attribute of a simpletable element from column widths
 * passed in its parameter string. prepare checks the selected element and parses the new widths
 * into a field. doExecute then turns those widths into percentages written as "N*" tokens and
 * records an undo description. simpleTable is cleared on every failure in prepare and on both
 * exits of doExecute.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;

public final class ResizeSimpleTableColumn extends RecordableCommand
{
    private Element simpleTable;
    private int[] newColumnWidths;

    public ResizeSimpleTableColumn()
    {
    }

    public boolean prepare(DocumentView view, 
	String parameter, int x, int y)
    {
	// Only an editable simpletable element qualifies; anything else leaves the command unable to
	// run.
	simpleTable = view.getSelectedElement(false);
	if (simpleTable == null ||
	    simpleTable.getName() != SIMPLETABLE_NAME ||
	    !simpleTable.isEditable()) {

	    simpleTable = null;
	    return false;
	}

	if (parameter == null) {
	    simpleTable = null;
	    return false;
	}

	////////////////////////////////////////////////////////////////

	String[] a = StringUtil.split(parameter);

	// Parameter tokens: a[1] is the column count N, followed by N old widths and then N new
	// widths, giving 2+2N tokens in all. Two columns, the minimum, need 6 tokens.
	if (a.length < 6) {
	    simpleTable = null;
	    return false;
	}

	int columns;

	try {
	    // a[0] is not read. Example: "t 3 10 20 30 40 40 20" has 8 = 2+2*3 tokens, giving new
	    // widths 40, 40, 20.
	    columns = Integer.parseInt(a[1]);
	    if (columns < 2 ||
		a.length != 2+2*columns) {

		simpleTable = null;
		return false;
	    }

	    // The new widths follow the old ones.
	    newColumnWidths = new int[columns];
	    // Skips the N old widths, which are only counted, never parsed.
	    int j = 2+columns;
	    for (int i = 0; i < columns; ++i) {
		newColumnWidths[i] = Integer.parseInt(a[j++]);
		if (newColumnWidths[i] < 0) {
		    simpleTable = null;
		    return false;
		}
	    }
	} catch (NumberFormatException e) {
	    simpleTable = null;
	    return false;
	}

	// OK, we can execute.
	return true;
    }

    protected Object doExecute(DocumentView view,
	String parameter, int x, int y)
    {
	int totalWidth = 0;

	final int columns = newColumnWidths.length; 
	for (int i = 0; i < columns; ++i)
            totalWidth += newColumnWidths[i];

	// All-zero widths would divide by zero below, so execution fails instead.
	if (totalWidth == 0) {
	    simpleTable = null;
	    return EXECUTION_FAILED;
	}

	StringBuilder sb = new StringBuilder();
	int sum = 0;

	for (int i = 0; i < columns; ++i) {
	    int width;

	    // The last column takes the remainder so the total is exactly 100 despite integer
	    // truncation: widths 1, 1, 1 give "33* 33* 34*".
	    if (i == columns-1)
		width = 100-sum;
	    else {
		width = 100*newColumnWidths[i]/totalWidth;
		sum += width;
	    }

	    if (i > 0)
		sb.append(' ');
	    sb.append(Integer.toString(width));
	    sb.append('*');
	}

	simpleTable.putAttribute(Name.get(Namespace.NONE, "relcolwidth"),
				 sb.toString());

	simpleTable = null;

	view.describeUndo(Msg.msg("RSTC.resizeTableColumn"));

	return null;
    }

    ////////////////////////////////////////////////////////////////

    private static final Name SIMPLETABLE_NAME = Name.get(Namespace.NONE, "simpletable");
}
