/*
 * Parses one of the top, bottom, left or right tool bar containers into an array of ToolBarRef
 * children and registers it in the LayoutSpec under that position. Each child element gets its own
 * ToolBarRef or Group loader, which adds itself back through addToolBar when its element ends. In
 * endElement, the container may merge with the tool bars the current layout already holds at the
 * same position, is checked against the rule for side positions, and is stored. createToolBars
 * builds every child and returns nothing, the single component, or a GridBagLayout panel holding
 * them all.
 */
package com.obdelio.xmleditapp.kit.gui;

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
    };

    public ToolBarRef[] toolBars;
    public Position position;

    private String elementLocalName;
    private ArrayList<ToolBarRef> toolBarList;
    private MergeSpec mergeSpec;

    /*
      elementLocalName is like:
      topToolBars or bottomToolBars or leftToolBars or rightToolBars.
    */
    public ToolBars(String elementLocalName) {	
	// The position is taken from the name prefix. A name that starts with none of top, bottom or
	// left falls back to RIGHT.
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

    /*
      <topToolBars|bottomToolBars|leftToolBars|rightToolBars>
      (toolBar | tool | statusBar | group | insert)*
      </xxxToolBars>
    */
    @Override public void startElement(String localName, 
				       Attributes attrs, GUISpec guiSpec) {
	if (elementLocalName.equals(localName)) {
	    if (systemId == null) {
		recordLocation(guiSpec);
		mergeSpec = MergeSpec.fromAttributes(attrs);
		toolBarList = new ArrayList<ToolBarRef>();		
	    } else {
		unknownChildElement(localName, guiSpec);
	    }
	} else if ("toolBar".equals(localName) ||
		   "tool".equals(localName) ||
		   "statusBar".equals(localName)) {
	    // The new ref is pushed as the current loader and given this start event itself, so it
	    // reads its own attributes. Its endElement pops it and calls addToolBar here.
	    ToolBarRef ref = new ToolBarRef(localName);
	    guiSpec.pushLoader(ref);
	    ref.startElement(localName, attrs, guiSpec);
	} else if ("group".equals(localName)) {
	    Group group = new Group();
	    guiSpec.pushLoader(group);
	    group.startElement(localName, attrs, guiSpec);
	} else if ("insert".equals(localName)) {
	    // Records how many children were parsed before the insert element as the merge position.
	    mergeSpec = new MergeSpec(toolBarList.size());
	} else {
	    unknownChildElement(localName, guiSpec);
	}
    }

    @Override public void endElement(String localName, 
				     char[] data, int start, GUISpec guiSpec) {
	if (elementLocalName.equals(localName)) {
	    guiSpec.popLoader();

	    toolBars = new ToolBarRef[toolBarList.size()];
	    toolBarList.toArray(toolBars);
	    // The list is dropped once copied, because the array is the only state used after parsing.
	    toolBarList = null;

	    ToolBars oldToolBars = null;
	    if (guiSpec.layout != null) {
		switch (position) {
		case TOP:
		    oldToolBars = guiSpec.layout.topToolBars;
		    break;
		case BOTTOM:
		    oldToolBars = guiSpec.layout.bottomToolBars;
		    break;
		case LEFT:
		    oldToolBars = guiSpec.layout.leftToolBars;
		    break;
		default:
		    oldToolBars = guiSpec.layout.rightToolBars;
		    break;
		}
	    }

	    // Merging needs an older ToolBars at the same position and merge information on this
	    // element. Otherwise this container simply replaces the old one.
	    if (oldToolBars != null && mergeSpec != null) {
		merge(oldToolBars, guiSpec);		
	    }

	    // INVARIANT: the children of leftToolBars or rightToolBars
	    // must not be <tool>s or <statusBar>s, and their <group>s
	    // must be vertical.

	    boolean invalid = false;

	    switch (position) {
	    case LEFT:
	    case RIGHT:
		for (ToolBarRef toolBarRef : toolBars) {
		    switch (toolBarRef.type) {
		    case TOOL:
		    case STATUS_BAR:
			invalid = true;
			break;
		    case GROUP:
			Group group = (Group) toolBarRef;
			if (!group.checkVertical()) {
			    invalid = true;
			}
			break;
		    default:
			break;
		    }
		}
		break;			
	    default:
		break;
	    }

	    // An invalid side container is reported and returns before registration, so the layout
	    // keeps whatever it held before.
	    if (invalid) {
		invalidElement(localName, guiSpec);
		return;
	    }

	    LayoutSpec layout = 
		(LayoutSpec) guiSpec.topLoader();

	    if (mergeSpec != null) {
		layout.merge = true;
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

    /**
     * With no defined merge spec, this container takes a copy of the old children and discards its
     * own. Otherwise the old children become the base, and this element's own children (items1)
     * are merged into them.
     */
    private void merge(ToolBars toolBars2, GUISpec guiSpec) {
	if (!mergeSpec.checkIfDefined()) {
	    // NOTE: don't forget to deep clone toolBars2's toolBars.
	    toolBars = copyToolBarRefs(toolBars2.toolBars);
	    return;
	}

	ToolBarRef[] items1 = toolBars;

	// NOTE: don't forget to deep clone toolBars2's toolBars.
	toolBars = copyToolBarRefs(toolBars2.toolBars);

	mergeSpec.merge(true, this, items1, guiSpec.errorList, this);
    }

    /**
     * Copies the array and rebuilds every Group that has children, recursing into nested groups,
     * so the result shares no such Group with the source. Other refs, and empty groups, are
     * shared.
     */
    private static final ToolBarRef[] copyToolBarRefs(ToolBarRef[] toolBarRefs) {
	// Deep clone of an array of ToolBarRef, more exactly of the
	// Groups it contains.

	ToolBarRef[] toolBarRefs2 = (ToolBarRef[]) toolBarRefs.clone();
	for (int i = 0, count = toolBarRefs2.length; i < count; ++i) {
	    if (toolBarRefs2[i] instanceof Group) {
		Group group = (Group) toolBarRefs2[i];
		if (group.toolBars != null && group.toolBars.length > 0) {
		    Group group2 = new Group();
		    group2.name = group.name;
		    group2.toolBars = copyToolBarRefs(group.toolBars);

		    toolBarRefs2[i] = group2;
		}
	    }
	}

	return toolBarRefs2;
    }

    public MergeItem[] getMergeItems() {
	return toolBars;
    }

    public void setMergeItems(MergeItem[] mergeItems) {
	toolBars = (ToolBarRef[]) mergeItems;
    }

    /**
     * Duplicates by ToolBarRef equality (same type and name) are ignored, keeping the first one.
     */
    public void addToolBar(ToolBarRef ref) {
	if (!toolBarList.contains(ref)) {
	    toolBarList.add(ref);
	} 
    }

    public void list(PrintWriter out) {
	out.print(elementLocalName);
	out.println(':');

	for (ToolBarRef toolBar : toolBars) {
	    toolBar.list(out);
	}	
    }

    public Component createToolBars(GUISpec guiSpec) {
	boolean vertical = 
	    (position == Position.RIGHT || position == Position.LEFT);

	// tools keeps the source positions, with null where nothing was built. compose skips those
	// nulls.
	int count = toolBars.length;
	Component[] tools = new Component[count];
	Component tool = null;
	int nnonnull = 0;

	for (int i = 0; i < count; ++i) {
	    Component tool2 = toolBars[i].createToolBar(vertical, guiSpec);
	    if (tool2 != null) {
		tool = tool2;
		tools[i] = tool2;
		++nnonnull;
	    }
	}

	// A single built component is returned as is, without a wrapping panel.
	switch (nnonnull) {
	case 0:
	    return null;
	case 1:
	    return tool;		
	default:
	    return compose(vertical, tools);
	}	
    }

    /**
     * Each component gets a 1-pixel inset. For side bars they are anchored north and fill
     * vertically. For top and bottom bars they are anchored west and fill horizontally with weight
     * 1.0.
     */
    private Component compose(boolean vertical, Component[] components) {
	JPanel bar = new JPanel(new GridBagLayout());
	GridBagConstraints constraints = new GridBagConstraints();

	constraints.insets.top = 1;
	constraints.insets.bottom = 1;
	constraints.insets.left = 1;
	constraints.insets.right = 1;

	if (vertical) {
	    constraints.anchor = GridBagConstraints.NORTH;
	    constraints.fill = GridBagConstraints.VERTICAL;
	    constraints.weighty = 1.0;
	} else {
	    constraints.anchor = GridBagConstraints.WEST;
	    constraints.fill = GridBagConstraints.HORIZONTAL;
	    constraints.weightx = 1.0;	    
	}

	constraints.gridx = 0;
	constraints.gridy = 0;

	if (vertical) {
	    for (Component component : components) {
		if (component != null) {
		    bar.add(component, constraints);
		    ++constraints.gridx;
		}
	    }	    
	} else {
	    for (Component component : components) {
		if (component != null) {
		    bar.add(component, constraints);
		    ++constraints.gridy;
		}
	    }
	}

	return bar;
    }
}
