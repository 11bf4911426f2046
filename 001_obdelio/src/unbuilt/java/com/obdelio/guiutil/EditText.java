package com.obdelio.guiutil;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * An utility class to edit some plain text in a modal dialog box, just
 * like JOptionPane.showInputDialog often called with a JTextArea.
 *
 * @see JOptionPane
 */
public final class EditText  {
    /**
     * Here constructor is private because this class only provides
     * static methods and therefore cannot be instantiated.
     */
    private EditText() {}
    
    /**
     * Edits some text in a modal dialog box.
     * 
     * @param parent a component used to determine the frame  containing parent
     * of the dialog box.
     * 
     * @param title the dialog box title. May be null.
     * 
     * @param text some text to be edited.
     * 
     * @param proportional whether the text must be edited using a proportional
     * font (can lines be automatically wrapped on word boundaries) or using a
     * fixed font.
     * 
     * @param rows the number of rows of text to be displayed, or 0.
     * 
     * @param columns the number of columns of text to be displayed, or 0.
     * 
     * @return the updated text, or null if the user cancelled the operation.
     */
    public static String editText(Component parent, String title, 
                                  String text, boolean proportional,
                                  int rows, int columns) {
        // The title also serves as the message shown above the text, and a null icon selects the
        // shared default edit icon.
        return editText(parent, title, title, text, proportional,
                        rows, columns, null);
    }
    
    /**
     * Edits some text in a modal dialog box.
     * 
     * @param parent a component used to determine the frame  containing parent
     * of the dialog box.
     * 
     * @param title the dialog box title. May be null.
     * 
     * @param message a short description of the purpose of the dialog box.
     * May be null.
     * 
     * @param text some text to be edited.
     * 
     * @param proportional whether the text must be edited using a proportional
     * font (can lines be automatically wrapped on word boundaries) or using a
     * fixed font.
     * 
     * @param rows the number of rows of text to be displayed, or 0.
     * 
     * @param columns the number of columns of text to be displayed, or 0.     
     * 
     * @param icon an icon. May be null.
     * 
     * @return the updated text, or null if the user cancelled the operation.
     */
    public static String editText(Component parent, String title, 
                                  String message, String text, 
                                  boolean proportional, int rows, int columns, 
                                  Icon icon) {
        // A new dialog is built on every call, so nothing carries over from one edit to the next.
        DialogBox dialog = new DialogBox(parent, title, 
                                         message, proportional, rows, columns,
                                         icon);
        return dialog.editText(text);                                         
    }        

    
    /**
     * Loaded on first use by any dialog given no icon, then shared by all of them.
     */
    private static IconResource editIcon;
    
    /**
     * A modal dialog box to edit some text, just like JOptionPane often
     * called with a JTextArea.
     */
    public static final class DialogBox extends DialogBase {
        private Icon icon;
        private String message;
        private JTextArea textArea;
        
        private String result;
        
        public DialogBox(Component parent, String title,
                         String message, boolean proportional, 
                         int rows, int columns, Icon icon) {
            super(parent, title, true);
            initialize(parent, message, proportional, 
                       rows, columns, icon);
        }
        
        protected void initialize(Component parent,
                                  String message, boolean proportional, 
                                  int rows, int columns, Icon icon) {
            if (icon == null) {
                if (editIcon == null) {
                    editIcon = new IconResource(EditText.class, "edit.png");
                }
                
                icon = editIcon;
            }
            
            this.icon = icon;
            this.message = message;
            // Starts empty; editText(String) sets the real text. With rows or columns of 0, the
            // size along that axis comes from the text itself.
            this.textArea = new JTextArea("", rows, columns);

            {
                Font font = textArea.getFont();
                // Only the family changes; the look-and-feel's font size is kept.
                textArea.setFont(new Font(proportional ? 
                                          Font.SANS_SERIF : Font.MONOSPACED, 
                                          Font.PLAIN,
                                          font.getSize()));
            }
            
            // Lines always wrap. They break on word boundaries only with the proportional font,
            // and anywhere with the fixed one.
            textArea.setLineWrap(true);
            textArea.setWrapStyleWord(proportional);
            
            // Dialog option flags passed to DialogBase.
            super.initialize(parent, 26);
        }    
        
        protected Component createForm() {
            JPanel panel = new JPanel(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            
            gbc.anchor = GridBagConstraints.NORTH;
            gbc.gridx = 0;
            gbc.gridy = 0;
            // The icon spans both rows, beside the message and the text area.
            gbc.gridheight = 2;
            gbc.insets.top = 5;
            gbc.insets.left = 5;
            panel.add(new JLabel(icon), DialogUtil.px(gbc));

            gbc.gridx++;
            gbc.gridheight = 1;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.insets.right = 5;
            MultiLineJLabel label = new MultiLineJLabel(message);
            panel.add(label, DialogUtil.px(gbc));            

            gbc.gridy++;
            gbc.fill = GridBagConstraints.BOTH;
            // Only the text area takes extra space when the dialog is resized.
            gbc.weightx = 1.0d;
            gbc.weighty = 1.0d;
            gbc.insets.top = 2;
            gbc.insets.bottom = 5;
            JScrollPane sp = new JScrollPane(textArea);
            panel.add(sp, DialogUtil.px(gbc));
            
            return panel;
        }                        
        
        public void ok() {
            // Read before dispose so the edited text outlives the dialog.
            result = textArea.getText();
            
            setVisible(false);
            dispose();            
        }

        public void cancel() {
            result = null;
            
            setVisible(false);
            dispose();            
        }
        
        public String editText(String text) {
            // Null text is edited as an empty string.
            if (text == null) {
                text = "";
            }
            
            textArea.setText(text);            
            // Puts the caret, and thus the view, at the start of a long text rather than at its
            // end.
            textArea.setCaretPosition(0);

            getRootPane().setDefaultButton(dialogButtons[0]);
            // Packed after the text is set, so the preferred size accounts for it.
            pack();
            setLocationRelativeTo(dialogAnchor);                        
            textArea.requestFocus();
            
            // Cleared so that only an ok during this showing yields text, even when the same
            // dialog is shown again.
            result = null;
            // The dialog is modal, so this blocks until it is hidden. result then holds what ok or
            // cancel left there.
            setVisible(true);
            
            return result;
        }
    }        
}
