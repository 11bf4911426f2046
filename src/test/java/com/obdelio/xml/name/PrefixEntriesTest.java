/*
 * Checks PrefixEntries as a two-way map between prefixes and namespaces, with the xml prefix and
 * namespace answered even when not entered, and its use when formatting a name.
 */
package com.obdelio.xml.name;

import static org.junit.Assert.*;

import org.junit.Test;

public class PrefixEntriesTest
{
    @Test
    public void mapsBothWaysAndFallsBackForXml()
    {
        Namespace ns = Namespace.get("http://example.com/ns");
        PrefixEntries map = new PrefixEntries("", ns);

        assertSame(ns, map.prefixToNamespace(""));
        assertNull(map.prefixToNamespace("x"));
        // xml is not in the map but still yields the XML namespace.
        assertSame(Namespace.XML, map.prefixToNamespace("xml"));

        assertArrayEquals(new String[] { "" }, map.namespaceToPrefixes(ns));
        assertNull(map.namespaceToPrefixes(Namespace.XHTML));
        // The XML namespace yields the shared XML_PREFIXES array rather than null.
        assertSame(NamespaceToPrefixes.XML_PREFIXES,
                   map.namespaceToPrefixes(Namespace.XML));

        // Formatting a name uses the mapped prefix.
        assertEquals("p", Name.get(ns, "p").format(false, map));
    }
}
