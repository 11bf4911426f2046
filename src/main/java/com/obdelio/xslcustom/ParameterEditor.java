/*
 * Modal-style dialog for choosing one parameter of a Customization and typing its custom value.
 * editParameter loads the customization's parameter names into the combo box, restores the static
 * browse-button modes and shows the dialog; afterwards it saves those modes and returns the result
 * set by ok or cancel. Choosing a name fires nameSelected, which fills the read-only stock value
 * and the editable custom value; browse fills the custom value from a file chooser. The code after
 * setVisible(true) reads result, so it relies on the call returning only once ok or cancel has
 * hidden the dialog.
 */
package com.obdelio.xslcustom;

import com.obdelio.guiutil.BrowseButton;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.xml.name.Name;

import java.awt.Component;
import java.awt.Dialog;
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

///
final
public class ParameterEditor extends DialogBase
{
    private NameRenderer nameRenderer;
    private JComboBox nameCombo;
    private JTextArea originalValueArea;
    private JTextArea customValueArea;

    private BrowseButton browseButton;

    private Customization custom;
    private File customFile;
    private URL baseURL;

    /**
     * The Entry returned by editParameter; null after cancel or when the value was left unchanged.
     */
    private Entry result;

    /**
     * Static so the browse button's modes carry over from one dialog to the next within the
     * running program.
     */
    private static boolean saveMode = false;
    private static boolean directoryMode = false;
    private static boolean absoluteMode = true;
    private static boolean urlMode = true;

    ///
    public
    ParameterEditor(Dialog parent)
    {
        super(parent, "", 27);
    }

    ///
    public
    ParameterEditor(Component parent)
    {
        super(parent, "", 27);
    }

    ///
    protected Component
    createForm()
    {
        // Two-column grid: rows 0 to 3 hold the name label, the combo box, the stock value label
        // and area across both columns; row 4 puts the custom value label left and the browse
        // button right; row 5 holds the custom value area.
        JPanel form = new JPanel(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();

        c.gridwidth = 2;
        c.insets.top = 5;
        c.insets.left = 5;
        c.insets.right = 5;
        c.anchor = GridBagConstraints.WEST;

        String text = Msg.msg("parameterName");
        JLabel nameLabel = new JLabel(DialogUtil.buttonLabel(text));
        DialogUtil.setDisplayedMnemonic(nameLabel, text);
        c.gridx = 0;
        c.gridy = 0;
        form.add(nameLabel, c);

        nameCombo = new JComboBox();
        nameRenderer = new NameRenderer();
        nameCombo.setRenderer(nameRenderer);
        nameCombo.setEditable(false);
        nameCombo.addActionListener(this);
        // The action command matches the method name nameSelected, as "browse" matches browse
        // below.
        nameCombo.setActionCommand("nameSelected");
        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets.top = 1;
        form.add(nameCombo, c);
        nameLabel.setLabelFor(nameCombo);

        text = Msg.msg("originalValue");
        JLabel originalLabel = new JLabel(DialogUtil.buttonLabel(text));
        DialogUtil.setDisplayedMnemonic(originalLabel, text);
        c.gridy++;
        c.anchor = GridBagConstraints.SOUTHWEST;
        c.insets.top = 10;
        form.add(originalLabel, c);

        originalValueArea = new JTextArea(3, 40);
        Font font = originalValueArea.getFont();
        // Monospaced at two points below the default size, but never below 12: a default of 13
        // gives 12, a default of 16 gives 14.
        font = new Font("Monospaced", Font.PLAIN, Math.max(12, font.getSize()-2));
        originalValueArea.setFont(font);
        originalValueArea.setEditable(false);

        originalLabel.setLabelFor(originalValueArea);
        JScrollPane s1 = new JScrollPane(originalValueArea);
        c.gridy++;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.anchor = GridBagConstraints.WEST;
        c.insets.top = 2;
        form.add(s1, c);

        FontMetrics m = originalValueArea.getFontMetrics(font);
        // Sized for 40 columns by 3 rows with 2 extra pixels each; with an 'x' width of 7 and a
        // line height of 15 this gives 360 by 51 pixels, used for both text areas.
        Dimension area = new Dimension(40*(m.charWidth('x') + 2),
                                       3*(m.getHeight() + 2));
        s1.setMinimumSize(area);
        s1.setPreferredSize(area);

        text = Msg.msg("customValue");
        JLabel customLabel = new JLabel(DialogUtil.buttonLabel(text));
        DialogUtil.setDisplayedMnemonic(customLabel, text);
        c.gridy++;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.anchor = GridBagConstraints.SOUTHWEST;
        c.insets.right = 0;
        c.insets.top = 10;
        form.add(customLabel, c);

        browseButton = new BrowseButton();
        browseButton.setActionCommand("browse");
        browseButton.addActionListener(this);

        c.gridx++;
        c.anchor = GridBagConstraints.EAST;
        c.insets.right = 5;
        form.add(browseButton, c);

        customValueArea = new JTextArea(3, 40);
        customValueArea.setFont(font);
        customLabel.setLabelFor(customValueArea);
        JScrollPane s2 = new JScrollPane(customValueArea);
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.anchor = GridBagConstraints.WEST;
        c.insets.top = 2;
        c.insets.bottom = 5;
        form.add(s2, c);
        s2.setMinimumSize(area);
        s2.setPreferredSize(area);

        return form;
    }

    ///
    public void
    nameSelected()
    {
        // NOT_A_NAME, or a name unknown to the customization, yields no entry, so both areas are
        // cleared and disabled.
        Name name = (Name) nameCombo.getSelectedItem();

        Entry entry = custom.parameters.get(name);
        String original, value;
        boolean enabled;

        if (entry == null)
        {
            // No known parameter selected.
            original = "";
            value = "";
            enabled = false;
        }
        else
        {
            original =
                entry.stockValueDisplayForm(custom.prefixPreferences);
            // A parameter with no custom value yet shows null here, which is passed to
            // UIHelper.setText as it is.
            value = entry.customValue; // May be null
            enabled = true;
        }

        UIHelper.setText(originalValueArea, original);
        UIHelper.colorize(originalValueArea, entry);
        UIHelper.setText(customValueArea, value);

        originalValueArea.setEnabled(enabled);
        browseButton.setEnabled(enabled);
        customValueArea.setEnabled(enabled);
    }

    ///
    public void
    browse()
    {
        // Computed lazily from the customization file and reset by each editParameter call, so
        // browsing resolves against the current file.
        if (baseURL == null)
            baseURL = FileUtil.fileToURL(customFile);

        // A null selection means nothing was chosen, and the typed value is kept; otherwise it
        // replaces the whole custom value.
        String v = browseButton.getSelection(this, baseURL);
        if (v != null)
            customValueArea.setText(v);
    }

    ///
    public void
    ok()
    {
        Name name = (Name) nameCombo.getSelectedItem();
        // With the placeholder entry selected the dialog stays open and focus returns to the combo
        // box.
        if (name == Name.NOT_A_NAME)
        {
            nameCombo.requestFocus();
            return;
        }

        // A null answer from confirmValue also keeps the dialog open.
        String value = UIHelper.confirmValue(customValueArea);
        if (value == null)
            return;

        Entry old = custom.parameters.get(name);

        String prev = (old == null)? null : old.customValue; // May be null

        // A value identical to the current custom value is not a change.
        if (value.equals(prev))
            result = null;
        else
            result = new Entry(name, null, null, null, value);

        setVisible(false);
        dispose();
    }

    ///
    public void
    cancel()
    {
        result = null;

        setVisible(false);
        dispose();
    }

    ///
    public Entry
    editParameter(boolean isAdd, Name name, Customization custom, File customFile)
    {
        this.custom = custom;
        this.customFile = customFile;
        baseURL = null;

        String title = (isAdd)?
            Msg.msg("add") : Msg.msg("edit");
        setTitle(DialogUtil.dialogTitle(title));

        // The modes saved by the previous dialog are restored before showing.
        browseButton.setSaveMode(saveMode, false);
        browseButton.setDirectoryMode(directoryMode, false);
        browseButton.setAbsoluteMode(absoluteMode, false);
        browseButton.setURLMode(urlMode, false);
        nameRenderer.prefixPreferences = custom.prefixPreferences;

        // NOT_A_NAME is put first so the combo box has a neutral choice; it is selected when no
        // name is passed in.
        Name[] names = ArrayUtil.prepend(custom.getParameterNames(),
                                         Name.NOT_A_NAME);
        nameCombo.setModel(new DefaultComboBoxModel(names));

        nameCombo.setSelectedItem((name != null)? name : names[0]);
        nameCombo.requestFocus();

        getRootPane().setDefaultButton(dialogButtons[0]); // OK button

        pack();
        setLocationRelativeTo(dialogAnchor);

        result = null;
        setVisible(true);

        // Read after the dialog closes, whether by ok or cancel, so mode changes made during the
        // session are kept either way.
        saveMode = browseButton.getSaveMode();
        directoryMode = browseButton.getDirectoryMode();
        absoluteMode = browseButton.getAbsoluteMode();
        urlMode = browseButton.getURLMode();

        return result;
    }
}
