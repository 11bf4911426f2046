/*
 * Parses one hook element, named openedDocumentHook unless a subclass passes another name, from
 * SAX callbacks and later turns it into a live OpenedDocumentHook attached to the App.
 * startElement records the location and reads the name attribute. The nested class element is read
 * in endElement, where its text is available. The closing tag pops this loader and stores the spec
 * in the map from getHookSet, but only when both the class and the name were found.
 */
package com.obdelio.xmleditapp.xkit.gui;

import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.OpenedDocumentHook;

import java.io.PrintWriter;
import java.util.Map;

import org.xml.sax.Attributes;

class OpenedDocumentHookSpec extends GUIItemSpec
{
	public String name;
	public String className;

	protected String elementLocalName;

	public OpenedDocumentHookSpec()
	{
		this("openedDocumentHook");
	}

	protected OpenedDocumentHookSpec(String localName)
	{
		this.elementLocalName = localName;
	}

	protected Map<String, GUIItemSpec> getHookSet(GUISpec spec)
	{
		return spec.openedDocumentHookSet;
	}

	@Override
	public void startElement(String localName, Attributes attrs, GUISpec spec)
	{
		if (elementLocalName.equals(localName))
		{
			if (systemId == null)
			{
				recordLocation(spec);

				name = getNMTOKEN(attrs, "name", null);
				if (name == null)
				{
					missingOrInvalidAttribute("name", spec);
				}
			}
			else
			{
				unknownChildElement(localName, spec);
			}
		}
		else if (! "class".equals(localName))
		{
			// class is parsed in endElement.
			unknownChildElement(localName, spec);
		}
	}

	@Override
	public void endElement(String localName, char[] text, int length, GUISpec spec)
	{
		if ("class".equals(localName))
		{
			className = getClassName(text, length);
		}
		else if (elementLocalName.equals(localName))
		{
			spec.popLoader();

			if (className == null)
			{
				// A missing class makes the whole element invalid even when a name was read, so
				// the spec is never stored.
				invalidElement(elementLocalName, spec);
			}
			else if (name != null)
			{
				getHookSet(spec).put(name, this);
			}
		}
	}

	@Override
	public void list(PrintWriter out)
	{
		out.print(elementLocalName);
		out.print(' ');
		out.print(name);
		out.print(" class=");
		out.println(className);
	}

	public OpenedDocumentHook createOpenedDocumentHook(GUISpec spec, App app)
	{
		OpenedDocumentHook hook = null;

		try
		{
			Class<?> clazz = Class.forName(className);
			// Any Throwable from loading, casting or constructing is caught and reported; hook
			// stays null and nothing is added to the App.
			hook = (OpenedDocumentHook) clazz.newInstance();
		}
		catch (Throwable exc)
		{
			cannotInstantiate(className, exc, spec);
		}

		if (hook != null)
		{
			app.addOpenedDocumentHook(hook);
		}

		return hook;
	}
}
