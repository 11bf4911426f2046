/*
 * Provides the six XPath 1.0 comparison operators as shared Relation singletons. Equality and
 * inequality compare strings, booleans or numbers within the given type. The ordering operators
 * first convert every operand to a number.
 */
package com.obdelio.xml.xpath;

/**
 * The comparison operators of XPath 1.0.
 */
final class Relations
{
    /**
     * No instances: only the static constants are used.
     */
    private Relations() {}

    static final Relation EQUAL = new Relation() {
        boolean relate(String v1, String v2)
        {
            return v1.equals(v2);
        }

        boolean relate(boolean v1, boolean v2)
        {
            return v1 == v2;
        }

        // This is Java == on doubles, so NaN = NaN is false, while NOT_EQUAL below yields true for
        // NaN.
        boolean relate(double v1, double v2)
        {
            return v1 == v2;
        }
    };

    static final Relation NOT_EQUAL = new Relation() {
        boolean relate(String v1, String v2)
        {
            return !v1.equals(v2);
        }

        boolean relate(boolean v1, boolean v2)
        {
            return v1 != v2;
        }

        boolean relate(double v1, double v2)
        {
            return v1 != v2;
        }
    };

    /**
     * Relational operators always compare numbers.
     */
    private abstract static class NumberRelation extends Relation
    {
        /**
         * Subclasses supply only relate(double, double); string and boolean operands are routed to
         * it here.
         */
        boolean relate(String v1, String v2)
        {
            // Strings compare numerically, not lexically: "10" < "9" becomes 10 < 9, which is
            // false.
            return relate(Converter.toNumber(v1), Converter.toNumber(v2));
        }

        boolean relate(boolean v1, boolean v2)
        {
            return relate(Converter.toNumber(v1), Converter.toNumber(v2));
        }

        boolean relateAtomic(Variant a1, Variant a2) throws EvalException
        {
            // Atomic values of any type are converted to numbers before comparing.
            return relate(a1.convertToNumber(), a2.convertToNumber());
        }
    }

    static final Relation LESS = new NumberRelation() {
        boolean relate(double v1, double v2)
        {
            return v1 < v2;
        }
    };

    static final Relation LESS_OR_EQUAL = new NumberRelation() {
        boolean relate(double v1, double v2)
        {
            return v1 <= v2;
        }
    };

    static final Relation GREATER = new NumberRelation() {
        boolean relate(double v1, double v2)
        {
            return v1 > v2;
        }
    };

    static final Relation GREATER_OR_EQUAL = new NumberRelation() {
        boolean relate(double v1, double v2)
        {
            return v1 >= v2;
        }
    };
}
