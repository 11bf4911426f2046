/*
 * Collects the prefix-to-namespace declarations in scope at an element by walking up to the
 * document's root element, and serves them as a PrefixToNamespace lookup. The innermost
 * declaration of a prefix wins, because addPrefixes never overwrites a key that is already
 * present. When nothing is declared below the root, the root's table is built once per document,
 * stored as a document property and returned to every later such capture. Each table starts with
 * xml bound, and "" is mapped to Namespace.NONE when no default was declared.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.LinearHashtable;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixToNamespace;

final class CapturedPrefixes
        extends LinearHashtable<String, Namespace>
        implements PrefixToNamespace {

    // private constructor.
    private CapturedPrefixes() {
        super(5);

        // Binds the xml prefix in every table, so it resolves without any declaration.
        put("xml", Namespace.XML);
    }

    // Prefixes captured at the root element are shared through a document property.
    public static CapturedPrefixes capture(Element element) {
        CapturedPrefixes prefixes = null;

        Element e = element;
        while (e != null) {
            Tree parent = e.getParent();

            if (parent != null && parent.getType() == Node.Type.DOCUMENT) {
                if (prefixes == null) {
                    // The shared table is used only when nothing was captured below the root;
                    // since it is shared, the default-prefix put below also changes it for every
                    // holder.
                    prefixes = (CapturedPrefixes) parent.getProperty(PROP_NAME);

                    if (prefixes == null) {
                        prefixes = new CapturedPrefixes();

                        addPrefixes(e, prefixes);

                        parent.putProperty(PROP_NAME, prefixes);
                    }
                } else {
                    // Root declarations are merged into the table already holding inner ones, so
                    // this table is not shared.
                    addPrefixes(e, prefixes);
                }
                break;
            } else {
                // addPrefixes creates the table only when this element declares something.
                prefixes = addPrefixes(e, prefixes);

                // A detached element's null parent ends the walk.
                e = (Element) parent;
            }
        }

        if (prefixes == null) {
            prefixes = new CapturedPrefixes();
        }

        // An undeclared default prefix resolves to no namespace.
        if (!prefixes.containsKey("")) {
            prefixes.put("", Namespace.NONE);
        }

        return prefixes;
    }

    private static final Name PROP_NAME
            = Name.get(com.obdelio.xml.doc.Constants.PROPERTY_NAMESPACE,
                    "SHARED_CAPTURED_PREFIXES");

    // Return prefixes.
    private static CapturedPrefixes addPrefixes(Element element,
            CapturedPrefixes prefixes) {
        PrefixEntry[] entries
                = (PrefixEntry[]) element.getProperty(com.obdelio.xml.doc.Constants.DECLARED_PREFIXES_PROPERTY);
        if (entries != null) {
            if (prefixes == null) {
                prefixes = new CapturedPrefixes();
            }

            for (PrefixEntry entry : entries) {
                // Keeps the first binding seen, which is the innermost one.
                if (!prefixes.containsKey(entry.prefix)) {
                    prefixes.put(entry.prefix, entry.namespace);
                }
            }
        }

        return prefixes;
    }

    @Override
    public Namespace prefixToNamespace(String prefix) {
        return get(prefix);
    }

    private static final long serialVersionUID = -1;

    public PrefixEntry[] getPrefixEntries() {
        PrefixEntry[] entries = new PrefixEntry[size()];

        int j = 0;
        // Keys sit at even indexes with their values just after them; a null key marks an empty
        // slot, and the entries follow table order.
        for (int i = 0, len = table.length; i < len; i += 2) {
            String prefix = (String) table[i];
            if (prefix != null) {
                entries[j++] = new PrefixEntry(prefix, (Namespace) table[i + 1]);
            }
        }

        return entries;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("CapturedPrefixes#");
        // Tags the text with this object's identity hash in base 36, so two tables can be told
        // apart.
        buf.append(Integer.toString(System.identityHashCode(this), 36));
        buf.append(" {\n");

        PrefixEntry[] prefixEntries = getPrefixEntries();

        for (PrefixEntry entry : prefixEntries) {
            buf.append("  xmlns");
            if (entry.prefix.length() > 0) {
                buf.append(':');
                buf.append(entry.prefix);
            }
            buf.append("=\"");
            buf.append(entry.namespace.uri);
            buf.append("\"\n");
        }

        buf.append('}');
        return buf.toString();
    }
}
// end-of-file
