/*
 * Turns an element's style attribute into one attribute per CSS property in the style namespace.
 * process removes the attribute, wraps its value in a dummy rule and hands it to the CSS parser,
 * which calls back error and property. The console, element and styleValue fields are set only for
 * the duration of that call and cleared afterwards. Properties that ShorthandHandler does not take
 * are written directly, unless their name is not an NCName.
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

final class InlineStyles
	extends HandlerBase
{
	private Parser parser = new Parser();
	private ShorthandHandler shorthand;
	private Console console;
	private String styleValue;
	private Element element;

	public InlineStyles() {
		parser.setHandler(this);
		shorthand = new ShorthandHandler(this);
	}

	public void process(Element element, Console console) 
	{
		// Removed before parsing, so the attribute is gone even when parsing reports errors.
		styleValue = element.removeAttribute(STYLE_ATTR);

		if(styleValue == null) {
			return;
		}

		this.console = console;
		this.element = element;

		// Wrap the style attribute in a rule so it can be parsed as a style sheet.
		StringBuilder buf = new StringBuilder();
		buf.append("x { ");
		buf.append(styleValue);
		buf.append("; }");

		// The callbacks read console and element, so those must be set before this call.
		parser.parse(buf.toString(), element.getBaseURL(), null);

		styleValue = null;
		console = null;
		element = null;
	}

	public void error(URL sourceURL, int line, int column, String message)
	{
		// Discount the "x { " prefix.
		column -= 4;
		console.showMessage(Msg.msg("cssParseErrorIn", column, 
					    styleValue.trim(), message), 
				    Console.MessageType.DEBUG);
	}

	public void property(String property, ValueComponent[] value,
			     boolean priority)
	{
		if(!shorthand.property(property, value, priority)) {
			// A property name that is not an NCName cannot become an attribute name, so it is
			// reported instead of stored.
			if(XMLText.isNCName(property)) {
				element.putAttribute(Name.get(Constants.STYLE_NAMESPACE, property), 
						     ValueComponent.toString(value));
			} else {
				console.showMessage(Msg.msg("ignoringStyleProp",
							    property,
							    ValueComponent.toString(value)),
						    Console.MessageType.WARNING);
			}
		}
	}

	private static final Name STYLE_ATTR = Name.get("style");
}
