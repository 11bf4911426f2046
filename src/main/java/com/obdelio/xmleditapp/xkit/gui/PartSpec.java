/*
 * Parses a part element, its class child and any property children into a named spec, and stores
 * it in the map from getPartSet. Later createPart instantiates the class as an AppPart, applies
 * the collected bean properties and registers it through addPart. Subclasses reuse this parsing
 * for another element name and map through the protected constructor and getPartSet, and they add
 * printed attributes through doListAttributes.
 */
package com.obdelio.xmleditapp.xkit.gui;

import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPart;

import java.io.PrintWriter;
import java.util.Map;

import org.xml.sax.Attributes;

/**
* &lt;part&gt;.
*/
class PartSpec extends GUIItemSpec implements BeanPropertyList
{
	public String name;
	public String className;
	public BeanProperty[] beanProperties;

	protected String elementLocalName;

	public PartSpec()
	{
		this("part");
	}

	protected PartSpec(String localName)
	{
		this.elementLocalName = localName;
	}

	protected Map<String, GUIItemSpec> getPartSet(GUISpec spec)
	{
		return spec.partSet;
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
		else if ("property".equals(localName))
		{
			BeanProperty property = new BeanProperty();
			// The property is pushed as the current loader before it sees its own start tag, so
			// its later nested elements and end tag go to it rather than to this spec.
			spec.pushLoader(property);
			property.startElement(localName, attrs, spec);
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
				invalidElement(elementLocalName, spec);
			}
			else if (name != null)
			{
				// Map.put means a later spec with the same name replaces the earlier one.
				getPartSet(spec).put(name, this);
			}
		}
	}

	//--------------------------------------------------------------------
	// interface BeanPropertyList

	@Override
	public void addBeanProperty(BeanProperty property)
	{
		if (beanProperties == null)
		{
			beanProperties = new BeanProperty[] { property };
		}
		else
		{
			// The array grows by one for each property, so the properties keep document order when
			// they are applied.
			int n = beanProperties.length;
			BeanProperty[] properties = new BeanProperty[n+1];

			System.arraycopy(beanProperties, 0, properties, 0, n);
			properties[n] = property;
			beanProperties = properties;
		}
	}

	//--------------------------------------------------------------------

	@Override
	public void list(PrintWriter out)
	{
		out.print(elementLocalName);
		out.print(' ');
		out.print(name);
		out.print(" class=");
		out.print(className);

		doListAttributes(out);
		out.println();

		if (beanProperties != null)
		{
			for (int i=0; i < beanProperties.length; ++i)
			{
				out.print("* ");
				beanProperties[i].list(out);
			}
		}
	}

	protected void doListAttributes(PrintWriter out)
	{
	}

	//====================================================================

	public AppPart createPart(GUISpec spec, App app)
	{
		AppPart part = null;

		try
		{
			Class<?> clazz = Class.forName(className);
			// Any Throwable from loading, casting or constructing is reported and yields null, and
			// no properties are applied.
			part = (AppPart) clazz.newInstance();
		}
		catch (Throwable exc)
		{
			cannotInstantiate(className, exc, spec);
			return null;
		}

		setBeanProperties(part, spec);

		if (! addPart(part, name, spec, app))
		{
			return null;
		}

		return part;
	}

	protected void setBeanProperties(AppPart part, GUISpec spec)
	{
		if (beanProperties != null)
		{
			for (BeanProperty property: beanProperties)
			{
				property.apply(part, spec);
			}
		}
	}
}
