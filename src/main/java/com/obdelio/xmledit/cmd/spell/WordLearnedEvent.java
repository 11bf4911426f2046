/*
 * Document event that announces a word added to the spell checker. It carries the word, the
 * language it was learned for, and a flag saying whether the entry is kept persistently. toString
 * lists all three fields for debugging.
 */
package com.obdelio.xmledit.cmd.spell;

import com.obdelio.xml.doc.DocumentEvent;

final public class WordLearnedEvent extends DocumentEvent {
	public final String word;		
	public final String wordLang;		
	public final boolean persist;	

	/**
	 * Constructs a <code>DocumentEvent</code> which denotes that a new
	 * spell checker entry is now enabled.
	*/
	public WordLearnedEvent(Object source, String word, String wordLang,
	                        boolean persist)
	{
		super(source, DocumentEvent.Type.DOCUMENT_EVENT);

		this.word = word;
		this.wordLang = wordLang;
		this.persist = persist;
	}

	public String toString()
	{
		StringBuilder buf = new StringBuilder();
		buf.append("WordLearnedEvent[word='");
		buf.append(word);
		buf.append("', wordLang='");
		buf.append(wordLang);
		buf.append("', persist=");
		buf.append(persist ? "true" : "false");
		buf.append(']');

		return buf.toString();
	}
}
