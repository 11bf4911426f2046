/*
 * A preferences sheet for editing the file suffixes handled as plain text, plus the encoding and
 * line separator used for them. createPane builds the widgets, fillPane loads stored preferences
 * into them, validatePane writes widget values back, and applyPreferences clears the cached suffix
 * set held by TextFormat. createPane must run before fillPane, focusPane, validatePane or
 * revertToDefaults, since those use the widget fields it assigns. The stored values "(original)"
 * and "(system)" are shown as localized labels, mapped by toLabel and fromLabel.
 */
package com.obdelio.xmleditext.edit_source;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextArea;

public final class TextFormatOptions extends PreferencesSheet
{	
	/**
	 * TextFormat whose supportedSuffixSet is cleared in applyPreferences so it gets recomputed.
	 */
	private final TextFormat textFormat;
	
	/**
	 * The sheet of the GUI spec, made by class name.
	 */
	public TextFormatOptions()
	{
		this(new TextFormat());
	}
	
	/**
	 * Creates an empty TextFormatOptions.
	 */
	public TextFormatOptions(TextFormat textFormat)
	{
		super("textFormat", Msg.msg("textformat.title"));
		
		this.textFormat = textFormat;
	}
	
	protected PreferencesSheetPane createPane()
	{
		PreferencesSheetPane pane = new PreferencesSheetPane(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		
		c.anchor = GridBagConstraints.WEST; 
		c.insets.top = 5;
		c.insets.left = 5;
		c.insets.right = 5;
		
		MultiLineJLabel label = new MultiLineJLabel(
			Msg.msg("textformat.suffixes"));
			
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		pane.add(label, DialogUtil.px(c));

		// Ten rows by forty columns, wrapping at word boundaries so a long space-separated suffix
		// list stays readable.
		suffixesArea = new JTextArea(10, 40);
		suffixesArea.setLineWrap(true);
		suffixesArea.setWrapStyleWord(true);
		
		c.gridy += 1;
		// A top inset of 1 keeps the text area close under its label.
		c.insets.top = 1;
		pane.add(DialogUtil.createScrollPane(suffixesArea), DialogUtil.px(c));
		
		HintLabel hint = new HintLabel(Msg.msg("textformat.suffixesHint"));
		
		c.gridy += 1;
		pane.add(hint, DialogUtil.px(c));
		
		JLabel encodingLabel = new JLabel(Msg.msg("textformat.encoding"));

		c.gridy += 1;
		// From here on, each row holds a label in column 0 and a combo box in column 1.
		c.gridwidth = 1;
		c.insets.top = 10; 
		c.insets.right = 0;
		pane.add(encodingLabel, DialogUtil.px(c));
		
		// Prepending twice puts ORIGINAL_LABEL first, then SYSTEM_LABEL, then the encodings from
		// SystemUtil.
		String[] items = StringList.prepend(SystemUtil.listEncodings(),
			SYSTEM_LABEL);
		items = StringList.prepend(items, ORIGINAL_LABEL);
		
		encodingCombo = new JComboBox(items);
		
		c.gridx += 1;
		c.insets.right = 5;
		pane.add(encodingCombo, DialogUtil.px(c));
		
		JLabel lineSeparatorLabel = 
			new JLabel(Msg.msg("textformat.lineSeparator"));
		
		c.gridx = 0;
		c.gridy += 1;
		c.insets.right = 0;
		pane.add(lineSeparatorLabel, DialogUtil.px(c));
		
		// Only the first two items are mapped by fromLabel, so "LF" and "CR+LF" are stored as they
		// are.
		items = new String[] {
			ORIGINAL_LABEL,
			SYSTEM_LABEL,
			"LF",
			"CR+LF",
		};
		
		lineSeparatorCombo = new JComboBox(items);
		
		c.gridx += 1;
		c.insets.right = 5;
		pane.add(lineSeparatorCombo, DialogUtil.px(c));
		
		ActionListener listener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if ("revertToDefaults".equals(e.getActionCommand())) {
						revertToDefaults();
					}
				}
			};
		
		JButton revertToDefaults = new JButton(
			Msg.msg("textformat.revertToDefaults"));
		revertToDefaults.addActionListener(listener);
		revertToDefaults.setActionCommand("revertToDefaults");

		c.gridx = 0;
		c.gridy += 1;
		// The button spans both columns and is centered, with extra space above it.
		c.gridwidth = 2;
		c.anchor = GridBagConstraints.CENTER;
		c.insets.top = 40;
		c.insets.bottom = 5;
		pane.add(revertToDefaults, DialogUtil.px(c));
		
		return pane;
	}
	
	/**
	 * Resets only the widgets; nothing is stored until validatePane runs.
	 */
	private void revertToDefaults()
	{
		String[] suffixes = getDefaultSupporteSuffixes();
		suffixesArea.setText(StringUtil.join(' ', suffixes));
		
		encodingCombo.setSelectedItem(ORIGINAL_LABEL);
		lineSeparatorCombo.setSelectedItem(ORIGINAL_LABEL);
	}
	
	public void focusPane()
	{
		suffixesArea.requestFocus();
	}
	
	public void fillPane(Preferences preferences)
	{
		// With no stored value, the computed default list is used; the suffixes are joined by
		// spaces, e.g. {"css","java"} becomes "css java".
		String[] suffixes = preferences.getStrings("textformat.suffixes", 
			getDefaultSupporteSuffixes());
		suffixesArea.setText(StringUtil.join(' ', suffixes));

		// A stored "(original)" or "(system)" is converted to its label so it matches a combo
		// item.
		String encoding = preferences.getString("textformat.encoding", 
			"(original)");
		encodingCombo.setSelectedItem(toLabel(encoding));
		
		String lineSeparator = preferences.getString(
			"textformat.lineSeparator", "(original)");
		lineSeparatorCombo.setSelectedItem(toLabel(lineSeparator));
	}

	private static String toLabel(String value)
	{
		String label = value;

		if ("(original)".equals(value)) {
			label = ORIGINAL_LABEL;
		} else if ("(system)".equals(value)) {
			label = SYSTEM_LABEL;
		}

		return label;
	}

	/**
	 * Built on the first call and cached in a static field, so every later call returns the same
	 * array. For each SYNTAX_MAP entry other than text/xml and text/html, elements from index 2
	 * onward are taken as suffixes, lowercased, and the result is sorted.
	 */
	static String[] getDefaultSupporteSuffixes()
	{
		if (defaultSupporteSuffixes == null) {
			List list = new ArrayList();

			for (String[] pair : SourceEditorPane.SYNTAX_MAP) {
				if (!"text/xml".equals(pair[0]) && 
					!"text/html".equals(pair[0])) {
					for (int i = 2, len = pair.length; i < len; ++i) {
						list.add(pair[i].toLowerCase());
					}
				}
			}

			defaultSupporteSuffixes = new String[list.size()];
			list.toArray(defaultSupporteSuffixes);
			Arrays.sort(defaultSupporteSuffixes);
		}

		return defaultSupporteSuffixes;
	}

	public boolean validatePane(Preferences preferences)
	{
		// Ignore case.
		String suffixesText = suffixesArea.getText().trim().toLowerCase();
		// Splits the lowercased text into suffixes; an empty area yields whatever StringUtil.split
		// returns for "".
		String[] suffixes = StringUtil.split(suffixesText);
		// Keeps the stored list sorted, like the default list.
		if (suffixes.length > 1) Arrays.sort(suffixes);
		// No validation.
		preferences.putStrings("textformat.suffixes", suffixes);
		
		// Labels are mapped back to "(original)" or "(system)" before storing; encoding names pass
		// through unchanged.
		String encoding = (String) encodingCombo.getSelectedItem();
		encoding = fromLabel(encoding);
		preferences.putString("textformat.encoding", encoding);
		
		String lineSeparator = (String) lineSeparatorCombo.getSelectedItem();
		lineSeparator = fromLabel(lineSeparator);
		preferences.putString("textformat.lineSeparator", lineSeparator);
	
		return true;
	}

	/**
	 * Inverse of toLabel; any other label is returned unchanged.
	 */
	private static String fromLabel(String label)
	{
		String value = label;

		if (ORIGINAL_LABEL.equals(label)) {
			value = "(original)";
		} else if (SYSTEM_LABEL.equals(label)) {
			value = "(system)";
		}

		return value;
	}

	public void applyPreferences(Preferences preferences)
	{
		// Ask TextFormat to compute again its set of supported suffixes.
		textFormat.supportedSuffixSet = null;
	}

	/**
	 * Widgets assigned in createPane and read by the fill, validate and revert methods.
	 */
	private JTextArea suffixesArea;
	private JComboBox encodingCombo;
	private JComboBox lineSeparatorCombo;
	
	private static final String ORIGINAL_VALUE = "(original)";
	private static final String ORIGINAL_LABEL = 
		Msg.msg("textformat.original");
	
	private static final String SYSTEM_VALUE = "(system)";
	private static final String SYSTEM_LABEL = 
		Msg.msg("textformat.system");
	
	private static String[] defaultSupporteSuffixes;
}
