package com.obdelio.guiutil;

import com.obdelio.util.Preferences;

import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
   A generic preferences sheet.
   No constraint imposed when designing a concrete subclass of
   PreferencesSheet.

   <p>
   When designing a subclass of PreferencesSheet, the only pitfall to avoid
   is that the sheet should affect the real (edited) preferences only when
   it is "committed".
*/
public class PreferencesSheet {
    /**
       The unique name of this sheet.
    */
    protected String name;

    /**
       The label of this sheet. In user interface only.
    */
    protected String label;

    /**
       The editor of which this sheet is part.
    */
    protected PreferencesEditor editor;

    /**
       True if this sheet is filled with the preferences which are
       relevant to this sheet.
    */
    protected boolean filled;

    /**
       The (graphical representation of the) pane implementing
       the "look and feel" of this sheet. An instance of this class
       is created on-demand.
    */
    protected PreferencesSheetPane pane;

    /**
       Instantiates a preferences sheet with the given name and label.
       If pane remains null (the default behavior) getPane() will call
       createPane().

       @param name the name of the sheet.
       @param label the label of the sheet.
    */
    public PreferencesSheet(String name, String label) {
	this.name = name;
	this.label = label;
    }

    /**
     * Leaves name and label null; subclasses using this constructor are expected to assign them,
     * since addSheet keys sheets by name.
     */
    protected PreferencesSheet() {}

    /**
       Returns the name of this sheet.
    */
    public String getName() {
	return name;
    }

    /**
       Returns the label of this sheet.
    */
    public String getLabel() {
	return label;
    }

    /**
       Changes the label of this sheet.
    */
    public void setLabel(String label) {
	this.label = label;
    }

    public String toString() {
	// The tree's default renderer displays the user object's toString, so the tree shows labels,
	// not names.
	return getLabel();
    }

    /**
       Returns the previously created or on-demand created
       (by createPane()) pane implementing the "look and feel" of this sheet.
    */
    public PreferencesSheetPane getPane() {
	if (pane == null) {
	    // The pane is created at most once; later calls return the same pane.
	    pane = createPane();
	}
	return pane;
    }

    /**
       Creates the pane implementing the "look and feel" of this sheet.
       Default implementation creates a PreferencesSheetPane.
    */
    protected PreferencesSheetPane createPane() {
	return new PreferencesSheetPane();
    }

    /**
       Focuses the Swing component which is used for the "first" field of
       the pane. Only called by PreferencesEditorDialog when the dialog pops up.
       Default implementation does nothing.
    */
    public void focusPane() {
	// No op
    }

    /**
       Fills the pane with the values of preferences. Called by
       PreferencesEditor when the sheet is selected and not yet filled.
       Default implementation does nothing.
    */
    public void fillPane(Preferences preferences) {
	// No op
    }

    /**
       Validates/checks the pane. Called by PreferencesEditor when
       changes are committed.
       Default implementation does nothing.

       @param temp the temporary preferences receiving the new values of
       user preferences.
       @return true if validation/check has been successful.
    */
    public boolean validatePane(Preferences temp) {
	return true;
    }

    /**
       Applies the current values of preferences.
       Default implementation does nothing.
    */
    public void applyPreferences(Preferences preferences) {
	// No op
    }

    /**
     * Empty, unparsable or out-of-range text yields defaultValue. Whenever the result equals
     * defaultValue, badField selects this sheet, beeps and focuses the field. For example, with
     * range 1..10 and default 4, "12" returns 4 and flags the field, while "5" returns 5.
     */
    protected int checkIntField(
	JTextField field, int minValue, int maxValue, int defaultValue)
    {
	String text = field.getText().trim();

	int value;

	if (text.length() == 0) {
	    value = defaultValue;
	} else {
	    try {
		value = Integer.parseInt(text);
	    } catch(NumberFormatException e) {
		value = defaultValue;
	    }

	    // A parsed value equal to defaultValue skips the range check.
	    if (value != defaultValue) {
		if (value < minValue || value > maxValue) {
		    value = defaultValue;
		}
	    }
	}

	if (value == defaultValue) {
	    badField(field);
	}

	return value;
    }

    /**
     * Same rules as checkIntField, applied to doubles.
     */
    protected double checkDoubleField(
	JTextField field, double minValue, double maxValue, double defaultValue)
    {
	String text = field.getText().trim();

	double value;

	if (text.length() == 0) {
	    value = defaultValue;
	} else {
	    try {
		value = Double.parseDouble(text);
	    } catch(NumberFormatException e) {
		value = defaultValue;
	    }

	    if (value != defaultValue) {
		if (value < minValue || value > maxValue) {
		    value = defaultValue;
		}
	    }
	}

	if (value == defaultValue) {
	    badField(field);
	}

	return value;
    }

    protected void badField(JTextField field) {
	selectPane();
	field.getToolkit().beep();
	field.selectAll();
	field.requestFocus();
    }

    protected void badText(JTextArea textArea) {
	selectPane();
	textArea.getToolkit().beep();
	textArea.selectAll();
	textArea.requestFocus();
    }

    protected void selectPane() {
	// A sheet not yet added to an editor has no editor, so nothing is selected.
	if (editor != null) {
	    editor.setSelectedSheet(this);
	}
    }
}
