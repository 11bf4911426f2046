/*
 * Describes one field, either a single element or attribute name or a namespace wildcard, and
 * renders a readable label for it. Each constructor sets exactly one of name and nameWildcard.
 * getFieldLabel uses name when it is set; otherwise it turns the wildcard's excluded or included
 * namespaces into text built from localized messages and formatWildcard.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.NameClass;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;

final class FieldImpl implements Field {
    // An element or attribute name.
    public Name name;

    /**
     * Set instead of name when the field matches by namespace; getFieldNameClass returns it, so it
     * is null for fields built from a Name.
     */
    public NameWildcard nameWildcard;

    // Cardinality attribute: indicates whether the element or attribute is
    // required.
    public boolean required;

    /**
     * The one-argument constructors leave required false.
     */
    public FieldImpl(Name name) {
        this.name = name;
    }

    public FieldImpl(NameWildcard nameWildcard) {
        this.nameWildcard = nameWildcard;
    }

    public FieldImpl(Name name, boolean required) {
        this.name = name;
        this.required = required;
    }

    public FieldImpl(NameWildcard nameWildcard, boolean required) {
        this.nameWildcard = nameWildcard;
        this.required = required;
    }

    public Name getFieldName() {
        return name;
    }

    public NameClass getFieldNameClass() {
        return nameWildcard;
    }

    public String getFieldLabel(boolean qualNames, NamespaceToPrefixes prefixes) {
        if (name != null) {
            return name.format(qualNames, prefixes);
        }

        // An excluded namespace takes precedence over any included list. Excluding NONE reads as
        // any qualified name; otherwise the label is the localized not followed by the namespace
        // pattern, for example not p:*.
        Namespace excluded = nameWildcard.getExcludedNamespace();

        if (excluded != null) {
            if (excluded == Namespace.NONE) {
                return Msg.msg("anyQualified");
            }

            StringBuffer buf = new StringBuffer();
            buf.append(Msg.msg("not"));
            buf.append(' ');
            buf.append(formatWildcard(excluded, prefixes));

            return buf.toString();
        }

        Namespace[] included = nameWildcard.getIncludedNamespaces();

        if (included == null) {
            // Whatever namespace (including both qualified and unqualified).
            return "*";
        }

        // List of namespaces (possibly including ##none).
        StringBuffer buf = new StringBuffer();
        // The localized separator is fetched once, on the first join; included {NONE, p} gives the
        // anyUnqualified text, then or, then p:*.
        String or = null;

        for (int i = 0; i < included.length; ++i) {
            Namespace ns = included[i];

            if (buf.length() > 0) {
                buf.append(' ');

                if (or == null) {
                    or = Msg.msg("or"); // nls
                }

                buf.append(or);
                buf.append(' ');
            }

            if (ns == Namespace.NONE) {
                buf.append(Msg.msg("anyUnqualified"));
            } else {
                buf.append(formatWildcard(ns, prefixes));
            }
        }

        return buf.toString();
    }

    private static String formatWildcard(Namespace ns,
                                         NamespaceToPrefixes prefixes) {
        // Formats a placeholder name with local part x in the namespace and replaces its final
        // character with *, so p:x becomes p:*; a one-character result means no prefix was
        // produced and yields plain *.
        String s = Name.get(ns, "x").format(true, prefixes);

        int n = s.length();
        if (n == 1) {
            return "*";
        }

        StringBuffer buf = new StringBuffer();
        buf.append(s.substring(0, n - 1));
        buf.append("*");

        return buf.toString();
    }
}
