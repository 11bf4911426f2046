package com.obdelio.xmledit.stylesheet;

import com.obdelio.xmledit.doc.Comment;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.ProcessingInstruction;

/**
    A base class implementing the StyleSpecs interface.
    **/
public class StyleSpecsBase implements StyleSpecs
{
	/**
	 * Finds nothing: returns 0 and leaves styles untouched. Subclasses override only the lookups
	 * they need.
	 */
	public int findStyleSpec(Element el, StyleSpec[] styles)
	{
		// Do nothing.
		return 0;
	}

	public boolean findStyleSpec(Comment c, StyleSpec spec)
	{
		// Do nothing.
		return false;
	}

	public boolean findStyleSpec(ProcessingInstruction p, StyleSpec spec)
	{
		// Do nothing.
		return false;
	}
}
