/*
 * Joins ElementCharSequence with the spellcheck library's CharSequence interface. It passes every
 * constructor argument straight to the superclass and adds no behaviour of its own.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.edit.ElementCharSequence;
import com.obdelio.xmledit.edit.TextOffset;

public class CheckableCharSequence extends ElementCharSequence
	implements com.obdelio.spellcheck.util.CharSequence
{
	public CheckableCharSequence(
		Element element, TextOffset stop,
		TextOffset boundary,
		String content, int index, String separators)
	{
		super(element, stop, boundary, content, index, separators);
	}
}
