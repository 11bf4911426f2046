package com.obdelio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StringUtilTest
{
    @Test
    public void splitOnWhitespaceDropsEmptyWords()
    {
        assertArrayEquals(new String[] {"a", "b", "c"}, StringUtil.split("  a\tb\n c "));
        assertEquals(0, StringUtil.split(" \n ").length);
    }

    @Test
    public void splitOnCharKeepsEmptyFields()
    {
        assertArrayEquals(new String[] {"a", "", "b", ""}, StringUtil.split("a::b:", ':'));
        assertArrayEquals(new String[] {" x "}, StringUtil.split(" x ", ';'));
        assertEquals(0, StringUtil.split("", ';').length);
    }

    @Test
    public void joinAndReplaceAll()
    {
        assertEquals("a/b/c", StringUtil.join('/', new String[] {"a", "b", "c"}));
        assertEquals("a or b", StringUtil.join(" or ", new String[] {"a", "b"}));
        assertEquals("", StringUtil.join(',', StringUtil.EMPTY_LIST));

        assertEquals("x-y-", StringUtil.replaceAll("x$$y$$", "$$", "-"));
        // A replacement is not scanned again.
        assertEquals("aaaa", StringUtil.replaceAll("aa", "a", "aa"));
        String s = "abc";
        assertSame(s, StringUtil.replaceAll(s, "z", "y"));
    }

    @Test
    public void splitArguments()
    {
        assertArrayEquals(new String[] {"a", "b c", "d", "", "it's"},
                          StringUtil.splitArguments(" a \"b c\" 'd' \"\" \"it's\" "));
        // Only \" and \\ are escapes inside quotes; other backslashes are literal.
        assertArrayEquals(new String[] {"say \"hi\"", "C:\\temp\\x", "a\\"},
                          StringUtil.splitArguments(
                              "\"say \\\"hi\\\"\" \"C:\\temp\\x\" \"a\\\\\""));
        assertEquals(0, StringUtil.splitArguments("  ").length);
    }

    @Test
    public void quoteArgumentRoundTrips()
    {
        assertEquals("abc", StringUtil.quoteArgument("abc"));
        assertEquals("\"a b\"", StringUtil.quoteArgument("a b"));
        assertEquals("\"\"", StringUtil.quoteArgument(""));

        String[] args = {"plain", "with space", "", "'quoted'", "\"q\" \\ end\\", "C:\\Dir\\"};
        String joined = StringUtil.joinArguments(args);
        assertArrayEquals(args, StringUtil.splitArguments(joined));
    }

    @Test
    public void substituteVars()
    {
        char[] names = {'F', 'P'};
        Object[] values = {"doc.xml", Integer.valueOf(3)};

        assertEquals("doc.xml page 3, 100%",
                     StringUtil.substituteVars("%F page %{P}, 100%%", names, values));
        // Undefined variables and a lone trailing '%' are kept.
        assertEquals("%x %{Q} %{F %", StringUtil.substituteVars("%x %{Q} %{F %", names, values));
        // A null value gives the empty string.
        assertEquals("[]", StringUtil.substituteVars("[%F]", names, new Object[] {null, null}));

        String[] args = {"a", "b"};
        assertEquals("a-b-%2-a b",
                     StringUtil.substituteVars("%0-%1-%2-%*", null, null, args, "a b"));
        assertEquals("a-b--a b",
                     StringUtil.substituteVars("%0-%1-%2-%*", null, null, args, "a b", true));
        assertEquals("--",
                     StringUtil.substituteVars("%0-%*-", null, null, null, null, true));
    }

    @Test
    public void escapeAndUnescape()
    {
        StringBuilder buffer = new StringBuilder();
        StringUtil.escape("a\n\t\"'\\\u0001\u00e9", buffer);
        assertEquals("a\\n\\t\\\"\\'\\\\\\u0001\\u00e9", buffer.toString());
        assertEquals("a\n\t\"'\\\u0001\u00e9", StringUtil.unescape(buffer.toString()));

        // Unknown or incomplete escapes are left alone.
        assertEquals("a\\=b\\u12", StringUtil.unescape("a\\=b\\u12"));
        assertEquals("\u0009", StringUtil.unescape("\\u0009"));
    }

    @Test
    public void wordWrap()
    {
        assertArrayEquals(new String[] {"aaa bb", "cccccccccc", "d", "", "e"},
                          StringUtil.wordWrap("aaa bb cccccccccc d\n\n  e ", 6));
    }

    @Test
    public void capitalize()
    {
        assertEquals("Name", StringUtil.capitalize("name"));
        assertEquals("name", StringUtil.uncapitalize("Name"));
        assertEquals("", StringUtil.capitalize(""));
    }
}
