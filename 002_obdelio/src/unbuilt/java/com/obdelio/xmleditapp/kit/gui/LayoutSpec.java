/*
 * Builds the window layout from a <layout> element and later turns it into Swing components.
 * startElement reads the layout's own attributes and records single references (menu bar name,
 * preferences sheets name, insert flag). For tool bar, pane and hidden groups it pushes a child
 * loader onto GUISpec's loader stack. endElement pops this loader and stores the result in
 * guiSpec.layout, merging it into an earlier layout when <insert> was seen. The create methods run
 * afterwards, resolve named references against GUISpec's registries, and return null when a part
 * is absent or undefined.
 */
package com.obdelio.xmleditapp.kit.gui;

import java.awt.Component;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Map;

import javax.swing.JMenuBar;

import org.xml.sax.Attributes;

final class LayoutSpec extends GUIItemSpec
{
    // --------------------------------------------------------------------
    // Fields
    // --------------------------------------------------------------------

    public String menuBar;

    public ToolBars topToolBars;

    public ToolBars bottomToolBars;

    public ToolBars rightToolBars;

    public ToolBars leftToolBars;

    public Panes leftPanes;

    public Panes rightPanes;

    public String preferencesSheets;

    // May be null.

    public Hidden hidden;

    public String /* non-empty */ label;
    public URL /* nullable */ icon;
    /**
     * Width and height are -1 when the attribute is absent and otherwise lie in 1 to 10000, as
     * passed to getInt, which is why merge and list test for > 0 rather than null.
     */
    public int width;
    public int height;

    /**
     * Set by an empty <insert> child; tells endElement to merge into the existing guiSpec.layout
     * instead of replacing it.
     */
    boolean insert;

    // --------------------------------------------------------------------
    // Public methods
    // --------------------------------------------------------------------

    public void startElement(String uri, Attributes atts, GUISpec guiSpec)
    {
        // The uri argument is compared with element local names such as "layout" and "menuBar",
        // not with namespace URIs.
        if ("layout".equals(uri))
        {
            // Attributes are read only for a <layout> seen while systemId is null; any other
            // <layout> is treated as an unknown nested child.
            if (systemId == null)
            {
                recordLocation(guiSpec);

                label = getNonEmptyToken(atts, "label", null);
                // The icon is resolved relative to guiSpec.getLocatorURL(), so a relative path is
                // taken from the location of the spec being read.
                icon = getURL(atts, "icon", guiSpec.getLocatorURL(), null);

                width = getInt(atts, "width", 1, 10000, -1);
                height = getInt(atts, "height", 1, 10000, -1);
            }
            else
                unknownChildElement(uri, guiSpec);
        }
        else if ("topToolBars".equals(uri) ||
            "bottomToolBars".equals(uri) ||
            "rightToolBars".equals(uri) ||
            "leftToolBars".equals(uri))
        {
            // The new loader is pushed first and then handed this same start event, so it sees its
            // own element and later child events go to it rather than to this spec.
            ToolBars toolBars = new ToolBars(uri);
            guiSpec.pushLoader(toolBars);
            toolBars.startElement(uri, atts, guiSpec);
        }
        else if ("rightPanes".equals(uri) ||
            "leftPanes".equals(uri))
        {
            Panes panes = new Panes(uri);
            guiSpec.pushLoader(panes);
            panes.startElement(uri, atts, guiSpec);
        }
        else if ("hidden".equals(uri))
        {
            Hidden hidden = new Hidden();
            guiSpec.pushLoader(hidden);
            hidden.startElement(uri, atts, guiSpec);
        }
        else if ("menuBar".equals(uri))
        {
            // A <menuBar> reference needs an NMTOKEN name; when it is missing the error is
            // reported and the field stays null, which the emptiness test in endElement then sees.
            menuBar = getNMTOKEN(atts, "name", null);
            if (menuBar == null)
                missingOrInvalidAttribute("name", guiSpec);
        }
        else if ("preferencesSheets".equals(uri))
        {
            preferencesSheets = getNMTOKEN(atts, "name", null);
            if (preferencesSheets == null)
                missingOrInvalidAttribute("name", guiSpec);
        }
        else if ("insert".equals(uri))
            insert = true;
        else
            unknownChildElement(uri, guiSpec);
    }

    public void endElement(String uri, char[] ch, int start, GUISpec guiSpec)
    {
        if ("layout".equals(uri))
        {
            guiSpec.popLoader();

            // A layout with no child content is rejected; label, icon, width and height alone do
            // not count as content.
            if (menuBar != null ||
                topToolBars != null ||
                bottomToolBars != null ||
                rightToolBars != null ||
                leftToolBars != null ||
                leftPanes != null ||
                rightPanes != null ||
                preferencesSheets != null ||
                hidden != null ||
                insert)
            {
                // Without <insert>, a later layout replaces the earlier one wholesale; with it,
                // only the parts this layout defines override the earlier ones. Example: an
                // earlier layout with tool bars plus a later <layout><insert/><menuBar
                // name="m"/></layout> keeps the tool bars and swaps only the menu bar.
                if (guiSpec.layout == null || !insert)
                    guiSpec.layout = this;
                else
                    guiSpec.layout.merge(this);
            }
            else
                invalidElement(uri, guiSpec);
        }
    }

    // --------------------------------------------------------------------
    // Private methods
    // --------------------------------------------------------------------

    private void merge(LayoutSpec other)
    {
        // Each non-null or positive value of other overrides this one, and absent values never
        // clear existing ones, so a merge cannot remove a part.
        if (other.menuBar != null)
            menuBar = other.menuBar;
        if (other.topToolBars != null)
            topToolBars = other.topToolBars;
        if (other.bottomToolBars != null)
            bottomToolBars = other.bottomToolBars;
        if (other.rightToolBars != null)
            rightToolBars = other.rightToolBars;
        if (other.leftToolBars != null)
            leftToolBars = other.leftToolBars;
        if (other.leftPanes != null)
            leftPanes = other.leftPanes;
        if (other.rightPanes != null)
            rightPanes = other.rightPanes;
        if (other.preferencesSheets != null)
            preferencesSheets = other.preferencesSheets;
        if (other.hidden != null)
            hidden = other.hidden;

        if (other.label != null)
            label = other.label;
        if (other.icon != null)
            icon = other.icon;
        if (other.width > 0)
            width = other.width;
        if (other.height > 0)
            height = other.height;
    }

    // --------------------------------------------------------------------

    public void translate(Map<String, String> xlations)
    {
        // Labels with no entry in xlations are kept unchanged.
        if (label != null)
        {
            String xlation = xlations.get(label);
            if (xlation != null)
                label = xlation;
        }
    }

    /**
     * Writes a header line with the attributes that are set, then one "* "-prefixed entry per
     * defined part; tool bars are listed top, bottom, left, right regardless of field order.
     */
    public void list(PrintWriter out)
    {
        out.print("layout");
        if (label != null)
        {
            out.print(" label=");
            out.print(label);
        }
        if (icon != null)
        {
            out.print(" icon=");
            out.print(icon);
        }
        if (width > 0)
        {
            out.print(" width=");
            out.print(width);
        }
        if (height > 0)
        {
            out.print(" height=");
            out.print(height);
        }
        out.println(':');

        if (menuBar != null)
        {
            out.print("* menuBar: ");
            out.println(menuBar);
        }
        if (topToolBars != null)
        {
            out.print("* ");
            topToolBars.list(out);
        }
        if (bottomToolBars != null)
        {
            out.print("* ");
            bottomToolBars.list(out);
        }
        if (leftToolBars != null)
        {
            out.print("* ");
            leftToolBars.list(out);
        }
        if (rightToolBars != null)
        {
            out.print("* ");
            rightToolBars.list(out);
        }
        if (leftPanes != null)
        {
            out.print("* ");
            leftPanes.list(out);
        }
        if (rightPanes != null)
        {
            out.print("* ");
            rightPanes.list(out);
        }
        if (preferencesSheets != null)
        {
            out.print("* preferencesSheets: ");
            out.println(preferencesSheets);
        }
        if (hidden != null)
        {
            out.print("* ");
            hidden.list(out);
        }
    }

    // --------------------------------------------------------------------
    // Component creation.
    // --------------------------------------------------------------------

    public JMenuBar createMenuBar(GUISpec guiSpec)
    {
        // Returns null both when no menu bar is named and when the name is not in
        // guiSpec.menuBarSet; only the second case is reported, through componentNotDefined.
        if (menuBar == null)
            return null;

        MenuBarSpec menuBarSpec = (MenuBarSpec)
            guiSpec.menuBarSet.get(menuBar);
        if (menuBarSpec == null)
        {
            componentNotDefined("menuBar", menuBar, guiSpec);
            return null;
        }

        return menuBarSpec.createMenuBar(guiSpec);
    }

    /**
     * Each edge's tool bars are built only if that group was defined; a null result tells the
     * caller to place nothing on that edge.
     */
    public Component createTopToolBars(GUISpec guiSpec)
    {
        if (topToolBars == null)
            return null;

        return topToolBars.createToolBars(guiSpec);
    }

    public Component createBottomToolBars(GUISpec guiSpec)
    {
        if (bottomToolBars == null)
            return null;

        return bottomToolBars.createToolBars(guiSpec);
    }

    public Component createLeftToolBars(GUISpec guiSpec)
    {
        if (leftToolBars == null)
            return null;

        return leftToolBars.createToolBars(guiSpec);
    }

    public Component createRightToolBars(GUISpec guiSpec)
    {
        if (rightToolBars == null)
            return null;

        return rightToolBars.createToolBars(guiSpec);
    }

    public Component createLeftPanes(GUISpec guiSpec)
    {
        if (leftPanes == null)
            return null;

        return leftPanes.createPanes(guiSpec);
    }

    public Component createRightPanes(GUISpec guiSpec)
    {
        if (rightPanes == null)
            return null;

        return rightPanes.createPanes(guiSpec);
    }

    public void createPreferencesSheets(GUISpec guiSpec)
    {
        // Returns nothing: the named sheets spec is run for its effect on guiSpec, and an unknown
        // name is only reported.
        if (preferencesSheets == null)
            return;

        PreferencesSheetsSpec preferencesSheetsSpec = (PreferencesSheetsSpec)
            guiSpec.preferencesSheetsSet.get(preferencesSheets);
        if (preferencesSheetsSpec == null)
        {
            componentNotDefined("preferencesSheets", preferencesSheets,
                guiSpec);
            return;
        }

        preferencesSheetsSpec.createPreferencesSheets(guiSpec);
    }

    public void createHidden(GUISpec guiSpec)
    {
        if (hidden == null)
            return;

        hidden.createHidden(guiSpec);
    }
}
