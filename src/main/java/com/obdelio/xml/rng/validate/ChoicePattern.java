/*
 * Matches whatever either of its two sub-patterns matches. Each derivative method derives both
 * branches with the same input and joins the two results through Builder.makeChoice, so the
 * Builder decides how the new choice is built or reduced. Nullability is fixed once, in the
 * constructor, from the two branches. The remaining methods summarise the pair of branches for
 * their callers: flattening nested choices, locating data patterns, rating complexity and
 * expanding one branch or the other.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.UnparsedEntities;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

import java.util.IdentityHashMap;

final class ChoicePattern extends BinaryPattern
{
    public ChoicePattern(Pattern pattern1, Pattern pattern2)
    {
        // A choice accepts empty content as soon as one of its branches does.
        super(pattern1, pattern2, pattern1.nullable || pattern2.nullable);
    }

    /**
     * Flattens a tree of nested choices into a list of alternatives, left branch first, and skips
     * patterns the list already contains. For example, (a | (b | a)) yields a, b.
     */
    public void getChoices(PatternList choices) 
    {
	if (pattern1 instanceof ChoicePattern) {
	    ((ChoicePattern)pattern1).getChoices(choices);
        } else if (!choices.contains(pattern1))
	    choices.add(pattern1);

	if (pattern2 instanceof ChoicePattern) {
	    ((ChoicePattern)pattern2).getChoices(choices);
        } else if (!choices.contains(pattern2))
	    choices.add(pattern2);
    }

    /**
     * Branches are compared with == rather than equals, so two choices are equal only when they
     * hold the very same sub-pattern objects.
     */
    public boolean equals(Object obj) // for Builder.java
    {
        if (obj != null && obj instanceof ChoicePattern) {
            ChoicePattern choice = (ChoicePattern) obj;
            return
                this.pattern1 == choice.pattern1 &&
                this.pattern2 == choice.pattern2;
        } else
            return false;
    }

    public void toString(int indent, NamespaceToPrefixes namespaces,
			 StringBuffer buf)
    {
	// A negative indent prints the whole choice on one line. Otherwise the second branch starts on
	// a new line indented one level deeper than indent, and both branches are printed at that
	// deeper level.
	buf.append('(');

	// Passing -1 on keeps nested patterns on one line as well.
	pattern1.toString(indent >= 0 ? indent + 1 : -1,
			  namespaces, buf);

	buf.append(" | ");

	if (indent >= 0) {
	    buf.append('\n');
	    indent(indent + 1, buf);
	}

	pattern2.toString(indent >= 0 ? indent + 1 : -1,
			  namespaces, buf);

	buf.append(')');
    }

    public Pattern attributeDeriv(AttributeField field, Builder builder)
    {
        return builder.makeChoice(pattern1.attributeDeriv(field, builder),
                                  pattern2.attributeDeriv(field, builder));
    }

    public Pattern attributeDeriv(Attribute attribute,
                                  IdentityHashMap ambiguities,
                                  FieldBase[] matchingField,
                                  Builder builder)
    {
        return
            builder.makeChoice(
                pattern1.attributeDeriv(attribute, ambiguities, matchingField, builder),
                pattern2.attributeDeriv(attribute, ambiguities, matchingField, builder));
    }

    public Pattern elementDeriv(ElementField field, Builder builder)
    {
        return builder.makeChoice(pattern1.elementDeriv(field, builder),
                                  pattern2.elementDeriv(field, builder));
    }

    public Pattern elementDeriv(Element element,
                                IdentityHashMap ambiguities,
                                FieldBase[] matchingField,
                                Builder builder)
    {
        return
            builder.makeChoice(
                pattern1.elementDeriv(element, ambiguities, matchingField, builder),
                pattern2.elementDeriv(element, ambiguities, matchingField, builder));
    }

    public Pattern textDeriv(Builder builder)
    {
        return builder.makeChoice(pattern1.textDeriv(builder),
                                  pattern2.textDeriv(builder));
    }

    public Pattern textDeriv(String text, 
			     PrefixToNamespace prefixToNamespace,
                             UnparsedEntities unparsedEntities, 
			     Builder builder)
    {
        return 
	    builder.makeChoice( 
		pattern1.textDeriv(text, prefixToNamespace, unparsedEntities,
                                   builder),
                pattern2.textDeriv(text, prefixToNamespace, unparsedEntities,
                                   builder));
    }

    // ChoicePattern."private" hereafter.

    protected Pattern simplify(Builder builder)
    {
	return builder.makeChoice(pattern1.simplify(builder),
				  pattern2.simplify(builder));
    }

    protected Pattern findDataPattern()
    {
	// Yields null when neither branch has a data pattern, the found pattern when only one branch
	// has one, and this whole choice when both do.
	Pattern pattern1 = this.pattern1.findDataPattern();
	Pattern pattern2 = this.pattern2.findDataPattern();
	if (pattern1 == null)
	    return pattern2;
	else if (pattern2 == null)
	    return pattern1;
	else
	    return this;
    }

    protected int getComplexity(final boolean resolvePattern)
    {
	// A choice is rated as complex as its least complex branch.
	return Math.min(pattern1.getComplexity(resolvePattern),
			pattern2.getComplexity(resolvePattern));
    }

    protected boolean expand(int flags, ItemList list)
    {
	// Returns true without expanding anything when either branch is the empty pattern, and also
	// when bit 8 of flags is clear. With bit 8 set, it expands the branches in turn and returns
	// true as soon as one expansion returns true, or false if neither does.
	if (pattern1 == EmptyPattern.INSTANCE ||
            pattern2 == EmptyPattern.INSTANCE) {
	    return true;
        } else if ((flags & 8) != 0) {
            // Local copies are swapped rather than the fields, so reordering the branches for bit
            // 0x10 leaves the choice itself unchanged.
            Pattern pattern1 = this.pattern1;
            Pattern pattern2 = this.pattern2;

            // Less complex pattern first.
            if ((flags & 0x10) != 0 &&
                this.pattern1.getComplexity(true) >
                this.pattern2.getComplexity(true)) {
                Pattern tmp = pattern1;
                pattern1 = pattern2;
                pattern2 = tmp;
            }

            // try first pattern1.
            if (pattern1.expand(flags, list))
                return true;

            // try second pattern2.
            if (pattern2.expand(flags, list))
                return true;

            return false;
	} else
	    return true;
    }

    ChoicePattern() // for Builder.java
    {
    }
}
