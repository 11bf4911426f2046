/*
 * Holds one chosen inclusion: the included document, the element, an optional element XPointer,
 * and whether the document is referenced by absolute URL. NO_CHOICE is a sentinel with null fields
 * that callers compare by identity.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.xmlutil.ElementXPointer;

public final class InclusionChoice
{
	public final Document includedDocument;
	public final Element includedElement;
	public final ElementXPointer includedElementXPointer;
	public final boolean useAbsoluteURL;

	public static final InclusionChoice NO_CHOICE =
		new InclusionChoice(null, null, null, false);

	public InclusionChoice(Document includedDocument,
		Element includedElement, ElementXPointer includedElementXPointer,
		boolean useAbsoluteURL)
	{
		this.includedDocument = includedDocument;
		this.includedElement = includedElement;
		this.includedElementXPointer = includedElementXPointer;
		this.useAbsoluteURL = useAbsoluteURL;
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer();

		buf.append("[includedDocument=");
		buf.append(includedDocument.getLocation());
		buf.append(",includedElement=");
		buf.append(includedElement);
		buf.append(",includedElementXPointer=");
		// A null XPointer leaves nothing after the '=' sign.
		if (includedElementXPointer != null)
		{
			buf.append(includedElementXPointer);
		}
		buf.append(",useAbsoluteURL=");
		buf.append(useAbsoluteURL);
		buf.append(']');

		return buf.toString();
	}
}
