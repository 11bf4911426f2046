/*
 * Loads a named ribbon definition from the GUI spec, merges later definitions of the same name
 * into earlier ones, and builds the Swing ribbon from it. Parsing appends actions, tools,
 * separators, spacers, buttons, spans, divs and ribbonItems references in document order. The end
 * tag registers or merges the spec in the GUI's ribbonSet. getItems rewrites that flat list once
 * into a top level of divs and ribbonItems only. createRibbon relies on that shape: it turns each
 * div into a RibbonFrame and each ribbonItems reference into components from the shared
 * ribbonItemsSet, and the frame code resolves actions and tools through the GUI's action and tool
 * sets.
 */
package com.obdelio.xmleditapp.xkit.gui;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.MenuIcon;
import com.obdelio.guiutil.Ribbon;
import com.obdelio.guiutil.RibbonBorder;
import com.obdelio.guiutil.RibbonFrame;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.xmleditapp.config.MergeItem;
import com.obdelio.xmleditapp.config.MergeList;
import com.obdelio.xmleditapp.config.MergeSpec;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.AppMenuItems;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.xml.sax.Attributes;

final class RibbonSpec extends GUIItemSpec implements MergeList {
    public String name;
    public String helpId;
    /**
     * Passed to each frame's height calculation and stored on the ribbon as the client property
     * for its maximum small buttons per column.
     */
    public int rows;

    public void startElement(String qName, Attributes attrs, GUISpec gui) {
	if ("ribbon".equals(qName)) {
	    // A null systemId means the ribbon's own start tag has not been seen, so a repeated ribbon
	    // tag is reported as an unknown child.
	    if (systemId == null) {
		recordLocation(gui);

		name = getNMTOKEN(attrs, "name", null);
		if (name == null) {
		    missingOrInvalidAttribute("name", gui);
		}

		helpId = getNMTOKEN(attrs, "helpId", null);
		rows = getInt(attrs, "rows", 1, 10, 3);

		// Could return null.
		mergeSpec = MergeSpec.fromAttributes(attrs);

		items = RibbonItem.EMPTY_LIST;
	    } else {
		unknownChildElement(qName, gui);
	    }
	} else if ("insert".equals(qName)) {
	    if (mergeSpec != null) {
		multipleMergeSpecs(gui);
	    }

	    // The merge point is the number of items read so far, so later items are inserted at that
	    // position in the earlier definition; a merge spec already taken from the attributes or
	    // from an earlier insert is reported first, then replaced.
	    mergeSpec = new MergeSpec(items.length);
	} else if ("action".equals(qName)) {
	    String name = getNMTOKEN(attrs, "name", null);
	
	    if (name == null) {
		missingOrInvalidAttribute("name", gui);
	    } else {
		RibbonItem i = new RibbonItem(RibbonItem.Type.ACTION, name);
		items = (RibbonItem[]) ArrayUtil.append(items, i);
	    }
	} else if ("tool".equals(qName)) {
	    String name = getNMTOKEN(attrs, "name", null);
	
	    if (name == null) {
		missingOrInvalidAttribute("name", gui);
	    } else {
		RibbonItem i = new RibbonItem(RibbonItem.Type.TOOL, name);
		items = (RibbonItem[]) ArrayUtil.append(items, i);
	    }
	} else if ("separator".equals(qName)) {
	    boolean line = getBoolean(attrs, "line", true);

	    RibbonItem i = new RibbonSeparator(line);
	    items = (RibbonItem[]) ArrayUtil.append(items, i);
	} else if ("spacer".equals(qName)) {
	    RibbonItem i = new RibbonItem(RibbonItem.Type.SPACER, null/*name*/);
	    items = (RibbonItem[]) ArrayUtil.append(items, i);
 	} else if ("button".equals(qName)) {
	    RibbonButton by = new RibbonButton();
	    items = (RibbonItem[]) ArrayUtil.append(items, by);

	    gui.pushLoader(by);
	    by.startElement(qName, attrs, gui);
	} else if ("span".equals(qName)) {
	    RibbonSpan i = new RibbonSpan();
	    items = (RibbonItem[]) ArrayUtil.append(items, i);

	    gui.pushLoader(i);
	    i.startElement(qName, attrs, gui);
	} else if ("div".equals(qName)) {
 	    RibbonDiv i = new RibbonDiv();
	    items = (RibbonItem[]) ArrayUtil.append(items, i);
	
	    gui.pushLoader(i);
	    i.startElement(qName, attrs, gui);	   
	} else if ("ribbonItems".equals(qName)) {
	    String name = getNMTOKEN(attrs, "name", null);
	
	    if (name == null) {
		missingOrInvalidAttribute("name", gui);
	    } else {
		RibbonItem i = new RibbonItem(RibbonItem.Type.RIBBON_ITEMS, name);
		items = (RibbonItem[]) ArrayUtil.append(items, i);
	    }
	} else {
	    unknownChildElement(qName, gui);
	}
    }

    public void endElement(String qName, char[] buf, int offset, GUISpec gui) {
	if ("ribbon".equals(qName)) {
	    gui.popLoader();

	    if (name == null) {
		invalidElement("ribbon", gui);
	    } else {
		// With no merge spec, a definition replaces any earlier ribbon of the same name. With one,
		// it is merged into the earlier ribbon. If none exists, it is reported and registered
		// as-is.
		Map<String,RibbonSpec> map = gui.ribbonSet;

		if (mergeSpec == null) {
		    map.put(name, this);
		} else {
		    RibbonSpec ry = map.get(name);
		    if (ry == null) {
			previousDefinitionNotFound("ribbon", name, gui);
			map.put(name, this);
		    } else {
			ry.merge(this, gui);
		    }
		}
	    }
	}
    }

    private void merge(RibbonSpec ryNew, GUISpec gui) {
	// When the merge spec fails its own check, nothing is merged, not even helpId.
	if (! ryNew.mergeSpec.checkIfDefined()) {
	    return;
	}

	if (ryNew.helpId != null) {
	    helpId = ryNew.helpId;
	}

	// Errors are recorded against the new spec, so messages point at the merging definition rather
	// than the original.
	String errmsg = ryNew.mergeSpec.merge(true, this, ryNew.items);
	if (errmsg != null) {
	    gui.errorList.add(new GUISpec.Error(ryNew, errmsg));
	}
    }

    public RibbonItem[] getItems() {
	// Normalization runs once and replaces items. Later reads, including translate, list and
	// createRibbon, see only DIV and RIBBON_ITEMS entries at the top level.
	if (! itemsNormalized) {
	    itemsNormalized = true;

	    //Normalize '[div] ribbonItems separator [div]...'. 

	    int len = items.length;
	    // Each input item yields at most one output entry, because a run of loose items collapses
	    // into one div, so len slots always suffice.
	    RibbonItem[] result = new RibbonItem[len];
	    int j = 0;
 	    ArrayList<RibbonItem> group = new ArrayList<RibbonItem>();
	    RibbonDiv implicitDiv = null;

	    for (int i = 0; i < len; i++) {
		RibbonItem item = items[i];

		switch (item.type) {
		case SEPARATOR:
		case ACTION:
		case TOOL:
		case SPACER:
		case BUTTON:
		case SPAN:
		    // RibbonItemsSpec is not allowed within a group.
		    group.add(item);
		    // Any loose item ends the chance to fold a following div into the previous one.
		    implicitDiv = null;
		    break;

		case RIBBON_ITEMS:
		    if (group.size() > 0) {
			RibbonDiv iy = new RibbonDiv();
			iy.items = (RibbonItem[])
			    group.toArray(RibbonItem.EMPTY_LIST);
			// Loose items before a ribbonItems reference are wrapped in an unnamed, unlabeled div.
			// Because implicitDiv is reset just below, a div after the reference is never folded
			// into that wrapper.
			result[j++] = iy;

			group.clear();
			implicitDiv = iy;
		    }

		    result[j++] = item;
		    implicitDiv = null;
		    break;

		case DIV:
		    if (group.size() > 0) {
			// Example: [action a, div d] with d unnamed and unlabeled gives wrapper D1 = {a}. The
			// check below then matches D1 with d, since both name and label are null, appends d's
			// items to D1, and leaves result as [D1].
			RibbonDiv iy = new RibbonDiv();
			iy.items = (RibbonItem[])
			    group.toArray(RibbonItem.EMPTY_LIST);
			result[j++] = iy;

			group.clear();
			implicitDiv = iy;
		    }

		    RibbonDiv iy = (RibbonDiv) item;

	    	    // A div whose name and label both equal those of the previous div, whether a
	    	    // wrapper or an explicit one, is appended to it instead of being emitted. So two
	    	    // consecutive identical explicit divs become one, and the first div's item array
	    	    // is replaced.
	    	    if (implicitDiv != null &&
		        ObjectUtil.equals(implicitDiv.name, iy.name) &&
			ObjectUtil.equals(implicitDiv.label, iy.label)) {

			implicitDiv.items = (RibbonItem[]) 
			    ArrayUtil.insert(implicitDiv.items, 
				     implicitDiv.items.length, iy.items);

			if (iy.label != null) {
			    implicitDiv.label = iy.label;
			}
		    } else {
			result[j++] = item;
			implicitDiv = iy;
		    }
		    break;
		}
	    }

	    // Trailing loose items become a final wrapper div. Example: [ribbonItems r, action a]
	    // gives [r, div{a}].
	    if (group.size() > 0) {
		RibbonDiv i = new RibbonDiv();
		i.items = (RibbonItem[]) group.toArray(RibbonItem.EMPTY_LIST);
		result[j++] = i;
	    }

	    if (j != result.length) {
		// Trimming is needed whenever divs were folded or groups collapsed, so no null slots reach
		// callers.
		result = (RibbonItem[]) ArrayUtil.trimToSize(result, j);
	    }

	    items = result;
	}

	return items;
    }

    public void translate(Map<String,String> map) {
	RibbonItem[] its = getItems();
	for (RibbonItem i : its) {
	    i.translate(map);
	}
    }

    public void list(PrintWriter out) {
	out.print("ribbon ");
	out.print(name);
	out.print(" rows=");
	out.print(rows);

	if (helpId != null) {
	    out.print(" helpId=");
	    out.print(helpId);
	}

	out.println(':');

	RibbonItem[] its = getItems();
	final int indent = 4;
	for (RibbonItem i : its) {
	    i.list(indent, out);
	}
    }

    //--------------------------------------------------------------------
    // MergeList implementation
    //--------------------------------------------------------------------

    public MergeItem[] getMergeItems() {
	return items;
    }

    public String setMergeItems(MergeItem[] items) {
	this.items = (RibbonItem[]) items;
	return null;
    }

    //--------------------------------------------------------------------

    public Ribbon createRibbon(GUISpec gui, App app) {
	RibbonItem[] its = getItems();
	int last = its.length -1;
	// An empty ribbon yields null rather than an empty Ribbon component.
	if (last < 0) {
	    return null;
	}

	Ribbon rbon = new Ribbon();
	rbon.setBorder(RibbonBorder.INSTANCE);
	rbon.putClientProperty("RibbonFrame.maxSmallButtonsPerColumn", 
			       Integer.valueOf(rows));
	rbon.setFocusable(false);

	if (helpId != null) {
	    app.setHelpId(rbon, helpId);
	}

	for (int i = 0; i <= last; i++) {
	    RibbonItem item = its[i];

	    // Only RIBBON_ITEMS and DIV are handled, because getItems leaves no other type at the top
	    // level.
	    switch (item.type) {
	    case RIBBON_ITEMS:
		RibbonItemsSpec iy = (RibbonItemsSpec)
		    gui.ribbonItemsSet.get(item.name);

		if (iy == null) {
		    componentNotDefined("ribbonItems", item.name, gui);
		} else {
		    // A ribbonItems set whose count is zero or less is built only in last position;
		    // elsewhere it is reported and skipped.
		    if (iy.count <= 0 && i != last) {
			mustBeLastComponent("ribbonItems", item.name, 
					    "ribbon", gui);
		    } else {
			iy.createRibbonItems(rbon, gui, app);
		    }
		}
		break;

	    case DIV:
		RibbonFrame frame = createRibbonFrame((RibbonDiv) item, 
						      rows, gui, app);
		rbon.add(frame);
		break;
	    }
	}

	return rbon;
    }
    
    private RibbonFrame createRibbonFrame(RibbonDiv divY, int rows, 
					  GUISpec gui, App app) {
	RibbonFrame frame = new RibbonFrame();

	int gap = AWTUtil.px(1);
	frame.setHgap(gap);
	frame.setVgap(gap);

	// The frame must fit the taller of rows stacked items at size 16 or one item at the larger
	// size. Example: rows=3 takes max(computeMaxHeight(3,16), computeMaxHeight(1,32)); rows=1 uses
	// only the first term.
	int maxHeight = frame.computeMaxHeight(rows, 16);

	if (rows == 2) {
	    maxHeight = Math.max(maxHeight, frame.computeMaxHeight(1, 24));
	} else if (rows >= 3) {
	    maxHeight = Math.max(maxHeight, frame.computeMaxHeight(1, 32));
	}

	frame.setMaxHeight(maxHeight);

	if (divY.label != null) {
	    frame.setCaption(divY.label);
	}

	for (RibbonItem item : divY.items) {
	    switch (item.type) {
	    case SEPARATOR:
		RibbonSeparator sep = (RibbonSeparator) item;
		// A separator with line=false becomes a column break in a frame but a gap inside a span
		// group.
		if (sep.line) {
		    frame.addSeparator();
		} else {
		    frame.addColumnBreak();
		}
		break;

	    case ACTION:
		Button action = createSimpleButton(item.name, gui, app);
		if (action != null) {
		    configureItem(action);
		    frame.add(action);
		}
		break;

	    case TOOL:
		Component tool = createTool(item, gui, app);
		if (tool != null) {
		    configureItem(tool);
		    frame.add(tool);
		}
		break;

	    case SPACER:
		frame.addPlaceholder();
		break;

	    case BUTTON:
		RibbonButton btnY = (RibbonButton) item;
		JButton button = createButton(btnY, gui, app);
		if (button != null) {
		    configureItem(button);
		    frame.add(button);
		}
		break;

	    case SPAN:
		// A span becomes a sub-container of the frame, filled by populateGroup with the same item
		// rules.
		Container group = frame.addGroup();
		populateGroup((RibbonSpan) item, frame, group, gui, app);
		break; 
	    }
	}

	return frame;
    }

    private Component createTool(RibbonItem item, GUISpec gui, App app) {
	Component tool = null;

	// An unknown tool name is reported and yields null, which callers skip.
	ToolSpec toolY = (ToolSpec) gui.toolSet.get(item.name);

	if (toolY == null) {
	    componentNotDefined("tool", item.name, gui);
	} else {
	    tool = (Component) toolY.createTool(gui, app);
	}

	return tool;
    }

    private static void configureItem(Component item) {
	// Buttons also get the frame's button styling; other components are only made non-focusable,
	// through AWTUtil.
	if (item instanceof AbstractButton) {
	    AbstractButton b = (AbstractButton) item;
	    b.setFocusable(false);
	    RibbonFrame.configureButton(b);
	} else {
	    AWTUtil.setFocusable(item, false);
	}
    }

    private Button createSimpleButton(String name, GUISpec gui, App app) {
	Button rbBtn = null;

	ActionSpec actionY = (ActionSpec) gui.actionSet.get(name);
	if (actionY == null) {
	    componentNotDefined("action", name, gui);
	} else {
	    AppAction action = actionY.createAction(gui, app);
	    if (action != null) {
		rbBtn = new Button(action);
		// The button keeps the action's behavior but shows no text and has no mnemonic key.
		rbBtn.setText(null);
		rbBtn.setMnemonic(0);

		action.setDisabledIcons(rbBtn);
	    }
	}

	return rbBtn;
    }

    /**
     * A button whose icon follows the action's selected state. ribbonButtonIcon and
     * ribbonButtonDisabledIcon are set by createButton when a ribbon button supplies its own icon,
     * and then take precedence over the action's icons.
     */
    private static final class Button extends JButton {
	public Icon ribbonButtonIcon; // Regular icon.
	public Icon ribbonButtonDisabledIcon; // Disabled icon.

 	public Button(AppAction action) {	
 	    super(action);

	    action.addPropertyChangeListener(new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
 		    if ("SwingSelectedKey".equals(e.getPropertyName())) {
			boolean enabled = isEnabled();
			Icon icon = null;

			// When selected, a disabled button prefers its disabled-selected icon, then the
			// selected icon. Otherwise, or if neither exists, it falls back to the ribbon icon
			// pair when set, else its own disabled or regular icon.
			if ((Boolean) e.getNewValue()) {
			    if (! enabled) {
				icon = getDisabledSelectedIcon();
			    }
			    if (icon == null) {
				icon = getSelectedIcon();
			    }
			}

			if (icon == null) {
			    if (ribbonButtonIcon != null) {
				if (! enabled) {
				    icon = ribbonButtonDisabledIcon;
				}

				if (icon == null) {
				    icon = ribbonButtonIcon;
				}
			    } else {
				if (! enabled) {
				    icon = getDisabledIcon();
				}
				if (icon == null) {
				    icon = getIcon();
				}
			    }
			}

			// The icon is set only when it changes. Falling back to getIcon() leaves the current
			// icon in place.
			if (getIcon() != icon) {
			    setIcon(icon);
			}
		    }
		}
	    });
	}

	public String getToolTipText(MouseEvent ev) {
	   // The tooltip always comes from the action, whatever the mouse position.
	   return ((AppAction) getAction()).getToolTip();
	}	
    }    

    private JButton createButton(RibbonButton ribbonButton, 
				 GUISpec gui, App app) {
	JButton button = null;

	RibbonItem[] items = ribbonButton.items;

	// The identity test means only Boolean.TRUE makes a menu button. Null or FALSE takes the
	// single-action path.
	if (ribbonButton.isMenu == Boolean.TRUE) {
	    button = createMenuButton(ribbonButton, gui, app);
	} else if (items.length > 0 && items[0].type == RibbonItem.Type.ACTION) {
	    button = createSimpleButton(items[0].name, gui, app);
	    if (button != null) {
		if (ribbonButton.label != null) {
		    button.setText(ribbonButton.label);
		}
			
		if (ribbonButton.icon != null) {
		    IconResource icon = 
			createIcon(ribbonButton.icon, gui);
		    
		    if (icon != null) {
			button.setIcon(icon);
			// The same image serves as the disabled icon. It is also stored on the Button so
			// selection changes restore it instead of the action's icon.
			button.setDisabledIcon(icon);
					
			((Button) button).ribbonButtonIcon = icon;
			((Button) button).ribbonButtonDisabledIcon = icon;
		    }
		}
			
		if (ribbonButton.selectedIcon != null) {
		    IconResource selectedIcon = 
			createIcon(ribbonButton.selectedIcon, gui);
		    
		    if (selectedIcon != null) {	    
			button.setSelectedIcon(selectedIcon);
			button.setDisabledSelectedIcon(selectedIcon);
		    }
		}
	    }
	}

	return button;
    }

    private IconResource createIcon(URL url, GUISpec gui) {
	IconResource icon = null;

	if (url != null) {
	    icon = new IconResource(url);
	    // A failed image load is recorded as an error, but the IconResource is still returned and
	    // used.
	    if (icon.image == null) {
		gui.errorList.add(new GUISpec.Error(this, Msg.msg("badIcon", icon)));
	    }
	}

	return icon;
    }

    private JButton createMenuButton(RibbonButton ribbonButton, 
				     GUISpec gui, App app) {
	Icon smallIcon = createIcon(ribbonButton.icon, gui);
	// A menu button needs an icon or a label; with neither, no button is made.
	if (smallIcon == null && ribbonButton.label == null) {
	    return null;
	}

	if (smallIcon != null) {
	    smallIcon = new MenuIcon(smallIcon);
	}

	final JButton button = new JButton(ribbonButton.label, smallIcon);
	if (smallIcon != null) {
	    button.setDisabledIcon(smallIcon);
	}
	if (ribbonButton.toolTip != null) {
	    button.setToolTipText(ribbonButton.toolTip);
	}

	// The popup is built once, when the button is created, and each click shows that same menu
	// anchored on the button.
	final JPopupMenu menu = new JPopupMenu();
	populateMenu(menu, ribbonButton.items, gui, app);

	button.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		DialogUtil.showMenu(menu, button);
	    }
	});

	return button;
    }

    private void populateMenu(JPopupMenu menu, RibbonItem[] items, 
			      GUISpec gui, App app) {
	for (RibbonItem item : items) {
	    // Only separators and actions become menu entries; other item types are silently ignored.
	    switch (item.type) {
	    case SEPARATOR:
		menu.addSeparator();
		break;

	    case ACTION:
		ActionSpec actionY = (ActionSpec)
		    gui.actionSet.get(item.name);
		
		if (actionY == null) {
		    componentNotDefined("action", item.name, gui);
		} else {
		    AppAction action = actionY.createAction(gui, app);

		    if (action != null) {		    
			JMenuItem mi = new JMenuItem(action);
			// The tooltip is cleared. Entries whose action has no icon are marked non-iconic, and
			// those with one get the action's disabled icons.
			mi.setToolTipText(null);

			if (action.getIcon() == null) {
			    AppMenuItems.setNonIconic(mi);
			} else {
			    action.setDisabledIcons(mi);
			}

			menu.add(mi);
		    }
		}
	        break;
	    }
	}
    }

    private void populateGroup(RibbonSpan group, RibbonFrame frame, 
			       Container array, GUISpec gui, App app) {
	// Mirrors createRibbonFrame but adds into the group container. Spans are not handled, since
	// span items are never spans.
	for (RibbonItem item : group.items) {
	    switch (item.type) {
	    case SEPARATOR:
		RibbonSeparator sep = (RibbonSeparator) item;
		if (sep.line) {
		    frame.addSeparator(array);
		} else {
		    frame.addGap(array);
		}
		break;

	    case ACTION:
		Button action = createSimpleButton(item.name, gui, app);
		if (action != null) {
		    configureItem(action);
		    frame.add(array, action);
		}
		break;

	    case TOOL:
		Component tool = createTool(item, gui, app);
		if (tool != null) {
		    configureItem(tool);
		    frame.add(array, tool);
		}
		break;

	    case SPACER:
		frame.addPlaceholder(array);
		break;

	    case BUTTON:
		RibbonButton btnY = (RibbonButton) item;
		JButton button = createButton(btnY, gui, app);
		if (button != null) {
		    configureItem(button);
		    frame.add(array, button);
		}
		break;
	    }
	}
    }

    //--------------------------------------------------------------------

    private RibbonItem[] items;
    /**
     * Set by the first getItems call and never reset, so items assigned afterwards are returned
     * unnormalized.
     */
    private boolean itemsNormalized;
    /**
     * Null for a plain definition; non-null when the ribbon is to be merged into an earlier one of
     * the same name.
     */
    private MergeSpec mergeSpec;
}
