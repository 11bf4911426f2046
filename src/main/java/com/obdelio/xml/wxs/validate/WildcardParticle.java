/*
 * Represents an occurrence-bounded particle that wraps a Wildcard, reports its own minOccurs and
 * maxOccurs as its range, and renders itself as an xs:any tag for display. Copies are made through
 * Object.clone.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.name.Namespace;

/**
 * A wildcardParticle is a Particle which contains a Wildcard and a pair of
 * minOccurs and maxOccurs. It is equivalent to an Any and maps 1:1 to a
 * xs:any.
 */
public final class WildcardParticle extends Particle {
	public final Wildcard wildcard;

	public WildcardParticle(final Wildcard wildcard, int minOccurs,
			int maxOccurs) {
		super(minOccurs, maxOccurs);

		this.wildcard = wildcard;
	}

	public Particle.Type getType() {
		return Particle.Type.WILDCARD;
	}

	public int rangeMin() {
		return minOccurs;
	}

	public int rangeMax() {
		return maxOccurs;
	}

	// ---------------------------------------------------
	// | Implementation of Particle.
	// ---------------------------------------------------

	protected void toString(StringBuilder buf) {
		NameWildcard w = wildcard.nameWildcard;
		Namespace excludedNamespace = w.excludedNamespace;
		Namespace[] includedNamespaces = w.includedNamespaces;

		buf.append("<xs:any namespace='");

		// An excluded namespace takes precedence and prints "##other". Otherwise the included
		// namespaces are printed space-separated, for example two namespaces a and b give
		// namespace='a b'. With neither set, "##any" is printed.
		if (excludedNamespace != null)
			buf.append("##other");
		else if (includedNamespaces != null) {
			for (int i = 0; i < includedNamespaces.length; ++i) {
				if (i > 0)
					buf.append(' ');
				buf.append(includedNamespaces[i]);
			}
		} else
			buf.append("##any");

		buf.append("' processContents='");
		buf.append(wildcard.processContents.toString());
		buf.append("'/>");

		if (excludedNamespace != null) {
			buf.append("<!-- ##other than '");
			buf.append(excludedNamespace);
			buf.append("' -->");
		}
	}

	public Particle copy() {
		try {
			// The clone is shallow, so the copy shares the same final Wildcard. If cloning is
			// refused, the trace is printed and null is returned.
			return (WildcardParticle) clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}
}
