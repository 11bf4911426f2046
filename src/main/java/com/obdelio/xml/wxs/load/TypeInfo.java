/*
 * Holds shared helpers for schema type definitions, which subclasses turn into validation Types
 * through toType. applyFacets walks loaded facet records and applies each one to a Restriction,
 * parsing lengths and digit counts with parseNonNegativeInt and whiteSpace with parseWhiteSpace.
 * Patterns and enumeration values are gathered across the whole facet array and set once at the
 * end. checkNotations confirms that each enumeration value of a datatype names a notation declared
 * in the schema.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.datatype.InvalidTypeException;
import com.obdelio.xml.wxs.datatype.Pattern;
import com.obdelio.xml.wxs.datatype.QNameValue;
import com.obdelio.xml.wxs.datatype.Restriction;
import com.obdelio.xml.wxs.datatype.Value;
import com.obdelio.xml.wxs.validate.Schema;
import com.obdelio.xml.wxs.validate.Type;

import java.util.Vector;

abstract class TypeInfo extends Info
{
    protected TypeInfo(Info source)
    {
        super(source);
    }

    public abstract Type toType(LoadState state);

    /**
     * Reports every undeclared notation rather than stopping at the first, and returns false if
     * any was missing; every enumeration value must be a QNameValue or the cast throws
     * ClassCastException.
     */
    protected static boolean
    checkNotations(DataType dt, Info info, String constraint, 
		   LoadState state)
    {
	boolean success = true;

	Schema schema = state.schema;
        Value[] enumeration = dt.getEnumeration();

        for(int i = 0; i < enumeration.length; ++i)
        {
	    Name name = ((QNameValue) enumeration[i]).getName();

	    if(schema.getNotation(name) == null)
	    {
		success = false;

                state.errors.append(info, constraint, "undeclaredNotation",
                    name.format(false, info));
	    }
	}

	return success;
    }

    protected static void
    applyFacets(Restriction restriction, FacetInfo[] facets)
	throws InvalidDataException, InvalidTypeException
    {
        StringBuffer pattern = null;
        Vector enumeration = null;

        // Facet codes are single bits, and any code not handled below is skipped silently.
        for(int i = 0; i < facets.length; ++i)
        {
	    FacetInfo f = facets[i];

            switch(f.facet)
            {
            case 1:
                restriction.setLength(parseNonNegativeInt(f.value, "length"),
                                      f.fixed);
                break;
            case 2:
                restriction.setMinLength(
                    parseNonNegativeInt(f.value, "minLength"), f.fixed);
                break;
            case 4:
                restriction.setMaxLength(
                    parseNonNegativeInt(f.value, "maxLength"), f.fixed);
                break;
            case 8:
		// Patterns are combined into one alternation below.
		if(f.value.length() == 0)
		    break;
		
		// An empty value adds no empty alternative. For values "a" and "b[0-9]" the buffer ends as
		// "(a)|(b[0-9])", with the parentheses keeping each pattern's own alternatives apart.
		if(pattern == null)
		    pattern = new StringBuffer();
		else
		    pattern.append('|');

                pattern.append('(');
                pattern.append(f.value);
                pattern.append(')');
                break;
	    case 16:
                if(enumeration == null)
                    enumeration = new Vector();

                // Each entry is parsed by the base type, with the facet passed along as context,
                // so it becomes a typed Value of that base type.
                Value value = restriction.getBaseType().valueOf(
		    f.value, f);
		
                enumeration.addElement(value);
                break;
            case 32:
                restriction.setWhiteSpace(parseWhiteSpace(f.value), f.fixed);
                break;
            case 64:
                // Bound facets pass the raw string and the facet itself, leaving the conversion to
                // the Restriction.
                restriction.setMaxInclusive(f.value, f, null, f.fixed);
                break;
            case 128:
                restriction.setMaxExclusive(f.value, f, null, f.fixed);
                break;
            case 256:
                restriction.setMinExclusive(f.value, f, null, f.fixed);
                break;
            case 512:
                restriction.setMinInclusive(f.value, f, null, f.fixed);
                break;
            case 1024:
                restriction.setTotalDigits(
                    parseNonNegativeInt(f.value, "totalDigits"), f.fixed);
                break;
            case 2048:
                restriction.setFractionDigits(
                    parseNonNegativeInt(f.value, "fractionDigits"), f.fixed);
                break;
            default:
                break;
            }
        }

        if(pattern != null)
	{
            Pattern p = null;
            try
            {
                p = new Pattern(pattern.toString());
            }
            catch(IllegalArgumentException e)
            {
                // The message quotes the whole combined pattern, since the combination is what
                // failed to compile.
                throw new IllegalArgumentException(
		    Msg.msg("invalidFacet2", pattern.toString(), 
			    "pattern", e.getMessage()));
            }

            restriction.setPattern(p);
        }

        if(enumeration != null)
	{
            // All enumeration facets are set together as one array, in the order they appeared.
            Value[] e = new Value[enumeration.size()];
            enumeration.copyInto(e);
	    
            restriction.setEnumeration(e);
        }
    }

    /**
     * Maps the trimmed strings "preserve", "replace" and "collapse" to 0, 1 and 2; matching is
     * case-sensitive, so "Collapse" throws.
     */
    protected static int
    parseWhiteSpace(String ws)
    {
	ws = ws.trim();

        if(ws.equals("preserve"))
            return 0;
        else if(ws.equals("replace"))
            return 1;
        else if(ws.equals("collapse"))
            return 2;
        else
            throw new IllegalArgumentException(
		Msg.msg("invalidFacet", ws, "whiteSpace"));
    }

    protected static int
    parseNonNegativeInt(String value, String name)
    {
	value = value.trim();

	int n;

	try
	{
	    n = Integer.parseInt(value);
	}
	catch(NumberFormatException e)
	{
	    // A non-numeric value becomes -1 so that it takes the same error path as a negative
	    // number: "abc" and "-3" both throw, while " 5 " gives 5.
	    n = -1;
	}

	if(n < 0)
	    throw new IllegalArgumentException(
		Msg.msg("invalidFacet", value, name));

	return n;
    }
}
