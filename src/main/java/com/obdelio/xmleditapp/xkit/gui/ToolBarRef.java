/*
 * Records one reference, read from an XML element, to a named tool bar, tool, status bar or group,
 * and later builds the Swing component it names. The constructor fixes the kind from the element's
 * local name. startElement reads the name and stretch attributes. endElement pops this loader and
 * hands the reference to the ToolBarList then on top of the guiSpec loader stack, but only if a
 * name was read. createToolBar looks the name up in the guiSpec set for its kind and delegates
 * construction to the spec found there.
 */
package com.obdelio.xmleditapp.xkit.gui;

import com.obdelio.xmleditapp.kit.App;

import java.awt.Component;
import java.io.PrintWriter;

import org.xml.sax.Attributes;

/**
 * Also a merge item identified by its name, so references can be merged into an existing tool bar
 * list.
 */
class ToolBarRef extends GUIItemSpec implements MergeItem {
    public static enum Type {
        TOOL_BAR,
        TOOL,
        STATUS_BAR,
        GROUP
    };
    
    public Type type;
    public String name;
    public double stretch; // 0.0 => unspecified

    /**
     * Kept so that startElement accepts only this same element and list can print it back.
     */
    protected String elementLocalName;

    public ToolBarRef(String elementLocalName) {
        this.elementLocalName = elementLocalName;
        if ("toolBar".equals(elementLocalName)) {
	    this.type = Type.TOOL_BAR;
	} else if ("tool".equals(elementLocalName)) {
	    this.type = Type.TOOL;
	} else if ("statusBar".equals(elementLocalName)) {
	    this.type = Type.STATUS_BAR;
	} else {
            // Any other element name, such as group, becomes GROUP; createToolBar in this class
            // has no case for it and returns null.
            this.type = Type.GROUP;
        }
    }

    // implements MergeItem

    public String getMergeItemName() {
        return name;
    }
    
    // implements GUIItemSpec

    public void startElement(String elementLocalName,
                             Attributes attributes, GUISpec guiSpec) {
        if (this.elementLocalName.equals(elementLocalName)) {
            // systemId is tested as the marker that this spec has already started, so a nested
            // repeat of the same element is reported as unknown instead of overwriting the fields.
            if (systemId == null) {
                recordLocation(guiSpec);
                
                name = getNMTOKEN(attributes, "name", null);
                // A missing or invalid name is reported but parsing goes on; name stays null, so
                // endElement will not register this reference.
                if (name == null) {
                    missingOrInvalidAttribute("name", guiSpec);
                }

                stretch = getDouble(attributes, "stretch", 0.0, 1000.0, 0.0);
            } else {
                unknownChildElement(elementLocalName, guiSpec);
            }
        } else {
            unknownChildElement(elementLocalName, guiSpec);
        }
    }

    public void endElement(String elementLocalName, char[] chars, int len,
                           GUISpec guiSpec) {
        // Popping first exposes the enclosing loader, which must implement ToolBarList or the cast
        // below throws ClassCastException.
        guiSpec.popLoader();

        if (name != null) {
            ToolBarList toolBarList = (ToolBarList)guiSpec.topLoader();
            toolBarList.addToolBar(this);
        }
    }

    public boolean equals(Object o) {
        if (o == null || !(o instanceof ToolBarRef)) {
            return false;
        } else {
            ToolBarRef toolBarRef = (ToolBarRef)o;
            // References match on kind and name only, so a tool named x and a tool bar named x
            // differ; stretch is ignored, which lets ToolBars.addToolBar drop a repeat even if its
            // stretch differs.
            return (type == toolBarRef.type && name.equals(toolBarRef.name));
        }
    }

    public void list(PrintWriter out) {
        out.print('\t');
        out.print(elementLocalName);
        out.print(' ');
        out.print(name);

        // A stretch of 0.0 means unspecified, so it is left out of the listing.
        if (stretch > 0.0) {
            out.print(" stretch=");
            out.print(stretch);
        }

        out.println();
    }

    // Build
    
    public Component createToolBar(boolean vertical,
                                   GUISpec guiSpec, App app) {
        Component toolBar = null;

        // An undefined name is reported and leaves toolBar null, so callers must cope with a null
        // result.
        switch (type) {
        case TOOL_BAR: {
            ToolBarSpec toolBarSpec = (ToolBarSpec)guiSpec.toolBarSet.get(name);
            if (toolBarSpec == null) {
                componentNotDefined("toolBar", name, guiSpec);
            } else {
                toolBar = toolBarSpec.createToolBar(vertical, guiSpec, app);
            }
        } break;

        case TOOL: {
            ToolSpec toolSpec = (ToolSpec)guiSpec.toolSet.get(name);
            if (toolSpec == null) {
                componentNotDefined("tool", name, guiSpec);
            } else {
                // The cast assumes the created tool is an AWT component.
                toolBar = (Component)toolSpec.createTool(guiSpec, app);
            }
        } break;
        
        case STATUS_BAR: {
            StatusBarSpec statusBarSpec =
                (StatusBarSpec)guiSpec.statusBarSet.get(name);
            if (statusBarSpec == null) {
                componentNotDefined("statusBar", name, guiSpec);
            } else {
                toolBar = statusBarSpec.createStatusBar(vertical, guiSpec,
                                                        app);
            }
        } break;
        
        default:
            break;
        }

        return toolBar;
    }
}
