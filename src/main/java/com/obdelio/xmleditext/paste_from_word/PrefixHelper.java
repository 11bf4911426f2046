/*
 * Keeps a map from namespace prefixes to namespaces, filled from strings such as "xmlns=uri" or
 * "xmlns:p=uri", and answers prefix lookups through PrefixToNamespace. clear must be called for
 * the empty prefix to map to no namespace; add overwrites an earlier mapping for the same prefix.
 */
package com.obdelio.xmleditext.paste_from_word;

import com.obdelio.util.RegexMatch;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixToNamespace;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PrefixHelper implements PrefixToNamespace {
    private Pattern noPrefixPattern;
    private Pattern prefixPattern;

    /**
     * Empty after construction; until clear runs, a lookup of "" returns null.
     */
    private HashMap<String, Namespace> prefixToNS;

    public PrefixHelper() {
        this.prefixToNS = new HashMap<String, Namespace>();

        // Both patterns must match the whole string, and the URI may not contain whitespace.
        noPrefixPattern = Pattern.compile("xmlns=(\\S+)");
        prefixPattern = Pattern.compile("xmlns:([^=]+)=(\\S+)");
    }

    public void clear() {
        prefixToNS.clear();

        // The empty prefix maps to no namespace unless redeclared.
        prefixToNS.put("", Namespace.NONE);
    }

    public void add(String decl) throws IllegalArgumentException {
        // "xmlns:qt=http://..."
        // "xmlns=urn:hl7-org:v3"

        String prefix = "";
        Namespace ns = null;

        // A declaration that does not start with "xmlns" or matches neither pattern leaves ns null
        // and is rejected below.
        if (decl.startsWith("xmlns")) {
            Matcher m = noPrefixPattern.matcher(decl);
            if (m.matches()) {
                RegexMatch matches[] = RegexMatch.getAll(m);
                // matches[0].text is entire match, which is "xmlns=..."
                ns = Namespace.get(matches[1].text);
            } else {
                m = prefixPattern.matcher(decl);

                if (m.matches()) {
                    RegexMatch matches[] = RegexMatch.getAll(m);
                    // matches[0].text is entire match, which is "xmlns:..."
                    prefix = matches[1].text; // qt
                    ns = Namespace.get(matches[2].text); // http://...
                }
            }
        }

        if (ns == null) {
            throw new IllegalArgumentException("'"+decl+"', " +
                "invalid prefix declaration");
        } else {
            prefixToNS.put(prefix, ns);
        }
    }

    // PrefixToNamespace interface -------------------------------------------

    public Namespace prefixToNamespace(String prefix) {
        // Checked before the map, so "xml" always resolves to the XML namespace and cannot be
        // redeclared.
        if ("xml".equals(prefix)) {
            return Namespace.XML;
        }

        if (prefix == null) {
            prefix = "";
        }
        // An undeclared prefix yields null.
        return prefixToNS.get(prefix);
    }
}
