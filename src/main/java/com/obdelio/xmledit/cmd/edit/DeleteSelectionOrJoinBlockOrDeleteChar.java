/*
 * A choice of Delete, DeleteEmptyText, JoinBlock and DeleteChar in that order; every entry after
 * Delete gets "%0" as its parameter.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xmledit.cmd.CommandChoice;
import com.obdelio.xmledit.edit.CommandEntry;

public class DeleteSelectionOrJoinBlockOrDeleteChar extends CommandChoice {
	// Tried in order:
	// delete (selection)
	// deleteEmptyText
	// joinBlock
	// deleteChar

	public DeleteSelectionOrJoinBlockOrDeleteChar() {
		super(new CommandEntry[] {
			new CommandEntry(new Delete(), null),
			new CommandEntry(new DeleteEmptyText(), "%0"),
			new CommandEntry(new JoinBlock(), "%0"),
			new CommandEntry(new DeleteChar(), "%0"),
		});
	}
}
