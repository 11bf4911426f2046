/*
 * Modal dialog that creates or edits one index term with up to three levels of term, sort key,
 * "see" and two "see also" entries, plus an optional range start or end name. edit() fills the
 * fields from the given term, or blanks them for a new one, then shows the dialog and returns
 * whatever ok() or cancel() stored in result. Each pick button opens a selector over the
 * document's index terms and copies the chosen term's levels into its row. That list comes from
 * the invoker and is cached in indexTermList for the length of one edit() call. ok() builds a new
 * term from the trimmed fields and validates it, then either closes the dialog or points the user
 * at the rejected field.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.ItemSelectorDialog;
import com.obdelio.xml.doc.Document;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Arrays;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Dialog for inserting or editing an index term.
**/
public final class IndexTermEditor extends DialogBase {
    /**
     * When false, the second and third "see" and "see also" fields are still created, filled by
     * edit() and the pick methods, and read by ok(), but are never added to the form.
     */
    public final boolean hasMultiLevelSee;
    /**
     * Passed unchanged to IndexTerm.check in ok() along with whether a range is selected.
     */
    public final boolean rangeNameIsID;

    /**
     * Columns 1 to 3 of the form hold levels one to three of each entry, under the header labels
     * of row 0.
     */
    private JTextField term1Field;
    private JTextField term2Field;
    private JTextField term3Field;
    private JButton pickTermButton;

    private JTextField sortAs1Field;
    private JTextField sortAs2Field;
    private JTextField sortAs3Field;

    private JTextField see1Field;
    private JTextField see2Field;
    private JTextField see3Field;
    private JButton pickSeeButton;

    private JTextField seeAlsoA1Field;
    private JTextField seeAlsoA2Field;
    private JTextField seeAlsoA3Field;
    private JButton pickSeeAlsoAButton;

    private JTextField seeAlsoB1Field;
    private JTextField seeAlsoB2Field;
    private JTextField seeAlsoB3Field;
    private JButton pickSeeAlsoBButton;

    /**
     * The range name field is enabled only while the start or end toggle is selected; see
     * toggleRange().
     */
    private JTextField rangeNameField;
    private ButtonGroup rangeToggles;
    private JRadioButton noneToggle;
    private JRadioButton startToggle;
    private JRadioButton endToggle;
    private JButton pickRangeNameButton;

    /**
     * Term passed to edit(); ok() compares the new term with it to detect an edit that changed
     * nothing.
     */
    private IndexTerm editedIndexTerm; // May be null.

    /**
     * Source of the document's index terms for the pick buttons; with no invoker or no document,
     * every pick button is disabled.
     */
    private EditIndexTermBase invoker; // May be null.
    private Document document; // May be null.
    
    /**
     * Cached, sorted result of listing the document's terms, cleared at the start and end of each
     * edit() call.
     */
    private IndexTerm[] indexTermList; // May be null.
    /**
     * Value edit() returns: the new term, or null on cancel or when nothing changed.
     */
    private IndexTerm result;

    public IndexTermEditor(
	Dialog owner, boolean hasMultiLevelSee, boolean rangeNameIsID) {
	super(owner, "", true);
	this.hasMultiLevelSee = hasMultiLevelSee;
	this.rangeNameIsID = rangeNameIsID;
	// The flags are assigned before initialize runs, so any code it runs sees their final values.
	initialize(owner, 90);
	initGlassPane();
    }

    public IndexTermEditor(
	Component owner, boolean hasMultiLevelSee, boolean rangeNameIsID) {
	super(owner, "", true);
	this.hasMultiLevelSee = hasMultiLevelSee;
	this.rangeNameIsID = rangeNameIsID;
	initialize(owner, 90);
	initGlassPane();
    }

    // -----------------------------------------------------------------
    // Implement: DialogBase
    // -----------------------------------------------------------------

    @Override protected Component createForm() {
	// Layout: column 0 holds row labels, columns 1 to 3 hold level fields and column 4 holds pick
	// buttons. One GridBagConstraints is reused for every cell, so each row must reset insets,
	// fill and weightx itself; a missed reset leaks into the next cell.
	JPanel panel = new JPanel(new GridBagLayout());
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.insets.top = 5;
	gbc.insets.left = 5;

	JLabel label;
	JPanel subpanel;
	ImageIcon pickIcon;
	String pickToolTipText;

	NEXT_ROW: {
	    gbc.anchor = GridBagConstraints.WEST;

	    label = new JLabel(Msg.msg("ITE.primary"));
	    gbc.gridx = 1; gbc.gridy = 0;
	    panel.add(label, gbc);

	    label = new JLabel(Msg.msg("ITE.secondary"));
	    gbc.gridx++;
	    panel.add(label, gbc);

	    label = new JLabel(Msg.msg("ITE.tertiary"));
	    gbc.gridx++;
	    panel.add(label, gbc);
	}

	NEXT_ROW: {
	    String text = Msg.msg("ITE.term");
	    label = new JLabel(DialogUtil.buttonLabel(text));
	    DialogUtil.setDisplayedMnemonic(label, text);

	    gbc.gridx = 0; gbc.gridy++;
	    // A small top inset keeps the term row close to the level headers above it.
	    gbc.insets.top = 2;
	    gbc.insets.right = 0;
	    panel.add(label, gbc);

	    term1Field = new JTextField(15);
	    gbc.gridx++;
	    // Horizontal fill with weight 1 lets the three level fields share extra width; the button
	    // cell resets both to NONE and 0.
	    gbc.fill = GridBagConstraints.HORIZONTAL;
	    gbc.weightx = 1.0;
	    panel.add(term1Field, gbc);

	    term2Field = new JTextField(15);
	    gbc.gridx++;
	    panel.add(term2Field, gbc);

	    term3Field = new JTextField(15);
            gbc.gridx++;
	    panel.add(term3Field, gbc);

	    // One icon and tooltip text are loaded here and shared by all five pick buttons created
	    // below.
	    pickIcon = new ImageIcon(IndexTermEditor.class.getResource("list.png"));
	    pickToolTipText = Msg.msg("ITE.pickToolTip");

	    pickTermButton = new JButton(pickIcon);
	    DialogUtil.setIconic(pickTermButton);
	    pickTermButton.setToolTipText(pickToolTipText);
	    pickTermButton.setActionCommand("pickTerm");
	    pickTermButton.addActionListener(this);

	    gbc.gridx++;
	    gbc.fill = GridBagConstraints.NONE;
	    gbc.weightx = 0.0;
	    // A narrow left inset keeps the pick button close to the third field; the next row sets
	    // the left inset back to 5.
	    gbc.insets.left = 2;
	    gbc.insets.right = 5;
	    panel.add(pickTermButton, gbc);

	    // Links the mnemonic of the row label to the first-level field, so the mnemonic key moves
	    // focus there.
	    label.setLabelFor(term1Field);
	}

	NEXT_ROW: {
	    String text = Msg.msg("ITE.sortAs");
	    label = new JLabel(DialogUtil.buttonLabel(text));
	    DialogUtil.setDisplayedMnemonic(label, text);

	    gbc.gridx = 0; gbc.gridy++;
            gbc.insets.top = 5;
            gbc.insets.left = 5;
	    gbc.insets.right = 0;
	    panel.add(label, gbc);

	    sortAs1Field = new JTextField(15);
            gbc.gridx++;
	    gbc.fill = GridBagConstraints.HORIZONTAL;
	    gbc.weightx = 1.0;
	    panel.add(sortAs1Field, gbc);

	    sortAs2Field = new JTextField(15);
            gbc.gridx++;
	    panel.add(sortAs2Field, gbc);

	    sortAs3Field = new JTextField(15);
            gbc.gridx++;
	    panel.add(sortAs3Field, gbc);

	    // The sort-as row has no pick button, but fill and weight are still reset so the next
	    // row's label cell does not stretch.
	    gbc.fill = GridBagConstraints.NONE;
	    gbc.weightx = 0.0;

	    label.setLabelFor(sortAs1Field);
	}

	NEXT_ROW: {
	    String text = Msg.msg("ITE.seeAlsoA");
	    label = new JLabel(DialogUtil.buttonLabel(text));
	    DialogUtil.setDisplayedMnemonic(label, text);

	    gbc.gridx = 0; gbc.gridy++;
	    // A 30-pixel top inset visually separates the "see also" group from the term rows above.
	    gbc.insets.top = 30;
	    gbc.insets.left = 5;
	    gbc.insets.right = 0;
	    panel.add(label, gbc);

	    seeAlsoA1Field = new JTextField(15);
            gbc.gridx++;
	    gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1.0;
            panel.add(seeAlsoA1Field, gbc);

	    seeAlsoA2Field = new JTextField(15);
            gbc.gridx++;
            // gridx is advanced even when the field is not added, so the pick button always lands
            // in column 4 and lines up with the other rows.
            if (hasMultiLevelSee) {
                panel.add(seeAlsoA2Field, gbc);
            }

	    seeAlsoA3Field = new JTextField(15);
            gbc.gridx++;
            if (hasMultiLevelSee) {
                panel.add(seeAlsoA3Field, gbc);
            }

            pickSeeAlsoAButton = new JButton(pickIcon);
            DialogUtil.setIconic(pickSeeAlsoAButton);
            pickSeeAlsoAButton.setToolTipText(pickToolTipText);
            pickSeeAlsoAButton.setActionCommand("pickSeeAlsoA");
            pickSeeAlsoAButton.addActionListener(this);

            gbc.gridx++;
            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 0.0;
            gbc.insets.left = 2;
            gbc.insets.right = 5;
            panel.add(pickSeeAlsoAButton, gbc);

	    label.setLabelFor(seeAlsoA1Field);
	}

	NEXT_ROW: {
	    String text = Msg.msg("ITE.seeAlsoB");
	    label = new JLabel(DialogUtil.buttonLabel(text));
	    DialogUtil.setDisplayedMnemonic(label, text);

	    gbc.gridx = 0; gbc.gridy++;
            gbc.insets.top = 5;
            gbc.insets.left = 5;
	    gbc.insets.right = 0;
	    panel.add(label, gbc);

	    seeAlsoB1Field = new JTextField(15);
            gbc.gridx++;
	    gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1.0;
            panel.add(seeAlsoB1Field, gbc);

	    seeAlsoB2Field = new JTextField(15);
            gbc.gridx++;
            if (hasMultiLevelSee) {
                panel.add(seeAlsoB2Field, gbc);
            }

	    seeAlsoB3Field = new JTextField(15);
            gbc.gridx++;
            if (hasMultiLevelSee) {
                panel.add(seeAlsoB3Field, gbc);
            }

            pickSeeAlsoBButton = new JButton(pickIcon);
            DialogUtil.setIconic(pickSeeAlsoBButton);
            pickSeeAlsoBButton.setToolTipText(pickToolTipText);
            pickSeeAlsoBButton.setActionCommand("pickSeeAlsoB");
            pickSeeAlsoBButton.addActionListener(this);

            gbc.gridx++;
            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 0.0;
            gbc.insets.left = 2;
            gbc.insets.right = 5;
            panel.add(pickSeeAlsoBButton, gbc);

	    label.setLabelFor(seeAlsoB1Field);
	}

	NEXT_ROW: {
	    String text = Msg.msg("ITE.see");
	    label = new JLabel(DialogUtil.buttonLabel(text));
	    DialogUtil.setDisplayedMnemonic(label, text);

	    gbc.gridx = 0; gbc.gridy++;
	    gbc.insets.top = 30;
	    gbc.insets.left = 5;
	    gbc.insets.right = 0;
	    panel.add(label, gbc);

	    see1Field = new JTextField(15);
            gbc.gridx++;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1.0;
            panel.add(see1Field, gbc);

	    see2Field = new JTextField(15);
            gbc.gridx++;
            if (hasMultiLevelSee) {
                panel.add(see2Field, gbc);
            }

	    see3Field = new JTextField(15);
            gbc.gridx++;
            if (hasMultiLevelSee) {
                panel.add(see3Field, gbc);
            }

            pickSeeButton = new JButton(pickIcon);
            DialogUtil.setIconic(pickSeeButton);
            pickSeeButton.setToolTipText(pickToolTipText);
            pickSeeButton.setActionCommand("pickSee");
            pickSeeButton.addActionListener(this);

            gbc.gridx++;
            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 0.0;
            gbc.insets.left = 2;
            gbc.insets.right = 5;
            panel.add(pickSeeButton, gbc);

	    label.setLabelFor(see1Field);
	}

	NEXT_ROW: {
	    String text = Msg.msg("ITE.range");
	    label = new JLabel(DialogUtil.buttonLabel(text));
	    DialogUtil.setDisplayedMnemonic(label, text);

	    gbc.gridx = 0; gbc.gridy++;
	    gbc.insets.top = 30;
	    gbc.insets.left = 5;
	    gbc.insets.right = 0;
	    panel.add(label, gbc);

	    subpanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
            gbc.gridx++;
	    // The toggle subpanel spans columns 1 to 3. gridwidth goes back to 1 at once so later
	    // cells take a single column.
	    gbc.gridwidth = 3;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1.0;
            panel.add(subpanel, gbc);
	    gbc.gridwidth = 1;

            pickRangeNameButton = new JButton(pickIcon);
            DialogUtil.setIconic(pickRangeNameButton);
            pickRangeNameButton.setToolTipText(pickToolTipText);
            pickRangeNameButton.setActionCommand("pickRangeName");
            pickRangeNameButton.addActionListener(this);

            // gridx is set to 4 explicitly because it still points at column 1, where the subpanel
            // starts.
            gbc.gridx = 4;
            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 0.0;
            gbc.insets.left = 2;
            gbc.insets.right = 5;
            panel.add(pickRangeNameButton, gbc);

	    String noneText = Msg.msg("ITE.none");
	    noneToggle = new JRadioButton(DialogUtil.buttonLabel(noneText));
	    DialogUtil.setMnemonic(noneToggle, noneText);
	    // All three toggles share one action command, so every change of range mode re-runs the
	    // same enabling logic.
	    noneToggle.setActionCommand("toggleRange");
	    noneToggle.addActionListener(this);
	    subpanel.add(noneToggle);

	    String startText = Msg.msg("ITE.start");
	    startToggle = new JRadioButton(DialogUtil.buttonLabel(startText));
	    DialogUtil.setMnemonic(startToggle, startText);
	    startToggle.setActionCommand("toggleRange");
	    startToggle.addActionListener(this);
	    subpanel.add(startToggle);

	    String endText = Msg.msg("ITE.end");
	    endToggle = new JRadioButton(DialogUtil.buttonLabel(endText));
	    DialogUtil.setMnemonic(endToggle, endText);
	    endToggle.setActionCommand("toggleRange");
	    endToggle.addActionListener(this);
	    subpanel.add(endToggle);

	    // The group makes the toggles mutually exclusive, and edit() always selects exactly one of
	    // them.
	    rangeToggles = new ButtonGroup();
	    rangeToggles.add(noneToggle);
	    rangeToggles.add(startToggle);
	    rangeToggles.add(endToggle);

	    rangeNameField = new JTextField(20);
	    subpanel.add(rangeNameField);
	}

	return panel;
    }

    public IndexTerm edit(IndexTerm indexTerm, EditIndexTermBase invoker,
			  Document document) {
	// Context for this session. Clearing the cache makes the pick buttons list the terms of this
	// document afresh.
	editedIndexTerm = indexTerm;
	this.invoker = invoker;
	this.document = document;
	indexTermList = null;

	String title;
	if (indexTerm == null) {
	    title = Msg.msg("ITE.insertIndexTerm");
	} else {
	    title = Msg.msg("ITE.editIndexTerm");
	}
	setTitle(title);

	if (indexTerm == null) {
	    term1Field.setText("");
	    term2Field.setText("");
	    term3Field.setText("");

	    sortAs1Field.setText("");
	    sortAs2Field.setText("");
	    sortAs3Field.setText("");

	    see1Field.setText("");
	    see2Field.setText("");
	    see3Field.setText("");

	    seeAlsoA1Field.setText("");
	    seeAlsoA2Field.setText("");
	    seeAlsoA3Field.setText("");

	    seeAlsoB1Field.setText("");
	    seeAlsoB2Field.setText("");
	    seeAlsoB3Field.setText("");

	    noneToggle.setSelected(true);
	    rangeNameField.setText("");
	} else {
	    // Null parts of the term are shown as empty fields; ok() turns empty fields back into null
	    // through fieldText().
	    term1Field.setText((indexTerm.term1 == null) ? "" : indexTerm.term1);
	    term2Field.setText((indexTerm.term2 == null) ? "" : indexTerm.term2);
	    term3Field.setText((indexTerm.term3 == null) ? "" : indexTerm.term3);

	    sortAs1Field.setText((indexTerm.sortAs1 == null) ?
				 "" : indexTerm.sortAs1);
	    sortAs2Field.setText((indexTerm.sortAs2 == null) ?
				 "" : indexTerm.sortAs2);
	    sortAs3Field.setText((indexTerm.sortAs3 == null) ?
				 "" : indexTerm.sortAs3);

	    see1Field.setText((indexTerm.see1 == null) ? "" : indexTerm.see1);
	    see2Field.setText((indexTerm.see2 == null) ? "" : indexTerm.see2);
	    see3Field.setText((indexTerm.see3 == null) ? "" : indexTerm.see3);

	    seeAlsoA1Field.setText((indexTerm.seeAlsoA1 == null) ?
				   "" : indexTerm.seeAlsoA1);
	    seeAlsoA2Field.setText((indexTerm.seeAlsoA2 == null) ?
				   "" : indexTerm.seeAlsoA2);
	    seeAlsoA3Field.setText((indexTerm.seeAlsoA3 == null) ?
				   "" : indexTerm.seeAlsoA3);

	    seeAlsoB1Field.setText((indexTerm.seeAlsoB1 == null) ?
				   "" : indexTerm.seeAlsoB1);
	    seeAlsoB2Field.setText((indexTerm.seeAlsoB2 == null) ?
				   "" : indexTerm.seeAlsoB2);
	    seeAlsoB3Field.setText((indexTerm.seeAlsoB3 == null) ?
				   "" : indexTerm.seeAlsoB3);

	    // A null range name selects "none" even if isEndOfRange is set. For example, rangeName
	    // "r1" with isEndOfRange false selects start and shows "r1".
	    if (indexTerm.rangeName == null) {
		noneToggle.setSelected(true);
	    } else if (indexTerm.isEndOfRange) {
		endToggle.setSelected(true);
	    } else {
		startToggle.setSelected(true);
	    }
	    rangeNameField.setText((indexTerm.rangeName == null) ?
				   "" : indexTerm.rangeName);
	}
	// Setting a radio button programmatically fires no action event, so toggleRange() is called
	// directly to bring the range field and button in line with the selection.
	toggleRange();

	// Without both an invoker and a document there is no term list to pick from, so all pick
	// buttons are disabled, including the range one that toggleRange() may have just enabled.
	if (invoker == null || document == null) {
	    pickTermButton.setEnabled(false);
	    pickSeeButton.setEnabled(false);
	    pickSeeAlsoAButton.setEnabled(false);
	    pickSeeAlsoBButton.setEnabled(false);
	    pickRangeNameButton.setEnabled(false);
	}

	// Makes the first of dialogButtons the root pane's default button, so Enter in a field
	// activates it.
	getRootPane().setDefaultButton(dialogButtons[0]);

	pack();
	setLocationRelativeTo(dialogAnchor);
	term1Field.requestFocus();
	setVisible(true);

	// result is read only after setVisible(true) returns, when ok() or cancel() has hidden the
	// dialog. The cached list is dropped so it is not kept beyond this call.
	indexTermList = null;
	return result;
    }

    public void toggleRange() {
	// Example: start selected with a null invoker enables the name field but keeps the pick button
	// disabled.
	boolean on = !noneToggle.isSelected();
	rangeNameField.setEnabled(on);
	pickRangeNameButton.setEnabled(on && invoker != null &&
				       document != null);
    }

    public void pickTerm() {
	// The copy happens only if the chosen term has a first level. Missing lower levels overwrite
	// the fields with "", so a pick of "Java" alone clears any old second and third terms.
	IndexTerm indexTerm = chooseIndexTerm();
	if (indexTerm != null && indexTerm.term1 != null) {
	    term1Field.setText(indexTerm.term1);
	    term2Field.setText((indexTerm.term2 == null) ?
			       "" : indexTerm.term2);
	    term3Field.setText((indexTerm.term3 == null) ?
			       "" : indexTerm.term3);
	}
    }

    public void pickSeeAlsoA() {
	IndexTerm indexTerm = chooseIndexTerm();
	if (indexTerm != null && indexTerm.term1 != null) {
	    seeAlsoA1Field.setText(indexTerm.term1);
	    seeAlsoA2Field.setText((indexTerm.term2 == null) ?
				   "" : indexTerm.term2);
	    seeAlsoA3Field.setText((indexTerm.term3 == null) ?
				   "" : indexTerm.term3);
	}
    }

    public void pickSeeAlsoB() {
	IndexTerm indexTerm = chooseIndexTerm();
	if (indexTerm != null && indexTerm.term1 != null) {
	    seeAlsoB1Field.setText(indexTerm.term1);
	    seeAlsoB2Field.setText((indexTerm.term2 == null) ?
				   "" : indexTerm.term2);
	    seeAlsoB3Field.setText((indexTerm.term3 == null) ?
				   "" : indexTerm.term3);
	}
    }

    public void pickSee() {
	IndexTerm indexTerm = chooseIndexTerm();
	if (indexTerm != null && indexTerm.term1 != null) {
	    see1Field.setText(indexTerm.term1);
	    see2Field.setText((indexTerm.term2 == null) ? "" : indexTerm.term2);
	    see3Field.setText((indexTerm.term3 == null) ? "" : indexTerm.term3);
	}
    }

    public void pickRangeName() {
	// A chosen term without a range name leaves the field as it was.
	IndexTerm indexTerm = chooseIndexTerm();
	if (indexTerm != null && indexTerm.rangeName != null) {
	    rangeNameField.setText(indexTerm.rangeName);
	}
    }

    private IndexTerm chooseIndexTerm() {
	// Returns null without opening a selector when no list can be loaded, which happens when the
	// invoker or the document is missing.
	IndexTerm[] indexTermList = loadIndexTerms();
	if (indexTermList == null) {
	    return null;
	}

	// A new selector is built on each pick. It is called with allowAny false and no initially
	// selected item, and its Object result is cast back to IndexTerm.
	IndexTermSelector selector = new IndexTermSelector(this);
	return (IndexTerm) selector.selectItem(indexTermList, false, null);
    }

    // Lists the index terms of the document once per edit() call.
    private IndexTerm[] loadIndexTerms() {
	// The list is fetched only on the first pick within an edit() call; later picks reuse it. The
	// finally block restores the cursor even if listing throws, in which case the cache stays
	// null.
	if (indexTermList == null && invoker != null && document != null) {
	    waitCursor(true);
	    try {
		indexTermList = invoker.listIndexTerms(document);
		if (indexTermList.length > 1) {
		    // Sorts by IndexTerm's natural ordering, so the selector shows the terms in that
		    // order.
		    Arrays.sort(indexTermList);
		}
	    } finally {
		waitCursor(false);
	    }
	}

	return indexTermList;
    }

    // -----------------------------------------------------------------
    // IndexTermSelector
    // -----------------------------------------------------------------

    private final class IndexTermSelector extends ItemSelectorDialog {
	public IndexTermSelector(Dialog dialog) {
	    super(dialog, Msg.msg("ITE.chooseIndexTerm"), 20, -1);

	    list.setCellRenderer(new IndexTermRenderer());
	    setSingleClick(true);
	    setPressSpaceToAppend(false);
	}

	@Override protected void initialize(Component anchor, int gap0,
				   int gap1) {
	    super.initialize(anchor, gap0, gap1);
	    // The hint goes in grid row 2, spanning three columns under the selector's own components.
	    JPanel panel = (JPanel) getContentPane();

	    GridBagConstraints gbc = new GridBagConstraints();

	    gbc.gridx = 0;
	    gbc.gridy = 2;
	    gbc.gridwidth = 3;
	    gbc.insets.top = 0;
	    gbc.insets.bottom = 5;
	    gbc.insets.left = 5;
	    gbc.insets.right = 5;
	    panel.add(new HintLabel(Msg.msg("ITE.autoCompletionHint")), gbc);

	    // After packing, the list scroller's preferred size is frozen at its packed value, so
	    // items set later do not resize the list area.
	    pack();
	    listScroller.setPreferredSize(listScroller.getPreferredSize());
	}

	@Override public Object selectItem(Object[] items, boolean allowAny,
					   Object initially) {
	    // Shows the wait cursor on the outer editor while the items are loaded; the finally block
	    // restores it before the no-argument selectItem() displays the selector.
	    this.allowAny = allowAny;
	    IndexTermEditor.this.waitCursor(true);
	    try {
		setItems(items, allowAny, initially);
	    } finally {
		IndexTermEditor.this.waitCursor(false);
	    }

	    return selectItem();
	}
    }

    private static final class IndexTermRenderer
	extends DefaultListCellRenderer {
	private Font font;
	private Color textColor;
	private Color evenRowColor;
	private Color oddRowColor;

	@Override public Component getListCellRendererComponent(JList list,
				  Object value, int index, boolean isSelected,
				  boolean cellHasFocus) {
	    // Conversion happens before the call to super, so the label is configured with the HTML
	    // string rather than the term object.
	    if (value instanceof IndexTerm) {
		value = ((IndexTerm) value).toHTML();
	    }

	    super.getListCellRendererComponent(list, value, index, isSelected,
					       cellHasFocus);

	    // The font and colours are built lazily on the first call from the list's font, two points
	    // smaller but at least 8: size 12 gives 10, and size 9 gives 8.
	    if (font == null) {
		font = list.getFont();
		font = new Font(font.getFamily(),
				Font.PLAIN, Math.max(font.getSize() - 2, 8));
		textColor = new Color(0x40, 0x40, 0x40);
		evenRowColor = Color.white;
		oddRowColor = new Color(0xf0, 0xf0, 0xe0);
	    }

	    setFont(font);

	    // Striping and grey text apply only to unselected rows, so selected rows keep the
	    // selection colours set by super. Rows 0, 2, 4 are white.
	    if (!isSelected) {
		setForeground(textColor);
		setBackground((index % 2 == 0) ? evenRowColor : oddRowColor);
	    }

	    return this;
	}
    }

    @Override public void ok() {
	// A fresh term is built on every press of OK, so a rejected attempt leaves editedIndexTerm
	// untouched.
	IndexTerm indexTerm = new IndexTerm();

	indexTerm.term1 = fieldText(term1Field);
	indexTerm.term2 = fieldText(term2Field);
	indexTerm.term3 = fieldText(term3Field);

	indexTerm.sortAs1 = fieldText(sortAs1Field);
	indexTerm.sortAs2 = fieldText(sortAs2Field);
	indexTerm.sortAs3 = fieldText(sortAs3Field);

	indexTerm.see1 = fieldText(see1Field);
	indexTerm.see2 = fieldText(see2Field);
	indexTerm.see3 = fieldText(see3Field);

	indexTerm.seeAlsoA1 = fieldText(seeAlsoA1Field);
	indexTerm.seeAlsoA2 = fieldText(seeAlsoA2Field);
	indexTerm.seeAlsoA3 = fieldText(seeAlsoA3Field);

	indexTerm.seeAlsoB1 = fieldText(seeAlsoB1Field);
	indexTerm.seeAlsoB2 = fieldText(seeAlsoB2Field);
	indexTerm.seeAlsoB3 = fieldText(seeAlsoB3Field);

	boolean hasRange;
	// With "none" selected, any text left in the disabled range field is ignored. With start or
	// end selected, a blank name becomes null and hasRange is true, so check() judges it.
	if (!startToggle.isSelected() &&
	    !endToggle.isSelected()) {
	    indexTerm.rangeName = null;
	    indexTerm.isEndOfRange = false;
	    hasRange = false;
	} else {
	    indexTerm.rangeName = fieldText(rangeNameField);
	    indexTerm.isEndOfRange = endToggle.isSelected();
	    hasRange = true;
	}

	String[] message = new String[1];
	// check() returns the name of the rejected field, or null when the term is valid, and puts its
	// error text in message[0].
	String fieldName = indexTerm.check(hasRange, rangeNameIsID, message);
	if (fieldName == null) {
	    // An unchanged index term gives a null result.
	    if (editedIndexTerm == null || !editedIndexTerm.equals(indexTerm)) {
		result = indexTerm;
	    } else {
		result = null;
	    }

	    setVisible(false);
	    dispose();
	} else {
	    // The dialog stays open after an error, so the user can correct the field and press OK
	    // again.
	    badField(fieldName, message[0]);
	}
    }

    private static final String fieldText(JTextField field) {
	// Blank input maps to null: "  abc " gives "abc" and "   " gives null.
	String s = field.getText().trim();
	if (s.length() == 0) {
	    s = null;
	}
	return s;
    }

    private void badField(String name, String message) {
	// The error is shown first, then the field matching the name returned by check() is passed to
	// DialogUtil.badField. An unrecognized name falls back to the first term field.
	Alert.showError(this, message);

	JTextField field;
	if ("term1".equals(name)) {
	    field = term1Field;
	} else if ("term2".equals(name)) {
	    field = term2Field;
	} else if ("term3".equals(name)) {
	    field = term3Field;
	} else if ("sortAs1".equals(name)) {
	    field = sortAs1Field;
	} else if ("sortAs2".equals(name)) {
	    field = sortAs2Field;
	} else if ("sortAs3".equals(name)) {
	    field = sortAs3Field;
	} else if ("see1".equals(name)) {
	    field = see1Field;
	} else if ("see2".equals(name)) {
	    field = see2Field;
	} else if ("see3".equals(name)) {
	    field = see3Field;
	} else if ("seeAlsoA1".equals(name)) {
	    field = seeAlsoA1Field;
	} else if ("seeAlsoA2".equals(name)) {
	    field = seeAlsoA2Field;
	} else if ("seeAlsoA3".equals(name)) {
	    field = seeAlsoA3Field;
	} else if ("seeAlsoB1".equals(name)) {
	    field = seeAlsoB1Field;
	} else if ("seeAlsoB2".equals(name)) {
	    field = seeAlsoB2Field;
	} else if ("seeAlsoB3".equals(name)) {
	    field = seeAlsoB3Field;
	} else if ("rangeName".equals(name)) {
	    field = rangeNameField;
	} else {
	    field = term1Field;
	}

	DialogUtil.badField(field);
    }

    @Override public void cancel() {
	// Clears result so that edit() returns null after a cancel.
	result = null;
	setVisible(false);
	dispose();
    }
}
