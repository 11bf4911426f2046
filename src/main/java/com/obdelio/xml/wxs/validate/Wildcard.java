package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.name.Name;

import java.io.Serializable;

/**
 * A wildcard is a combination of an NameWildcard with a mode attribute
 * regulating how to process each of the namespace names it precises,
 * namely, strict, lax or skip.
 */
public final class Wildcard implements Serializable {
	/**
	 * Legal values for an Any component's process contents attribute or an
	 * AnyAttribute component's process contents attribute.
	 */
	public enum ProcessContents {
		/**
		 * UNSPECIFIED has no XML form; toString gives "???" for it.
		 */
		UNSPECIFIED, STRICT, LAX, SKIP;

		// ---------------------------------------------------
		// | Implementation of the Enum interface.
		// ---------------------------------------------------

		public String toString() {
			switch (this) {
			case STRICT:
				return "strict";
			case LAX:
				return "lax";
			case SKIP:
				return "skip";
			default:
				return "???";
			}
		}
	}

	/**
	 * Matches every name and requires strict processing.
	 */
	public static final Wildcard ANY = new Wildcard(NameWildcard.ANY,
			ProcessContents.STRICT);

	public final NameWildcard nameWildcard;
	public final ProcessContents processContents;

	public Wildcard(NameWildcard nameWildcard, ProcessContents processContents) {
		this.nameWildcard = nameWildcard;
		this.processContents = processContents;
	}

	public boolean match(Name name) {
		return nameWildcard.match(name);
	}

	// ---------------------------------------------------
	// | Implementation of Object.
	// ---------------------------------------------------

	public int hashCode() {
		// Uses nameWildcard only. This stays consistent with equals, because equal wildcards have
		// equal name wildcards.
		return nameWildcard.hashCode();
	}

	public boolean equals(Object obj) {
		// Two wildcards with the same names but different processContents are not equal.
		if (obj == null || obj instanceof Wildcard == false)
			return false;

		Wildcard other = (Wildcard) obj;

		return (nameWildcard.equals(other.nameWildcard)
				&& processContents == other.processContents);
	}
}
