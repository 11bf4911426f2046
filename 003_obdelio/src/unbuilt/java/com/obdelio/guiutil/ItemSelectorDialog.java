/*
 * A modal dialog that picks one item from a list, either by typing into an auto-completing entry
 * field or by clicking in the list below it. The constructors call initialize, which lays out the
 * cancel button, the OK button, the field and the scrolling list, and wires them to one
 * AutoCompletion. selectItem installs the items as choices, shows the dialog and blocks until done
 * or cancel hides it. It then returns the result they stored: the accepted item, the raw text when
 * any text is allowed, or null on cancel.
 */
package com.obdelio.guiutil;

import java.awt.AWTKeyStroke;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

/**
 * Dialog which lets you select one item out of a list of items.
 */
public class ItemSelectorDialog extends JDialog 
		implements ActionListener, MouseListener {
	/******************************** Creation **********************************/

	/**
	 * Compare two items by converting them to String and using String's
	 * compareTo method.
	 */
	protected static final class CompareItemsByString
			implements Comparator<Object> {
		/**
		 * Items must be non-null. Ordering follows String.compareTo, so it is case-sensitive:
		 * "Zeta" sorts before "alpha" because upper-case letters have lower char codes.
		 */
		public int compare(Object a, Object b) {
			return a.toString().compareTo(b.toString());
		}
	}
	/**
	 * A single stateless instance is shared by every selectItem call.
	 */
	protected static final CompareItemsByString compareItemsByString
		= new CompareItemsByString();

	/**
     * Create an ItemSelectorDialog. Then optionally call setPressSpaceToAppend
     * and setSingleClick.
	 */
	public ItemSelectorDialog(Dialog owner, String text,
			int nRows, int nColumns) {
		// Being modal is what makes setVisible(true) in selectItem block until the dialog is
		// hidden, so result can be read right after it.
		super(owner, text, true); //modal
		initialize(owner, nRows, nColumns);
	}

	/**
     * Create an ItemSelectorDialog. Then optionally call setPressSpaceToAppend
     * and setSingleClick.
	 */
	public ItemSelectorDialog(Component owner, String text,
			int nRows, int nColumns) {
		// The frame derived from owner becomes the Swing owner, while owner itself still goes to
		// initialize to compute the positioning anchor.
		super(AWTUtil.getFrame(owner), text, true); //modal
		initialize(owner, nRows, nColumns);
	}

	/**
	 * Defaults to false, so a single click only copies the item's text into the field and a double
	 * click accepts it.
	 */
	protected boolean singleClick;

	/**
	 * Does a single mouse click accept the item under the cursor when you
	 * click it in the list of items.
	 *
	 * @param on if yes (true), a single click accepts the item under the cursor,
	 * otherwise a single click moves the item under the cursor in the entry
	 * field.
	 *
	 * @see #isSingleClick()
	 */
	public void setSingleClick(boolean on) {
		this.singleClick = on;
	}

	/**
	 * Returns wheter a single mouse click accepts or not the item under the 
	 * cursor when you click it in the list of items.
	 *
	 * @see #setSingleClick(boolean)
	 */
	public boolean isSingleClick() {
		return this.singleClick;
	}

	protected boolean pressSpaceToAppend;

	/**
     * Specify whether pressing the Space key, in addition to Ctrl+Space,
     * is an append key stroke of the auto-completion.
     *
     * @see #getPressSpaceToAppend
	 */
	public void setPressSpaceToAppend(boolean on) {
		// Must run after initialize, because it pushes the key strokes into autoCompletion. The
		// flag also drives checkedValue, which rejects free text containing a space when it is on.
		this.pressSpaceToAppend = on;

		AWTKeyStroke[] appendKeyStrokes;

		if (on) {
			appendKeyStrokes = new AWTKeyStroke[] { 
				AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_SPACE, 
					InputEvent.CTRL_MASK),
				AWTKeyStroke.getAWTKeyStroke(' ') };
		}

		else {
			appendKeyStrokes = new AWTKeyStroke[] { 
				AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_SPACE, 
					InputEvent.CTRL_MASK) };
		} 

		autoCompletion.setAppendKeyStrokes(appendKeyStrokes);
	}

	/**
     * Returns wheter pressing the Space key is an append key stroke.
	 *
	 * @see #setPressSpaceToAppend
	 */
	public boolean getPressSpaceToAppend() {
		return pressSpaceToAppend;
	}

	/******************************* Widgets ************************************/

	/**
	 * Component relative to which this dialog is positioned.
	 */
	protected Component dialogAnchor;

	protected JButton okButton;
	protected AutoCompletion.ProgressTextField field;

	protected JList list;
	protected JScrollPane listScroller;

	protected AutoCompletion autoCompletion;

	/**
	 * Builds a two-row grid: row 0 holds cancel, OK and the field, and row 1 holds the list
	 * scroller spanning all three columns.
	 */
	protected void initialize(Component richOwner, int nRows, int nColumns) {
		dialogAnchor = AWTUtil.getDialogAnchor(richOwner);

		// Closing from the window decoration goes through cancel, so result ends up null.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
				cancel();
			}
		});

		JPanel panel = (JPanel) getContentPane();
		panel.setLayout(new GridBagLayout());

		// Escape pressed anywhere inside the dialog reaches actionPerformed with the "cancel"
		// command.
		panel.registerKeyboardAction(this,
			"cancel", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
			JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		// One constraints object is mutated and reused, and GridBagLayout keeps a copy at each
		// add. Unreset values carry over, e.g. the field inherits top inset 5 and left inset 2
		// from the buttons.
		GridBagConstraints c = new GridBagConstraints();
		
		//Line 0: [cancel button][ok button][entry field]

		JButton button = new JButton(new ImageIcon(ItemSelectorDialog.class.getResource("cancel.png")));
		StringBuilder tip = new StringBuilder(DialogUtil.buttonLabel(Msg.msg("cancel")));
		tip.append(" [");
		tip.append(KeyEvent.getKeyText(KeyEvent.VK_ESCAPE));
		tip.append(']');
		button.setToolTipText(tip.toString());
		DialogUtil.setIconic(button);
		button.setActionCommand("cancel");
		button.addActionListener(this);
		c.gridx = 0;
		c.gridy = 0;
		c.insets.top = 5;
		c.insets.left = 5;
		panel.add(button, c);

		okButton = new JButton(new ImageIcon(ItemSelectorDialog.class.getResource("ok.png")));
		StringBuilder tip2 = new StringBuilder(DialogUtil.buttonLabel(Msg.msg("ok")));
		tip2.append(" [");
		tip2.append(KeyEvent.getKeyText(KeyEvent.VK_ENTER));
		tip2.append(']');
		okButton.setToolTipText(tip2.toString());
		DialogUtil.setIconic(okButton);
		okButton.setActionCommand("ok");
		okButton.addActionListener(this);
		c.gridx++; 
		c.insets.left = 2;
		panel.add(okButton, c); 

		// A column count of zero or less leaves the field at its default width.
		if (nColumns > 0) {
			field = new AutoCompletion.ProgressTextField(nColumns);
		}
		else {
			field = new AutoCompletion.ProgressTextField();
		}
		// Enter in the field sends the same "ok" command as the OK button.
		field.setActionCommand("ok");
		field.addActionListener(this);
		c.gridx++;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		c.insets.right = 5; 
		panel.add(field, c);
	
		//Line 1: [scroller]
		
		list = new JList();
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// A row count of zero or less keeps the JList default visible row count.
		if (nRows > 0) {
			list.setVisibleRowCount(nRows);
		}
		list.setCellRenderer(AutoCompletion.RICH_CHOICE_RENDERER);
		list.addMouseListener(this);
		listScroller = new JScrollPane(list);
		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 3;
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1;
		c.insets.top = 2;
		c.insets.left = 5;
		c.insets.bottom = 5;
		panel.add(listScroller, c); 
		AWTUtil.setFocusable(listScroller, false);
		
		// Created only after field and list exist, and before setPressSpaceToAppend at the end,
		// which depends on it.
		autoCompletion = new AutoCompletion(field);
		autoCompletion.setList(list);

		setPressSpaceToAppend(false);

		pack();
		setResizable(true);
	}

	/******************************** Events ************************************/

	public void actionPerformed(ActionEvent event) {
		String command = event.getActionCommand();
		
		if ("ok".equals(command)) {
			ok();
		}
		else if ("cancel".equals(command)) {
            cancel();
		}
	}

	public void mouseClicked(MouseEvent event) {
		int index = list.locationToIndex(event.getPoint());
		Object selected = null;
		// locationToIndex returns the nearest cell even for a click below the last row (and -1 for
		// an empty list), so the bounds check keeps only clicks that land on a cell.
		if (index >= 0 && list.getCellBounds(index, index).contains(event.getPoint())) {
			selected = list.getModel().getElementAt(index);
		}
			
		if (selected != null) {
			// A double click first arrives with count 1, filling the field when singleClick is
			// off, then with count 2, which accepts. Counts above 2 are ignored.
			switch (event.getClickCount()) {
			case 1:
				if (singleClick)
					done(selected);
				else
					autoCompletion.setEntry(selected.toString());
				break;

			case 2:
				done(selected);
				break;

			default:
				break;
			}
		}
	}

	public void mousePressed(MouseEvent event) {}
	public void mouseReleased(MouseEvent event) {}
	public void mouseEntered(MouseEvent event) {}
	public void mouseExited(MouseEvent event) {}

	public void ok() {
        String entry = field.getText().trim();

        // Empty or blank text keeps the dialog open, with the text selected for retyping.
        if (entry.length() == 0) {
            field.selectAll();
            field.requestFocus();
            return;
        }

		Object matchingItem = null;

		AutoCompletion.ChoiceList choices = new AutoCompletion.ChoiceList();
		autoCompletion.listChoices(entry, choices);
		if (choices.first >= 0) {
			// Scans from index first to the end for an item whose text equals the trimmed entry
			// exactly. If those choices are "reddish" and "red", entry "red" picks the second and
			// "re" picks neither.
			for (int i = choices.first, n = choices.list.length; i < n; ++i) {
				String text = AutoCompletion.toString(choices.list[i]);
				if (text != null && text.equals(entry)) {
					matchingItem = choices.list[i];
					break;
				}
			}
		}

		// Without an exact match, free text is accepted only when allowAny is set; otherwise null
		// reaches done and the dialog stays open.
		if (matchingItem == null && allowAny) {
			matchingItem = checkedValue(items, entry);
		}

		done(matchingItem);
	}

	/**
	 * Null means nothing acceptable: the field is reselected and the dialog stays up. Otherwise
	 * hiding it releases the blocked setVisible in selectItem.
	 */
	protected void done(Object selected) {
		if (selected == null) {
			field.selectAll();
			field.requestFocus();
			return;
		}

		result = selected;
		
		setVisible(false);
		dispose();
	}

	protected boolean allowAny;

	protected Object[] items;

	/**
	 * The choices argument is ignored. With pressSpaceToAppend on, a space counts as an append
	 * key, so "new item" yields null while "newitem" is returned as is.
	 */
	protected Object checkedValue(Object[] choices, String s) {
        if (pressSpaceToAppend && s.indexOf(' ') >= 0)
            return null;

		return s;
	}

	protected Object result;

	public void cancel() {
		result = null;
		setVisible(false);
		dispose();
	}

	public Object selectItem(Object[] items, boolean allowAny, Object value) {
		this.allowAny = allowAny;
		
		if (items.length > 1) {
			// Sorting a clone leaves the caller's array order untouched; arrays of length 0 or 1
			// are used unsorted.
			items = (Object[]) items.clone();
			Arrays.sort(items, compareItemsByString);
		}

		setItems(items, allowAny, value);

		return selectItem();
	}

	protected void setItems(Object[] items, boolean allowAny, Object value) {
		this.items = items;

		AutoCompletion.ChoicesBase choices;
		// A global AutoCompletion preference picks between MinimalChoices and SimpleChoices for
		// the same sorted items.
		if (AutoCompletion.getPreferMinimalChoices()) {
			choices = new AutoCompletion.MinimalChoices(items);
		}
		else {
			choices = new AutoCompletion.SimpleChoices(items);
		}
		autoCompletion.setChoices(choices);

        autoCompletion.setAppendOnAccept(!allowAny);
        
		// A null initial value becomes an empty entry, and selecting the field text lets the first
		// keystroke replace it.
		if (value == null) {
			value = "";
		}

		autoCompletion.setEntry(value.toString());
		field.selectAll();
		autoCompletion.suggest();
	}
	
	protected Object selectItem() {
		// Making OK the default button lets Enter accept from anywhere in the dialog.
		getRootPane().setDefaultButton(okButton);
		pack();
		setLocationRelativeTo(dialogAnchor);
		field.requestFocus();
		
		// Cleared before showing, so a result from an earlier run is never returned.
		result = null;
		setVisible(true);
		
		return result;
	}
}
