/*
 * Represents a list pattern, which matches a text value whose whitespace-separated tokens, taken
 * in order, match the inner pattern. textDeriv reduces the result to either empty or notAllowed.
 * Equality and hashing both use the identity of the inner pattern, so they stay consistent.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.validate.UnparsedEntities;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.util.XMLText;

final class ListPattern extends AnyDataPattern
{
    public Pattern pattern;

    public ListPattern(Pattern pattern)
    {
        this.pattern = pattern;
    }

    ListPattern()
    {
    }

    public void toString(int indent, NamespaceToPrefixes context, 
                         StringBuffer buffer)
    {
        buffer.append("list {");

        if (indent >= 0) {
            buffer.append('\n');
            indent(indent + 2, buffer);
        }

        // The inner pattern is indented two levels deeper, and the closing brace returns to the
        // outer indent.
        pattern.toString(indent >= 0 ? indent + 2 : -1, context, buffer);

        if (indent >= 0) {
            buffer.append('\n');
            indent(indent, buffer);
        }

        buffer.append('}');
    }

    public int hashCode()
    {
        // An identity hash matches equals, which compares the inner patterns with ==.
        return System.identityHashCode(pattern);
    }

    public boolean equals(Object obj)
    {
        if (obj != null &&
            obj instanceof ListPattern) {
            ListPattern that = (ListPattern) obj;
            return (this.pattern == that.pattern);
        } else {
            return false;
        }
    }

    // Pattern.
    public Pattern textDeriv(String text, PrefixToNamespace context,
                             UnparsedEntities unparsedEntities, 
                             Builder builder)
    {
        String[] strings = XMLText.splitList(text);

        // The inner pattern is derived by the whole token sequence at once.
        Pattern p2 = pattern.listDeriv(strings, context, unparsedEntities, 
                                       builder);

        // A nullable remainder means all tokens were accepted and the list may end there. For an
        // inner pattern of exactly two tokens, "1 2" gives empty and "1" gives notAllowed.
        if (p2.nullable) {
            return EmptyPattern.INSTANCE;
        } else {
            return NotAllowedPattern.INSTANCE;
        }
    }
}
