/*
 * Runs a modal dialog that asks for a new template name and lists existing templates, one of which
 * the user may delete. getTemplateName fills the form, shows the dialog and blocks until ok or
 * cancel hides it, then returns the result field that ok sets from validate and cancel clears.
 * Subclasses adjust it through hooks: createSubForm adds fields, createTemplateRenderer and
 * getHint change the list area, canRemoveTemplate gates the remove button through valueChanged,
 * and removeTemplate(Object) does the real deletion before the list is rebuilt.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.XMLText;

import java.awt.Component;
import java.awt.Dialog;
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
 * Skeletal class for "Save as template" dialogs.
 */
public abstract class SaveAsTemplateDialog extends DialogBase implements
    ListSelectionListener
{
    protected String templateNameLabel;
    protected String existingTemplatesLabel;

    protected JTextField nameField;
    protected JList templateList;
    protected JButton removeButton;

    /**
     * Holds the value validate returned when ok succeeded, or null after cancel; getTemplateName
     * returns it once the modal dialog is hidden.
     */
    protected Object result;
    
    protected SaveAsTemplateDialog(Dialog owner, String dialogTitle,
                                   String templateNameLabel,
                                   String existingTemplatesLabel)
    {
	super(owner, dialogTitle, true); // modal

	this.templateNameLabel = templateNameLabel;
	this.existingTemplatesLabel = existingTemplatesLabel;

        initialize(owner, 90);
    }

    protected SaveAsTemplateDialog(Component dialogAnchor, String dialogTitle,
                                   String templateNameLabel,
                                   String existingTemplatesLabel)
    {
	super(dialogAnchor, dialogTitle, true); // modal

	this.templateNameLabel = templateNameLabel;
	this.existingTemplatesLabel = existingTemplatesLabel;

        initialize(dialogAnchor, 90);
    }

    /* Override */
    protected Component createForm()
    {
	final int GAP = 5;

	JPanel p = new JPanel(new GridBagLayout());

	GridBagConstraints gbc = new GridBagConstraints();
	gbc.insets.top = GAP;
	gbc.insets.left = GAP;
	gbc.insets.right = GAP;

	gbc.anchor = GridBagConstraints.NORTHWEST;

        gbc.gridx = 0;
        gbc.gridy = 0;
        	
        String templateNameLabel = this.templateNameLabel;
	JLabel nameLabel = new JLabel(DialogUtil.buttonLabel(templateNameLabel));
        DialogUtil.setDisplayedMnemonic(nameLabel, templateNameLabel);
        p.add(nameLabel, gbc);
        
	nameField = new JTextField(40);
	gbc.gridy++;
	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.weightx = 1.0;
	// GAP/2 is 2 with integer division, so the field sits closer to its label than other rows sit
	// to each other.
	gbc.insets.top = GAP/2;
        p.add(nameField, gbc);

        nameLabel.setLabelFor(nameField);

	Component more = createSubForm();
	if (more != null)
	{
	    gbc.gridy++;
	    // The sub-form keeps the horizontal fill and weightx set for the name field, so it
	    // stretches with the dialog too.
	    gbc.insets.top = GAP; // back to normal

	    p.add(more, gbc);
	}

	// Panel labelled with "Existing templates".
	JPanel templatesPanel = new JPanel(new GridBagLayout());
	templatesPanel.setBorder(BorderFactory.createTitledBorder(existingTemplatesLabel));

	gbc.gridy++;

	gbc.fill = GridBagConstraints.BOTH;
	gbc.weightx = 1.0;
	gbc.weighty = 1.0;
	// A 15-pixel top inset sets the list panel apart, and weighty 1.0 makes it take all extra
	// height when the dialog is resized.
	gbc.insets.top = 3*GAP;
	gbc.insets.bottom = GAP;

        p.add(templatesPanel, gbc);

	// The inner panel gets its own constraints so changes here do not disturb the outer layout's
	// gbc.
	GridBagConstraints gbc2 = new GridBagConstraints();
	gbc2.insets.top = GAP;
	gbc2.insets.left = GAP;

	gbc2.anchor = GridBagConstraints.NORTHWEST;

	templateList = new JList();
        templateList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	// A 50-character prototype fixes the list's preferred cell width, so packing does not depend
	// on the template names shown.
	templateList.setPrototypeCellValue(
	    "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx"
	);
	templateList.setVisibleRowCount(10);

	ListCellRenderer renderer = createTemplateRenderer();
	templateList.setCellRenderer(renderer);

	templateList.addListSelectionListener(this);

	JScrollPane sp = new JScrollPane(templateList);

	gbc2.gridx = 0;
	gbc2.gridy = 0;

	gbc2.fill = GridBagConstraints.BOTH;
	gbc2.weightx = 1.0;
	gbc2.weighty = 1.0;

	templatesPanel.add(sp, gbc2);

	String removeLabel = Msg.msg("SATD.removeTemplate");
	removeButton = new JButton(DialogUtil.buttonLabel(removeLabel));
	DialogUtil.setMnemonic(removeButton, removeLabel);
	removeButton.addActionListener(this);
	// The command string matches the public removeTemplate() method's name.
	removeButton.setActionCommand("removeTemplate");

	gbc2.gridx++;

	gbc2.fill = GridBagConstraints.NONE;
	gbc2.weightx = 0.0;
	gbc2.weighty = 0.0;
	gbc2.insets.right = GAP;

	templatesPanel.add(removeButton, gbc2);

	HintLabel fgBgHint = new HintLabel(getHint());

	gbc2.gridx = 0;
	gbc2.gridy++;

	// Spanning both columns lets the hint run under the list and the remove button.
	gbc2.gridwidth = 2;
	gbc2.insets.top = GAP/2;
	gbc2.insets.bottom = GAP;

	templatesPanel.add(fgBgHint, gbc2);

	return p;
    }

    /**
     * Returns an optional additional form, or null if there is none.
     */
    protected Component createSubForm()
    {
	return null;
    }

    protected String getHint()
    {
	return Msg.msg("SATD.aboutGrayedItems");
    }

    protected ListCellRenderer createTemplateRenderer()
    {
	return new DefaultListCellRenderer(); // default
    }

    // ListSelectionListener
    
    public void valueChanged(ListSelectionEvent ev)
    {
	// Events fired while a selection is still changing are ignored; only the final selection
	// updates the button.
	if (ev.getValueIsAdjusting())
	    return;

	Object selected = templateList.getSelectedValue();
        removeButton.setEnabled(selected != null && canRemoveTemplate(selected));
    }

    public void removeTemplate()
    {
	// Removal order: take the selected index, confirm, let the subclass delete the item, then
	// rebuild the list without it; a negative index means nothing is selected.
	int selected = templateList.getSelectedIndex();
	if (selected < 0)
	    return;

	if (!Alert.confirm(
                this, // Component
                Msg.msg("SATD.confirmRemoveTemplate") // message
            ))
	    return;

	Object[] templates = getTemplateItems();
	// If the subclass refuses or fails, the list is left unchanged.
	if (!removeTemplate(templates[selected]))
	    return;

        Object[] newTemplates = ArrayUtil.removeAt(templates, selected);

        templateList.setListData(newTemplates);
        templateList.clearSelection();
        // With no selection left, valueChanged disables the remove button; scrolling to the old
        // index keeps the view near the removed row.
        templateList.ensureIndexIsVisible(selected);
    }

    /**
     * Returns all the items currently shown in the template list.
     */
    protected Object[] getTemplateItems()
    {
	// Copies the model into an array so removeTemplate can index it with the list's selected
	// index.
	ListModel model = templateList.getModel();
	int n = model.getSize();
	Object[] items = new Object[n];

	for (int i = 0; i < n; ++i)
	    items[i] = model.getElementAt(i);

	return items;
    }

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
        // Collapsing whitespace makes an all-blank name empty so it is rejected, and turns "  a
        // b " into "a b" before validation.
        String name = XMLText.collapseWhiteSpace(nameField.getText());
        if (name.length() == 0)
        {
            DialogUtil.badField(nameField);
            return;
        }
        
	// A null from validate keeps the dialog open so the user can correct the name.
	result = validate(name);
        if (result == null)
            return;
        
	// Hiding the modal dialog lets the blocked setVisible(true) in getTemplateName return.
	setVisible(false);
	dispose();
    }

    /**
     * Validates the name of the template being created.
     *
     * @return the result to return from getTemplateName() or null if validation
     * has failed.
     */
    protected Object validate(String name)
    {
        return name;
    }

    public void cancel()
    {
        result = null;

	setVisible(false);
	dispose();
    }

    /**
     * Returns the name of the new template.
     *
     * @param templates existing templates listed in the dialog; may be null.
     * @return the result of validate() or null if the dialog was canceled.
     */
    public Object getTemplateName(Object[] templates)
    {
	fillForm(templates);

        // The base class's first dialog button becomes the default, so Enter activates it.
        getRootPane().setDefaultButton(dialogButtons[0]);
	pack();
        setLocationRelativeTo(dialogAnchor);

	nameField.requestFocus();

        // modal operation
        result = null;
	setVisible(true);

        return result;
    }

    protected void fillForm(Object[] templates)
    {
	nameField.setText("");

	// A null array is shown as an empty list.
	if (templates == null)
	    templates = new Object[0];

	templateList.setListData(templates);
	templateList.clearSelection();
	templateList.ensureIndexIsVisible(0);
        
        // Nothing is selected yet, so remove stays disabled until valueChanged sees a removable
        // selection.
        removeButton.setEnabled(false);
    }
}
