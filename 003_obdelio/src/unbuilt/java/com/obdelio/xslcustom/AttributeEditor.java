/*
 * Provides a dialog for adding or editing one custom attribute value inside an attribute set of a
 * Customization. editAttribute stores the customization, fills the set combo with a leading
 * Name.NOT_A_NAME entry, preselects the requested set and attribute, shows the dialog and returns
 * whatever ok or cancel left in result. Choosing a set (setNameSelected) rebuilds the
 * attribute-name list and the "uses" hint. Choosing or typing an attribute name
 * (attrQNameSelected) shows its stock and custom values and enables the style button when
 * StyleEditor can edit that property. ok checks the selections and builds an AttributeEntry only
 * when the custom value actually changed.
 */
package com.obdelio.xslcustom;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.ZebraRenderer;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixPreferences;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public final class AttributeEditor extends DialogBase 
{
    /**
     * Its prefixPreferences are replaced on each editAttribute call, so set names are formatted
     * with the current customization's prefixes.
     */
    private NameRenderer setNameRenderer; 
    private JComboBox setNameCombo;
    private JLabel usesLabel;

    /**
     * The comparator and the renderer both read the qNameToExistence map that setNameSelected
     * builds for the current set.
     */
    private AttrQNameComparator attrQNameComparator;
    private AttrQNameRenderer attrQNameRenderer;
    private JComboBox attrQNameCombo; 

    private JTextArea originalValueArea;
    private JButton editStyleButton; 
    private JTextArea customValueArea;

    /**
     * Assigned by editAttribute before the dialog is shown; every handler below dereferences it,
     * so none of them may run before that call.
     */
    private Customization custom;
    private File customFile;
    // Computed lazily from customFile.
    private URL baseURL; // May be null.

    /**
     * Stays null after cancel and also after an OK that changed nothing, so callers cannot tell
     * those two cases apart.
     */
    private AttributeEntry result;

    public AttributeEditor(Dialog owner)
    {
        super(owner, "", 27);    
    }

    public AttributeEditor(Component anchor)
    {
        super(anchor, "", 27);
    }

    // --------------------------------------------------------------------
    // Creating the form.
    // --------------------------------------------------------------------

    protected Component createForm()
    {
        // Add margins and prevent the areas from growing in weird ways.
        JPanel panel = new JPanel(new GridBagLayout());
        // One constraints object is reused for every cell, so each block resets the fields it
        // relies on; gridwidth 2 spans both columns everywhere except the custom-value label row.
        GridBagConstraints constraints = new GridBagConstraints();

        // ------------------------------------------------------------

        constraints.gridwidth = 2;
        constraints.insets.top = 5;
        constraints.insets.left = 5;
        constraints.insets.right = 5;
        constraints.anchor = GridBagConstraints.WEST;

        String elementText = Msg.msg("attributeSetName");        
        JLabel elementLabel = new JLabel(
            DialogUtil.buttonLabel((elementText)));
        DialogUtil.setDisplayedMnemonic(elementLabel, elementText);
        constraints.gridx = 0;
        constraints.gridy = 0;
        panel.add(elementLabel, constraints);

        setNameCombo = new JComboBox();
        setNameRenderer = new NameRenderer();
        setNameCombo.setRenderer(setNameRenderer);
        setNameCombo.setEditable(false);
        setNameCombo.addActionListener(this);
        setNameCombo.setActionCommand("setNameSelected");

        constraints.gridy++;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        constraints.insets.top = 1;
        panel.add(setNameCombo, constraints);
        elementLabel.setLabelFor(setNameCombo);

        usesLabel = new JLabel();

        constraints.gridy++;
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets.top = 2;
        panel.add(usesLabel, constraints);

        // ------------------------------------------------------------

        String attrNameText = Msg.msg("attributeName");        
        JLabel attrNameLabel = new JLabel(
            DialogUtil.buttonLabel((attrNameText)));
        DialogUtil.setDisplayedMnemonic(attrNameLabel, attrNameText);

        constraints.gridy++;
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0.0;
        constraints.anchor = GridBagConstraints.SOUTHWEST;
        constraints.insets.top = 10;
        panel.add(attrNameLabel, constraints);

        attrQNameCombo = new JComboBox();
        attrQNameComparator = new AttrQNameComparator();
        attrQNameRenderer = new AttrQNameRenderer();
        attrQNameCombo.setRenderer(attrQNameRenderer);
        attrQNameCombo.setEditable(true);
        attrQNameCombo.addActionListener(this);
        attrQNameCombo.setActionCommand("attrQNameSelected");    

        constraints.gridy++;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        constraints.insets.top = 1;
        panel.add(attrQNameCombo, constraints);
        attrNameLabel.setLabelFor(attrQNameCombo);

        // ------------------------------------------------------------

        String originalText = Msg.msg("originalValue");
        JLabel originalLabel = new JLabel(
            DialogUtil.buttonLabel((originalText)));
        DialogUtil.setDisplayedMnemonic(originalLabel, originalText);

        constraints.gridy++;
        constraints.anchor = GridBagConstraints.SOUTHWEST;
        constraints.insets.top = 10;
        panel.add(originalLabel, constraints);

        // Takes extra space.
        originalValueArea = new JTextArea(3, 40);
        Font areaFont = originalValueArea.getFont();
        // The monospaced font is 2 points smaller than the area's default but never below 12: a
        // 13-point default gives 12, a 16-point default gives 14.
        Font monoFont = new Font("Monospaced", Font.PLAIN,
                                 Math.max(12, areaFont.getSize() - 2));
        originalValueArea.setFont(monoFont);
        originalValueArea.setEditable(false);
        originalLabel.setLabelFor(originalValueArea);

        JScrollPane originalScroll = new JScrollPane(originalValueArea);

        constraints.gridy++;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets.top = 2;
        panel.add(originalScroll, constraints);

        // Room for 40 columns and 3 rows.
        FontMetrics metrics = originalValueArea.getFontMetrics(monoFont);
        // Each column gets the width of an 'x' plus 2 pixels and each row the line height plus 2;
        // with a 7-pixel 'x' and 15-pixel lines the scroll pane is 360 by 51 pixels.
        Dimension areaSize = new Dimension(40 * (metrics.charWidth('x') + 2),
                                           3 * (metrics.getHeight() + 2));
        originalScroll.setMinimumSize(areaSize);
        originalScroll.setPreferredSize(areaSize);

        // ------------------------------------------------------------

        String customText = Msg.msg("customValue");
        JLabel customLabel = new JLabel(
            DialogUtil.buttonLabel((customText)));
        DialogUtil.setDisplayedMnemonic(customLabel, customText);

        constraints.gridy++;
        // This row splits into two cells so the label sits in column 0 and the icon button in
        // column 1, aligned to the east edge.
        constraints.gridwidth = 1;
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.anchor = GridBagConstraints.SOUTHWEST;
        constraints.insets.right = 0;
        constraints.insets.top = 10;
        panel.add(customLabel, constraints);

        editStyleButton = new JButton(
            new ImageIcon(AttributeEditor.class.getResource("editStyle.png")));
        DialogUtil.setIconic(editStyleButton);
        editStyleButton.setToolTipText(Msg.msg("editStyleToolTip"));
        editStyleButton.addActionListener(this);
        editStyleButton.setActionCommand("editStyle");
        constraints.gridx++;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.insets.right = 5;
        panel.add(editStyleButton, constraints);

        // It reuses monoFont, so both text areas share one font and the same computed size.
        customValueArea = new JTextArea(3, 40);
        customValueArea.setFont(monoFont);
        customLabel.setLabelFor(customValueArea);

        JScrollPane customScroll = new JScrollPane(customValueArea);

        constraints.gridx = 0;
        constraints.gridy++;
        constraints.gridwidth = 2;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets.top = 2;
        constraints.insets.bottom = 5;
        panel.add(customScroll, constraints);

        // Idem.
        customScroll.setMinimumSize(areaSize);
        customScroll.setPreferredSize(areaSize);

        return panel;
    }

    // --------------------------------------------------------------------
    // Event handling.
    // --------------------------------------------------------------------

    public void setNameSelected()
    {
        // We should somehow try to keep this value...
        DialogUtil.getTextField(attrQNameCombo).setText("");
        // We should somehow try to keep these ones also...
        UIHelper.setText(originalValueArea, "");
        UIHelper.colorize(originalValueArea, null);
        UIHelper.setText(customValueArea, "");

        // (1) Update usesLabel.
        String uses = null;

        // The selected item can be the Name.NOT_A_NAME placeholder added by editAttribute.
        Name setName = (Name) setNameCombo.getSelectedItem();
        AttributeSet set = custom.attributeSets.get(setName);

        // (2) Update attrQNameCombo.
        DefaultComboBoxModel model;
        boolean enableAttributes;

        // With no set found, the attribute list is empty and the attribute controls are disabled
        // below.
        if (set == null)
        {
            model = new DefaultComboBoxModel();
            enableAttributes = false;
        }
        else
        {
            // (1') Update usesLabel.
            PrefixPreferences prefixPreferences = custom.prefixPreferences;

            if (set.uses.length > 0)
            {
                StringBuilder buf = new StringBuilder();
                // The hint is HTML so it can use the hint color at 90% size; the message text is
                // XML-escaped before being placed inside the span.
                buf.append("<html><span style=\"");
                buf.append("color: ");
                buf.append(AWTUtil.toHexString(HintLabel.getHintForeground())); 
                buf.append("; ");
                buf.append("font-weight: normal; font-size: 90%;\">"); 
 
                XMLText.escapeXML(Msg.msg("attributeSetUses", StringUtil.join(
                     ' ', set.getUses(prefixPreferences))), buf);
        
                buf.append("</span>");
                uses = buf.toString();
            }

            // (2') Update attrQNameCombo.

            Map<String, Boolean> qNameToExistence = new HashMap<String, Boolean>();

            // Does prefixPreferences contain an explicit binding for the XSL 
            // namespace ?

            if (prefixPreferences.get(Namespace.FO) != null)
            {
                // Style names are offered as candidates only when the prefix preferences bind the
                // FO namespace, and are marked FALSE meaning not yet declared in this set.
                String[] styleNames = StyleEditor.getStyleNames();

                for (String styleName : styleNames)
                    qNameToExistence.put(styleName, Boolean.FALSE);
            }

            // Declared attributes are put after the style names, so a declared qualified name
            // equal to a style name overwrites FALSE with TRUE and is shown as existing.
            for (Entry entry : set.attributes)
            {
                String qName = entry.name.format(true, prefixPreferences);
                qNameToExistence.put(qName, Boolean.TRUE);
            }

            String[] qNames = qNameToExistence.keySet().toArray(
                StringUtil.EMPTY_LIST);

            // Example: declared {b} and candidates {a, c} sort to b, a, c, with declared names
            // first and each group in String order.
            if (qNames.length > 1)
            {
                attrQNameComparator.qNameToExistence = qNameToExistence;
                Arrays.<String>sort(qNames, attrQNameComparator);
            }

            // Passed by reference, so the renderer and comparator see the same map until the next
            // set selection.
            attrQNameRenderer.qNameToExistence = qNameToExistence;

            model = new DefaultComboBoxModel(qNames);
            enableAttributes = true;
        }

        // pack is skipped only when the uses label was hidden and stays hidden, since then the
        // layout does not change.
        boolean pack = true;

        if (uses == null)
        {
            if (usesLabel.isVisible()) 
            {
                usesLabel.setText("");
                usesLabel.setVisible(false);
            }
            else
                pack = false;
        } 
        else
        {
            usesLabel.setText(uses);
            usesLabel.setVisible(true);
        }

        attrQNameCombo.setModel(model);
        // No attribute is preselected after a set change; editAttribute selects one afterwards
        // when asked to.
        attrQNameCombo.setSelectedItem(null);
        attrQNameCombo.setEnabled(enableAttributes);

        originalValueArea.setEnabled(enableAttributes);
        // The style button is disabled until an attribute name is chosen, because canEditStyle
        // depends on that name.
        editStyleButton.setEnabled(false);
        customValueArea.setEnabled(enableAttributes);

        if (pack)
            pack();
    }

    public void comboBoxEdited()
    {
        // Swing's editable JComboBox reports a committed edit in its text field with the action
        // command comboBoxEdited, so typed names go through the same path as picked ones.
        attrQNameSelected();
    }

    public void attrQNameSelected()
    {
        // A missing name is replaced by Name.NOT_A_NAME so the lookup and the localPart read below
        // need no null checks.
        Name attrName = getSelectedAttributeName(false);
        if (attrName == null)
            attrName = Name.NOT_A_NAME;

        Entry entry = null;

        Name setName = (Name) setNameCombo.getSelectedItem();
        AttributeSet set = custom.attributeSets.get(setName);
        if (set != null)
            entry = set.get(attrName);

        String originalValue;
        String customValue;

        if (entry == null)
        {
            originalValue = "";
            customValue = "";
        }
        else
        {
            // Only an existing entry has a stock value to display; an unknown or new name shows
            // two empty areas.
            originalValue = entry.stockValueDisplayForm(custom.prefixPreferences);
            customValue = entry.customValue; 
        }

        UIHelper.setText(originalValueArea, originalValue);
        UIHelper.colorize(originalValueArea, entry);
        UIHelper.setText(customValueArea, customValue);

        editStyleButton.setEnabled(StyleEditor.canEditStyle(attrName.localPart));
    }

    // --------------------------------------------------------------------

    private Name getSelectedAttributeName(boolean forOK)
    {
        Name name = null;
        String message = null;

        // Whatever is typed in the editor field is parsed, not the selected list item, so
        // hand-typed names are accepted.
        String qName = DialogUtil.getTextField(attrQNameCombo).getText().trim();
        if (qName.length() > 0)
        {
            // An empty field yields null without a message, while unparsable text yields null with
            // the notAName message.
            name = Name.parse(qName, true, custom.prefixPreferences);
            if (name == null)
                message = Msg.msg("notAName", qName);
        }

        // For OK, a null name always marks the field as bad, but an error alert appears only when
        // text was present and could not be parsed.
        if (name == null && forOK)
        {
            if (message != null)
                Alert.showError(this, message);
            DialogUtil.badField(DialogUtil.getTextField(attrQNameCombo));
        }

        return name;
    }

    public void editStyle()
    {
        Name attrName = getSelectedAttributeName(false);
        if (attrName == null)
            return;

        // The trimmed custom value is passed to StyleEditor as the starting value; only the
        // attribute's local part chooses the style.
        String inputValue = customValueArea.getText().trim();

        // Computed on first use after each editAttribute call, which resets it because customFile
        // may differ between calls.
        if (baseURL == null)
            baseURL = FileUtil.fileToURL(customFile);

        StyleEditor editor = new StyleEditor(this);    
        String outputValue = editor.editStyle(attrName.localPart,
                                              inputValue, baseURL);
        // A null result leaves the custom value area untouched.
        if (outputValue == null)
            return;

        UIHelper.setText(customValueArea, outputValue);
    }

    // --------------------------------------------------------------------

    public void ok()
    {
        Name setName = (Name) setNameCombo.getSelectedItem();
        // The placeholder entry means no set is chosen, so OK just moves focus back to the set
        // combo and keeps the dialog open.
        if (setName == Name.NOT_A_NAME)
        {
            setNameCombo.requestFocus();
            return;
        }

        Name attrName = getSelectedAttributeName(true);
        if (attrName == null)
            return;

        // A null from confirmValue aborts OK and leaves the dialog open.
        String value = UIHelper.confirmValue(customValueArea);
        if (value == null)
            return;

        AttributeSet set = custom.attributeSets.get(setName);
        if (set == null)
            return;

        Entry entry = set.get(attrName);
        // An unchanged value stores null, so the caller sees no edit; otherwise the new Entry
        // carries only the name and the custom value, with the three middle fields null.
        if (entry != null && value.equals(entry.customValue)) // No change.
            result = null;
        else
            result = new AttributeEntry(set, 
                new Entry(attrName, null, null, null, value));

        setVisible(false);
        dispose();
    }

    public void cancel() 
    {
        result = null;

        setVisible(false);
        dispose();
    }

    // --------------------------------------------------------------------

    public AttributeEntry editAttribute(boolean add, Name setName, Name attrName,
                                        Customization custom, File customFile)
    {
        this.custom = custom;
        this.customFile = customFile;
        // Reset so editStyle recomputes the base URL from the new customFile.
        baseURL = null;

        setTitle(DialogUtil.dialogTitle(add ? Msg.msg("add") : Msg.msg("edit")));
        setNameRenderer.prefixPreferences = custom.prefixPreferences;

        Name[] sets = custom.getAttributeSetNames();
        // A GROSSER HACK. Use Name.NOT_A_NAME instead of null.
        sets = ArrayUtil.prepend(sets, Name.NOT_A_NAME);

        setNameCombo.setModel(new DefaultComboBoxModel(sets));
        if (setName == null)
            setNameCombo.setSelectedItem(sets[0]);
        else
        {
            // The set is selected before the attribute, since setNameSelected clears the attribute
            // text and replaces the attribute list; selecting the attribute first would be lost.
            setNameCombo.setSelectedItem(setName);

            if (attrName != null)
            {
                // The attribute is selected by its formatted qualified name, because the attribute
                // combo's model holds Strings, not Names.
                attrQNameCombo.setSelectedItem(attrName.format(true, 
                    custom.prefixPreferences));
            }
        }

        setNameCombo.requestFocus();
        getRootPane().setDefaultButton(dialogButtons[0]);

        pack(); 
        setLocationRelativeTo(dialogAnchor);
        // result is cleared before showing the dialog, and the value returned is whatever ok or
        // cancel stored in it by the time setVisible returns.
        result = null;
        setVisible(true);
        return result;
    }

    // This Comparator sorts qNames so that the qNames that are not new (=
    // exist in this set) appear first in the combo box list.

    private static final class AttrQNameComparator implements Comparator<String>
    {
        /**
         * Declared names map to Boolean.TRUE and candidate style names to Boolean.FALSE; it must
         * contain every name being sorted.
         */
        public Map<String, Boolean> qNameToExistence;

        /**
         * Returns -1 when only the first name is declared and 1 when only the second is, otherwise
         * String order; e.g. a declared "z" still sorts before a candidate "a".
         */
        public int compare(String qName1, String qName2)
        {
            if (qNameToExistence.get(qName1) == Boolean.TRUE) // Don't use equals!
            {
                if (qNameToExistence.get(qName2) == Boolean.TRUE) // Don't use equals!
                    return qName1.compareTo(qName2);
                else
                    return -1;
            }
            else if (qNameToExistence.get(qName2) == Boolean.TRUE) // Don't use equals!
                return 1;
            else
                return qName1.compareTo(qName2);
        }
    }

    // This ListCellRenderer adds the newIcon icon to the cell of a qName
    // that does not match an existing (= declared in this set) attribute.

    private static final class AttrQNameRenderer extends ZebraRenderer
    {
        /**
         * Set by setNameSelected; a value that is missing or TRUE gets no icon, only FALSE gets
         * newIcon.
         */
        public Map<String, Boolean> qNameToExistence;
        private Font font;
        private ImageIcon newIcon;

        public AttrQNameRenderer()
        {
            setIconTextGap(2);
        }

        public Component getListCellRendererComponent(JList list, Object value,
                                                      int index, boolean isSelected,
                                                      boolean cellHasFocus)
        {
            super.getListCellRendererComponent(list, value, index,
                isSelected, cellHasFocus);

            // The plain font and the icon are created once, on the first render, from that list's
            // font.
            if (font == null)
            {
                font = list.getFont();
                font = new Font(font.getFamily(), Font.PLAIN, font.getSize());
                newIcon = new ImageIcon(
                    AttributeEditor.class.getResource("newAttribute.png"));
            }

            setFont(font);

            // Swing passes index -1 when rendering the combo's closed display area, so the
            // new-attribute icon is decided only for rows of the popup list.
            if (index >= 0)
            {
                if (qNameToExistence.get(value) == Boolean.FALSE) // Don't use equals!
                    setIcon(newIcon);
                else
                    setIcon(null);
            }

            return this;
        }
    }
}
