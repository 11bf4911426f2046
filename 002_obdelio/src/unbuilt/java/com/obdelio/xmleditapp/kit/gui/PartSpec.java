/*
 * Describes a part that is created by reflection. The start tag gives its name, a "class" child
 * gives the class name, and "property" children add bean properties. At the end tag, a spec that
 * has a class name is registered by name in the map chosen by getPartSet. createPart later
 * instantiates the class, applies the bean properties in document order and adds the part under
 * its name; subclasses reuse this parsing with another element name and map.
 */
package com.obdelio.xmleditapp.kit.gui;

import com.obdelio.xmleditapp.kit.AppPart;

import java.io.PrintWriter;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Specification for an AppPart instance.
 */
class PartSpec extends GUIItemSpec implements BeanPropertyList
{
    // Attributes set when startElement() is called on "part" element.
    // --------------------------------------------------------------------

    // localName="part", attribute="name", mandatory.
    public String name;

    // localName="class", mandatory.
    public String className;

    // Set when endElement() is called on "part" element.
    // --------------------------------------------------------------------

    // 0..*, set by addBeanProperty().
    public BeanProperty[] beanProperties;

    // --------------------------------------------------------------------

    protected String elementLocalName;

    // --------------------------------------------------------------------

    public PartSpec()
    {
        this("part");
    }

    // Used by ToolSpec.
    protected PartSpec(String elementLocalName)
    {
        this.elementLocalName = elementLocalName;
    }

    /**
     * Subclasses override this to register into a different map, such as the pane set.
     */
    protected Map<String, GUIItemSpec> getPartSet(GUISpec spec)
    {
        return spec.partSet;
    }

    // --------------------------------------------------------------------

    public void startElement(String localName, Attributes attributes,
        GUISpec spec)
    {
        if (elementLocalName.equals(localName)) {
            // A start tag with this element's name, arriving after the spec's own start tag, is
            // rejected as an unknown child.
            if (systemId == null) {
                recordLocation(spec);
                name = getNMTOKEN(attributes, "name", null);
                if (name == null) {
                    missingOrInvalidAttribute("name", spec);
                }
            } else {
                unknownChildElement(localName, spec);
            }

        } else if ("property".equals(localName)) {
            BeanProperty beanProp = new BeanProperty();
            // Each property child gets its own loader, pushed so that its end tag reaches it; it
            // is handed the start tag directly because the parser has already delivered that tag
            // here.
            spec.pushLoader(beanProp);
            beanProp.startElement(localName, attributes, spec);

        } else if ("class".equals(localName)) {
            // Yes, do nothing.
        } else {
            unknownChildElement(localName, spec);
        }
    }

    public void endElement(String localName, char[] ch, int start, GUISpec spec)
    {
        if ("class".equals(localName)) {
            // The class name is read from the character data collected for the "class" element.
            className = getClassName(ch, start);

        } else if (elementLocalName.equals(localName)) {
            spec.popLoader();

            // A part without a class element is reported and not registered; one without a name is
            // simply left out, since the missing name was already reported.
            if (className == null) {
                invalidElement(elementLocalName, spec);
            } else {
                if (name != null)
                    getPartSet(spec).put(name, this);
            }
        }
    }

    /**
     * Grows the array by one on each call so the properties keep document order; the first call
     * creates a one-element array.
     */
    public void addBeanProperty(BeanProperty beanProp)
    {
        if (beanProperties == null) {
            beanProperties = new BeanProperty[] {beanProp};
        } else {
            int n = beanProperties.length;
            BeanProperty[] newBeanProperties = new BeanProperty[n+1];
            System.arraycopy(beanProperties, 0, newBeanProperties, 0, n);
            newBeanProperties[n] = beanProp;
            beanProperties = newBeanProperties;
        }
    }

    // --------------------------------------------------------------------

    public void list(PrintWriter out)
    {
        out.print(elementLocalName);
        out.print(' ');  out.print(name);
        out.print(" class="); out.print(className);
        doListAttributes(out);
        out.println();

        if (beanProperties != null) {
            for (int i = 0; i < beanProperties.length; ++i) {
                out.print("* ");
                beanProperties[i].list(out);
            }
        }
    }

    // Letting subclasses (ToolSpec) list their own specific attributes...
    protected void doListAttributes(PrintWriter out)
    {}

    // --------------------------------------------------------------------

    public AppPart createPart(GUISpec spec)
    {
        AppPart part;

        try {
            // Any Throwable, including a missing class or a failed cast, is reported and gives
            // null.
            part = (AppPart) Class.forName(className).newInstance();
        } catch (Throwable thr) {
            cannotInstantiate(className, thr, spec);
            return null;
        }

        setBeanProperties(part, spec);

        // If adding the part under its name fails, null is returned even though the object was
        // created.
        if (!addPart(part, name, spec))
            return null;

        return part;

    }

    protected void setBeanProperties(AppPart part, GUISpec spec)
    {
        if (beanProperties != null) {
            for (int i = 0; i < beanProperties.length; ++i)
                beanProperties[i].apply(part, spec);
        }
    }
}
