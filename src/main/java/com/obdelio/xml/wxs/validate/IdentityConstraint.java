package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.sxpath.XPath;
import com.obdelio.xml.name.Name;

import java.io.Serializable;

/**
 * A <b>compiled</b> Schema identity constraint <code>&lt;xsd:unique></code>,
 * <code>&lt;xsd:key></code> or <code>&lt;xsd:keyref></code>.
 */
public final class IdentityConstraint implements Serializable {
    /**
     * The <code>&lt;xsd:unique></code> identity constraint type.
     */
    public static final int UNIQUE = 0;

    /**
     * The <code>&lt;xsd:key></code> identity constraint type.
     */
    public static final int KEY = 1;

    /**
     * The <code>&lt;xsd:keyref></code> identity constraint type.
     */
    public static final int KEYREF = 2;

    /**
     * Holds UNIQUE, KEY or KEYREF, narrowed to a byte.
     */
    private byte type;
    private Name name;
    private XPath selector;
    private XPath[] fields;
    private Name referencedKey;

    public IdentityConstraint(int type, Name name,
                              XPath selector, XPath[] fields,
                              Name referencedKey) {
        this.type = (byte) type;
        this.name = name;
        this.selector = selector;
        this.fields = fields;
        this.referencedKey = referencedKey;
    }

    /**
     * Returns KEY, KEYREF or UNIQUE.
     */
    public int getType() {
        return type;
    }

    /**
     * Returns the XML Name of this identity constraint, as declared by a
     * &lt;xsd:key>, &lt;xsd:keyref> or &lt;xsd:unique> element.
     */
    public Name getName() {
        return name;
    }

    public XPath getSelector() {
        return selector;
    }

    public XPath[] getFields() {
        return fields;
    }

    public Name getReferencedKey() {
        return referencedKey;
    }

    // ---------------------------------------------------------------------
    // Object implementation
    // ---------------------------------------------------------------------

    public int hashCode() {
        // Equality and hashing use the identity of name, so two constraints are equal only when
        // they share the same Name instance.
        return System.identityHashCode(name);
    }

    public boolean equals(Object other) {
        if (other == null || !(other instanceof IdentityConstraint)) {
            return false;
        }

        return (name == ((IdentityConstraint) other).name);
    }
}
