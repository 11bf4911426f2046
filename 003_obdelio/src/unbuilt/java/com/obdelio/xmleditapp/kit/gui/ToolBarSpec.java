package com.obdelio.xmleditapp.kit.gui;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.ArrayUtil;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.AppTool;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import org.xml.sax.Attributes;

// See ToolBarItemsSpec (and its createToolBarItems), too.

final class ToolBarSpec extends StatusBarSpec {

    /**
     * Parsed like a status bar, plus toolBarItems children, and registered in toolBarSet.
     */
    public ToolBarSpec() {
	super("toolBar");
    }

    @Override protected Map<String, GUIItemSpec> getStatusBarSet(GUISpec guiSpec) {
	return guiSpec.toolBarSet;
    }

    /*
      <toolBarItems name="NMTOKEN"/>
    */
    @Override public void startElement(String localName, 
				       Attributes attrs, GUISpec guiSpec) {
	// Handled before delegating, because StatusBarSpec would report toolBarItems as an unknown
	// child.
	if ("toolBarItems".equals(localName)) {
	    String name2 = getNMTOKEN(attrs, "name", null);
	    if (name2 == null) {
		missingOrInvalidAttribute("name", guiSpec);
	    } else {
		items = (Item[] ) 
		    ArrayUtil.append(items, new Item(ItemType.TOOL_BAR_ITEMS, 
						     name2, 0.0));
	    }
	} else {
	    super.startElement(localName, attrs, guiSpec);
	}
    }

    /**
     * How does this differ from StatusBarSpec#createStatusBar?

     <ul>
     <li>The toolBarItems item.

     <li>Creation of a standard tool bar (= <code>JToolBar</code>).

     <li>Creation of a tool bar button (= <code>JButton</code>) when, and
     only when, an <code>AppAction</code> is provided by a
     <code>&lt;action&gt;</code>.

     <li>No support for <code>stretch=""</code>.

     <li>No automatic creation of a stretchable filler.
     </ul>
    */
    public JToolBar createToolBar(boolean vertical, GUISpec guiSpec) {
	// Last is -1 for an empty bar, which yields null.
	int last = items.length - 1;
	if (last < 0) {
	    return null;
	}

	JToolBar bar = new JToolBar(vertical ? 
				    SwingConstants.VERTICAL : 
				    SwingConstants.HORIZONTAL);

	for (int i = 0; i <= last; ++i) {
	    Item item = items[i];

	    switch (item.type) {
	    case SEPARATOR:
		{
		    bar.addSeparator();
		}
		break;
	    case ACTION:
		{
		    ActionSpec actionSpec = 
			(ActionSpec) guiSpec.actionSet.get(item.name);
		    if (actionSpec == null) {
			componentNotDefined("action", item.name, guiSpec);
			break;
		    }

		    AppAction action = actionSpec.createAction(guiSpec);
		    if (action == null) {
			break;
		    }

		    bar.add(new ToolBarButton(action));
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

		    bar.add((Component) tool);
		}
		break;
	    case TOOL_BAR_ITEMS:
		{			
		    ToolBarItemsSpec toolBarItemsSpec = 
			(ToolBarItemsSpec) guiSpec.toolBarItemsSet.get(item.name);
		    if (toolBarItemsSpec == null) {
			componentNotDefined("toolBarItems", item.name, guiSpec);
			break;
		    }

		    // Without a positive count, toolBarItems must be last.
		    if (toolBarItemsSpec.count > 0 || i == last) {
			toolBarItemsSpec.createToolBarItems(bar, guiSpec);
		    } else {
			// The toolBarItems are then not added. With 3 items, such a toolBarItems is accepted
			// only at index 2.
			mustBeLastComponent("toolBarItems", item.name,
					    "toolBar", guiSpec);
		    }
		}
		break;
			
	    default:
		break;
	    }	    
	}

	// Applied after all children are added, so it covers every component.
	DialogUtil.configureToolBar(bar);

	// MUST BE FINAL STEP.

	if (helpId != null) {
	    guiSpec.app.setHelpId(bar, helpId);
	}

	return bar;
    }

    /**
     * Tool bar button whose tooltip is read from its AppAction each time one is shown. Its action
     * must be an AppAction.
     */
    private static final class ToolBarButton extends JButton {
	public ToolBarButton(AppAction action) {
	    super(action);
	}

	@Override public String getToolTipText(MouseEvent evt) {
	    // The tooltip always comes from the action.
	    AppAction action = (AppAction) getAction();
	    return action.getToolTip();
	}
    }
}
