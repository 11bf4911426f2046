/*
 * Resolves XML Schema type names, looked up by exact local name, to this library's built-in base
 * types and wraps them for RELAX NG. A fixed table built once in the constructor backs both entry
 * points. createDatatype wraps the base type as it is, while createDatatypeBuilder starts a fresh
 * builder around it so facets can be added before the type is derived. Names missing from the
 * table fail the same way in both.
 */
package com.obdelio.xml.rng.datatype;

import com.obdelio.xml.wxs.datatype.AnyURIType;
import com.obdelio.xml.wxs.datatype.Base64BinaryType;
import com.obdelio.xml.wxs.datatype.BooleanType;
import com.obdelio.xml.wxs.datatype.ByteType;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.DateTimeType;
import com.obdelio.xml.wxs.datatype.DateType;
import com.obdelio.xml.wxs.datatype.DecimalType;
import com.obdelio.xml.wxs.datatype.DoubleType;
import com.obdelio.xml.wxs.datatype.DurationType;
import com.obdelio.xml.wxs.datatype.ENTITIESType;
import com.obdelio.xml.wxs.datatype.ENTITYType;
import com.obdelio.xml.wxs.datatype.FloatType;
import com.obdelio.xml.wxs.datatype.GDayType;
import com.obdelio.xml.wxs.datatype.GMonthDayType;
import com.obdelio.xml.wxs.datatype.GMonthType;
import com.obdelio.xml.wxs.datatype.GYearMonthType;
import com.obdelio.xml.wxs.datatype.GYearType;
import com.obdelio.xml.wxs.datatype.HexBinaryType;
import com.obdelio.xml.wxs.datatype.IDREFSType;
import com.obdelio.xml.wxs.datatype.IDREFType;
import com.obdelio.xml.wxs.datatype.IDType;
import com.obdelio.xml.wxs.datatype.IntType;
import com.obdelio.xml.wxs.datatype.IntegerType;
import com.obdelio.xml.wxs.datatype.LanguageType;
import com.obdelio.xml.wxs.datatype.LongType;
import com.obdelio.xml.wxs.datatype.NCNameType;
import com.obdelio.xml.wxs.datatype.NMTOKENSType;
import com.obdelio.xml.wxs.datatype.NMTOKENType;
import com.obdelio.xml.wxs.datatype.NOTATIONType;
import com.obdelio.xml.wxs.datatype.NameType;
import com.obdelio.xml.wxs.datatype.NegativeIntegerType;
import com.obdelio.xml.wxs.datatype.NonNegativeIntegerType;
import com.obdelio.xml.wxs.datatype.NonPositiveIntegerType;
import com.obdelio.xml.wxs.datatype.NormalizedStringType;
import com.obdelio.xml.wxs.datatype.PositiveIntegerType;
import com.obdelio.xml.wxs.datatype.QNameType;
import com.obdelio.xml.wxs.datatype.ShortType;
import com.obdelio.xml.wxs.datatype.StringType;
import com.obdelio.xml.wxs.datatype.TimeType;
import com.obdelio.xml.wxs.datatype.TokenType;
import com.obdelio.xml.wxs.datatype.UnsignedByteType;
import com.obdelio.xml.wxs.datatype.UnsignedIntType;
import com.obdelio.xml.wxs.datatype.UnsignedLongType;
import com.obdelio.xml.wxs.datatype.UnsignedShortType;

import java.util.HashMap;

import org.relaxng.datatype.Datatype;
import org.relaxng.datatype.DatatypeBuilder;
import org.relaxng.datatype.DatatypeException;
import org.relaxng.datatype.DatatypeLibrary;

public class LibraryImpl implements DatatypeLibrary 
{
	/**
	 * Maps each type name to its shared BASE instance; the map is raw, so values are cast back to
	 * DataType on lookup. It is filled only by the constructor.
	 */
	private HashMap baseTypes;

	public LibraryImpl()
	{
		baseTypes = new HashMap();		

	// Primitive

		baseTypes.put("string", StringType.BASE);
		baseTypes.put("boolean", BooleanType.BASE);
		baseTypes.put("decimal", DecimalType.BASE);
		baseTypes.put("float", FloatType.BASE);
		baseTypes.put("double", DoubleType.BASE);
		baseTypes.put("duration", DurationType.BASE);
		baseTypes.put("dateTime", DateTimeType.BASE);
		baseTypes.put("time", TimeType.BASE);
		baseTypes.put("date", DateType.BASE);
		baseTypes.put("gYearMonth", GYearMonthType.BASE);
		baseTypes.put("gYear", GYearType.BASE);
		baseTypes.put("gMonthDay", GMonthDayType.BASE);
		baseTypes.put("gDay", GDayType.BASE);
		baseTypes.put("gMonth", GMonthType.BASE);
		baseTypes.put("hexBinary", HexBinaryType.BASE);
		baseTypes.put("base64Binary", Base64BinaryType.BASE);
		baseTypes.put("anyURI", AnyURIType.BASE);
		// Keys are case-sensitive and match the XML Schema spelling, so "QName" and "NOTATION"
		// resolve but "qname" does not.
		baseTypes.put("QName", QNameType.BASE);
		baseTypes.put("NOTATION", NOTATIONType.BASE);

	// Derived types.

		baseTypes.put("normalizedString", NormalizedStringType.BASE);
		// Derived types share the one table with the primitives, so a schema can name either kind
		// directly as a base.
		baseTypes.put("token", TokenType.BASE);
		baseTypes.put("language", LanguageType.BASE);
		baseTypes.put("NMTOKEN", NMTOKENType.BASE);
		baseTypes.put("NMTOKENS", NMTOKENSType.BASE);
		baseTypes.put("Name", NameType.BASE);
		baseTypes.put("NCName", NCNameType.BASE);
		baseTypes.put("ID", IDType.BASE);
		baseTypes.put("IDREF", IDREFType.BASE);
		baseTypes.put("IDREFS", IDREFSType.BASE);
		baseTypes.put("ENTITY", ENTITYType.BASE);
		baseTypes.put("ENTITIES", ENTITIESType.BASE);

		// Integer-derived names are looked up the same way; each is its own entry, so "int" is
		// found directly rather than by restricting "integer".
		baseTypes.put("integer", IntegerType.BASE);
		baseTypes.put("nonPositiveInteger", NonPositiveIntegerType.BASE);
		baseTypes.put("negativeInteger", NegativeIntegerType.BASE);
		baseTypes.put("long", LongType.BASE);
		baseTypes.put("int", IntType.BASE);
		baseTypes.put("short", ShortType.BASE);
		baseTypes.put("byte", ByteType.BASE);
		baseTypes.put("nonNegativeInteger", NonNegativeIntegerType.BASE);
		baseTypes.put("unsignedLong", UnsignedLongType.BASE);
		baseTypes.put("unsignedInt", UnsignedIntType.BASE);
		baseTypes.put("unsignedShort", UnsignedShortType.BASE);
		baseTypes.put("unsignedByte", UnsignedByteType.BASE);
		baseTypes.put("positiveInteger", PositiveIntegerType.BASE);
	}

	/**
	 * Returns a new builder on every call, so parameters added while deriving one type never reach
	 * another type derived from the same base.
	 */
	public DatatypeBuilder createDatatypeBuilder(String baseName)
		throws DatatypeException
	{
		// An unknown or null name finds nothing in the map and is reported with the requested
		// name.
		DataType base = (DataType) baseTypes.get(baseName);
		if (base == null)
		throw new DatatypeException(Msg.msg("unknownBaseType", baseName));

		return new BuilderImpl(base);
	}

	public Datatype createDatatype(String baseName)
		throws DatatypeException
	{
		// Same lookup as the builder path, but the result carries no facets, so it accepts exactly
		// what the base type accepts.
		DataType base = (DataType) baseTypes.get(baseName);
		if (base == null)
		throw new DatatypeException(Msg.msg("unknownBaseType", baseName));

		// A new wrapper is made per call, while the wrapped base type instance is shared.
		return new TypeImpl(base);
	}
}
