/*
 * Reads a wildcard particle's namespace, processContents and occurrence bounds from a schema
 * element, then turns them into a WildcardParticle. init must run before toParticle, because
 * toParticle reads the fields that init sets. Until init runs, the constructor's defaults apply:
 * Wildcard.ANY with exactly one occurrence. toParticle2 contributes nothing to the
 * element-declaration map.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.wxs.validate.ElementDeclaration;
import com.obdelio.xml.wxs.validate.NameWildcard;
import com.obdelio.xml.wxs.validate.Particle;
import com.obdelio.xml.wxs.validate.Wildcard;
import com.obdelio.xml.wxs.validate.WildcardParticle;

import java.util.IdentityHashMap;

final class AnyInfo extends Info {
	// ---------------------------------------------------------------------
	// Fields
	// ---------------------------------------------------------------------

	// Set by init().
	//
	public Wildcard wildcard;

	// Set by init().
	//
	public int minOccurs;

	// Set by init().
	//
	public int maxOccurs;

	// ---------------------------------------------------------------------
	// Init methods
	// ---------------------------------------------------------------------

	public AnyInfo(Info base)
	{
		super(base);

		wildcard = Wildcard.ANY;
		minOccurs = 1;
		maxOccurs = 1;
	}

	@Override
	public void init(Element element, SchemaInfo schemaInfo,
			LoadContext context, SchemaErrors errors, SchemaErrors loadErrors) {
		super.init(element, schemaInfo, context, errors, loadErrors);

		NameWildcard nw = getNameWildcardAttribute(element, _NAMESPACE,
				schemaInfo.targetNamespace, null);

		Wildcard.ProcessContents pc = getProcessContentsAttribute(element,
				_PROCESS_CONTENTS, Wildcard.ProcessContents.UNSPECIFIED);

		// Both bounds default to 1 when absent. They are not checked against each other here;
		// checkOccurs does that in toParticle.
		minOccurs = getNonNegativeIntAttribute(element, _MIN_OCCURS, 1);
		maxOccurs = getMaxOccursAttribute(element, _MAX_OCCURS, 1);

		// Same fill-in rule as for attribute wildcards. For example, processContents given alone
		// is paired with NameWildcard.ANY, and the default stays Wildcard.ANY when neither
		// attribute is present.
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

	// ---------------------------------------------------------------------
	// Convert methods
	// ---------------------------------------------------------------------

	@Override
	public boolean toParticle(Particle[] particles, int index, LoadState state) {
		// When the bounds check fails, the slot is left untouched and false goes back to the
		// caller.
		if (!checkOccurs(minOccurs, maxOccurs, state)) {
			return false;
		}

		// With minOccurs 0 and maxOccurs 0 the wildcard can never occur, so the slot is set to
		// null instead of holding a particle.
		if (minOccurs == 0 && maxOccurs == 0) {
			particles[index] = null;
		} else {
			particles[index] = new WildcardParticle(wildcard, minOccurs,
					maxOccurs);
		}

		return true;
	}

	@Override
	public boolean toParticle2(IdentityHashMap<Name, ElementDeclaration> elems,
			LoadState state) {
		// A wildcard declares no elements, so nothing is added to elems.
		return true;
	}
}
