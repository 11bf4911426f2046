/*
 * Reuses the status bar parsing for toolBar elements, adds toolBarItems children, and stores specs
 * in the tool bar set. createToolBar turns each item into JToolBar content in document order, then
 * applies shared tool bar styling and the help id.
 */
package com.obdelio.xmleditapp.kit.gui;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.AppTool;

import java.awt.Component;
import java.util.Map;

import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import org.xml.sax.Attributes;

final class ToolBarSpec extends StatusBarSpec {
    public ToolBarSpec() {
	super("toolBar");
    }

    protected Map<String,GUIItemSpec> getStatusBarSet(GUISpec spec) {
	return spec.toolBarSet;
    }

    public void startElement(
	String localName, Attributes attributes, GUISpec spec) {

	// Handled before delegating because the parent does not know this element and would reject it.
	if ("toolBarItems".equals(localName)) {
	    String name = getNMTOKEN(attributes, "name", null);
	    if (name == null) {
		missingOrInvalidAttribute("name", spec);
	    } else {
		addItem(StatusBarSpec.ItemType.TOOL_BAR_ITEMS, name, 0);
	    }
	} else {
	    super.startElement(localName, attributes, spec);
	}
    }

    // ---

    public JToolBar createToolBar(boolean vertical, GUISpec spec) {
	JToolBar toolBar =
	    new JToolBar(vertical ? SwingConstants.VERTICAL : SwingConstants.HORIZONTAL);

	// n is the last index, used to check where a count-less toolBarItems stands.
	int n = items.length - 1;
	for (int i = 0; i <= n; ++i) {
	    Item item = items[i];

	    switch (item.type) {
	    case SEPARATOR:
		toolBar.addSeparator();
		break;
	    case ACTION:
		{
		    ActionSpec as =
			(ActionSpec)
			spec.actionSet.get(item.name);
		    if (as == null) {
			componentNotDefined("action", item.name, spec);
			break;
		    }

		    AppAction action = as.createAction(spec);
		    if (action != null) {
			toolBar.add(action);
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

		    // Item stretch is not used in tool bars.
		    AppTool tool = ts.createTool(spec);
		    if (tool != null) {
			Component component = (Component) tool;
			toolBar.add(component);
		    }
		}

		break;
	    case TOOL_BAR_ITEMS:
		{
		    // A toolBarItems without a count must appear last
		    // in a toolBar.

		    ToolBarItemsSpec tbis =
			(ToolBarItemsSpec)
			spec.toolBarItemsSet.get(item.name);
		    if (tbis == null) {
			componentNotDefined("toolBarItems", item.name, spec);
		    } else if (tbis.count <= 0 && i != n) {
			mustBeLastComponent("toolBarItems", item.name, "toolBar", spec);
		    } else {
			tbis.createToolBarItems(toolBar, spec);
		    }
		}

		break;
	    }
	}

	// Styling runs after all items are added.
	DialogUtil.configureToolBar(toolBar);

	if (helpId != null) {
	    spec.app.setHelpId(toolBar, helpId);	
	}

	return toolBar;
    }
}
