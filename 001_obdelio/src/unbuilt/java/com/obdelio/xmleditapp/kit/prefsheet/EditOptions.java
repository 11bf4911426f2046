/*
 * Builds the editing preferences pane. It has two checkboxes followed by a restart hint, a titled
 * panel of suggestion-appending radio buttons plus a checkbox, an untitled panel of attribute
 * auto-select radio buttons, an undo-limit text field, and an XInclude panel whose warning
 * checkbox depends on the allow checkbox. All widgets are fields created in createPane, which must
 * run first. fillPane maps stored strings and numbers onto the widgets, falling back to "manual",
 * "placeholder" and 20. validatePane maps them back and rejects the pane when the undo limit fails
 * checkIntField. applyPreferences delegates to the "editOptionsPart" app part when one is
 * registered.
 */
package com.obdelio.xmleditapp.kit.prefsheet;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.util.Preferences;
import com.obdelio.xmleditapp.kit.AppPart;
import com.obdelio.xmleditapp.kit.AppPreferencesSheet;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * The "Edit" preferences sheet.
 */
public class EditOptions extends AppPreferencesSheet {
    // PRIVATE
    private JCheckBox activeInputMethodClient;
    private JCheckBox button2PastesSystemSelection;
    private JRadioButton autoSelectAttributeNever;
    private JRadioButton autoSelectAttributePlaceholder;
    private JRadioButton autoSelectAttributeRequired;
    /**
     * The group keeps the three attribute radio buttons mutually exclusive. The append-mode group
     * below does the same for its three buttons.
     */
    private ButtonGroup autoSelectAttributeGroup;
    private JRadioButton appendSuggestionModeNone;
    private JRadioButton appendSuggestionModeAuto;
    private JRadioButton appendSuggestionModeManual;
    private ButtonGroup appendSuggestionModeGroup;
    private JCheckBox onlyShowSuggestions;
    /**
     * A plain text field. validatePane checks that it holds a number from 1 to 100.
     */
    private JTextField maxUndo;
    private JCheckBox allowAdvancedXInclude;
    /**
     * This box is enabled only while allowAdvancedXInclude is checked.
     */
    private JCheckBox warnAboutAdvancedXInclude;

    // CONSTRUCTOR
    public EditOptions() {
	super("edit", Msg.msg("ed.title"));
    }

    // IMPLEMENTATION OF PreferencesSheet
    @Override
    protected PreferencesSheetPane createPane() {
	PreferencesSheetPane pane = new PreferencesSheetPane(new GridBagLayout());
	
	GridBagConstraints gbc = new GridBagConstraints();

	gbc.insets.top = 5;
	gbc.insets.left = 5;
	gbc.insets.right = 5;
	gbc.anchor = GridBagConstraints.WEST;

	activeInputMethodClient =
	    new JCheckBox(Msg.msg("ed.activeInputMethodClient"));
	gbc.gridx = 0;
	gbc.gridy = 0;
	// A width of 2 lets the full-width rows span both columns of the undo-limit row further down.
	gbc.gridwidth = 2;

	pane.add(activeInputMethodClient, DialogUtil.px(gbc));
	
	button2PastesSystemSelection =
	    new JCheckBox(Msg.msg("ed.button2PastesSystemSelection"));
	++gbc.gridy;
	gbc.insets.top = 20;

	pane.add(button2PastesSystemSelection, DialogUtil.px(gbc));

	HintLabel iml = new HintLabel(Msg.msg("needAppRestart"));
	++gbc.gridy;
	// A 1-pixel top inset keeps the restart hint tight under the checkbox above it.
	gbc.insets.top = 1;

	pane.add(iml, DialogUtil.px(gbc));

	JPanel appendPanel = new JPanel(new GridBagLayout());
	Border border = BorderFactory.createTitledBorder(Msg.msg("ed.autoCompletion"));
	appendPanel.setBorder(border);
	
	++gbc.gridy;
	gbc.insets.top = 20;

	pane.add(appendPanel, DialogUtil.px(gbc));
	
	JPanel selectPanel = new JPanel(new GridBagLayout());
	// A titled border with a null title gives this panel a frame like appendPanel's, without a
	// caption.
	border = BorderFactory.createTitledBorder((Border) null);
	selectPanel.setBorder(border);
	
	++gbc.gridy;

	pane.add(selectPanel, DialogUtil.px(gbc));

	MultiLineJLabel limit = new MultiLineJLabel(Msg.msg("ed.maxUndo"));
	++gbc.gridy;
	// The label and the text field share one row, so each takes one column.
	gbc.gridwidth = 1;
	gbc.insets.right = 0;

	pane.add(limit, DialogUtil.px(gbc));

	maxUndo = new JTextField(15);
	++gbc.gridx;
	gbc.insets.right = 5;

	pane.add(maxUndo, DialogUtil.px(gbc));
	
	JPanel xincludePanel = new JPanel(new GridBagLayout());
	border = BorderFactory.createTitledBorder((Border) null);
	xincludePanel.setBorder(border);
	
	// gridx is reset to 0 because the undo row moved it to column 1. The bottom inset is set
	// because this is the last row.
	gbc.gridx = 0;
	++gbc.gridy;
	gbc.gridwidth = 2;
	gbc.insets.bottom = 5;

	pane.add(xincludePanel, DialogUtil.px(gbc));
	
	// -----------------------------------------------------------------

	GridBagConstraints lgbc = new GridBagConstraints();
	lgbc.insets.top = 5;
	lgbc.insets.left = 5;
	// NORTHWEST keeps the multi-line label top-aligned with the radio buttons beside it.
	lgbc.anchor = GridBagConstraints.NORTHWEST;
	
	MultiLineJLabel ml = new MultiLineJLabel(Msg.msg("ed.appendSuggestionMode"));
	lgbc.gridx = 0;
	lgbc.gridy = 0;

	appendPanel.add(ml, DialogUtil.px(lgbc));
	    
	appendSuggestionModeNone =
	    new JRadioButton(Msg.msg("ed.appendSuggestionModeNone"));
	++lgbc.gridx;

	appendPanel.add(appendSuggestionModeNone, DialogUtil.px(lgbc));

	appendSuggestionModeAuto =
	    new JRadioButton(Msg.msg("ed.appendSuggestionModeAuto"));
	++lgbc.gridx;
	
	appendPanel.add(appendSuggestionModeAuto, DialogUtil.px(lgbc));

	appendSuggestionModeManual =
	    new JRadioButton(Msg.msg("ed.appendSuggestionModeManual"));
	++lgbc.gridx;
	// Only the last column gets a right inset, so the row ends with a margin.
	lgbc.insets.right = 5;
	
	appendPanel.add(appendSuggestionModeManual, DialogUtil.px(lgbc));

	appendSuggestionModeGroup = new ButtonGroup();
	appendSuggestionModeGroup.add(appendSuggestionModeNone);
	appendSuggestionModeGroup.add(appendSuggestionModeAuto);
	appendSuggestionModeGroup.add(appendSuggestionModeManual);

	onlyShowSuggestions =
	    new JCheckBox(Msg.msg("ed.onlyShowSuggestions"));
	lgbc.gridx = 0;
	++lgbc.gridy;
	// A width of 4 spans the label and the three radio buttons above.
	lgbc.gridwidth = 4;
	lgbc.insets.bottom = 5;
	
	appendPanel.add(onlyShowSuggestions, DialogUtil.px(lgbc));
	
	// -----------------------------------------------------------------

	lgbc = new GridBagConstraints();
	lgbc.insets.top = 5;
	lgbc.insets.left = 5;
	lgbc.insets.right = 5;
	lgbc.anchor = GridBagConstraints.NORTHWEST;
	
	ml = new MultiLineJLabel(Msg.msg("ed.autoSelectAttribute"));
	lgbc.gridx = 0;
	lgbc.gridy = 0;

	selectPanel.add(ml, DialogUtil.px(lgbc));

	autoSelectAttributeNever =
	    new JRadioButton(Msg.msg("ed.autoSelectAttributeNever"));
	// These radio buttons stack vertically under the label with 2-pixel spacing.
	lgbc.insets.top = 2;
	++lgbc.gridy;

	selectPanel.add(autoSelectAttributeNever, DialogUtil.px(lgbc));
	    
	autoSelectAttributePlaceholder =
	    new JRadioButton(Msg.msg("ed.autoSelectAttributePlaceholder"));
	++lgbc.gridy;

	selectPanel.add(autoSelectAttributePlaceholder, DialogUtil.px(lgbc));
	    
	autoSelectAttributeRequired =
	    new JRadioButton(Msg.msg("ed.autoSelectAttributeRequired"));
	++lgbc.gridy;
	lgbc.insets.bottom = 5;

	selectPanel.add(autoSelectAttributeRequired, DialogUtil.px(lgbc));
	    
	autoSelectAttributeGroup = new ButtonGroup();
	autoSelectAttributeGroup.add(autoSelectAttributeNever);
	autoSelectAttributeGroup.add(autoSelectAttributePlaceholder);
	autoSelectAttributeGroup.add(autoSelectAttributeRequired);
		
	// -----------------------------------------------------------------

	lgbc = new GridBagConstraints();
	lgbc.gridx = 0;
	lgbc.gridy = 0;
	lgbc.anchor = GridBagConstraints.WEST;
	lgbc.insets.top = 5;
	lgbc.insets.left = 5;
	lgbc.insets.right = 5;
	
	allowAdvancedXInclude =
	    new JCheckBox(Msg.msg("ed.allowAdvancedXInclude"));
	xincludePanel.add(allowAdvancedXInclude, DialogUtil.px(lgbc));

	warnAboutAdvancedXInclude =
	    new JCheckBox(Msg.msg("ed.warnAboutAdvancedXInclude"));
	++lgbc.gridy;
	// A 20-pixel left inset indents the warning box under the option it depends on.
	lgbc.insets.left = 20;
	lgbc.insets.bottom = 5;
	
	xincludePanel.add(warnAboutAdvancedXInclude,
			  DialogUtil.px(lgbc));

	// The dependency is kept live as the user clicks. fillPane calls the same method for the
	// stored values.
	allowAdvancedXInclude.addActionListener(
	    new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    toggleAllowAdvancedXInclude();
		}
	    });

	// -----------------------------------------------------------------
	
	return pane;
    }

    private void toggleAllowAdvancedXInclude() {
	// Unchecking allow also clears warn, so validatePane then stores warn as false.
	boolean allow = allowAdvancedXInclude.isSelected();

	if (allow) {
	    warnAboutAdvancedXInclude.setEnabled(true);
	} else {
	    warnAboutAdvancedXInclude.setSelected(false);
	    warnAboutAdvancedXInclude.setEnabled(false);
	}
    }
    
    @Override
    public void focusPane() {
	activeInputMethodClient.requestFocus();
    }

    @Override
    public void fillPane(Preferences prefs) {
	activeInputMethodClient.setSelected(
	    prefs.getBoolean("activeInputMethodClient", false));

	button2PastesSystemSelection.setSelected(
	    prefs.getBoolean("button2PastesSystemSelection", false));
	
	// A missing or unknown value falls through to "manual". validatePane also writes "manual" when
	// neither of the other two buttons is selected.
	String s = prefs.getString("appendSuggestionMode", "manual");
	if ("none".equals(s)) {
	    appendSuggestionModeNone.setSelected(true);
	} else if ("auto".equals(s)) {
	    appendSuggestionModeAuto.setSelected(true);
	} else {
	    appendSuggestionModeManual.setSelected(true);
	}

	// Likewise, a missing or unknown value selects "placeholder".
	s = prefs.getString("autoSelectAttribute", "placeholder");

	if ("never".equals(s)) {
	    autoSelectAttributeNever.setSelected(true);
	} else if ("required".equals(s)) {
	    autoSelectAttributeRequired.setSelected(true);
	} else {
	    autoSelectAttributePlaceholder.setSelected(true);
	}

	onlyShowSuggestions.setSelected(
	    prefs.getBoolean("onlyShowSuggestions", false));
	
	// The bounds 1 and 100 with default 20 match the range that validatePane checks with
	// checkIntField.
	int n = prefs.getInt("maxUndo", 1, 100, 20);
	maxUndo.setText(Integer.toString(n));
	
	allowAdvancedXInclude.setSelected(
	    prefs.getBoolean("allowAdvancedXInclude", false));

	warnAboutAdvancedXInclude.setSelected(
	    prefs.getBoolean("warnAboutAdvancedXInclude", false));
	
	// This runs after both XInclude boxes are loaded, so a stored warn of true with allow false is
	// shown as cleared and disabled.
	toggleAllowAdvancedXInclude();
    }

    @Override
    public boolean validatePane(Preferences prefs) {
	prefs.putBoolean("activeInputMethodClient",
			 activeInputMethodClient.isSelected());

	prefs.putBoolean("button2PastesSystemSelection",
			 button2PastesSystemSelection.isSelected());
	
	String s;

	if (appendSuggestionModeNone.isSelected()) {
	    s = "none";
	} else if (appendSuggestionModeAuto.isSelected()) {
	    s = "auto";
	} else {
	    s = "manual";
	}
	prefs.putString("appendSuggestionMode", s);

	if (autoSelectAttributeNever.isSelected()) {
	    s = "never";
	} else if (autoSelectAttributeRequired.isSelected()) {
	    s = "required";
	} else {
	    s = "placeholder";
	}
	prefs.putString("autoSelectAttribute", s);

	prefs.putBoolean("onlyShowSuggestions",
			 onlyShowSuggestions.isSelected());
	
	// checkIntField returns the -1 fallback for invalid input. Returning at that point leaves the
	// two XInclude settings unwritten, while the earlier settings are already in prefs.
	int n = checkIntField(maxUndo, 1, 100, -1);
	if (n < 0) {
	    return false;
	}
	prefs.putInt("maxUndo", n);
	
	prefs.putBoolean("allowAdvancedXInclude",
			 allowAdvancedXInclude.isSelected());

	prefs.putBoolean("warnAboutAdvancedXInclude",
			 warnAboutAdvancedXInclude.isSelected());

	return true;
    }
    
    @Override
    public void applyPreferences(Preferences prefs) {
	// If no part is registered under this name, nothing is applied.
	AppPart part = app.getPart("editOptionsPart");
	if (part != null) {
	    part.applyPreferences();
	}
    }
}
