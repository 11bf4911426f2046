/*
 * Parses a single CSS property value by wrapping it in a throwaway rule, running ParserEx, and
 * capturing the value handed to the property callback. parse and property share the fields
 * prefixToNS and parsed, so calls on one instance must not overlap.
 */
package com.obdelio.xmledit.stylesheet;

import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xmledit.cssparser.HandlerBase;
import com.obdelio.xmledit.cssparser.ParserEx;
import com.obdelio.xmledit.cssparser.ValueComponent;

import java.net.URL;

public final class StyleValueParser extends HandlerBase {
    public StyleValueParser() {
        parser.setHandler(this);
    }

    public StyleValue parse(String text, URL url, PrefixToNamespace prefixToNS) {
        // Wrap the value in a dummy rule so that the CSS parser accepts it.
        StringBuilder sb = new StringBuilder();
        // For example, the text red becomes x { y: red; }.
        sb.append("x { y: ");
        sb.append(text);
        sb.append("; }");

        this.prefixToNS = prefixToNS;
        parsed = null;

        // Parse errors are swallowed, leaving parsed null unless property already ran.
        try {
            parser.parse(sb.toString(), url, null);
        } catch (Exception ignored) {
        }

        StyleValue value = parsed;
        // Cleared so the instance keeps no reference after returning.
        parsed = null;

        return value;
    }

    @Override
    public void property(String property, ValueComponent[] valueComponents,
            boolean is_important) {
        parsed = StyleValue.fromValueComponents(valueComponents, prefixToNS,
                null);
        // Relative URLs in the value resolve against the URL given to parse.
        if (parsed != null)
            parsed.resolveURL(parser.getURL());
    }

    // ---------------------------------------------------------------------
    // Private.
    // ---------------------------------------------------------------------

    private ParserEx parser = new ParserEx();

    private PrefixToNamespace prefixToNS;

    private StyleValue parsed;

}
