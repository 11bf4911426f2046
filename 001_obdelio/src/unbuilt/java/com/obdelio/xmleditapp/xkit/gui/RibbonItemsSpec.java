/*
 * Describes a `ribbonItems` part and creates it at run time by reflection. It reads an optional
 * `count` from the root element, creates the named class through its no-argument constructor and
 * attaches it to the ribbon. It then sets bean properties and registers it as a part of the app.
 */
package com.obdelio.xmleditapp.xkit.gui;

import com.obdelio.guiutil.Ribbon;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppRibbonItems;

import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.util.Map;

import org.xml.sax.Attributes;

final class RibbonItemsSpec extends PartSpec
{
    /**
     * Stays -1 unless a valid `count` attribute is given. It is printed only when positive.
     */
    public int count = -1; // > 0 or -1

    public RibbonItemsSpec()
    {
        super("ribbonItems");
    }

    protected Map<String, GUIItemSpec> getPartSet(GUISpec guiSpec)
    {
        return guiSpec.ribbonItemsSet;
    }

    public void startElement(
        String localName, Attributes atts, GUISpec guiSpec)
    {
        // Computed before the super call, so the root test sees the state as it was when this
        // element started.
        boolean rootElement = "ribbonItems".equals(localName) &&
            systemId == null;

        super.startElement(localName, atts, guiSpec);

        if (rootElement) {
            count = getInt(atts, "count", 1, Integer.MAX_VALUE, -1);
        }
    }

    protected void doListAttributes(PrintWriter out)
    {
        if (count > 0) {
            out.print(" count=");
            out.print(count);
        }
    }

    public AppRibbonItems createRibbonItems(
        Ribbon ribbon, GUISpec guiSpec, App app)
    {
        AppRibbonItems ribbonItems = null;

        // Any failure is caught here, including a missing class, no usable constructor, a class of
        // the wrong type, or an exception from `initRibbon`. It is reported through
        // `cannotInstantiate` and the method returns null.
        try {
            Class itemsClass = Class.forName(className);
            Constructor ctor = itemsClass.getDeclaredConstructor();
            ribbonItems = (AppRibbonItems) ctor.newInstance();
            ribbonItems.initRibbon(ribbon);
        } catch (Throwable t) {
            cannotInstantiate(className, t, guiSpec);
            return null;
        }

        setBeanProperties(ribbonItems, guiSpec);
        // A part that `addPart` refuses is dropped, and the method returns null even though it was
        // already created.
        if (!addPart(ribbonItems, name, guiSpec, app)) {
            return null;
        }

        return ribbonItems;
    }
}
