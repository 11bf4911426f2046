/*
 * Holds one <layout> element of the GUI spec: the names of the menu bar and preferences sheets to
 * use, the tool bar and pane groups for each side, a hidden group, and the window's label, icon
 * and size. While the element is parsed, this object is a pushed loader. Child groups go to
 * loaders of their own, while menuBar and preferencesSheets keep only a name. At the end the
 * layout either becomes spec.layout or, when an <insert> child was seen, is merged into the
 * existing one. The create methods later build each part, returning null or doing nothing for any
 * part left unset.
 */
package com.obdelio.xmleditapp.xkit.gui;

import com.obdelio.xmleditapp.kit.App;

import java.awt.Component;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Map;

import javax.swing.JMenuBar;

import org.xml.sax.Attributes;

final class LayoutSpec extends GUIItemSpec
{
    // Layout //////////////////////////////////////////////////////////////

    public String menuBar;
    public ToolBars topToolBars;
    public ToolBars bottomToolBars;
    public ToolBars rightToolBars;
    public ToolBars leftToolBars;
    public Panes leftPanes;
    public Panes rightPanes;
    public String preferencesSheets;
    public Hidden hidden;

    public String label;
    public URL icon;
    public int width;
    public int height;

    /**
     * Set by an <insert> child. It makes endElement merge this layout into the existing
     * spec.layout instead of replacing it.
     */
    boolean merge;

    // Reader //////////////////////////////////////////////////////////////

    public void startElement(String localName, Attributes atts, GUISpec spec)
    {
        if ("layout".equals(localName)) {
            // A non-null systemId means this spec's own <layout> has already been read, so another
            // <layout> inside it is rejected as an unknown child.
            if (systemId != null) {
                unknownChildElement(localName, spec);
            } else {
                recordLocation(spec);

                label = getNonEmptyToken(atts, "label", null);
                icon = getURL(atts, "icon", spec.getLocatorURL(), null);
                // Both sizes accept 1 to 10000, with -1 as the default. Merge and list treat only
                // positive values as set.
                width = getInt(atts, "width", 1, 10000, -1);
                height = getInt(atts, "height", 1, 10000, -1);
            }
        } else if ("topToolBars".equals(localName) ||
                   "bottomToolBars".equals(localName) ||
                   "rightToolBars".equals(localName) ||
                   "leftToolBars".equals(localName)) {
            ToolBars toolBars = new ToolBars(localName);
            // The new loader is pushed and then fed this same opening element, so it handles the
            // element's start and attributes itself.
            spec.pushLoader(toolBars);
            toolBars.startElement(localName, atts, spec);
        } else if ("rightPanes".equals(localName) ||
                   "leftPanes".equals(localName)) {
            Panes panes = new Panes(localName);
            spec.pushLoader(panes);
            panes.startElement(localName, atts, spec);
        } else if ("hidden".equals(localName)) {
            Hidden hidden = new Hidden();
            spec.pushLoader(hidden);
            hidden.startElement(localName, atts, spec);
        } else if ("menuBar".equals(localName)) {
            // Only the name is stored here. createMenuBar resolves it against spec.menuBarSet when
            // the GUI is built, so an undefined name is reported only at that point.
            menuBar = getNMTOKEN(atts, "name", null); 
            if (menuBar == null) {
                missingOrInvalidAttribute("name", spec);
            }
        } else if ("preferencesSheets".equals(localName)) {
            preferencesSheets = getNMTOKEN(atts, "name", null); 
            if (preferencesSheets == null) {
                missingOrInvalidAttribute("name", spec);
            }
        } else if ("insert".equals(localName)) {
            // An empty <insert> marks the whole layout as a merge. It adds no content, so a layout
            // holding only <insert> still passes the emptiness check in endElement.
            merge = true;
        } else {
            unknownChildElement(localName, spec);
        }
    }

    public void endElement(String localName, char[] data, int nChars, GUISpec spec)
    {
        if ("layout".equals(localName)) {
            // Pop first, so that later events go back to the enclosing loader whatever the outcome
            // below.
            spec.popLoader();

            // A layout that sets nothing and is not a merge is reported and discarded, and
            // spec.layout keeps what it had.
            if (menuBar == null &&
                topToolBars == null &&
                bottomToolBars == null &&
                leftToolBars == null &&
                rightToolBars == null &&
                leftPanes == null &&
                rightPanes == null &&
                preferencesSheets == null &&
                hidden == null &&
                !merge) {
                invalidElement(localName, spec);
            } else {
                // With no earlier layout, a merging layout is simply installed, and a non-merging
                // one always replaces the earlier layout. For example, a first layout with menuBar
                // m1 followed by an inserting one with only topToolBars keeps m1 and adopts the
                // new tool bars.
                if (spec.layout == null || !merge) {
                    spec.layout = this;
                } else {
                    spec.layout.merge(this);
                }
            }
        }
    }

    /**
     * Overrides this layout field by field with whatever the other one set: non-null references
     * and positive sizes win, and the rest is kept. Tool bar and pane groups are replaced as whole
     * objects, not combined entry by entry.
     */
    private void merge(LayoutSpec other)
    {
        if (other.menuBar != null) {
            this.menuBar = other.menuBar;
        }

        if (other.topToolBars != null) {
            this.topToolBars = other.topToolBars;
        }
        if (other.bottomToolBars != null) {
            this.bottomToolBars = other.bottomToolBars;
        }
        if (other.leftToolBars != null) {
            this.leftToolBars = other.leftToolBars;
        }
        if (other.rightToolBars != null) {
            this.rightToolBars = other.rightToolBars;
        }

        if (other.leftPanes != null) {
            this.leftPanes = other.leftPanes;
        }
        if (other.rightPanes != null) {
            this.rightPanes = other.rightPanes;
        }

        if (other.preferencesSheets != null) {
            this.preferencesSheets = other.preferencesSheets;
        }

        if (other.hidden != null) {
            this.hidden = other.hidden;
        }

        if (other.label != null) {
            this.label = other.label;
        }
        if (other.icon != null) {
            this.icon = other.icon;
        }
        if (other.width > 0) {
            this.width = other.width;
        }
        if (other.height > 0) {
            this.height = other.height;
        }
    }

    // Miscellanea /////////////////////////////////////////////////////////

    public void translate(Map<String,String> bundle)
    {
        if (label != null) {
            // The label itself is the lookup key. When no translation is found, it stays as it is.
            final String s = bundle.get(label); // may return null (ok)
            if (s != null) {
                label = s;
            }
        }
    }

    public void list(PrintWriter out)
    {
        // Writes a header line with the attributes that are set, then one '* ' line per defined
        // part. The groups write the rest of their lines through their own list methods.
        out.print("layout");

        if (label != null) {
            out.print(" label=");
            out.print(label);
        }
        if (icon != null) {
            out.print(" icon=");
            out.print(icon);
        }
        if (width > 0) {
            out.print(" width=");
            out.print(width);
        }
        if (height > 0) {
            out.print(" height=");
            out.print(height);
        }

        out.println(':');

        if (menuBar != null) {
            out.print("* menuBar: ");
            out.println(menuBar);
        }

        if (topToolBars != null) {
            out.print("* ");
            topToolBars.list(out);
        }
        if (bottomToolBars != null) {
            out.print("* ");
            bottomToolBars.list(out);
        }
        if (leftToolBars != null) {
            out.print("* ");
            leftToolBars.list(out);
        }
        if (rightToolBars != null) {
            out.print("* ");
            rightToolBars.list(out);
        }

        if (leftPanes != null) {
            out.print("* ");
            leftPanes.list(out);
        }
        if (rightPanes != null) {
            out.print("* ");
            rightPanes.list(out);
        }

        if (preferencesSheets != null) {
            out.print("* preferencesSheets: ");
            out.println(preferencesSheets);
        }

        if (hidden != null) {
            out.print("* ");
            hidden.list(out);
        }
    }

    // GUI creation ////////////////////////////////////////////////////////

    public JMenuBar createMenuBar(GUISpec spec, App app)
    {
        // With no menu bar named, the window gets none.
        if (menuBar == null) {
            return null;
        }

        final MenuBarSpec menuBarSpec =
            (MenuBarSpec) spec.menuBarSet.get(menuBar);
        // An undefined name is reported via componentNotDefined and yields no menu bar instead of
        // an exception.
        if (menuBarSpec == null) {
            componentNotDefined("menuBar", menuBar, spec);
            return null;
        } else {
            return menuBarSpec.createMenuBar(spec, app);
        }
    }

    public Component createTopToolBars(GUISpec spec, App app)
    {
        if (topToolBars == null) {
            return null;
        } else {
            return topToolBars.createToolBars(spec, app);
        }
    }

    public Component createBottomToolBars(GUISpec spec, App app)
    {
        if (bottomToolBars == null) {
            return null;
        } else {
            return bottomToolBars.createToolBars(spec, app);
        }
    }

    public Component createLeftToolBars(GUISpec spec, App app)
    {
        if (leftToolBars == null) {
            return null;
        } else {
            return leftToolBars.createToolBars(spec, app);
        }
    }

    public Component createRightToolBars(GUISpec spec, App app)
    {
        if (rightToolBars == null) {
            return null;
        } else {
            return rightToolBars.createToolBars(spec, app);
        }
    }

    public Component createLeftPanes(GUISpec spec, App app)
    {
        if (leftPanes == null) {
            return null;
        } else {
            return leftPanes.createPanes(spec, app);
        }
    }

    public Component createRightPanes(GUISpec spec, App app)
    {
        if (rightPanes == null) {
            return null;
        } else {
            return rightPanes.createPanes(spec, app);
        }
    }

    public void createPreferencesSheets(GUISpec spec, App app)
    {
        if (preferencesSheets == null) {
            return;
        }

        final PreferencesSheetsSpec preferencesSheetsSpec =
            (PreferencesSheetsSpec)
            spec.preferencesSheetsSet.get(preferencesSheets);
        // As with the menu bar, an undefined name is reported and nothing is created.
        if (preferencesSheetsSpec == null) {
            componentNotDefined("preferencesSheets", preferencesSheets, spec);
        } else {
            preferencesSheetsSpec.createPreferencesSheets(spec, app);
        }
    }

    public void createHidden(GUISpec spec, App app)
    {
        if (hidden == null) {
            return;
        }

        hidden.createHidden(spec, app);
    }
}
