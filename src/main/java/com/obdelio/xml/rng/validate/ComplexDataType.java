/*
 * Wraps a RELAX NG pattern as a data type, so a string is valid exactly when the pattern matches
 * it as text. parseData runs the pattern's text derivative with the caller's prefix mapping and
 * unparsed entities, through the shared builder, and accepts the string when that derivative is
 * nullable. Equality follows the identity of the wrapped pattern object. Context dependence is
 * worked out once, by scanning the pattern for data and value patterns whose own types depend on
 * context.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataFormatException;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.UnparsedEntities;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.util.XMLText;
import com.obdelio.xml.wxs.datatype.StringValue;

// Data type whose valid values are the strings matched by a pattern.
final class ComplexDataType implements DataType {
    private Pattern pattern;
    private Builder builder;
    /**
     * Tri-state cache: -1 not yet computed, 0 not context dependent, 1 context dependent.
     */
    private byte contextDependent;

    public ComplexDataType(Pattern pattern, Builder builder) {
        this.pattern = pattern;
        this.builder = builder;
        this.contextDependent = -1; // not computed yet
    }

    /**
     * Uses the pattern's identity hash to stay consistent with equals, which compares patterns by
     * reference, not by structure.
     */
    public int hashCode() {
        return System.identityHashCode(pattern);
    }

    public boolean equals(Object o) {
        if (o != null && o instanceof ComplexDataType) {
            return pattern == ((ComplexDataType) o).pattern;
        }

        return false;
    }

    public String toString() {
        return getDataTypeLabel(null);
    }

    /**
     * Returns the string untouched, so parseData sees it exactly as given.
     */
    public String normalizeWhiteSpace(String string) {
        return string;
    }

    public Data parseData(String string, PrefixToNamespace p2n,
                          UnparsedEntities unparsedEntities)
        throws DataFormatException {

        // A nullable derivative means the pattern can end right after consuming the whole string,
        // so the string is accepted and returned unchanged as a StringValue.
        if (!pattern.textDeriv(string, p2n, unparsedEntities, builder).nullable) {
            throw new DataFormatException(
                "'" + string + "' does not match " + getDataTypeLabel(null));
        }

        return new StringValue(string);
    }

    public boolean isContextDependentDataType() {
        if (contextDependent < 0) {
            // The type counts as context dependent whenever the traversal returns non-null; the
            // handlers return TRUE only for data, value and data-except patterns whose own type is
            // context dependent.
            Object o = PatternTraversal.traverse(pattern,
                new PatternTraversal.HandlerBase() {
                    public Object dataPattern(DataPattern p) {
                        if (p.dataType.isContextDependentDataType()) {
                            return Boolean.TRUE;
                        }
                        return null;
                    }

                    public Object valuePattern(ValuePattern p) {
                        if (p.dataType.isContextDependentDataType()) {
                            return Boolean.TRUE;
                        }
                        return null;
                    }

                    public Object dataExceptPattern(DataExceptPattern p) {
                        if (p.dataType.isContextDependentDataType()) {
                            return Boolean.TRUE;
                        }
                        return null;
                    }
                });

            contextDependent = (o != null ? (byte) 1 : (byte) 0);
        }

        return (contextDependent == 1);
    }

    /**
     * Returns null rather than a list, so no enumerated values are offered for a pattern-defined
     * type.
     */
    public Data[] getEnumeratedValues() {
        return null;
    }

    public String getDataTypeLabel(NamespaceToPrefixes n2p) {
        return XMLText.collapseWhiteSpace(
            pattern.toString(n2p));
    }
}
