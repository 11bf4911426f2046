/*
 * Parses a status bar element ("statusBar" by default; subclasses can change the element name and
 * registry) into an ordered list of separator, action and tool items. It registers the bar by name
 * or merges it into an earlier bar of the same name, and later builds a Swing panel from it. Items
 * are laid out left to right in one GridBagLayout row. Tools with a positive stretch share the
 * extra width in proportion to it; otherwise a trailing filler takes it. Actions and tools are
 * looked up by name in spec.actionSet and spec.toolSet only when the panel is created.
 */
package com.obdelio.xmleditapp.xkit.gui;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.ArrayUtil;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.AppTool;

import java.awt.Color;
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

class StatusBarSpec extends GUIItemSpec
	implements MergeList
{
	/**
	 * Status bar item type.
	 */
	public enum ItemType
	{
		/** Status bar item type. */
		SEPARATOR,

		/** Status bar item type. */
		ACTION,

		/** Status bar item type. */
		TOOL,

		/** Status bar item type. */
		TOOL_BAR_ITEMS;

		/**
		 * Returns type name.
		 */
		public String toString()
		{
			// The returned strings are what list() prints for each item type.
			switch (this) {
			case SEPARATOR:
				return "separator";
			case ACTION:
				return "action";
			case TOOL:
				return "tool";
			case TOOL_BAR_ITEMS:
				return "toolBarItems";
			}

			// Needed because Java does not treat a switch over enum constants as covering every
			// case; none of the current constants reach it.
			return "???";
		}
	}

	/**
	 * An item from a status bar.
	 */
	public static final class Item implements MergeItem
	{
		/** Item type. */
		public final ItemType type;

		/** Item name. */
		public final String name;

		/** 
		 * Stretch factor (<code>type == ItemType.TOOL</code> only).
		 * 0 means that the tool should not be stretched horizontally.
		 */
		public final double stretch;

		/**
		 * Creates a new spec for a status bar item.
		 */
		public Item(ItemType type, String name, double stretch)
		{
			// Separators and actions are created with a stretch of 0; separators also have a null
			// name.
			this.type = type;
			this.name = name;
			this.stretch = stretch;
		}
		
		/**
		 * Used by {@link MergeList}.
		 */
		public String getMergeItemName()
		{
			return name;
		}
	}

	public String name;
	public String helpId; // May be null.
		 // The UI identifier is associated with the whole status
		 // bar.

	public Item[] items;

	// Local name of the XML element controlling the creation of this
	// object; "statusBar" by default.
	protected String elementLocalName;

	/**
	 * Non-null only when the root attributes or an insert element supplied one; it decides between
	 * merge and replace in endElement.
	 */
	private MergeSpec mergeSpec;

	/** Creates a new "statusBar" specification. */
	public StatusBarSpec()
	{
		this("statusBar");
	}

	/**
	 * Creates a new status bar specification.
	 *
	 * @param elementLocalName local name of the XML element controlling
	 * the creation of this object.
	 */
	protected StatusBarSpec(String elementLocalName)
	{
		// For other status bars.
		this.elementLocalName = elementLocalName;
	}

	/**
	 * Returns the map where the status bar specifications of this kind
	 * are registered.
	 */
	protected Map<String,GUIItemSpec> getStatusBarSet(GUISpec spec)
	{
		// Subclasses override this so bars built from another element name are kept in their own
		// map.
		return spec.statusBarSet;
	}

	public void startElement(String localName, Attributes atts,
		GUISpec spec)
	{
		boolean rootElement = elementLocalName.equals(localName);

		if (rootElement) {
			if (systemId == null) {
				recordLocation(spec);

				name = getNMTOKEN(atts, "name", null);
				if (name == null) // Required.
					missingOrInvalidAttribute("name", spec);

				helpId = getNMTOKEN(atts, "helpId", null);

				mergeSpec = MergeSpec.fromAttributes(atts);

				items = new Item[0];
			} else
				unknownChildElement(localName, spec);
		} else if ("insert".equals(localName)) {
			// An insert element replaces any attribute-derived merge spec with one built from the
			// number of items read so far, e.g. 3 after a separator and two actions.
			mergeSpec = new MergeSpec(items.length);
		} else if ("separator".equals(localName)) {
			items = ArrayUtil.append(items,
				new Item(ItemType.SEPARATOR, null, 0));
		} else if ("action".equals(localName)) {
			String actionName = getNMTOKEN(atts, "name", null);
			// An action or tool without a name is reported and not added, so later items keep
			// their relative order.
			if (actionName == null) // Required.
				missingOrInvalidAttribute("name", spec);
			else
				items = ArrayUtil.append(items,
					new Item(ItemType.ACTION, actionName, 0));
		} else if ("tool".equals(localName)) {
			String toolName = getNMTOKEN(atts, "name", null);
			if (toolName == null) // Required.
				missingOrInvalidAttribute("name", spec);
			else {
				// A result of 0 means the tool keeps its preferred width.
				double stretch = getDouble(atts, "stretch", 0, 1E3, 0);

				items = ArrayUtil.append(items,
					new Item(ItemType.TOOL, toolName, stretch));
			}
		} else
			unknownChildElement(localName, spec);
	}

	public void endElement(String localName, char[] text, int n,
		GUISpec spec)
	{
		boolean rootElement = elementLocalName.equals(localName);
		if (rootElement) {
			// Popping first returns control to the enclosing loader before the bar is registered.
			spec.popLoader();

			if (name == null) // Required.
				invalidElement(elementLocalName, spec);
			else {
				Map statusBarSet = getStatusBarSet(spec);

				StatusBarSpec oldStatusBar = (StatusBarSpec) statusBarSet.
					get(name);
				// Without a merge spec, a redefinition replaces the earlier bar under the same
				// name.
				if (oldStatusBar != null && mergeSpec != null) 
					oldStatusBar.merge(this, spec);
				else
					statusBarSet.put(name, this);
			}
		}
	}

	private void merge(StatusBarSpec newStatusBar, GUISpec spec)
	{
		// If the check fails, the new bar is dropped: it is neither merged nor registered.
		if (!newStatusBar.mergeSpec.checkIfDefined())
			return;

		// A help id on the new bar overrides the old one; an absent help id leaves the old one in
		// place.
		if (newStatusBar.helpId != null)
			helpId = newStatusBar.helpId;

		newStatusBar.mergeSpec.merge(
			false, this, newStatusBar.items, spec.errorList, newStatusBar);
	}

	// ---------------------------------------------------------------------
	// MergeList interface
	// ---------------------------------------------------------------------

	public MergeItem[] getMergeItems()
	{
		return items;
	}

	public void setMergeItems(MergeItem[] mergeItems)
	{
		// The array must be an Item[] at runtime or the cast throws ClassCastException.
		items = (Item[]) mergeItems;
	}

	// ---------------------------------------------------------------------
	// List
	// ---------------------------------------------------------------------

	public void list(PrintWriter out)
	{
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

			// Stretch is printed only for stretched tools, since 0 is the default.
			if (item.stretch > 0) {
				out.print(" stretch=");
				out.print(item.stretch);
			}

			out.println();
		} // for
	}

	// ---------------------------------------------------------------------
	// App
	// ---------------------------------------------------------------------

	/**
	 * Creates the status bar corresponding to this specification.
	 * Returns <code>null</code> if this specification has no items.
	 */
	public JPanel createStatusBar(boolean vertical, GUISpec spec, App app)
	{
		int nitems = items.length;

		// An empty bar, including one emptied by a merge, yields no panel, so callers must handle
		// null.
		if (nitems == 0)
			return null;

		JPanel statusBar = new JPanel(new GridBagLayout());
		statusBar.setFocusable(false);
		GridBagConstraints gbc = new GridBagConstraints();
		// Every cell gets a 1-pixel inset. The constraints object is reused for every add, so any
		// field changed for one item must be reset for the next.
		gbc.insets.top = 1;
		gbc.insets.bottom = 1;
		gbc.insets.left = 1;
		gbc.insets.right = 1;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx = 0;
		// gridy stays 0, so all items form a single row. gridx grows only when a component is
		// really added, so skipped items leave no gap.
		gbc.gridy = 0;

		boolean haveStretch = false;

		for (Item item : items) {
			switch (item.type) {
			case SEPARATOR: 
				{
					JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
					gbc.fill = GridBagConstraints.VERTICAL;
					gbc.weightx = 0;
					// Separators get 3-pixel top and bottom insets so they look shorter than the
					// buttons; the values are set back to 1 right after the add.
					gbc.insets.top = 3;
					gbc.insets.bottom = 3;
					statusBar.add(separator, DialogUtil.px(gbc));
					++gbc.gridx;

					gbc.insets.top = 1;
					gbc.insets.bottom = 1;
				}
				break;

			case ACTION:
				{
					ActionSpec actionSpec = (ActionSpec) 
						spec.actionSet.get(item.name);
					// An unknown action is reported and skipped; an action whose creation returns
					// null is skipped without a report.
					if (actionSpec == null) {
						componentNotDefined("action", item.name, spec);
						break;
					}
					AppAction action = 
						actionSpec.createAction(spec, app);
					if (action == null) 
						break;

					JButton button = new JButton(action);
					configureStatusButton(button);
					// Ensure that the button gets a "disabled" icon.
					action.setDisabledIcons(button);

					gbc.fill = GridBagConstraints.NONE;
					gbc.weightx = 0;
					statusBar.add(button, DialogUtil.px(gbc));
					++gbc.gridx;
				}
				break;
	
			case TOOL:
				{
					ToolSpec toolSpec = (ToolSpec)
						spec.toolSet.get(item.name);
					if (toolSpec == null) {
						componentNotDefined("tool", item.name, spec);
						break;
					}
					AppTool tool = 
						toolSpec.createTool(spec, app);
					if (tool == null)
						break;

					// Every tool placed here must also be a Component, or this cast throws
					// ClassCastException.
					Component component = (Component) tool;

					if (tool instanceof AbstractButton) {
						configureStatusButton((AbstractButton) tool);
					} else {
						component.setFocusable(false);
					}

					// GridBagLayout splits extra width in proportion to weightx. Example: two
					// tools with stretch 1 and 3 receive a quarter and three quarters of the spare
					// space.
					if (item.stretch > 0) {
						gbc.fill = GridBagConstraints.HORIZONTAL;
						gbc.weightx = item.stretch;
						haveStretch = true;
					} else {
						gbc.fill = GridBagConstraints.NONE;
						gbc.weightx = 0;
					}
					statusBar.add(component, DialogUtil.px(gbc));
					++gbc.gridx;
				}
				break;
			} // switch
		} // for

		// With every weightx at 0, GridBagLayout would center the row. The filler takes weight 1
		// in the next column, so the WEST-anchored items stay on the left.
		if (!haveStretch) {
			// Filler absorbs the extra horizontal space.
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1;

			Dimension min = DialogUtil.pxDimension(1, 1);
			Dimension pref = min;
			Dimension max = DialogUtil.pxDimension(
				Integer.MAX_VALUE, Integer.MAX_VALUE);
			statusBar.add(new Box.Filler(min, pref, max),
				DialogUtil.px(gbc));
		}

		// The help id is attached to the whole panel, not to each item.
		if (helpId != null)
			app.setHelpId(statusBar, helpId);

		return statusBar;
	}

	private void configureStatusButton(final AbstractButton button)
	{
		button.setFocusable(false);

		button.setMargin(DialogUtil.INSETS0);
		// Buttons with an icon show only the icon, so their text and mnemonic are removed.
		if (button.getIcon() != null) {
			button.setText(null);
			button.setMnemonic(0);
		}

		// Both borders take the same total space. The filled one is a 1-pixel line plus 1,2,1,2
		// padding, which matches the empty 2,3,2,3, so swapping them on hover does not change the
		// button's size.
		final Border EMPTY_BORDER = DialogUtil.pxEmptyBorder(2, 3, 2, 3);

		// The line color is taken once, from the background the button has at configuration time.
		Color color = button.getBackground().darker();
		final CompoundBorder FILLED_BORDER = BorderFactory.createCompoundBorder(
			DialogUtil.pxLineBorder(color, 1),
			DialogUtil.pxEmptyBorder(1, 2, 1, 2));

		button.setBorder(EMPTY_BORDER);

		// The button content area and border are only shown on mouse hover.
		button.setContentAreaFilled(false);
		button.addMouseListener(new MouseAdapter()
			{
				public void mouseEntered(MouseEvent e)
				{
					button.setBorder((Border) FILLED_BORDER);
					button.setContentAreaFilled(true);
				}

				public void mouseExited(MouseEvent e)
				{
					button.setBorder(EMPTY_BORDER);
					button.setContentAreaFilled(false);
				}
			});
	}
}
