/*
 * Sets the relcolwidth attribute of the selected, editable simpletable element from column widths
 * given as the command argument. prepare checks the selection and converts the argument to
 * proportional widths scaled to 1000, keeping them in fields; doExecute writes them out, so
 * prepare must succeed first.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.cmd.table.ResizeColumnHelper;
import com.obdelio.xmledit.view.DocumentView;

public final class ResizeSimpleTableColumn extends RecordableCommand
{
    private Element simpleTable;
    private int[] proportionalColumnWidths;

    private final static Name SIMPLETABLE_NAME =
	Name.get(Namespace.NONE, "simpletable");
	
    public ResizeSimpleTableColumn()
    {
    }

    public boolean prepare(DocumentView view, String arg, int x, int y)
    {
	simpleTable = view.getSelectedElement(false);
	// Names are compared with !=, so this matches only the same Name instance as SIMPLETABLE_NAME.
	if (simpleTable == null ||
	    simpleTable.getName() != SIMPLETABLE_NAME ||
	    !simpleTable.isEditable()) {

	    simpleTable = null;
	    return false;
	}

	// Parse relative column proportions.

	if (arg == null) {
	    simpleTable = null;
	    return false;
	}

	proportionalColumnWidths = ResizeColumnHelper.toProportionalWidths(arg, 1000);

	// Null means the argument could not be converted to widths.
	if (proportionalColumnWidths == null) {
	    simpleTable = null;
	    return false;
	}

	return true;
    }

    protected Object doExecute(DocumentView view, String arg, int x, int y)
    {
	StringBuilder relcolwidth = new StringBuilder();
	int n = proportionalColumnWidths.length;

	for(int i = 0; i < n; ++i) {
	    if (i > 0)
		relcolwidth.append(' ');

	    // Example: widths {250, 750} produce "250* 750*".
	    relcolwidth.append(Integer.toString(proportionalColumnWidths[i]));
	    relcolwidth.append('*');
	}

	simpleTable.putAttribute(Name.get(Namespace.NONE, "relcolwidth"),
	    relcolwidth.toString());

	// Cleared so the command holds no element after running.
	simpleTable = null;

	view.describeUndo(Msg.msg("RSTC.resizeTableColumn"));
	return null;
    }
}
