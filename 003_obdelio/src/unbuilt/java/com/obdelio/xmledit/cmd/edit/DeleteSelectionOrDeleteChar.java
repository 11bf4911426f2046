/*
 * Combines Delete, DeleteEmptyText and DeleteChar into one command choice; Delete gets a null
 * parameter and the other two get "%0".
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xmledit.cmd.CommandChoice;
import com.obdelio.xmledit.edit.CommandEntry;

public class DeleteSelectionOrDeleteChar extends CommandChoice {
	// Tried in order:
	// delete (selection)
	// deleteEmptyText
	// deleteChar

	public DeleteSelectionOrDeleteChar() {
		super(new CommandEntry[] {
			new CommandEntry(new Delete(), null),
			new CommandEntry(new DeleteEmptyText(), "%0"),
			new CommandEntry(new DeleteChar(), "%0"),
		});
	}
}
