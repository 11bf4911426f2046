/*
 * Moves an element's style attribute into separate attributes by parsing its value as a CSS
 * declaration list and receiving each declaration through the parser's callbacks on this handler.
 * process sets styleValue, element and console for the length of one parse and clears them
 * afterwards, so error and property rely on being called during a process call. A property the
 * shorthand handler does not take is kept as a style-namespace attribute when its name is an
 * NCName, and reported as a warning otherwise.
 */
package com.obdelio.xmleditext.paste_from_word.engine;

import com.obdelio.util.Console;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cssparser.HandlerBase;
import com.obdelio.xmledit.cssparser.Parser;
import com.obdelio.xmledit.cssparser.ShorthandHandler;
import com.obdelio.xmledit.cssparser.ValueComponent;

import java.net.URL;

//-------------------------------------------------
// Handles the style attribute of a single element
final class InlineStyles extends HandlerBase {
    private Parser parser = new Parser();
    private ShorthandHandler shorthand;
    
    private Console console;
    private String styleValue;
    private Element element;
    
    public InlineStyles() {
        parser.setHandler(this);
        shorthand = new ShorthandHandler(this);
    }
    
    public void process(Element element, Console console) {
        // The style attribute is removed whatever happens next; an element without one is left
        // unchanged.
        styleValue = element.removeAttribute(STYLE_ATTR);
        if (styleValue == null) {
            return;
        }
        
        this.console = console;
        this.element = element;
        
        // The declarations are wrapped in a dummy rule so the parser can read them as a style
        // sheet. For example, color: red becomes x { color: red; }.
        StringBuilder wrapped = new StringBuilder();
        wrapped.append("x { ");
        wrapped.append(styleValue);
        wrapped.append("; }");
        
        URL baseURL = element.getBaseURL();
        parser.parse(wrapped.toString(), baseURL, null);
        
        styleValue = null;
        console = null;
        element = null;
    }
    
    public void error(URL url, int line, int column, String description) {
        // Compensate for the "x { " prefix.
        column -= 4;
        
        // The parser's column counts the four characters of the x { prefix. For example, column 9
        // becomes 5 in the original value.
        description = Msg.msg("cssParseErrorIn",
            column,
            styleValue.trim(),
            description);
        
        console.showMessage(description, Console.MessageType.WARNING);
    }
    
    public void property(String name, ValueComponent[] values, boolean important) {
        // Each declaration goes to the shorthand handler first; the code below runs only when that
        // handler returns false.
        if (! shorthand.property(name, values, important)) {
            if (XMLText.isNCName(name)) {
                // Non-standard NCName property like 'mso-margin-top-alt':
                // kept as an attribute in the style namespace.
                element.putAttribute(Name.get(Constants.STYLE_NAMESPACE, name), 
                    ValueComponent.toString(values));
            } else {
               console.showMessage(Msg.msg("ignoringStyleProp",
                    name,
                    ValueComponent.toString(values)),
                    Console.MessageType.WARNING);
            }
        }
    }
    
    private static final Name STYLE_ATTR = Name.get("style");
}
