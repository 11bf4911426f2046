/*
 * Modal-style dialog for entering or changing one name/value parameter, with a browse button that
 * can put a chosen file or URL into the value. editParameter fills the fields, shows the dialog
 * and returns what ok stored, or null after cancel. The browse button's save, directory, absolute
 * and URL modes are kept in static fields, so choices made in one dialog carry over to the next
 * dialog of this class.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.BrowseButton;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.FileUtil;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.net.URL;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class ConversionParameterEditor extends DialogBase
{
    private JTextField nameField;
    private JTextArea valueArea;
    private BrowseButton browseButton;
    private URL baseURL;

    // --

    // { name, value }
    private String[] result;

    /**
     * Shared by all instances: editParameter applies them before showing and reads them back
     * afterwards.
     */
    private static boolean saveMode      = false;
    private static boolean directoryMode = false;
    private static boolean absoluteMode  = true;
    private static boolean urlMode       = true;

    public ConversionParameterEditor(Dialog owner)
    {
        super(owner, "", 27);
    }

    public ConversionParameterEditor(Component owner)
    {
        super(owner, "", 27);
    }

    protected Component createForm()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets.top = 5;
        gbc.insets.left = 5;
        gbc.insets.right = 5;

        // First line.

        String text = Msg.msg("CPE.parameterNameHeader") + ':';
        JLabel label = new JLabel(DialogUtil.buttonLabel(text));
        DialogUtil.setDisplayedMnemonic(label, text);

        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 0;
        gbc.gridy = 0;
        panel.add(label, gbc);

        nameField = new JTextField(20);
        nameField.addActionListener(this);
        // Pressing Enter in the name field sends the "ok" command to this dialog, the same as the
        // OK button.
        nameField.setActionCommand("ok");
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.insets.top = 1;
        panel.add(nameField, gbc);
        label.setLabelFor(nameField);

        // Second line.

        text = Msg.msg("CPE.parameterValueHeader") + ':';
        label = new JLabel(DialogUtil.buttonLabel(text));
        DialogUtil.setDisplayedMnemonic(label, text);

        gbc.gridy = 2;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        gbc.anchor = GridBagConstraints.SOUTHWEST;
        gbc.insets.right = 0;
        gbc.insets.top = 5;
        panel.add(label, gbc);

        browseButton = new BrowseButton();
        browseButton.setActionCommand("browse");
        browseButton.addActionListener(this);
        gbc.gridx = 1;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets.right = 5;
        panel.add(browseButton, gbc);

        // Third line.

        valueArea = new JTextArea(5, 40);

        Font f = valueArea.getFont();
        // Monospaced, two points below the default but never below 12: a default of 13 gives 12, a
        // default of 16 gives 14.
        f = new Font(Font.MONOSPACED, Font.PLAIN, Math.max(12, f.getSize()-2));
        valueArea.setFont(f);

        label.setLabelFor(valueArea);

        JScrollPane scroll = new JScrollPane(valueArea);
        gbc.gridx = 0;
        gbc.gridy = 3;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        // The value area is the only cell with vertical weight, so it takes all extra height when
        // the dialog grows.
        gbc.weighty = 1.0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets.top = 1;
        gbc.insets.bottom = 5;
        panel.add(scroll, gbc);

        FontMetrics metrics = valueArea.getFontMetrics(f);
        // Sizes the scroll pane for 40 columns by 5 rows with 2 pixels of slack per unit; a
        // 7-pixel 'x' and 15-pixel lines give 360 by 85.
        Dimension size = new Dimension(40*(metrics.charWidth('x')+2),
                                       5*(metrics.getHeight()+2));
        scroll.setMinimumSize(size);
        scroll.setPreferredSize(size);

        return panel;
    }

    public void browse()
    {
        // Created lazily from a relative file, so selections are resolved against the current
        // directory.
        if (baseURL == null) {
            baseURL = FileUtil.fileToURL(new File("any"));
        }

        String file = browseButton.getSelection(this, baseURL);
        if (file != null) {
            // A selection replaces the whole value; cancelling the chooser leaves the value
            // unchanged.
            valueArea.setText(file);
        }
    }

    public void ok()
    {
        // A blank or whitespace-only name marks the field as bad and keeps the dialog open; the
        // value may be empty.
        String name = nameField.getText().trim(); // *not* optional
        if (name.length() == 0) {
            DialogUtil.badField(nameField);
            return;
        }

        String value = valueArea.getText().trim();

        result = new String[] { name, value };

        setVisible(false);
        dispose();
    }

    public void cancel()
    {
        result = null;

        setVisible(false);
        dispose();
    }

    public String[] editParameter(String title, boolean focusInNameField,
                                  String name, String value)
    {
        setTitle(title);

        browseButton.setSaveMode(saveMode, false); 
        browseButton.setDirectoryMode(directoryMode, false); 
        browseButton.setAbsoluteMode(absoluteMode, false); 
        browseButton.setURLMode(urlMode, false); 

        // A null name or value is shown as an empty field.
        if (name == null) {
            name = "";
        }
        nameField.setText(name);

        if (value == null) {
            value = "";
        }
        valueArea.setText(value);

        getRootPane().setDefaultButton(dialogButtons[0]);

        pack();
        setLocationRelativeTo(dialogAnchor);

        if (focusInNameField) {
            nameField.requestFocus();
            nameField.selectAll();
        } else {
            valueArea.requestFocus();
            valueArea.selectAll();
        }

        // The result is read after setVisible returns, and only ok or cancel set it.
        result = null;
        setVisible(true);

        // Keep these values.
        saveMode = browseButton.getSaveMode();
        directoryMode = browseButton.getDirectoryMode();
        absoluteMode = browseButton.getAbsoluteMode();
        urlMode = browseButton.getURLMode();

        return result;
    }
}
