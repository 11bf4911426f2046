/*
 * Lets the user rerun an entry from the active document's command history. selectCommand prepares
 * each recorded command against the current view to learn which can run, numbers the runnable
 * ones, and shows them in a Dialog. There the Renderer marks the first nine runnable entries with
 * F1 to F9 badges, and F1 to F9 pick an entry directly. doIt then prepares the chosen command
 * again and executes it with its stored parameter.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.ItemChooserDialog;
import com.obdelio.guiutil.PlaceholderIcon;
import com.obdelio.guiutil.TextIcon;
import com.obdelio.xmledit.edit.CommandEntry;
import com.obdelio.xmledit.edit.CommandHistory;
import com.obdelio.xmledit.edit.Constants;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.AppAction;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.KeyEvent;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.SwingConstants;

/**
 * Class CommandHistoryAction lets the user repeat any of the commands
 * executed recently via menu item commands or keyboard shortcuts.
 *
 */
public class CommandHistoryAction extends AppAction {

    private static final class Item {
	public CommandEntry commandEntry;
	/**
	 * -1 when prepareCommand failed for this entry; otherwise its position among the runnable
	 * entries, counting from 0, which picks both its function-key badge and the key that selects
	 * it.
	 */
	public int enabled;

	public Item(CommandEntry commandEntry, int enabled) {
	    this.commandEntry = commandEntry;
	    this.enabled = enabled;
	}

	public String toString() {
	    return commandEntry.toString();
	}
    }

    private static final class Renderer extends DefaultListCellRenderer {
	/**
	 * Shared by all renderers and built once, from the font of the first list rendered; a null
	 * noIcon means they are not built yet.
	 */
	private static Icon noIcon;
	private static Icon functionKeyIcons[] = new Icon[9];

	public Renderer() {
	    setIconTextGap(2);
	    setHorizontalTextPosition(SwingConstants.RIGHT);
	}

	public Component	
	    getListCellRendererComponent(JList list, Object value, int index, 
					 boolean isSelected, boolean cellHasFocus) {
	    super.getListCellRendererComponent(list, value, index, isSelected, 
					       cellHasFocus);

	    if (noIcon == null) {
		Font f = list.getFont();
		// Badge text is two points smaller than the list font but at least 10, so a 12-point list
		// gives 10-point badges.
		Font keyFont = 
		    new Font(Font.MONOSPACED, Font.BOLD, Math.max(10, f.getSize()-2));
		Color bg = Color.blue.darker();

		for (int i = 0; i < functionKeyIcons.length; ++i) {
		    TextIcon ti = 
			new TextIcon("F" + Integer.toString(1+i), keyFont,
				     Color.white, bg, list);
		    ti.setPadding(1, list);
		
		    functionKeyIcons[i] = ti;
		}

		Icon templateIcon = functionKeyIcons[0];
		// A blank icon the size of the F1 badge keeps the text of unbadged rows aligned with
		// badged ones.
		noIcon = 
		    new PlaceholderIcon(templateIcon.getIconWidth(),
					templateIcon.getIconHeight());
	    }

	    if (value instanceof Item) {
		Item item = (Item) value;
		if (item.enabled >= 0) {
		    setEnabled(true);

		    // Runnable entries from the tenth on get the blank icon; they can be clicked but have
		    // no function key.
		    if (item.enabled < functionKeyIcons.length) {
			Icon keyIcon = functionKeyIcons[item.enabled];
			setIcon(keyIcon);
			setDisabledIcon(keyIcon);
		    } else {
			setIcon(noIcon);
			setDisabledIcon(noIcon);
		    }
		} else {
		    setEnabled(false);
		    setIcon(noIcon);
		    setDisabledIcon(noIcon);
		}
	    }

	    return this;
	}
    }

    public static final class Dialog extends ItemChooserDialog {
	private static ImageIcon commandHistoryIcon;

	public Dialog(Component parent, String title) {
	    super(parent, title, 10, 80); // rows=10, columns=80
	    singleClick = true;
	}
	 
	protected void 
	    initialize(Component parent, int maxRows, int maxColumns) {
	    super.initialize(parent, maxRows, maxColumns);
	    list.setCellRenderer(new Renderer());

	    JPanel contentPane = (JPanel) getContentPane();
	    // F1 to F9 map to select0 to select8 while any part of the dialog has focus.
	    for (int i = 0; i < 9; ++i) {
		contentPane.registerKeyboardAction(this, "select"+Integer.toString(i),
						   KeyStroke.getKeyStroke(KeyEvent.VK_F1+i, 0),
						   JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	    }
	}

	protected Icon getIcon() {
	    if (commandHistoryIcon == null) {
		commandHistoryIcon = 
		    new ImageIcon(CommandHistoryAction.class.getResource("commandHistory.png"));
	    }
	    return commandHistoryIcon;
	}

	public void ok() {
	    if (list.getModel().getSize() == 0) {
		return;
	    }

	    Item item = (Item) list.getSelectedValue();
	    // Only runnable entries are accepted; an empty list, no selection or a greyed entry leaves
	    // the dialog open.
	    if (item == null || item.enabled < 0) {
		return;
	    }

	    result = item;
	    setVisible(false);
	    dispose();
	}

	// Invoked through the "selectN" action commands registered for the
	// function keys: chooses the Nth enabled item.

	public void select0() { select(0); }
	public void select1() { select(1); }
	public void select2() { select(2); }
	public void select3() { select(3); }
	public void select4() { select(4); }
	public void select5() { select(5); }
	public void select6() { select(6); }
	public void select7() { select(7); }
	public void select8() { select(8); }
	public void select9() { select(9); }

	private void select(int nth) {
	    if (nth < 0) {
		return;
	    }

	    Item found = null;

	    ListModel model = list.getModel();
	    // Matches the entry's runnable number, not its row, so greyed rows never match; with no
	    // match the dialog stays open.
	    for (int i = 0, n = model.getSize(); i < n; ++i) {
		Item item = (Item) model.getElementAt(i);
		if (item.enabled == nth) {
		    found = item;
		    break;
		}
	    }

	    if (found == null) {
		return;
	    } else {
		result = found;
		setVisible(false);
		dispose();
	    }
	}
    }

    //

    public void doIt() {
	DocumentView view = app.getActiveDocumentView();
	if (view == null) {
	    return;
	} 

	CommandEntry selected = selectCommand(view);
	if (selected == null) {
	    return;
	}

	Command command = selected.getCommand();
	String param = selected.getParameter();

	// Prepared again with this entry's parameter right before executing, because the prepare done
	// while listing ran for every entry in turn; if it now fails, nothing runs.
	if (command.prepareCommand(view, param, -1, -1)) {
	    command.executeCommand(view, param, -1, -1);
	}
    }

    public void updateEnabled() {
	setEnabled(app.getActiveDocumentView() != null);
    }

    /**
     * Show a dialog listing the commands that can be repeated.
     *
     * @param view not <code>null</code>.
     */
    private CommandEntry selectCommand(DocumentView view) {
	CommandHistory commandHistory = 
	    (CommandHistory) view.getDocument().getProperty(Constants.COMMAND_HISTORY_PROPERTY);

	Item items[];
	if (commandHistory == null) {
	    items = new Item[0];
	} else {
	    items = new Item[commandHistory.getCommandCount()];
	    int i = 0;
	    int nopt = 0;

	    // Walks the history from its last index to its first, so the entry at the highest index is
	    // shown first. For example, if preparing gives true, false, true in that order, the
	    // numbers are 0, -1 and 1, and F1 and F2 pick the first and third rows.
	    for (int j = items.length-1; j >= 0; --j) {
		CommandEntry entry = commandHistory.getCommand(j);

		boolean enabled = 
		    entry.getCommand().prepareCommand(view, entry.getParameter(), -1, -1);

		items[i++] = 
		    new Item(entry, enabled ? nopt++ : -1);
	    }
	}

	String title = getDialogTitle();
	Dialog dialog = 
	    new Dialog(app.getDialogParent(), title);
	Item item = (Item) dialog.chooseItem(items);

	return (item != null) ? item.commandEntry : null;
    }
}
