/*
 * Lets the user pick a command from the active document's command history and run it again.
 * selectCommand reads the CommandHistory stored as a document property and wraps each entry in an
 * Item that records whether its command can be prepared right now. It shows those items in a
 * Dialog, and doIt then prepares and executes the chosen entry on the same DocumentView. Renderer
 * draws a function-key badge beside the first nine runnable items, and the dialog maps F1 through
 * F9 to those same items. ok() refuses entries that could not be prepared.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.IconResource;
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
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.SwingConstants;

public final class CommandHistoryAction extends AppAction {
    /**
     * Pairs a history entry with its position among runnable entries: 0 for the first entry whose
     * command prepared, 1 for the next, and -1 for one that did not prepare. That position is both
     * the badge the Renderer draws and the value the F-key selection matches.
     */
    private static final class Item {
        public CommandEntry commandEntry;
        public int enabled; // >= 0 when enabled.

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
         * Shared by every Renderer and built once, on the first paint, from the font of the first
         * list painted. noIcon is a blank of the same size as a badge, so text lines up whether or
         * not an item has one.
         */
        private static Icon noIcon;
        private static Icon[] functionKeyIcons;
        static {
            functionKeyIcons = new Icon[9];
        }

        public Renderer() {
            setIconTextGap(AWTUtil.px(2));
            setHorizontalTextPosition(SwingConstants.RIGHT);
        }

        public Component getListCellRendererComponent(
                JList list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index,
                    isSelected, cellHasFocus);

            if (noIcon == null) {
                Font font = list.getFont();
                // Badges use a bold monospaced font two points smaller than the list font, so F1
                // through F9 take equal width.
                Font font2 = new Font("Monospaced", Font.BOLD, font.getSize() - 2);
                Color fg = Color.white;
                Color bg = Color.blue.darker();

                for (int i = 0; i < functionKeyIcons.length; ++i) {
                    TextIcon icon = new TextIcon("F" + Integer.toString(1 + i),
                            font2, fg, bg, list);
                    icon.setPadding(AWTUtil.px(1), list);
                    functionKeyIcons[i] = icon;
                }

                noIcon = new PlaceholderIcon(functionKeyIcons[0].getIconWidth(),
                        functionKeyIcons[0].getIconHeight());
            }

            if (value instanceof Item) {
                Item item = (Item) value;

                // Runnable items at positions 0 to 8 get the F1 to F9 badge, and runnable items
                // past the ninth get the blank. Non-runnable items are drawn disabled with the
                // blank.
                if (item.enabled >= 0) {
                    setEnabled(true);

                    if (item.enabled < functionKeyIcons.length) {
                        Icon icon = functionKeyIcons[item.enabled];
                        setIcon(icon);
                        setDisabledIcon(icon);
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
        private static IconResource commandHistoryIcon;

        public Dialog(Component owner, String title) {
            super(owner, title, 10, 80);
            singleClick = true;
        }

        // Override ------------------------------------------------------------

        protected void initialize(
                Component owner,
                int listRows,
                int listColumns) {
            super.initialize(owner, listRows, listColumns);

            list.setCellRenderer(new Renderer());

            JPanel pane = (JPanel) getContentPane();

            // Binds F1 through F9 to the action commands select0 through select8, with this dialog
            // as the listener. F1 therefore maps to the item at position 0, the first runnable
            // entry.
            for (int i = 0; i < 9; ++i) {
                pane.registerKeyboardAction(this, "select" + Integer.toString(i),
                        KeyStroke.getKeyStroke(
                        KeyEvent.VK_F1 + i, 0),
                        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            }
        }

        // Protected -----------------------------------------------------------

        protected Icon getIcon() {
            if (commandHistoryIcon == null) {
                commandHistoryIcon = new IconResource(CommandHistoryAction.class,
                        "commandHistory.png");
            }

            return commandHistoryIcon;
        }

        /**
         * Overridden for detecting disabled items.
         */
        public void ok() {
            // An empty list, no selection, or a non-runnable item returns without setting result
            // or hiding the dialog, so the dialog stays open.
            if (list.getModel().getSize() == 0) {
                return;
            }

            Item item = (Item) list.getSelectedValue();
            if (item == null || item.enabled < 0) {
                return;
            }

            result = item;
            setVisible(false);
            dispose();
        }

        public void select0() {
            select(0);
        }

        public void select1() {
            select(1);
        }

        public void select2() {
            select(2);
        }

        public void select3() {
            select(3);
        }

        public void select4() {
            select(4);
        }

        public void select5() {
            select(5);
        }

        public void select6() {
            select(6);
        }

        public void select7() {
            select(7);
        }

        public void select8() {
            select(8);
        }

        public void select9() {
            select(9);
        }

        private void select(int i) {
            if (i < 0) {
                return;
            }

            Item item = null;

            // Finds the item whose position equals i; positions count runnable items only, so this
            // is the i-th runnable row. With rows at positions 0, -1 and 1, select(1) picks the
            // third row. If nothing matches, the key press is ignored.
            ListModel model = list.getModel();
            for (int k = 0, kn = model.getSize(); k < kn; ++k) {
                Item item2 = (Item) model.getElementAt(k);
                if (item2.enabled == i) {
                    item = item2;
                    break;
                }
            }

            if (item == null) {
                return;
            }

            result = item;
            setVisible(false);
            dispose();
        }
    }

    public CommandHistoryAction() {
    }

    // Override --------------------------------------------------------------

    public void doIt() {
        // Does nothing when no document view is active or when the dialog closes without a choice.
        DocumentView docView = app.checkActiveDocumentView();
        if (docView == null) {
            return;
        }

        CommandEntry commandEntry = selectCommand(docView);
        if (commandEntry == null) {
            return;
        }

        Command command = commandEntry.getCommand();
        String commandParameter = commandEntry.getParameter();

        // The chosen entry is prepared again just before it runs, and execute is called only when
        // that prepare returns true; the -1 coordinates pass no position.
        if (command.prepareCommand(docView, commandParameter, -1, -1)) {
            command.executeCommand(docView, commandParameter, -1, -1);
        }
    }

    public void updateEnabled() {
        setEnabled(app.checkActiveDocumentView() != null);
    }

    private CommandEntry selectCommand(DocumentView docView) {
        Item[] items;

        // A document without a history property gives an empty list in the dialog.
        CommandHistory history = (CommandHistory) docView.getDocument().
                getProperty(Constants.COMMAND_HISTORY_PROPERTY);

        if (history == null) {
            items = new Item[0];
        } else {
            items = new Item[history.getCommandCount()];
            // Walks the history from its last index down to 0, so the highest index appears at the
            // top. k counts only entries that prepare: with four entries where index 2 fails, the
            // rows are index 3 at position 0, index 2 at -1, index 1 at 1 and index 0 at 2.
            for (int i = 0, ii = items.length - 1, k = 0; ii >= 0; --ii, ++i) {
                CommandEntry commandEntry = history.getCommand(ii);
                Command command = commandEntry.getCommand();
                String commandParameter = commandEntry.getParameter();

                // prepareCommand is called on every entry here only to decide whether its row is
                // runnable.
                boolean prepared = command.prepareCommand(docView, commandParameter, -1, -1);
                items[i] = new Item(commandEntry, prepared ? k++ : -1);
            }
        }

        String title = getDialogTitle();

        Dialog dlg = new Dialog(app.getHostComponent(), title);

        // chooseItem gives null when the dialog closes without a choice; ok() and select() set
        // result to the chosen Item.
        Item item = (Item) dlg.chooseItem(items);

        return item != null ? item.commandEntry : null;
    }
}
