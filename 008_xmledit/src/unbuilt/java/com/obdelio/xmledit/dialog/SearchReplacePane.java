/*
 * Builds a one-column search and replace form: an editable search combo, a replace checkbox with
 * its own editable combo, four option checkboxes and an up/down radio pair. setInfo copies an Info
 * into the widgets and getInfo reads them back into a new Info. toggleReplace ties the replacement
 * combo's enabled state and look to the replace checkbox, and runs both from the item listener and
 * from setInfo. Each combo's model also keeps a history, newest first, of at most ten entries. The
 * allowSmartMode field is shared by setInfo and setEnabled, so enabling the whole pane does not
 * re-enable a smart mode checkbox that setInfo disallowed.
 */
package com.obdelio.xmledit.dialog;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Pane allowing to enter a String pattern for searching and optionally
 * replacing. Also allow to enter regular expressions and specify a search
 * direction.
 */
public class SearchReplacePane extends JPanel implements ItemListener {	
	/// No-arg constructor.

	public SearchReplacePane() {
		super(new GridBagLayout());

		GridBagConstraints constraints = new GridBagConstraints();
		// One constraints object is reused for every row; GridBagLayout stores a copy on each add,
		// so changing it afterwards only affects later components.
		constraints.insets.top = 5;
		constraints.insets.left = 5;
		constraints.insets.right = 5;
		constraints.anchor = GridBagConstraints.WEST;
		// Every row spans two columns except the last, where the two direction buttons take one
		// cell each.
		constraints.gridwidth = 2;
		constraints.gridx = 0;
		constraints.gridy = 0;

		JLabel label = new JLabel(Msg.buttonLabel("SRP.searched"));
		Msg.setDisplayedMnemonic(label, "SRP.searched");
		add(label, constraints);
		constraints.gridy++;

		searched = new JComboBox<String>();
		searched.setEditable(true);
		// Only the minimum width is lowered to 50, keeping the preferred height, so the combo can
		// shrink in a small pane while fill and weightx let it grow.
		Dimension dim = searched.getPreferredSize();
		dim.width = 50;
		searched.setMinimumSize(dim);
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		// A top inset of 1 keeps the combo close to the label above it; the next row puts it back
		// to 5.
		constraints.insets.top = 1;
		add(searched, constraints);
		constraints.gridy++;
		
		// Linking the label lets its mnemonic move focus into the search combo.
		label.setLabelFor(searched);

		replaceToggle = new JCheckBox(Msg.buttonLabel("SRP.replacement"));
		Msg.setMnemonic(replaceToggle, "SRP.replacement");
		// Every change of the checkbox goes through itemStateChanged to toggleReplace.
		replaceToggle.addItemListener(this);
		// Fill and weight are reset so the checkboxes keep their natural width instead of
		// stretching like the combos.
		constraints.fill = GridBagConstraints.NONE;
		constraints.weightx = 0.0;
		constraints.insets.top = 5;
		add(replaceToggle, constraints);
		constraints.gridy++;

		replacement = new JComboBox<String>();
		replacement.setEditable(true);
		dim = replacement.getPreferredSize();
		dim.width = 50;
		replacement.setMinimumSize(dim);
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.insets.top = 1;
		add(replacement, constraints);
		constraints.gridy++;

		ignoreCase = new JCheckBox(Msg.buttonLabel("SRP.ignoreCase"));
		Msg.setMnemonic(ignoreCase, "SRP.ignoreCase");
		constraints.fill = GridBagConstraints.NONE;
		constraints.weightx = 0.0;
		constraints.insets.top = 5;
		add(ignoreCase, constraints);
		constraints.gridy++;
	
		wholeWord = new JCheckBox(Msg.buttonLabel("SRP.wholeWord"));
		Msg.setMnemonic(wholeWord, "SRP.wholeWord");
		add(wholeWord, constraints);
		constraints.gridy++;

		regularExpression = new JCheckBox(Msg.buttonLabel("SRP.regularExpression"));
		Msg.setMnemonic(regularExpression, "SRP.regularExpression");
		add(regularExpression, constraints);
		constraints.gridy++;

		smartMode = new JCheckBox(Msg.buttonLabel("SRP.smartMode"));
		Msg.setMnemonic(smartMode, "SRP.smartMode");
		add(smartMode, constraints);
		constraints.gridy++;

		add(new JLabel(Msg.buttonLabel("SRP.direction")), constraints);
		constraints.gridy++;

		directionUp = new JRadioButton(Msg.buttonLabel("SRP.up"));
		Msg.setMnemonic(directionUp, "SRP.up");
		// The right inset is 0 between the two radio buttons and goes back to 5 for the second
		// one.
		constraints.gridwidth = 1;
		constraints.insets.top = 1;
		constraints.insets.right = 0;
		add(directionUp, constraints);
		constraints.gridx++;

		directionDown = new JRadioButton(Msg.buttonLabel("SRP.down"));
		// Down is selected by default, so getInfo reports backwards as false until the user picks
		// Up.
		directionDown.setSelected(true);
		Msg.setMnemonic(directionDown, "SRP.down");
		constraints.insets.right = 5;
		// Only the last row gets a bottom inset, which leaves a margin under the whole form.
		constraints.insets.bottom = 5;
		add(directionDown, constraints);

		directionGroup = new ButtonGroup();
		directionGroup.add(directionUp);
		directionGroup.add(directionDown);
	}

	/// Information entered by the user.

	public static class Info {
		/** Pattern to look for. Never null. */
		public String searched;

		/** Replacement string if user wants to replace as well. Otherwise null. */
		public String replacement;

		/** True if letter case should be ignored. */
		public boolean ignoreCase;

		/** True if an exact match of the pattern must be searched for. */
		public boolean wholeWord;

		/** True if the pattern entered by the user is a regular expression. */
		public boolean regularExpression;
		
		/** True if smartMode should be allowed. */
		public boolean allowSmartMode;

		/** True if the smartMode was specified. */
		public boolean smartMode;

		/** True for search backwards; false for search forwards. */
		public boolean backwards;
	};

	/// Fields.

	public static final int SEARCHED_COMBO        = 0;
	public static final int REPLACE_TOGGLE        = 1;
	public static final int REPLACEMENT_COMBO     = 2;
	public static final int IGNORE_CASE_TOGGLE    = 3;
	public static final int WHOLE_WORD_TOGGLE     = 4;
	public static final int REGULAR_EXPRESSION_TOGGLE = 5;
	public static final int SMART_MODE_TOGGLE     = 6;
	public static final int DIRECTION_UP_TOGGLE   = 7;
	public static final int DIRECTION_DOWN_TOGGLE = 8;

	private JComboBox searched;
	private JCheckBox replaceToggle;
	private JComboBox replacement;
	private JCheckBox ignoreCase;
	private JCheckBox wholeWord;
	private JCheckBox regularExpression;
	private JCheckBox smartMode;
	private boolean allowSmartMode = true;
	private ButtonGroup directionGroup;
	private JRadioButton directionUp;
	private JRadioButton directionDown;

	/// Public methods.

	/**
	 * Allow to easily access to this pane's fields.
	 */

	public Component getComponentById(int id) {
		// Ids 0 to 8 map to the constants above; any other id yields null.
		switch (id) {
			case SEARCHED_COMBO:        return searched;
			case REPLACE_TOGGLE:        return replaceToggle;
			case REPLACEMENT_COMBO:     return replacement;
			case IGNORE_CASE_TOGGLE:    return ignoreCase;
			case WHOLE_WORD_TOGGLE:     return wholeWord;
			case REGULAR_EXPRESSION_TOGGLE: return regularExpression;
			case SMART_MODE_TOGGLE:     return smartMode;
			case DIRECTION_UP_TOGGLE:   return directionUp;
			case DIRECTION_DOWN_TOGGLE: return directionDown;
			default:         return null;
		}
	}

	/**
	 * Listeners go on the editors' text fields, so pressing Enter while typing in either combo
	 * fires them.
	 */
	public void addActionListener(ActionListener listener) {
		comboBoxEditor(searched).addActionListener(listener);
		comboBoxEditor(replacement).addActionListener(listener);
	}

	public void removeActionListener(ActionListener listener) {
		comboBoxEditor(searched).removeActionListener(listener);
		comboBoxEditor(replacement).removeActionListener(listener);
	}

	public void setActionCommand(String actionCommand) {
		comboBoxEditor(searched).setActionCommand(actionCommand);
		comboBoxEditor(replacement).setActionCommand(actionCommand);
	}

	public void setInfo(Info info) {
		// A null search pattern is shown as an empty field.
		searched.setSelectedItem(info.searched != null ? info.searched : "");

		if (info.replacement == null) {
			replaceToggle.setSelected(false);
			replacement.setSelectedItem("");
		} else {
			replaceToggle.setSelected(true);
			replacement.setSelectedItem(info.replacement);
		}

		// Called directly because setSelected fires an item event only when the state actually
		// changes, and the replacement combo must match the checkbox either way.
		toggleReplace();

		ignoreCase.setSelected(info.ignoreCase);
		wholeWord.setSelected(info.wholeWord);
		regularExpression.setSelected(info.regularExpression);
		smartMode.setSelected(info.smartMode);
		allowSmartMode = info.allowSmartMode;
		// The flag is kept so that setEnabled can later honour it.
		smartMode.setEnabled(info.allowSmartMode);

		directionUp.setSelected(info.backwards);
		directionDown.setSelected(!info.backwards);
	}

	public void itemStateChanged(ItemEvent ev) {
		toggleReplace();
	}

	public Info getInfo() {
		Info info = new Info();

		// The editor's text is read instead of the selected item because typed text may not be
		// committed yet; setSelectedItem then commits it. For example, typing "foo" without
		// pressing Enter still yields "foo".
		info.searched = comboBoxEditor(searched).getText();
		searched.setSelectedItem(info.searched);
		info.replacement = comboBoxEditor(replacement).getText();
		replacement.setSelectedItem(info.replacement);

		// The replacement text is always read, but it is reported as null when replacing is off.
		if (!replaceToggle.isSelected()) {
			info.replacement = null;
		}

		info.ignoreCase = ignoreCase.isSelected();
		info.wholeWord = wholeWord.isSelected();
		info.regularExpression = regularExpression.isSelected();

		// Taken from the checkbox's enabled state, which setInfo and setEnabled control.
		info.allowSmartMode = smartMode.isEnabled();
		info.smartMode = smartMode.isSelected();

		// Backwards means Up is selected.
		info.backwards = directionUp.isSelected();

		return info;
	}

	/** Adds some entry to history.  */

	public void addToSearchHistory(String s) {
		// Null and empty strings are not recorded.
		if (s == null || s.length() == 0) {
			return;
		}

		DefaultComboBoxModel model = (DefaultComboBoxModel)searched.getModel();
		Object selectedItem = model.getSelectedItem();

		// Removing an existing copy first moves a repeated entry to the front instead of listing
		// it twice. For example, [a, b, c] plus b gives [b, a, c].
		model.removeElement(s);
		int count = model.getSize();
		// With 10 entries left after the removal, the last one is dropped, so the model holds 10
		// again after the insert.
		if (count == 10) { // Keep at most 10 entries.
			model.removeElementAt(count - 1);
		}
		
		model.insertElementAt(s, 0);
		// The selection is restored because removing and inserting elements can change the model's
		// selected item.
		model.setSelectedItem(selectedItem);
	}

	public void setSearchHistory(String[] history) {
		DefaultComboBoxModel model = (DefaultComboBoxModel)searched.getModel();
		Object selectedItem = model.getSelectedItem();

		// Clearing the model also clears its selection, which is restored after the new entries
		// are added.
		model.removeAllElements();

		// history must not be null; its entries are added in order, so index 0 is shown first.
		for (int i = 0; i < history.length; ++i) {
			model.addElement(history[i]);
		}

		model.setSelectedItem(selectedItem);
	}

	public String[] getSearchHistory() {
		DefaultComboBoxModel model = (DefaultComboBoxModel)searched.getModel();
		String[] history = new String[model.getSize()];
		for (int i = 0; i < history.length; ++i) {
			// The cast expects every history entry to be a String.
			history[i] = (String)model.getElementAt(i);
		}

		return history;
	}

	/**
	 * Follows the same rules as the search history, applied to the replacement combo.
	 */
	public void addToReplaceHistory(String s) {
		if (s == null || s.length() == 0) {
			return;
		}

		DefaultComboBoxModel model = (DefaultComboBoxModel)replacement.getModel();
		Object selectedItem = model.getSelectedItem();

		model.removeElement(s);
		int count = model.getSize();
		if (count == 10) { // Keep at most 10 entries.
			model.removeElementAt(count - 1);
		}
		
		model.insertElementAt(s, 0);
		model.setSelectedItem(selectedItem);
	}

	public void setReplaceHistory(String[] history) {
		DefaultComboBoxModel model = (DefaultComboBoxModel)replacement.getModel();
		Object selectedItem = model.getSelectedItem();

		model.removeAllElements();

		for (int i = 0; i < history.length; ++i) {
			model.addElement(history[i]);
		}

		model.setSelectedItem(selectedItem);
	}

	public String[] getReplaceHistory() {
		DefaultComboBoxModel model = (DefaultComboBoxModel)replacement.getModel();
		String[] history = new String[model.getSize()];
		for (int i = 0; i < history.length; ++i) {
			history[i] = (String)model.getElementAt(i);
		}

		return history;
	}

	/// Implementation.

	private static final JTextField comboBoxEditor(JComboBox combo) {
		// Relies on the combo's editor component being a JTextField, as Swing's default combo
		// editors provide.
		return (JTextField)combo.getEditor().getEditorComponent();
	}

	private void toggleReplace() {
		JTextField textField = comboBoxEditor(replacement);

		// When replacing is on, the field takes the search field's background so both look alike;
		// when it is off, it takes the pane's background so it looks inactive.
		if (replaceToggle.isSelected()) {
			textField.setBackground(comboBoxEditor(searched).getBackground());
			replacement.setEnabled(true);
		} else {
			// Turning replace off clears any replacement text already typed.
			replacement.setSelectedItem("");
			
			textField.setBackground(getBackground());
			replacement.setEnabled(false);
		}
	}

	@Override
	public void setEnabled(boolean enable) {
		// Returns early when the state is unchanged, so child widgets are not reset needlessly.
		if (enable == isEnabled()) {
			return;
		}

		super.setEnabled(enable);

		searched.setEnabled(enable);
		replaceToggle.setEnabled(enable);
		replacement.setEnabled(enable);

		ignoreCase.setEnabled(enable);
		wholeWord.setEnabled(enable);
		regularExpression.setEnabled(enable);
		// Smart mode is enabled only if the pane is enabled and the last setInfo allowed it.
		smartMode.setEnabled(enable && allowSmartMode);

		directionUp.setEnabled(enable);
		directionDown.setEnabled(enable);
	}

	private static final String[] NO_STRINGS = new String[0]; 
}
