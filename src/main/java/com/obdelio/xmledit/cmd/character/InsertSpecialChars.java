package com.obdelio.xmledit.cmd.character;

import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

public final class InsertSpecialChars extends RecordableCommand
{	
	/**
	 * This is static, so the setting applies to every instance of the command.
	 */
	private static boolean dialogHasHelp;
	
	/**
	 * Sets whether the character dialog should have a help button.
	 * By default it does not have a help button.
	 *
	 * @param dialogHasHelp if true the dialog has a help button.
	 */
	public static void setDialogHasHelp(boolean dialogHasHelp)
	{
		InsertSpecialChars.dialogHasHelp = dialogHasHelp;
	}
	
	/// See {@link #setDialogHasHelp}.
	public static boolean getDialogHasHelp()
	{
		return dialogHasHelp;
	}
	
	private CharacterPane characterPane;
	private int firstDisplayedChar;

	public InsertSpecialChars()
	{}

	public boolean prepare(DocumentView view, String args,
		int x /*ignored*/, int y /*ignored*/)
	{
		firstDisplayedChar = -1;

		MarkManager marks = view.getMarkManager();
		if (marks == null) {
			return false;
		}

		TextLocation dot = marks.getDot();
		if (dot == null) {
			return false;
		}

		String arg;
		if (args != null && (arg = args.trim()).length() > 0) {
			// No entity table is passed, so entity names are rejected and only escapes and numbers
			// are accepted.
			firstDisplayedChar = InsertCharSequence.parseChar(arg, null);
			// parseChar() returns 0 for an invalid char.
			if (firstDisplayedChar <= 0) {
				return false;
			}
		}
		return true;
	}

	protected Object doExecute(DocumentView view, String args,
		int x /*ignored*/, int y /*ignored*/)
	{
		// The pane is created once per command instance and reused, so it keeps its state between
		// invocations.
		if (characterPane == null) {
			characterPane = new CharacterPane();
		}

		characterPane.setDocumentView(view);

		// -1 means no argument was given, and the pane keeps the first character it already
		// displays.
		if (firstDisplayedChar >= 0) {
			characterPane.setFirstDisplayedChar((char)firstDisplayedChar);
		}

		CharacterDialog d = new CharacterDialog(view.getPanel(),
			Msg.msg("ISC.title"), dialogHasHelp, characterPane);
		
		d.open(9);

		// the pane is kept for later invocations; detach it from the view.
		characterPane.setDocumentView(null);

		return null;
	}
}
