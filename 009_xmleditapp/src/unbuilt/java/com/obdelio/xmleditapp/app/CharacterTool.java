/*
 * A character table pane that inserts the chosen character into the active document view through
 * the shared "insertString" command. The pane listens to its own table, so a selection leads
 * straight to the insertion. It also restores the table's first displayed character from
 * preferences and enlarges a small preview font.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.dialog.CharacterPane;
import com.obdelio.xmledit.dialog.CharacterTableEvent;
import com.obdelio.xmledit.dialog.CharacterTableListener;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.awt.Component;
import java.awt.Font;

public class CharacterTool extends CharacterPane
	implements CharacterTableListener
{
	private App app;
	private Command insertStringCmd;

	public CharacterTool(App app) {
		this.app = app;

		Help.setHelpId(this, "characterTool");

		insertStringCmd = Commands.getCommand("insertString");

		// Make sure the preview label uses a font of at least 14 points.

		Component previewLabel = getComponentById(3);
		Font f = getFont();
		// The size is tested on the pane's font, and the label gets that font's family and style
		// at 14 points.
		if (f.getSize() < 14) {
			previewLabel.setFont(new Font(f.getFamily(), f.getStyle(),
				14));
		}

		AppPreferences prefs = app.getPreferences();

		int firstCharDisplayedByTable =
			prefs.getInt("firstCharDisplayedByTable", 0);
		// Zero is the preference default and leaves the table at its own starting character.
		if (firstCharDisplayedByTable != 0)
			setFirstDisplayedChar(firstCharDisplayedByTable);

		addCharacterTableListener(this);
	}

	public void characterSelected(CharacterTableEvent e) {
		DocumentView docView = app.getActiveDocumentView();
		if (docView == null)
			return;

		char selectedChar = e.getCharacter();
		// Characters not allowed in XML are ignored, so the document never receives them.
		if (XMLUtil.isXMLChar(selectedChar) == false)
			return;

		String s = Character.toString(selectedChar);

		// Insertion happens only when the command accepts the view and the string; offsets of -1
		// are passed for both position arguments.
		if (insertStringCmd.prepareCommand(docView, s, -1, -1)) {
			insertStringCmd.executeCommand(docView, s, -1, -1);
		}
	}
}
