/*
 * Shows a dialog for adding or editing one attribute in a named attribute set of a Customization,
 * and returns the edit as an AttributeEntry. editAttribute stores the customization, fills the
 * set-name combo and selects entries. Selecting a set rebuilds the attribute-name choices through
 * setNameSelected, and choosing or typing an attribute name fills the stock and custom value areas
 * through attrQNameSelected. editStyle can rewrite the custom value with a StyleEditor, resolved
 * against a URL derived from the customization file. ok validates the choices and stores the
 * result in a field that editAttribute returns once setVisible(true) comes back; cancel leaves it
 * null.
 */
package com.obdelio.xslcustom;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.ZebraRenderer;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixPreferences;

import java.awt.Component;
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
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public final class AttributeEditor extends DialogBase
{
    public AttributeEditor(Component anchor)
    {
        // The title starts empty because editAttribute sets an add or edit title each time the
        // dialog is shown.
        super(anchor, "", 27);
    }

    /**
     * Lays out the rows top to bottom with one shared GridBagConstraints, so each cell inherits
     * the settings of the cell above; fill, weights, anchor and insets are therefore reset
     * explicitly wherever a row needs different values.
     */
    protected Component createForm()
    {
        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        
        // Most rows span both columns; only the custom-value label and the edit-style button share
        // a row, one cell each.
        c.gridwidth = 2;
        c.insets.top = 5;
        c.insets.left = 5;
        c.insets.right = 5;
        c.anchor = GridBagConstraints.WEST;
                
        String setNameText = Msg.msg("attributeSetName");
        JLabel setNameLabel = new JLabel(DialogUtil.buttonLabel(setNameText));
        DialogUtil.setDisplayedMnemonic(setNameLabel, setNameText);
        c.gridx = 0;
        c.gridy = 0;
        form.add(setNameLabel, DialogUtil.px(c));
        
        setNameCombo = new JComboBox<>();
        setNameRenderer = new NameRenderer();
        setNameCombo.setRenderer(setNameRenderer);
        setNameCombo.setEditable(false);
        setNameCombo.addActionListener(this);
        // The command matches the method setNameSelected; setting the selection from code also
        // fires it, which editAttribute relies on.
        setNameCombo.setActionCommand("setNameSelected");
        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets.top = 1;
        form.add(setNameCombo, DialogUtil.px(c));
        
        setNameLabel.setLabelFor(setNameCombo);
                
        // Filled by setNameSelected with an HTML list of the sets the chosen set uses, and hidden
        // when there are none.
        usesLabel = new JLabel();
        c.gridy++;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        c.anchor = GridBagConstraints.WEST;
        c.insets.top = 2;
        form.add(usesLabel, DialogUtil.px(c));
        
        String attrNameText = Msg.msg("attributeName");
        JLabel attrNameLabel = new JLabel(DialogUtil.buttonLabel(attrNameText));
        DialogUtil.setDisplayedMnemonic(attrNameLabel, attrNameText);
        c.gridy++;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        c.anchor = GridBagConstraints.SOUTHWEST;
        c.insets.top = 10;
        form.add(attrNameLabel, DialogUtil.px(c));
        
        attrQNameCombo = new JComboBox<>();
        attrQNameComparator = new AttrQNameComparator();
        attrQNameRenderer = new AttrQNameRenderer();
        attrQNameCombo.setRenderer(attrQNameRenderer);
        // Editable so a name that is not in the list can be typed; committing typed text fires an
        // action that comboBoxEdited handles like a selection.
        attrQNameCombo.setEditable(true);
        attrQNameCombo.addActionListener(this);
        attrQNameCombo.setActionCommand("attrQNameSelected");
        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets.top = 1;
        form.add(attrQNameCombo, DialogUtil.px(c));
        
        attrNameLabel.setLabelFor(attrQNameCombo);
        
        String originalValueText = Msg.msg("originalValue");
        JLabel originalValueLabel = 
            new JLabel(DialogUtil.buttonLabel(originalValueText));
        DialogUtil.setDisplayedMnemonic(originalValueLabel, originalValueText);
        c.gridy++;
        c.anchor = GridBagConstraints.SOUTHWEST;
        c.insets.top = 10;
        form.add(originalValueLabel, DialogUtil.px(c));
        
        originalValueArea = new JTextArea(3, 40);
        
        Font font = originalValueArea.getFont();
        // Both value areas use a monospaced font at the default size, so the sizing below can rely
        // on a single character width.
        Font monoFont = new Font("Monospaced", Font.PLAIN, font.getSize());
        originalValueArea.setFont(monoFont);
        
        originalValueArea.setEditable(false);
        originalValueLabel.setLabelFor(originalValueArea);
        
        JScrollPane originalValuePane = new JScrollPane(originalValueArea);
        
        c.gridy++;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.anchor = GridBagConstraints.WEST;
        c.insets.top = 2;
        form.add(originalValuePane, DialogUtil.px(c));
        
        // Sizes the pane for 40 columns by 3 rows, padding each character and line by
        // AWTUtil.px(2). For example, a 7-pixel 'x', a 15-pixel line and a pad of 2 give 40*9 =
        // 360 by 3*17 = 51 pixels; the custom-value pane reuses the same size.
        FontMetrics fm = originalValueArea.getFontMetrics(monoFont);
        int insets = AWTUtil.px(2);
        Dimension d = new Dimension(40 * (fm.charWidth('x') + insets),
                                    3 * (fm.getHeight() + insets));
        originalValuePane.setMinimumSize(d);
        originalValuePane.setPreferredSize(d);
        
        String customValueText = Msg.msg("customValue");
        JLabel customValueLabel = new JLabel(DialogUtil.buttonLabel(customValueText));
        DialogUtil.setDisplayedMnemonic(customValueLabel, customValueText);
        c.gridy++;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        c.weighty = 0;
        c.anchor = GridBagConstraints.SOUTHWEST;
        // The right inset is dropped to 0 so the label meets the button cell beside it, and it is
        // restored to 5 for the button.
        c.insets.right = 0;
        c.insets.top = 10;
        form.add(customValueLabel, DialogUtil.px(c));
        
        IconResource editStyleIcon = new IconResource(AttributeEditor.class, "editStyle.png");
        editStyleButton = new JButton(editStyleIcon);
        // The disabled icon is the same image, so the button keeps its icon while it is disabled
        // by setNameSelected or attrQNameSelected.
        editStyleButton.setDisabledIcon(editStyleIcon);
        
        DialogUtil.setIconic(editStyleButton);
        editStyleButton.setToolTipText(Msg.msg("editStyleToolTip"));
        editStyleButton.addActionListener(this);
        editStyleButton.setActionCommand("editStyle");
        c.gridx++;
        c.anchor = GridBagConstraints.EAST;
        c.insets.right = 5;
        form.add(editStyleButton, DialogUtil.px(c));
        
        customValueArea = new JTextArea(3, 40);
        customValueArea.setFont(monoFont);
        customValueLabel.setLabelFor(customValueArea);
        
        JScrollPane customValuePane = new JScrollPane(customValueArea);
        
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.anchor = GridBagConstraints.WEST;
        c.insets.top = 2;
        c.insets.bottom = 5;
        form.add(customValuePane, DialogUtil.px(c));
        
        customValuePane.setMinimumSize(d);
        customValuePane.setPreferredSize(d);
        
        return form;
    }
    
    /**
     * Clears the attribute text and both value areas. When no set is found it disables the
     * attribute controls; otherwise it fills the attribute combo with the set's existing
     * attributes first, followed by FO style names offered as new ones. It also shows or hides the
     * uses label and repacks only when that can change the layout.
     */
    public void setNameSelected()
    {
        // Clear attributeQName combo box. And clear other fields.
        
        DialogUtil.getTextField(attrQNameCombo).setText("");
        
        UIHelper.setText(originalValueArea, "");
        UIHelper.colorize(originalValueArea, null);
        
        UIHelper.setText(customValueArea, "");
        
        boolean enable = true;
        boolean pack = true;
        String uses = null;
        
        Name setName = (Name) setNameCombo.getSelectedItem();
        // Any name without a set in the map takes the disabled branch, which the code treats as
        // the NOT_A_NAME placeholder.
        AttributeSet set = custom.attributeSets.get(setName);
        DefaultComboBoxModel model = null;
        
        if (set == null) {
            // NOT_A_NAME
            
            enable = false;
            model = new DefaultComboBoxModel<>();
        } else {
            // A real Name
            
            PrefixPreferences prefPrefs = custom.prefixPreferences;
            
            if (set.uses.length > 0) {
                // Builds an HTML label in the hint foreground colour, smaller and not bold,
                // listing the used sets separated by spaces; the message is XML-escaped so that
                // characters such as < cannot break the markup.
                StringBuilder xhtml = new StringBuilder();
                xhtml.append("<html><span style=\"color: ");
                xhtml.append(AWTUtil.toHexString(HintLabel.getHintForeground()));
                xhtml.append("; font-weight: normal; font-size: 90%;\">");
                XMLText.escapeXML(
                    Msg.msg("attributeSetUses",
                            StringUtil.join(' ', set.getUses(prefPrefs))),
                    xhtml);
                xhtml.append("</span>");
                uses = xhtml.toString();
            }
            
            // Maps each offered qualified name to TRUE when the set already has that attribute and
            // to FALSE when it is only suggested. A name in both groups ends up TRUE because the
            // set's attributes are put after the style names.
            Map<String, Boolean> qNameToExistence = new HashMap<>();
            
            // Offer the known FO style names as attributes not yet in the set.
            if (prefPrefs.get(Namespace.FO) != null) {
                String[] names = StyleEditor.getStyleNames();
                
                for (String qName : names)
                    qNameToExistence.put(qName, Boolean.FALSE);
            }
            
            for (Entry attr : set.attributes) {
                String qName = attr.name.format(true, prefPrefs);
                qNameToExistence.put(qName, Boolean.TRUE);
            }
            
            String[] qNames =
                qNameToExistence.keySet().toArray(StringUtil.EMPTY_LIST);
                
            // The comparator and the renderer read the same map, which is replaced on every set
            // selection; the comparator must receive it before sorting.
            if (qNames.length > 1) {
                attrQNameComparator.qNameToExistence = qNameToExistence;
                Arrays.sort(qNames, attrQNameComparator);
            }
            
            attrQNameRenderer.qNameToExistence = qNameToExistence;
            model = new DefaultComboBoxModel<>(qNames);
        }
        
        // Packing is skipped only when there is no uses text and the label was already hidden,
        // because the layout cannot change then. For example, switching between two sets that use
        // nothing does not repack.
        if (uses == null) {
            if (usesLabel.isVisible()) {
                usesLabel.setText("");
                usesLabel.setVisible(false);
            } else {
                pack = false;
            }
        } else {
            usesLabel.setText(uses);
            usesLabel.setVisible(true);
        }
        
        attrQNameCombo.setModel(model);
        // Clearing the selection runs attrQNameSelected, which finds no attribute and empties the
        // value areas. That handler also sets the edit-style button, so disabling the button has
        // to come after this call.
        attrQNameCombo.setSelectedItem(null); // !!! Invoke Action Listener !!!
        attrQNameCombo.setEnabled(enable);
        
        originalValueArea.setEnabled(enable);
        
        editStyleButton.setEnabled(false);
        customValueArea.setEnabled(enable);
        
        if (pack)
            pack();
    }
    
    /**
     * Handles the action fired when text typed into the editable attribute combo is committed,
     * treating it like picking an item.
     */
    public void comboBoxEdited()
    {
        attrQNameSelected();
    }
    
    /**
     * Looks up the attribute named by the combo's current text in the selected set and shows its
     * stock value, coloured by UIHelper, together with its custom value. An empty or unparsable
     * name, or a missing set, gives empty areas. The edit-style button follows whether StyleEditor
     * can edit the name's local part, even if the set does not yet contain that attribute.
     */
    public void attrQNameSelected()
    {
        Name attrName = getSelectedAttributeName(false);
        if (attrName == null)
            attrName = Name.NOT_A_NAME;
        
        Entry attr = null;
        
        Name setName = (Name) setNameCombo.getSelectedItem();
        AttributeSet set = custom.attributeSets.get(setName);
        
        if (set != null) {
            attr = set.get(attrName);
        }
        
        String originalValue;
        String customValue;
        
        if (attr == null) {
            originalValue = "";
            customValue = ""; 
        } else {
            originalValue = attr.stockValueDisplayForm(custom.prefixPreferences);
            customValue = attr.customValue;
        }
        
        UIHelper.setText(originalValueArea, originalValue);
        UIHelper.colorize(originalValueArea, attr);
        UIHelper.setText(customValueArea, customValue);
        
        editStyleButton.setEnabled(
            StyleEditor.canEditStyle(attrName.localPart));
    }
    
    /**
     * Parses the trimmed editor text, resolving prefixes through the customization's preferences,
     * and returns null when the text is blank or does not parse. With doAlert, an unparsable name
     * also shows an error naming the text, and both null cases mark the field as bad; for example,
     * "   " gives no message but still flags the field.
     */
    private Name getSelectedAttributeName(boolean doAlert)
    {
        Name attrName = null;
        
        String alert = null;
        
        String text = DialogUtil.getTextField(attrQNameCombo).getText().trim();
        if (text.length() > 0) {
            attrName = Name.parse(text, true, custom.prefixPreferences);
            if (attrName == null)
                alert = Msg.msg("notAName", text);
        }
        
        if (attrName == null && doAlert) {
            if (alert != null)
                Alert.showError(this, alert);
            DialogUtil.badField(DialogUtil.getTextField(attrQNameCombo));
        }
        
        return attrName;
    }
    
    /**
     * Opens a StyleEditor on the trimmed custom value for the chosen attribute's local part and
     * puts the returned text into the custom area. A null return leaves the area untouched, and
     * nothing happens when no valid name is entered.
     */
    public void editStyle()
    {
        Name attrName = getSelectedAttributeName(false);
        if (attrName == null)
            return;
        
        String customValue = customValueArea.getText().trim();
        
        // The base URL is computed from customFile at most once per editAttribute call, since
        // editAttribute resets it to null.
        if (baseURL == null)
            baseURL = FileUtil.fileToURL(customFile);
        
        StyleEditor editor = new StyleEditor(this);
        String newCustomValue = editor.editStyle(
            attrName.localPart, customValue, baseURL);
        
        if (newCustomValue == null)
            return;
        
        UIHelper.setText(customValueArea, newCustomValue);
    }
    
    /**
     * Each failed check returns with the dialog still open so the user can correct it; only a full
     * pass sets result and closes the dialog.
     */
    public void ok()
    {
        Name setName = (Name) setNameCombo.getSelectedItem();
        // An identity comparison works here because the combo model holds the NOT_A_NAME constant
        // itself as its first item.
        if (setName == Name.NOT_A_NAME) {
            setNameCombo.requestFocus();
            return;
        }
        
        Name attrName = getSelectedAttributeName(true);
        if (attrName == null)
            return;
        
        String customValue = UIHelper.confirmValue(customValueArea);
        // A null from UIHelper.confirmValue also keeps the dialog open.
        if (customValue == null)
            return;
        
        AttributeSet set = custom.attributeSets.get(setName);
        if (set == null)
            return;
        
        Entry oldAttr = set.get(attrName);
        
        // Create and replace build the same Entry, carrying only the name and the custom value. An
        // unchanged value, such as "red" re-entered as "red", gives a null result, which the
        // caller cannot tell apart from cancel; if the old custom value is null, any entered value
        // counts as a change.
        if (oldAttr == null) {
            // Create
            
            result = new AttributeEntry(set, new Entry(attrName, null, null, null, customValue));
        } else if (customValue.equals(oldAttr.customValue)) {
            // Unchanged
            
            result = null;
        } else {
            // Replace
            
            Entry newAttr = new Entry(attrName, null, null, null, customValue);
            result = new AttributeEntry(set, newAttr);
        }
        
        setVisible(false);
        dispose();
    }
    
    public void cancel()
    {
        // A null result tells the caller of editAttribute that nothing changed.
        result = null;
        setVisible(false);
        dispose();
    }
    
    /**
     * Prepares and shows the dialog: add chooses the title, setName and attrName are preselected,
     * custom supplies the sets and prefix preferences, and customFile later gives editStyle its
     * base URL. It returns whatever ok or cancel left in result once setVisible(true) returns.
     */
    public AttributeEntry editAttribute(boolean add, Name setName, Name attrName,
                                        Customization custom, File customFile)
    {
        this.custom = custom;
        this.customFile = customFile;
        baseURL = null;
        
        setTitle(DialogUtil.dialogTitle(add ? Msg.msg("add") : Msg.msg("edit")));
        
        // The renderer gets the prefix preferences before the model is set, so set names display
        // with this customization's prefixes.
        setNameRenderer.prefixPreferences = custom.prefixPreferences;
        
        Name[] setNames = custom.getAttributeSetNames();
        // Prepending the placeholder guarantees an item at index 0 even when the customization has
        // no attribute sets.
        setNames = ArrayUtil.prepend(setNames, Name.NOT_A_NAME);
        
        setNameCombo.setModel(new DefaultComboBoxModel<>(setNames));
        
        if (setName == null) {
            // Select NOT_A_NAME.
            setNameCombo.setSelectedItem(setNames[0]); // !!! Invoke Action Listener!
        } else {
            setNameCombo.setSelectedItem(setName); // !!! Invoke Action Listener !!!
            
            // The attribute is selected only after the set selection has rebuilt the attribute
            // model; selecting its formatted qualified name runs attrQNameSelected, which fills
            // the value areas.
            if (attrName != null)
                attrQNameCombo.setSelectedItem(
                    attrName.format(true, custom.prefixPreferences));
        }
        
        setNameCombo.requestFocus();
        getRootPane().setDefaultButton(dialogButtons[0]); 
        
        pack();
        setLocationRelativeTo(dialogAnchor);
        
        // Cleared just before showing, so a result left by an earlier run of the dialog is never
        // returned.
        result = null;
        setVisible(true);
        
        return result;
    }
    
    // Attributes
    // --------------------------------------------------------------
    
    private NameRenderer setNameRenderer;
    
    /**
     * Holds Name items with NOT_A_NAME first, and the handlers cast the selection to Name.
     */
    private JComboBox setNameCombo;
    
    private JLabel usesLabel;
    
    private AttrQNameComparator attrQNameComparator;
    
    private AttrQNameRenderer attrQNameRenderer;
    
    /**
     * Holds qualified-name strings rather than Name objects; the typed text is parsed back into a
     * Name when it is needed.
     */
    private JComboBox attrQNameCombo;
    
    private JTextArea originalValueArea;
    
    private JTextArea customValueArea;
    
    private JButton editStyleButton;
    
    /**
     * Set by each editAttribute call; the handlers read the attribute sets and prefix preferences
     * from it.
     */
    private Customization custom;
    
    private File customFile;
    
    /**
     * Derived lazily from customFile by editStyle; null means it has not yet been computed for
     * this run.
     */
    private URL baseURL;
    
    /**
     * Written by ok or cancel and returned by editAttribute; null means no change.
     */
    private AttributeEntry result;
    
    // Inner Classes
    // --------------------------------------------------------------
    
    private static final class AttrQNameComparator
        implements Comparator<String>
    {
        public AttrQNameComparator()
        {
        }
        
        /**
         * Puts names already in the set (mapped to TRUE) before suggested ones, ordering each
         * group by String.compareTo; a name that is FALSE or missing from the map counts as
         * suggested. For example, fo:color=TRUE, fo:border=FALSE and fo:margin=TRUE sort to
         * fo:color, fo:margin, fo:border.
         */
        public int compare(String qName1, String qName2)
        {
            int c = 0;
            
            if (qNameToExistence.get(qName1) == Boolean.TRUE) {
                if (qNameToExistence.get(qName2) == Boolean.TRUE) {
                    c = qName1.compareTo(qName2);
                } else {
                    c = -1;
                }
            } else {
                if (qNameToExistence.get(qName2) == Boolean.TRUE) {
                    c = 1;
                } else {
                    c = qName1.compareTo(qName2);
                }
            }
            
            return c;
        }
        
        /**
         * Replaced by setNameSelected before each sort.
         */
        public Map<String, Boolean> qNameToExistence;
    }
    
    private static final class AttrQNameRenderer
        extends ZebraRenderer
    {
        public AttrQNameRenderer()
        {
            setIconTextGap(AWTUtil.px(2));
        }

        /**
         * Draws each row in a plain version of the list font and marks suggested names, those
         * mapped to FALSE, with a new-attribute icon. The icon is changed only for index >= 0, the
         * popup rows, because Swing passes -1 when drawing the combo's own display area.
         */
        public Component getListCellRendererComponent(
            JList list,
            Object value,
            int index,
            boolean isSelected,
            boolean cellHasFocus)
        {
            super.getListCellRendererComponent(list, value, index, isSelected,
                                               cellHasFocus);
            
            // The font and icon are created on first use, once the list font is known, and then
            // reused.
            if (font == null) {
                font = list.getFont();
                font = new Font(font.getFamily(), Font.PLAIN, font.getSize());
                
                newIcon = new IconResource(AttributeEditor.class,
                                           "newAttribute.png");
            }
            
            setFont(font);
            
            if (index >= 0) {
                if (qNameToExistence.get(value) == Boolean.FALSE) {
                    setIcon(newIcon);
                    setDisabledIcon(newIcon);
                } else {
                    // The icon has to be cleared explicitly because the same renderer component
                    // draws every row.
                    setIcon(null);
                    setDisabledIcon(null);
                }
            }
            
            return this;
        }
        
        /**
         * Set by setNameSelected together with the comparator's map, so the icons match the
         * current set.
         */
        public Map<String, Boolean> qNameToExistence;
        
        private Font font;
        
        private IconResource newIcon;
    }
}
