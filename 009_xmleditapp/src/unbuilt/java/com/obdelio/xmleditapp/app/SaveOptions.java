/*
 * Builds the save options tab and moves its values to and from Preferences: fillTab copies stored
 * values into the widgets, validateTab checks the widgets and writes them back, and applyTab
 * parses the stored entity character list into a static array. That array is shared by all
 * instances and read by other code through getCharsSavedAsEntityRefs. The two toggle methods keep
 * dependent fields enabled only while their checkbox is selected, and fillTab calls them because
 * loading values does not fire the listeners.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.awtutil.MultiLineLabel;
import com.obdelio.xmledit.awtutil.MultiLineLabelUtil;
import com.obdelio.xmledit.doc.CharRange;
import com.obdelio.xmledit.doc.DocumentWriter;
import com.obdelio.xmledit.util.Preferences;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

/**
Save options tab.
*/
public class SaveOptions extends OptionsTab
{
	private JCheckBox makeBackupFiles;
	private JComboBox encoding;
	private JCheckBox saveCharsAsEntityRefs;
	private JTextField charsSavedAsEntityRefs;
	private JCheckBox indent;
	private JTextField indentation;
	private JTextField maxLineLength;
	private JCheckBox addOpenLines;
	private JCheckBox favorInteroperability;
	private JCheckBox dontIndentUnconstrainedDocs;
	private JCheckBox overrideConfiguration;
	private JCheckBox showValidityToolOnSave;

	/**
	 * Null until compileCharsSavedAsEntityRefs runs, and null again whenever the preference is
	 * absent or its text does not parse.
	 */
	private static CharRange[] compiledCharsSavedAsEntityRefs;

	// ---

	public SaveOptions(OptionsDialog dialog) {
		super(dialog, new GridBagLayout());
		GridBagConstraints cnst = new GridBagConstraints();
		// ---
		cnst.insets.top = 5;
		cnst.insets.bottom = 5;
		cnst.insets.left = 5;
		cnst.insets.right = 5;
		cnst.anchor = GridBagConstraints.WEST;

		makeBackupFiles = new JCheckBox(Msg.msg("opt.makeBackupFiles"));
		cnst.gridx = 0;
		cnst.gridy = 0;
		add(makeBackupFiles, cnst);

		// ---

		JPanel boxInAFrame2 = new JPanel(new GridBagLayout());
		boxInAFrame2.setBorder(new EtchedBorder());
		cnst.gridy += 1;
		// The larger top inset is never reset, so the checkbox in the next row also gets a
		// 20-pixel top inset.
		cnst.insets.top = 20;
		add(boxInAFrame2, cnst);

		showValidityToolOnSave =
			new JCheckBox(Msg.msg("opt.showValidityToolOnSave"));
		cnst.gridy += 1;
		add(showValidityToolOnSave, cnst);

		// ---

		GridBagConstraints cnst2 = new GridBagConstraints();
		// ---
		cnst2.insets.top = 5;
		cnst2.insets.bottom = 5;
		cnst2.insets.left = 5;
		cnst2.insets.right = 5;
		cnst2.anchor = GridBagConstraints.WEST;

		MultiLineLabel encodingLabel =
			MultiLineLabelUtil.newLabel(Msg.msg("opt.encoding"));
		cnst2.gridx = 0;
		cnst2.gridy = 0;
		boxInAFrame2.add(encodingLabel, cnst2);

		encoding = new JComboBox(DocumentWriter.KNOWN_ENCODINGS);
		cnst2.gridx += 1;
		boxInAFrame2.add(encoding, cnst2);

		// ---

		JPanel boxInAFrame21 = new JPanel(new GridBagLayout());
		boxInAFrame21.setBorder(new EtchedBorder());
		cnst2.gridx = 0;
		cnst2.gridy += 1;
		// Both nested panels span the label and combo-box columns and stretch horizontally, so
		// their frames share the group's width.
		cnst2.gridwidth = 2;
		cnst2.fill = GridBagConstraints.HORIZONTAL;
		boxInAFrame2.add(boxInAFrame21, cnst2);

		JPanel boxInAFrame22 = new JPanel(new GridBagLayout());
		boxInAFrame22.setBorder(new EtchedBorder());
		cnst2.gridy += 1;
		boxInAFrame2.add(boxInAFrame22, cnst2);

		overrideConfiguration =
			new JCheckBox(Msg.msg("opt.overrideConfiguration"));
		cnst2.gridy += 1;
		// Fill goes back to NONE so the checkbox keeps its natural width, while gridwidth stays 2
		// from the panels above.
		cnst2.fill = GridBagConstraints.NONE;
		boxInAFrame2.add(overrideConfiguration, cnst2);

		// ---

		GridBagConstraints cnst21 = new GridBagConstraints();
		// ---
		cnst21.insets.top = 5;
		cnst21.insets.left = 5;
		cnst21.insets.right = 5;
		cnst21.anchor = GridBagConstraints.WEST;
		cnst21.fill = GridBagConstraints.NONE;
		cnst21.weightx = 1;

		saveCharsAsEntityRefs =
			new JCheckBox(Msg.msg("opt.saveCharsAsEntityRefs"));
		cnst21.gridx = 0;
		cnst21.gridy = 0;
		boxInAFrame21.add(saveCharsAsEntityRefs, cnst21);
		saveCharsAsEntityRefs.setActionCommand("toggleSaveCharsAsEntityRefs");
		saveCharsAsEntityRefs.addActionListener(this);

		MultiLineLabel charsSavedAsEntityRefsLabel =
			MultiLineLabelUtil.newLabel(Msg.msg("opt.charsSavedAsEntityRefs"));
		cnst21.gridy += 1;
		boxInAFrame21.add(charsSavedAsEntityRefsLabel, cnst21);

		charsSavedAsEntityRefs = new JTextField(40);
		cnst21.gridy += 1;
		cnst21.fill = GridBagConstraints.HORIZONTAL;
		// Fill stays HORIZONTAL for the help label too; the top inset of 1 keeps the field close
		// to its caption.
		cnst21.insets.top = 1;
		boxInAFrame21.add(charsSavedAsEntityRefs, cnst21);
		// A JTextField fires an ActionEvent on Enter, so with command "ok" Enter in this field
		// reaches the dialog rather than this tab.
		charsSavedAsEntityRefs.setActionCommand("ok");
		charsSavedAsEntityRefs.addActionListener(dialog);

		MultiLineLabel helpAboutCharRanges =
			MultiLineLabelUtil.newHelpLabel(Msg.msg("opt.helpAboutCharRanges",
				"reg 174 0x00ae 0256 pound:yen 163:165 0xA3:0xA5 0243:0245"));
		cnst21.gridy += 1;
		// The bottom inset is set only for the last row, giving the frame padding under its final
		// component.
		cnst21.insets.bottom = 5;
		boxInAFrame21.add(helpAboutCharRanges, cnst21);

		// ---

		GridBagConstraints cnst22 = new GridBagConstraints();
		// ---
		cnst22.insets.top = 5;
		cnst22.insets.left = 5;
		cnst22.insets.right = 5;
		cnst22.anchor = GridBagConstraints.WEST;
		cnst22.fill = GridBagConstraints.NONE;
		cnst22.weightx = 1;

		indent = new JCheckBox(Msg.msg("opt.indent"));
		cnst22.gridx = 0;
		cnst22.gridy = 0;
		// The checkbox spans both columns; the label and field rows below go back to one column
		// each.
		cnst22.gridwidth = 2;
		boxInAFrame22.add(indent, cnst22);
		indent.setActionCommand("toggleIndent");
		indent.addActionListener(this);

		// The 16 given to the label is the same upper bound validateTab enforces with
		// checkIntField(indentation, 0, 16, -1).
		MultiLineLabel indentationLabel =
			MultiLineLabelUtil.newLabel(Msg.msg("opt.indentation",
				new Integer(16)));
		cnst22.gridy += 1;
		cnst22.gridwidth = 1;
		boxInAFrame22.add(indentationLabel, cnst22);

		indentation = new JTextField(15);
		cnst22.gridx += 1;
		boxInAFrame22.add(indentation, cnst22);
		indentation.setActionCommand("ok");
		indentation.addActionListener(dialog);

		// Likewise, 40 matches the lowest value validateTab accepts for the maximum line length.
		MultiLineLabel maxLineLengthLabel =
			MultiLineLabelUtil.newLabel(Msg.msg("opt.maxLineLength",
				new Integer(40)));
		cnst22.gridx = 0;
		cnst22.gridy += 1;
		boxInAFrame22.add(maxLineLengthLabel, cnst22);

		maxLineLength = new JTextField(15);
		cnst22.gridx += 1;
		boxInAFrame22.add(maxLineLength, cnst22);
		maxLineLength.setActionCommand("ok");
		maxLineLength.addActionListener(dialog);

		addOpenLines = new JCheckBox(Msg.msg("opt.addOpenLines"));
		cnst22.gridx = 0;
		cnst22.gridy += 1;
		cnst22.gridwidth = 2;
		boxInAFrame22.add(addOpenLines, cnst22);

		favorInteroperability =
			new JCheckBox(Msg.msg("opt.favorInteroperability"));
		cnst22.gridy += 1;
		boxInAFrame22.add(favorInteroperability, cnst22);

		dontIndentUnconstrainedDocs =
			new JCheckBox(Msg.msg("opt.dontIndentUnconstrainedDocs"));
		cnst22.gridy += 1;
		cnst22.insets.bottom = 5;
		boxInAFrame22.add(dontIndentUnconstrainedDocs, cnst22);
	}

	/**
	 * Handles only the two toggle commands set on the checkboxes; any other command goes to
	 * OptionsTab.
	 */
	public void actionPerformed(ActionEvent ev) {
		String command = ev.getActionCommand();
		if (command.equals("toggleSaveCharsAsEntityRefs"))
			toggleSaveCharsAsEntityRefs();
		else if (command.equals("toggleIndent"))
			toggleIndent();
		else
			super.actionPerformed(ev);
	}

	// ---

	private void toggleSaveCharsAsEntityRefs() {
		// Only the enabled and editable state changes; the text is kept, so unchecking and
		// rechecking does not lose the list.
		boolean on = saveCharsAsEntityRefs.isSelected();
		// ---
		charsSavedAsEntityRefs.setEditable(on);
		charsSavedAsEntityRefs.setEnabled(on);
	}

	private void toggleIndent() {
		// maxLineLength is disabled along with indentation, yet validateTab checks and stores it
		// whatever the indent checkbox says.
		boolean on = indent.isSelected();
		indentation.setEditable(on);
		indentation.setEnabled(on);
		maxLineLength.setEditable(on);
		maxLineLength.setEnabled(on);
		// ---
		addOpenLines.setEnabled(on);
		favorInteroperability.setEnabled(on);
		dontIndentUnconstrainedDocs.setEnabled(on);
	}

	// ---

	public void fillTab(Preferences prefs) {
		makeBackupFiles.setSelected(prefs.getBoolean("makeBackupFiles", true));
		encoding.setSelectedItem(prefs.getString("encoding", "UTF-8"));

		saveCharsAsEntityRefs.setSelected(
			prefs.getBoolean("saveCharsAsEntityRefs", true));
		charsSavedAsEntityRefs.setText(
			prefs.getString("charsSavedAsEntityRefs", ""));
		// setSelected fires no ActionEvent, so the toggle is called directly to match the field's
		// state to the loaded value.
		toggleSaveCharsAsEntityRefs();

		// A negative stored value is the -1 that validateTab writes when indentation is off; the
		// box is then unchecked and the field shows 2, otherwise e.g. a stored 4 leaves it checked
		// showing "4".
		int indentValue = prefs.getInt("indent", -1, 16, 2);
		if (indentValue < 0) {
			indent.setSelected(false);
			indentation.setText("2");
		} else {
			indent.setSelected(true);
			indentation.setText(Integer.toString(indentValue));
		}

		int maxLineLengthValue = prefs.getInt("maxLineLength", 40,
			Integer.MAX_VALUE, 78);
		maxLineLength.setText(Integer.toString(maxLineLengthValue));

		addOpenLines.setSelected(prefs.getBoolean("addOpenLines", true));
		favorInteroperability.setSelected(
			prefs.getBoolean("favorInteroperability", true));
		dontIndentUnconstrainedDocs.setSelected(
			prefs.getBoolean("dontIndentUnconstrainedDocs", false));

		// Called after the three layout checkboxes are loaded, so their enabled state follows the
		// indent setting as well.
		toggleIndent();
		overrideConfiguration.setSelected(
			prefs.getBoolean("overrideConfiguration", false));
		showValidityToolOnSave.setSelected(
			prefs.getBoolean("showValidityToolOnSave", false));
	}

	/**
	 * Returns false at the first invalid field; puts made before that point have already reached
	 * prefs.
	 */
	public boolean validateTab(Preferences prefs) {
		prefs.putBoolean("makeBackupFiles", makeBackupFiles.isSelected());
		prefs.putString("encoding", (String)encoding.getSelectedItem());

		prefs.putBoolean("saveCharsAsEntityRefs",
			saveCharsAsEntityRefs.isSelected());
		String charsSavedAsEntityRefsText =
			charsSavedAsEntityRefs.getText().trim();
		CharRange[] t = CharRange.parseRanges(charsSavedAsEntityRefsText);
		// A null result marks text that does not parse; the field is passed to badField and
		// nothing is stored for it.
		if (t == null) {
			badField(charsSavedAsEntityRefs);
			return false;
		}
		prefs.putString("charsSavedAsEntityRefs", charsSavedAsEntityRefsText);

		// Only negative results fail, so a width of 0 is stored as 0, which fillTab treats as on,
		// unlike the -1 stored when the box is unchecked.
		if (indent.isSelected()) {
			int indentValue = checkIntField(indentation, 0, 16, -1);
			if (indentValue < 0)
				return false;
			prefs.putInt("indent", indentValue);
		} else
			prefs.putInt("indent", -1);

		// Any value from 40 up passes; e.g. 39 fails here and the remaining preferences are not
		// written.
		int maxLineLengthValue =
			checkIntField(maxLineLength, 40, Integer.MAX_VALUE, -1);
		if (maxLineLengthValue < 0)
			return false;
		prefs.putInt("maxLineLength", maxLineLengthValue);

		prefs.putBoolean("addOpenLines", addOpenLines.isSelected());
		prefs.putBoolean("favorInteroperability",
			favorInteroperability.isSelected());
		prefs.putBoolean("dontIndentUnconstrainedDocs",
			dontIndentUnconstrainedDocs.isSelected());

		prefs.putBoolean("overrideConfiguration",
			overrideConfiguration.isSelected());
		prefs.putBoolean("showValidityToolOnSave",
			showValidityToolOnSave.isSelected());
		return true;
	}

	public void applyTab(Preferences prefs) {
		compileCharsSavedAsEntityRefs(prefs);
	}

	// ---

	public static void compileCharsSavedAsEntityRefs(Preferences prefs) {
		// Works from the stored text, not the widget, so being public and static it can build the
		// array with no tab open.
		String charsSavedAsEntityRefsText =
			prefs.getString("charsSavedAsEntityRefs", null);
		if (charsSavedAsEntityRefsText != null) {
			compiledCharsSavedAsEntityRefs =
				CharRange.parseRanges(charsSavedAsEntityRefsText);
		} else
			compiledCharsSavedAsEntityRefs = null;
	}

	/**
	 * Returns the shared array itself, so callers get null until compileCharsSavedAsEntityRefs has
	 * parsed a valid list.
	 */
	public static CharRange[] getCharsSavedAsEntityRefs() {
		return compiledCharsSavedAsEntityRefs;
	}
}
