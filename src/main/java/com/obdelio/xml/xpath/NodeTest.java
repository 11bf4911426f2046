/*
 * Decides whether a node passes the node test of a location step. Each factory method returns an
 * anonymous subclass that captures its arguments, and callers such as the step patterns of
 * PathPattern apply matches to each candidate node. Tests for a name or `*` check the node type
 * against the axis's principal node type first, so an element test never matches an attribute that
 * has the same name.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

/**
 * The node test of a location step.
 */
abstract class NodeTest
{
    abstract boolean matches(XNode node);

    /**
     * <code>node()</code>.
     */
    static final NodeTest ANY_NODE = new NodeTest() {
        boolean matches(XNode node)
        {
            return true;
        }
    };

    /**
     * <code>text()</code>, <code>comment()</code>.
     */
    static NodeTest ofType(final XNode.Type type)
    {
        return new NodeTest() {
            boolean matches(XNode node)
            {
                // Only the node type is compared, so the test holds for every node of that type
                // whatever its name.
                return node.type() == type;
            }
        };
    }

    /**
     * <code>processing-instruction('target')</code>.
     */
    static NodeTest processingInstruction(final String target)
    {
        return new NodeTest() {
            boolean matches(XNode node)
            {
                if (node.type() != XNode.Type.PROCESSING_INSTRUCTION) {
                    return false;
                }
                Name name = node.name();
                // A processing instruction matches on its target alone, taken as the local part of
                // its name; a nameless node never matches.
                return name != null && target.equals(name.localPart);
            }
        };
    }

    /**
     * <code>*</code>: any node of the principal node type.
     */
    static NodeTest anyName(final XNode.Type principalType)
    {
        return new NodeTest() {
            boolean matches(XNode node)
            {
                return node.type() == principalType;
            }
        };
    }

    /**
     * <code>prefix:*</code>.
     */
    static NodeTest anyLocalPart(final XNode.Type principalType,
                                 final Namespace namespace)
    {
        return new NodeTest() {
            boolean matches(XNode node)
            {
                if (node.type() != principalType) {
                    return false;
                }
                Name name = node.name();
                // The namespace is compared by reference rather than with equals, and the local
                // part is ignored.
                return name != null && name.namespace == namespace;
            }
        };
    }

    /**
     * <code>prefix:localPart</code>.
     */
    static NodeTest name(final XNode.Type principalType, final Name name)
    {
        return new NodeTest() {
            boolean matches(XNode node)
            {
                // Calling equals on the captured name rather than on node.name() keeps a nameless
                // node from being dereferenced; by the equals contract it simply fails the test.
                return node.type() == principalType && name.equals(node.name());
            }
        };
    }
}
