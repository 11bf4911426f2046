/*
 * Builds, once when the class loads, a lookup table from XSD-namespace names to the built-in
 * simple types, seeded with anySimpleType and anyType. The static initializer walks the entries
 * array in order. For each entry it resolves the base by name among the types already registered,
 * creates a SimpleType restricting that base, and derives its data type from the entry's data type
 * through a Restriction. After the loop it gives the three list types their item types and clears
 * the temporary enumeration on NOTATION. The private subclasses give the initializer access to
 * those fields, and get is a plain read of the finished map.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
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
import com.obdelio.xml.wxs.datatype.InvalidTypeException;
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
import com.obdelio.xml.wxs.datatype.Restriction;
import com.obdelio.xml.wxs.datatype.ShortType;
import com.obdelio.xml.wxs.datatype.StringType;
import com.obdelio.xml.wxs.datatype.TimeType;
import com.obdelio.xml.wxs.datatype.TokenType;
import com.obdelio.xml.wxs.datatype.UnsignedByteType;
import com.obdelio.xml.wxs.datatype.UnsignedIntType;
import com.obdelio.xml.wxs.datatype.UnsignedLongType;
import com.obdelio.xml.wxs.datatype.UnsignedShortType;
import com.obdelio.xml.wxs.datatype.Value;

import java.io.ObjectStreamException;
import java.util.HashMap;

/**
 * Holds only static state; class initialization runs the static block before any call to get, so
 * callers always see the full table.
 */
public class BuiltInType
{
    // NOTATION: an empty enumeration is forced to allow
    // deriving from this type.
    private static class MyNOTATIONType extends NOTATIONType {
        /**
         * Shared instance that the entries table uses as the starting data type for NOTATION; the
         * identity test in the static initializer compares against it.
         */
        public static final MyNOTATIONType BASE = new MyNOTATIONType();

        protected MyNOTATIONType() {
            super();
        }

        /**
         * Serialization hook: an instance whose baseType is null is replaced by the shared BASE,
         * so a deserialized base instance is the same object as BASE, while instances with a
         * baseType are kept as read.
         */
        private Object readResolve() throws ObjectStreamException {
            return (baseType == null) ? MyNOTATIONType.BASE : this;
        }

        /**
         * Runs on the derived NOTATION data type after derive has finished, undoing the empty
         * enumeration set before it; both the facet bit and the value array are cleared so neither
         * reports an enumeration.
         */
        private void unsetEnumeration() {
            // Clears the enumeration facet bit.
            facets &= ~0x10;
            enumeration = null;
        }
    }

    // NMTOKENS: setItemType.
    private static class MyNMTOKENSType extends NMTOKENSType {
        public static final MyNMTOKENSType BASE = new MyNMTOKENSType();

        protected MyNMTOKENSType() {
            super();
        }

        /**
         * Same resolution rule as for NOTATION, mapping a deserialized base instance back to this
         * class's BASE.
         */
        private Object readResolve() throws ObjectStreamException {
            return (baseType == null) ? MyNMTOKENSType.BASE : this;
        }

        /**
         * Private to the nested class, yet reachable from the enclosing class's static
         * initializer, which sets the item type once NMTOKEN's derived data type exists.
         */
        private void setItemType(DataType itemType) {
            this.itemType = itemType;
        }
    }

    // IDREFS: setItemType.
    private static class MyIDREFSType extends IDREFSType {
        public static final MyIDREFSType BASE = new MyIDREFSType();

        protected MyIDREFSType() {
            super();
        }

        private Object readResolve() throws ObjectStreamException {
            return (baseType == null) ? MyIDREFSType.BASE : this;
        }

        private void setItemType(DataType itemType) {
            this.itemType = itemType;
        }
    }

    // ENTITIES: setItemType.
    private static class MyENTITIESType extends ENTITIESType {
        public static final MyENTITIESType BASE = new MyENTITIESType();

        protected MyENTITIESType() {
            super();
        }

        private Object readResolve() throws ObjectStreamException {
            return (baseType == null) ? MyENTITIESType.BASE : this;
        }

        private void setItemType(DataType itemType) {
            this.itemType = itemType;
        }
    }

    /**
     * One row of the built-in table: the local name, the data type that derivation starts from,
     * and the base type's local name; both names are later resolved in the XSD namespace.
     */
    private static final class Entry {
        public String name;
        public DataType dataType;
        public String base; // name of the base type.

	public Entry(String name, DataType dataType, String base) {
            this.name = name;
            this.dataType = dataType;
            this.base = base;
        }
    }

    // NOTE For each item in this list, the declaration of its base type
    // appears earlier in the array.
    private static final Entry[] entries = {
        // primitive types
        new Entry("string"       , StringType.BASE       , "anySimpleType"),
        new Entry("boolean"      , BooleanType.BASE      , "anySimpleType"),
        new Entry("decimal"      , DecimalType.BASE      , "anySimpleType"),
        new Entry("float"        , FloatType.BASE        , "anySimpleType"),
        new Entry("double"       , DoubleType.BASE       , "anySimpleType"),
        new Entry("duration"     , DurationType.BASE     , "anySimpleType"),
        new Entry("dateTime"     , DateTimeType.BASE     , "anySimpleType"),
        new Entry("time"         , TimeType.BASE         , "anySimpleType"),
        new Entry("date"         , DateType.BASE         , "anySimpleType"),
        new Entry("gYearMonth"   , GYearMonthType.BASE   , "anySimpleType"),
        new Entry("gYear"        , GYearType.BASE        , "anySimpleType"),
        new Entry("gMonthDay"    , GMonthDayType.BASE    , "anySimpleType"),
        new Entry("gDay"         , GDayType.BASE         , "anySimpleType"),
        new Entry("gMonth"       , GMonthType.BASE       , "anySimpleType"),
        new Entry("hexBinary"    , HexBinaryType.BASE    , "anySimpleType"),
        new Entry("base64Binary" , Base64BinaryType.BASE , "anySimpleType"),
        new Entry("anyURI"       , AnyURIType.BASE       , "anySimpleType"),
        new Entry("QName"        , QNameType.BASE        , "anySimpleType"),
        new Entry("NOTATION"     , MyNOTATIONType.BASE   , "anySimpleType"),

        // derived string types
        new Entry("normalizedString", NormalizedStringType.BASE, "string"),
        new Entry("token"           , TokenType.BASE           ,
                                      "normalizedString"       ),
        new Entry("language"        , LanguageType.BASE        , "token"),
        new Entry("NMTOKEN"         , NMTOKENType.BASE         , "token"),
        new Entry("NMTOKENS"        , MyNMTOKENSType.BASE      ,
                                      "anySimpleType"          ),

        new Entry("Name"            , NameType.BASE            , "token"),
        new Entry("NCName"          , NCNameType.BASE          , "Name" ),
        new Entry("ID"              , IDType.BASE              , "NCName"),
        new Entry("IDREF"           , IDREFType.BASE           , "NCName"),
        new Entry("IDREFS"          , MyIDREFSType.BASE   ,   "anySimpleType"),
        new Entry("ENTITY"          , ENTITYType.BASE          , "NCName"),
        new Entry("ENTITIES"        , MyENTITIESType.BASE      ,
                                      "anySimpleType"          ),

        new Entry("integer"             , IntegerType.BASE             ,
		                                  "decimal"            ),
        new Entry("nonPositiveInteger"  , NonPositiveIntegerType.BASE  ,
		                                  "integer"            ),
        new Entry("negativeInteger"     , NegativeIntegerType.BASE     ,
		                                  "nonPositiveInteger" ),
        new Entry("long"                , LongType.BASE, "integer"     ),
        new Entry("int"                 , IntType.BASE    , "long"     ),
        new Entry("short"               , ShortType.BASE  , "int"      ),
        new Entry("byte"                , ByteType.BASE   , "short"    ),
        new Entry("nonNegativeInteger"  , NonNegativeIntegerType.BASE  ,
		                                  "integer"            ),
        new Entry("unsignedLong"        , UnsignedLongType.BASE        ,
		                                  "nonNegativeInteger" ),
        new Entry("unsignedInt"         , UnsignedIntType.BASE         ,
		                                  "unsignedLong"       ),
        new Entry("unsignedShort"       , UnsignedShortType.BASE       ,
		                                  "unsignedInt"        ),
        new Entry("unsignedByte"        , UnsignedByteType.BASE        ,
		                                  "unsignedShort"      ),
        new Entry("positiveInteger"     , PositiveIntegerType.BASE     ,
		                                  "nonNegativeInteger" )
    };

    // Map<Name typeName, Type type>
    private static HashMap types;

    static {
        // Keys are Names built by Name.get, so lookups must build their keys the same way;
        // anySimpleType goes in first because every primitive entry and the three list entries
        // name it as base.
        types = new HashMap();

        types.put(SimpleType.XSD_ANY_SIMPLE_TYPE, SimpleType.ANY);
        types.put(ComplexType.XSD_ANY_TYPE, ComplexType.ANY);

        for (int i = 0; i < entries.length; ++i) {
            Entry entry = entries[i];

            // The declaration of its base type appears earlier
            // in the array.

            SimpleType baseType =
                (SimpleType) types.get(Name.get(Namespace.XSD, entry.base));
            // A null base means an entry names a type that is later in the array or not registered
            // at all, e.g. moving token above normalizedString; the exception makes class
            // initialization fail rather than leave a partial table.
            if (baseType == null) {
                throw new RuntimeException("entries not properly ordered");
            }

            Name typeName = Name.get(Namespace.XSD, entry.name);
            DataType dataType = entry.dataType;

	    // The SimpleType is created before it has a data type because Restriction.derive takes the
	    // type being derived; setDataType completes it afterwards.
	    SimpleType type = new SimpleType(
                typeName, baseType, Type.RESTRICTION,
                false, 0, 0);

	    // The entry's data type only seeds the Restriction; whatever derive returns, not the
	    // entry's value, becomes this type's data type.
	    Restriction restriction = new Restriction(dataType);

            DataType derivedDataType = null;

	    try {
                // NOTATION: make it an empty enumeration to allow
                // deriving from this type.
		if (dataType == MyNOTATIONType.BASE) {
	            // dataType is compared by identity with the singleton, so only the NOTATION row
	            // takes this branch.
	            restriction.setEnumeration(new Value[0]);
                }

		derivedDataType = restriction.derive(type);
	    } catch (InvalidTypeException e) {
                // On an InvalidTypeException the trace is printed and derivedDataType stays null,
                // so the type is still registered, with a null data type.
                e.printStackTrace();
	    }

	    type.setDataType(derivedDataType);
            types.put(typeName, type);
        }

        // NOTATION: unset enumeration, making it
        // useable in derived types.

        SimpleType NOTATION =
            (SimpleType)
            types.get(Name.get(Namespace.XSD, "NOTATION"));
        // The cast requires derive to have returned a MyNOTATIONType for the NOTATION entry; the
        // enumeration can be cleared now because derivation no longer needs it.
        MyNOTATIONType NOTATIONType =
            (MyNOTATIONType) NOTATION.getDataType();
        NOTATIONType.unsetEnumeration();

        // NMTOKENS: set itemType.

        SimpleType NMTOKEN =
            (SimpleType)
            types.get(Name.get(Namespace.XSD, "NMTOKEN"));
        SimpleType NMTOKENS =
            (SimpleType)
            types.get(Name.get(Namespace.XSD, "NMTOKENS"));
        MyNMTOKENSType NMTOKENSType =
            (MyNMTOKENSType) NMTOKENS.getDataType();
        // Item types can be set only after the loop, once both the list type and its item type are
        // in the map; the casts here and for IDREFS and ENTITIES require derive to have kept each
        // list entry's subclass.
        NMTOKENSType.setItemType(NMTOKEN.getDataType());

        // IDREFS: set itemType.

        SimpleType IDREF =
            (SimpleType)
            types.get(Name.get(Namespace.XSD, "IDREF"));
        SimpleType IDREFS =
            (SimpleType)
            types.get(Name.get(Namespace.XSD, "IDREFS"));
        MyIDREFSType IDREFSType =
            (MyIDREFSType) IDREFS.getDataType();
        // IDREFS takes IDREF's derived data type, not IDREFType.BASE, as its item type.
        IDREFSType.setItemType(IDREF.getDataType());

        // ENTITIES: set itemType.

        SimpleType ENTITY =
            (SimpleType)
            types.get(Name.get(Namespace.XSD, "ENTITY"));
        SimpleType ENTITIES =
            (SimpleType)
            types.get(Name.get(Namespace.XSD, "ENTITIES"));
        MyENTITIESType ENTITIESType =
            (MyENTITIESType) ENTITIES.getDataType();
        // ENTITIES likewise takes ENTITY's derived data type as its item type.
        ENTITIESType.setItemType(ENTITY.getDataType());
    }

    /**
     * Returns the registered entry for a full Name, or null for any name not put in the map; the
     * map holds anySimpleType, anyType and one SimpleType per entry.
     */
    public static Type get(Name typeName) {
        return (Type) types.get(typeName);
    }

} // BuiltInType
