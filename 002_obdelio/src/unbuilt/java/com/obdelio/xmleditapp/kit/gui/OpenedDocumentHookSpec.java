/*
 * Reads an <openedDocumentHook> element that holds a name attribute and a <class> child, and
 * registers the spec by name in guiSpec.openedDocumentHookSet when the element ends. The element
 * name and the target registry are parameters, so subclasses can reuse the same parsing for other
 * hook elements. createOpenedDocumentHook later instantiates the class by reflection and hands the
 * instance to guiSpec.app.
 */
package com.obdelio.xmleditapp.kit.gui;

import com.obdelio.xmleditapp.kit.OpenedDocumentHook;

import java.io.PrintWriter;
import java.util.Map;

import org.xml.sax.Attributes;

class OpenedDocumentHookSpec extends GUIItemSpec
{
    // --------------------------------------------------------------------
    // Fields
    // --------------------------------------------------------------------

    public String /* non-empty */ name;
    public String className; // nullable

    /**
     * Local name of the outer element; startElement and endElement compare against it instead of a
     * fixed name.
     */
    protected String elementLocalName;

    // --------------------------------------------------------------------
    // Public methods
    // --------------------------------------------------------------------

    public OpenedDocumentHookSpec()
    {
        this("openedDocumentHook");
    }

    protected OpenedDocumentHookSpec(String elementLocalName)
    {
        this.elementLocalName = elementLocalName;
    }

    /**
     * Overridable, so a subclass can store its specs in another registry of guiSpec.
     */
    protected Map<String, GUIItemSpec> getHookSet(GUISpec guiSpec)
    {
        return guiSpec.openedDocumentHookSet;
    }

    public void startElement(String uri, Attributes atts, GUISpec guiSpec)
    {
        if (elementLocalName.equals(uri))
        {
            if (systemId == null)
            {
                recordLocation(guiSpec);

                name = getNMTOKEN(atts, "name", null);

                if (name == null)
                    missingOrInvalidAttribute("name", guiSpec);
            }
            else // Redefined <openedDocumentHook>.
                unknownChildElement(uri, guiSpec);
        }
        else if ("class".equals(uri))
        {
            // OK
        }
        else
            unknownChildElement(uri, guiSpec);
    }

    public void endElement(String uri, char[] ch, int start, GUISpec guiSpec)
    {
        // The <class> start needs no action; the class name is taken from the character content
        // collected for <class>, read from ch at start.
        if ("class".equals(uri))
            className = getClassName(ch, start);
        else if (elementLocalName.equals(uri))
        {
            guiSpec.popLoader();

            // A spec without a class makes the element invalid. A missing name was already
            // reported at start, so such a spec is simply not registered. A later spec with the
            // same name replaces the earlier one.
            if (className == null)
                invalidElement(elementLocalName, guiSpec);
            else if (name != null)
                getHookSet(guiSpec).put(name, this);
        }
    }

    // --------------------------------------------------------------------

    public void list(PrintWriter out)
    {
        out.print(elementLocalName);
        out.print(' ');
        out.print(name);

        out.print(" class=");
        out.println(className);
    }

    // --------------------------------------------------------------------
    // Creation.
    // --------------------------------------------------------------------

    public OpenedDocumentHook createOpenedDocumentHook(GUISpec guiSpec)
    {
        OpenedDocumentHook hook = null;

        try
        {
            // Any failure while loading or constructing the class, errors included, is reported
            // and leaves hook null, so nothing is added to the application and null is returned.
            hook = (OpenedDocumentHook) Class.forName(className).newInstance();
        }
        catch (Throwable e)
        {
            cannotInstantiate(className, e, guiSpec);
        }

        if (hook != null)
            guiSpec.app.addOpenedDocumentHook(hook);

        return hook;
    }
}
