/*
 * Declares the DocBook 5 link scheme. An element's xml:id serves as the anchor. The link and xref
 * elements point to it through linkend, while olink uses targetptr and leaves targetdoc empty. The
 * default, empty prefix is bound to the DocBook namespace, so these elements resolve without a
 * prefix.
 */
package com.obdelio.xmleditext.docbook;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntries;
import com.obdelio.xmleditapp.cmd.link.BasicLinkScheme;

public final class DB5LinkScheme
	extends DBLinkScheme
{
	public DB5LinkScheme()
	{
		super("DocBook v5+",
		      new BasicLinkScheme.AnchorSpec[] {
			      new BasicLinkScheme.AnchorSpec(null, null, 
				      new Name[] { Name.XML_ID },
				      new String[] { "$anchor" },
				      null),
		      },
		      new BasicLinkScheme.LinkSpec[] {
			      new DBLinkScheme.DBLinkSpec(
				      DB5_LINK_ELEMENT,
				      new Name[] { LINKEND_ATTRIBUTE },
				      new String[] { "$anchor" },
				      ""),

			      new DBLinkScheme.DBLinkSpec(
				      DB5_XREF_ELEMENT,
				      new Name[] { LINKEND_ATTRIBUTE },
				      new String[] { "$anchor" },
				      null),

			      new DBLinkScheme.DBLinkSpec(
				      DB5_OLINK_ELEMENT,
				      new Name[] { TARGETDOC_ATTRIBUTE, TARGETPTR_ATTRIBUTE },
				      new String[] { "", "$anchor" },
				      ""),
		      },
		      new PrefixEntries("", Namespace.DOCBOOK));
	}

	private static final Name DB5_XREF_ELEMENT =
		Name.get(Namespace.DOCBOOK, "xref");

	private static final Name DB5_LINK_ELEMENT =
		Name.get(Namespace.DOCBOOK, "link");

	private static final Name DB5_OLINK_ELEMENT =
		Name.get(Namespace.DOCBOOK, "olink");
}
