/*
 * Represents p+ in the derivative-based validator: each derivative method derives the repeated
 * pattern, then appends an optional further repetition built through the Builder. Nullability
 * comes from the child, since p+ accepts the empty sequence exactly when one p can. Analysis calls
 * (scan, findAttributeField, findDataPattern, getComplexity, expand) pass straight to the child,
 * and scan first pushes this pattern on the ancestor stack.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.UnparsedEntities;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

import java.util.IdentityHashMap;

/**
 * One or more repetitions of a pattern. Like the binary patterns, it is created through the
 * Builder and compared structurally (its pattern by identity).
 */
final class OneOrMorePattern extends Pattern
{
    public Pattern pattern;

    public OneOrMorePattern(Pattern pattern)
    {
        // nullable is fixed here from the child; it does not change if pattern is reassigned
        // later.
        super(pattern.nullable);
        this.pattern = pattern;
    }

    /**
     * Fields stay at their defaults, pattern null and nullable false, until they are assigned
     * elsewhere.
     */
    OneOrMorePattern() // for Builder.java
    {
    }

    public int hashCode()
    {
        // Uses the child's identity hash, which agrees with equals, because equals compares the
        // child by identity rather than by equals.
        return ~System.identityHashCode(pattern);
    }

    public boolean equals(Object obj)
    {
        return (obj instanceof OneOrMorePattern &&
                ((OneOrMorePattern) obj).pattern == pattern);
    }

    public void toString(int indent, NamespaceToPrefixes context,
                         StringBuffer buffer)
    {
        buffer.append('(');
        // A negative indent means no indentation and is passed on unchanged; otherwise the child
        // nests one level deeper.
        pattern.toString(indent >= 0 ? indent + 1 : -1, context, buffer);
        buffer.append(")+");
    }

    // Pattern. The derivative of p+ is the derivative of p followed by p*.

    private Pattern rest(Pattern deriv, Builder builder)
    {
        // After one step, p+ leaves the derivative of p followed by choice(p+, empty), that is p*.
        // For example, if a's derivative for an element is empty, (a)+ asks the Builder for
        // group(empty, choice((a)+, empty)).
        return builder.makeGroup(
            deriv, builder.makeChoice(this, EmptyPattern.INSTANCE));
    }

    public Pattern attributeDeriv(AttributeField attribute, Builder builder)
    {
        return rest(pattern.attributeDeriv(attribute, builder), builder);
    }

    public Pattern attributeDeriv(Attribute attribute, IdentityHashMap ambiguities,
                                  FieldBase[] matchingField,
                                  Builder builder)
    {
        return rest(pattern.attributeDeriv(attribute, ambiguities, matchingField,
                                           builder), builder);
    }

    public Pattern elementDeriv(ElementField element, Builder builder)
    {
        return rest(pattern.elementDeriv(element, builder), builder);
    }

    public Pattern elementDeriv(Element element, IdentityHashMap ambiguities,
                                FieldBase[] matchingField, Builder builder)
    {
        return rest(pattern.elementDeriv(element, ambiguities, matchingField,
                                         builder), builder);
    }

    public Pattern textDeriv(Builder builder)
    {
        return rest(pattern.textDeriv(builder), builder);
    }

    Pattern textDeriv(String text, PrefixToNamespace context,
                      UnparsedEntities unparsedEntities, Builder builder)
    {
        return rest(pattern.textDeriv(text, context, unparsedEntities,
                                      builder), builder);
    }

    protected int scan(PatternStack path, IdentityHashMap attributeFieldToRequired,
                       IdentityHashMap childElementFields)
    {
        // Pushing before and popping after the child's scan keeps this pattern on the stack
        // exactly while its child is scanned; the child's result is returned unchanged.
        path.push(this);
        int result = pattern.scan(path, attributeFieldToRequired, childElementFields);
        path.pop();
        return result;
    }

    protected AttributeField findAttributeField()
    {
        return pattern.findAttributeField();
    }

    protected Pattern findDataPattern()
    {
        return pattern.findDataPattern();
    }

    protected Pattern simplify(Builder builder)
    {
        return builder.makeOneOrMore(pattern.simplify(builder));
    }

    protected int getComplexity(boolean resolvePattern)
    {
        // Repetition adds no complexity: p+ scores what p scores.
        return pattern.getComplexity(resolvePattern);
    }

    /**
     * One repetition is enough.
     */
    protected boolean expand(int flags, ItemList items)
    {
        return pattern.expand(flags, items);
    }
}
