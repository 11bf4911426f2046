/*
 * Reads one side's tool bar list (top, bottom, left or right) from the layout XML and builds the
 * Swing component for that side. While parsing it acts as a loader: each toolBar, tool, statusBar
 * or group child gets its own loader pushed on guiSpec, and references come back through
 * addToolBar into toolBarList. endElement freezes that list into toolBars, may merge it with the
 * list for the same side in guiSpec.layout, checks that a vertical side holds only vertical items,
 * and stores itself in the LayoutSpec on top of the loader stack. createToolBars then builds every
 * reference, wrapping them in a panel when more than one results.
 */
package com.obdelio.xmleditapp.xkit.gui;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xmleditapp.kit.App;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.swing.JPanel;

import org.xml.sax.Attributes;

final class ToolBars extends GUIItemSpec implements ToolBarList {
    public static enum Position {
        TOP,
        BOTTOM,
        LEFT,
        RIGHT
    };

    /**
     * Final ordered references; set by endElement and possibly replaced by merge or setMergeItems.
     */
    public ToolBarRef[] toolBars;
    public Position position;

    private String elementLocalName;
    /**
     * Live only between the opening and closing element; endElement sets it to null after copying
     * it into toolBars.
     */
    private ArrayList<ToolBarRef> toolBarList;
    /**
     * Non-null means this list is merged into the existing one for the same side; it comes from
     * the opening element's attributes or from an insert child.
     */
    private MergeSpec mergeSpec;

    public ToolBars(String elementLocalName) {
        this.elementLocalName = elementLocalName;

        // Only the prefix of the element name matters, e.g. a name starting with left gives LEFT;
        // any name not starting with top, bottom or left is treated as RIGHT.
        if (elementLocalName.startsWith("top")) {
            this.position = Position.TOP;
        } else if (elementLocalName.startsWith("bottom")) {
            this.position = Position.BOTTOM;
        } else if (elementLocalName.startsWith("left")) {
            this.position = Position.LEFT;
        } else { // right
            this.position = Position.RIGHT;
        }
    }

    // implements GUIItemSpec

    public void startElement(String elementLocalName,
			     Attributes attributes, GUISpec guiSpec) {
	if (this.elementLocalName.equals(elementLocalName)) {
	    if (systemId == null) {
		recordLocation(guiSpec);

                mergeSpec = MergeSpec.fromAttributes(attributes);
                toolBarList = new ArrayList<ToolBarRef>();
	    } else {
		unknownChildElement(elementLocalName, guiSpec);
	    }
	} else if ("toolBar".equals(elementLocalName) ||
                   "tool".equals(elementLocalName) ||
                   "statusBar".equals(elementLocalName)) {
            // The child loader is pushed before its startElement runs, so when its endElement pops
            // it, this ToolBars is back on top to receive the reference.
            ToolBarRef toolBarRef = new ToolBarRef(elementLocalName);
            guiSpec.pushLoader(toolBarRef);
            toolBarRef.startElement(elementLocalName, attributes, guiSpec);
	} else if ("group".equals(elementLocalName)) {
	    Group group = new Group();
	    guiSpec.pushLoader(group);
	    group.startElement(elementLocalName, attributes, guiSpec);
        } else if ("insert".equals(elementLocalName)) {
            // Builds a MergeSpec from the number of references read so far, e.g. 2 after two
            // children, replacing any merge spec taken from the attributes.
            mergeSpec = new MergeSpec(toolBarList.size());
	} else {
	    unknownChildElement(elementLocalName, guiSpec);
	}
    }

    public void endElement(String elementLocalName, char[] chars, int len,
			   GUISpec guiSpec) {
	if (this.elementLocalName.equals(elementLocalName)) {
	    guiSpec.popLoader();

            // toArray fills the presized array in list order.
            toolBars = new ToolBarRef[toolBarList.size()];
            toolBarList.toArray(toolBars);
            toolBarList = null;
            
            ToolBars toReplace = null;
            
            // toReplace is the list already held for this same side, when a layout is already
            // present; e.g. a LEFT list looks at leftToolBars.
            if (guiSpec.layout != null) {
                switch (position) {
                case TOP: toReplace = guiSpec.layout.topToolBars; break;
                case BOTTOM: toReplace = guiSpec.layout.bottomToolBars; break;
                case LEFT: toReplace = guiSpec.layout.leftToolBars; break;
                default: toReplace = guiSpec.layout.rightToolBars; break;
                }
            }

            // Merging needs both an existing list and a merge request from this element; otherwise
            // toolBars stays as read.
            if (toReplace != null && mergeSpec != null) {
                merge(toReplace, guiSpec);
            }

            // Check for invalid items.
            
            boolean invalidElement = false;

            // Left and right lists are built vertically, so tools and status bars are rejected
            // there and groups must pass checkVertical; a single bad item rejects the whole list.
            switch (position) {
            case LEFT:
            case RIGHT:
                for (ToolBarRef item : toolBars) {
                    switch (item.type) {
                    case TOOL:
                    case STATUS_BAR:
                        invalidElement = true;
                        break;

                    case GROUP:
                        Group group = (Group)item;
                        if (! group.checkVertical()) {
                            invalidElement = true;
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

            // A rejected list is reported and not stored, so the layout spec's field for this side
            // is left unchanged.
            if (invalidElement) {
                invalidElement(elementLocalName, guiSpec);
            } else {
                // After popLoader the enclosing loader must be the LayoutSpec, or this cast fails.
                LayoutSpec layoutSpec = (LayoutSpec)guiSpec.topLoader();
                
                if (mergeSpec != null) {
                    layoutSpec.merge = true;
                }

                switch (position) {
                case TOP: layoutSpec.topToolBars = this; break;
                case BOTTOM: layoutSpec.bottomToolBars = this; break;
                case LEFT: layoutSpec.leftToolBars = this; break;
                default: layoutSpec.rightToolBars = this; break;
                }
            }
	}
    }

    private void merge(ToolBars toReplace, GUISpec guiSpec) {
        // When checkIfDefined returns false, this element's own references are dropped and a copy
        // of the existing list is used; otherwise the own references are merged into that copy by
        // MergeSpec.merge.
        if (! mergeSpec.checkIfDefined()) {
            toolBars = copyToolBarRefs(toReplace.toolBars);
        } else {
            ToolBarRef[] originals = toolBars;
            // Working on a copy lets merging change this list without altering the array held by
            // toReplace.
            toolBars = copyToolBarRefs(toReplace.toolBars);

            mergeSpec.merge(true,
                            this, originals, guiSpec.errorList, this);
        }
    }

    private static final ToolBarRef[] copyToolBarRefs(ToolBarRef[] original) {
        // clone is shallow, so nonempty groups are rebuilt below with their own recursive copy;
        // other references, empty groups included, stay shared with the original.
        ToolBarRef[] copy = original.clone();
        
        int count = copy.length;
        for (int i = 0; i < count; ++i) {
            if (copy[i] instanceof Group) {
                Group grp = (Group)copy[i];
                if (grp.toolBars != null && grp.toolBars.length > 0) {
                    // Only name and toolBars are carried over to the new Group; its other fields
                    // keep their defaults.
                    grp = new Group();
                    grp.name = ((Group)copy[i]).name;
                    grp.toolBars = copyToolBarRefs(((Group)copy[i]).toolBars);
                    copy[i] = grp;
                }
            }
        }

        return copy;
    }

    public MergeItem[] getMergeItems() {
        return toolBars;
    }
    
    public void setMergeItems(MergeItem[] items) {
        // The cast requires the merge to hand back a ToolBarRef array.
        toolBars = (ToolBarRef[])items;
    }

    // implements ToolBarList

    public void addToolBar(ToolBarRef toolBarRef) {
        // A repeat by ToolBarRef.equals, same kind and name, is dropped, so the first occurrence
        // and its stretch are kept.
        if (! toolBarList.contains(toolBarRef)) {
            toolBarList.add(toolBarRef);
        }
    }

    public void list(PrintWriter out) {
        out.print(elementLocalName);
        out.println(':');
        for (ToolBarRef toolBarRef : toolBars) {
            toolBarRef.list(out);
        }
    }

    // Build
    
    public Component createToolBars(GUISpec guiSpec, App app) {
        // Left and right sides build vertical tool bars.
        boolean vertical =
            ((this.position == Position.RIGHT) ||
             (this.position == Position.LEFT));

        int count = toolBars.length;
        // Each reference keeps its own slot; a slot whose build returned null stays null and
        // compose skips it.
        Component[] components = new Component[count];

        Component single = null;
        int nbuilt = 0;

        for (int i = 0; i < count; ++i) {
            ToolBarRef ref = toolBars[i];

            Component tb = ref.createToolBar(vertical, guiSpec, app);
            
            if (tb != null) {
                components[i] = tb;
                ++nbuilt;
                single = tb;
            }
        }

        // E.g. three references where one fails to build give nbuilt 2 and a wrapping panel;
        // exactly one built component is returned unwrapped, and none gives null.
        switch (nbuilt) {
        case 0:
            return null;

        case 1:
            // A single component is returned as is, without a
            // wrapping panel.
            return single;

        default:
            return compose(vertical, components);
        }
    }

    /**
     * Lays the components out in a GridBagLayout with 1-pixel insets: on a vertical side each goes
     * in the next column, stretched vertically and anchored north; on a horizontal side each goes
     * in the next row, stretched horizontally and anchored west.
     */
    private Component compose(boolean vertical, Component[] components) {
        JPanel panel = new JPanel(new GridBagLayout());

        GridBagConstraints gc = new GridBagConstraints();
        gc.insets.top = 1;
        gc.insets.bottom = 1;
        gc.insets.left = 1;
        gc.insets.right = 1;

        if (vertical) {
            gc.anchor = GridBagConstraints.NORTH;
            gc.fill = GridBagConstraints.VERTICAL;
            gc.weighty = 1.0;
        } else { // horizontal
            gc.anchor = GridBagConstraints.WEST;
            gc.fill = GridBagConstraints.HORIZONTAL;
            gc.weightx = 1.0;
        }

        gc.gridx = 0;
        gc.gridy = 0;

        if (vertical) {
            for (Component component : components) {
                if (component != null) {
                    panel.add(component, DialogUtil.px(gc));
                    ++gc.gridx;
                }
            }
        } else {
            for (Component component : components) {
                if (component != null) {
                    panel.add(component, DialogUtil.px(gc));
                    ++gc.gridy;
                }
            }
        }

        return panel;
    }
}
