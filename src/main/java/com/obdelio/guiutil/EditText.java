package com.obdelio.guiutil;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Provides a single class method named {@link #editText} which pops up
 * a dialog box for editing a long, multi-line text field.
 * 
 */
public final class EditText {
    // ---------------------------------------------------------------------
    // class DialogBox
    // ---------------------------------------------------------------------

    /**
     * The editText dialog box.
     * 
     */
    public static final class DialogBox extends DialogBase {
        private Icon icon;
        private String message;
        private JTextArea textArea;
        private String result;

        public DialogBox(Dialog parent, String title, String message, boolean proportional, int rows, int columns,
                Icon icon) {
            super(parent, title, true);
            initialize(parent, message, proportional, rows, columns, icon);
        }

        public DialogBox(Component anchor, String title, String message, boolean proportional, int rows, int columns,
                Icon icon) {
            super(anchor, title, true);
            initialize(anchor, message, proportional, rows, columns, icon);
        }

        protected void initialize(Component anchor, String message, boolean proportional, int rows, int columns,
                Icon icon) {
            // The default icon is loaded lazily and shared between all instances through a static
            // field.
            if (icon == null) {
                if (editIcon == null) {
                    editIcon = new ImageIcon(EditText.class.getResource("edit.png"));
                }
                icon = editIcon;
            }
            this.icon = icon;

            this.message = message;

            textArea = new JTextArea("", rows, columns);

            Font font = textArea.getFont();
            String family = proportional ? "SansSerif" : "Monospaced";
            // The font is two points smaller than the text area's default but never below 12.
            textArea.setFont(new Font(family, Font.PLAIN, Math.max(12, font.getSize() - 2)));

            textArea.setLineWrap(true);
            // Monospaced text wraps at any character, while proportional text wraps at word
            // boundaries.
            textArea.setWrapStyleWord(proportional);

            // Dialog base flags.
            super.initialize(anchor, 26);
        }

        @Override
        protected Component createForm() {
            JPanel m = new JPanel(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();

            c.anchor = GridBagConstraints.NORTH;
            c.gridx = 0;
            c.gridy = 0;
            // The icon spans both rows, so the message and the text area stack to its right.
            c.gridheight = 2;
            c.insets.top = 5;
            c.insets.left = 5;
            m.add(new JLabel(icon), c);

            ++c.gridx;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.WEST;
            c.insets.right = 5;
            m.add(new MultiLineJLabel(message), c);

            ++c.gridy;
            c.fill = GridBagConstraints.BOTH;
            // Only the scroll pane gets weight, so it takes up all extra space when the dialog is
            // resized.
            c.weightx = 1.0;
            c.weighty = 1.0;
            c.insets.top = 2;
            c.insets.bottom = 5;
            m.add(new JScrollPane(textArea), c);

            return m;
        }

        @Override
        public void ok() {
            result = textArea.getText();
            setVisible(false);
            dispose();
        }

        @Override
        public void cancel() {
            result = null;
            setVisible(false);
            dispose();
        }

        // ---------------------------------------------------------------------

        public String editText(String text) {
            if (text == null) {
                text = "";
            }

            textArea.setText(text);
            textArea.setCaretPosition(0);

            // The first dialog button becomes the default, which lets Enter trigger it.
            getRootPane().setDefaultButton(dialogButtons[0]);

            pack();

            setLocationRelativeTo(dialogAnchor);
            textArea.requestFocus();

            // The dialog is modal, so setVisible blocks until ok() or cancel() sets the result and
            // hides the dialog.
            result = null;
            setVisible(true);

            return result;
        }
    }

    // ---------------------------------------------------------------------
    // main API
    // ---------------------------------------------------------------------

    private EditText() {
    }

    /**
     * Pops up a dialog box for editing a long, multi-line text field.
     * 
     * @param parent
     *            The parent AWT container used to locate appropriate
     *            {@link Frame} or {@link Dialog}.
     * @param title
     *            Title of the editText dialog box.
     * @param text
     *            Initial text to edit.
     * @param proportional
     *            Whether text is proportionally spaced or not.
     * @param rows
     *            Preferred number of rows.
     * @param columns
     *            Preferred number of columns.
     * @return The edited text if the user clicked on "OK" or {@code null} if
     *         the user canceled the dialog box.
     * @see #editText(Component, String, String, String, boolean, int, int,
     *      Icon)
     */
    public static String editText(Component parent, String title, String text, boolean proportional, int rows,
            int columns) {
        return editText(parent, title, title, text, proportional, rows, columns, null);
    }

    /**
     * Pops up a dialog box for editing a long, multi-line text field.
     * 
     * @param parent
     *            The parent AWT container used to locate appropriate
     *            {@link Frame} or {@link Dialog}.
     * @param title
     *            Title of the editText dialog box.
     * @param message
     *            Message asking the user for editing text.
     * @param text
     *            Initial text to edit.
     * @param proportional
     *            Whether text is proportionally spaced or not.
     * @param rows
     *            Preferred number of rows.
     * @param columns
     *            Preferred number of columns.
     * @param icon
     *            An optional icon to display. If {@code null}, a default,
     *            generic icon is used.
     * @return The edited text if the user clicked on "OK" or {@code null} if
     *         the user canceled the dialog box.
     */
    public static String editText(Component parent, String title, String message, String text, boolean proportional,
            int rows, int columns, Icon icon) {
        DialogBox dlg;

        Window owner = AWTUtil.getDialogOwner(parent);
        // A Dialog owner is passed as the parent so the editor stays above it; otherwise the
        // component serves as the anchor.
        if (owner instanceof Dialog) {
            dlg = new DialogBox((Dialog) owner, title, message, proportional, rows, columns, icon);
        } else {
            dlg = new DialogBox(parent, title, message, proportional, rows, columns, icon);
        }

        return dlg.editText(text);
    }

    // ---------------------------------------------------------------------

    private static ImageIcon editIcon;
}
