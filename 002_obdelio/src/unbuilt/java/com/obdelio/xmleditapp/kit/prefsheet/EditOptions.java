/*
 * Edit preferences sheet. createPane builds a GridBag form of checkboxes, two radio-button groups
 * in bordered sub-panels, an undo-limit text field and two linked XInclude checkboxes. fillPane
 * copies stored preference values into those widgets, and validatePane writes them back. Each
 * radio group is stored as one string key. validatePane returns false, and stops writing, when
 * checkIntField rejects the undo field. The widget fields are only assigned in createPane, so it
 * must run before focusPane, fillPane or validatePane. applyPreferences hands the work to the app
 * part named "editOptionsPart".
 */
package com.obdelio.xmleditapp.kit.prefsheet;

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

/**
 * Edit Options preferences sheet.
 */
public class EditOptions extends AppPreferencesSheet
{
	public EditOptions()
	{
		// The sheet is registered under the key "edit", with a localized title looked up through
		// Msg.
		super("edit", Msg.msg("ed.title"));
	}

	protected PreferencesSheetPane createPane()
	{
		PreferencesSheetPane pane = 
			new PreferencesSheetPane(new GridBagLayout());

		// One constraints object is mutated and reused for every add; GridBagLayout clones the
		// constraints on each add, so later changes do not affect components already placed.
		GridBagConstraints gc = new GridBagConstraints();
		gc.insets.top = 5;
		gc.insets.left = gc.insets.right = 5;
		gc.anchor = GridBagConstraints.WEST;

		// Active input method client.
		activeInputMethodClient = new JCheckBox(
			Msg.msg("ed.activeInputMethodClient"));
		gc.gridx = 0;
		gc.gridy = 0;
		// Width 2 lets the single-widget rows span both columns used by the undo label and field
		// row below.
		gc.gridwidth = 2;
		pane.add(activeInputMethodClient, gc);

		// Button2 pastes system selection.
		button2PastesSystemSelection = new JCheckBox(
			Msg.msg("ed.button2PastesSystemSelection"));
		++gc.gridy;
		// The 20-pixel top inset starts a new visual group, while the hint row below uses 1 to sit
		// tight under this checkbox.
		gc.insets.top = 20;
		pane.add(button2PastesSystemSelection, gc);

		HintLabel hint = new HintLabel(Msg.msg("needAppRestart"));
		++gc.gridy;
		gc.insets.top = 1;
		pane.add(hint, gc);

		// Interactive margin.
		setInteractiveMargin = new JCheckBox(
			Msg.msg("ed.setInteractiveMargin"));
		++gc.gridy;
		gc.insets.top = 20;
		pane.add(setInteractiveMargin, gc);

		JPanel acPanel = new JPanel(new GridBagLayout());
		acPanel.setBorder(BorderFactory.createTitledBorder(
			BorderFactory.createEtchedBorder(), 
			Msg.msg("ed.autoCompletion")));
		++gc.gridy;
		pane.add(acPanel, gc);

		JPanel autoSelectPanel = new JPanel(new GridBagLayout());
		autoSelectPanel.setBorder(BorderFactory.createEtchedBorder()); 
		++gc.gridy;
		pane.add(autoSelectPanel, gc);

		// Limit undo.
		MultiLineJLabel maxUndoLabel = new MultiLineJLabel(
			Msg.msg("ed.maxUndo"));
		++gc.gridy;
		// The undo row is the only two-column row: width 1 puts the label in column 0 and the
		// field in column 1, with no gap between them.
		gc.gridwidth = 1;
		gc.insets.right = 0;
		pane.add(maxUndoLabel, gc);

		maxUndo = new JTextField(15);
		++gc.gridx;
		gc.insets.right = 5;
		pane.add(maxUndo, gc);

		JPanel xincludePanel = new JPanel(new GridBagLayout());
		xincludePanel.setBorder(BorderFactory.createEtchedBorder());
		// Column, width and right inset are restored after the two-column row so the last panel
		// spans the full form again.
		gc.gridx = 0;
		++gc.gridy;
		gc.gridwidth = 2;
		gc.insets.bottom = 5;
		pane.add(xincludePanel, gc);

		// A fresh constraints object for the auto-completion panel's own grid, so insets and
		// widths set for the outer pane do not carry over.
		gc = new GridBagConstraints();
		gc.insets.top = 5;
		gc.insets.left = 5;
		gc.anchor = GridBagConstraints.NORTHWEST;

		MultiLineJLabel appendMode = new MultiLineJLabel(
			Msg.msg("ed.appendSuggestionMode"));
		// Row 0 of the panel holds the label in column 0 and the three mode buttons in columns 1
		// to 3.
		gc.gridx = 0;
		gc.gridy = 0;
		acPanel.add(appendMode, gc);

		appendSuggestionModeNone = new JRadioButton(
			Msg.msg("ed.appendSuggestionModeNone"));
		++gc.gridx;
		acPanel.add(appendSuggestionModeNone, gc);

		appendSuggestionModeAuto = new JRadioButton(
			Msg.msg("ed.appendSuggestionModeAuto"));
		++gc.gridx;
		acPanel.add(appendSuggestionModeAuto, gc);

		appendSuggestionModeManual = new JRadioButton(
			Msg.msg("ed.appendSuggestionModeManual"));
		++gc.gridx;
		// Only the last button in the row gets a right inset, so the panel keeps a margin at its
		// right edge without widening the gaps between buttons.
		gc.insets.right = 5;
		acPanel.add(appendSuggestionModeManual, gc);

		// The group keeps at most one of the three buttons selected; fillPane always selects
		// exactly one of them.
		appendSuggestionModeGroup = new ButtonGroup();
		appendSuggestionModeGroup.add(appendSuggestionModeNone);
		appendSuggestionModeGroup.add(appendSuggestionModeAuto);
		appendSuggestionModeGroup.add(appendSuggestionModeManual);

		onlyShowSuggestions = new JCheckBox(
			Msg.msg("ed.onlyShowSuggestions"));
		gc.gridx = 0;
		++gc.gridy;
		// Width 4 spans the label column plus the three button columns.
		gc.gridwidth = 4;
		gc.insets.bottom = 5;
		acPanel.add(onlyShowSuggestions, gc);

		gc = new GridBagConstraints();
		gc.insets.top = 5;
		gc.insets.left = gc.insets.right = 5;
		gc.anchor = GridBagConstraints.NORTHWEST;

		MultiLineJLabel autoSelectAttributeLabel = new MultiLineJLabel(
			Msg.msg("ed.autoSelectAttribute"));
		gc.gridx = 0;
		gc.gridy = 0;
		autoSelectPanel.add(autoSelectAttributeLabel, gc);

		autoSelectAttributeNever = new JRadioButton(
			Msg.msg("ed.autoSelectAttributeNever"));
		// Unlike the suggestion-mode row, these buttons stack vertically in column 0 under the
		// label, 2 pixels apart.
		gc.insets.top = 2;
		++gc.gridy;
		autoSelectPanel.add(autoSelectAttributeNever, gc);

		autoSelectAttributePlaceholder = new JRadioButton(
			Msg.msg("ed.autoSelectAttributePlaceholder"));
		++gc.gridy;
		autoSelectPanel.add(autoSelectAttributePlaceholder, gc);

		autoSelectAttributeRequired = new JRadioButton(
			Msg.msg("ed.autoSelectAttributeRequired"));
		++gc.gridy;
		gc.insets.bottom = 5;
		autoSelectPanel.add(autoSelectAttributeRequired, gc);

		autoSelectAttributeGroup = new ButtonGroup();
		autoSelectAttributeGroup.add(autoSelectAttributeNever);
		autoSelectAttributeGroup.add(autoSelectAttributePlaceholder);
		autoSelectAttributeGroup.add(autoSelectAttributeRequired);

		gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.gridy = 0;
		gc.anchor = GridBagConstraints.WEST;
		gc.insets.top = gc.insets.left = gc.insets.right = 5;

		allowAdvancedXInclude = new JCheckBox(
			Msg.msg("ed.allowAdvancedXInclude"));
		xincludePanel.add(allowAdvancedXInclude, gc);

		warnAboutAdvancedXInclude = new JCheckBox(
			Msg.msg("ed.warnAboutAdvancedXInclude"));
		++gc.gridy;
		// The 20-pixel left inset indents the warning checkbox beneath the one it depends on.
		gc.insets.left = 20;
		gc.insets.bottom = 5;
		xincludePanel.add(warnAboutAdvancedXInclude, gc);

		// Keeps the warning checkbox in step with user clicks. setSelected fires no action event,
		// so fillPane calls the same method itself to set the initial state.
		allowAdvancedXInclude.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt)
			{
				toggleAllowAdvancedXInclude();
			}
		});

		return pane;
	}

	/**
	 * Enable warnAboutAdvancedXInclude only if
	 * allowAdvancedXInclude is checked.
	 */
	private void toggleAllowAdvancedXInclude()
	{
		// When XInclude is not allowed, the warning box is also cleared, so validatePane stores
		// false for it rather than a hidden true.
		if (allowAdvancedXInclude.isSelected()) {
			warnAboutAdvancedXInclude.setEnabled(true);
		} else {
			warnAboutAdvancedXInclude.setSelected(false);
			warnAboutAdvancedXInclude.setEnabled(false);
		}
	}

	public void focusPane()
	{
		// Focus goes to the first control on the sheet.
		activeInputMethodClient.requestFocus();
	}

	public void fillPane(Preferences prefs)
	{
		activeInputMethodClient.setSelected(
			prefs.getBoolean("activeInputMethodClient", false));

		button2PastesSystemSelection.setSelected(
			prefs.getBoolean("button2PastesSystemSelection", false));

		setInteractiveMargin.setSelected(
			prefs.getBoolean("setInteractiveMargin", false));

		// Stored strings map onto the buttons. For example, "auto" selects the auto button, while
		// a missing key (default "manual") or any unrecognized value selects manual.
		String appendMode = prefs.getString(
			"appendSuggestionMode", "manual");
		if ("none".equals(appendMode)) {
			appendSuggestionModeNone.setSelected(true);
		} else if ("auto".equals(appendMode)) {
			appendSuggestionModeAuto.setSelected(true);
		} else {
			appendSuggestionModeManual.setSelected(true);
		}

		// A missing key or an unrecognized value selects the placeholder button; only "never" and
		// "required" choose the other two.
		String autoSelectAttribute = prefs.getString(
			"autoSelectAttribute", "placeholder");
		if ("never".equals(autoSelectAttribute)) {
			autoSelectAttributeNever.setSelected(true);
		} else if ("required".equals(autoSelectAttribute)) {
			autoSelectAttributeRequired.setSelected(true);
		} else {
			autoSelectAttributePlaceholder.setSelected(true);
		}

		onlyShowSuggestions.setSelected(
		    prefs.getBoolean("onlyShowSuggestions", false));
		
		// The same 1 and 100 appear as the bounds passed to checkIntField in validatePane.
		int i = prefs.getInt("maxUndo", 1, 100, 20);
		maxUndo.setText(Integer.toString(i));

		allowAdvancedXInclude.setSelected(
			prefs.getBoolean("allowAdvancedXInclude", false));
		// The warning value is set before the toggle runs. For example, stored allow=false and
		// warn=true ends with warn cleared and disabled.
		warnAboutAdvancedXInclude.setSelected(
			prefs.getBoolean("warnAboutAdvancedXInclude", false));
		toggleAllowAdvancedXInclude();
	}

	public boolean validatePane(Preferences prefs)
	{
		prefs.putBoolean("activeInputMethodClient", 
			activeInputMethodClient.isSelected());

		prefs.putBoolean("button2PastesSystemSelection",
			button2PastesSystemSelection.isSelected());

		prefs.putBoolean("setInteractiveMargin", 
			setInteractiveMargin.isSelected());

		String s;
		// The else branch writes "manual"; the same three strings are the ones fillPane
		// recognizes.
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

		// A negative result makes validatePane return false. By then the keys above are already
		// written, but maxUndo and both XInclude keys are not.
		int i = checkIntField(maxUndo, 1, 100, -1);
		if (i < 0) {
			return false;
		}
		prefs.putInt("maxUndo", i);

		prefs.putBoolean("allowAdvancedXInclude", 
			allowAdvancedXInclude.isSelected());
		prefs.putBoolean("warnAboutAdvancedXInclude", 
			warnAboutAdvancedXInclude.isSelected());

		return true;
	}

	public void applyPreferences(Preferences prefs)
	{
		// The named part applies the settings. If the app has no part of that name, nothing
		// happens.
		AppPart part = app.getPart("editOptionsPart");
		if (part != null) {
			part.applyPreferences();
		}
	}

	/**
	 * Widgets created in createPane; they stay null until it has run.
	 */
	private JCheckBox activeInputMethodClient;
	private JCheckBox button2PastesSystemSelection;
	private JCheckBox setInteractiveMargin;
	private JRadioButton autoSelectAttributeNever;
	private JRadioButton autoSelectAttributePlaceholder;
	private JRadioButton autoSelectAttributeRequired;
	private ButtonGroup autoSelectAttributeGroup;
	private JRadioButton appendSuggestionModeNone;
	private JRadioButton appendSuggestionModeAuto;
	private JRadioButton appendSuggestionModeManual;
	private ButtonGroup appendSuggestionModeGroup;
	private JCheckBox onlyShowSuggestions;
	private JTextField maxUndo;
	private JCheckBox allowAdvancedXInclude;
	private JCheckBox warnAboutAdvancedXInclude;
}
