/*
 * Collects RELAX NG datatype parameters against one XML Schema base type and turns them into a
 * derived type. Each addParameter call maps a facet name onto the shared Restriction and converts
 * its errors to DatatypeException. Pattern values are the exception: they are only gathered as
 * text. createDatatype then compiles the gathered patterns, sets them on the Restriction and
 * derives the final type, so patterns are checked only at that point.
 */
package com.obdelio.xml.rng.datatype;

import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.datatype.InvalidTypeException;
import com.obdelio.xml.wxs.datatype.Pattern;
import com.obdelio.xml.wxs.datatype.Restriction;

import org.relaxng.datatype.Datatype;
import org.relaxng.datatype.DatatypeBuilder;
import org.relaxng.datatype.DatatypeException;
import org.relaxng.datatype.ValidationContext;

public class BuilderImpl extends ValidationContextWrapper
	implements DatatypeBuilder
{
	private Restriction restrict;
	/**
	 * Alternation of every non-empty pattern parameter so far, each in parentheses; null until the
	 * first one, which is how createDatatype tells whether any pattern was given.
	 */
	private StringBuffer regexp;
	
	public BuilderImpl(DataType dt)
	{
		restrict = new Restriction(dt);
		regexp = null;
	}

	public void addParameter(String localName, String value, 
		ValidationContext context)
		throws DatatypeException
	{
		// Stored first so that the facet values parsed below use the context of this parameter for
		// prefix and unparsed-entity lookups, because they receive this object as their resolver;
		// a later call replaces it.
		this.context = context;

		if ("length".equals(localName))
		{
			try {
				restrict.setLength(parseNonNegativeInt(value, "length"), false);
			}
			catch (InvalidTypeException e)
			{
				throw new DatatypeException(e.getMessage());
			}
		}
		else if ("minLength".equals(localName))
		{
			try {
				restrict.setMinLength(parseNonNegativeInt(value, "minLength"),
					false);
			}
			catch (InvalidTypeException e)
			{
				throw new DatatypeException(e.getMessage());
			}
		}
		else if ("maxLength".equals(localName))
		{
			try {
				restrict.setMaxLength(parseNonNegativeInt(value, "maxLength"),
					false);
			}
			catch (InvalidTypeException e)
			{
				throw new DatatypeException(e.getMessage());
			}
		}
		else if ("pattern".equals(localName))
		{
			if (value.length() > 0)
			{
				// The first pattern starts the buffer and later ones are joined with '|', so
				// values "a+" then "b" give "(a+)|(b)"; the parentheses keep each value's own
				// alternatives grouped. An empty value adds nothing.
				if (regexp == null)
					regexp = new StringBuffer();
				else
					regexp.append('|');

				regexp.append('(');
				regexp.append(value);
				regexp.append(')');
			}
		}
		else if ("maxInclusive".equals(localName))
		{
			try {
				restrict.setMaxInclusive(value, this, this, false);
			}
			catch (InvalidDataException e)
			{
				throw new DatatypeException(e.getMessage());
			}
			catch (InvalidTypeException e)
			{
				throw new DatatypeException(e.getMessage());
			}
		}
		else if ("maxExclusive".equals(localName))
		{
			try {
				restrict.setMaxExclusive(value, this, this, false);
			}
			catch (InvalidDataException e)
			{
				throw new DatatypeException(e.getMessage());
			}
			catch (InvalidTypeException e)
			{
				throw new DatatypeException(e.getMessage());
			}
		}
		else if ("minExclusive".equals(localName))
		{
			try {
				restrict.setMinExclusive(value, this, this, false);
			}
			catch (InvalidDataException e)
			{
				throw new DatatypeException(e.getMessage());
			}
			catch (InvalidTypeException e)
			{
				throw new DatatypeException(e.getMessage());
			}
		}
		else if ("minInclusive".equals(localName))
		{
			try {
				restrict.setMinInclusive(value, this, this, false);
			}
			catch (InvalidDataException e)
			{
				throw new DatatypeException(e.getMessage());
			}
			catch (InvalidTypeException e)
			{
				throw new DatatypeException(e.getMessage());
			}
		}
		else if ("totalDigits".equals(localName))
		{
			try {
				restrict.setTotalDigits(parseNonNegativeInt(value, "totalDigits"), 
					false);
			}
			catch (InvalidTypeException e)
			{
				throw new DatatypeException(e.getMessage());
			}
		}
		else if ("fractionDigits".equals(localName))
		{
			try {
				restrict.setFractionDigits(parseNonNegativeInt(value, 
					"fractionDigits"), false);
			}
			catch (InvalidTypeException e)
			{
				throw new DatatypeException(e.getMessage());
			}
		}
		else if ("whiteSpace".equals(localName))
		throw new DatatypeException(Msg.msg("whiteSpaceParam"));
		else if ("enumeration".equals(localName))
		throw new DatatypeException(Msg.msg("enumerationParam"));
		else
		throw new DatatypeException(Msg.msg("unknownParam", localName));
	}

	private static final int parseNonNegativeInt(String value, String localName)
		throws DatatypeException
	{
		// Surrounding whitespace is allowed, so " 5 " gives 5; a value that does not parse,
		// including one too large for an int, becomes -1 and so fails the same check as "-3".
		value = value.trim();
	
		int n;
		try {
			n = Integer.parseInt(value);
		}
		catch (NumberFormatException nfe)
		{
			n = -1;
		}

		if (n < 0)
		throw new DatatypeException(Msg.msg("expectedNonNegativeInt", localName, 
			value));

		return n;
	}
	
	public Datatype createDatatype()
		throws DatatypeException
	{
		if (regexp != null)
		{
			String buf = regexp.toString();

			Pattern p;
			try {
				// A malformed combined expression is reported with the whole joined text, not the
				// single parameter that caused it.
				p = new Pattern(buf);
			}
			catch (IllegalArgumentException e)
			{
				throw new DatatypeException(Msg.msg("invalidRegexp", buf, 
					e.getMessage()));
			}

			try {
				restrict.setPattern(p);
			}
			catch (InvalidTypeException e)
			{
				throw new DatatypeException(e.getMessage());
			}
		}
	
		DataType dt;
		try {
			// Derivation runs after the pattern is set, so it sees every facet given; its failures
			// surface here rather than in addParameter.
			dt = restrict.derive();
		}
		catch (InvalidTypeException e)
		{
			throw new DatatypeException(e.getMessage());
		}
	
		return new TypeImpl(dt);
	}
}
