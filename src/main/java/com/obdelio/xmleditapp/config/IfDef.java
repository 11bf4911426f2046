package com.obdelio.xmleditapp.config;

public final class IfDef {
	private IfDef() {
	}

	/**
	 * Returns def with a leading ifDefined(...) or ifNotDefined(...) guard removed, or null when
	 * the guard fails. A string with no guard, or with no closing parenthesis, is returned
	 * unchanged.
	 */
	public static String check(String def) {
		if (def.startsWith("if")) {
			if (def.startsWith("ifDefined(")) {
				// 10 is the length of "ifDefined(", so lparen is the index just after the opening
				// parenthesis.
				int lparen = 10;
				int rparen = def.indexOf(')', lparen);

				if (rparen >= lparen) {
					if (!test(def.substring(lparen, rparen)))
						return null;

					// "ifDefined(<property>)" or
					// "ifDefined(<property>=<value>)"
					def = def.substring(rparen + 1).trim();
				}
			} else if (def.startsWith("ifNotDefined(")) {
				// 13 is the length of "ifNotDefined(".
				int lparen = 13;
				int rparen = def.indexOf(')', lparen);

				if (rparen >= lparen) {
					if (test(def.substring(lparen, rparen)))
						return null;

					// "ifNotDefined(<property>)" or
					// "ifNotDefined(<property>=<value>)"
					def = def.substring(rparen + 1).trim();
				}
			}
		}

		return def;
	}

	// Tests whether the system property named by condition is defined and,
	// if a value is given, whether it matches this value.

	private static boolean test(String condition) {
		String value = null;
		char operator = 0;

		int i = condition.indexOf('=');
		// A leading '=' (i == 0) is not treated as a value separator, so the whole condition is
		// used as the property name.
		if (i > 0) {
			// We have a value.

			value = condition.substring(i + 1);
			// The character before '=' may be an operator, so "a^=b" tests whether property a
			// starts with b.
			operator = condition.charAt(i - 1);
			// Supported operators: ^ $ *. Others means equality test (=).
			if (operator == '^' || operator == '$' || operator == '*') {
				// The property name must not be empty.
				if (--i > 0) {
					condition = condition.substring(0, i);
				} else {
					return false;
				}
			} else {
				operator = 0;
				condition = condition.substring(0, i);
			}
		}

		condition = System.getProperty(condition);
		if (condition == null)
			return false;

		if (value == null)
			return true;

		switch (operator) {
			case '^': // startsWith.
				return condition.startsWith(value);

			case '$': // endsWith.
				return condition.endsWith(value);

			case '*': // contains.
				return condition.indexOf(value) >= 0;

			case 0: // ==.
			default:
				return condition.equals(value);
		}
	}
}
