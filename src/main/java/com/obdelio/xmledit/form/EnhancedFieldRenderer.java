/*
 * Base for attribute editors made of a text field with a small icon button to its right, laid out
 * in one panel. Subclasses supply the button icon and wire the button in activateButton, while
 * this class handles the text field. Typing marks the editor as needing a commit and reports
 * pending changes to the document once, Enter commits, focus leaving the field or the button
 * triggers the editor's auto-commit, and Escape restores the value through configure. setValue
 * fills the field under a client-property flag so programmatic changes do not count as edits.
 * Style fonts and colours go to the text field only, and the panel stays transparent.
 */
package com.obdelio.xmledit.form;

import com.obdelio.guiutil.DialogUtil;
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
 * Renderer based on a JTextField associated with some button placed on
 * its right. When edited, it "looks like" a better looking JTextField.
 */
public abstract class EnhancedFieldRenderer extends ValueEditorRenderer
{
    /**
     * Number of columns in the associated JTextField.
     * <p>Default is -1, i.e. 20 columns.
     */
    public int columns;

    /** The template component. */
    private JPanel tc;

    protected EnhancedFieldRenderer(String rendererName)
    {
        super(rendererName);
        // -1 means unset; getColumns turns it into 20.
        columns = -1;
        tc = null;
    }

    public void setParameters(StyleValue[] parameters, Style viewStyle,
                              StyledViewFactory viewFactory,
                              Element context, Name attrName)
    {
        super.setParameters(parameters, viewStyle, viewFactory, 
                            context, attrName);

        int size = parameters.length;
        // Only full name/value pairs are read; a trailing odd value is ignored.
        int i2 = size / 2 * 2;

        for (int i = 0; i < i2; i += 2) {
            StyleValue factoryParameterName = parameters[i];
            // A non-identifier name stops the scan, keeping whatever columns value earlier pairs
            // set.
            if (factoryParameterName.type != StyleValue.Type.IDENTIFIER)
                // ERROR.
                return;

            String name = factoryParameterName.string;
            StyleValue value = parameters[i+1];

            if ("columns".equals(name)) {
                // A value that cannot be read as an int gives -1, meaning the default width; if
                // columns appears twice, the last one wins.
                columns = value.intValue(context, -1);
            }
        }
    }

    public int hashCode()
    {
        // columns takes part in equality and hashing, so renderers with different widths stay
        // distinct.
        return super.hashCode() ^ columns;
    }

    public boolean equals(Object obj)
    {
        if (obj != null && obj instanceof EnhancedFieldRenderer) {
	    if (!super.equals(obj)) return false;
            EnhancedFieldRenderer other = (EnhancedFieldRenderer)obj;
            return columns == other.columns;
        }

        return false;
    }

    // -----------------------------------------------------------------------
    // ValueEditor metods
    // -----------------------------------------------------------------------

    public Component getTemplate()
    {
        // Created on first request and reused; unlike the edited panels it has no listeners
        // attached.
        if (tc == null) {
            tc = createPanel();
        }

        return tc;
    }

    // -----------------------------------------------------------------------
    // private's
    // -----------------------------------------------------------------------

    private JPanel createPanel()
    {
        // Child order matters: getTextField and getButton fetch the field as component 0 and the
        // button as component 1.
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;

        JTextField textField = new JTextField(getColumns());
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // Only the field takes extra width; the button keeps its preferred size at the right.
        gbc.weightx = 1.0;
        panel.add(textField, gbc);
        
        JButton button = new JButton(getButtonIcon());
        DialogUtil.setIconic(button);
        gbc.gridx++;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        panel.add(button, gbc);

        return panel;
    }

    protected int getColumns()
    {
        // Zero or negative means the default; for example, columns -1 gives 20 and 35 stays 35.
        return columns <= 0 ? 20 : columns;
    }

    // -----------------------------------------------------------------------
    // ValueEditor abstract methods
    // -----------------------------------------------------------------------

    protected Component doCreateComponent(final ValueEditorVP editor)
    {
        final JPanel panel = createPanel();

        JTextField textField = getTextField(panel);

        // Inserts and removals count as edits; attribute-only changes are ignored.
        textField.getDocument().addDocumentListener(
            new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    needCommit();
                }

                public void removeUpdate(DocumentEvent e) {
                    needCommit();
                }

                public void changedUpdate(DocumentEvent e) {
                    // NOP!
                }

                private void needCommit()
                {
                    // Skips changes made by setValue, which raises this flag around setText.
                    if (Boolean.TRUE.equals(
                                panel.getClientProperty("settingValue")))
                        return;

                    // Only the first edit since the flag was last cleared sets it and reports
                    // pending changes, so later keystrokes do not repeat the notification.
                    if (!isCommitNeeded(editor, panel)) {
                        setCommitNeeded(editor, panel, true);
                        SendDocumentEvent.pendingChanges(
                            editor.getView().getModel().getDocument());
                    }
                }
            });

        panel.putClientProperty("settingValue", Boolean.FALSE);

        // ENTER
        textField.addActionListener(new ActionListener () {
                public void actionPerformed(ActionEvent e) {
                    // Enter commits only when the text was changed, so pressing it on an unchanged
                    // field does nothing.
                    if (isCommitNeeded(editor, panel))
                        commit(editor, panel, true);
                }
            });

        // Focus lost: auto-commit.
        FocusAdapter focusHandler = new FocusAdapter() {
                public void focusLost(FocusEvent e) {
                    if (isCommitNeeded(editor, panel)) {
                        editor.autoCommit(e);
                    }
                }
            };
        textField.addFocusListener(focusHandler);

        // ESC: reset original value.
        Keymap keymap = JTextComponent.addKeymap(null, textField.getKeymap());

        // The keymap is a new unnamed child of the field's current one, so binding ESC here leaves
        // the parent's bindings as they were; ESC reconfigures only when there is an uncommitted
        // edit.
        keymap.addActionForKeyStroke(
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    if (isCommitNeeded(editor, panel))
                        configure(editor, panel);
                }
            });

        textField.setKeymap(keymap);

        JButton button = getButton(panel);
        // Called after the field's listeners are in place; subclasses wire the button's action
        // here, with access to both the panel and the field.
        activateButton(editor, panel, textField, button);
        // Shared with the field, so focus leaving either child auto-commits a pending edit.
        button.addFocusListener(focusHandler);

        return panel;
    }

    protected static final JTextField getTextField(Component component)
    {
        JPanel panel = (JPanel)component;
        // Relies on the order set in createPanel: index 0 is the text field and index 1 the
        // button.
        return (JTextField)panel.getComponent(0);
    }

    protected static final JButton getButton(Component component)
    {
        JPanel panel = (JPanel)component;
        return (JButton)panel.getComponent(1);
    }

    protected abstract Icon getButtonIcon();

    protected abstract void activateButton(ValueEditorVP editor,
                                           final JPanel panel,
                                           final JTextField textField,
                                           JButton button);

    protected boolean setValue(ValueEditorVP vp, Component component,
                               String value)
    {
        // component is actually a JPanel.
        JPanel panel = (JPanel)component;

        panel.putClientProperty("settingValue", Boolean.TRUE);

        // A null value shows as an empty field, so getValue then returns the empty string rather
        // than null.
        if (value == null) value = "";
        getTextField(component).setText(value);

        panel.putClientProperty("settingValue", Boolean.FALSE);
        // Always reports success, because any string can be shown in the field.
        return true;
    }

    protected String getValue(ValueEditorVP vp, Component component)
    {
        return getTextField(component).getText();
    }

    protected void showError(ValueEditorVP vp, Component component)
    {
        JTextField textField = getTextField(component);
        // Beeps, selects the whole text and requests focus so the user can retype at once; the
        // rejected text stays in the field.
        textField.getToolkit().beep();
        textField.selectAll();
        textField.requestFocus();
    }

    protected void setFont(ValueEditorVP vp, Component component, Font font)
    {
        // Style font and colours are applied to the text field only; the button keeps its own
        // look.
        getTextField(component).setFont(font);
    }

    protected void setForeground(ValueEditorVP vp, Component component, 
                                 Color color)
    {
        getTextField(component).setForeground(color);
    }

    protected void setBackground(ValueEditorVP vp, Component component, 
                                 Color color)
    {
        getTextField(component).setBackground(color);
    }

    /**
     * The panel was made non-opaque in createPanel and stays that way whatever the style asks.
     */
    protected void setOpaque(ValueEditorVP vp, Component component, 
                             boolean opaque)
    {
        // NOP!
    }

    // -----------------------------------------------------------------------
    // ComponentImageBoxRenderer methods
    // -----------------------------------------------------------------------

    public int getFirstBaseLine(ComponentImageBox viewportBox) 
    {
        // The baseline is taken from the editor view by FormUtil; getLastBaseLine reuses the same
        // value.
        return FormUtil.getBaseLine((ValueEditorVP)viewportBox);
    }

    public int getLastBaseLine(ComponentImageBox viewportBox) 
    {
        return getFirstBaseLine(viewportBox);
    }
}
