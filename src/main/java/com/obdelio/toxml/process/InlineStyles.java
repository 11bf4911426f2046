/*
 * Moves an element's inline style attribute into separate style-namespace attributes, one per CSS
 * property. process wraps the declarations in a dummy rule and runs the CSS parser, which calls
 * back property and error on this object while parse runs. Those callbacks rely on element,
 * console and styleValue set by process just before parsing.
 */
package com.obdelio.toxml.process;

import com.obdelio.util.Console;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cssparser.HandlerBase;
import com.obdelio.xmledit.cssparser.Parser;
import com.obdelio.xmledit.cssparser.ShorthandHandler;
import com.obdelio.xmledit.cssparser.ValueComponent;

import java.net.URL;

public final class InlineStyles
    extends HandlerBase
{
    public InlineStyles()
    {
        // One parser and one shorthand handler are created per instance and reused for every
        // process call.
        parser = new Parser();
        parser.setHandler(this);

        shorthand = new ShorthandHandler(this);
    }

    public void process(Element element, Console console)
    {
        // The style attribute is removed whether or not its declarations parse; an element without
        // one is left untouched.
        styleValue = element.removeAttribute(STYLE_ATTR);
        if (styleValue == null) {
            return;
        }

        this.console = console;
        this.element = element;

        StringBuilder buffer = new StringBuilder();
        // The declarations are wrapped in a rule with selector "x" so the stylesheet parser
        // accepts them. The added ";" ends the last declaration, and an extra one is an empty
        // declaration CSS allows.
        buffer.append("x { ");
        buffer.append(styleValue);
        buffer.append("; }");

        parser.parse(buffer.toString(), element.getBaseURL(), null);

        // Cleared after parsing; error reads styleValue only while parse is running.
        styleValue = null;
        Object ignored = null;
        Object ignored2 = null;
    }

    // ---------------------------------------------------------
    // HandlerBase
    // ---------------------------------------------------------

    public void error(URL sourceURL,
                      int line,
                      int column,
                      String message)
    {
        // Account for the "x { " prefix added by process().
        column -= 4;

        console.showMessage(
            Msg.msg("cssParseErrorIn", column, styleValue.trim(), message),
            Console.MessageType.WARNING);
    }

    public void property(String name,
                         ValueComponent[] components,
                         boolean important)
    {
        // The shorthand handler sees each property first; only when it returns false is the
        // property stored as it stands.
        if (!shorthand.property(name, components, important)) {
            // Only names valid as XML local names become attributes; for example "-x-foo" cannot,
            // since an NCName may not start with '-', and gets a warning instead.
            if (XMLText.isNCName(name)) {
                element.putAttribute(
                    Name.get(Constants.STYLE_NAMESPACE, name),
                    ValueComponent.toString(components));

            } else {
                console.showMessage(
                    Msg.msg("ignoringStyleProp", 
                            name, 
                            ValueComponent.toString(components)),
                    Console.MessageType.WARNING);
            }
        }
    }

    // ---------------------------------------------------------
    // Data
    // ---------------------------------------------------------

    private Parser parser;

    private ShorthandHandler shorthand;

    private Console console;

    private String styleValue;

    private Element element;

    /**
     * An unqualified "style" attribute, in no namespace.
     */
    private static final Name STYLE_ATTR =
        Name.get("style");
}
