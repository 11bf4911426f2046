/*
 * Performs one of three edits chosen from where the caret sits in the current block: insert before
 * it, insert after it, or split it. prepare records the caret position and, for a heading, the
 * name of the paragraph element, and doExecute reads both back, so prepare must run first on the
 * same object.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;

// Splits the current block, or inserts a new element before or after it
// when the caret is at its start or at its end.
final class SplitBlock extends RecordableCommand
{
    /**
     * The sub-commands are held as fields so that the one prepared is the same one executed.
     */
    private InsertNode insertNodeCmd = new InsertNode();
    private Insert insertCmd = new Insert();
    private Split splitCmd = new Split();
    /**
     * One-element array that BlockList.findBlock fills in as an out-parameter.
     */
    private BlockList.Position[] position = new BlockList.Position[1];
    private String paragraphName;

    public SplitBlock()
    {
    }

    public boolean prepare(DocumentView docView, String params,
	int x, int y)
    {
	this.paragraphName = null;
	Element block = BlockList.findBlock(docView, position, 1);
	if (block == null || position[0] == null)
	    return false;
	
	BlockList blockList = BlockList.getBlockList(docView.getDocument());
	// At either edge of a heading a paragraph is inserted instead of another heading; with no
	// block list or no paragraph entry, a copy of the current element is inserted.
	if (blockList != null && blockList.isHeading(block)) {
	    BlockList.Entry paragraphEntry = blockList.getParagraphEntry();
	    if (paragraphEntry != null)
		this.paragraphName = paragraphEntry.name.toString();
	}

	boolean rc = false;

	switch (this.position[0]) {
	case START:
	    if (this.paragraphName != null) {
		rc = this.insertCmd.prepare(docView, 
		    "before " + this.paragraphName, x, y);
	    } else {
		rc = this.insertNodeCmd.prepare(docView, "sameElementBefore", 
		    x, y);
	    }
	    break;

	case END:
	    if (this.paragraphName != null) {
		rc = this.insertCmd.prepare(docView, 
		    "after " + this.paragraphName, x, y);
	    } else {
		rc = this.insertNodeCmd.prepare(docView, "sameElementAfter", 
		    x, y);
	    }
	    break;

	// With the caret inside the block, Split runs with no parameters.
	case OTHER:
	    rc = this.splitCmd.prepare(docView, null, 
		x, y);
	    break;

	default:
	    break;
	}

	return rc;
    }

    protected Object doExecute(DocumentView docView, String params,
	int x, int y)
    {
	Object rc = EXECUTION_FAILED;

	// Relies on position[0] and paragraphName as prepare left them.
	switch (this.position[0]) {
	case START:
	    if (this.paragraphName != null) {
		rc = this.insertCmd.execute(docView, 
		    "before " + this.paragraphName, x, y);
	    } else {
		rc = this.insertNodeCmd.execute(docView, "sameElementBefore", 
		    x, y);
	    }
	    break;

	case END:
	    if (this.paragraphName != null) {
		rc = this.insertCmd.execute(docView, 
		    "after " + this.paragraphName, x, y);
	    } else {
		rc = this.insertNodeCmd.execute(docView, "sameElementAfter", 
		    x, y);
	    }
	    break;

	case OTHER:
	    rc = this.splitCmd.execute(docView, null, 
		x, y);
	    break;

	default:
	    break;    
	}

	// Cleared so a later call cannot reuse a name picked by an earlier prepare.
	this.paragraphName = null;
	return rc;
    }
}
