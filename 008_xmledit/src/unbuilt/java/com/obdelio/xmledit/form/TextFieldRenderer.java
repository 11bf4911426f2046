/*
 * Builds single-line JTextField editors for value editors and tracks when the user's edits need
 * committing. setParameters reads the columns width, and both getTemplate and doCreateComponent go
 * through createTextField, so every field gets getColumns() columns. doCreateComponent connects
 * document, action, focus and Escape handlers to the shared commit-pending state. setValue raises
 * the "settingValue" client property so that text it sets itself is not counted as a user edit.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.edit.DocumentUtil;
import com.obdelio.xmledit.styledgadget.ComponentImageBox;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.xmlutil.Name;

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
 * An editor component used by {@link TextField} gadgets.
 *
 * @see TextField
 * @see <a href='TextField.html#Parameters'>The parameters supported by
 * a TextField renderer</a>
 */
public class TextFieldRenderer extends ValueEditorRenderer
{
    /**
     * <code>columns</code> parameter; -1 if absent.
     *
     * @see #setParameters
     */
    public int columns = -1;

    /**
     * The template component.
     *
     * @see #getTemplate
     */
    protected JTextField template = null;

    /**
     * Constructor.
     */
    public TextFieldRenderer()
    {
    }

    /**
     */
    public void setParameters(StyleValue[] parameters, 
        Style style, StyledViewFactory factory, Element element, 
        Name attrName)
    {
        // The superclass reads its own parameters first; this loop only picks columns out of the
        // same name/value list.
        super.setParameters(parameters, style, factory, element, attrName);

        // Rounds down to an even length so parameters[i + 1] stays in bounds; with 5 entries count
        // is 4, pairs start at 0 and 2, and the last entry is skipped.
        int count = (parameters.length / 2) * 2;

        for (int i = 0; i < count; i += 2) {
            StyleValue parameter = parameters[i];

            if (parameter.type != 2) {
                // Stop at the first parameter name which is not a string.
                break;
            }

            String name = parameter.string;
            StyleValue value = parameters[i + 1];

            if ("columns".equals(name)) {
                // A value that can't be read as an int yields -1; getColumns later turns any value
                // of 0 or less into 20.
                columns = value.intValue(element, -1);
            }
        }
    }

    /**
     */
    public int hashCode()
    {
        // Mixes in columns so renderers that equals treats as equal (same superclass state, same
        // columns) also hash alike.
        return super.hashCode() ^ columns;
    }

    /**
     */
    public boolean equals(Object obj)
    {
        if (obj != null && obj instanceof TextFieldRenderer) {
            if (!super.equals(obj)) {
                return false;
            }

            TextFieldRenderer renderer = (TextFieldRenderer) obj;
            return (columns == renderer.columns);
        }

        return false;
    }

    /**
     */
    public Component getTemplate()
    {
        // Created once and cached; later calls return the same field, built with the columns value
        // current at that first call.
        if (template == null) {
            template = createTextField();
        }

        return template;
    }

    /**
     * Called by {@link #getTemplate} and {@link #doCreateComponent}.
     */
    private JTextField createTextField()
    {
        return new JTextField(getColumns());
    }

    /**
     * Called by methods createTextField().
     */
    protected int getColumns()
    {
        // Example: columns -1 or 0 gives 20 columns, columns 35 gives 35.
        return (columns <= 0) ? 20 : columns;
    }

    /**
     */
    protected Component doCreateComponent(final ValueEditorVP editor)
    {
        final JTextField textField = createTextField();

        // Each insert or remove, typed or pasted, runs needCommit; changes reported through
        // changedUpdate are ignored.
        textField.getDocument().addDocumentListener(
            new DocumentListener() {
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
                    Object settingValue = 
                        textField.getClientProperty("settingValue");
                    
                    // Acts only on the first user change since the pending flag was cleared: text
                    // set by setValue is skipped through the client property, and later keystrokes
                    // find the flag already set, so pendingChanges is called once per round of
                    // edits.
                    if (!Boolean.TRUE.equals(settingValue) &&
                        !isCommitNeeded(editor, textField)) {
                        // The first time the user modifies the content.
                        setCommitNeeded(editor, textField, true);
                        
                        // Report the pending changes of the document.
                        DocumentUtil.pendingChanges(
                            editor.getView().getModel().getDocument());
                    }
                }
            }
        );

        // Starts cleared so the listener treats changes as user edits unless setValue has raised
        // it.
        textField.putClientProperty("settingValue", Boolean.FALSE);

        // JTextField fires its action event on Enter; commit runs only when edits are pending, so
        // Enter on unchanged text does nothing.
        textField.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    if (isCommitNeeded(editor, textField)) {
                        commit(editor, textField, true);
                    }
                }
            }
        );

        textField.addFocusListener(
            new FocusAdapter() {
                public void focusLost(FocusEvent e)
                {
                    // Leaving the field passes pending edits to the editor's autoCommit, together
                    // with the focus event.
                    if (isCommitNeeded(editor, textField)) {
                        editor.autoCommit(e);
                    }
                }
            }
        );

        // A new unnamed keymap whose parent is the field's current keymap keeps every default
        // binding while adding Escape to this field alone, rather than to the keymap other text
        // components share.
        Keymap keymap = JTextComponent.addKeymap(null, textField.getKeymap());
        keymap.addActionForKeyStroke(
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), 
            new AbstractAction() {
                public void actionPerformed(ActionEvent e)
                {
                    // Escape calls configure only while edits are pending; with nothing pending
                    // the key does nothing here.
                    if (isCommitNeeded(editor, textField)) {
                        configure(editor, textField);
                    }
                }
            }
        );
        textField.setKeymap(keymap);

        return textField;
    }

    /**
     */
    protected boolean setValue(ValueEditorVP editor, Component content, 
        String value)
    {
        JTextField textField = (JTextField) content;
        // setText replaces the content and fires remove and insert events; the TRUE flag makes
        // needCommit ignore them, and it is reset right after so later typing counts again.
        textField.putClientProperty("settingValue", Boolean.TRUE);
        textField.setText(value == null ? "" : value);
        textField.putClientProperty("settingValue", Boolean.FALSE);

        // A null value is shown as empty text but reported as false, so the caller can tell no
        // value was set.
        return (value != null);
    }

    /**
     */
    protected String getValue(ValueEditorVP editor, Component content)
    {
        JTextField textField = (JTextField) content;
        return textField.getText();
    }

    /**
     */
    protected void showError(ValueEditorVP editor, Component content)
    {
        // Runs the superclass error handling, then selects the whole text so the next keystroke
        // replaces the entire value.
        super.showError(editor, content);

        JTextField textField = (JTextField) content;
        textField.selectAll();
    }

    /**
     */
    public int getFirstBaseLine(ComponentImageBox box)
    {
        return FormUtil.getBaseLine((ValueEditorVP) box);
    }

    /**
     */
    public int getLastBaseLine(ComponentImageBox box)
    {
        // A single-line field has one baseline, so the last equals the first.
        return getFirstBaseLine(box);
    }
}
