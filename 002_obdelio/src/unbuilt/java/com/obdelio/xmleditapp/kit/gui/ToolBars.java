/*
 * Loads one side's list of tool bar references, optionally merged with the previous layout's list
 * for that side, and builds the Swing component shown there. While loading, each toolBar, tool or
 * statusBar child gets its own pushed ToolBarRef loader and each group child a Group loader;
 * finished children call addToolBar, which collects them in toolBarList. endElement turns the list
 * into an array, merges defaults when an insert position exists, checks the left and right sides,
 * and stores itself in the enclosing LayoutSpec. createToolBars later builds every reference and
 * returns one component or a panel of them.
 */
package com.obdelio.xmleditapp.kit.gui;

import com.obdelio.util.ArrayUtil;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.swing.JPanel;

import org.xml.sax.Attributes;

final class ToolBars extends GUIItemSpec implements ToolBarList {
    public static enum Position {
	TOP, BOTTOM, LEFT, RIGHT;
    }

    public ToolBarRef[] toolBars;
    /**
     * Chosen by the element name's prefix top, bottom or left; any other name gives RIGHT.
     */
    public Position position;

    private String elementLocalName;
    /**
     * Null, an Integer index from an insert child element, or the insert attribute token.
     */
    private Object insertPos = null;
    /**
     * Exists only between the root's start and end; endElement sets it back to null.
     */
    private ArrayList<ToolBarRef> toolBarList;

    public ToolBars(String elementLocalName) {
	this.elementLocalName = elementLocalName;

	if (elementLocalName.startsWith("top")) {
	    position = Position.TOP;
	} else if (elementLocalName.startsWith("bottom")) {
	    position = Position.BOTTOM;
	} else if (elementLocalName.startsWith("left")) {
	    position = Position.LEFT;
	} else {
	    position = Position.RIGHT;
	}
    }

    public void startElement(
	String localName, Attributes attributes, GUISpec spec) {

	if (elementLocalName.equals(localName)) {
	    if (systemId == null) {
		recordLocation(spec);

		insertPos = getNonEmptyToken(attributes, "insert", null);

		toolBarList = new ArrayList<ToolBarRef>();
	    } else {
		unknownChildElement(localName, spec);
	    }
	} else {
	    if ("toolBar".equals(localName) || "tool".equals(localName) ||
		"statusBar".equals(localName)) {

		// The child is pushed as the current loader and fed this start event, so it reads its own
		// attributes and later reports back through addToolBar.
		ToolBarRef toolBar = new ToolBarRef(localName);
		spec.pushLoader(toolBar);

		toolBar.startElement(localName, attributes, spec);
	    } else if ("group".equals(localName)) {
		Group group = new Group();
		spec.pushLoader(group);

		group.startElement(localName, attributes, spec);
	    } else if ("insert".equals(localName)) {
		if (insertPos == null) {
		    // The index equals the references collected so far, e.g. 2 after two toolBar children.
		    insertPos = Integer.valueOf(toolBarList.size());
		} else {
		    multipleInserts(spec);
		}
	    } else {
		unknownChildElement(localName, spec);
	    }
	}
    }

    public void endElement(
	String localName, char[] characters, int length, GUISpec spec) {

	if (elementLocalName.equals(localName)) {
	    spec.popLoader();

	    // Check required attributes, subelements...

	    if (toolBarList.size() == 0) {
		// A container with no references is rejected and not stored.
		invalidElement(localName, spec);
	    } else {
		toolBars = new ToolBarRef[toolBarList.size()];
		toolBarList.toArray(toolBars);

		// Are merging required ?

		ToolBars defaults = null;
		// spec.layout holds the layout whose list for the same side serves as defaults; without it
		// there is nothing to merge.
		if (spec.layout != null) {
		    switch (position) {
		    case TOP:
			defaults = spec.layout.topToolBars;
			break;
		    case BOTTOM:
			defaults = spec.layout.bottomToolBars;
			break;
		    case LEFT:
			defaults = spec.layout.leftToolBars;
			break;
		    default:
			defaults = spec.layout.rightToolBars;
			break;
		    }
		}

		if (defaults != null && insertPos != null) {
		    merge(defaults, spec);
		}

		// Vertical positions accept only toolBars and vertical
		// groups.

		boolean error = false;

		// On left and right, TOOL and STATUS_BAR entries fail, groups must pass checkVertical, and
		// TOOL_BAR entries pass; top and bottom accept every type.
		switch (position) {
		case LEFT:
		case RIGHT:
		    for (int i = 0; i < toolBars.length; ++i) {
			ToolBarRef toolBar = toolBars[i];

			switch (toolBar.type) {
			case TOOL:
			    error = true;
			    break;
			case STATUS_BAR:
			    error = true;
			    break;
			case GROUP:
			    {
				Group group = (Group) toolBar;
				if (!group.checkVertical()) {
				    error = true;
				}
			    }
			    break;
			}
		  }

		  break;
		}

		if (error) {
		    invalidElement(localName, spec);
		} else {
		    // After popLoader the enclosing LayoutSpec is on top; its insert flag records that an
		    // insert position was given.
		    LayoutSpec layout = (LayoutSpec) spec.topLoader();

		    if (insertPos != null) {
			layout.insert = true;
		    }

		    switch (position) {
		    case TOP:
			layout.topToolBars = this;
			break;
		    case BOTTOM:
			layout.bottomToolBars = this;
			break;
		    case LEFT:
			layout.leftToolBars = this;
			break;
		    default:
			layout.rightToolBars = this;
			break;
		    }
		}
	    }

	    toolBarList = null;
	}
    }

    /**
     * The insert-token path starts from a copy of the defaults and adds this element's references
     * through the inherited helper, where false means the token matched nothing; the Integer path
     * passes both arrays and the index to ArrayUtil.insert.
     */
    private void merge(ToolBars defaults, GUISpec spec) {
	Object insertPos = checkIfDefined(this.insertPos);
	if (insertPos == null) {
	    // Not defined: keep only the defaults.

	    this.toolBars = copyToolBarRefs(defaults.toolBars);
	} else {
	    if (insertPos instanceof Integer) {
		this.toolBars = (ToolBarRef[])
		    ArrayUtil.insert(this.toolBars, 
				     ((Integer) insertPos).intValue(),
				     defaults.toolBars);
	    } else {
		ToolBarRef[] subelements = this.toolBars;
		this.toolBars = copyToolBarRefs(defaults.toolBars);
		if (!insert(this, "toolBars", true, insertPos, subelements)) {
		    insertPosNotFound(insertPos, spec);
		}
	    }
	}
    }

    /**
     * Clones the array and replaces each non-empty Group with a new Group holding a recursive copy
     * of its children, so inserting into the result leaves the defaults' nested arrays untouched;
     * other references are shared.
     */
    private static final ToolBarRef[] copyToolBarRefs(ToolBarRef[] in) {
	ToolBarRef[] out = (ToolBarRef[]) in.clone();

	for (int i = 0; i < out.length; ++i) {
	    if (out[i] instanceof Group) {
		Group inGroup = (Group) out[i];
		if (inGroup.toolBars != null && inGroup.toolBars.length > 0) {
		    Group outGroup = new Group();
		    outGroup.toolBars = copyToolBarRefs(inGroup.toolBars);

		    out[i] = outGroup;
		}
	    }
	}

	return out;
    }

    public void list(PrintWriter out) {
	out.print(elementLocalName);
	out.println(':');

	for (int i = 0; i < toolBars.length; ++i) {
	    toolBars[i].list(out);
	}
    }
    
    // ---

    public void addToolBar(ToolBarRef toolBar) {
	// Relies on ToolBarRef.equals, so a reference with the same type and name as one already
	// collected is ignored.
	if (!toolBarList.contains(toolBar)) {
	    toolBarList.add(toolBar);
	}
    }

    public Component createToolBars(GUISpec spec) {
	boolean vertical =
	    (position == Position.RIGHT || position == Position.LEFT);

	Component result = null;
	int count = 0;

	Component[] toolBarArray = new Component[toolBars.length];

	for (int i = 0; i < toolBars.length; ++i) {
	    // A null result leaves a null slot, which compose skips.
	    Component toolBar = toolBars[i].createToolBar(vertical, spec);
	    if (toolBar != null) {
		count++;
		result = toolBar;
		toolBarArray[i] = toolBar;
	    }
	}

	// A single built component is returned as is, without a wrapping panel.
	switch (count) {
	case 0:
	    return null;
	case 1:
	    return result;
	default:
	    // Arrange all sub-toolBars into a JPanel.
	    return compose(vertical, toolBarArray);
	}
    }

    /**
     * Each component gets 1-pixel insets and weight 1 in the fill direction; null slots are
     * skipped so grid positions stay consecutive.
     */
    private Component compose(boolean vertical, Component[] components) {
	JPanel panel = new JPanel(new GridBagLayout());

	GridBagConstraints gbc = new GridBagConstraints();
	gbc.insets.top = 1;
	gbc.insets.bottom = 1;
	gbc.insets.left = 1;
	gbc.insets.right = 1;

	if (vertical) {
	    gbc.anchor = GridBagConstraints.NORTH;
	    gbc.fill = GridBagConstraints.VERTICAL;
	    gbc.weighty = 1;
	} else {
	    gbc.anchor = GridBagConstraints.WEST;
	    gbc.fill = GridBagConstraints.HORIZONTAL;
	    gbc.weightx = 1;
	}

	gbc.gridx = 0;
	gbc.gridy = 0;

	if (vertical) {
	    for (int i = 0; i < components.length; ++i) {
		Component component = components[i];
		if (component == null) {
		    continue;
		}

		panel.add(component, gbc);
		++gbc.gridx;
	    }
	} else {
	    for (int i = 0; i < components.length; ++i) {
		Component component = components[i];
		if (component == null) {
		    continue;
		}

		panel.add(component, gbc);
		++gbc.gridy;
	    }
	}

	return panel;
    }
}
