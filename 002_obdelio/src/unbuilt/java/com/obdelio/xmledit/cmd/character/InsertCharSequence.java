/*
 * Cycles the character before the caret through two or three characters given as parameters.
 * prepare parses each token as a single literal character, a DocBook entity name, or a hex, octal
 * or decimal code. doExecute reads the character just before a caret that has no separate mark. It
 * replaces that character with the next one in the sequence, or inserts the first. With "a b c",
 * 'a' becomes 'b', 'b' becomes 'c', and after 'c' a new 'a' is inserted.
 */
package com.obdelio.xmledit.cmd.character;

import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.load.CharEntities;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

public class InsertCharSequence extends RecordableCommand {
	public InsertCharSequence() {}

	public boolean prepare(DocumentView view, String parameters,
			int selectionType, int lineNumber) {
		// Zero marks a field as unset, so a token that parses to U+0000 is rejected.
		firstChar = 0;
		secondChar = 0;
		thirdChar = 0;

		if (! view.canInsertString()) {
			return false;
		}

		if (parameters == null) {
			return false;
		}

		CharEntities charEnts = CharEntities.getDocBookInstance();

		String[] chars = StringUtil.split(parameters);

		// Case 3 falls through into case 2, so tokens are parsed last to first. Any count other
		// than 2 or 3 is refused.
		switch (chars.length) {
		case 3:
			thirdChar = parseChar(chars[2], charEnts);

			if (thirdChar == 0) {
				return false;
			}
			// Passthrough.
		case 2:
			secondChar = parseChar(chars[1], charEnts);

			if (secondChar == 0) {
				return false;
			}

			firstChar = parseChar(chars[0], charEnts);

			if (firstChar == 0) {
			   return false;
			}

			break;

		default:
			return false;
        }

		return true;
	}

	private static final char parseChar(String s, CharEntities charEnts) {
		if (s.length() == 1) {
			// A single character stands for itself.

			return s.charAt(0);
		}

		// An entity name is tried before numeric parsing.
		int ch = charEnts.getChar(s);

		if (ch < 0) {
			ch = parseChar(s);

			if (ch < 0) {
				return 0;
			}
		}

		return (char) ch;
	}

	/**
	 * "0x41" is read as hex 65, "0101" as octal 65 and "65" as decimal. Unparsable text, negative
	 * values and values above 0xFFFF all give -1.
	 */
	static final int parseChar(String s) {
		int ch = -1;

		if ((s.startsWith("0x") || s.startsWith("0X")) && //$SYSTEM
			s.length() > 2) {

			try {
				ch = Integer.parseInt(s.substring(2), 16);
			} catch (NumberFormatException ex) {
				// Nothing.
			}
		} else if (s.startsWith("0") && s.length() > 1) { //$NONSYSTEM
			try {
				ch = Integer.parseInt(s.substring(1), 8);
			} catch (NumberFormatException ex) {
				// Nothing.
			}
		} else {
			try {
				ch = Integer.parseInt(s);
			} catch (NumberFormatException ex) {
				// Nothing.
			}
		}

		if (ch < 0 || ch > 0xFFFF) {
			ch = -1;
		}

		return ch;
	}

	protected Object doExecute(DocumentView view, String parameters,
			int selectionType, int lineNumber) {
		char ch = 0;
		boolean convertPreviousChar = false;

		MarkManager markMgr = view.getMarkManager();

		if (markMgr == null) {
			return EXECUTION_FAILED;
		}

		// The caret.
		TextLocation loc = markMgr.getDot();

		if (loc == null) {
			return EXECUTION_FAILED;
		}

        TextNode textNode = loc.getTextNode();
        int offset = loc.getOffset();

        loc = markMgr.getMark();

        // The character before the caret is only looked at when the mark is absent or at the
        // caret. At offset 0, ch stays 0 and the first character is inserted.
        if (loc == null ||
            (loc.getTextNode() == textNode && loc.getOffset() == offset)) {

            if (offset > 0) {
                ch = textNode.getTextChar(offset-1);
            }
        }

		if (ch == 0) {
			ch = firstChar;
		} else if (thirdChar != 0 && ch == secondChar) {
        	ch = thirdChar;
			convertPreviousChar = true;
		} else if (ch == firstChar) {
			ch = secondChar;
			convertPreviousChar = true;
		} else {
			ch = firstChar;
		}

		if (convertPreviousChar) {
			if (! textNode.isEditable()) {
				return EXECUTION_FAILED;
			}

			markMgr.beginMark();

			// Replaces the single character just before the caret in place rather than inserting a
			// new one.
			textNode.replaceText(offset-1, 1, Character.toString(ch));

			markMgr.remove("SELECTED");
			markMgr.remove("SELECTED2");
			markMgr.remove("MARK");

			markMgr.endMark();
		} else {
			view.insertString(Character.toString(ch));
		}

		return null;
	}

	private char firstChar, secondChar, thirdChar;
}
