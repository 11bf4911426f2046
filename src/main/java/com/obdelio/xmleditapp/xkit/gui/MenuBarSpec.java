/*
 * Describes a named menu bar as an ordered list of menu names. While parsed as a loader, it
 * collects <menu> references and an optional <insert> marker. At the end it is stored in
 * spec.menuBarSet under its name. If a bar of that name already exists and merge information is
 * present, it is instead folded into that bar through MergeSpec. createMenuBar later resolves each
 * name in spec.menuSet and assembles a JMenuBar.
 */
package com.obdelio.xmleditapp.xkit.gui;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xmleditapp.kit.App;

import java.io.PrintWriter;
import java.util.Map;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

import org.xml.sax.Attributes;

final class MenuBarSpec extends GUIItemSpec
    implements MergeList
{
    // Menu bar /////////////////////////////////////////////////////////////

    public String name;
    public String helpId;
    public MenuRef[] menuRefs;

    /**
     * Comes from the root element's attributes or from an <insert> child. endElement merges only
     * when this is non-null.
     */
    private MergeSpec mergeSpec;

    // Reader ///////////////////////////////////////////////////////////////

    public void startElement(String localName, Attributes atts, GUISpec spec)
    {
        if ("menuBar".equals(localName)) {
            if (systemId != null) {
                unknownChildElement(localName, spec);
            } else {
                recordLocation(spec);

                name = getNMTOKEN(atts, "name", null);
                if (name == null) {
                    missingOrInvalidAttribute("name", spec);
                }
                helpId = getNMTOKEN(atts, "helpId", null);

                mergeSpec = MergeSpec.fromAttributes(atts);

                // Starts as an empty array so that <menu> children can be appended to it.
                menuRefs = new MenuRef[0];
            }
        } else if ("insert".equals(localName)) {
            // The MergeSpec records how many menus were read before the <insert>, for example 2
            // after two <menu> children. The null test covers an <insert> seen before the root
            // element set up menuRefs.
            mergeSpec =
                new MergeSpec(menuRefs == null ? 0 : menuRefs.length);
        } else if ("menu".equals(localName)) {
            String s = getNMTOKEN(atts, "name", null);
            if (s == null) {
                missingOrInvalidAttribute("name", spec);
            } else {
                menuRefs = 
                    ArrayUtil.append(menuRefs, new MenuRef(s));
            }
        } else {
            unknownChildElement(localName, spec);
        }
    }

    public void endElement(String localName, char[] data, int nChars, GUISpec spec)
    {
        if ("menuBar".equals(localName)) {
            spec.popLoader();

            if (name == null) {
                invalidElement("menuBar", spec);
            } else {
                final Map menuBarSet = spec.menuBarSet;
                MenuBarSpec menuBarSpec = (MenuBarSpec) menuBarSet.get(name);
                // Without merge information, a bar of the same name is replaced outright by this
                // one.
                if (menuBarSpec != null && mergeSpec != null) {
                    menuBarSpec.merge(this, spec);
                } else {
                    menuBarSet.put(name, this);
                }
            }
        }
    }

    private void merge(MenuBarSpec other, GUISpec spec)
    {
        // When checkIfDefined fails, nothing is merged, not even helpId.
        if (!other.mergeSpec.checkIfDefined()) {
            return;
        }

        if (other.helpId != null) {
            this.helpId = other.helpId;
        }

        other.mergeSpec.merge(false, this, other.menuRefs, spec.errorList,
                              other);
    }

    // MergeList ////////////////////////////////////////////////////////////

    public MergeItem[] getMergeItems()
    {
        return menuRefs;
    }

    public void setMergeItems(MergeItem[] items)
    {
        // The cast needs the array passed in to be a MenuRef[] at runtime; any other MergeItem
        // array throws ClassCastException.
        menuRefs = (MenuRef[]) items;
    }

    // Miscellanea //////////////////////////////////////////////////////////

    public void list(PrintWriter out)
    {
        out.print("menuBar ");
        out.print(name);
        if (helpId != null) {
            out.print(" helpId=");
            out.print(helpId);
        }

        out.println(':');

        for (MenuRef menuRef : menuRefs) {
            out.print("* menu ");
            out.println(menuRef.name);
        }
    }

    // GUI creation /////////////////////////////////////////////////////////

    public JMenuBar createMenuBar(GUISpec spec, App app)
    {
        // A bar with no menu references yields null, so the layout gets no menu bar at all.
        if (menuRefs.length == 0) {
            return null;
        }

        final JMenuBar menuBar = new JMenuBar();

        final Map menuSet = spec.menuSet;

        for (MenuRef menuRef : menuRefs) {
            final MenuSpec menuSpec = (MenuSpec) menuSet.get(menuRef.name);
            // Undefined menus are reported and skipped, and menus whose createMenu returns null
            // are left out. The bar is built from the rest.
            if (menuSpec == null) {
                componentNotDefined("menu", menuRef.name, spec);
            } else {
                final JMenu menu = menuSpec.createMenu(spec, app);
                if (menu != null) {
                    menuBar.add(menu);
                }
            }
        }

        if (helpId != null) {
            app.setHelpId(menuBar, helpId);
        }

        return menuBar;
    }
}
