/*
 * Builds a grid of search options: an editable searched combo box, an optional replace checkbox
 * with its replacement combo box, match-option checkboxes, an optional smart-mode checkbox and an
 * up/down direction choice. Every control is created whether or not it is shown, so the accessors
 * behave the same in every configuration. setInfo and getInfo move the whole state in one Info,
 * where a null replacement means replacing is off. The replace checkbox drives toggleReplace,
 * which keeps the replacement box's enablement and background in step, and each combo box keeps a
 * history list with the newest entries first.
 */
package com.obdelio.xmledit.cmd.search;

import com.obdelio.guiutil.DialogUtil;

import java.awt.Color;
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
 * Reusable form for searching/replacing a string into a parsed XML document
 * (in XML mode).
 */
@SuppressWarnings("serial")
public class SearchReplaceForm extends JPanel
    implements ItemListener
{
    /**
     * Whole form state; replacement is null whenever replacing is off or the form has no replace
     * row.
     */
    public static class Info
    {
	public String searched;     // not null
	public String replacement;
	public boolean ignoreCase;
	public boolean wholeWord;
	public boolean regularExpression;
	public boolean smartMode;
	public boolean backwards;
    }

    protected boolean hasReplace;
    protected boolean hasSmartMode;

    protected JComboBox searched;
    protected JCheckBox replaceToggle;
    protected JComboBox replacement;

    protected JCheckBox ignoreCase;
    protected JCheckBox wholeWord;
    protected JCheckBox regularExpression;
    protected JCheckBox smartMode;

    protected ButtonGroup directionGroup;
    protected JRadioButton directionUp;
    protected JRadioButton directionDown;

    protected static final String[] NO_STRINGS = new String[0];

    public SearchReplaceForm()
    {
	this(true, true); // hasReplace, hasSmartMode
    }

    public SearchReplaceForm(boolean hasReplace, boolean hasSmartMode)
    {
	super(new GridBagLayout());
	this.hasReplace = hasReplace;
	this.hasSmartMode = hasSmartMode;

	GridBagConstraints gbc = new GridBagConstraints();

	gbc.insets.top = 2;
	gbc.insets.left = 2;
	gbc.insets.right = 2;

	gbc.anchor = GridBagConstraints.WEST;

	// Full-width rows span three columns so they line up above the direction row, whose label and
	// two radio buttons take one column each.
	gbc.gridwidth = 3;

	// ---

	final String searchedLabel = Msg.msg("SRF.searched");

	JLabel label1 = new JLabel(DialogUtil.buttonLabel(searchedLabel));
	DialogUtil.setDisplayedMnemonic(label1, searchedLabel);

	gbc.gridx = 0;
	gbc.gridy = 0;

	add(label1, DialogUtil.px(gbc));

	// ---

	searched = new JComboBox();
	searched.setEditable(true);
	// The editor of an editable combo box is a text field, so its column count sets the box's
	// preferred width.
	getSearchedField().setColumns(20);

	gbc.gridy++;

	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.weightx = 1.0;
	gbc.insets.top = 1;

	add(searched, DialogUtil.px(gbc));

	label1.setLabelFor(searched);

	// ---

	final String replacementLabel = Msg.msg("SRF.replacement");

	replaceToggle = new JCheckBox(DialogUtil.buttonLabel(replacementLabel));
	DialogUtil.setMnemonic(replaceToggle, replacementLabel);

	if(hasReplace) {
	    // The listener is attached only when the toggle is shown; without it, toggleReplace runs
	    // only from setInfo.
	    replaceToggle.addItemListener(this);

	    gbc.gridy++;

	    gbc.fill = GridBagConstraints.NONE;
	    gbc.weightx = 0.0;
	    gbc.insets.top = 2;

	    add(replaceToggle, DialogUtil.px(gbc));
	}

	// ---

	replacement = new JComboBox();
	replacement.setEditable(true);
	getReplacementField().setColumns(20);

	if(hasReplace) {
	    gbc.gridy++;

	    gbc.fill = GridBagConstraints.HORIZONTAL;
	    gbc.weightx = 1.0;
	    gbc.insets.top = 1;

	    add(replacement, DialogUtil.px(gbc));
	}

	// ---

	final String ignoreCaseLabel = Msg.msg("SRF.ignoreCase");

	ignoreCase = new JCheckBox(DialogUtil.buttonLabel(ignoreCaseLabel));
	DialogUtil.setMnemonic(ignoreCase, ignoreCaseLabel);

	gbc.gridy++;

	gbc.fill = GridBagConstraints.NONE;
	gbc.weightx = 0.0;
	gbc.insets.top = 2;

	add(ignoreCase, DialogUtil.px(gbc));

	// ---

	final String wholeWordLabel = Msg.msg("SRF.wholeWord");

	wholeWord = new JCheckBox(DialogUtil.buttonLabel(wholeWordLabel));
	DialogUtil.setMnemonic(wholeWord, wholeWordLabel);

	gbc.gridy++;

	add(wholeWord, DialogUtil.px(gbc));

	// ---

	final String regularExpressionLabel = Msg.msg("SRF.regularExpression");

	regularExpression =
	    new JCheckBox(DialogUtil.buttonLabel(regularExpressionLabel));
	DialogUtil.setMnemonic(regularExpression, regularExpressionLabel);

	gbc.gridy++;

	add(regularExpression, DialogUtil.px(gbc));

	// ---

	final String smartModeLabel = Msg.msg("SRF.smartMode");

	smartMode = new JCheckBox(DialogUtil.buttonLabel(smartModeLabel));
	DialogUtil.setMnemonic(smartMode, smartModeLabel);

	if(hasSmartMode) {
	    gbc.gridy++;

	    add(smartMode, DialogUtil.px(gbc));
	}

	// ---

	final String directionLabel = Msg.msg("SRF.direction");
	JLabel label2 = new JLabel(directionLabel);

	gbc.gridy++;

	// The direction row switches to single-column cells; the zero right inset keeps the label and
	// buttons close together, and the last button restores it.
	gbc.gridwidth = 1;
	gbc.insets.right = 0;
	gbc.insets.bottom = 2;

	add(label2, DialogUtil.px(gbc));

	// ---

	final String directionUpLabel = Msg.msg("SRF.up");

	directionUp = new JRadioButton(DialogUtil.buttonLabel(directionUpLabel));
	DialogUtil.setMnemonic(directionUp, directionUpLabel);

	++gbc.gridx;

	add(directionUp, DialogUtil.px(gbc));

	// ---

	final String directionDownLabel = Msg.msg("SRF.down");

	directionDown = 
	    new JRadioButton(DialogUtil.buttonLabel(directionDownLabel));
	// Searching downward is the default until setBackwards or setInfo changes it.
	directionDown.setSelected(true);
	DialogUtil.setMnemonic(directionDown, directionDownLabel);

	++gbc.gridx;

	gbc.insets.right = 2;

	add(directionDown, DialogUtil.px(gbc));

	// ---

	directionGroup = new ButtonGroup();
	directionGroup.add(directionUp);
	directionGroup.add(directionDown);
    }

    public void itemStateChanged(ItemEvent e)
    {
	toggleReplace();
    }

    /**
     * Turning replace on copies the searched field's background onto the replacement field so it
     * looks editable; turning it off clears any text, paints the field with the panel background
     * and disables the box.
     */
    protected void toggleReplace()
    {
	JTextField field = getReplacementField();

	if(replaceToggle.isSelected()) {
	    Color searchedBgColor = getSearchedField().getBackground();
	    field.setBackground(searchedBgColor);

	    replacement.setEnabled(true);
	} else {
	    replacement.setSelectedItem("");

	    Color bgColor = getBackground();
	    field.setBackground(bgColor);

	    replacement.setEnabled(false);
	}
    }

    // ---

    public JTextField getSearchedField()
    {
	// An editable JComboBox with the standard Swing editor exposes a JTextField as its editor
	// component; an editor of another type would make this cast fail.
	return (JTextField) searched.getEditor().getEditorComponent();
    }

    public JTextField getReplacementField()
    {
	return (JTextField) replacement.getEditor().getEditorComponent();
    }

    // ---

    public void addActionListener(ActionListener listener)
    {
	// Registering on both editor fields means pressing Enter in either one fires the listener with
	// the command set by setActionCommand.
	getSearchedField().addActionListener(listener);
	getReplacementField().addActionListener(listener);
    }

    public void removeActionListener(ActionListener listener)
    {
	getSearchedField().removeActionListener(listener);
	getReplacementField().removeActionListener(listener);
    }

    public void setActionCommand(String actionCommand)
    {
	getSearchedField().setActionCommand(actionCommand);
	getReplacementField().setActionCommand(actionCommand);
    }

    // ---

    public void setBackwards(boolean backwards)
    {
	if(backwards) {
	    directionUp.setSelected(true);
	} else {
	    directionDown.setSelected(true);
	}
    }

    public boolean isBackwards()
    {
	return directionUp.isSelected();
    }

    public void setReplacing(boolean replacing)
    {
	if(hasReplace) {
	    replaceToggle.setSelected(replacing);
	    toggleReplace();
	}
    }

    public boolean isReplacing()
    {
	return hasReplace ? replaceToggle.isSelected() : false /* !replacing */;
    }

    public void setIgnoreCase(boolean flag)
    {
	ignoreCase.setSelected(flag);
    }

    public boolean isIgnoreCase()
    {
	return ignoreCase.isSelected();
    }

    public void setSearchedText(String text)
    {
	// A null text is shown as an empty field.
	searched.setSelectedItem(text == null ? "" : text);
    }

    // Returned string is not null.
    public String getSearchedText()
    {
	String text = getSearchedField().getText();

	// Committing the typed text as the selected item keeps the model's selection equal to what the
	// user sees.
	searched.setSelectedItem(text);

        return text;
    }

    public void setInfo(Info info)
    {
	setSearchedText(info.searched);

	// ---

	String replaeText = hasReplace ? info.replacement : null;

	// Without a replace row any passed replacement is ignored. A null text turns the toggle off
	// and empties the box, and toggleReplace then brings enablement and colour into line with the
	// toggle.
	if(replaeText == null) {
	    replaceToggle.setSelected(false);
	    replacement.setSelectedItem("");
	} else {
	    replaceToggle.setSelected(true);
	    replacement.setSelectedItem(replaeText);
	}

	toggleReplace();

	// ---

	ignoreCase.setSelected(info.ignoreCase);
	wholeWord.setSelected(info.wholeWord);
	regularExpression.setSelected(info.regularExpression);
	smartMode.setSelected(info.smartMode);

	// Setting both buttons keeps exactly one selected, regardless of which one was selected
	// before.
	directionUp.setSelected(info.backwards);
	directionDown.setSelected(!info.backwards);
    }

    public Info getInfo()
    {
	Info info = new Info();

	info.searched = getSearchedText();

	// The typed replacement is committed to the combo box even when replacing is off, and only
	// then nulled, so the returned Info uses null to mean not replacing.
	info.replacement = getReplacementField().getText();
	replacement.setSelectedItem(info.replacement);
	if(!replaceToggle.isSelected()) {
	    info.replacement = null;
	}

	info.ignoreCase = ignoreCase.isSelected();
	info.wholeWord = wholeWord.isSelected();
	info.regularExpression = regularExpression.isSelected();
	info.smartMode = smartMode.isSelected();

	info.backwards = directionUp.isSelected();

	return info;
    }

    // ---

    public void addToSearchHistory(String text)
    {
	// Null or empty text never enters the history.
	if(text == null || text.length() == 0) {
	    return;
	}

	DefaultComboBoxModel model = (DefaultComboBoxModel) searched.getModel();
	// The selection is saved and restored because removing the selected element makes
	// DefaultComboBoxModel select another one, which would change the editor text.
	Object selected = model.getSelectedItem();
	// Removing an existing copy first moves a repeated search to the front instead of duplicating
	// it. Example: with ten entries and a new text, size is 10, so the last entry is dropped and
	// the text is inserted at index 0, leaving ten. With the text already at index 4, removal
	// leaves nine, nothing is dropped, and the text moves to index 0.
	model.removeElement(text);

	int size = model.getSize();
	if(size == 10) {
	    model.removeElementAt(size-1);
	}

	model.insertElementAt(text, 0);
	model.setSelectedItem(selected);
    }

    public void setSearchHistory(String[] historyList)
    {
	DefaultComboBoxModel model = (DefaultComboBoxModel) searched.getModel();
	Object selected = model.getSelectedItem();
	// The whole list is replaced in the given order without trimming, and the previous selection
	// is put back afterwards.
	model.removeAllElements();

	for(int i = 0; i < historyList.length; ++i) {
	    model.addElement(historyList[i]);
	}

	model.setSelectedItem(selected);
    }

    public String[] getSearchHistory()
    {
	DefaultComboBoxModel model = (DefaultComboBoxModel) searched.getModel();
	int size = model.getSize();

	String[] historyList = new String[size];

	for(int i = 0; i < size; ++i) {
	    historyList[i] = (String) model.getElementAt(i);
	}

	return historyList;
    }

    // ---

    public void addToReplaceHistory(String text)
    {
	// Works like addToSearchHistory on the replacement box, with the same duplicate removal,
	// ten-entry trim and selection restore.
	if(text == null || text.length() == 0) {
	    return;
	}

	DefaultComboBoxModel model = (DefaultComboBoxModel) replacement.getModel();
	Object selected = model.getSelectedItem();
	model.removeElement(text);

	int size = model.getSize();
	if(size == 10) {
	    model.removeElementAt(size-1);
	}

	model.insertElementAt(text, 0);
	model.setSelectedItem(selected);
    }

    public void setReplaceHistory(String[] historyList)
    {
	DefaultComboBoxModel model = 
	    (DefaultComboBoxModel) replacement.getModel();
	Object selected = model.getSelectedItem();
	model.removeAllElements();

	for(int i = 0; i < historyList.length; ++i) {
	    model.addElement(historyList[i]);
	}

	model.setSelectedItem(selected);
    }

    public String[] getReplaceHistory()
    {
	DefaultComboBoxModel model = 
	    (DefaultComboBoxModel) replacement.getModel();
	int size = model.getSize();

	String[] historyList = new String[size];

	for(int i = 0; i < size; ++i) {
	    historyList[i] = (String) model.getElementAt(i);
	}

	return historyList;
    }

    // ---

    public void setEnabled(boolean enabled)
    {
	// The early return skips resetting every child control when the state does not change.
	if(enabled == isEnabled()) {
	    return;
	}

	super.setEnabled(enabled);

	searched.setEnabled(enabled);
	replaceToggle.setEnabled(enabled);
	// The replacement box stays disabled while the toggle is off, matching what toggleReplace
	// sets.
	replacement.setEnabled(enabled && replaceToggle.isSelected());
	ignoreCase.setEnabled(enabled);
	wholeWord.setEnabled(enabled);
	regularExpression.setEnabled(enabled);
	smartMode.setEnabled(enabled);
	directionUp.setEnabled(enabled);
	directionDown.setEnabled(enabled);
    }
}
