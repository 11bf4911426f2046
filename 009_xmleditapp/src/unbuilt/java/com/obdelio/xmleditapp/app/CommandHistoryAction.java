/*
 * Shows the active document's command history, kept in its "COMMAND_HISTORY" property, as a list
 * with the newest command first. Each entry is marked enabled when its command can be prepared on
 * the current view. The renderer greys out disabled entries, and choosing an enabled one runs its
 * command again with the stored parameter.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.awtutil.ImageResource;
import com.obdelio.xmledit.dialog.DialogUtil;
import com.obdelio.xmledit.dialog.SelectItemDialog;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.edit.CommandEntry;
import com.obdelio.xmledit.edit.CommandHistory;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;

public class CommandHistoryAction extends AppAction {
	private static ImageIcon commandHistoryIcon = new ImageIcon(
		ImageResource.get(App.class, "commandHistory.gif"));

	public CommandHistoryAction(App app) {
		super(app);
	}

	public void doIt() {
		DocumentView docView = app.getActiveDocumentView();
		if (docView == null)
			return;

		CommandEntry commandEntry = selectCommand(docView);
		if (commandEntry == null)
			return;

		Command command = commandEntry.getCommand();
		String parameter = commandEntry.getParameter();

		if (command.prepareCommand(docView, parameter, -1, -1))
			command.executeCommand(docView, parameter, -1, -1);
	}

	public void updateEnabled() {
		setEnabled(app.getActiveDocumentView() != null);
	}

	private CommandEntry selectCommand(DocumentView docView) {
		Item[] items;

		Document doc = docView.getDocument();
		CommandHistory commandHistory =
			(CommandHistory) doc.getProperty("COMMAND_HISTORY");

		if (commandHistory != null) {
			items = new Item[commandHistory.getCommandCount()];

			// Most recent command first.
			int k = 0;
			// With three entries, i runs 2, 1, 0 while k fills slots 0, 1, 2, so the last recorded
			// command is listed first.
			for (int i = items.length - 1; i >= 0; --i) {
				CommandEntry entry = commandHistory.getCommand(i);
				Command cmd = entry.getCommand();
				// This check only sets the display state; doIt prepares the chosen command again
				// before executing it.
				boolean enabled = cmd.prepareCommand(
					docView, entry.getParameter(), -1, -1);

				items[k++] = new Item(entry, enabled);
			}
		} else {
			items = new Item[0];
		}

		String title = DialogUtil.buttonLabel(Msg.msg("commandHistory"));
		// A label ending in three dots loses them so that it reads as a dialog title.
		if (title.endsWith("..."))
			title = title.substring(0, title.length()-3);

		SelectItemDialog dlg = new SelectItemDialog(
			app.getFrame(), title, 10, 80,
			commandHistoryIcon);
		dlg.getList().setCellRenderer(new Renderer());

		Item item = (Item) dlg.selectItem(items);

		// Cancelling and picking a disabled entry both return null, which makes doIt do nothing.
		return (item != null && item.enabled) ? item.commandEntry : null;
	}

	private static final class Renderer extends DefaultListCellRenderer {
		public Component getListCellRendererComponent(
			JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus)
		{
			super.getListCellRendererComponent(
				list, value, index, isSelected, cellHasFocus);

			if (value instanceof Item) {
				Item item = (Item) value;
				// The text comes from Item.toString, which delegates to the entry, so the enabled
				// flag is the only difference in rendering.
				setEnabled(item.enabled);
			}

			return this;
		}
	}

	private static final class Item {
		public CommandEntry commandEntry;
		public boolean enabled;

		public Item(CommandEntry commandEntry, boolean enabled) {
			this.commandEntry = commandEntry;
			this.enabled = enabled;
		}

		public String toString() {
			return commandEntry.toString();
		}
	}
}
