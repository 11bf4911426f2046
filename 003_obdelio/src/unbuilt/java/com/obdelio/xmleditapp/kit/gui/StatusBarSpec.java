/*
 * Parses a status bar element and its separator, action, tool and insert children into an ordered
 * Item array, then builds a Swing panel from it. startElement on the root element resets the
 * state, and each child appends one Item. endElement registers the spec by name or merges it into
 * one already registered. createStatusBar later resolves each item against the GUISpec action and
 * tool sets, lays the results out in one GridBagLayout row, and gives every button a flat look
 * that shows a border only on hover.
 */
package com.obdelio.xmleditapp.kit.gui;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.ArrayUtil;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.AppTool;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.PrintWriter;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

import org.xml.sax.Attributes;

class StatusBarSpec extends GUIItemSpec implements MergeList {
    /**
     * Kinds of status bar entries. toString gives the lower-case element names that list prints,
     * so the dump reads like the XML.
     */
    public static enum ItemType {
	SEPARATOR, ACTION, TOOL, TOOL_BAR_ITEMS;

	@Override public String toString() {
	    switch (this) {
	    case SEPARATOR:
		return "separator";
	    case ACTION:
		return "action";
	    case TOOL:
		return "tool";
	    case TOOL_BAR_ITEMS:
		return "toolBarItems";
	    default:
		return "???";
	    }
	}
    };

    /**
     * One parsed child element. name is null for separators, and stretch is only above zero for
     * tools that set it.
     */
    public static final class Item implements MergeItem {
	public final ItemType type;
	public final String name;
	public final double stretch;

	public Item(ItemType type, String name, double stretch) {
	    this.type = type;
	    this.name = name;
	    this.stretch = stretch;
	}

	public String getMergeItemName() {
	    return name;
	}
    }

    public String name;
    public String helpId;
    public Item[] items;

    protected String elementLocalName;
    /**
     * Set from the root element's attributes or by an insert child. When non-null, endElement
     * merges into an existing spec of the same name instead of replacing it.
     */
    private MergeSpec mergeSpec;

    public StatusBarSpec() {
	this("statusBar");
    }

    protected StatusBarSpec(String elementLocalName) {
	this.elementLocalName = elementLocalName;
    }

    /**
     * Overridable so that a subclass can register its specs in a different GUISpec map while
     * reusing the same end-element logic.
     */
    protected Map<String, GUIItemSpec> getStatusBarSet(GUISpec guiSpec) {
	return guiSpec.statusBarSet;
    }

    /*
      <statusBar    name="NMTOKEN" helpId="NMTOKEN"/>
    */
    @Override public void startElement(String localName, 
				       Attributes attrs, GUISpec guiSpec) {
	if (elementLocalName.equals(localName)) {
	    // A null systemId is taken to mean the root element has not started yet. A second element
	    // of the same name met inside it is reported as an unknown child.
	    if (systemId == null) {
		recordLocation(guiSpec);

		name = getNMTOKEN(attrs, "name", null);
		if (name == null) {
		    missingOrInvalidAttribute("name", guiSpec);
		}

		helpId = getNMTOKEN(attrs, "helpId", null);
		mergeSpec = MergeSpec.fromAttributes(attrs);
		// Children append to this empty array, so their document order becomes the bar's
		// left-to-right order.
		items = new Item[0];
	    } else {
		unknownChildElement(localName, guiSpec);
	    }
	} else if ("insert".equals(localName)) {
	    // Records the current item count as the insert position: after two items, the merge
	    // position is 2.
	    mergeSpec = new MergeSpec(items.length);
	} else if ("separator".equals(localName)) {
	    items = (Item[] ) 
		ArrayUtil.append(items, new Item(ItemType.SEPARATOR,
						 null, 0.0));
	} else if ("action".equals(localName)) {	    
	    String name2 = getNMTOKEN(attrs, "name", null);
	    if (name2 == null) {
		missingOrInvalidAttribute("name", guiSpec);
	    } else {
		items = (Item[] ) 
		    ArrayUtil.append(items, new Item(ItemType.ACTION, 
						     name2, 0.0));
	    }
	} else if ("tool".equals(localName)) {	    
	    String name2 = getNMTOKEN(attrs, "name", null);
	    if (name2 == null) {
		missingOrInvalidAttribute("name", guiSpec);
	    } else {
		// stretch is read as a double in the range 0 to 1000, defaulting to 0.0, which means the
		// tool does not stretch.
		double stretch = getDouble(attrs, "stretch", 0, 1000, 0.0);
		items = (Item[] ) 
		    ArrayUtil.append(items, new Item(ItemType.TOOL, 
						     name2, stretch));
	    }
	} else {
	    unknownChildElement(localName, guiSpec);
	}
    }

    @Override public void endElement(String localName, 
				     char[] data, int start, GUISpec guiSpec) {
	if (elementLocalName.equals(localName)) {
	    guiSpec.popLoader();

	    // A missing name was already reported in startElement. Here the whole element is also
	    // rejected and never registered.
	    if (name == null) {
		invalidElement(elementLocalName, guiSpec);
	    } else {
		Map statusBarSet = getStatusBarSet(guiSpec);

		StatusBarSpec statusBar = 
		    (StatusBarSpec) statusBarSet.get(name);

		// Merges only when both a same-named spec exists and this element carried merge
		// information. Otherwise this spec replaces any earlier entry under the name.
		if (statusBar != null && mergeSpec != null) {
		    statusBar.merge(this, guiSpec);		    
		} else {
		    statusBarSet.put(name, this);
		}
	    }
	}	 
    }

    /**
     * Called on the registered spec with the newly parsed one as statusBar2. Nothing changes when
     * statusBar2's merge spec is not defined. A new helpId only overrides the old one when
     * present.
     */
    private void merge(StatusBarSpec statusBar2, GUISpec guiSpec) {
	if (!statusBar2.mergeSpec.checkIfDefined()) {
	    return;
	}

	if (statusBar2.helpId != null) {
	    helpId = statusBar2.helpId;
	}

	statusBar2.mergeSpec.merge(false, this, statusBar2.items,
				   guiSpec.errorList, statusBar2);
    }

    public MergeItem[] getMergeItems() {
	return items;
    }

    public void setMergeItems(MergeItem[] mergeItems) {
	items = (Item[] ) mergeItems;
    }

    /**
     * Writes a header line with the element name, the bar name and an optional helpId, then one "*
     * " line per item with its type, name and positive stretch.
     */
    public void list(PrintWriter out) {
	out.print(elementLocalName);
	out.print(' ');
	out.print(name);

	if (helpId != null) {
	    out.print(" helpId=");
	    out.print(helpId);
	}

	out.println();

	for (Item item : items) {
	    out.print("* "); 
	    out.print(item.type);

	    if (item.name != null) {
		out.print(' ');
		out.print(item.name);
	    }

	    if (item.stretch > 0) {
		out.print(" stretch=");
		out.print(item.stretch);
	    }

	    out.println();
	}
    }

    /**
     * How does this differ from ToolBarSpec#createToolBar?

     <ul>
     <li>No toolBarItems item.
 
     <li>Tools are added to a <code>JPanel</code> with
     <code>stretch=""</code> support.

     <li>Creation of a stretchable filler when no tool is stretched.
     </ul>
    */
    public JPanel createStatusBar(boolean vertical, GUISpec guiSpec) {
	// An empty bar yields null rather than an empty panel.
	int count = items.length;
	if (count == 0) {
	    return null;
	}

	JPanel bar = new JPanel(new GridBagLayout());
	bar.setFocusable(false);
		
	// All items share one row (gridy 0). gridx advances only when a component is actually added,
	// so skipped items leave no gap.
	GridBagConstraints constraints = new GridBagConstraints();
	constraints.insets.top = 1;
	constraints.insets.bottom = 1;
	constraints.insets.left = 1;
	constraints.insets.right = 1;
	constraints.anchor = GridBagConstraints.WEST;
	constraints.gridx = 0;
	constraints.gridy = 0;

	boolean stretched = false;

	for (int i = 0; i < count; ++i) {
	    Item item = items[i];

	    switch (item.type) {
	    case SEPARATOR:
		{
		    JSeparator separator = 
			new JSeparator(SwingConstants.VERTICAL);
		    constraints.fill = GridBagConstraints.VERTICAL;
		    constraints.weightx = 0.0;
		    // A separator gets 3-pixel top and bottom insets so it is shorter than the buttons.
		    // The insets are reset to 1 right after, because the constraints object is reused for
		    // every later item.
		    constraints.insets.top = 3;
		    constraints.insets.bottom = 3;
		    bar.add(separator, constraints);
		    ++constraints.gridx;			    
		    constraints.insets.top = 1;
		    constraints.insets.bottom = 1;
		}
		break;
	    case ACTION:
		{
		    ActionSpec actionSpec = 
			(ActionSpec) guiSpec.actionSet.get(item.name);
		    // An undefined action is reported and skipped. A spec whose createAction returns null
		    // is skipped silently.
		    if (actionSpec == null) {
			componentNotDefined("action", item.name, guiSpec);
			break;
		    }

		    AppAction action = actionSpec.createAction(guiSpec);
		    if (action == null) {
			break;
		    }

		    JButton tool = new JButton(action);
		    configureStatusButton(tool); 
			
		    constraints.fill = GridBagConstraints.NONE;
		    constraints.weightx = 0.0;				
		    bar.add(tool, constraints);
		    ++constraints.gridx;	
		}
		break;
	    case TOOL:
		{
		    ToolSpec toolSpec = (ToolSpec) guiSpec.toolSet.get(item.name);
		    if (toolSpec == null) {
			componentNotDefined("tool", item.name, guiSpec);
			break;
		    }

		    AppTool tool = toolSpec.createTool(guiSpec);
		    if (tool == null) {
			break;
		    }

		    Component component = (Component) tool;

		    if (tool instanceof AbstractButton) {
			configureStatusButton((AbstractButton) tool);
		    } else {
			component.setFocusable(false);		    	    
		    }
	    
		    // A stretched tool fills horizontally with weightx equal to its stretch. Tools with
		    // stretch 1 and 3 share the extra width 1:3.
		    if (item.stretch > 0) {
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.weightx = item.stretch; 

			stretched = true;
		    } else {
			constraints.fill = GridBagConstraints.NONE;
			constraints.weightx = 0.0;
		    }

		    bar.add(component, constraints);
		    ++constraints.gridx;		
		}
		break;
	    default:
		break;
	    }	    
	}

	// With no stretched tool, a trailing filler of weight 1.0 absorbs all extra width, so the
	// items stay packed to the west.
	if (!stretched) {
	    constraints.fill = GridBagConstraints.HORIZONTAL;
	    constraints.weightx = 1.0;
	    Dimension min = new Dimension(1, 1);
	    Dimension max = 
		new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE); 
	    bar.add(new Box.Filler(min, min, max), constraints);
	}
		
	// MUST BE FINAL STEP.
	if (helpId != null) {
	    guiSpec.app.setHelpId(bar, helpId);
	}

	return bar;
    }

    /**
     * Makes a status button flat and non-focusable. An icon button drops its text and mnemonic so
     * only the icon shows.
     */
    private void configureStatusButton(final AbstractButton tool) {
	tool.setFocusable(false);
	tool.setMargin(DialogUtil.INSETS0);

	if (tool.getIcon() != null) {
	    tool.setText(null);
	    tool.setMnemonic(0);
	}

	// The hover border is a 1-pixel line plus a 1-pixel gap, which equals the 2-pixel empty
	// border. Swapping the two on hover therefore never changes the button size.
	final Border noBorder = BorderFactory.createEmptyBorder(2, 2, 2, 2);
	final CompoundBorder hiBorder =
	    BorderFactory.createCompoundBorder
	    (BorderFactory.createLineBorder(tool.getBackground().darker(), 1),
	     BorderFactory.createEmptyBorder(1, 1, 1, 1));

	tool.setBorder(noBorder);
	tool.setContentAreaFilled(false);

	tool.addMouseListener(new MouseAdapter() {
		@Override public void mouseEntered(MouseEvent evt) {
		    tool.setBorder(hiBorder);
		    tool.setContentAreaFilled(true);
		}

		@Override public void mouseExited(MouseEvent evt) {
		    tool.setBorder(noBorder);
		    tool.setContentAreaFilled(false);
		}
	    });
    }
}
