/*
 * Holds the attribute wildcard for an attribute-wildcard schema element. It starts as
 * Wildcard.ANY, and init replaces it only when the element gives a namespace or processContents
 * value.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.wxs.validate.NameWildcard;
import com.obdelio.xml.wxs.validate.Wildcard;

final class AnyAttributeInfo extends Info {
	// ---------------------------------------------------------------------
	// Fields
	// ---------------------------------------------------------------------

	// Set by init().
	//
	public Wildcard wildcard;

	// ---------------------------------------------------------------------
	// Init methods
	// ---------------------------------------------------------------------

	public AnyAttributeInfo(Info base)
	{
		super(base);
		// Default that stays in place when init finds neither attribute.
		wildcard = Wildcard.ANY;
	}

	@Override
	public void init(Element element, SchemaInfo schemaInfo,
			LoadContext context, SchemaErrors errors, SchemaErrors loadErrors) {
		super.init(element, schemaInfo, context, errors, loadErrors);

		NameWildcard nw = getNameWildcardAttribute(element, _NAMESPACE,
				schemaInfo.targetNamespace, null);

		Wildcard.ProcessContents pc = getProcessContentsAttribute(element,
				_PROCESS_CONTENTS, Wildcard.ProcessContents.UNSPECIFIED);

		// A new wildcard is built only when at least one attribute gave a value, and the other
		// comes from defaults. For example, a namespace with no processContents gets STRICT.
		if (nw != null || pc != Wildcard.ProcessContents.UNSPECIFIED) {
			if (nw == null) {
				nw = NameWildcard.ANY;
			}

			if (pc == Wildcard.ProcessContents.UNSPECIFIED) {
				pc = Wildcard.ProcessContents.STRICT;
			}

			wildcard = new Wildcard(nw, pc);
		}
	}
}
