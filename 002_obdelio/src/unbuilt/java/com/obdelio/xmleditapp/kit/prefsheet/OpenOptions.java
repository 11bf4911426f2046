/*
 * Open preferences sheet. createPane lays out checkboxes, a titled panel for documents without a
 * grammar, and a remote-locking panel with a three-way lock-mode radio group and an owner text
 * field. fillPane loads stored values into the widgets, and validatePane writes them all back and
 * always returns true. applyPreferences asks the app's document loader to apply the open
 * preferences. In the restricted edition the remote-locking panel is built but not added, yet its
 * values are still filled and saved.
 */
package com.obdelio.xmleditapp.kit.prefsheet;

import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.netutil.PasswordUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.SystemUtil;
import com.obdelio.xmleditapp.edition.Edition;
import com.obdelio.xmleditapp.kit.AppPreferencesSheet;
import com.obdelio.xmleditapp.kit.ChooseURLSupport;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Open Options preferences sheet.
 */
public class OpenOptions extends AppPreferencesSheet
{
	public OpenOptions()
	{
		// The sheet is registered under the key "open", with a localized title looked up through
		// Msg.
		super("open", Msg.msg("open.title"));
	}

	protected PreferencesSheetPane createPane()
	{
		PreferencesSheetPane pane = 
			new PreferencesSheetPane(new GridBagLayout());

		GridBagConstraints gc = new GridBagConstraints();
		gc.insets.top = 5;
		gc.insets.left = gc.insets.right = 5;
		gc.anchor = GridBagConstraints.WEST;

		useNativeFileChooser = new JCheckBox(
			Msg.msg("open.useNativeFileChooser"));
		gc.gridx = 0;
		gc.gridy = 0;
		pane.add(useNativeFileChooser, gc);

		JPanel noGrammarPanel = new JPanel(new GridBagLayout());
		noGrammarPanel.setBorder(BorderFactory.createTitledBorder(
			BorderFactory.createEtchedBorder(),
			Msg.msg("open.noGrammar")));
		++gc.gridy;
		gc.insets.top = 20;
		// Horizontal fill stretches the titled panel to the pane's width; the next row resets fill
		// to NONE so plain checkboxes keep their preferred size.
		gc.fill = GridBagConstraints.HORIZONTAL;
		pane.add(noGrammarPanel, gc);

		ignoreStyleSheetPI = new JCheckBox(
			Msg.msg("open.ignoreStyleSheetPI"));
		++gc.gridy;
		gc.insets.top = 20;
		gc.fill = GridBagConstraints.NONE;
		pane.add(ignoreStyleSheetPI, gc);

		infoAboutReadOnlyInclusions = new JCheckBox(
			Msg.msg("open.infoAboutReadOnlyInclusions"));
		++gc.gridy;
		gc.insets.top = 5;
		pane.add(infoAboutReadOnlyInclusions, gc);

		lockLocalDocuments = new JCheckBox(
			Msg.msg("open.lockLocalDocuments"));
		++gc.gridy;
		gc.insets.top = 20;
		// The bottom inset set here is still in effect when the remote-locking panel is added
		// after it.
		gc.insets.bottom = 5;
		pane.add(lockLocalDocuments, gc);

		// The panel is always built and its widgets always filled and saved; the edition flag only
		// decides whether it appears on the pane.
		JPanel lockRemoteDocumentsPanel = new JPanel(
			new GridBagLayout());
		lockRemoteDocumentsPanel.setBorder(BorderFactory.createTitledBorder(
			BorderFactory.createEtchedBorder(), 
			Msg.msg("open.lockRemoteDocuments")));
		if (!Edition.IS_RESTRICTED_EDITION) {
			++gc.gridy;
			gc.fill = GridBagConstraints.HORIZONTAL;
			gc.insets.top = 0;
			pane.add(lockRemoteDocumentsPanel, gc);
		}

		gc = new GridBagConstraints();
		gc.insets.top = 5;
		gc.insets.left = gc.insets.right = 5;
		gc.anchor = GridBagConstraints.WEST;
		gc.fill = GridBagConstraints.NONE;
		// With weightx 1.0, the panel's columns share the width that the horizontal fill gives the
		// panel, while fill NONE keeps each checkbox at its preferred size.
		gc.weightx = 1.0;

		guessIgnorableWhitespace = new JCheckBox(
			Msg.msg("open.guessIgnorableWhitespace"));
		gc.gridx = 0;
		gc.gridy = 0;
		noGrammarPanel.add(guessIgnorableWhitespace, gc);

		addAutoDocumentType = new JCheckBox(
			Msg.msg("open.addAutoDocumentType"));
		++gc.gridy;
		gc.insets.bottom = 5;
		noGrammarPanel.add(addAutoDocumentType, gc);

		gc = new GridBagConstraints();
		gc.insets.top = 5;
		gc.insets.left = 5;
		gc.anchor = GridBagConstraints.WEST;
		gc.fill = GridBagConstraints.NONE;
		gc.weightx = 1.0;

		MultiLineJLabel lockModeLabel = new MultiLineJLabel  
			(Msg.msg("open.lockMode"));
		// Row 0 holds the label in column 0 and the three mode buttons in columns 1 to 3.
		gc.gridx = 0;
		gc.gridy = 0;
		lockRemoteDocumentsPanel.add(lockModeLabel, gc);

		lockModeNone = new JRadioButton(Msg.msg("open.lockModeNone"));
		++gc.gridx;
		lockRemoteDocumentsPanel.add(lockModeNone, gc);

		lockModeShared = new JRadioButton(Msg.msg("open.lockModeShared"));
		++gc.gridx;
		lockRemoteDocumentsPanel.add(lockModeShared, gc);

		lockModeExclusive = new JRadioButton(
			Msg.msg("open.lockModeExclusive"));
		++gc.gridx;
		gc.insets.right = 5;
		lockRemoteDocumentsPanel.add(lockModeExclusive, gc);

		lockModeGroup = new ButtonGroup();
		lockModeGroup.add(lockModeNone);
		lockModeGroup.add(lockModeShared);
		lockModeGroup.add(lockModeExclusive);

		MultiLineJLabel lockOwnerLabel = new MultiLineJLabel  
			(Msg.msg("open.lockOwner"));
		gc.gridx = 0;
		++gc.gridy;
		// Width 4 lets the owner label, field and hint span the label column plus the three button
		// columns.
		gc.gridwidth = 4;
		gc.insets.top = 5;
		lockRemoteDocumentsPanel.add(lockOwnerLabel, gc);

		lockOwner = new JTextField(40);
		++gc.gridy;
		gc.insets.top = 1;
		lockRemoteDocumentsPanel.add(lockOwner, gc);

		// The hint text is a localized format that receives the value from
		// PasswordUtil.getUserIdentifier() as its argument.
		HintLabel ownerHelp = new HintLabel(Msg.msg("open.lockOwnerHelp",
			PasswordUtil.getUserIdentifier()));
		++gc.gridy;
		gc.insets.bottom = 5;
		lockRemoteDocumentsPanel.add(ownerHelp, gc);

		return pane;
	}

	public void focusPane()
	{
		useNativeFileChooser.requestFocus();
	}

	public void fillPane(Preferences prefs)
	{
		// The stored value is read through ChooseURLSupport rather than directly, while
		// validatePane writes the "useNativeFileChooser" key itself.
		useNativeFileChooser.setSelected(
			ChooseURLSupport.getUseNativeFileChooser(prefs));
		// On a generic Unix system the checkbox is shown but disabled; validatePane still saves
		// whatever it shows.
		useNativeFileChooser.setEnabled(!SystemUtil.IS_GENERIC_UNIX);

		guessIgnorableWhitespace.setSelected(
			prefs.getBoolean("guessIgnorableWhitespace", true));

		addAutoDocumentType.setSelected(
			prefs.getBoolean("addAutoDocumentType", true));

		ignoreStyleSheetPI.setSelected(prefs.getBoolean("ignoreStyleSheetPI", false));

		infoAboutReadOnlyInclusions.setSelected(
			prefs.getBoolean("infoAboutReadOnlyInclusions", true));

		lockLocalDocuments.setSelected(prefs.getBoolean("lockLocalDocuments", false));

		// A missing key gives "exclusive", but any unrecognized stored value falls through to
		// none. For example, "bogus" selects none.
		String lockMode = prefs.getString("lockMode", "exclusive");
		if ("shared".equals(lockMode)) {
			lockModeShared.setSelected(true);
		} else if ("exclusive".equals(lockMode)) {
			lockModeExclusive.setSelected(true);
		} else {
			lockModeNone.setSelected(true);
		}

		lockOwner.setText(prefs.getString("lockOwner", ""));
	}

	public boolean validatePane(Preferences prefs)
	{
		// The value is written under the same key whatever the enabled state of the checkbox.
		prefs.putBoolean("useNativeFileChooser", 
			useNativeFileChooser.isSelected());

		prefs.putBoolean("guessIgnorableWhitespace",
			guessIgnorableWhitespace.isSelected());

		prefs.putBoolean("addAutoDocumentType",
			addAutoDocumentType.isSelected());

		prefs.putBoolean("ignoreStyleSheetPI", 
			ignoreStyleSheetPI.isSelected());

		prefs.putBoolean("infoAboutReadOnlyInclusions", 
			infoAboutReadOnlyInclusions.isSelected());

		prefs.putBoolean("lockLocalDocuments", 
			lockLocalDocuments.isSelected());

		String lockMode;
		if (lockModeShared.isSelected()) {
			lockMode = "shared";
		} else if (lockModeExclusive.isSelected()) {
			lockMode = "exclusive";
		} else {
			lockMode = "none";
		}
		prefs.putString("lockMode", lockMode);

		// Surrounding whitespace is stripped before storing. For example, " x " is saved as "x",
		// and a blank field is saved as an empty string.
		prefs.putString("lockOwner", lockOwner.getText().trim());

		return true;
	}

	public void applyPreferences(Preferences prefs)
	{
		// The document loader rereads the open preferences; this sheet does no other apply work.
		app.getDocumentLoader().applyOpenPreferences();
	}

	/**
	 * Widgets created in createPane; they stay null until it has run.
	 */
	private JCheckBox useNativeFileChooser;
	private JCheckBox guessIgnorableWhitespace;
	private JCheckBox addAutoDocumentType;
	private JCheckBox ignoreStyleSheetPI;
	private JCheckBox infoAboutReadOnlyInclusions;
	private JCheckBox lockLocalDocuments;
	private JRadioButton lockModeNone;
	private JRadioButton lockModeShared;
	private JRadioButton lockModeExclusive;
	private ButtonGroup lockModeGroup;
	private JTextField lockOwner;
}
