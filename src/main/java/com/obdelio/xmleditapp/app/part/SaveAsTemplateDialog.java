/*
 * Provides a dialog base that asks for a new template name and lists the existing templates, each
 * of which can be removed after confirmation. Subclasses change its behavior through hooks:
 * createSubForm, getHint, createTemplateRenderer, canRemoveTemplate, removeTemplate(Object),
 * validate and fillForm. A caller uses getTemplateName, which fills the list, shows the dialog and
 * then returns the field result. ok() or cancel() sets that result before hiding the dialog. While
 * the dialog is open, list selection changes decide whether the remove button is enabled.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.XMLText;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog prompting the user for the name of a new template and showing the
 * list of existing templates.
 */
public abstract class SaveAsTemplateDialog
    extends DialogBase
    implements ListSelectionListener
{
    /**
     * Both labels are assigned before initialize() runs in the constructor, because createForm()
     * reads them.
     */
    protected String templateNameLabel;
    protected String existingTemplatesLabel;

    protected JTextField nameField;
    protected JList templateList;
    protected JButton removeButton;

    /**
     * Holds null while the dialog is open and after a cancel, and holds the non-null value from
     * validate() after a successful OK.
     */
    protected Object result;

    protected SaveAsTemplateDialog(Component dialogAnchor, String title,
                                   String templateNameLabel,
                                   String existingTemplatesLabel)
    {
        super(dialogAnchor, title, true);

        this.templateNameLabel = templateNameLabel;
        this.existingTemplatesLabel = existingTemplatesLabel;

        initialize(dialogAnchor, 90);
    }

    /**
     * Builds the form as one column of rows: the name label, the name field, an optional subform,
     * and a titled panel holding the template list. Only the titled panel gets a vertical weight,
     * so extra height goes to the list.
     */
    protected Component createForm()
    {
        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

	// Name

        c.insets.top = 5;
        c.insets.left = 5;
        c.insets.right = 5;
        c.anchor = GridBagConstraints.NORTHWEST;

        String label = templateNameLabel;
        JLabel nameLabel = new JLabel(DialogUtil.buttonLabel(label));
        DialogUtil.setDisplayedMnemonic(nameLabel, label);
        c.gridx = 0;
        c.gridy = 0;
        form.add(nameLabel, DialogUtil.px(c));

        nameField = new JTextField(40);
        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.f;
        c.insets.top = 2;
        form.add(nameField, DialogUtil.px(c));

        // Links the label to the text field, so the label's mnemonic refers to nameField.
        nameLabel.setLabelFor(nameField);

        // Optional subform

        Component subForm = createSubForm();

        // The row counter only advances when a subform exists, so without one the template panel
        // follows the name field directly.
        if (subForm != null) {
            c.gridy++;
            c.insets.top = 5;
            form.add(subForm, DialogUtil.px(c));
        }

        // List of existing templates

        JPanel existingForm = new JPanel(new GridBagLayout());
        existingForm.setBorder
            (BorderFactory.createTitledBorder(existingTemplatesLabel));

        c.gridy++;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.f;
        c.weighty = 1.f;
        c.insets.top = 15;
        c.insets.bottom = 5;
        form.add(existingForm, DialogUtil.px(c));

        GridBagConstraints e = new GridBagConstraints();

        e.insets.top = 5;
        e.insets.left = 5;
        e.anchor = GridBagConstraints.NORTHWEST;

        templateList = new JList();
        templateList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The list sizes its cells from this prototype string, so its preferred width does not
        // depend on the template labels.
        templateList.setPrototypeCellValue
            ("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
        templateList.setVisibleRowCount(10);

        templateList.setCellRenderer(createTemplateRenderer());
        // The dialog listens to its own list, so valueChanged() can keep the remove button in step
        // with the selection.
        templateList.addListSelectionListener(this);

        JScrollPane list = new JScrollPane(templateList);

        e.gridx = 0;
        e.gridy = 0;
        e.fill = GridBagConstraints.BOTH;
        e.weightx = 1.f;
        e.weighty = 1.f;
        existingForm.add(list, DialogUtil.px(e));

        // Remove button

        label = Msg.msg("SATD.removeTemplate");
        removeButton = new JButton(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(removeButton, label);
        removeButton.addActionListener(this);
        // This command string matches the public method removeTemplate().
        removeButton.setActionCommand("removeTemplate");

        // The remove button goes in column 1 beside the list, with no fill or weight, so it keeps
        // its natural size.
        e.gridx++;
        e.fill = GridBagConstraints.NONE;
        e.weightx = 0.f;
        e.weighty = 0.f;
        e.insets.right = 5;
        existingForm.add(removeButton, DialogUtil.px(e));

        // Hint

        HintLabel hintLabel = new HintLabel(getHint());

        // The hint returns to column 0 on the next row and spans both columns below the list and
        // the button.
        e.gridx = 0;
        e.gridy++;
        e.gridwidth = 2;
        e.insets.top = 2;
        e.insets.bottom = 5;
        existingForm.add(hintLabel, DialogUtil.px(e));

        return form;
    }

    // Overriders should add their components - most likely as a subform - in
    // their implementation of createSubForm().

    protected Component createSubForm()
    {
        return null;
    }

    protected String getHint()
    {
        return Msg.msg("SATD.aboutGrayedItems");
    }

    // Overridable

    protected ListCellRenderer createTemplateRenderer()
    {
        return new DefaultListCellRenderer();
    }

    /**
     * Ignores intermediate events while a selection is still changing. The button is enabled only
     * when an item is selected and the canRemoveTemplate() hook accepts it.
     */
    public void valueChanged(ListSelectionEvent event)
    {
        if (event.getValueIsAdjusting()) {
            return;
        }

        Object template = templateList.getSelectedValue();

        // Must do it, see canRemoveTemplate().
        removeButton.setEnabled
            (template != null && canRemoveTemplate(template));
    }

    /**
     * Does nothing when no item is selected or when the user declines the confirmation. It also
     * stops if the removeTemplate(Object) hook returns false. On success it rebuilds the list
     * without the item. For example, with 3 items and index 1 selected, the new list has 2 items
     * and scrolls to index 1.
     */
    public void removeTemplate()
    {
        int selected = templateList.getSelectedIndex();

        if (selected < 0) {
            return;
        }

        if (!Alert.confirm(this, Msg.msg("SATD.confirmRemoveTemplate"))) {
            return;
        }

        // This is a snapshot of the model, so `selected` still indexes the same item when the hook
        // is called.
        Object[] items = getTemplateItems();

        if (!removeTemplate(items[selected])) {
            return;
        }

        items = ArrayUtil.removeAt(items, selected);

        templateList.setListData(items);
        templateList.clearSelection();
        templateList.ensureIndexIsVisible(selected);
    }

    /**
     * Copies the current list model into a new array each time, in display order.
     */
    protected Object[] getTemplateItems()
    {
        ListModel listModel = templateList.getModel();
        int len = listModel.getSize();

        Object[] items = new Object[len];
        for (int itemNo = 0; itemNo < len; ++itemNo) {
            items[itemNo] = listModel.getElementAt(itemNo);
        }

        return items;
    }

    /**
     * Default hooks: every template may be removed, and removal always reports success without
     * touching anything else.
     */
    protected boolean canRemoveTemplate(Object template)
    {
        return true;
    }

    protected boolean removeTemplate(Object template)
    {
        return true;
    }

    public void ok()
    {
        // Normalizes the title with XMLText.collapseWhiteSpace first. If the result is empty, for
        // example from a title of only spaces, the field is marked bad and the dialog stays open.
        String title = XMLText.collapseWhiteSpace(nameField.getText());
        if (title.length() == 0) {
            DialogUtil.badField(nameField);
            return;
        }

        result = validate(title);
        // A null from validate() keeps the dialog open. result stays null, so the caller would see
        // a cancel if the user then closes it.
        if (result == null) {
            return;
        }

        setVisible(false);
        dispose();
    }

    protected Object validate(String title)
    {
        return title;
    }

    public void cancel()
    {
        result = null;
        setVisible(false);
        dispose();
    }

    // Returns the object returned by validate() or null if the dialog was
    // canceled.

    public Object getTemplateName(Object[] existingTemplates)
    {
        fillForm(existingTemplates);

        getRootPane().setDefaultButton(dialogButtons[0]); // "OK".

        pack();
        setLocationRelativeTo(dialogAnchor);

        nameField.requestFocus();

        result = null;
        setVisible(true);

        return result;
    }

    protected void fillForm(Object[] existingTemplates)
    {
        nameField.setText("");

        // A null argument is treated as an empty list.
        if (existingTemplates == null) {
            existingTemplates = new Object[0];
        }

        templateList.setListData(existingTemplates);
        templateList.clearSelection();
        templateList.ensureIndexIsVisible(0);
        // The selection was just cleared, so no item is removable until the user selects one.
        removeButton.setEnabled(false);
    }
}
