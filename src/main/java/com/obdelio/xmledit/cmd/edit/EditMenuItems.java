/*
 * Builds an editing menu with items for repeat, clipboard, delete, replace, insert, convert and
 * wrap; most of them carry the "[implicitElement]" parameter. The constructor can put undo and
 * redo items in front and add a blank item plus split and join at the end. prepareMenuSpec then
 * relabels undo, redo and repeat from the undo manager and the command history. Because it finds
 * these items by position, their order in the constructor must stay as it is.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xmledit.edit.CommandHistory;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.gadget.MenuItemSpec;
import com.obdelio.xmledit.gadget.MenuSpec;
import com.obdelio.xmledit.view.BindingSpec;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Menu of editing commands, optionally with undo/redo and split/join items.
 */
public class EditMenuItems extends CommandMenu {
	/**
	 * When true, undo and redo occupy indexes 0 and 1, which moves repeat to index 2.
	 */
	public final boolean hasUndoItems;
	public final boolean hasSplitItems;

	// ------------------------------------------------------------

	public EditMenuItems() {
		this(true, true);
	}

	public EditMenuItems(boolean hasUndoItems, boolean hasSplitItems) {
		super(new BindingSpec.Menu(
			null,
			new BindingSpec.MenuItem []{
				new BindingSpec.MenuItem(Msg.msg("EM.repeat"), "repeat", null),
				new BindingSpec.MenuItem(),
				new BindingSpec.MenuItem(
					Msg.msg("D.cut"), "cut", "[implicitElement]"),
				new BindingSpec.MenuItem(
					Msg.msg("EM.copy"), "copy", "[implicitElement]"),
				new BindingSpec.MenuItem(
					Msg.msg("P.before"), 
					"paste", "before[implicitElement]"),
				new BindingSpec.MenuItem(
					Msg.msg("P.to"), "paste", "toOrInto"),
				new BindingSpec.MenuItem(
					Msg.msg("P.after"), 
					"paste", "after[implicitElement]"),
				new BindingSpec.MenuItem(
					Msg.msg("D.delete"), "delete", "[implicitElement]"),
				new BindingSpec.MenuItem(),
				new BindingSpec.MenuItem(
					Msg.msg("R.replace") + "...", 
					"replace", "[implicitElement]"),
				new BindingSpec.MenuItem(
					Msg.msg("I.before") + "...", 
					"insert", "before[implicitElement]"),
				new BindingSpec.MenuItem(
					Msg.msg("I.into") + "...", "insert", "into"),
				new BindingSpec.MenuItem(
					Msg.msg("I.after") + "...", 
					"insert", "after[implicitElement]"),
				new BindingSpec.MenuItem(
					Msg.msg("C.convert") + "...", 
					"convert", "[implicitElement]"),
				new BindingSpec.MenuItem(
					Msg.msg("C.wrap") + "...", 
					"wrap", "[implicitElement]"),
			}
		));

		this.hasUndoItems = hasUndoItems;
		this.hasSplitItems = hasSplitItems;

		// The base list has 15 items, so with undo items the array grows to 17, with undo at 0,
		// redo at 1 and repeat at 2.
		if (hasUndoItems) {
			int n = menu.items.length;
			BindingSpec.MenuItem []items = new BindingSpec.MenuItem[2+n];
			items[0] = new BindingSpec.MenuItem(Msg.msg("EM.undo"), "undo", null);
			items[1] = new BindingSpec.MenuItem(Msg.msg("EM.redo"), "redo", null);
			System.arraycopy(menu.items, 0, items, 2, n);
			menu.items = items;
		}
		// This runs after the undo step, so it extends whichever array that step left; 17 items
		// become 20, with split at 18 and join at 19.
		if (hasSplitItems) {
			int n = menu.items.length;
			BindingSpec.MenuItem []items = new BindingSpec.MenuItem[n+3];
			System.arraycopy(menu.items, 0, items, 0, n);
			items[n] = new BindingSpec.MenuItem();
			items[n+1] = new BindingSpec.MenuItem(Msg.msg("S.split"), "split", null);
			items[n+2] = new BindingSpec.MenuItem(Msg.msg("J.join"), "join", null);
			menu.items = items;
		}
	}

	// ------------------------------------------------------------

	protected MenuSpec prepareMenuSpec(DocumentView view,
			String param, int x, int y) {
		// spec.items is read by index on the assumption that it follows the order of menu.items.
		MenuSpec spec = super.prepareMenuSpec(view, param, x, y);
		if (spec != null) {
			if (hasUndoItems) {
				UndoManager undoMgr = view.getUndoManager();
				if (undoMgr != null) {
					{
						String label = null;
						UndoManager.Action action =
							undoMgr.getTopUndoAction();
						// An action without its own description falls back to its default one;
						// with no action at all, the plain label is used.
						if (action != null) {
							label = action.getDescription();
							if (label == null)
								label = action.getDefaultDescription();
						}

						MenuItemSpec itemSpec = spec.items[0];
						if (label != null)
							itemSpec.label = Msg.msg("EM.undoAction", label);
						else
							itemSpec.label = Msg.msg("EM.undo");
					}
					{
						String label = null;
						UndoManager.Action action =
							undoMgr.getTopRedoAction();
						if (action != null) {
							label = action.getDescription();
							if (label == null)
								label = action.getDefaultDescription();
						}

						MenuItemSpec itemSpec = spec.items[1];
						if (label != null)
							itemSpec.label = Msg.msg("EM.redoAction", label);
						else
							itemSpec.label = Msg.msg("EM.redo");
					}
				}
			}
			{
				CommandHistory commandHist = view.getCommandHistory();
				if (commandHist != null) {
					String label = null;
					// This is the index of the most recent command; an empty history gives -1 and
					// leaves the plain "repeat" label.
					int commandNo = commandHist.getCommandCount() - 1;
					if (commandNo >= 0) {
						label = commandHist.getCommand(commandNo).getDescription();
					}

					// Repeat comes after undo and redo when they are present, and first otherwise.
					MenuItemSpec itemSpec = spec.items[hasUndoItems ? 2 : 0];
					if (label != null)
						itemSpec.label = Msg.msg("EM.repeatAction", label);
					else
						itemSpec.label = Msg.msg("EM.repeat");
				}
			}
		}
		return spec;
	}
}
