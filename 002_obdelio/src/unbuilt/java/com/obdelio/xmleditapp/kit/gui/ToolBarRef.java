/*
 * Holds one reference by name to a tool bar, tool or status bar inside a tool bar container, with
 * an optional stretch. The constructor picks the type from the element name, and endElement hands
 * the finished reference to the enclosing loader, which must implement ToolBarList. createToolBar
 * later resolves the name in the matching GUISpec set and builds the component.
 */
package com.obdelio.xmleditapp.kit.gui;

import java.awt.Component;
import java.io.PrintWriter;

import org.xml.sax.Attributes;

class ToolBarRef extends GUIItemSpec {
    public static enum Type {
	TOOL_BAR, TOOL, STATUS_BAR, GROUP;
    }

    public Type type;
    public String name; // not for type=GROUP
    public double stretch; // not for type=GROUP
 
    protected String elementLocalName;

    public ToolBarRef(String elementLocalName) {
	this.elementLocalName = elementLocalName;

	// Any element name other than the three known ones gives GROUP.
	if ("toolBar".equals(elementLocalName)) {
	    type = ToolBarRef.Type.TOOL_BAR;
	} else if ("tool".equals(elementLocalName)) {
	    type = ToolBarRef.Type.TOOL;
	} else if ("statusBar".equals(elementLocalName)) {
	    type = ToolBarRef.Type.STATUS_BAR;
	} else {
	    type = ToolBarRef.Type.GROUP;
	}
    }

    public void startElement(
	String localName, Attributes attributes, GUISpec spec) {

	if (elementLocalName.equals(localName)) {
	    if (systemId == null) {
		recordLocation(spec);

		name = getNMTOKEN(attributes, "name", null);
		if (name == null) {
		    missingOrInvalidAttribute("name", spec);
		}

		stretch = getDouble(attributes, "stretch", 0, 1000, 0);
	    } else {
		unknownChildElement(localName, spec);
	    }
	} else {
	    unknownChildElement(localName, spec);
	}
    }

    public void endElement(
	String localName, char[] characters, int length, GUISpec spec) {

	// After popping itself, the top loader is the enclosing container; a reference whose name
	// failed to parse is dropped.
	spec.popLoader();

	// Check required attributes, subelements...

	if (name != null) {
	    ToolBarList list = (ToolBarList) spec.topLoader();
	    list.addToolBar(this);
	}
    }

    /**
     * Equal when type and name match, which lets ToolBars.addToolBar drop a repeated reference
     * such as a second tool named clock.
     */
    public boolean equals(Object object) {
	if (object == null || !(object instanceof ToolBarRef)) {
	  return false;
	}

	ToolBarRef ref = (ToolBarRef) object;
	return type.equals(ref.type) && name.equals(ref.name);
    }

    public void list(PrintWriter out) {
	out.print('\t');
	out.print(elementLocalName);
	out.print(' ');
	out.print(name);

	if (stretch > 0) {
	    out.print(" stretch=");
	    out.print(stretch);
	}

	out.println();
    }
    
    // ---

    public Component createToolBar(boolean vertical, GUISpec spec) {
	Component toolBar = null;

	// GROUP has no case here, so this method returns null for it, as it does for an unknown name.
	switch (type) {
	case TOOL_BAR:
	    {
		ToolBarSpec tbs =
		    (ToolBarSpec)
		    spec.toolBarSet.get(name);
		if (tbs == null) {
		    componentNotDefined("toolBar", name, spec);
		} else {
		    toolBar = tbs.createToolBar(vertical, spec);
		}
	    }
	    break;
	case TOOL:
	    {
		ToolSpec ts =
		    (ToolSpec)
		    spec.toolSet.get(name);
		if (ts == null) {
		    componentNotDefined("tool", name, spec);
		} else {
		    toolBar = (Component) ts.createTool(spec);
		}
	    }
	    break;
	case STATUS_BAR:
	    {
		StatusBarSpec bs =
		    (StatusBarSpec)
		    spec.statusBarSet.get(name);
		if (bs == null) {
		    componentNotDefined("statusBar", name, spec);
		} else {
		    toolBar = bs.createStatusBar(vertical, spec);
		}
	    }
	    break;
	}

	return toolBar;
    }
}
