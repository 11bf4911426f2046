/*
 * Shows an element's attribute value, or its text, in a Swing single-line text field and writes
 * edits back through the base class. setParameters reads a "columns" width on top of the base
 * class's colors, and that width also takes part in equals and hashCode. getTemplate builds one
 * shared field, while doCreateComponent builds a separate field for each viewport and wires it up.
 * In that field an edit sets the commit-needed flag, Enter commits, losing focus hands off to the
 * viewport's autoCommit, and Escape reloads the element's value. setValue raises a "settingValue"
 * client property around setText so that loading a value does not mark the field as edited.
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
 * Formating object renderer for making viewports behave as
 * <code>javax.swing.JTextField</code>.

 * The following style properties are used by this renderer :
 * "font", "color", "background-color", "missing-color",
 * "missing-background-color", "error-color", "error-background-color"
 * and "columns".
 */
public class TextFieldRenderer extends ValueEditorRenderer 
{
    /**
     * Displayed number of characters.
     */
    public int columns = -1;

    /**
     * Built on the first getTemplate call and reused after that.
     */
    protected JTextField template = null;

    public TextFieldRenderer() {
	super("text-field");
    }

    protected TextFieldRenderer(String rendererName) {
	super(rendererName);
    }

    public void setParameters(StyleValue[] spv, Style style, StyledViewFactory factory, Element element, Name attrName) {
        super.setParameters(spv, style, factory, element, attrName);

        // Rounds the length down to an even count so a trailing unpaired value is ignored; a
        // length of 5 gives 4, read as the pairs (0,1) and (2,3).
        int n = (2 * (spv.length / 2));

        for (int i = 0; i < n; i += 2) {
            // Stops at the first key that is not an identifier; "columns" set by an earlier pair
            // stays set.
            if (spv[i].type != StyleValue.Type.IDENTIFIER) {
                return;
            }

            String name = spv[i].string;
            StyleValue v = spv[i+1];

            if ("columns".equals(name)) {
                // Falls back to -1 if no int can be read; getColumns later turns any non-positive
                // width into 20.
                columns = v.intValue(element, -1);
            }
        }
    }

    public int hashCode() {
	// Mixes columns into the base hash, matching equals, which compares columns too.
	return (super.hashCode() ^ columns);
    }

    public boolean equals(Object o) {
        if (o == null || !(o instanceof TextFieldRenderer)) {
            return false;
        }

        return sameTextFieldRenderer((TextFieldRenderer) o);
    }

    /**
     * Subclasses can call this from their own equality check, as this one calls
     * sameValueEditorRenderer.
     */
    protected boolean sameTextFieldRenderer(TextFieldRenderer fr) {
        if (!sameValueEditorRenderer(fr)) {
            return false;
        }

        return (columns == fr.columns);
    }

    // ------------------------------------------------------------------------
    // ComponentImageBoxRenderer contract
    // ------------------------------------------------------------------------

    public Component getTemplate() {
	if (template == null) {
	    template = createTextField();
	}
	return template;
    }

    protected JTextField createTextField() {
	JTextField field = new JTextField(getColumns());
	field.setOpaque(true);
	return field;
    }

    protected int getColumns() {
	// Unset (-1), zero or negative widths all fall back to 20 columns.
	if (columns <= 0) {
	    return 20;
	}

	return columns;
    }

    // ------------------------------------------------------------------------
    // ValueEditorRenderer
    // ------------------------------------------------------------------------

    protected Component doCreateComponent(final ValueEditorVP vp) {
	final JTextField field = createTextField();

	field.getDocument().addDocumentListener(
	    new DocumentListener() {
		public void insertUpdate(DocumentEvent event) {
		    needCommit();
		}
                
		public void removeUpdate(DocumentEvent event) {
		    needCommit();
		}
                
		public void changedUpdate(DocumentEvent event) {
		}

		private void needCommit() {
		    // setValue sets this to TRUE while it calls setText, so loading a value is not taken
		    // as a user edit.
		    Object flag = field.getClientProperty("settingValue");

		    if (!Boolean.TRUE.equals(flag)) {
			// Only the first edit after a clean state sets the flag and sends pendingChanges;
			// later keystrokes find the flag already set and do nothing.
			if (!isCommitNeeded(vp, field)) {
			    setCommitNeeded(vp, field, true);
                            SendDocumentEvent.pendingChanges(
				vp.getView().getModel().getDocument());
			}
		    }
		}
	    }
	);

	// Starts at FALSE so the first user edit is counted.
	field.putClientProperty("settingValue", Boolean.FALSE);

	field.addActionListener(
	    new ActionListener() {
		public void actionPerformed(ActionEvent event) {
		    if (isCommitNeeded(vp, field)) {
			// Passes manualCommit=true, so the base commit checks the value through the view's
			// ElementEditor and beeps on failure.
			commit(vp, field, true);
		    }
		}
	    }
	);

	field.addFocusListener(
	    new FocusAdapter() {
		public void focusLost(FocusEvent event) {
		    if (isCommitNeeded(vp, field)) {
			// Leaves it to the viewport's autoCommit whether and how the edit is committed on
			// focus loss.
			vp.autoCommit(event);
		    }
		}
	    }
	);

	// Escape discards pending changes.
	Keymap keymap = JTextComponent.addKeymap(null, field.getKeymap());
	// The keymap is a new unnamed child of the field's keymap, so the Escape binding applies only
	// to this field and all other keys still resolve through the parent.
	keymap.addActionForKeyStroke(
	    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
	    new AbstractAction() {
		public void actionPerformed(ActionEvent event) {
		    if (isCommitNeeded(vp, field)) {
			// configure reloads the value from the element and clears the commit flag, which drops
			// the edit.
			configure(vp, field);
		    }
		}
	    }
	);
	field.setKeymap(keymap);

	return field;
    }

    protected boolean setValue(ValueEditorVP vp, Component component, String value) {
	JTextField field = (JTextField) component;

	// setText causes remove and insert document events; this flag makes needCommit ignore them.
	field.putClientProperty("settingValue", Boolean.TRUE);

	if (value == null) {
	    // A null value is shown as an empty field.
	    value = "";
	}
	field.setText(value);

	field.putClientProperty("settingValue", Boolean.FALSE);

	// Any string is accepted, so configure's error branch for rejected values is never reached for
	// text fields.
	return true;
    }

    protected String getValue(ValueEditorVP vp, Component component) {
	return ((JTextField) component).getText();
    }

    protected void showError(ValueEditorVP vp, Component component) {
	// Selects all the text after the beep and focus request so the user can type over the rejected
	// value.
	super.showError(vp, component);
	((JTextField) component).selectAll();
    }

    /**
     * Does nothing, so the field stays opaque, as createTextField set it, whatever background
     * configure picks.
     */
    protected void setOpaque(ValueEditorVP vp, Component component, boolean opaque) {
	// Always opaque.
    }

    // ------------------------------------------------------------------------
    // Base lines
    // ------------------------------------------------------------------------

    public int getFirstBaseLine(ComponentImageBox vp) {
	// A single-line field has one baseline, so getLastBaseLine returns the same value.
	return FormUtil.getBaseLine((ValueEditorVP) vp);
    }

    public int getLastBaseLine(ComponentImageBox vp) {
	return getFirstBaseLine(vp);
    }
}
