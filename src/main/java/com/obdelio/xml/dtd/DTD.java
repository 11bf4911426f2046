/*
 * Implements the Schema contract for a DTD, where declaration lookups go by element name alone
 * through the inherited getElementDeclaration, so the ancestor argument does not narrow them. The
 * constructor sets the public id, system id and base URL, and clears a private cache.
 * getTargetNamespaces fills that cache on first call from the element declarations and reuses it
 * afterwards. lookupElementAttribute walks upward from an element, bounded by a given ancestor.
 */
package com.obdelio.xml.dtd;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.validate.AttributeDefaultValue;
import com.obdelio.xml.validate.SchemaKind;
import com.obdelio.xml.wxs.validate.AttributeDeclaration;
import com.obdelio.xml.wxs.validate.ComplexType;
import com.obdelio.xml.wxs.validate.ElementDeclaration;
import com.obdelio.xml.wxs.validate.Schema;
import com.obdelio.xml.wxs.validate.Type;
import com.obdelio.xml.wxs.validate.ValidationErrors;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A DTD.
 */
public final class DTD extends Schema {
    /**
     * Public id (can be null).
     */
    public final String publicId;

    /**
     * System id (can be null).
     */
    public final String systemId;

    /**
     * Base URL.
     */
    public final URL baseURL;

    // Public API.

    /**
     * Returns the SchemaKind.DTD constant.
     */
    public SchemaKind getSchemaKind() {
        return SchemaKind.DTD;
    }

    /**
     * Returns the DTD's target namespaces.
     */
    public Namespace[] getTargetNamespaces() {
        // Null means not yet computed, so the scan below runs only on the first call.
        if (targetNamespaces == null) {
            ArrayList list = new ArrayList();
            Iterator i = getElementDeclarations();
            while (i.hasNext()) {
                ElementDeclaration eltdecl = (ElementDeclaration)i.next();
                Namespace ns = eltdecl.name.namespace;

                // Removes duplicates by equals, so five declarations that share two namespaces
                // yield an array of two.
                if (!list.contains(ns)) list.add(ns);
            }

            targetNamespaces = new Namespace[list.size()];
            list.toArray(targetNamespaces);
        }

        return targetNamespaces;
    }

    public DTD(String publicId, String systemId, URL baseURL) {
        this.publicId = publicId;
        this.systemId = systemId;
        this.baseURL = baseURL;

        // Starts the cache empty so getTargetNamespaces builds it on first use.
        targetNamespaces = null;
    }

    protected boolean checkIdentityConstraints(Element root, Element ancestor,
                                               ValidationErrors errors) {
        // Returns true regardless of input, so no error is ever added here.
        return true;
    }

    /**
     * A DTD declares each element globally by name, so the ancestor is ignored.
     */
    public Type findElementType(Element elt, Element ancestor) {
        ElementDeclaration eltdecl = getElementDeclaration(elt.getName());
        return eltdecl==null ? null : eltdecl.type;
    }

    public ElementDeclaration findElementDeclaration(Element elt, Element ancestor) {
        return getElementDeclaration(elt.getName());
    }

    public AttributeDeclaration findAttributeDeclaration(Element elt, Element ancestor,
                                                         Name name) {
        ElementDeclaration eltdecl = getElementDeclaration(elt.getName());
        // Relies on every declared type being a ComplexType; any other type would throw
        // ClassCastException.
        return eltdecl==null ? null :
            ((ComplexType)eltdecl.type).getAttributeDeclaration(name);
    }

    public Type getElementLocalType(Element elt) {
        return null; // Not applicable.
    }

    public String lookupElementAttribute(Element elt, Element ancestor,
                                         Name name,
                                         AttributeDefaultValue defval) {
        // Walks up from elt through its ancestors, returning the first value found; the walk stops
        // after ancestor is checked, or at the root.
        while (elt != null) {
            String value = getElementAttribute(elt, ancestor, name, defval);
            if (value != null) return value;

            // Stopping after the ancestor is checked bounds the walk: with elt as a child of
            // ancestor, the child is tried, then the ancestor, then null is returned.
            if (elt == ancestor) break;
            elt = elt.getParentElement();
        }

        return null;
    }

    private Namespace[] targetNamespaces;
}
