/*
 * A small replacement for the ebook compiler's NamespaceHelper, written from this project's
 * callers (the XHTML writer SaveDocument).
 */
package com.obdelio.ebookc.process;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The namespace prefixes in scope while an XHTML page is written, one context per element; the
 * default namespace is XHTML at first. getQName declares the prefixes a name needs, which
 * declarePrefixes writes in the start tag of the element.
 */
public class NamespaceHelper {
    private static final String XHTML_NS_URI = "http://www.w3.org/1999/xhtml";
    private static final String XML_NS_URI = "http://www.w3.org/XML/1998/namespace";
    private static final String XMLNS_NS_URI = "http://www.w3.org/2000/xmlns/";

    /**
     * Prefix ("" for the default namespace) to namespace URI ("" for none), one map per context.
     */
    private final ArrayList<Map<String, String>> contexts = new ArrayList<Map<String, String>>();
    private final Map<String, String> pending = new HashMap<String, String>();

    public NamespaceHelper() {
        Map<String, String> base = new HashMap<String, String>();
        base.put("", XHTML_NS_URI);
        contexts.add(base);
    }

    public void pushContext() {
        contexts.add(new HashMap<String, String>());
    }

    public void popContext() {
        contexts.remove(contexts.size() - 1);
    }

    private String lookup(String prefix) {
        for (int i = contexts.size() - 1; i >= 0; --i) {
            String uri = contexts.get(i).get(prefix);
            if (uri != null) {
                return uri;
            }
        }
        return null;
    }

    private String findPrefix(String uri, boolean attribute) {
        for (int i = contexts.size() - 1; i >= 0; --i) {
            for (Map.Entry<String, String> e : contexts.get(i).entrySet()) {
                String prefix = e.getKey();
                if (uri.equals(e.getValue()) && !(attribute && prefix.isEmpty()) &&
                    uri.equals(lookup(prefix))) {
                    return prefix;
                }
            }
        }
        return null;
    }

    private void declare(String prefix, String uri) {
        contexts.get(contexts.size() - 1).put(prefix, uri);
        pending.put(prefix, uri);
    }

    /**
     * Returns the qualified name with which the element or attribute is written in the current
     * context, declaring its namespace there when needed (with <code>prefix</code> when it is
     * free, else with a new prefix; an element preferably as the default namespace).
     */
    public String getQName(String namespaceURI, String localName, String prefix,
                           boolean attribute) {
        if (XML_NS_URI.equals(namespaceURI)) {
            return "xml:" + localName;
        }
        if (XMLNS_NS_URI.equals(namespaceURI)) {
            // A declaration held as an attribute, which the caller writes: not declared again.
            pending.remove("xmlns".equals(localName) ? "" : localName);
            return "xmlns".equals(localName) ? localName : "xmlns:" + localName;
        }
        String uri = (namespaceURI == null) ? "" : namespaceURI;
        if (uri.isEmpty()) {
            if (!attribute && !"".equals(lookup(""))) {
                declare("", "");
            }
            return localName;
        }

        String found = findPrefix(uri, attribute);
        if (found == null) {
            if (!attribute && (prefix == null || prefix.isEmpty())) {
                found = "";
            } else if (prefix != null && !prefix.isEmpty() && lookup(prefix) == null) {
                found = prefix;
            } else {
                int i = 1;
                while (lookup("ns" + i) != null) {
                    ++i;
                }
                found = "ns" + i;
            }
            declare(found, uri);
        }
        return found.isEmpty() ? localName : found + ":" + localName;
    }

    /**
     * Writes the namespace declarations made since the previous call.
     */
    public void declarePrefixes(Writer writer) throws IOException {
        for (Map.Entry<String, String> e : pending.entrySet()) {
            writer.write(e.getKey().isEmpty() ? " xmlns=\"" : " xmlns:" + e.getKey() + "=\"");
            saveText(e.getValue(), writer);
            writer.write('\"');
        }
        pending.clear();
    }

    /**
     * Writes text or an attribute value, escaping the characters markup gives a meaning to.
     */
    public static void saveText(String text, Writer writer) throws IOException {
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            switch (c) {
            case '&': writer.write("&amp;"); break;
            case '<': writer.write("&lt;"); break;
            case '>': writer.write("&gt;"); break;
            case '\"': writer.write("&quot;"); break;
            default: writer.write(c); break;
            }
        }
    }
}
