/*
 * Represents an ordered pair of patterns, pattern1 followed by pattern2. Each derivative method
 * takes the derivatives of the children and rebuilds the result through the Builder with makeGroup
 * and makeChoice, so merging and reducing the new patterns is left to the builder. simplify
 * likewise rebuilds the group from its simplified halves.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.UnparsedEntities;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

import java.util.IdentityHashMap;

final class GroupPattern extends BinaryPattern
{
    public GroupPattern(Pattern pattern1, Pattern pattern2)
    {
        // The group is nullable only if both halves are, since each half must match its own part
        // of the sequence.
        super(pattern1, pattern2, 
              pattern1.nullable && pattern2.nullable);
    }

    GroupPattern()
    {
    }

    public boolean equals(Object obj)
    {
        // Two groups are equal only if their halves are the very same objects; children that are
        // alike but distinct make the groups unequal.
        if (obj != null &&
            obj instanceof GroupPattern) {
            GroupPattern that = (GroupPattern) obj;
            return (this.pattern1 == that.pattern1 && 
                    this.pattern2 == that.pattern2);
        } else {
            return false;
        }
    }

    public void toString(int indent, NamespaceToPrefixes context, 
                         StringBuffer buffer)
    {
        buffer.append('(');
        // A negative indent means single-line output and is passed on unchanged; otherwise each
        // child is indented one level deeper.
        pattern1.toString(indent >= 0 ? indent + 1 : -1, context, buffer);
        buffer.append(" , ");

        // In indented mode the second half starts on a new line at indent + 1.
        if (indent >= 0) {
            buffer.append('\n');
            indent(indent + 1, buffer);
        }

        pattern2.toString(indent >= 0 ? indent + 1 : -1, context, buffer);
        buffer.append(')');
    }

    // Pattern.

    public Pattern attributeDeriv(AttributeField attribute, Builder builder)
    {
        // Attribute order does not matter, so the attribute may match in either half: the result
        // is a choice between the two derivatives, each regrouped with the other half unchanged.
        Pattern p1 = builder.makeGroup(
                pattern1.attributeDeriv(attribute, builder),
                pattern2);

        Pattern p2 = builder.makeGroup(
                pattern1,
                pattern2.attributeDeriv(attribute, builder));

        return builder.makeChoice(p1, p2);
    }

    public Pattern attributeDeriv(Attribute attribute, IdentityHashMap ambiguities,
                                  FieldBase[] matchingField, 
                                  Builder builder)
    {
        // Same as above for an actual attribute. Both branches receive the same ambiguities and
        // matchingField.
        Pattern p1 = builder.makeGroup(
                pattern1.attributeDeriv(attribute, ambiguities, matchingField,
                                        builder),
                pattern2);

        Pattern p2 = builder.makeGroup(
                pattern1,
                pattern2.attributeDeriv(attribute, ambiguities, matchingField,
                                        builder));

        return builder.makeChoice(p1, p2);
    }

    public Pattern elementDeriv(ElementField element, Builder builder)
    {
        // Element content is ordered: the element is first matched against pattern1, with pattern2
        // still to follow.
        Pattern p1 = builder.makeGroup(
                pattern1.elementDeriv(element, builder),
                pattern2);

        // Only when pattern1 can match nothing may the element start pattern2 instead; pattern1 is
        // then dropped because it is already satisfied. For (a? , b), an element b takes this
        // branch.
        if (pattern1.nullable) {
            Pattern p2 = pattern2.elementDeriv(element, builder);

            return builder.makeChoice(p1, p2);
        } else {
            return p1;
        }
    }

    public Pattern elementDeriv(Element element, IdentityHashMap ambiguities,
                                FieldBase[] matchingField, Builder builder)
    {
        Pattern p1 = builder.makeGroup(
                pattern1.elementDeriv(element, ambiguities, matchingField, builder),
                pattern2);

        if (pattern1.nullable) {
            Pattern p2 = pattern2.elementDeriv(element, ambiguities, matchingField,
                                               builder);

            return builder.makeChoice(p1, p2);
        } else {
            return p1;
        }
    }

    public Pattern textDeriv(Builder builder)
    {
        Pattern p1 = builder.makeGroup(
                            pattern1.textDeriv(builder),
                            pattern2);

        // Text follows the same ordering rule: it may start pattern2 only if pattern1 is nullable.
        if (pattern1.nullable) {
            Pattern p2 = pattern2.textDeriv(builder);

            return builder.makeChoice(p1, p2);
        } else {
            return p1;
        }
    }

    public Pattern textDeriv(String text, PrefixToNamespace context,
                             UnparsedEntities unparsedEntities, 
                             Builder builder)
    {
        Pattern p1 = builder.makeGroup(
                pattern1.textDeriv(text, context, unparsedEntities, builder),
                pattern2);

        if (pattern1.nullable) {
            Pattern p2 = pattern2.textDeriv(text, context, unparsedEntities,
                                            builder);

            return builder.makeChoice(p1, p2);
        } else {
            return p1;
        }
    }

    protected Pattern simplify(Builder builder)
    {
        // Simplifies each half and lets the builder recombine them, so any reduction makeGroup
        // applies also takes effect here.
        return builder.makeGroup(pattern1.simplify(builder), 
                                 pattern2.simplify(builder)); 
    }
}
