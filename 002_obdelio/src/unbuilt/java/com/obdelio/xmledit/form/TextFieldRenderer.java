/*
 * Renders and edits a single-line value as a Swing JTextField. The only style parameter read here
 * is columns, and getColumns turns it into the field width for both the shared template and every
 * live field. doCreateComponent wires each live field the same way. The first text insertion or
 * removal marks the editor as needing a commit, Enter commits, losing focus hands over to the
 * editor's autoCommit, and Escape calls configure. setValue raises a settingValue client property
 * while it replaces the text, so its own changes are not taken for user edits.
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
import javax.swing.Action;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;

public class TextFieldRenderer extends ValueEditorRenderer {
/* -----------------------------------------------------------------------
 * Parameters
 * ----------------------------------------------------------------------- */

    public int columns = -1;

    public TextFieldRenderer() {
    }

    @Override public void
        setParameters(StyleValue[] parameters, Style style,
                      StyledViewFactory factory, Element element, Name name) {

        super.setParameters(parameters, style, factory, element, name);

        // Rounds the count down to an even number so that a trailing key without a value is
        // skipped; for example, 5 parameters give 4 and the pairs (0,1) and (2,3).
        final int length = (parameters.length / 2) * 2;

        for (int i = 0; i < length; i += 2) {
            StyleValue key = parameters[i];
            // Scanning stops at the first key that is not an identifier, so a columns pair placed
            // after such a key is never seen.
            if (key.type != StyleValue.Type.IDENTIFIER) {
                break;
            }
            String name2 = key.string;
            StyleValue value = parameters[i + 1];

            if ("columns".equals(name2)) {
                // Any value of zero or less, including the -1 passed here, makes getColumns fall
                // back to 20.
                this.columns = value.intValue(element, -1);
            }
        }
    }

    /**
     * Mixes columns into the parent hash so that it stays consistent with equals, which also
     * compares columns.
     */
    @Override public int hashCode() {
        int value = super.hashCode();
        value ^= this.columns;
        return value;
    }
    
    @Override public boolean equals(Object object) {
		// Two renderers are equal only when the parent state matches and their column counts are
		// the same.
		if (object != null && object instanceof TextFieldRenderer) {
			if (super.equals(object)) {
	            TextFieldRenderer other = (TextFieldRenderer) object;
	
	            return (this.columns == other.columns);
			}
        }

        return false;
    }

/* -----------------------------------------------------------------------
 * GadgetImageRenderer
 * ----------------------------------------------------------------------- */

    protected JTextField template = null;

    @Override public Component getTemplate() {
        // The template is created lazily once and then reused; unlike the fields from
        // doCreateComponent, it has no listeners attached.
        if (this.template == null) {
            this.template = createTextField();
        }
        return this.template;
    }

    private JTextField createTextField() {
        return new JTextField(getColumns());
    }

    protected int getColumns() {
        // For example, columns of -1 or 0 gives a 20-column field, and columns of 35 gives 35.
        return (columns <= 0 ? 20 : columns);
    }

/* -----------------------------------------------------------------------
 * ComponentImageRenderer
 * ----------------------------------------------------------------------- */

    @Override protected Component doCreateComponent(final ValueEditorVP editor) {
        // Each call builds a fresh field; nothing is shared with the template.
        final JTextField textField = createTextField();

        textField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                needCommit();
            }

            public void removeUpdate(DocumentEvent e) {
                needCommit();
            }

            // Attribute-only changes do not alter the text, so they do not mark a commit.
            public void changedUpdate(DocumentEvent e) {
            }

            private void needCommit() {
                Object settingValue = textField.getClientProperty("settingValue");

                // Edits made by setValue are ignored here because it sets the flag to TRUE around
                // setText.
                if (! Boolean.TRUE.equals(settingValue)) {
                    // Only the first edit after a commit marks the editor and sends the
                    // pending-changes notice, so typing does not send one notice per keystroke.
                    if (! isCommitNeeded(editor, textField)) {
                        setCommitNeeded(editor, textField, true);
                        SendDocumentEvent.pendingChanges(editor.getView().getModel().getDocument());
                    }
                }
            }
        });

        // Starts the flag as FALSE so that user edits are recognised from the start.
        textField.putClientProperty("settingValue", Boolean.FALSE);

        textField.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Enter commits only when there are uncommitted edits.
                    if (isCommitNeeded(editor, textField)) {
                        commit(editor, textField, true);
                    }
                }
            });

        textField.addFocusListener(new FocusAdapter() {
                public void focusLost(FocusEvent e) {
                    if (isCommitNeeded(editor, textField)) {
                        // The commit on focus loss goes through the editor's autoCommit, not
                        // straight to commit.
                        editor.autoCommit(e);
                    }
                }
            });

        // An unnamed child of the field's current keymap keeps every existing binding through the
        // parent while Escape is added for this field only.
        Keymap keymap = JTextComponent.addKeymap(null, textField.getKeymap());
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        Action action = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    if (isCommitNeeded(editor, textField)) {
                        // With no pending edits Escape does nothing; otherwise it calls configure
                        // for this editor and field instead of committing.
                        configure(editor, textField);
                    }
                }
            };
        keymap.addActionForKeyStroke(stroke, action);
        textField.setKeymap(keymap);

        return textField;
    }

    @Override protected boolean
        setValue(ValueEditorVP editor, Component component, String value) {

        JTextField textField = (JTextField) component;
        // The flag must be set before setText, because setText fires remove and insert events that
        // would otherwise count as user edits.
        textField.putClientProperty("settingValue", Boolean.TRUE);

        boolean available;

        if (value != null) {
            available = true;
        } else {
            // A missing value is shown as empty text and reported as unavailable by returning
            // false.
            value = "";
            available = false;
        }

        textField.setText(value);
        textField.putClientProperty("settingValue", Boolean.FALSE);

        return available;
    }

    @Override protected String getValue(ValueEditorVP editor, Component component) {
        JTextField textField = (JTextField) component;
        return textField.getText();
    }

    @Override protected void showError(ValueEditorVP editor, Component component) {
        super.showError(editor, component);

        JTextField textField = (JTextField) component;
        // Selects the whole text after the error is shown.
        textField.selectAll();
    }

/* -----------------------------------------------------------------------
 * Sizing
 * ----------------------------------------------------------------------- */

    @Override public int getFirstBaseLine(ComponentImageBox box) {
        // The baseline comes from the editor part; the last baseline equals the first because the
        // field holds a single line.
        return FormUtil.getBaseLine((ValueEditorVP) box);
    }

    @Override public int getLastBaseLine(ComponentImageBox box) {
        return getFirstBaseLine(box);
    }
}
