package com.obdelio.xml.sxpath;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.Serializable;

/**
 * A step of a {@link Path}: an axis, a node test and optional predicates.
 * Supported predicates are <code>[N]</code> (position among the siblings
 * passing the node test), <code>[@name]</code> (attribute exists) and
 * <code>[@name='value']</code>.
 */
public final class Step implements Serializable
{
    public enum Axis
    {
        CHILD, ATTRIBUTE, SELF, PARENT
    }

    public enum Test
    {
        /**
         * A name (<code>getTestedName()</code>).
         */
        NAME, 
        /**
         * <code>*</code>.
         */
        ANY_NAME, 
        /**
         * <code>node()</code>.
         */
        NODE, 
        /**
         * <code>text()</code>.
         */
        TEXT
    }

    private final Axis axis;
    private final Test test;
    private final Name testedName;
    private final boolean descendant;
    private final int position;
    private final Name attributeName;
    private final String attributeValue;

    /**
     * @param descendant true if this step is preceded by '//' rather than
     * '/'
     * @param position the position required by a <code>[N]</code>
     * predicate; 0 if none
     * @param attributeName the attribute required by a <code>[@name]</code>
     * predicate; null if none
     * @param attributeValue the value of this attribute required by a
     * <code>[@name='value']</code> predicate; null if any
     */
    Step(Axis axis, Test test, Name testedName, boolean descendant,
         int position, Name attributeName, String attributeValue)
    {
        this.axis = axis;
        this.test = test;
        this.testedName = testedName;
        this.descendant = descendant;
        this.position = position;
        this.attributeName = attributeName;
        this.attributeValue = attributeValue;
    }

    public Axis getAxis()
    {
        return axis;
    }

    public Test getTest()
    {
        return test;
    }

    /**
     * The name tested by a NAME test; null for other tests.
     */
    public Name getTestedName()
    {
        return testedName;
    }

    /**
     * True if this step is preceded by '//' (any ancestor) rather than
     * '/' (parent).
     */
    public boolean isDescendant()
    {
        return descendant;
    }

    /**
     * Tests the node test and the attribute predicate (not the position).
     */
    boolean passesTest(XNode node)
    {
        XNode.Type type = node.type();
        switch (axis) {
        case ATTRIBUTE:
            if (type != XNode.Type.ATTRIBUTE) {
                return false;
            }
            break;
        case CHILD:
            if (type == XNode.Type.ATTRIBUTE || type == XNode.Type.DOCUMENT ||
                type == XNode.Type.DOCUMENT_TYPE_DECLARATION) {
                return false;
            }
            break;
        default:
            break;
        }

        switch (test) {
        case NAME:
            if (!testedName.equals(node.name())) {
                return false;
            }
            // Elements (or attributes) only.
            if (type != XNode.Type.ELEMENT && type != XNode.Type.ATTRIBUTE) {
                return false;
            }
            break;
        case ANY_NAME:
            if (type != XNode.Type.ELEMENT && type != XNode.Type.ATTRIBUTE) {
                return false;
            }
            break;
        case TEXT:
            if (type != XNode.Type.TEXT) {
                return false;
            }
            break;
        default:
            break;
        }

        if (attributeName != null) {
            if (type != XNode.Type.ELEMENT) {
                return false;
            }
            String value = node.attributeValue(attributeName);
            if (value == null || 
                (attributeValue != null && !attributeValue.equals(value))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tests the whole step, including its position predicate, if any.
     */
    boolean matches(XNode node)
    {
        if (!passesTest(node)) {
            return false;
        }
        if (position <= 0) {
            return true;
        }

        int count = 1;
        for (XNode sibling = node.preceding(); sibling != null;
             sibling = sibling.preceding()) {
            if (passesTest(sibling)) {
                ++count;
            }
        }
        return count == position;
    }

    public boolean equals(Object other)
    {
        if (!(other instanceof Step)) {
            return false;
        }
        Step that = (Step) other;
        return axis == that.axis && test == that.test &&
            descendant == that.descendant && position == that.position &&
            equals(testedName, that.testedName) &&
            equals(attributeName, that.attributeName) &&
            equals(attributeValue, that.attributeValue);
    }

    private static boolean equals(Object o1, Object o2)
    {
        return (o1 == null) ? (o2 == null) : o1.equals(o2);
    }

    public int hashCode()
    {
        return axis.hashCode() ^ test.hashCode() ^ position ^
            ((testedName == null) ? 0 : testedName.hashCode());
    }

    void toString(StringBuffer buffer, NamespaceToPrefixes prefixes)
    {
        switch (axis) {
        case SELF:
            buffer.append('.');
            return;
        case PARENT:
            buffer.append("..");
            return;
        case ATTRIBUTE:
            buffer.append('@');
            break;
        default:
            break;
        }

        switch (test) {
        case NAME:
            buffer.append(testedName.format(axis == Axis.ATTRIBUTE, prefixes));
            break;
        case ANY_NAME:
            buffer.append('*');
            break;
        case NODE:
            buffer.append("node()");
            break;
        case TEXT:
            buffer.append("text()");
            break;
        }

        if (attributeName != null) {
            buffer.append("[@");
            buffer.append(attributeName.format(true, prefixes));
            if (attributeValue != null) {
                char quote = (attributeValue.indexOf('\'') >= 0) ? '"' : '\'';
                buffer.append('=');
                buffer.append(quote);
                buffer.append(attributeValue);
                buffer.append(quote);
            }
            buffer.append(']');
        }
        if (position > 0) {
            buffer.append('[');
            buffer.append(position);
            buffer.append(']');
        }
    }
}
