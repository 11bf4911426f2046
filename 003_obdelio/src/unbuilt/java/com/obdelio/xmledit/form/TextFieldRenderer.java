/*
 * Renders a form value as a single JTextField whose width comes from the columns parameter, 20
 * when unset or non-positive. Live fields from doCreateComponent track edits: the first insert or
 * removal marks the editor as needing a commit and reports pending changes on the document, after
 * which Return commits, losing focus asks the editor to auto-commit, and Escape calls configure.
 * setValue writes text with a "settingValue" client property raised so its own document events are
 * not taken as edits. equals and hashCode add columns to the superclass comparison.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.edit.SendDocumentEvent;
import com.obdelio.xmledit.styledgadget.ComponentImageBox;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;

/**
 * Simple value editor which displays the value inside an ordinary text 
 * field.
 */
public class TextFieldRenderer extends ValueEditorRenderer
{
    /**
     * -1 until a columns parameter is read; any non-positive value means the default width of
     * getColumns.
     */
    public int columns;

    protected JTextField template;
    
    public TextFieldRenderer()
    {
        columns = -1;
        template = null;
    }
    
    public void setParameters(StyleValue [] parameters, Style style,
        StyledViewFactory factory, Element context, Name elementName)
    {
        super.setParameters(parameters, style, factory, context, elementName); 
        
        // Parameters are name/value pairs; an odd trailing name is dropped by rounding the length
        // down to even.
        for (int i = 0, n = parameters.length/2*2; i < n; i += 2) {
            StyleValue nom = parameters[i];
            if (nom.type != StyleValue.Type.IDENTIFIER) {
                // A non-identifier name ends parsing; columns keeps whatever was set so far.
                return;
            }
            
            String name = nom.string;
            StyleValue value = parameters[i + 1];

            if ("columns".equals(name)) {
                columns = value.intValue(context, -1);
            }
        }
    }

    public int hashCode()
    {
        // Matches equals, which compares columns on top of the superclass fields.
        return super.hashCode() ^ columns;
    }
    
    public boolean equals(Object other)
    {
        if (other == null || !(other instanceof TextFieldRenderer)) {
            return false;
        }

        if (!super.equals(other)) {
            return false;
        }

        TextFieldRenderer them = (TextFieldRenderer) other;
        return columns == them.columns;
    }

    public Component getTemplate()
    {
        // The template is built once and reused; it has none of the listeners a live field gets.
        if (template == null) {
            template = createTextField();
        }

        return template;
    }
    
    private JTextField createTextField()
    {
        return new JTextField(getColumns());
    }
    
    protected int getColumns()
    {
        // Non-positive widths, including the -1 default, become 20 columns.
        return columns <= 0 ? 20 : columns;
    }

    //--------------------------------------------------------------------
    
    protected Component doCreateComponent(final ValueEditorVP editor)
    {
        final JTextField textField = createTextField();

        // Only insertions and removals count as edits; changedUpdate reports attribute changes and
        // is ignored.
        textField.getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e)
                {
                    needCommit();
                }
                
                public void removeUpdate(DocumentEvent e)
                {
                    needCommit();
                }

                public void changedUpdate(DocumentEvent e)
                {
                }

                private void needCommit()
                {
                    // Text loaded by setValue also fires these events; the flag keeps it from
                    // being treated as a user edit.
                    if (Boolean.TRUE.equals(
                            textField.getClientProperty("settingValue"))) {

                        return;
                    }

                    // Already pending: the mark and the document notice are sent only on the first
                    // edit after a commit.
                    if (isCommitNeeded(editor, textField)) {
                        return;
                    }

                    setCommitNeeded(editor, textField, true);
                    SendDocumentEvent.pendingChanges(
                        editor.getView().getModel().getDocument());
                }
            });

        textField.putClientProperty("settingValue", Boolean.FALSE);

        // Called when <Return> is pressed!
        textField.addActionListener(new ActionListener() {
                // Commits only when something is pending, so pressing Return on an unchanged field
                // does nothing.
                public void actionPerformed(ActionEvent event)
                {
                    if (isCommitNeeded(editor, textField)) {
                        commit(editor, textField, true);
                    }
                }
            });

        textField.addFocusListener(new FocusAdapter() {
                public void focusLost(FocusEvent event)
                {
                    if (isCommitNeeded(editor, textField)) {
                        // Leaving the field hands the decision to the editor's autoCommit rather
                        // than committing directly.
                        editor.autoCommit(event);
                    }
                }
            });

        // Undo any pending modifications when <Esc> is pressed.
        Keymap keymap = JTextComponent.addKeymap(null,
            textField.getKeymap());
            
        // The new unnamed keymap has the field's current keymap as parent, so other keys still
        // resolve there while the Escape binding stays local to this field.
        keymap.addActionForKeyStroke(
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), 
            new AbstractAction() {
                public void actionPerformed(ActionEvent e)
                {
                    if (isCommitNeeded(editor, textField)) {
                        configure(editor, textField);
                    }
                }
            });
        
        // Installed last, once the Escape action is bound.
        textField.setKeymap(keymap);

        return textField;
    }

    //--------------------------------------------------------------------

    protected boolean setValue(ValueEditorVP vp, Component component,
        String value)
    {
        JTextField textField = (JTextField) component;

        textField.putClientProperty("settingValue", Boolean.TRUE);
        // Null shows as an empty field but still returns false, so callers can tell a missing
        // value from an empty string.
        textField.setText(value == null ? "" : value);
        textField.putClientProperty("settingValue", Boolean.FALSE);

        return (value != null);
    }

    protected String getValue(ValueEditorVP vp, Component component)
    {
        // The raw text, untrimmed and unchecked; any validation of it is left to the caller.
        return ((JTextField) component).getText();
    }

    protected void showError(ValueEditorVP vp, Component c)
    {
        // After the inherited error handling, the whole text is selected so the next keystroke
        // replaces it.
        super.showError(vp, c);

        ((JTextField) c).selectAll();
    }

    // Opacity is left unchanged.
    protected void setOpaque(ValueEditorVP vp, Component c, boolean opaque)
    {
    }

    //--------------------------------------------------------------------

    public int getFirstBaseLine(ComponentImageBox vp)
    {
        return FormUtil.getBaseLine((ValueEditorVP) vp);
    }

    public int getLastBaseLine(ComponentImageBox vp)
    {
        return getFirstBaseLine(vp);
    }
}
