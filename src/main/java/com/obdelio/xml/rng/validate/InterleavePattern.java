/*
 * Represents the interleave of two patterns, whose items may appear mixed in any order. Each
 * derivative derives one operand at a time while keeping the other intact, then combines the two
 * outcomes with a choice, so every attribute, element or text may belong to either side. The
 * builder creates all resulting patterns. getInterleaved flattens nested interleaves into their
 * operands, and equality compares operands by identity.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.UnparsedEntities;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

import java.util.IdentityHashMap;

final class InterleavePattern extends BinaryPattern
{
    public InterleavePattern(Pattern pattern1, Pattern pattern2)
    {
        // The interleave can match nothing only when both operands can.
        super(pattern1, pattern2, 
              pattern1.nullable && pattern2.nullable);
    }

    InterleavePattern()
    {
    }

    public void getInterleaved(PatternList result)
    {
        // Recursing left before right keeps operands in order, and the contains check drops
        // repeats: (a & b) & (a & c) yields a, b, c.
        if (pattern1 instanceof InterleavePattern) {
            ((InterleavePattern) pattern1).getInterleaved(result);
        } else {
            if (! result.contains(pattern1)) {
                result.add(pattern1);
            }
        }

        if (pattern2 instanceof InterleavePattern) {
            ((InterleavePattern) pattern2).getInterleaved(result);
        } else {
            if (! result.contains(pattern2)) {
                result.add(pattern2);
            }
        }
    }

    public boolean equals(Object obj)
    {
        if (obj != null &&
            obj instanceof InterleavePattern) {
            InterleavePattern that = (InterleavePattern) obj;
            // Operands are compared with ==, so two interleaves built from equal but distinct
            // operand objects are not equal.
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
        // An indent of -1 prints everything on one line. With indent 0 the output is "(p1 & ", a
        // newline, one level of indent, then "p2)".
        pattern1.toString(indent >= 0 ? indent + 1 : -1, context, buffer);
        buffer.append(" & ");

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
        Pattern p1 = builder.makeInterleave(
                            pattern1.attributeDeriv(attribute, builder),
                            pattern2);

        Pattern p2 = builder.makeInterleave(
                            pattern1,
                            pattern2.attributeDeriv(attribute, builder));

        // Either operand may match the attribute, so both possibilities are kept as a choice.
        return builder.makeChoice(p1, p2);
    }

    public Pattern attributeDeriv(Attribute attribute, IdentityHashMap ambiguities,
                                  FieldBase[] matchingField, 
                                  Builder builder)
    {
        Pattern p1 = builder.makeInterleave(
                pattern1.attributeDeriv(attribute, ambiguities, matchingField,
                                        builder),
                pattern2);

        Pattern p2 = builder.makeInterleave(
                pattern1,
                pattern2.attributeDeriv(attribute, ambiguities, matchingField,
                                        builder));

        return builder.makeChoice(p1, p2);
    }

    public Pattern elementDeriv(ElementField element, Builder builder)
    {
        // The element goes either to the left operand or to the right one, never to both.
        Pattern p1 = builder.makeInterleave(
                            pattern1.elementDeriv(element, builder),
                            pattern2);

        Pattern p2 = builder.makeInterleave(
                            pattern1,
                            pattern2.elementDeriv(element, builder));

        return builder.makeChoice(p1, p2);
    }

    public Pattern elementDeriv(Element element, IdentityHashMap ambiguities,
                                FieldBase[] matchingField, Builder builder)
    {
        // Same as above for an actual element; both branches share ambiguities and matchingField.
        Pattern p1 = builder.makeInterleave(
                pattern1.elementDeriv(element, ambiguities, matchingField, builder),
                pattern2);

        Pattern p2 = builder.makeInterleave(
                pattern1,
                pattern2.elementDeriv(element, ambiguities, matchingField, builder));

        return builder.makeChoice(p1, p2);
    }

    public Pattern textDeriv(Builder builder)
    {
        // A text item is consumed by one operand while the other stays unchanged.
        Pattern p1 = builder.makeInterleave(
                            pattern1.textDeriv(builder),
                            pattern2);

        Pattern p2 = builder.makeInterleave(
                            pattern1,
                            pattern2.textDeriv(builder));

        return builder.makeChoice(p1, p2);
    }

    public Pattern textDeriv(String text, PrefixToNamespace context,
                             UnparsedEntities unparsedEntities, 
                             Builder builder)
    {
        Pattern p1 = builder.makeInterleave(
                pattern1.textDeriv(text, context, unparsedEntities, builder),
                pattern2);

        Pattern p2 = builder.makeInterleave(
                pattern1,
                pattern2.textDeriv(text, context, unparsedEntities, builder));

        return builder.makeChoice(p1, p2);
    }

    protected Pattern simplify(Builder builder)
    {
        // Both operands are simplified first, and the interleave is rebuilt through the builder.
        return builder.makeInterleave(pattern1.simplify(builder), 
                                      pattern2.simplify(builder)); 
    }
}
