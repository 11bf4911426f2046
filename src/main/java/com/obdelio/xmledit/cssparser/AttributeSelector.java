package com.obdelio.xmledit.cssparser;

/**
 * An attribute selector. Examples:<br><br>
 *
 * [<i>att</i>]<br>
 * [<i>att</i>=<i>val</i>]<br>
 * [<i>att</i>~=<i>val</i>]<br>
 * [<i>att</i>|=<i>val</i>]<br>
 */
public final class AttributeSelector extends SimpleSelector {

    /**
     * Optional prefix of the attribute. It is null if the attribute is
     * unprefixed.
     */
    public String prefix;
    /**
     * Name of the attribute.
     */
    public String name;

    /**
     * Optional matcher token (for example '=', '~=' or '|=').
     * It is null if there is no value test.
     */
    public String matcher;

    /**
     * Optional value operand. It is null if there is no value test.
     */
    public String value;

    /**
     * Public constructor.
     */
    public AttributeSelector() {
    } 

    /**
     * Serialize to a string.
     * @return serialized.
     */
    public String toString() {
        StringBuilder b = new StringBuilder();
        toString(b);
        return b.toString();
    }

    /**
     * Appends the selector to b, wrapped in ":not(...)" when negated.
     */
    public void toString(StringBuilder b) {
        if (negated)
            b.append(":not(");

        // With a null name no brackets are written, so only the matcher and value appear, as in
        // ".x" or "#x".
        if (name != null) {
            b.append('[');

            if (prefix != null) {
                b.append(FormatUtil.escapeIdentOrStar(prefix));
                b.append('|');
            }

            b.append(FormatUtil.escapeIdent(name));
        }

        if (matcher != null) {
            b.append(matcher);
        }

        if (value != null) {
            // Matchers "." and "#" take an identifier operand, so it is escaped instead of quoted;
            // every other matcher gets a double-quoted string.
            if (".".equals(matcher) || "#".equals(matcher))
                b.append(FormatUtil.escapeIdent(value));
            else
                b.append(FormatUtil.quote(value));
        }

        if (name != null)
            b.append(']');

        if (negated)
            b.append(')');
    }
}
