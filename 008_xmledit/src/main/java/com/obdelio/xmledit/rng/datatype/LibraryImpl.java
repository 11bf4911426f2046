package com.obdelio.xmledit.rng.datatype;

import com.obdelio.xmledit.xsd.datatype.AnyURIType;
import com.obdelio.xmledit.xsd.datatype.Base64BinaryType;
import com.obdelio.xmledit.xsd.datatype.BooleanType;
import com.obdelio.xmledit.xsd.datatype.ByteType;
import com.obdelio.xmledit.xsd.datatype.DataType;
import com.obdelio.xmledit.xsd.datatype.DateTimeType;
import com.obdelio.xmledit.xsd.datatype.DateType;
import com.obdelio.xmledit.xsd.datatype.DecimalType;
import com.obdelio.xmledit.xsd.datatype.DoubleType;
import com.obdelio.xmledit.xsd.datatype.DurationType;
import com.obdelio.xmledit.xsd.datatype.ENTITIESType;
import com.obdelio.xmledit.xsd.datatype.ENTITYType;
import com.obdelio.xmledit.xsd.datatype.FloatType;
import com.obdelio.xmledit.xsd.datatype.GDayType;
import com.obdelio.xmledit.xsd.datatype.GMonthDayType;
import com.obdelio.xmledit.xsd.datatype.GMonthType;
import com.obdelio.xmledit.xsd.datatype.GYearMonthType;
import com.obdelio.xmledit.xsd.datatype.GYearType;
import com.obdelio.xmledit.xsd.datatype.HexBinaryType;
import com.obdelio.xmledit.xsd.datatype.IDREFSType;
import com.obdelio.xmledit.xsd.datatype.IDREFType;
import com.obdelio.xmledit.xsd.datatype.IDType;
import com.obdelio.xmledit.xsd.datatype.IntType;
import com.obdelio.xmledit.xsd.datatype.IntegerType;
import com.obdelio.xmledit.xsd.datatype.LanguageType;
import com.obdelio.xmledit.xsd.datatype.LongType;
import com.obdelio.xmledit.xsd.datatype.NCNameType;
import com.obdelio.xmledit.xsd.datatype.NMTOKENSType;
import com.obdelio.xmledit.xsd.datatype.NMTOKENType;
import com.obdelio.xmledit.xsd.datatype.NOTATIONType;
import com.obdelio.xmledit.xsd.datatype.NameType;
import com.obdelio.xmledit.xsd.datatype.NegativeIntegerType;
import com.obdelio.xmledit.xsd.datatype.NonNegativeIntegerType;
import com.obdelio.xmledit.xsd.datatype.NonPositiveIntegerType;
import com.obdelio.xmledit.xsd.datatype.NormalizedStringType;
import com.obdelio.xmledit.xsd.datatype.PositiveIntegerType;
import com.obdelio.xmledit.xsd.datatype.QNameType;
import com.obdelio.xmledit.xsd.datatype.ShortType;
import com.obdelio.xmledit.xsd.datatype.StringType;
import com.obdelio.xmledit.xsd.datatype.TimeType;
import com.obdelio.xmledit.xsd.datatype.TokenType;
import com.obdelio.xmledit.xsd.datatype.UnsignedByteType;
import com.obdelio.xmledit.xsd.datatype.UnsignedIntType;
import com.obdelio.xmledit.xsd.datatype.UnsignedLongType;
import com.obdelio.xmledit.xsd.datatype.UnsignedShortType;

import java.util.HashMap;

import org.relaxng.datatype.Datatype;
import org.relaxng.datatype.DatatypeBuilder;
import org.relaxng.datatype.DatatypeException;
import org.relaxng.datatype.DatatypeLibrary;

/**
 * Maps the local names of the XML Schema built-in types to their shared base DataType objects.
 * Lookups are case-sensitive, so "id" and "ID" differ.
 */
public class LibraryImpl implements DatatypeLibrary 
{
	private HashMap baseTypes;

	public LibraryImpl()
	{
		// The table is filled only here and is read-only afterwards.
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
		baseTypes.put("QName", QNameType.BASE);
		baseTypes.put("NOTATION", NOTATIONType.BASE);

	// Derived types.

		baseTypes.put("normalizedString", NormalizedStringType.BASE);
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

	public DatatypeBuilder createDatatypeBuilder(String baseName)
		throws DatatypeException
	{
		// Null and any name absent from the table, such as "anySimpleType" or "anyType", are
		// rejected.
		DataType base = (DataType) baseTypes.get(baseName);
		if (base == null)
		throw new DatatypeException(Msg.msg("unknownBaseType", baseName));

		// The builder starts from the shared base type and adds facets to a new Restriction on top
		// of it.
		return new BuilderImpl(base);
	}

	/**
	 * Used when a data element has no params: the base type is wrapped as is, with no derivation
	 * step.
	 */
	public Datatype createDatatype(String baseName)
		throws DatatypeException
	{
		DataType base = (DataType) baseTypes.get(baseName);
		if (base == null)
		throw new DatatypeException(Msg.msg("unknownBaseType", baseName));

		return new TypeImpl(base);
	}
}
