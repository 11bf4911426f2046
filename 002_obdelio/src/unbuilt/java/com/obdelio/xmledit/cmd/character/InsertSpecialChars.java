/*
 * Opens a dialog showing a table of characters. prepare requires a caret and accepts only a
 * numeric code (hex, octal or decimal) as the first character to show; a literal like "A" is
 * refused. One CharacterPane is kept per command and reused. It is bound to the view only while
 * the dialog is open. dialogHasHelp is static, so it applies to every instance.
 */
package com.obdelio.xmledit.cmd.character;

import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;

public class InsertSpecialChars extends RecordableCommand {
	public static void setDialogHasHelp(boolean dialogHasHelp) {
		InsertSpecialChars.dialogHasHelp = dialogHasHelp;
	}

	public static boolean getDialogHasHelp() {
		return dialogHasHelp;
	}

	public InsertSpecialChars() {}

	public boolean prepare(DocumentView view, String parameters,
			int selectionType, int lineNumber) {
		// -1 means no start character was given, so the pane keeps whatever start it already had.
		firstDisplayedChar = -1;

		MarkManager markMgr = view.getMarkManager();

		if (markMgr == null) {
			return false;
		}

		if (markMgr.getDot() == null) {
			return false;
		}

		String s;

		if (parameters != null && (s = parameters.trim()).length() > 0) {
			int ch = InsertCharSequence.parseChar(s);

			if (ch < 0) {
				return false;
			} else {
				firstDisplayedChar = ch;
			}
		}

		return true;
	}

	protected Object doExecute(DocumentView view, String parameters,
			int selectionType, int lineNumber) {
		if (characterPane == null) {
			characterPane = new CharacterPane();
		}

		characterPane.setDocumentView(view);

		if (firstDisplayedChar >= 0) {
			characterPane.setFirstDisplayedChar((char) firstDisplayedChar);
		}

		CharacterDialog dialog = new CharacterDialog(view.getPanel(),
			Msg.msg("ISC.title"), dialogHasHelp, characterPane); //$SYSTEM

		dialog.open(9);

		// Unbinds the view once open returns, so the reused pane keeps no reference to it.
		characterPane.setDocumentView(null);

		return null;
	}

	private int firstDisplayedChar;
	private CharacterPane characterPane = null;

	private static boolean dialogHasHelp;
}
