/*
 * A tool bar whose trailing items follow the active document's Configuration. initToolBar records
 * how many items the base class added, and activeEditorChanged removes everything after that index
 * when the configuration changes. It then rebuilds from the configuration's "toolBar" ToolBarInfo
 * for specName, as tools, command buttons, popup-menu buttons or separators. The installed actions
 * and tools are kept in arrays so editingContextChanged can refresh them, and so the next change
 * knows something is installed. When the base class adds no items, a grip-like Placeholder holds
 * index 0 whenever no config buttons are shown.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.PlaceholderIcon;
import com.obdelio.xmledit.gadget.BindingBase;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmleditapp.config.BindingInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.ToolBarInfo;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.AppToolBarItems;
import com.obdelio.xmleditapp.kit.EditAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.part.toolbar.GroupedButtonBorder;
import com.obdelio.xmleditapp.kit.part.toolbar.ToolBarTool;
import com.obdelio.xmleditapp.kit.part.toolbar.ToolPosition;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * A tool bar which changes according to the active document's
 * {@link com.obdelio.xmleditapp.kit.OpenedDocument#getConfiguration Configuration}.
 */
public class ConfigSpecificToolBarItems extends AppToolBarItems
{
	/**
	 * Index in {@link #toolBar} of the first config-specific button.
	 */
	protected int firstConfigSpecificButton;
	
	/**
	 * Configuration whose buttons are shown, compared by identity; null when none is installed.
	 */
	protected Configuration installedConfig;
	
	/**
	 * Actions installed by the last installConfigSpecificButtons()
	 * call.
	 */
	protected AppAction[] configSpecificActions;
	
	/**
	 * Tools installed by the last installConfigSpecificButtons()
	 * call.
	 */
	protected ToolBarTool[] configSpecificTools;
	
	/**
	 * Passed to ToolBarInfo.getButtonSpecs to pick which button set to install; it takes effect at
	 * the next configuration change.
	 */
	protected String specName;

	@Override
	public void initToolBar(JToolBar toolBar)
	{
		super.initToolBar(toolBar);
		
		// Items added by the base class come before this index and are never removed.
		firstConfigSpecificButton = toolBar.getComponentCount(); 
		if (firstConfigSpecificButton == 0)
			toolBar.add(new ConfigSpecificToolBarItems.Placeholder(
				toolBar.getOrientation() == JToolBar.VERTICAL));
	}
	
	public void setSpecificationName(String specName)
	{
		this.specName = specName;
	}
	
	public String getSpecificationName()
	{
		return specName;
	}

	@Override
	public void activeEditorChanged()
	{
		// Three cases: with no document, everything installed is removed. A different
		// configuration is removed and then installed if non-null. The same configuration changes
		// nothing.
		OpenedDocument opened = app.getActiveOpenedDocument();
		Configuration config;
		
		if (opened == null)
		{
			if (installedConfig != null)
			{
				// Null actions means the last install added nothing (no ToolBarInfo, no specs or
				// an empty list), so there is nothing to remove and the placeholder is still
				// there.
				if (configSpecificActions != null)
					// Remove the currently installed config-specific buttons.

					uninstallConfigSpecificButtons();
				
				installedConfig = null;
			}
		}
		else
		{
			config = opened.getConfiguration();
			if (config != installedConfig)
			{
				if (installedConfig != null)
				{
					if (configSpecificActions != null)
						// Remove the currently installed config-specific buttons.

						uninstallConfigSpecificButtons();
					
					installedConfig = null;
				}
				
				if (config != null)
				{
					installedConfig = config;
					
					// Add the buttons specified by the new configuration.
					installConfigSpecificButtons(config);
				}
			}
		}
		
		// Refreshes enablement of whatever is installed now; revalidate and repaint are needed
		// because components may have been added or removed.
		editingContextChanged();
		
		toolBar.revalidate();
		toolBar.repaint();
	}

	protected void uninstallConfigSpecificButtons()
	{
		// Removes from the end back to the boundary so the remaining indices do not shift; this
		// also removes the separator that install added after the base items.
		for (int i=toolBar.getComponentCount()-1; i >= firstConfigSpecificButton; --i)
			toolBar.remove(i);
		
		configSpecificActions = null;
		configSpecificTools = null;
		
		// With no base items, the placeholder is put back so the tool bar is never left empty.
		if (firstConfigSpecificButton == 0)
			toolBar.add(new ConfigSpecificToolBarItems.Placeholder(
				toolBar.getOrientation() == JToolBar.VERTICAL));
	}
	
	protected void installConfigSpecificButtons(Configuration config)
	{
		// A configuration without a "toolBar" entry or specs leaves the tool bar and arrays
		// untouched.
		ToolBarInfo info = (ToolBarInfo) config.get("toolBar");
		if (info == null)
			return;
		
		ToolBarInfo.ButtonSpec[] buttons = info.getButtonSpecs(specName);
		if (buttons == null)
			return;
		
		installConfigSpecificButtons(buttons, config);
	}
	
	protected void installConfigSpecificButtons(ToolBarInfo.ButtonSpec[] buttons,
		Configuration config)
	{
		if (buttons.length == 0)
			return;
		
		// Without base items, index 0 is the placeholder and gets replaced; otherwise a separator
		// divides base items from config items.
		if (firstConfigSpecificButton == 0)
			toolBar.remove(0);
		else
			toolBar.addSeparator();
		
		String confId = ConfigSpecificMenuItems.configId(config);
		
		ArrayList<AppAction> actionVector = new ArrayList<AppAction>();
		ArrayList<ToolBarTool> toolVector = new ArrayList<ToolBarTool>();
		
		// One-element array used as a mutable counter, shared with initTool and createAction
		// through actionId so every action and tool gets its own number.
		int[] actionCounter = new int[1];
		
		int length = buttons.length;
		for (int i=0; i < length; ++i)
		{
			ToolBarInfo.ButtonSpec button = buttons[i];
		
			// Each spec is taken as a tool if it has one, else a command, else a menu, else a
			// separator.
			if (button.tool != null)
			{
				ToolBarTool tool = initTool(button, config,
					toolPosition(buttons, length, button, i), confId, actionCounter);
				if (tool != null)
				{
					toolVector.add(tool);
					
					Component comp = (Component) tool;
					
					toolBar.add(comp);
					// Buttons get standard tool-bar button styling; other components are only made
					// non-focusable.
					if (comp instanceof AbstractButton)
						DialogUtil.configureToolBarButton((AbstractButton) comp);
					else
						comp.setFocusable(false);
				}
			}
			else if (button.commandName != null)
			{
				AppAction action = createAction(button, confId, config, actionCounter);
				actionVector.add(action);
				
				JButton butt = toolBar.add(action);
				
				ToolPosition pos = toolPosition(buttons, length, button, i);
				if (pos != null)
					butt.setBorder(new GroupedButtonBorder(pos));
				
				DialogUtil.configureToolBarButton(butt);
				
				// For icon HiDPI.
				action.setDisabledIcons(butt);
			}
			else if (button.menu != null)
			{
				// The menu button runs no action itself; a mouse listener opens the popup.
				JButton bt = new JButton(button.icon);
				// For icon HiDPI.
				IconResource.setDisabledIcon(bt, button.icon);
				
				if (button.toolTip != null)
					bt.setToolTipText(button.toolTip);
				
				ToolPosition pos = toolPosition(buttons, length, button, i);
				if (pos != null)
					bt.setBorder(new GroupedButtonBorder(pos));
				
				DialogUtil.configureToolBarButton(bt);
				
				toolBar.add(bt);
				
				ToolBarInfo.MenuItemSpec[] menu = button.menu;
				int menulen = menu.length;
				
				final AppAction[] menuActions = new AppAction[menulen];
				
				final JPopupMenu popup = new JPopupMenu();
				for (int j=0; j < menulen; ++j)
				{
					ToolBarInfo.MenuItemSpec item = menu[j];
					
					// A menu entry without a command becomes a separator and leaves a null slot in
					// menuActions.
					if (item.commandName == null)
					{
						menuActions[j] = null;
						popup.addSeparator();
					}
					else
					{
						AppAction action = createAction(item, confId, actionCounter);
						menuActions[j] = action;
						JMenuItem mi = popup.add(action);
						// For icon HiDPI.
						action.setDisabledIcons(mi);
					}
				}
				
				bt.addMouseListener(new MouseAdapter()
					{
						public void mousePressed(MouseEvent evt)
						{
							// Menu actions are not in configSpecificActions, so
							// editingContextChanged never reaches them; their enablement is
							// refreshed on each press instead.
							for (AppAction action : menuActions)
								if (action != null)
									action.updateEnabled();
							
							// Shows the popup directly below the button.
							popup.show(bt, 0, bt.getHeight());
						}
					});
			}
			else
				toolBar.addSeparator();
		}
		
		// Only top-level command actions and tools are recorded; uninstall nulls both arrays
		// again.
		configSpecificActions = new AppAction[actionVector.size()];
		actionVector.toArray(configSpecificActions);
		
		configSpecificTools = new ToolBarTool[toolVector.size()];
		toolVector.toArray(configSpecificTools);
	}
	
	/**
	 * Border position inside a run of adjacent grouped specs; ungrouped specs get null. Example:
	 * group flags false, true, true, true, false give START, MIDDLE, END at indexes 1 to 3, and a
	 * lone grouped spec gets OTHER.
	 */
	protected final static ToolPosition toolPosition(
		ToolBarInfo.ButtonSpec[] buttons, int length, ToolBarInfo.ButtonSpec button,
		int index)
	{
		if (!button.group)
			return null;
		
		boolean isFirst;
		if (index == 0)
			isFirst = true;
		else
		{
			ToolBarInfo.ButtonSpec b = buttons[index-1];
			isFirst = !b.group;
		}
		
		boolean isLast;
		if (index + 1 == length)
			isLast = true;
		else
		{
			ToolBarInfo.ButtonSpec b = buttons[index+1];
			isLast = !b.group;
		}
		
		ToolPosition pos;
		if (isFirst)
		{
			if (isLast)
				pos = ToolPosition.OTHER;
			else
				pos = ToolPosition.START;
		}
		else
		{
			if (isLast)
				pos = ToolPosition.END;
			else	
				pos = ToolPosition.MIDDLE;
		}
		
		return pos;
	}
	
	protected ToolBarTool initTool(ToolBarInfo.ButtonSpec button,
		Configuration config, ToolPosition pos, String confId, int[] actionCounter)
	{
		Object obj = button.tool;
		// The tool must also be a Component because it is added to the tool bar directly.
		if (!(obj instanceof ToolBarTool && obj instanceof Component))
			// Silently ignored.
			return null;
		
		ToolBarTool original = (ToolBarTool) obj;
		// Each install adds a fresh copy bound to this app, never the object held by the
		// configuration.
		ToolBarTool copy = original.copyTool();
		
		copy.initApp(app, actionId(confId, actionCounter));
		
		copy.initTool(button, config, pos);
		
		return copy;
	}
	
	protected String actionId(String confId, int[] actionCounter)
	{
		// Builds "id.confId.n" and post-increments the counter. Example: id "bar", confId "c" and
		// counter 0 give "bar.c.0", leaving the counter at 1.
		StringBuilder buf = new StringBuilder(id);
		buf.append('.');
		buf.append(confId);
		buf.append('.');
		buf.append(Integer.toString(actionCounter[0]++));
		
		return buf.toString();
	}
	
	protected AppAction createAction(ToolBarInfo.ButtonSpec button, String confId,
		Configuration config, int[] actionCounter)
	{
		AppAction action = new EditAction(button.commandName,
			button.commandParameter, true);
		
		// If the Command wrapped in action is itself an AppAction, use a copy
		// of it, with its own icon if it has one.
		AppAction copy;
		Icon icon;
		
		// When the named command is itself an AppAction, a copy of it replaces the EditAction
		// wrapper. Both branches consume exactly one counter value.
		Command cmd = ((EditAction) action).getCommand();
		if (cmd instanceof AppAction)
		{
			copy = ConfigSpecificMenuItems.copyAction((AppAction) cmd);
			copy.initApp(app, actionId(confId, actionCounter));
			action = copy;
			
			icon = copy.getIcon();
			if (icon == null)
				icon = button.icon;
		}
		else
		{
			action.initApp(app, actionId(confId, actionCounter));
			icon = button.icon;
		}
		
		// Stored even when null, which happens when neither the action nor the spec has an icon.
		action.putValue(AppAction.SMALL_ICON, icon);
		
		if (button.toolTip != null)
		{
			String tip = button.toolTip;
			BindingInfo binding;
			BindingBase key;
			
			key = null;
			
			// The configuration's binding wins over the app-wide one, and only key bindings are
			// appended. Example: tip "Bold" whose key trigger prints "ctrl B" becomes "Bold [ctrl
			// B]".
			binding = (BindingInfo) config.get("binding");
			if (binding != null)
				key = binding.getBindingSpec(button.commandName,
					button.commandParameter);
			
			if (key == null)
				key = app.getBinding(button.commandName,
					button.commandParameter);
			
			if (key != null && key.isKeyBinding())
			{
				StringBuilder buf = new StringBuilder(tip);
				buf.append(" [");
				buf.append(key.triggerToString());
				buf.append(']');
				
				tip = buf.toString();
			}
			
			action.putValue(AppAction.SHORT_DESCRIPTION, tip);
		}
		
		return action;
	}
	
	protected AppAction createAction(ToolBarInfo.MenuItemSpec mi, String confId,
		int[] actionCounter)
	{
		AppAction action = new EditAction(mi.commandName,
			mi.commandParameter, true);
		
		// If the Command wrapped in action is itself an AppAction, use it
		// and optionally set its icon/label to the MenuItemSpec's.
		AppAction copy;
		Icon icon;
		
		Command cmd = ((EditAction) action).getCommand();
		if (cmd instanceof AppAction)
		{
			// Unlike the button version, the command's AppAction is used itself rather than
			// copied, and it gets an id (using up a counter value) only if no app is set on it
			// yet.
			copy = (AppAction) cmd;
			if (copy.getApp() == null)
				copy.initApp(app, actionId(confId, actionCounter));
			action = copy;
			
			icon = copy.getIcon();
			if (icon == null)
				icon = mi.icon;
		}
		else
		{
			action.initApp(app, actionId(confId, actionCounter));
			icon = mi.icon;
		}
		
		// The label always overrides NAME, but the icon is set only when non-null so an existing
		// one is kept.
		action.putValue(AppAction.NAME, mi.label);
		if (icon != null)
			action.putValue(AppAction.SMALL_ICON, icon);
		
		return action;
	}
	
	@Override
	public void editingContextChanged()
	{
		// Both arrays are null until a non-empty install succeeds.
		if (configSpecificActions != null)
		{
			for (AppAction act : configSpecificActions)
				act.updateEnabled();
		}
		
		if (configSpecificTools != null)
		{
			for (ToolBarTool tool : configSpecificTools)
				tool.editingContextChanged();
		}
	}
	
	@Override
	public boolean isEditingContextSensitive()
	{
		// True, so the host sends editingContextChanged calls that refresh the config actions and
		// tools.
		return true;
	}
	
	// ------------------------------------------------------------------------
	// Inner classes
	// ------------------------------------------------------------------------
	
	protected final static class Placeholder extends Component
	{
		/**
		 * Sizes are static and shared by all instances; preferredSize is measured once and then
		 * reused.
		 */
		private boolean vertical;
		private static Dimension preferredSize;
		private static int MARGIN;
		private static int GAP;
		private static int MAJOR_SIZE;
		private static int MINOR_SIZE;
		
		public Placeholder(boolean vertical)
		{
			this.vertical = vertical;
			
			// MARGIN still 0 means the statics are not yet set; the sizes are scaled by
			// AWTUtil.px.
			if (MARGIN == 0)
			{
				MARGIN = AWTUtil.px(1);
				GAP = AWTUtil.px(1);
				MAJOR_SIZE = AWTUtil.px(5);
				MINOR_SIZE = AWTUtil.px(3);
			}
		}
		
		public boolean isFocusable()
		{
			return false;
		}
		
		public Dimension getMinimumSize()
		{
			return getPreferredSize();
		}
		
		public Dimension getPreferredSize()
		{
			if (preferredSize == null)
			{
				// Measures a throwaway tool-bar button carrying the small placeholder icon, so the
				// placeholder matches a real button's thickness.
				JButton b = new JToolBar().add(new AbstractAction(null,
					PlaceholderIcon.getSmallInstance())
					{
						public void actionPerformed(ActionEvent evt)
						{}
					});
				DialogUtil.configureToolBarButton(b);
				
				preferredSize = b.getPreferredSize();
				if (vertical)
				{
					// Example: if px maps 1, 5 and 3 to themselves, a vertical bar gets width
					// max(button width, 2+15+2=19) and height 2+9+2=13; a horizontal one gets
					// width 13.
					preferredSize.width = Math.max(
						preferredSize.width,
						2*MARGIN + 3*MAJOR_SIZE + 2*GAP);
					preferredSize.height = 2*MARGIN + 3*MINOR_SIZE + 2*GAP;
				}
				else
				{
					preferredSize.width = 2*MARGIN + 3*MINOR_SIZE + 2*GAP;
					preferredSize.height = Math.max(
						preferredSize.height,
						2*MARGIN + 3*MAJOR_SIZE + 2*GAP);
				}
			}
			
			return preferredSize;
		}
		
		/**
		 * Draws three raised rectangles spaced by GAP along the bar's direction and centered
		 * across it.
		 */
		public void paint(Graphics g)
		{
			int w = getWidth();
			int h = getHeight();
			
			g.setColor(getBackground());
			
			if (vertical)
			{
				int x = (w-MAJOR_SIZE)/2;
				int y = MARGIN;
				for (int i=0; i<3; ++i)
				{
					g.fill3DRect(x, y, MAJOR_SIZE, MINOR_SIZE, true);
					y += MINOR_SIZE + GAP;
				}
			}
			else
			{
				int x = MARGIN;
				int y = (h-MAJOR_SIZE)/2;
				for (int i=0; i<3; ++i)
				{
					g.fill3DRect(x, y, MINOR_SIZE, MAJOR_SIZE, true);
					x += MINOR_SIZE + GAP;
				}
			}
		}
	}
}
