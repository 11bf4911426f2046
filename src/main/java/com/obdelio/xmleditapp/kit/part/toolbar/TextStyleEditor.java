/*
 * Shows a form for creating or changing a ToggleTextStyle menu item: an element name, an optional
 * attribute name and value, and a label. edit fills the fields from an existing item spec, or
 * leaves them empty for a new one, shows the dialog and returns the spec that ok stored, or null
 * after cancel. pasteElement can fill the form from a single element on the XML clipboard. ok
 * checks the names with the namespace prefix map that edit saved, then writes them back as a
 * TextStyle string in the spec's command parameter, the same form that edit reads through
 * fromString.
 */
package com.obdelio.xmleditapp.kit.part.toolbar;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xmledit.edit.XMLClipboard;
import com.obdelio.xmleditapp.cmd.edit.ToggleTextStyle;
import com.obdelio.xmleditapp.config.ToolBarInfo;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog used both to create and to modify a ToggleTextStyle menu item.
 *
 ******************************************************************************/

public final class TextStyleEditor
    extends DialogBase
{
    // Public

    public TextStyleEditor(Component anchor)
    {
        // The empty title is replaced in edit, which picks the add or edit title.
        super(anchor, "", 91);
    }

    public ToolBarInfo.MenuItemSpec edit(
        ToolBarInfo.MenuItemSpec spec, NamespacePrefixMap nsPrefixMap)
    {
        // Kept for formatting names here and for parsing and formatting them in pasteElement, ok
        // and defaultLabel.
        this.nsPrefixMap = nsPrefixMap;

        String elementName = "";
        String attributeName = "";
        String attributeValue = "";
        String label = "";

        String title;

        if (spec == null) {
            title = DialogUtil.dialogTitle(Msg.msg("TSLE.addItem"));
        } else {
            title = DialogUtil.dialogTitle(Msg.msg("TSLE.editItem"));

            if (spec.commandParameter != null) {
                ToggleTextStyle.TextStyle style =
                    ToggleTextStyle.TextStyle.fromString(spec.commandParameter);
                if (style != null && style.elementName != null) {
                    // Names are written with the current prefix map so the user sees prefixes
                    // known in the document.
                    elementName = style.elementName.format(false, nsPrefixMap);
                    // The form edits the first attribute test of the style.
                    if (style.attributeNames != null) {
                        attributeName =
                            style.attributeNames[0].format(true, nsPrefixMap);
                        if (style.attributeValues[0] != null) {
                            attributeValue = style.attributeValues[0];
                        }
                    }
                }
            }

            if (spec.label != null) {
                label = spec.label;
            }
        }

        setTitle(title);

        elementNameField.setText(elementName);
        attributeNameField.setText(attributeName);
        attributeValueField.setText(attributeValue);
        labelField.setText(label);

        Node[] nodes = XMLClipboard.getInstance().getNodes(null);
        // Enabled under the same test pasteElement applies: exactly one node on the clipboard, and
        // it is an element.
        pasteButton.setEnabled(nodes != null && nodes.length == 1 &&
            nodes[0].getType() == Node.Type.ELEMENT);

        getRootPane().setDefaultButton(dialogButtons[0]);

        pack();
        setLocationRelativeTo(dialogAnchor);
        elementNameField.requestFocus();
 
        // Cleared before showing so a dialog closed by cancel yields null; ok stores the new spec
        // here.
        result = null;
        setVisible(true);
        return result;
    }

    // Implementation

    private JButton        pasteButton;
    private JTextField     elementNameField;
    private JTextField     attributeNameField;
    private JTextField     attributeValueField;
    private JTextField     labelField;
    private NamespacePrefixMap nsPrefixMap;

    private ToolBarInfo.MenuItemSpec result;

    /**
     * Labels longer than 40 characters are cut to their first 40, whether typed or built by
     * defaultLabel.
     */
    private static final int LABEL_MAX_LENGTH = 40;

    protected Component createForm()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        c.insets.left = 5;
        c.insets.right = 5;
        c.anchor = GridBagConstraints.NORTHWEST;

        // ---

        JPanel tsePanel = new JPanel(new GridBagLayout());

        tsePanel.setBorder(
            BorderFactory.createTitledBorder(Msg.msg("TSE.textStyleElement")));

        c.gridx = 0;
        c.gridy = 0;

        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;

        c.insets.top = 5;
        // The titled group takes all extra space; the label rows below keep their preferred
        // height.
        panel.add(tsePanel, DialogUtil.px(c));

        // ---

        String tmp;

        tmp = Msg.msg("TSE.menuItemLabel");
        JLabel labelLabel = new JLabel(DialogUtil.buttonLabel(tmp));
        DialogUtil.setDisplayedMnemonic(labelLabel, tmp);

        c.gridy++;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.insets.top = 20;
        panel.add(labelLabel, DialogUtil.px(c));

        labelField = new JTextField(/*columns*/30);

        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets.top = 2;
        panel.add(labelField, DialogUtil.px(c));

        labelLabel.setLabelFor(labelField);

        tmp = Msg.msg("TSE.labelHint");
        HintLabel labelHint = new HintLabel(tmp);

        c.gridy++;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        // This bottom inset applies only to the hint; a fresh constraints object is made for the
        // group contents.
        c.insets.bottom = 5;
        panel.add(labelHint, DialogUtil.px(c));

        // ---

        c = new GridBagConstraints();

        c.insets.top = 5;
        c.insets.left = 5;
        c.insets.right = 5;
        c.anchor = GridBagConstraints.NORTHWEST;

        tmp = Msg.msg("TSE.pasteElement");
        pasteButton = new JButton(DialogUtil.buttonLabel(tmp));
        DialogUtil.setMnemonic(pasteButton, tmp);

        pasteButton.addActionListener(this);
        pasteButton.setActionCommand("pasteElement");

        c.gridx = 1;
        c.gridy = 0;
        // The paste button sits in column 1 beside all six rows of column 0: three labels, each
        // followed by its field.
        c.gridheight = 6;

        c.insets.left = 15;
        c.insets.bottom = 5;
        tsePanel.add(pasteButton, DialogUtil.px(c));

        // ---

        tmp = Msg.msg("TSE.elementName");
        JLabel elementNameLabel = new JLabel(DialogUtil.buttonLabel(tmp));
        DialogUtil.setDisplayedMnemonic(elementNameLabel, tmp);

        c.gridx = 0;
        c.gridy = 0;
        // Reset to one row after the paste button's span.
        c.gridheight = 1;

        c.insets.left = 5;
        c.insets.bottom = 0;
        tsePanel.add(elementNameLabel, DialogUtil.px(c));

        elementNameField = new JTextField(/*columns*/30);

        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets.top = 2;
        tsePanel.add(elementNameField, DialogUtil.px(c));

        elementNameLabel.setLabelFor(elementNameField);

        // ---

        tmp = Msg.msg("TSE.attributeName");
        JLabel attributeNameLabel = new JLabel(DialogUtil.buttonLabel(tmp));
        DialogUtil.setDisplayedMnemonic(attributeNameLabel, tmp);

        c.gridy++;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        c.insets.top = 10;
        tsePanel.add(attributeNameLabel, DialogUtil.px(c));

        attributeNameField = new JTextField(/*columns*/30);

        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets.top = 2;
        tsePanel.add(attributeNameField, DialogUtil.px(c));

        attributeNameLabel.setLabelFor(attributeNameField);

        // ---

        tmp = Msg.msg("TSE.attributeValue");
        JLabel attributeValueLabel = new JLabel(DialogUtil.buttonLabel(tmp));
        DialogUtil.setDisplayedMnemonic(attributeValueLabel, tmp);

        c.gridy++;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        c.insets.top = 10;
        tsePanel.add(attributeValueLabel, DialogUtil.px(c));

        attributeValueField = new JTextField(/*columns*/30);

        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets.top = 2;
        c.insets.bottom = 5;
        tsePanel.add(attributeValueField, DialogUtil.px(c));

        attributeValueLabel.setLabelFor(attributeValueField);

        // ---

        return panel;
    }

    public void pasteElement()
    {
        Name elementName = null;
        Name attributeName = null;
        String attributeValue = null;

        Node[] nodes = XMLClipboard.getInstance().getNodes(null);
        if (nodes != null && nodes.length == 1 &&
            nodes[0].getType() == Node.Type.ELEMENT) {
            
            Element elem = (Element) nodes[0];

            elementName = elem.getName();

            // The attribute is taken only when the element has exactly one; with none or several,
            // only the element name is used.
            if (elem.getAttributeCount() == 1) {
                Attribute attr = elem.getAttributes().next();

                attributeName = attr.name;                
                attributeValue = attr.value.trim();
                // A blank value or the literal "???" counts as no value, so the style tests only
                // that the attribute exists.
                if (attributeValue.length() == 0 ||
                    "???".equals(attributeValue)) {

                    attributeValue = null;
                }
            }
        }

        if (elementName == null) {
            // Nothing in the form changes when the clipboard holds no single element.
            Alert.showError(this, Msg.msg("TSE.unusableClipboardContent"));
            return;
        }

        // The label is overwritten with one built from the pasted names, not kept from what was
        // typed before.
        labelField.setText(defaultLabel(elementName, attributeName,
            attributeValue));

        String name = elementName.format(/*attributeName*/false, nsPrefixMap);
        elementNameField.setText(name);

        name = "";
        if (attributeName != null) {
            name = attributeName.format(/*attributeName*/true, nsPrefixMap);
        }
        attributeNameField.setText(name);

        if (attributeValue == null) {
            attributeValue = "";
        }
        attributeValueField.setText(attributeValue);
    }

    public void ok()
    {
        String tmp = elementNameField.getText().trim();

        if (tmp.length() == 0) {
            // The element name is the only required field; the dialog stays open after an error.
            DialogUtil.badField(elementNameField);
            return;
        }

        Name elementName = Name.parse(tmp, false, nsPrefixMap);
        if (elementName == null) {
            Alert.showError(this, Msg.msg("TSE.notAQName", tmp));
            DialogUtil.badField(elementNameField);
            return;
        }

        Name attributeName = null;

        tmp = attributeNameField.getText().trim();
        if (tmp.length() > 0) {
            attributeName = Name.parse(tmp, true, nsPrefixMap);
            if (attributeName == null) {
                Alert.showError(this, Msg.msg("TSE.notAQName", tmp));
                DialogUtil.badField(attributeNameField);
                return;
            }
        }

        String attributeValue = null;

        // A value typed without an attribute name is ignored.
        if (attributeName != null) {
            tmp = attributeValueField.getText().trim();
            if (tmp.length() > 0) {
                attributeValue = tmp;
            }
        }

        String label = labelField.getText().trim();
        int len = label.length();
        if (len == 0) {
            label = defaultLabel(elementName, attributeName, attributeValue);
        } else {
            if (len > LABEL_MAX_LENGTH) {
                label = label.substring(0, LABEL_MAX_LENGTH);
            }
        }

        result = new ToolBarInfo.MenuItemSpec();
        result.label = label;

        ToggleTextStyle.TextStyle style = new ToggleTextStyle.TextStyle();
        style.elementName = elementName;
        if (attributeName != null) {
            style.attributeNames = new Name[] { attributeName };
            style.attributeValues = new String[] { attributeValue };
            // A one-slot boolean array starts false, so the attribute test is not negated.
            style.attributeNegations = new boolean[1];
        }

        // The label and this parameter form the result that edit returns.
        result.commandParameter = style.toString();

        // ---

        setVisible(false);
        dispose();
    }

    private String defaultLabel(Name elementName, Name attributeName,
        String attributeValue)
    {
        // Example: element span, attribute class, value bold gives "span[bold]"; with no value it
        // gives "span[class]"; with no attribute it gives "span".
        String label = elementName.format(/*attributeName*/false, nsPrefixMap);

        if (attributeName != null) {
            StringBuilder buf = new StringBuilder();
            buf.append(label);

            if (attributeName != null) {
                buf.append('[');
                if (attributeValue != null) {
                    buf.append(attributeValue);
                } else {
                    buf.append(attributeName.format(/*attributeName*/true,
                            nsPrefixMap));                    
                }
                buf.append(']');
            }

            label = buf.toString();
        }

        if (label.length() > LABEL_MAX_LENGTH) {
            label = label.substring(0, LABEL_MAX_LENGTH);
        }

        return label;
    }

    public void cancel()
    {
        // A cancelled dialog makes edit return null even if ok had failed validation earlier.
        result = null;

        // ---

        setVisible(false);
        dispose();
    }
}
