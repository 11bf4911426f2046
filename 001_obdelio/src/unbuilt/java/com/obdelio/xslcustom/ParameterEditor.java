/*
 * Provides a modal-style dialog for choosing one stylesheet parameter of a Customization and
 * typing or browsing for its custom value. editParameter loads the Customization's parameter names
 * into the combo box, shows the dialog and returns the result that ok left behind. Choosing a name
 * refreshes the read-only original value and the editable custom value. The four browse-button
 * modes are static, so a mode picked in one session carries over to the next session of any
 * editor.
 */
package com.obdelio.xslcustom;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.BrowseButton;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.xml.name.Name;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.net.URL;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public final class ParameterEditor extends DialogBase
{
    public ParameterEditor(Component owner) 
    {
        // The 27 is passed to DialogBase as given; the empty title is replaced in editParameter
        // before each showing.
        super(owner, "", 27);
    }

    /**
     * Builds a two-column GridBagLayout form: labels, the combo and both text areas span both
     * columns, and only the custom-value label shares its row with the browse button.
     */
    protected Component createForm()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        c.gridwidth = 2;
        c.insets.top = 5;
        c.insets.left = 5;
        c.insets.right = 5;
        c.anchor = GridBagConstraints.WEST;
        
        String str = Msg.msg("parameterName");
        JLabel label = new JLabel(DialogUtil.buttonLabel(str));
        DialogUtil.setDisplayedMnemonic(label, str);
        c.gridx = 0;
        c.gridy = 0;
        panel.add(label, DialogUtil.px(c));

        nameCombo = new JComboBox();
        nameRenderer = new NameRenderer();
        nameCombo.setRenderer(nameRenderer);
        nameCombo.setEditable(false);
        nameCombo.addActionListener(this);
        nameCombo.setActionCommand("nameSelected");
        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets.top = 1;
        panel.add(nameCombo, DialogUtil.px(c));

        label.setLabelFor(nameCombo);

        str = Msg.msg("originalValue");
        label = new JLabel(DialogUtil.buttonLabel(str));
        DialogUtil.setDisplayedMnemonic(label, str);
        c.gridy++;
        c.anchor = GridBagConstraints.SOUTHWEST;
        c.insets.top = 10;
        panel.add(label, DialogUtil.px(c));

        // Three rows by forty columns, in a monospaced font at the default font's size, so layout
        // in the values stays readable.
        originalValueArea = new JTextArea(3, 40);
        Font textFont = originalValueArea.getFont();
        Font monoFont = new Font("Monospaced", Font.PLAIN, textFont.getSize());
        originalValueArea.setFont(monoFont);
        originalValueArea.setEditable(false);

        label.setLabelFor(originalValueArea);

        JScrollPane sp = new JScrollPane(originalValueArea);
        c.gridy++;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.anchor = GridBagConstraints.WEST;
        c.insets.top = 2;
        panel.add(sp, DialogUtil.px(c));

        FontMetrics fm = originalValueArea.getFontMetrics(monoFont);
        int px2 = AWTUtil.px(2);
        // Sizes the scroll pane from font metrics plus padding per character and per line, e.g. an
        // x width of 7 and px(2) of 2 give 40*9 = 360 wide, and a line height of 15 gives 3*17 =
        // 51 high.
        Dimension size = 
            new Dimension(40*(fm.charWidth('x') + px2), 3*(fm.getHeight() + px2));
        sp.setMinimumSize(size);
        sp.setPreferredSize(size);

        str = Msg.msg("customValue");
        label = new JLabel(DialogUtil.buttonLabel(str));
        DialogUtil.setDisplayedMnemonic(label, str);
        c.gridy++;
        // The custom-value label and the browse button each take one column, and EAST pushes the
        // button to the right edge.
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.anchor = GridBagConstraints.SOUTHWEST;
        c.insets.right = 0;
        c.insets.top = 10;
        panel.add(label, DialogUtil.px(c));

        browseButton = new BrowseButton();
        browseButton.setActionCommand("browse");
        browseButton.addActionListener(this);
        c.gridx++;
        c.anchor = GridBagConstraints.EAST;
        c.insets.right = 5;
        panel.add(browseButton, DialogUtil.px(c));

        customValueArea = new JTextArea(3, 40);
        customValueArea.setFont(monoFont);

        label.setLabelFor(customValueArea);

        sp = new JScrollPane(customValueArea);
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.anchor = GridBagConstraints.WEST;
        c.insets.top = 2;
        // Only the last row gets a bottom inset, which closes off the form.
        c.insets.bottom = 5;
        panel.add(sp, DialogUtil.px(c));
        // Reuses the size computed for the original-value pane so both areas match.
        sp.setMinimumSize(size);
        sp.setPreferredSize(size);

        return panel;
    }

    /**
     * Looks up the chosen name in custom.parameters and fills both areas from that entry. With no
     * entry for the name, both areas are blanked and the value fields and browse button are
     * disabled, so nothing can be typed for it.
     */
    public void nameSelected()
    {
        Name name = (Name) nameCombo.getSelectedItem();
        Entry entry = custom.parameters.get(name);

        boolean enable;
        String originalValue;
        String customValue;

        if (entry == null) {
            enable = false;
            originalValue = "";
            customValue = "";
        } else {
            enable = true;
            // The original value is formatted with the Customization's prefix preferences, the
            // same ones the name renderer uses.
            originalValue = entry.stockValueDisplayForm(custom.prefixPreferences);
            customValue = entry.customValue;
        }

        UIHelper.setText(originalValueArea, originalValue);
        UIHelper.colorize(originalValueArea, entry);
        UIHelper.setText(customValueArea, customValue);
        originalValueArea.setEnabled(enable);
        browseButton.setEnabled(enable);
        customValueArea.setEnabled(enable);
    }

    /**
     * Fills the custom-value area with the path the browse button returns, and leaves it unchanged
     * when that path is null.
     */
    public void browse()
    {
        // baseURL is derived from customFile the first time browse runs in a session and is cached
        // afterward; editParameter resets it for each session.
        if (baseURL == null) {
            baseURL = FileUtil.fileToURL(customFile);
        }

        String path = browseButton.getSelection(this, baseURL);
        if (path != null) {
            customValueArea.setText(path);           
        } 
    }

    /**
     * Accepts the edit, but keeps the dialog open while the placeholder name is selected or while
     * confirmValue yields null.
     */
    public void ok()
    {
        Name name = (Name) nameCombo.getSelectedItem();
        // NOT_A_NAME is the placeholder that editParameter prepends, so no real parameter has been
        // chosen yet.
        if (name == Name.NOT_A_NAME) {
            nameCombo.requestFocus();
            return;
        }

        String customValue = UIHelper.confirmValue(customValueArea);
        if (customValue == null) {
            return;
        }

        Entry entry = custom.parameters.get(name);

        // A parameter with no current custom value compares against null, so any confirmed text
        // counts as a change.
        String oldValue = (entry == null) ? null : entry.customValue;

        if (customValue.equals(oldValue)) {
            // No user modification.
            result = null;
        } else {
            // Only the name and the new custom value are filled in; ParamsTab copies customValue
            // into the Customization's own entry.
            result = new Entry(name, null, null, null, customValue);
        }

        setVisible(false);
        dispose();
    }

    /**
     * Clears result, so the caller cannot tell a cancel apart from an unchanged value.
     */
    public void cancel()
    {
        result = null;

        setVisible(false);
        dispose();
    }

    /**
     * @param name If not null, the name of the edited parameter 
     * must be one of those in 
     * this Customization's "parameters" map. 
     * @return A new entry holding only the name and the "customValue"
     * of the edited parameter.
     * null if the user canceled this dialog or did not change the value.
     */
    public Entry editParameter(
        boolean adding, Name name, Customization custom, File customFile)
    {
        // A null name selects the placeholder, which is how adding starts with nothing chosen.
        this.custom = custom;
        this.customFile = customFile;
        // Cleared so browse recomputes baseURL from this session's customFile.
        this.baseURL = null;

        String title = Msg.msg("edit");
        if (adding) {
            title = Msg.msg("add");
        }
        setTitle(DialogUtil.dialogTitle(title));

        // Applies the browse modes left over from the last session before showing the dialog.
        browseButton.setSaveMode(saveMode, false);
        browseButton.setDirectoryMode(directoryMode, false);
        browseButton.setAbsoluteMode(absoluteMode, false);
        browseButton.setURLMode(urlMode, false);

        nameRenderer.prefixPreferences = custom.prefixPreferences;
        // The placeholder goes first, so names[0] is the default selection when no name is given.
        Name[] names = 
            ArrayUtil.prepend(custom.getParameterNames(), Name.NOT_A_NAME);
        nameCombo.setModel(new DefaultComboBoxModel(names));
        nameCombo.setSelectedItem((name == null) ? names[0] : name);
        nameCombo.requestFocus();

        // Makes the first of dialogButtons the root pane's default button, which the Enter key
        // activates.
        getRootPane().setDefaultButton(dialogButtons[0]);

        pack();
        setLocationRelativeTo(dialogAnchor);

        // Reset before showing so a stale result from an earlier session cannot leak out.
        result = null;
        setVisible(true);

        // Saves the browse modes the user left after the dialog returns, for the next session.
        saveMode = browseButton.getSaveMode();
        directoryMode = browseButton.getDirectoryMode();
        absoluteMode = browseButton.getAbsoluteMode();
        urlMode = browseButton.getURLMode();

        return result;
    }

    private NameRenderer nameRenderer;
    private JComboBox nameCombo;
    private JTextArea originalValueArea;
    private JTextArea customValueArea;
    private BrowseButton browseButton;

    private Customization custom;
    private File customFile;
    private URL baseURL;

    private Entry result;

    /**
     * Shared by every ParameterEditor; editParameter reads them in and writes them back around
     * each showing.
     */
    private static boolean saveMode = false;
    private static boolean directoryMode = false;
    private static boolean absoluteMode = true;
    private static boolean urlMode = true;
}
