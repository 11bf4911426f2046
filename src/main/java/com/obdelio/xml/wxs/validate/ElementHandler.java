package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.name.Name;

import java.util.Stack;

/**
 * Implements all the work needed to visit each Element of an XML document,
 * except handling each Element. Subclasses need only implement the
 * <code>handleElement()</code> template method.
 */
public abstract class ElementHandler extends Traversal.HandlerBase {
    protected Schema schema;

    private ElementDeclaration rootDecl;
    private Stack types;

    /**
     * Placeholder type for elements with no usable declaration and for simple types, so children
     * always find a ComplexType on the stack and never match a declared child field.
     */
    private static final ComplexType VOID =
        new ComplexType(null, ComplexType.ANY, Type.RESTRICTION, false, 0, 0);

    protected ElementHandler() {
    }

    protected ElementHandler(Schema schema) {
        this.schema = schema;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }

    /**
     * Returns null without visiting anything when the root name has no global declaration; the
     * root declaration and type stack live only for one traversal.
     */
    protected Object traverse(Element e, Element ancestor) {
        // e is found in the scope of its validation root, ancestor.
        rootDecl = schema.findElementDeclaration(e, ancestor);

        // Simply ignore Elements with unknown names.
        if (rootDecl == null) {
            return null;
        }

        types = new Stack();
        Object result = Traversal.traverse(e, this);

        rootDecl = null;
        types = null;

        return result;
    }

    public Object enterElement(Element e) {
        ElementDeclaration decl = null;

        // An empty stack means e is the traversal root, whose declaration was already looked up in
        // traverse.
        if (types.empty()) {
            decl = rootDecl;
        } else {
            Name name = e.getName();
            ComplexType parentType = (ComplexType) types.peek();

            // A child is declared only if the parent type lists it; a field without a local
            // declaration falls back to the global one.
            if (parentType.containsElementField(name)) {
                decl = parentType.getElementDeclaration(name);

                if (decl == null) {
                    decl = schema.getElementDeclaration(name);
                }
            }
        }

        // If the element has a local type, take it.
        // Otherwise:
        // - if decl is known, take its type;
        // - otherwise, force an empty ComplexType.

        Type t = schema.getElementLocalType(e);

        if (t == null) {
            if (decl == null) {
                t = VOID;
            } else {
                t = decl.type;
            }
        }

        Object result = handleElement(e, decl, t);

        // A non-null result from handleElement is returned to Traversal, and nothing is pushed for
        // this element.
        if (result != null) {
            return result;
        }

        // A SimpleType has no child fields: push VOID instead.
        if (t instanceof SimpleType) {
            t = VOID;
        }

        // Every entered element that reaches here pushes exactly one type, which leaveElement
        // pops.
        types.push(t);
        return null;
    }

    public Object leaveElement(Element e) {
        types.pop();
        return null;
    }

    protected abstract Object handleElement(Element e, ElementDeclaration decl,
                                            Type t);
}
