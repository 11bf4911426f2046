/*
 * Renders a value editor as a one-line text field with a button to its right, and links the field
 * to the commit cycle of a ValueEditorVP. Subclasses supply the button's icon and action. This
 * class reads the columns parameter, builds the panel, and maps typing, Enter, Escape and focus
 * loss onto the editor's commit, configure and auto-commit calls. A client property on each panel
 * marks text changes made by code, so they are not taken for user edits. The field and the button
 * are found by their position in the panel, so every accessor depends on the order in which
 * createPanel adds them.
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

public abstract class EnhancedFieldRenderer extends ValueEditorRenderer
{
    /**
     * Number of text columns taken from the style. Zero or a negative value, including the default
     * -1, means none was given and getColumns chooses the width.
     */
    public int columns = -1;

    public void setParameters(StyleValue[] p, Style style,
        StyledViewFactory factory, Element context, Name name)
    {
        super.setParameters(p, style, factory, context, name);

        // Parameters come as name/value pairs, so an odd count drops the last entry (e.g. 5 values
        // give 2 pairs). The loop also stops at the first name that is not an identifier, and no
        // later pairs are read.
        int len = (p.length / 2) * 2;
        for (int i = 0; i < len; i += 2)
        {
            StyleValue name_ = p[i];
            if (name_.type != StyleValue.Type.IDENTIFIER)
                break;

            String namestr = name_.string;
            StyleValue value = p[i+1];
            
            if ("columns".equals(namestr))
            {
                columns = value.intValue(context, -1);
            }
        }
    }

    public int hashCode()
    {
        // Mixing in columns keeps hashCode consistent with equals, which compares columns after
        // the superclass check.
        return super.hashCode() ^ columns;
    }

    public boolean equals(Object obj)
    {
        if (obj != null && obj instanceof EnhancedFieldRenderer)
        {
            if (! super.equals(obj))
                return false;

            EnhancedFieldRenderer other = (EnhancedFieldRenderer) obj;
            return (columns == other.columns);
        }
        else
        {
            return false;
        }
    }

    // -----------------------------------------------------------------

    private JPanel template = null;

    /**
     * The template panel is built once per renderer and then reused. Unlike the panels from
     * doCreateComponent, it has no listeners attached.
     */
    public Component getTemplate()
    {
        if (template == null)
            template = createPanel();
        return template;
    }

    private JPanel createPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);

        GridBagConstraints gridc = new GridBagConstraints();
        gridc.fill = GridBagConstraints.VERTICAL;

        // The width comes from getColumns, which subclasses override. Here it is 20 when columns
        // is unset.
        JTextField textField = new JTextField(getColumns());

        gridc.gridx = 0;
        gridc.gridy = 0;
        gridc.fill = GridBagConstraints.HORIZONTAL;
        // The field takes all extra width, while the button keeps its preferred size.
        gridc.weightx = 1;
        panel.add(textField, gridc);

        JButton button = new JButton(getButtonIcon());
        DialogUtil.setIconic(button);

        gridc.gridx++;
        gridc.fill = GridBagConstraints.NONE;
        gridc.weightx = 0;
        panel.add(button, gridc);

        return panel;
    }

    protected int getColumns()
    {
        return (columns <= 0) ? 20 : columns;
    }

    /**
     * Builds a fresh panel for each editor and attaches the listeners that drive committing.
     */
    protected Component doCreateComponent(final ValueEditorVP editor)
    {
        final JPanel panel = createPanel();
        final JTextField textField = getTextField(panel);

        textField.getDocument().addDocumentListener(new DocumentListener()
            {
                public void insertUpdate(DocumentEvent evt) 
                {
                    needCommit();
                }

                public void removeUpdate(DocumentEvent evt) 
                {
                    needCommit();
                }

                // Attribute-only changes leave the text unchanged, so they are not treated as
                // edits.
                public void changedUpdate(DocumentEvent evt) 
                {
                }

                private void needCommit()
                {
                    // Text written by setValue is not a user edit, so it neither flags the editor
                    // nor sends an event.
                    if (Boolean.TRUE.equals(
                            panel.getClientProperty("settingValue")))
                        return;

                    if (isCommitNeeded(editor, panel)) 
                        return;

                    setCommitNeeded(editor, panel, true);
                    // Only warn other views that this field has
                    // uncommitted changes, once per pending edit.
                    SendDocumentEvent.pendingChanges(editor.getView().getModel().getDocument());
                }
            });

        panel.putClientProperty("settingValue", Boolean.FALSE);

        // Enter commits only when an edit is pending, so pressing it on unchanged text does
        // nothing.
        textField.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) 
                {
                    if (isCommitNeeded(editor, panel)) 
                    {
                        commit(editor, panel, true);
                    }
                }
            });

        // The same listener is added to the field and to the button, so focus leaving either one
        // auto-commits a pending edit.
        FocusAdapter focusAdapter = new FocusAdapter() {
                public void focusLost(FocusEvent evt) 
                {
                    if (isCommitNeeded(editor, panel)) 
                    {
                        editor.autoCommit(evt);
                    }
                }
            };

        textField.addFocusListener(focusAdapter);

        // While changes are pending, Escape reconfigures the field
        // from the edited value.

        Keymap keymap = JTextComponent.addKeymap(null, textField.getKeymap());
        // The new keymap is a child of the field's current one, so Escape is added while every
        // other key binding is inherited.
        keymap.addActionForKeyStroke(
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            new AbstractAction() {
                public void actionPerformed(ActionEvent evt) {
                    if (isCommitNeeded(editor, panel)) 
                    {
                        configure(editor, panel);
                    }
                }
            });
        textField.setKeymap(keymap);

        JButton button = getButton(panel);
        // The subclass wires its button here and is given both the panel and its field.
        activateButton(editor, panel, textField, button);
        button.addFocusListener(focusAdapter);

        return panel;
    }

    /**
     * Index 0 is the field and index 1 the button, matching the order in which createPanel adds
     * them.
     */
    protected final static JTextField getTextField(Component component)
    {
        return (JTextField) ((JPanel) component).getComponent(0);
    } 

    protected final static JButton getButton(Component component)
    {
        return (JButton) ((JPanel) component).getComponent(1);
    } 

    protected abstract Icon getButtonIcon();

    protected abstract void activateButton(
        ValueEditorVP editor, JPanel panel,
        JTextField textField, JButton button);

    /**
     * The flag is raised around setText so that needCommit ignores this change. A null value is
     * shown as an empty field. This method always reports success.
     */
    protected boolean setValue(ValueEditorVP editor, Component component, String value)
    {
        JPanel panel = (JPanel) component;
        panel.putClientProperty("settingValue", Boolean.TRUE);

        if (value == null)
            value = "";
        getTextField(component).setText(value);

        panel.putClientProperty("settingValue", Boolean.FALSE);

        return true;
    }

    protected String getValue(ValueEditorVP editor, Component component)
    {
        return getTextField(component).getText();
    }

    /**
     * Beeps, then selects the whole text and requests focus so the user can retype the rejected
     * value.
     */
    protected void showError(ValueEditorVP editor, Component component)
    {
        JTextField textField = getTextField(component);

        textField.getToolkit().beep();
        textField.selectAll();
        textField.requestFocus();
    }

    protected void setFont(ValueEditorVP editor, Component component, Font font) 
    {
        getTextField(component).setFont(font);
    }

    protected void setForeground(ValueEditorVP editor, Component component, Color color) 
    {
        getTextField(component).setForeground(color);
    }

    protected void setBackground(ValueEditorVP editor, Component component, Color color) 
    {
        getTextField(component).setBackground(color);
    }

    protected void setOpaque(ValueEditorVP editor, Component component, boolean opaque) 
    {
        getTextField(component).setOpaque(opaque);
    }

    /**
     * The baseline comes from FormUtil and the box is cast to ValueEditorVP, so only editor boxes
     * may be passed in.
     */
    public int getFirstBaseLine(ComponentImageBox box)
    {
        return FormUtil.getBaseLine((ValueEditorVP) box);
    }

    /**
     * A one-line field has a single baseline, so the last baseline equals the first.
     */
    public int getLastBaseLine(ComponentImageBox box)
    {
        return getFirstBaseLine(box);
    }
}
