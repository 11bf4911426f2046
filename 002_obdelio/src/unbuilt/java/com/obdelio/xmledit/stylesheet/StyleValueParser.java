/*
 * Parses one CSS property value into a StyleValue. parse wraps the text in a one-declaration rule,
 * and the reused ParserEx then calls back property. property builds the value with the namespace
 * prefix map and resolves its URLs against the parser's URL, and parse hands back and clears the
 * stored result.
 */
package com.obdelio.xmledit.stylesheet;

import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xmledit.cssparser.HandlerBase;
import com.obdelio.xmledit.cssparser.ParserEx;
import com.obdelio.xmledit.cssparser.ValueComponent;

import java.net.URL;

public final class StyleValueParser extends HandlerBase
{
    private PrefixToNamespace prefixToNS;
    private ParserEx parser;
    private StyleValue parsed;

    public StyleValueParser(PrefixToNamespace prefixToNS)
    {
        this.prefixToNS = prefixToNS;

        parser = new ParserEx();
        parser.setHandler(this);
    }

    // Parses a single property value by wrapping it in a dummy rule.
    // Returns null if the value cannot be parsed.
    public StyleValue parse(String string, URL url)
    {
        StringBuilder buf = new StringBuilder();
        buf.append("x { y: ");
        buf.append(string);
        buf.append("; }");

        // Cleared first so a value left from an earlier call is never returned when this text
        // yields no property.
        parsed = null;

        try
        {
            parser.parse(buf.toString(), url, null);
        }
        catch (Exception e)
        {
            // Ignore.
        }

        StyleValue parsed0 = parsed;
        parsed = null;
        return parsed0;
    }

    @Override
    public void property(
        @SuppressWarnings("hiding") String name,
        ValueComponent[] valueComps, boolean priority)
    {
        parsed = StyleValue.fromValueComponents(valueComps, prefixToNS);
        if (parsed != null)
        {
            parsed.resolveURL(parser.getURL());
        }
    }
}
