/*
 * Parses a single CSS property value by embedding it in a throwaway rule and feeding it to the CSS
 * parser. The value is caught through the parser's property callback, which converts the
 * components using the namespace prefixes given at construction. The result passes from property
 * back to parse through the parsed field, so one instance handles one parse at a time.
 */
package com.obdelio.xmledit.stylesheet;

import com.obdelio.xmledit.cssparser.HandlerBase;
import com.obdelio.xmledit.cssparser.Parser;
import com.obdelio.xmledit.cssparser.ValueComponent;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

import java.net.URL;

public final class StyleValueParser extends HandlerBase
{
    private PrefixToNamespace prefixToNS;
    private Parser parser;
    private StyleValue parsed;

    public StyleValueParser(PrefixToNamespace prefixToNS)
    {
        this.prefixToNS = prefixToNS;
        parser = new Parser();
        parser.setHandler(this);
    }

    public StyleValue parse(String expr, URL base)
    {
        // Wrap the value in a dummy rule so that the CSS parser accepts it.
        StringBuffer sb = new StringBuffer();
        sb.append("x { y: ");
        sb.append(expr);
        sb.append("; }");

        // Cleared first so that input yielding no property callback returns null rather than the
        // previous result.
        parsed = null;

        try {
            parser.parse(sb.toString(), base, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        StyleValue v = parsed;
        parsed = null;

        return v;
    }

    @Override
    public void property(String name, ValueComponent[] value,
        boolean important)
    {
        // Relative URLs in the converted value are resolved against the URL the parser reports.
        parsed = StyleValue.fromValueComponents(value, prefixToNS);
        if (parsed != null)
            parsed.resolveURL(parser.getURL());
    }
}
