/*
 * Holds one parsed reference to a toolBar, tool or statusBar (any other element name yields GROUP)
 * with its name and stretch. When its element ends, it pops itself from the loader stack and hands
 * itself to the ToolBarList loader below it. createToolBar later resolves the name in the matching
 * GUISpec set and builds the component, reporting names that are not defined.
 */
package com.obdelio.xmleditapp.kit.gui;

import java.awt.Component;
import java.io.PrintWriter;

import org.xml.sax.Attributes;

class ToolBarRef extends GUIItemSpec implements MergeItem {
    public static enum Type {
	TOOL_BAR, TOOL, STATUS_BAR, GROUP;
    };

    public Type type;

    public String name;
    public double stretch;

    protected String elementLocalName;


    public ToolBarRef(String elementLocalName) {
	this.elementLocalName = elementLocalName;

	// The type is fixed by the element name. Any name other than the three listed becomes GROUP.
	if ("toolBar".equals(elementLocalName)) {
	    type = Type.TOOL_BAR;
	} else if ("tool".equals(elementLocalName)) {
	    type = Type.TOOL;
	} else if ("statusBar".equals(elementLocalName)) {
	    type = Type.STATUS_BAR;
	} else {
	    type = Type.GROUP;
	}
    }

    public String getMergeItemName() {
	return name;
    }

    /*
      <toolBar|tool|statusBar name="NMTOKEN" stretch=""/>
    */
    @Override public void startElement(String localName, 
				       Attributes attrs, GUISpec guiSpec) {
	if (elementLocalName.equals(localName)) {
	    if (systemId == null) {
		recordLocation(guiSpec);

		name = getNMTOKEN(attrs, "name", null);
		if (name == null) {
		    missingOrInvalidAttribute("name", guiSpec);
		}

		stretch = getDouble(attrs, "stretch", 0, 1000, 0.0);
	    } else {
		unknownChildElement(localName, guiSpec);
	    }
	} else {
	    unknownChildElement(localName, guiSpec);
	}
    }

    @Override public void endElement(String localName, 
				     char[] data, int start, GUISpec guiSpec) {
	guiSpec.popLoader();

	// Only named refs are passed to the parent. This keeps name non-null for equals, which the
	// parent uses to skip duplicates.
	if (name != null) {
	    ToolBarList toolBarList = (ToolBarList) guiSpec.topLoader();
	    toolBarList.addToolBar(this);
	}
    }

    /**
     * Two refs are equal when type and name match, so a second toolBar with the same name is
     * dropped, but a tool and a toolBar sharing a name are both kept.
     */
    @Override public boolean equals(Object other) {
	if (other == null || !(other instanceof ToolBarRef)) {
	    return false;
	}

	ToolBarRef toolBarRef = (ToolBarRef) other;
	return type == toolBarRef.type && name.equals(toolBarRef.name);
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

    /**
     * Returns null when the name is not in its set, when the created component is null, or for a
     * type not handled here.
     */
    public Component createToolBar(boolean vertical, GUISpec guiSpec) {
	// toolBar may be null -> not defined.

	Component toolBar = null;

	switch (type) {
	case TOOL_BAR:
	    {
		ToolBarSpec toolBarSpec = 
		    (ToolBarSpec) guiSpec.toolBarSet.get(name);
		if (toolBarSpec == null) {
		    componentNotDefined("toolBar", name, guiSpec);
		    break;
		}

		toolBar = toolBarSpec.createToolBar(vertical, guiSpec);
	    }
	    break;
	case STATUS_BAR:
	    {
		StatusBarSpec statusBarSpec = 
		    (StatusBarSpec) guiSpec.statusBarSet.get(name);
		if (statusBarSpec == null) {
		    componentNotDefined("statusBar", name, guiSpec);
		    break;
		}

		toolBar = statusBarSpec.createStatusBar(vertical, guiSpec);
	    }
	    break;
	case TOOL:
	    {
		ToolSpec toolSpec = (ToolSpec) guiSpec.toolSet.get(name);
		if (toolSpec == null) {
		    componentNotDefined("tool", name, guiSpec);
		    break;
		}

		toolBar = (Component) toolSpec.createTool(guiSpec);
	    }
	    break;	    
	default:
	    break;
	}

	return toolBar;
    }
}
