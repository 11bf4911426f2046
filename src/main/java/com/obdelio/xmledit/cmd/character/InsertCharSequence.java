/*
 * Inserts one of two or three characters given as arguments, chosen by the character just before
 * the caret. Typing it again cycles the preceding character: it becomes the second character, and
 * then the third if one is given. prepare must run first, because doExecute reads only the chars
 * that prepare parsed into fields. Zero marks an unset or invalid char throughout.
 */
package com.obdelio.xmledit.cmd.character;

import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.load.CharEntities;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

public final class InsertCharSequence extends RecordableCommand
{	
	/**
	 * Filled by prepare; thirdChar stays 0 when only two arguments are given.
	 */
	private char firstChar;
	private char secondChar;
	private char thirdChar;
	
	public InsertCharSequence()
	{}

	public boolean prepare(DocumentView view, String args,
		int x /*ignored*/, int y /*ignored*/)
	{
		// do not call enforceConstraint().

		thirdChar = secondChar = firstChar = 0;

		if (!view.canInsertString()) {
			return false;
		}
		if (args == null) { 
			return false;
		}

		// Entity names are looked up in this table before any numeric form is tried.
		CharEntities entities = CharEntities.getDocBookInstance();
		String[] s = StringUtil.split(args);

		// Exactly two or three items are accepted. With three, the third is parsed and control
		// falls through to the two-item case.
		switch (s.length) {
		case 3:
			thirdChar = parseCharParam(s[2], entities);
			if (thirdChar == 0) {
				return false;
			}
			// fall through.
		case 2:
			break;
		default:
			return false;
		}

		secondChar = parseCharParam(s[1], entities);
		if (secondChar == 0) {
			return false;
		}
		firstChar = parseCharParam(s[0], entities);
		if (firstChar == 0) {
			return false;
		}
		
		return true;
	}

	private static final char parseCharParam(String name, CharEntities entities)
	{
		// A one-character argument is taken literally, so "1" means the character '1' and not code
		// point 1.
		if (name.length() == 1) {
			return name.charAt(0);
		}
		return parseChar(name, entities);
	}

	// Accepts an entity name (when entities is not null), a backslash
	// escape, "U+2018", "\u2018", "\x2018", "&#x2018;", "&#8216;",
	// "0x2018", an octal or a decimal number.
	// Returns 0 if name does not specify a valid XML char.
	static final char parseChar(String name, CharEntities entities)
	{
		int codePoint = -1;
		if (entities != null) {
			// A negative result is treated as an unknown entity.
			codePoint = entities.getChar(name);
		}

		if (codePoint < 0) {
			codePoint = parseChar(name);
		}

		// Rejects values above the BMP and values that XMLText.isXMLChar refuses, so callers only
		// ever see a usable char or 0.
		if (codePoint < 0 || codePoint > 0xffff ||
		    !XMLText.isXMLChar((char)codePoint))
		{
			codePoint = -1;
		}
		return codePoint < 0 ? 0 : (char)codePoint;
	}

	/**
	 * Returns the code point, or -1 if s matches no form or the value is outside 0 to 0xffff.
	 */
	static final int parseChar(String s)
	{
		int cp = -1;

		// backslash escapes.
		if ("\\t".equals(s)) {
			cp = 9;
		} else if ("\\b".equals(s)) {
			cp = 8;
		} else if ("\\n".equals(s)) {
			cp = 10;
		} else if ("\\r".equals(s)) {
			cp = 13;
		} else if ("\\f".equals(s)) {
			cp = 12;
		} else if ("\\'".equals(s)) {
			cp = 39;
		} else if ("\\\"".equals(s)) {
			cp = 34;
		} else if ("\\\\".equals(s)) {
			cp = 92;

		} else {
			// Lowercasing makes prefixes and hex digits case-insensitive: "U+2018" becomes
			// "u+2018", which parses to 8216.
			s = s.toLowerCase();
			if (s.startsWith("\\x") || s.startsWith("\\u") ||
			    s.startsWith("u+"))
			{
				try {
					cp = Integer.parseInt(s.substring(2), 16);
				} catch (NumberFormatException e) {
				}
			} else if (s.startsWith("\\")) { // octal
				try {
					cp = Integer.parseInt(s.substring(1), 8);
				} catch (NumberFormatException e) {
				}
			} else if (s.startsWith("&#x")) {
				String s2 = s.substring(3);
				if (s2.endsWith(";")) {
					// The trailing ';' is optional: "&#x2018;" and "&#x2018" both parse as hex
					// "2018".
					s2 = s2.substring(0, s2.length()-1);
				}
				try {
					cp = Integer.parseInt(s2, 16);
				} catch (NumberFormatException e) {
				}
			} else if (s.startsWith("&#")) {
				String s2 = s.substring(2);
				if (s2.endsWith(";")) {
					s2 = s2.substring(0, s2.length()-1);
				}
				try {
					cp = Integer.parseInt(s2);
				} catch (NumberFormatException e) {
				}
			} else if (s.startsWith("0x")) {
				try {
					cp = Integer.parseInt(s.substring(2), 16);
				} catch (NumberFormatException e) {
				}
			} else if (s.startsWith("0")) { // octal
				try {
					cp = Integer.parseInt(s.substring(1), 8);
				} catch (NumberFormatException e) {
				}
			} else {
				try {
					// parseInt accepts a sign, so "-5" parses and is then rejected by the range
					// check.
					cp = Integer.parseInt(s);
				} catch (NumberFormatException e) {
				}
			}
		}

		if (cp < 0 || cp > 0xffff) {
			// chars outside the BMP cannot be represented
			// by a single char.
			cp = -1;
		}
		return cp;
	}

	protected Object doExecute(DocumentView view, String args,
		int x /*ignored*/, int y /*ignored*/)
	{
		char ch = 0;

		MarkManager marks = view.getMarkManager();
		if (marks == null) {
			return EXECUTION_FAILED;
		}

		TextLocation dot = marks.getDot();
		if (dot == null) {
			return EXECUTION_FAILED;
		}

		TextNode tnode = dot.getTextNode();
		int insertionPoint = dot.getOffset();

		// The preceding char is read only when nothing is selected, meaning no mark or a mark
		// equal to the dot. With a selection, ch stays 0 and firstChar is inserted.
		TextLocation mark = marks.getMark();
		if (mark == null || (mark.getTextNode() == tnode &&
			mark.getOffset() == insertionPoint))
		{
			// no existing selection.

			if (insertionPoint > 0) {
				ch = tnode.getTextChar(insertionPoint-1);
			}
		}

		char replChar;
		boolean mustReplace;

		// Example with arguments "a b c": a preceding 'a' is replaced by 'b', and a preceding 'b'
		// by 'c'. Anything else gets an inserted 'a'. With only "a b", a preceding 'b' also gets
		// an inserted 'a'.
		if (ch == 0) {
			replChar = firstChar;
			mustReplace = false;

		} else if (thirdChar != 0 && ch == secondChar) {
			replChar = thirdChar;
			mustReplace = true;

		} else if (ch == firstChar) {
			replChar = secondChar;
			mustReplace = true;

		} else {
			replChar = firstChar;
			mustReplace = false;
		}		

		if (mustReplace) {
			if (!tnode.isEditable()) {
				return EXECUTION_FAILED;
			}
			marks.beginMark();
			{
				// insertionPoint-1 is valid here because mustReplace requires a nonzero ch, which
				// is read only when insertionPoint > 0.
				tnode.replaceText(insertionPoint-1, 1,
					Character.toString(replChar));

				// remove selection.
				marks.remove("SELECTED");
				marks.remove("SELECTED2");

				marks.remove("MARK");
			}
			marks.endMark();

		} else {
			// prepare has already checked canInsertString.
			view.insertString(Character.toString(replChar));
		}

		return null;
	}
}
