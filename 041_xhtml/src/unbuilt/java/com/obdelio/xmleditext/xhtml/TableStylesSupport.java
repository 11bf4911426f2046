/*
 * Ties each XHTML table element listed in TABLE_ELEMENT_NAMES to the unqualified style attribute
 * through the factory. It then adds one UserStyleSpecs as intrinsic style specs, built from docs,
 * those same names and a freshly reset console.
 */
package com.obdelio.xmleditext.xhtml;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.styledview.StyledViewFactory;

public final class TableStylesSupport
{
    public TableStylesSupport(String[] docs, StyledViewFactory factory)
    {
	final Name[] names = TABLE_ELEMENT_NAMES;

	for (Name name : names) {
	    // Each (XHTML, local name) pair is linked to the no-namespace attribute "style", so nine
	    // names make nine calls.
	    factory.addDependency(
		Namespace.XHTML, name.localPart,
		Namespace.NONE, "style");
	}

	UserStylesConsole console =
	    new UserStylesConsole(Msg.msg("userStyles"));
	console.reset();

	factory.addIntrinsicStyleSpecs(
	    new UserStyleSpecs(docs, names, console), true);
    }

    // Member data.
    //-------------

    private static final Name[] TABLE_ELEMENT_NAMES = new Name[] {
	Name.get(Namespace.XHTML, "table"),
	Name.get(Namespace.XHTML, "colgroup"),
	Name.get(Namespace.XHTML, "col"),
	Name.get(Namespace.XHTML, "thead"),
	Name.get(Namespace.XHTML, "tfoot"),
	Name.get(Namespace.XHTML, "tbody"),
	Name.get(Namespace.XHTML, "tr"),
	Name.get(Namespace.XHTML, "th"),
	Name.get(Namespace.XHTML, "td")
    };
}
