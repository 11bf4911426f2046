/*
 * Supplies style specs for elements by combining author style sheet rules with each element's own
 * style attribute. findStyleSpec first lets UserStyleSheets fill the array and returns its flags.
 * It then parses any style attribute into styleSpecs[0] and reports parser warnings to the console
 * when one was given. Comments and processing instructions never receive a style.
 */
package com.obdelio.xmleditext.xhtml;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.stylesheet.StyleParser;
import com.obdelio.xmledit.stylesheet.StyleSpec;
import com.obdelio.xmledit.stylesheet.StyleSpecs;
import com.obdelio.xmleditext.xhtml.csstoxsl.UserStyleSheets;

/**
 * Implementation of the StyleSpecs interface allowing support of
 * the <A HREF="http://www.w3.org/TR/CSS2/cascade.html"
 * TARGET="_blank">author style sheet, inline style</A> mecanism of CSS.
 * @exclude
 */
final class UserStyleSpecs implements StyleSpecs
{
    public UserStyleSpecs(UserStyleSheets styleSheets, Console console)
    {
        this.userStyleSheets = styleSheets;
        this.console = console;

        // A single parser serves every element, and its warnings are read right after each parse.
        styleParser = new StyleParser();
    }

    public int findStyleSpec(Element element, StyleSpec[] styleSpecs)
    {
        int flags = userStyleSheets.findStyleSpec(element, styleSpecs);

        String styleAttrib = element.getAttribute(STYLE_ATTR);
        if (styleAttrib != null) {
            // Inline declarations go into styleSpecs[0] after the style sheet lookup has filled
            // the array; relative URLs in them resolve against the element's base URL.
            styleParser.parse(styleAttrib, element.getBaseURL(),
                              element, styleSpecs[0]);

            // Bit value 1 is set whenever a style attribute was parsed, whatever flags the style
            // sheet lookup returned.
            flags |= 1;

            if (console != null) {
                reportWarnings(element, styleParser.getWarnings());
            }
        }

        return flags;
    }

    public boolean findStyleSpec(Comment comment, StyleSpec styleSpec)
    {
        return false;
    }

    public boolean findStyleSpec(ProcessingInstruction pi, StyleSpec styleSpec)
    {
        return false;
    }

    private void reportWarnings(Element element, StyleParser.Warning[] warnings)
    {
        for (StyleParser.Warning w : warnings) {
            console.showMessage
                (StyleParser.Warning.toString(element, w.message),
                 Console.MessageType.WARNING);
        }
    }

    public final UserStyleSheets userStyleSheets;
    public final Console console;

    // ---

    private final StyleParser styleParser;

    /**
     * The plain style attribute, with no namespace.
     */
    static private final Name STYLE_ATTR = Name.get(Namespace.NONE, "style");
}
