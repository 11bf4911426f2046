package com.obdelio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class XMLTextTest
{
    @Test
    public void escapeAndQuote()
    {
        assertEquals("a &lt;b&gt; &amp; &quot;c&quot; &#39;d&#39;",
                     XMLText.escapeXML("a <b> & \"c\" 'd'"));
        assertEquals("\"x &amp; y\"", XMLText.quoteXML("x & y"));

        // Above maxChar, a character (or a surrogate pair) becomes a character reference.
        char[] chars = "\u00e9a\ud83d\ude00".toCharArray();
        StringBuilder buffer = new StringBuilder();
        XMLText.escapeXML(chars, 0, chars.length, buffer, 0x7F);
        assertEquals("&#233;a&#128512;", buffer.toString());
    }

    @Test
    public void unescape()
    {
        assertEquals("<a & 'b'> \u00bb \u00bb", 
                     XMLText.unescapeXML("&lt;a &amp; &apos;b&apos;&gt; &#187; &#xBB;"));
        // Unknown entities and malformed references are kept.
        assertEquals("&nbsp; &#xZ; & &#0;", XMLText.unescapeXML("&nbsp; &#xZ; & &#0;"));
        String s = "a & b";
        assertEquals(s, XMLText.unescapeXML(XMLText.escapeXML(s)));
    }

    @Test
    public void whiteSpace()
    {
        assertEquals("a b c", XMLText.collapseWhiteSpace(" a \n\tb  c\r\n"));
        assertEquals(" a b c ", XMLText.compressWhiteSpace(" a \n\tb  c\r\n"));
        assertEquals(" a   b ", XMLText.replaceWhiteSpace("\na\t\r b\n"));
        assertArrayEquals(new String[] {"x", "y"}, XMLText.splitList("\n x  y "));
        assertEquals(0, XMLText.splitList("  ").length);
        assertTrue(XMLText.isXMLSpace(" \t\r\n"));
        assertFalse(XMLText.isXMLSpace(" \u00a0"));
    }

    @Test
    public void filterText()
    {
        assertEquals("a\nb\nc\td\ud83d\ude00",
                     XMLText.filterText("a\r\nb\rc\td\u0001\ud83d\ude00\ud800\uffff"));
    }

    @Test
    public void names()
    {
        assertTrue(XMLText.isName("xml:lang"));
        assertTrue(XMLText.isNCName("_h1.x-\u00e9"));
        assertFalse(XMLText.isNCName("a:b"));
        assertFalse(XMLText.isName("1a"));
        assertFalse(XMLText.isName(""));
        assertTrue(XMLText.isNmtoken("12-b"));
        assertFalse(XMLText.isNmtoken("a b"));
        assertTrue(XMLText.isPITarget("xml-stylesheet"));
        assertFalse(XMLText.isPITarget("XmL"));

        assertTrue(XMLText.isNCNameOtherChar('-'));
        assertFalse(XMLText.isNCNameOtherChar('a'));
        assertFalse(XMLText.isXMLChar('\u0001'));
        assertFalse(XMLText.isXMLChar('\ud800'));
    }
}
