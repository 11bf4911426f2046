/*
 * Base renderer for a value editor drawn as a single-line text field with a button at its right,
 * both inside a transparent panel. Subclasses supply the button icon and what the button does, and
 * may override the column count. doCreateComponent wires the field so that typing marks a commit
 * as pending and notifies the document. Enter commits, losing focus triggers an auto-commit, and
 * Escape calls configure while edits are pending. setValue raises the panel's "settingValue"
 * property while it writes text, so programmatic updates are not taken for user edits.
 */
package com.obdelio.xmledit.form;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.edit.SendDocumentEvent;
import com.obdelio.xmledit.styledgadget.ComponentImageBox;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;

/**
 * The text field must stay at child index 0 and the button at index 1, since getTextField and
 * getButton look them up by position.
 */
public abstract class EnhancedFieldRenderer extends ValueEditorRenderer
{
	// enhancedFieldRenderer ::=
	//    '@' renderer-name '{'
	//       'columns:' ''?
	//    '}'

	// Number of columns in the text field portion of this renderer.
	public int columns = -1;

	// Template for getSize in getTemplate. This is a JPanel = the enhanced
	// text field = JTextField + JButton.
	private JPanel template = null;
	
	/**
	 * Passes the rendering rule name to the superclass unchanged.
	 */
	protected EnhancedFieldRenderer(String renderingRule)
	{
		super(renderingRule);
	}

	/** Same as ValueEditorRenderer.setParameters. */
	@Override
	public void setParameters(StyleValue[] parameters, Style style,
							  StyledViewFactory viewFactory, 
							  Element context, Name property)
	{
		super.setParameters(parameters, style, viewFactory, context, property);

		// Drops an unpaired trailing parameter, as in DatePickerRenderer.
		final int nparams = (parameters.length / 2) * 2;

		for (int i = 0; i < nparams; i += 2) {
			StyleValue parameterName = parameters[i];

			// Returns at the first non-identifier name, so later pairs, including a later columns
			// pair, are not read.
			if (parameterName.type != StyleValue.Type.IDENTIFIER)
				return; // FIXME: syntax error.

			String name = parameterName.string;
			StyleValue parameterValue = parameters[i + 1];

			if ("columns".equals(name)) {
				// A missing or unreadable value yields -1, which getColumns treats as not set.
				this.columns = parameterValue.intValue(context, -1);
			}
		}
	}

	/** Same as ValueEditorRenderer.hashCode. */
	@Override
	public int hashCode()
	{
		// Mixes in columns, the only field that sameEnhancedFieldRenderer adds to the comparison.
		return super.hashCode() ^ columns;
	}

	/** Same as ValueEditorRenderer.equals. */
	@Override
	public boolean equals(Object obj) 
	{
		if (obj == null || !(obj instanceof EnhancedFieldRenderer))
			return false;
		else
			return sameEnhancedFieldRenderer((EnhancedFieldRenderer) obj);
	}

	/** Same as ValueEditorRenderer.sameValueEditorRenderer. */
	protected boolean sameEnhancedFieldRenderer(EnhancedFieldRenderer renderer)
	{
		if (!sameValueEditorRenderer(renderer))
			return false;
		
		return (columns == renderer.columns);
	}

	// ValueEditorRenderer .........................................

	/** Overridden. */
	@Override
	public Component getTemplate()
	{
		// Built once on first request, so its width reflects the column count at that moment and
		// is reused afterwards.
		if (template == null) {
			template = createPanel();
		}

		return template;
	}

	private JPanel createPanel()
	{
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setOpaque(false);		

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.VERTICAL; 

		// getColumns is virtual, so a subclass's derived width is used here.
		JTextField textField = new JTextField(getColumns());
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		// The field takes all extra horizontal space while the button keeps its natural size.
		constraints.weightx = 1.0;
		panel.add(textField, DialogUtil.px(constraints));

		Icon icon = getButtonIcon();
		JButton button = new JButton(icon);
		IconResource.setDisabledIcon(button, icon);
		DialogUtil.setIconic(button);
		constraints.gridx++;
		constraints.fill = GridBagConstraints.NONE;
		constraints.weightx = 0.0;
		panel.add(button, DialogUtil.px(constraints));

		return panel;
	}

	protected int getColumns()
	{
		// Zero or negative means unset and gives a default of 20 columns.
		return (columns <= 0)? 20 : columns;
	}

	/** Overridden. */
	@Override
	protected Component doCreateComponent(final ValueEditorVP editor)
	{
		// Each editor gets its own panel; unlike the template, it is not shared.
		final JPanel panel = createPanel();

		final JTextField textField = getTextField(panel);			
		textField.getDocument().addDocumentListener(
			new DocumentListener() {
				public void insertUpdate(DocumentEvent event) {
					needCommit();
				}
				
				public void removeUpdate(DocumentEvent event) {
					needCommit();
				}
				
				public void changedUpdate(DocumentEvent event) {}
				
				private void needCommit()
				{
					// Edits made while setValue is writing are ignored; this also covers the
					// "settingValue" property being absent.
					if (!Boolean.TRUE.equals(panel.
											 getClientProperty("settingValue"))) {
						// Only the first edit after a commit marks the editor and announces
						// pending changes; later keystrokes do nothing until the next commit.
						if (!isCommitNeeded(editor, panel)) {
							setCommitNeeded(editor, panel, true);
							
							SendDocumentEvent.pendingChanges(
								editor.getView().getModel().getDocument());
						}
					}
				}
			});
		
		panel.putClientProperty("settingValue", Boolean.FALSE);

		// JTextField fires an action on Enter; it commits only if something changed.
		textField.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					if (isCommitNeeded(editor, panel)) {
						commit(editor, panel, true);
					}
				}
			});			
				
		// Shared by the field and the button, so leaving either one triggers an auto-commit of
		// pending edits, including focus moving from the field to the button.
		FocusAdapter focusListener = new FocusAdapter() {
				public void focusLost(FocusEvent event) {
					if (isCommitNeeded(editor, panel)) {
						editor.autoCommit(event);
					}
				}
			};
		
		textField.addFocusListener(focusListener);
			
		// Creates an unnamed child of the field's current keymap so the Escape binding applies to
		// this field alone and other fields sharing the parent keymap are not altered.
		Keymap keymap = JTextComponent.addKeymap(null, textField.getKeymap());
		keymap.addActionForKeyStroke(
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), 
			new AbstractAction() {
				public void actionPerformed(ActionEvent evt) {
					if (isCommitNeeded(editor, panel)) {
						// Runs only while edits are pending; with nothing pending, Escape does
						// nothing here.
						configure(editor, panel);
					}
				}
			});
			
		textField.setKeymap(keymap);

		JButton button = getButton(panel);
		// The subclass wires the button before the shared focus listener is added.
		activateButton(editor, panel, textField, button);
		button.addFocusListener(focusListener);

		return panel;
	}

	protected static final JTextField getTextField(Component component)
	{
		// Assumes the component is a panel from createPanel; any other component fails with a
		// ClassCastException.
		return (JTextField) ((JPanel) component).getComponent(0);
	}
	
	protected static final JButton getButton(Component component)
	{
		return (JButton) ((JPanel) component).getComponent(1);
	}
	
	protected abstract Icon getButtonIcon();
	
	protected abstract void activateButton(
		ValueEditorVP editor, JPanel panel, 
		JTextField textField, JButton button);

	/** Overridden. */
	@Override
	protected boolean setValue(ValueEditorVP editor, 
							   Component component, String value)
	{
		JPanel panel = (JPanel) component;
		// Raised around setText so the document events it fires are not counted as user edits; a
		// null value clears the field.
		panel.putClientProperty("settingValue", Boolean.TRUE);
		
		if (value == null) {
			value = "";
		}
		getTextField(component).setText(value);
		
		panel.putClientProperty("settingValue", Boolean.FALSE);
		return true;
	}
	
	/** Overridden. */
	@Override
	protected String getValue(ValueEditorVP editor, Component component)
	{
		return getTextField(component).getText();
	}
	
	/** Overridden. */
	@Override
	protected void showError(ValueEditorVP editor, 
							 Component component)
	{
		JTextField textField = getTextField(component);
		// Beeps, then selects all the text and focuses the field so the user can retype the bad
		// value at once.
		textField.getToolkit().beep();
		textField.selectAll();
		textField.requestFocus();
	}
	
	/** Overridden. */
	@Override
	protected void setFont(ValueEditorVP editor, 
						   Component component, Font font)
	{
		getTextField(component).setFont(font);
	}
	
	/** Overridden. */
	@Override
	protected void setForeground(ValueEditorVP editor, 
								 Component component, Color color)
	{
		getTextField(component).setForeground(color);
	}
	
	/** Overridden. */
	@Override
	protected void setBackground(ValueEditorVP editor, 
								 Component component, Color color)
	{
		getTextField(component).setBackground(color);
	}
	
	/** Overridden. */
	@Override
	protected void setOpaque(ValueEditorVP editor, 
							 Component component, boolean isOpaque)
	{
		// nop
	}

	/** Overridden. */
	@Override
	public int getFirstBaseLine(ComponentImageBox box)
	{
		return FormUtil.getBaseLine((ValueEditorVP) box);
	}

	/** Overridden. */
	@Override
	public int getLastBaseLine(ComponentImageBox box)
	{
		// The single-line field has one baseline, so the first and last are the same.
		return getFirstBaseLine(box);
	}
}
