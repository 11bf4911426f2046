/*
 * Dialog for entering the name and value of one conversion parameter. editParameter fills the
 * fields and copies the shared static browse modes into the BrowseButton. It then shows the
 * dialog, and once setVisible(true) returns it stores the modes back for the next dialog and
 * returns result. ok sets result to a name/value pair and cancel sets it to null; both hide and
 * dispose the dialog.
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
import java.awt.Insets;
import java.io.File;
import java.net.URL;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Dialog box for editing one conversion parameter.
 */
public class ConversionParameterEditor extends DialogBase
{
    private JTextField nameField;
    private JTextArea valueArea;
    private BrowseButton browseButton;
    /**
     * Passed to the browse button. It is set on the first browse from a File named "any" and
     * reused afterwards.
     */
    private URL baseURL;

    /**
     * Holds {name, value} after ok. It is null after cancel, and is cleared again before the
     * dialog is shown.
     */
    private String[] result;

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
        GridBagConstraints c = new GridBagConstraints();

        c.gridwidth = 2;
        c.insets = new Insets(5, 5, 0, 5);
        c.anchor = GridBagConstraints.WEST;
        // Row 0 holds the name label spanning two columns, row 1 the name field, row 2 the value
        // label with the browse button on the right, and row 3 the value area, which takes all the
        // extra space.
        String text = Msg.msg("CPE.parameterNameHeader")+":";
        JLabel nameLabel = new JLabel(DialogUtil.buttonLabel(text));
        DialogUtil.setDisplayedMnemonic(nameLabel, text);
        c.gridx = 0;
        c.gridy = 0;
        panel.add(nameLabel, c);

        nameField = new JTextField(20);
        // Enter in the name field fires an action with the command "ok".
        nameField.addActionListener(this);
        nameField.setActionCommand("ok");
        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.insets.top = 1;
        panel.add(nameField, c);

        nameLabel.setLabelFor(nameField);

        text = Msg.msg("CPE.parameterValueHeader")+":";
        JLabel valueLabel = new JLabel(DialogUtil.buttonLabel(text));
        DialogUtil.setDisplayedMnemonic(valueLabel, text);
        c.gridy++;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        c.anchor = GridBagConstraints.SOUTHWEST;
        c.insets.right = 0;
        c.insets.top = 5;
        panel.add(valueLabel, c);

        browseButton = new BrowseButton();
        browseButton.setActionCommand("browse");
        browseButton.addActionListener(this);
        c.gridx++;
        c.anchor = GridBagConstraints.EAST;
        c.insets.right = 5;
        panel.add(browseButton, c);

        valueArea = new JTextArea(5, 40);
        Font font = valueArea.getFont();
        // Monospaced, two points below the default size but at least 12: a default of 12 stays 12,
        // and 16 becomes 14.
        font = new Font("Monospaced", Font.PLAIN,
                        Math.max(12, font.getSize()-2));
        valueArea.setFont(font);

        valueLabel.setLabelFor(valueArea);

        JScrollPane scrollPane = new JScrollPane(valueArea);

        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.weighty = 1;
        c.anchor = GridBagConstraints.WEST;
        c.insets.top = 1;
        c.insets.bottom = 5;
        panel.add(scrollPane, c);

        FontMetrics metrics = valueArea.getFontMetrics(font);
        final int NCOLUMNS = 40;
        final int NROWS = 5;
        // Sized as 40 'x' widths by 5 line heights, each with 2 extra pixels, and used as both
        // minimum and preferred size of the scroll pane.
        Dimension dim = new Dimension(
            NCOLUMNS * (metrics.charWidth('x')+2),
            NROWS * (metrics.getHeight()+2));
        scrollPane.setMinimumSize(dim);
        scrollPane.setPreferredSize(dim);

        return panel;
    }

    public void browse()
    {
        if (baseURL == null)
            baseURL = FileUtil.fileToURL(new File("any"));

        String selection = browseButton.getSelection(this, baseURL);

        // A null selection means nothing was chosen; otherwise the whole value is replaced, not
        // appended to.
        if (selection != null)
            valueArea.setText(selection);
    }

    public void ok()
    {
        String name = nameField.getText().trim();

        // The name is trimmed without asking; an empty name flags the field and keeps the dialog
        // open.
        if (name.length() == 0)
        {
            DialogUtil.badField(nameField);
            return;
        }

        String value = valueArea.getText();
        String value2 = value.trim();

        // Only the value is checked for leading or trailing whitespace. Yes trims it, No keeps it
        // as typed, and Cancel or closing the prompt returns to the selected value text with the
        // dialog still open.
        if (!value2.equals(value))
        {
            switch (JOptionPane.showConfirmDialog(this,
                        Msg.msg("CPE.confirmTrimValue", name),
                        Msg.msg("confirm"),
                        JOptionPane.YES_NO_CANCEL_OPTION))
            {
            case JOptionPane.YES_OPTION:
                value = value2;
                break;
            case JOptionPane.NO_OPTION:
                break;
            default: // JOptionPane.CANCEL_OPTION
                valueArea.selectAll();
                valueArea.requestFocus();
                return;
            }
        }

        result = new String[2];
        result[0] = name;
        result[1] = value;
        
        setVisible(false);
        dispose();
    }

    public void cancel()
    {
        // A null result tells editParameter's caller that editing was abandoned.
        result = null;

        setVisible(false);
        dispose();
    }

    /**
     * @return new String[]{name, value} or null if cancelled.
     */
    public String[] editParameter(String title, boolean forName,
        String name, String value)
    {
        setTitle(title);
        // The false arguments are passed on each call; the modes themselves come from the static
        // fields, so the last user choice carries over.
        browseButton.setSaveMode(saveMode, false);
        browseButton.setDirectoryMode(directoryMode, false);
        browseButton.setAbsoluteMode(absoluteMode, false);
        browseButton.setURLMode(urlMode, false);

        if (name == null)
            name = "";
        nameField.setText(name);

        if (value == null)
            value = "";
        valueArea.setText(value);

        // Makes Enter anywhere in the dialog press the first dialog button.
        getRootPane().setDefaultButton(dialogButtons[0]);

        pack();
        setLocationRelativeTo(dialogAnchor);

        // forName denotes whether to put focus on the parameter name field.

        if (forName)
        {
            nameField.requestFocus();
            nameField.selectAll();
        }
        else
        {
            valueArea.requestFocus();
            valueArea.selectAll();
        }

        // Cleared before showing, so a result from an earlier call is never returned unless ok
        // runs again.
        result = null;
        setVisible(true);

        // Modes the user changed in the browse button are saved for the next dialog.
        saveMode = browseButton.getSaveMode();
        directoryMode = browseButton.getDirectoryMode();
        absoluteMode = browseButton.getAbsoluteMode();
        urlMode = browseButton.getURLMode();

        return result;
    }

    /**
     * Static, so browse mode choices are shared by all instances of this dialog; absolute mode and
     * URL mode start on.
     */
    private static boolean saveMode = false;
    private static boolean directoryMode = false;
    private static boolean absoluteMode = true;
    private static boolean urlMode = true;
}
