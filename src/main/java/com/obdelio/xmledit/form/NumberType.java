/*
 * Lists the numeric data types a number field can hold, with a check for the integer ones and a
 * case-insensitive lookup by name.
 */
package com.obdelio.xmledit.form;

public enum NumberType
{
	BYTE,
	SHORT,
	INT,
	LONG,
	FLOAT,
	DOUBLE,

	UNSPECIFIED;

	public boolean isInteger()
	{
		switch (this)
		{
		case BYTE:
		case SHORT:
		case INT:
		case LONG:
			return true;

		case FLOAT:
		case DOUBLE:
		case UNSPECIFIED:
		default:
			return false;
		}
	}

	/**
	 * Returns null for null or unrecognized names and never returns UNSPECIFIED; "DOUBLE" and
	 * "Double" both give DOUBLE.
	 */
	public static NumberType fromString(String s)
	{
		NumberType type = null;

		if (s != null)
		{
			s = s.toLowerCase();

			if ("byte".equals(s))
				type = BYTE;
			else if ("short".equals(s))
				type = SHORT;
			else if ("int".equals(s))
				type = INT;
			else if ("long".equals(s))
				type = LONG;
			else if ("float".equals(s))
				type = FLOAT;
			else if ("double".equals(s))
				type = DOUBLE;
		}

		return type;
	}
}
