/*
 * Loads a window layout from XML element callbacks and later builds the Swing parts it names. The
 * parser hands startElement and endElement each element while this object is on the spec's loader
 * stack. Tool bar, pane and hidden children get their own loaders pushed, while menuBar and
 * preferencesSheets only store a name to look up later. On the closing layout element the object
 * either becomes spec.layout or, when it has an insert child, is merged field by field into the
 * existing one. The create methods then read the stored parts and return null, or do nothing, for
 * parts that were never given.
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
    /**
     * Name of a menu bar definition, resolved against spec.menuBarSet only when createMenuBar
     * runs.
     */
    public String menuBar;
    
    public ToolBars topToolBars;
    public ToolBars bottomToolBars;
    public ToolBars rightToolBars;
    public ToolBars leftToolBars;
    
    public Panes leftPanes;
    public Panes rightPanes;
    
    /**
     * Name of a preferences sheets definition, resolved against spec.preferencesSheetsSet only
     * when createPreferencesSheets runs.
     */
    public String preferencesSheets;
    public Hidden hidden;
    
    public String label;
    public URL icon;
    public int width; // -1 when not specified
    public int height; // -1 when not specified
    /**
     * Set by an insert child. It makes endElement merge into an existing layout instead of
     * replacing it, and on its own it is enough to make the layout valid.
     */
    boolean merge;
    
    public LayoutSpec()     
    {
    }
    
    public void startElement(String name, Attributes attrs, GUISpec spec) 
    {
        if ("layout".equals(name)) {
            // Only while systemId is still null is a layout element read as this object's header;
            // otherwise it is reported as an unknown child.
            if (systemId == null) {
                recordLocation(spec);

                label = getNonEmptyToken(attrs, "label", null);
                icon = getURL(attrs, "icon", spec.getLocatorURL(), null);
                // Width and height are read with bounds 1 and 10000, and -1 is the fallback. Merge
                // and list treat -1 as unspecified.
                width = getInt(attrs, "width", 
                    1, 10000, -1);
                height = getInt(attrs, "height", 
                    1, 10000, -1);
            } else {
                unknownChildElement(name, spec);
            }
        } else if ("topToolBars".equals(name) ||
            "bottomToolBars".equals(name) ||
            "rightToolBars".equals(name) ||
            "leftToolBars".equals(name)) {
            // Each of these children gets a fresh loader pushed onto the spec's stack and is
            // handed its own start element. The element name tells the loader which side it is
            // for.
            ToolBars toolBars = new ToolBars(name);
            spec.pushLoader(toolBars);
            toolBars.startElement(name, attrs, spec);
        } else if ("rightPanes".equals(name) || 
            "leftPanes".equals(name)) {
            Panes panes = new Panes(name);
            spec.pushLoader(panes);
            panes.startElement(name, attrs, spec);
        } else if ("hidden".equals(name)) {
            Hidden h = new Hidden();
            spec.pushLoader(h);
            h.startElement(name, attrs, spec);
        } else if ("menuBar".equals(name)) {
            menuBar = getNMTOKEN(attrs, "name", null);
            if (menuBar == null) {
                missingOrInvalidAttribute("name", spec);
            }
        } else if ("preferencesSheets".equals(name)) {
            preferencesSheets = getNMTOKEN(attrs, "name", null);
            if (preferencesSheets == null) {
                missingOrInvalidAttribute("name", spec);
            }
        } else if ("insert".equals(name)) {
            // Attributes of insert are not read; the element only marks the layout for merging.
            merge = true;
        } else {
            unknownChildElement(name, spec);
        }
    }
    
    public void endElement(String name, char[] chars, int len, GUISpec spec)
    {
        if ("layout".equals(name)) {
            // The loader is popped before the validity check, so the outer loader gets later
            // events whether or not this layout is accepted.
            spec.popLoader();
            
            // Only the parts and the insert flag count here: a layout that carries just label,
            // icon or size is rejected as invalid.
            if (menuBar != null || 
                (topToolBars != null) ||
                (bottomToolBars != null) || 
                (leftToolBars != null) || 
                (rightToolBars != null) ||
                (leftPanes != null) ||
                (rightPanes != null) ||
                (preferencesSheets != null) ||
                (hidden != null) || merge) {
                // With merge set but no earlier layout, this one is simply installed. Without
                // merge it replaces any earlier layout entirely.
                if (spec.layout != null && merge) {
                    spec.layout.merge(this);
                } else {
                    spec.layout = this;
                }
            } else {
                invalidElement(name, spec);
            }
        }
    }
    
    /**
     * Copies into the existing layout each part the incoming one actually gave, so later
     * definitions override field by field and unset fields keep their earlier values. Example:
     * existing width 800 with incoming width -1 keeps 800, while incoming width 1024 replaces it.
     */
    private void merge(LayoutSpec lay)
    {
        if (lay.menuBar != null) {
            menuBar = lay.menuBar;
        }
        if (lay.topToolBars != null) {
            topToolBars = lay.topToolBars;
        }
        if (lay.bottomToolBars != null) {
            bottomToolBars = lay.bottomToolBars;
        }
        if (lay.leftToolBars != null) {
            leftToolBars = lay.leftToolBars;
        }
        if (lay.rightToolBars != null) {
            rightToolBars = lay.rightToolBars;
        }
        if (lay.leftPanes != null) {
            leftPanes = lay.leftPanes;
        }
        if (lay.rightPanes != null) {
            rightPanes = lay.rightPanes;
        }
        if (lay.preferencesSheets != null) {
            preferencesSheets = lay.preferencesSheets;
        }
        if (lay.hidden != null) {
            hidden = lay.hidden;
        }
        if (lay.label != null) {
            label = lay.label;
        }
        if (lay.icon != null) {
            icon = lay.icon;
        }
        if (lay.width > 0) {
            width = lay.width;
        }
        if (lay.height > 0) {
            height = lay.height;
        }
    }
    
    /**
     * The label is replaced by its dictionary entry when there is one; a label with no entry stays
     * as written.
     */
    public void translate(Map<String, String> dict) 
    {
        if (label != null) {
            String translation = dict.get(label);
            if (translation != null) {
                label = translation;
            }
        }
    }
    
    /**
     * Writes a header line with the attributes that are set, then one line starting with "* " for
     * each present part. The tool bar, pane and hidden parts print their own remainder after that
     * prefix.
     */
    public void list(java.io.PrintWriter out) 
    {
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
    
    /**
     * The stored name is resolved at build time, so the menu bar may be defined anywhere in the
     * spec. An unknown name is reported and yields no menu bar.
     */
    public JMenuBar createMenuBar(GUISpec spec)
    {
        if (menuBar == null) {
            return null;
        }
        
        MenuBarSpec mbSpec = (MenuBarSpec) 
            spec.menuBarSet.get(menuBar);
        if (mbSpec == null) {
            componentNotDefined("menuBar", menuBar, spec);
            return null;
        } else {
            return mbSpec.createMenuBar(spec);
        }
    }
    
    /**
     * This method and the other tool bar and pane create methods return null when that side was
     * not configured, so callers must accept a missing component.
     */
    public Component createTopToolBars(GUISpec spec)
    {
        if (topToolBars == null) {
            return null;
        }
        return topToolBars.createToolBars(spec);
    }
    
    public Component createBottomToolBars(GUISpec spec)
    {
        if (bottomToolBars == null) {
            return null;
        }
        return bottomToolBars.createToolBars(spec);
    }
    
    public Component createLeftToolBars(GUISpec spec)
    {
        if (leftToolBars == null) {
            return null;
        }
        return leftToolBars.createToolBars(spec);
    }
    
    public Component createRightToolBars(GUISpec spec)
    {
        if (rightToolBars == null) {
            return null;
        }
        return rightToolBars.createToolBars(spec);
    }
    
    public Component createLeftPanes(GUISpec spec)
    {
        if (leftPanes == null) {
            return null;
        }
        return leftPanes.createPanes(spec);
    }
    
    public Component createRightPanes(GUISpec spec)
    {
        if (rightPanes == null) {
            return null;
        }
        return rightPanes.createPanes(spec);
    }
    
    /**
     * Looks the sheets up by name like createMenuBar, but builds them only for their effect and
     * returns nothing. An undefined name is only reported.
     */
    public void createPreferencesSheets(GUISpec spec)
    {
        if (preferencesSheets == null) {
            return;
        }

        PreferencesSheetsSpec prspSpec = (PreferencesSheetsSpec) 
            spec.preferencesSheetsSet.get(preferencesSheets);
        if (prspSpec == null) {
            componentNotDefined("preferencesSheets", preferencesSheets, spec);
        } else {
            prspSpec.createPreferencesSheets(spec);
        }
    }
    
    public void createHidden(GUISpec spec)
    {
        if (hidden == null) {
            return;
        }
        hidden.createHidden(spec);
    }
}
