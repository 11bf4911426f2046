/*
 * Inserts a copy-kind sibling next to the current block by delegating to one InsertNode instance.
 * prepare first needs BlockList.findBlock, called with flag value 3, to find a block, then
 * prepares InsertNode. doExecute runs that same instance, so the state prepared earlier carries
 * over.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;

// Parameters: "before" or "after".
public class InsertSameBlock extends RecordableCommand {
    private InsertNode insertNodeCmd = new InsertNode();

    public boolean prepare(DocumentView view, String param,
			   int x, int y) {
	Element blockElement =
	    BlockList.findBlock(view, null, 3);
	if (blockElement == null) {
	    return false;
	}

	return insertNodeCmd.prepare(view, getInsertNodeParam(param),
				     x, y);
    }

    private static String getInsertNodeParam(String param) {
	// Only the exact string "before" maps to "sameElementBefore"; null or any other value maps to
	// "sameElementAfter".
	return "before".equals(param) ? "sameElementBefore" : "sameElementAfter";
    }

    protected Object doExecute(DocumentView view, String param,
			    int x, int y) {
	return insertNodeCmd.execute(view, getInsertNodeParam(param),
				     x, y);
    }
}
