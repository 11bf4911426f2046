/*
 * A plain text document that caps its length, cutting inserted text and trimming existing text
 * when the limit is lowered.
 */
package com.obdelio.xmleditext.xhtml.form;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class LimitedDocument extends PlainDocument
{
	private int maxLength;

	public LimitedDocument()
	{
		super();
		maxLength = Integer.MAX_VALUE;
	}

	public void setMaxLength(int maxLength)
	{
		// Non-positive limits mean no limit.
		if (maxLength <= 0) {
			maxLength = Integer.MAX_VALUE;
		}

		this.maxLength = maxLength;
	
		int length = getLength();
		if (length > maxLength) {
			int mustRemove = length - maxLength;
			try {
				// Trims from the end; length 8 and limit 5 gives remove(5, 3).
				remove(length - mustRemove, mustRemove);
			} catch (BadLocationException e) {
				e.printStackTrace();
				// but continue.
			}
		}
	}

	public int getMaxLength()
	{
		return maxLength;
	}

	// Overriden.

	public void insertString(int offset, String str, AttributeSet attr)
		throws BadLocationException
	{
		int length = getLength();
		if ((str.length() + length) > maxLength) {
			// Keeps the head of the inserted string; length 3, limit 5 and "abcd" inserts "ab",
			// and a full document ignores the insert.
			int allowed = maxLength - length;
			if (allowed <= 0) {
				return;
			}

			str = str.substring(0, allowed);
		}

		super.insertString(offset, str, attr);
	}
}
