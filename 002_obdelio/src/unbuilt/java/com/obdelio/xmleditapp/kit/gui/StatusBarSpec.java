/*
 * Parses a status bar element and its separator, action and tool children into an ordered Item
 * array. It registers the result in a name-keyed set of GUISpec and later builds a Swing panel
 * from it. SAX events arrive through startElement and endElement, and startElement appends items
 * in document order. endElement stores this spec under its name, or, when an insert position was
 * given and the name is already taken, merges it into the stored spec. createStatusBar runs after
 * loading, resolves each item name against the spec's action and tool sets, and lays the
 * components out in one GridBagLayout row.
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

import org.xml.sax.Attributes;

class StatusBarSpec extends GUIItemSpec {
    /**
     * Item kinds; toString yields the lowercase element name that list prints, e.g. TOOL_BAR_ITEMS
     * prints toolBarItems.
     */
    public static enum ItemType {
        SEPARATOR, ACTION, TOOL, TOOL_BAR_ITEMS;

        public String toString() {
            switch (this) {
            case SEPARATOR:
                return "separator";
            case ACTION:
                return "action";
            case TOOL:
                return "tool";
            case TOOL_BAR_ITEMS:
                return "toolBarItems";
	    //Should not happen
            default:
                return "???";
            }
        }
    }

    /**
     * One child entry in document order; stretch is set only for tools, from the stretch attribute
     * bounded to 0..1000, and stays 0 for every other kind.
     */
    public static final class Item {
        public ItemType type;
        public String name; // separator => null
        public double stretch; // action => 0, toolBarItems => 0
    }

    public String name; // may be null
    public String helpId; // may be null
    /**
     * Null until the first child item is added; endElement treats a still-null array as an invalid
     * element.
     */
    public Item[] items;
 
    /**
     * Root element name this loader answers to, statusBar here or toolBar for the subclass.
     */
    protected String elementLocalName;
    /**
     * Null when no insert was given, an Integer index when an insert child element was read, or
     * the non-empty token of the insert attribute.
     */
    private Object insertPos = null;

    public StatusBarSpec() {
	this("statusBar");
    }

    protected StatusBarSpec(String elementLocalName) {
	this.elementLocalName = elementLocalName;
    }

    /**
     * Overridden so a subclass stores its specs in a different name-keyed set of GUISpec.
     */
    protected Map<String,GUIItemSpec> getStatusBarSet(GUISpec spec) {
	return spec.statusBarSet;
    }

    public void startElement(
	String localName, Attributes attributes, GUISpec spec) {

	if (elementLocalName.equals(localName)) {
	    // An unset systemId marks the element's own root; a nested element with the same name is
	    // rejected as an unknown child.
	    if (systemId == null) {
		recordLocation(spec);

		name = getNMTOKEN(attributes, "name", null);
		if (name == null) {
		    missingOrInvalidAttribute("name", spec);
		}

		helpId = getNMTOKEN(attributes, "helpId", null);
		insertPos = getNonEmptyToken(attributes, "insert", null);
	    } else {
		unknownChildElement(localName, spec);
	    }
	} else if ("insert".equals(localName)) {
	    if (insertPos == null) {
		// The index is the number of items read so far, e.g. 1 for an action, then insert, then a
		// tool, and marks the splice point merge uses.
		insertPos = Integer.valueOf(items == null ? 0 : items.length);
	    } else {
		multipleInserts(spec);
	    }
	} else if ("separator".equals(localName)) {
	    addItem(StatusBarSpec.ItemType.SEPARATOR, null, 0);
	} else if ("action".equals(localName)) {
	    String name = getNMTOKEN(attributes, "name", null);
	    if (name == null) {
		missingOrInvalidAttribute("name", spec);
	    } else {
		addItem(StatusBarSpec.ItemType.ACTION, name, 0);
	    }
	} else if ("tool".equals(localName)) {
	    String name = getNMTOKEN(attributes, "name", null);
	    if (name == null) {
		missingOrInvalidAttribute("name", spec);
	    } else {
		// Only tools read a stretch, bounded to 0..1000 with 0 when absent.
		double stretch = getDouble(attributes, "stretch", 0, 1000, 0);
		addItem(StatusBarSpec.ItemType.TOOL, name, stretch);
	    }
	} else {
	    unknownChildElement(localName, spec);
	}
    }

    public void endElement(
	String localName, char[] characters, int length, GUISpec spec) {

	if (elementLocalName.equals(localName)) {
	    // Pop first so this loader stops receiving events; the checks below run on the finished
	    // spec.
	    spec.popLoader();

	    // Check required attributes, subelements...

	    if (name != null && items != null) {
		Map<String,GUIItemSpec> statusBarSet = getStatusBarSet(spec);

		StatusBarSpec bs =
		    (StatusBarSpec) statusBarSet.get(name);
		// With a same-named spec already stored and an insert position given, the stored spec
		// absorbs this one and stays in the map; otherwise this spec is stored, replacing any
		// earlier one of that name.
		if (bs != null && insertPos != null) {
		    bs.merge(this, spec);
		} else {
		    statusBarSet.put(name, this);
		}
	    } else {
		invalidElement(elementLocalName, spec);
	    }
	}
    }

    /**
     * Grows the array by exactly one per call by copying into a new array, so items keep document
     * order; e.g. a third call copies two items and puts the new one at index 2. The local array
     * shadows the field until it is assigned back.
     */
    protected void addItem(ItemType type, String name, double stretch) {
	Item item = new Item();
	item.type = type;
	item.name = name;
	item.stretch = stretch;

	if (items == null) {
	    items = new Item[] { item };
	} else {
	    int length = items.length;
	    Item[] items = new Item[length+1];
	    System.arraycopy(this.items, 0, items, 0, length);
	    items[length] = item;

	    this.items = items;
	}
    }

    /**
     * Called on the stored spec with the newly loaded one as bs, so this.items are the earlier
     * items and bs.items the new ones. An Integer position hands both arrays and the index to
     * ArrayUtil.insert; a token position goes to the inherited insert helper, whose false result
     * means the token matched nothing. A helpId from bs overrides the stored one.
     */
    private void merge(StatusBarSpec bs, GUISpec spec) {
	Object insertPos = checkIfDefined(bs.insertPos);
	if (insertPos == null) {
	    // Not defined: nothing to merge.
	} else {
	    if (bs.helpId != null)
		this.helpId = bs.helpId;

	    if (insertPos instanceof Integer) {
		this.items = (StatusBarSpec.Item[])
		    ArrayUtil.insert(bs.items, ((Integer) insertPos).intValue(),
				     this.items);
	    } else {
		if (!insert(this, "items", false, insertPos, bs.items)) {
		    insertPosNotFound(insertPos, spec);
		}
	    }
	}
    }

    /**
     * Writes a header line and one line per item, e.g. statusBar main helpId=h then * tool clock
     * stretch=1.0; stretch shows only when positive. Requires a non-null items array.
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

	for (int i = 0; i < items.length; ++i) {
	    Item item = items[i];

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
    
    // ---

    public JPanel createStatusBar(boolean vertical, GUISpec spec) {
	// Places every item in row 0 and advances gridx once per added component, so skipped items
	// leave no gap; TOOL_BAR_ITEMS has no case here and adds nothing.
	JPanel bar = new JPanel(new GridBagLayout());
	bar.setFocusable(false);

	// One-pixel insets around each cell; separators temporarily widen top and bottom to 3.
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.insets.top = 1;
	gbc.insets.bottom = 1;
	gbc.insets.left = 1;
	gbc.insets.right = 1;

	gbc.anchor = GridBagConstraints.WEST;

	gbc.gridx = 0;
	gbc.gridy = 0;

	// Records whether any tool claims extra width.
	boolean hasStretch = false;

	for (int i = 0; i < items.length; ++i) {
	    Item item = items[i];

	    switch (item.type) {
	    case SEPARATOR:
		JSeparator separator = new JSeparator(SwingConstants.VERTICAL);

		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.weightx = 0;
		gbc.insets.top = 3;
		gbc.insets.bottom = 3;

		bar.add(separator, gbc);
		++gbc.gridx;

		// Restore the shared insets, because the same gbc is reused for every later cell.
		gbc.insets.top = 1;
		gbc.insets.bottom = 1;
		break;
	    case ACTION:
		{
		    ActionSpec as =
			(ActionSpec)
			spec.actionSet.get(item.name);
		    // An unknown action name is reported and the item skipped; a null action is skipped
		    // silently.
		    if (as == null) {
			componentNotDefined("action", item.name, spec);
			break;
		    }

		    AppAction action = as.createAction(spec);
		    if (action != null) {
			JButton button = new JButton(action);
			configureStatusButton(button);

			gbc.fill = GridBagConstraints.NONE;
			gbc.weightx = 0;

			bar.add(button, gbc);
			++gbc.gridx;
		    }
		}

		break;
	    case TOOL:
		{
		    ToolSpec ts =
			(ToolSpec)
			spec.toolSet.get(item.name);
		    if (ts == null) {
			componentNotDefined("tool", item.name, spec);
			break;
		    }

		    AppTool tool = ts.createTool(spec);
		    if (tool != null) {
			Component component = (Component) tool;

			if (tool instanceof AbstractButton) {
			    configureStatusButton((AbstractButton) tool);
			} else {
			    component.setFocusable(false);
			}

			// GridBagLayout shares leftover width in proportion to weightx, e.g. two tools with
			// stretch 1 and 3 receive a quarter and three quarters of it.
			if (item.stretch > 0) {
			    gbc.fill = GridBagConstraints.HORIZONTAL;
			    gbc.weightx = item.stretch;
			    hasStretch = true;
			} else {
			    gbc.fill = GridBagConstraints.NONE;
			    gbc.weightx = 0;
			}

			bar.add(component, gbc);
			++gbc.gridx;
		    }
		}

		break;
	    }
	}

	// With no stretching tool, a filler of weight 1 after the last item absorbs the leftover
	// width, so the items stay packed at the west.
	if (!hasStretch) {
	    gbc.fill = GridBagConstraints.HORIZONTAL;
	    gbc.weightx = 1;

	    Dimension min = new Dimension(1, 1);
	    Dimension pref = new Dimension(1, 1);
	    Dimension max = new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);

	    bar.add(new Box.Filler(min, pref, max), gbc);
	}

	if (helpId != null) {
	    spec.app.setHelpId(bar, helpId);
	}

	return bar;
    }

    /**
     * Makes a flat button for the bar: not focusable, no margin, icon only when an icon exists,
     * and a line border with filled background only while the pointer is over it.
     */
    private void configureStatusButton(final AbstractButton button) {
	button.setFocusable(false);

	button.setMargin(com.obdelio.guiutil.DialogUtil.INSETS0);

	if (button.getIcon() != null) {
	    // Show the icon only.
	    button.setText(null);
	    button.setMnemonic(0);
	}

	final javax.swing.border.Border normalBorder =
	    BorderFactory.createEmptyBorder(2, 2, 2, 2);
	// A 1-pixel line plus 1 empty pixel matches the normal 2 empty pixels on each side, so
	// hovering does not shift the content.
	final javax.swing.border.Border hoverBorder =
	    BorderFactory.createCompoundBorder(
		BorderFactory.createLineBorder(
		    button.getBackground().darker(), 1),
		BorderFactory.createEmptyBorder(1, 1, 1, 1));

	// Initial state: not hovered.
	button.setBorder(normalBorder);
	button.setContentAreaFilled(false);

	// Border and fill are switched together on entry and exit, returning to the initial state when
	// the pointer leaves.
	button.addMouseListener(new MouseAdapter() {
		public void mouseEntered(MouseEvent e) {
		    button.setBorder(hoverBorder);
		    button.setContentAreaFilled(true);
		}

		public void mouseExited(MouseEvent e) {
		    button.setBorder(normalBorder);
		    button.setContentAreaFilled(false);
		}
	    });
    }
}
