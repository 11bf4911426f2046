/*
 * Tests the XML Schema datatype classes through their public entry points: valueOf for lexical
 * parsing, whitespace normalization, Restriction for deriving types with facets, and the value
 * classes for dates, binary data and languages. Failures are checked by the constraint code on
 * InvalidDataException (bad values) or InvalidTypeException (bad type definitions) rather than by
 * message text. Some facet errors surface when a setter is called, others only in derive(), and
 * the tests pin down which. The isValid helper turns a rejected value into false so many cases fit
 * in one line.
 */
package com.obdelio.xml.wxs.datatype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class DataTypeTest
{
    /**
     * Only InvalidDataException maps to false; any other exception propagates and fails the test.
     */
    private static boolean isValid(DataType type, String s)
    {
        try {
            type.valueOf(s);
            return true;
        } catch (InvalidDataException e) {
            return false;
        }
    }

    @Test
    public void lexicalChecksAndWhiteSpace()
        throws Exception
    {
        // Leading and trailing whitespace is stripped before parsing, but an inner space is
        // rejected, and 2147483648 is one past the largest Java int.
        assertTrue(isValid(IntType.BASE, " 42\n"));
        assertFalse(isValid(IntType.BASE, "4 2"));
        assertFalse(isValid(IntType.BASE, "2147483648"));
        assertTrue(isValid(NCNameType.BASE, "a-b"));
        assertFalse(isValid(NCNameType.BASE, "a:b"));
        assertFalse(isValid(BooleanType.BASE, "yes"));

        // string preserves whitespace, normalizedString replaces it, token collapses it.
        assertEquals(" a\tb ", StringType.BASE.normalizeWhiteSpace(" a\tb "));
        assertEquals(" a b ", NormalizedStringType.BASE.normalizeWhiteSpace(" a\tb "));
        assertEquals("a b", TokenType.BASE.normalizeWhiteSpace(" a\t\n b "));
        assertEquals(DataType.WhiteSpace.COLLAPSE, TokenType.BASE.getWhiteSpace());

        try {
            IntType.BASE.valueOf("x");
            fail();
        } catch (InvalidDataException e) {
            // The constraint code names the rule that failed, so tests can tell a lexical error
            // from a facet error.
            assertEquals("cvc-datatype-valid.1.2.1", e.getConstraint());
        }
    }

    @Test
    public void derivedTypeChecksFacets()
        throws Exception
    {
        Restriction r = new Restriction(StringType.BASE);
        r.setMinLength(2, false);
        r.setMaxLength(4, false);
        r.setPattern(new Pattern("[a-z]+\\d?"));
        // Facets are only recorded by the setters; derive() builds the new type from the base plus
        // these facets.
        DataType t = r.derive();

        assertTrue(isValid(t, "abc1"));
        assertFalse(isValid(t, "a"));      // too short
        assertFalse(isValid(t, "abcde"));  // too long
        assertFalse(isValid(t, "AB"));     // pattern
        // "ab12" has four characters, within the length bounds, so only the pattern rejects it:
        // \d? allows one digit at most.
        assertFalse(isValid(t, "ab12"));   // pattern matches the whole string only

        // A restriction of t keeps its facets and adds its own.
        Restriction r2 = new Restriction(t);
        // Both enumerated values also satisfy t's length and pattern; "abcd" below passes t but is
        // outside the enumeration.
        r2.setEnumeration(new String[] { "ab", "abc" }, null, null);
        DataType t2 = r2.derive();
        assertTrue(isValid(t2, "abc"));
        assertFalse(isValid(t2, "abcd"));
        assertEquals(2, t2.getEnumeratedValues().length);
        // Deriving t2 leaves t unchanged: t still has no enumeration facet.
        assertNull(t.getEnumeratedValues());

        // Bounds and digits on a numeric type.
        Restriction r3 = new Restriction(DecimalType.BASE);
        r3.setMinExclusive("0", null, null, false);
        r3.setMaxInclusive("100", null, null, false);
        r3.setFractionDigits(2, false);
        DataType t3 = r3.derive();
        // "100.00" equals the inclusive maximum despite its trailing zeros, "0" hits the exclusive
        // minimum, and "1.125" has three fraction digits against a limit of 2.
        assertTrue(isValid(t3, "100.00"));
        assertTrue(isValid(t3, "0.01"));
        assertFalse(isValid(t3, "0"));
        assertFalse(isValid(t3, "100.01"));
        assertFalse(isValid(t3, "1.125"));

        try {
            t3.valueOf("0");
            fail();
        } catch (InvalidDataException e) {
            // The failing bound is named by its facet, so the reason for rejecting "0" can be told
            // apart from other facets.
            assertEquals("cvc-minExclusive-valid", e.getConstraint());
        }
    }

    @Test
    public void digitFacets()
        throws Exception
    {
        // Neither the sign nor a zero integer part counts as a digit.
        DataType[] types = { ByteType.BASE, ShortType.BASE, IntType.BASE, LongType.BASE,
                             IntegerType.BASE, DecimalType.BASE };
        for (DataType base : types) {
            Restriction r = new Restriction(base);
            r.setTotalDigits(2, false);
            // "-12" has two digits, so it fits totalDigits 2 on each integral base and on decimal;
            // the base's toString labels any failing case.
            assertTrue(base.toString(), isValid(r.derive(), "-12"));
        }
        Restriction r = new Restriction(DecimalType.BASE);
        r.setTotalDigits(2, false);
        r.setFractionDigits(2, false);
        DataType t = r.derive();
        // "0.05" counts two digits because the leading zero does not count; "1E1" is rejected
        // since exponent notation is not decimal syntax.
        assertTrue(isValid(t, "0.05"));
        assertFalse(isValid(t, "1E1"));
        // A small value prints as plain digits, not in exponent notation.
        assertEquals("0.0000001", DecimalType.BASE.valueOf("0.0000001").toString());

        // fractionDigits may only decrease.
        try {
            // t already has fractionDigits 2, so a restriction of it asking for 3 fails at once in
            // the setter.
            new Restriction(t).setFractionDigits(3, false);
            fail();
        } catch (InvalidTypeException e) {
            assertEquals("fractionDigits-valid-restriction", e.getConstraint());
        }
    }

    @Test
    public void invalidRestrictions()
        throws Exception
    {
        Restriction r = new Restriction(BooleanType.BASE);
        try {
            // boolean has no length facet, so the error comes from the setter, before derive() is
            // reached.
            r.setMaxLength(3, false);
            fail();
        } catch (InvalidTypeException e) {
            assertEquals("cos-applicable-facets", e.getConstraint());
        }

        // A restriction may only narrow the range of its base.
        Restriction r1 = new Restriction(IntType.BASE);
        r1.setMaxInclusive("10", null, null, false);
        DataType t1 = r1.derive();
        Restriction r2 = new Restriction(t1);
        try {
            // The base t1 already caps at 10; 11 would widen the range, and this is caught in the
            // setter.
            r2.setMaxInclusive("11", null, null, false);
            fail();
        } catch (InvalidTypeException e) {
            assertEquals("maxInclusive-valid-restriction.1", e.getConstraint());
        }

        Restriction r3 = new Restriction(StringType.BASE);
        r3.setMinLength(5, false);
        r3.setMaxLength(2, false);
        try {
            // Each setter alone accepts its value; only derive() compares minLength 5 with
            // maxLength 2.
            r3.derive();
            fail();
        } catch (InvalidTypeException e) {
            assertEquals("minLength-less-than-equal-to-maxLength", e.getConstraint());
        }

        // Whitespace handling can only get stricter.
        Restriction r4 = new Restriction(TokenType.BASE);
        try {
            // token already collapses whitespace, and this setter call is rejected on it.
            r4.setWhiteSpace(0, false);
            fail();
        } catch (InvalidTypeException e) {
            assertEquals("whiteSpace-valid-restriction", e.getConstraint());
        }

        try {
            // A malformed regular expression fails in the Pattern constructor with
            // IllegalArgumentException, not with a schema exception.
            new Pattern("[a-");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void listAndUnion()
        throws Exception
    {
        Restriction r = new Restriction(new ListType(IntType.BASE));
        r.setLength(2, false);
        DataType pair = r.derive();
        // Item separators are collapsed, so "  1\n 2 " gives exactly two items, the count the
        // length facet checks, and prints with single spaces.
        ListValue v = (ListValue) pair.valueOf("  1\n 2 ");
        assertEquals(2, v.length());
        assertEquals("1 2", v.toString());
        assertFalse(isValid(pair, "1 2 3"));
        // Each item is checked against the item type, so "x" fails as an int.
        assertFalse(isValid(pair, "1 x"));
        assertTrue(isValid(IDREFSType.BASE, "a b"));
        // IDREFS needs at least one item, so the empty string is rejected.
        assertFalse(isValid(IDREFSType.BASE, ""));

        UnionType u = new UnionType(new DataType[] { IntType.BASE, BooleanType.BASE });
        // The value's class shows which member type accepted the string: "12" parses as int,
        // "true" as boolean.
        assertTrue(u.valueOf("12") instanceof IntValue);
        assertTrue(u.valueOf("true") instanceof BooleanValue);
        assertFalse(isValid(u, "maybe"));

        // A list of lists is not allowed.
        Restriction r2 = new Restriction(new ListType(new ListType(IntType.BASE)));
        try {
            // Building the nested ListType succeeds; the list-of-lists rule is only enforced by
            // derive().
            r2.derive();
            fail();
        } catch (InvalidTypeException e) {
            assertEquals("cos-list-of-atomic", e.getConstraint());
        }
    }

    @Test
    public void equalTypes()
        throws Exception
    {
        Restriction r1 = new Restriction(StringType.BASE);
        r1.setMaxLength(3, false);
        Restriction r2 = new Restriction(StringType.BASE);
        r2.setMaxLength(3, false);
        Restriction r3 = new Restriction(StringType.BASE);
        r3.setMaxLength(4, false);
        DataType t1 = r1.derive(), t2 = r2.derive(), t3 = r3.derive();

        // Equality is by definition, not identity: two types derived separately with the same
        // facets are equal with equal hash codes, and lists compare by item type.
        assertEquals(t1, t2);
        assertEquals(t1.hashCode(), t2.hashCode());
        assertFalse(t1.equals(t3));
        assertEquals(new ListType(IntType.BASE), new ListType(IntType.BASE));
        assertFalse(new ListType(IntType.BASE).equals(new ListType(LongType.BASE)));
    }

    @Test
    public void dateTimeValues()
        throws Exception
    {
        DateTimeValue dt = DateTimeValue.parseDateTime("2002-10-10T12:00:00-05:00");
        // format keeps the offset as written, while toString shifts 12:00-05:00 to 17:00Z, and
        // equality compares that UTC instant.
        assertEquals("2002-10-10T12:00:00-05:00", dt.format());
        // toString normalizes to UTC.
        assertEquals("2002-10-10T17:00:00Z", dt.toString());
        assertEquals(dt, DateTimeValue.parseDateTime("2002-10-10T17:00:00Z"));
        // Fractional seconds survive formatting, and no timezone is added when none was given.
        assertEquals("2002-10-10T12:00:05.25",
                     DateTimeValue.parseDateTime("2002-10-10T12:00:05.25").format());
        assertEquals(-1, DateTimeValue.parseDateTime("2002-10-10T12:00:00Z")
                     .compareTo(DateTimeValue.parseDateTime("2002-10-11T12:00:00Z")));
        // Without timezone, the order is only known if it holds for any timezone.
        assertEquals(-2, DateTimeValue.parseDateTime("2002-10-10T12:00:00")
                     .compareTo(DateTimeValue.parseDateTime("2002-10-10T13:00:00Z")));

        java.util.Date date = new java.util.Date(1000000000001L);
        // The round trip through java.util.Date keeps the final millisecond.
        assertEquals(date, DateTimeValue.fromDate(date).toDate());

        assertEquals("2000-02-29", DateValue.parseDate("2000-02-29").toString());
        // The negative year keeps its sign and four-digit padding, and 29 February is accepted for
        // it.
        assertEquals("-0001-02-29", DateValue.parseDate("-0001-02-29").toString());
        assertEquals("---05Z", GDayValue.parseGDay("---05Z").toString());
        assertEquals("13:20:00+01:30", TimeValue.parseTime("13:20:00+01:30").format());

        // Each string breaks one rule: 1900 is not a leap year, month 13, two-digit year,
        // one-digit month, text after Z, an offset of 15 hours, an offset without minutes, and a
        // signed month.
        String[] invalid = {
            "1900-02-29", "2002-13-01", "02-10-10", "2002-1-10", "2002-10-10Z+", "2002-10-10+15:00",
            "2002-10-10+01", "2002-+1-10"
        };
        for (String s : invalid) {
            try {
                DateValue.parseDate(s);
                fail(s);
            } catch (InvalidDataException expected) {
            }
        }
        // Hour 24 is rejected, and the seconds part is required.
        assertFalse(isValid(DateTimeType.BASE, "2002-10-10T24:00:00"));
        assertFalse(isValid(DateTimeType.BASE, "2002-10-10T12:00"));
        assertTrue(isValid(DurationType.BASE, "-P1Y2M3DT10H30M12.5S"));
        // A T must be followed by at least one time component.
        assertFalse(isValid(DurationType.BASE, "P1DT"));

        StringBuilder b = new StringBuilder();
        // 7 padded to width 4 gives "0007"; sign -1 with 5 and 0 gives "-05:00"; sign 1 with 0 and
        // 0 gives "Z".
        DateTimeUtil.appendPadded(7, 4, b);
        DateTimeUtil.appendTimeZone(-1, 5, 0, b);
        DateTimeUtil.appendTimeZone(1, 0, 0, b);
        assertEquals("0007-05:00Z", b.toString());
    }

    @Test
    public void binaryValues()
        throws Exception
    {
        HexBinaryValue hex = (HexBinaryValue) HexBinaryType.BASE.valueOf("0fA0");
        // Lowercase hex digits are accepted and printed uppercase, and length counts bytes, so
        // four digits give 2.
        assertEquals("0FA0", hex.toString());
        assertEquals(2, hex.length());
        assertFalse(isValid(HexBinaryType.BASE, "0FA"));
        assertFalse(isValid(HexBinaryType.BASE, "0G"));

        // The space inside the base64 text is accepted, while missing padding or a character
        // outside the alphabet is rejected.
        Base64BinaryValue b64 = (Base64BinaryValue) Base64BinaryType.BASE.valueOf("SGVs bG8=");
        assertEquals("Hello", new String(b64.getBytes(), "US-ASCII"));
        assertFalse(isValid(Base64BinaryType.BASE, "SGVsbG8"));
        assertFalse(isValid(Base64BinaryType.BASE, "SGV$bG8="));

        Restriction r = new Restriction(Base64BinaryType.BASE);
        r.setMaxLength(4, false);
        // maxLength counts decoded bytes: the eight characters decode to the five bytes of
        // "Hello", more than 4.
        assertFalse(isValid(r.derive(), "SGVsbG8="));
    }

    @Test
    public void languages()
    {
        // Subtags are joined by hyphens, start with letters, may not be empty, and the first is at
        // most eight characters long ("abcdefghi" has nine).
        assertTrue(isValid(LanguageType.BASE, "en-US"));
        assertTrue(isValid(LanguageType.BASE, "x-klingon"));
        assertFalse(isValid(LanguageType.BASE, "en_US"));
        assertFalse(isValid(LanguageType.BASE, "1en"));
        assertFalse(isValid(LanguageType.BASE, "en-"));
        assertFalse(isValid(LanguageType.BASE, "abcdefghi"));

        // A fixed table answers these lookups, and the name lookup gives null for a code not in
        // it.
        assertTrue(LanguageType.isKnownLanguage("fr"));
        assertFalse(LanguageType.isKnownLanguage("xx"));
        assertEquals("French", LanguageType.getKnownLanguageName("fr"));
        assertNull(LanguageType.getKnownLanguageName("xx"));
    }
}
