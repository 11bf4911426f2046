/*
 * A Swing panel for editing a list of strings: a text field with remove, add and cancel buttons on
 * top, a single-selection list in the middle, and four buttons below that reorder the selected
 * item. Button clicks reach actionPerformed and selection changes reach valueChanged, and both end
 * in itemSelected, which keeps the field and the buttons in step with the selection. With an item
 * selected, the field shows it read-only, add is disabled and remove plus the valid move buttons
 * are enabled. With none selected, the field is editable and only add and cancel are usable. Each
 * edit installs a new array as the list data and then clears the selection, and an optional
 * ItemChecker can reject new items.
 */
package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.awtutil.ImageResource;
import com.obdelio.xmledit.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * @exclude
 */
public class ListEditor extends JPanel implements ActionListener,
	ListSelectionListener
{
    /**
     * Directions for move(int); they are only compared in its switch.
     */
    private static final int FIRST = 0;
    private static final int PREVIOUS = 1;
    private static final int NEXT = 2;
    private static final int LAST = 3;

    /**
     * Optional validator used by add(); while null, any non-empty trimmed text is accepted.
     */
    private ItemChecker itemChecker = null;

    private JTextField field;
    private JButton removeButton;
    private JButton addButton;
    private JButton cancelButton;
    private JList list;
    private JButton firstButton;
    private JButton previousButton;
    private JButton nextButton;
    private JButton lastButton;

    public ListEditor(int visibleRowCount, int prototypeLength) {
	setLayout(new BorderLayout(0, 2));

	{
	    JPanel panel = new JPanel(new GridBagLayout());
	    add(panel, BorderLayout.NORTH);

	    GridBagConstraints c = new GridBagConstraints();
	    c.gridx = 0;
	    c.gridy = 0;

	    field = new JTextField();
	    c.fill = GridBagConstraints.HORIZONTAL;
	    c.weightx = 1;
	    panel.add(field, c);

	    // Pressing Enter in the field sends "add", so it acts like the add button.
	    field.setActionCommand("add");
	    field.addActionListener(this);

	    removeButton = new JButton(new ImageIcon(ImageResource.get(
		com.obdelio.xmledit.dialog.ListEditor.class, 
		"remove.gif")));
	    DialogUtil.setIconic(removeButton);
	    removeButton.setToolTipText(Msg.msg("LE.remove"));
	    ++c.gridx;
	    c.fill = GridBagConstraints.NONE;
	    c.weightx = 0;
	    // The same constraints object is reused, so this left gap of 2 also applies to the add and
	    // cancel buttons placed after it.
	    c.insets.left = 2;
	    panel.add(removeButton, c);

	    removeButton.setActionCommand("remove");
	    removeButton.addActionListener(this);

	    addButton = new JButton(new ImageIcon(ImageResource.get(
		com.obdelio.xmledit.dialog.ListEditor.class, 
		"add.gif")));
	    DialogUtil.setIconic(addButton);
	    addButton.setToolTipText(Msg.msg("LE.add"));
	    ++c.gridx;
	    panel.add(addButton, c);

	    addButton.setActionCommand("add");
	    addButton.addActionListener(this);

	    cancelButton = new JButton(new ImageIcon(ImageResource.get(
		com.obdelio.xmledit.dialog.ListEditor.class, 
		"cancel.gif")));
	    DialogUtil.setIconic(cancelButton);
	    cancelButton.setToolTipText(Msg.msg("LE.cancel"));
	    ++c.gridx;
	    panel.add(cancelButton, c);

	    cancelButton.setActionCommand("cancel");
	    cancelButton.addActionListener(this);
	}

	{
	    list = new JList();
	    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

	    // The prototype is prototypeLength 'x' characters, e.g. 20 gives "xxxxxxxxxxxxxxxxxxxx";
	    // zero or a negative length gives an empty string.
	    StringBuffer prototype = new StringBuffer();
	    while (prototypeLength > 0) {
		prototype.append('x');
		--prototypeLength;
	    }
	    // With a prototype set, the list sizes its cells from this string instead of measuring
	    // every item.
	    list.setPrototypeCellValue(prototype.toString());

	    list.setVisibleRowCount(visibleRowCount);
	    list.addListSelectionListener(this);

	    add(new JScrollPane(list), BorderLayout.CENTER);
	}
	
	{
	    JPanel panel = new JPanel(
		new FlowLayout(FlowLayout.CENTER, 2, 0));
	    add(panel, BorderLayout.SOUTH);

	    firstButton = new JButton(new ImageIcon(ImageResource.get(
		com.obdelio.xmledit.dialog.ListEditor.class, 
		"first.gif")));
	    DialogUtil.setIconic(firstButton);
	    firstButton.setToolTipText(Msg.msg("LE.first"));
	    panel.add(firstButton);

	    firstButton.setActionCommand("first");
	    firstButton.addActionListener(this);

	    previousButton = new JButton(new ImageIcon(ImageResource.get(
		com.obdelio.xmledit.dialog.ListEditor.class, 
		"previous.gif")));
	    DialogUtil.setIconic(previousButton);
	    previousButton.setToolTipText(Msg.msg("LE.previous"));
	    panel.add(previousButton);

	    previousButton.setActionCommand("previous");
	    previousButton.addActionListener(this);

	    nextButton = new JButton(new ImageIcon(ImageResource.get(
		com.obdelio.xmledit.dialog.ListEditor.class, 
		"next.gif")));
	    DialogUtil.setIconic(nextButton);
	    nextButton.setToolTipText(Msg.msg("LE.next"));
	    panel.add(nextButton);

	    nextButton.setActionCommand("next");
	    nextButton.addActionListener(this);

	    lastButton = new JButton(new ImageIcon(ImageResource.get(
		com.obdelio.xmledit.dialog.ListEditor.class, 
		"last.gif")));
	    DialogUtil.setIconic(lastButton);
	    lastButton.setToolTipText(Msg.msg("LE.last"));
	    panel.add(lastButton);

	    lastButton.setActionCommand("last");
	    lastButton.addActionListener(this);
	}
    }

    public void setItemChecker(ItemChecker itemChecker) 
    {
	this.itemChecker = itemChecker;
    }

    public ItemChecker getItemChecker()
    {
	return itemChecker;
    }

    public void setItems(String[] items) 
    {
	list.setListData(items);
	list.ensureIndexIsVisible(0);
	// cancel calls itemSelected(-1) itself, so the field and buttons are reset even if replacing
	// the data fires no selection event.
	cancel();
    }

    private void cancel() 
    {
	list.clearSelection();
	itemSelected(-1);
    }

    /**
     * Any index outside 0..size-1, including -1, counts as no selection. With 3 items, index 0
     * enables only next and last, index 2 enables only first and previous, and with a single item
     * all four move buttons are disabled.
     */
    private void itemSelected(int index) 
    {
	ListModel model = list.getModel();
	int last = model.getSize() - 1;

	if (index >= 0 && index <= last) {
	    field.setText((String) model.getElementAt(index));
	    field.setEditable(false);

	    removeButton.setEnabled(true);
	    addButton.setEnabled(false);

	    firstButton.setEnabled(index > 0);
	    previousButton.setEnabled(index > 0);
	    nextButton.setEnabled(index < last);
	    lastButton.setEnabled(index < last);
	} else {
	    field.setText("");
	    field.setEditable(true);

	    removeButton.setEnabled(false);
	    addButton.setEnabled(true);

	    firstButton.setEnabled(false);
	    previousButton.setEnabled(false);
	    nextButton.setEnabled(false);
	    lastButton.setEnabled(false);
	}
    }

    public String[] getItems() 
    {
	return getListData(list);
    }

    /**
     * Builds a new array on each call and casts every element to String, so the model must hold
     * only strings.
     */
    private static String[] getListData(JList list) 
    {
	ListModel model = list.getModel();
	String[] items = new String[model.getSize()];

	for (int i = 0; i < items.length; ++i) {
	    items[i] = (String) model.getElementAt(i);
	}

	return items;
    }

    // Events

    public void valueChanged(ListSelectionEvent e) 
    {
	// getSelectedIndex returns -1 once the selection is cleared, which itemSelected treats as no
	// selection; cancel's clearSelection can reach here before cancel resets the state itself.
	itemSelected(list.getSelectedIndex());
    }

    public void actionPerformed(ActionEvent e) 
    {
	String command = e.getActionCommand();

	// Commands not listed here are ignored.
	if (command.equals("add")) {
	    add();
	} else if (command.equals("remove")) {
	    remove();
	} else if (command.equals("cancel")) {
	    cancel();
	} else if (command.equals("first")) {
	    move(FIRST);
	} else if (command.equals("previous")) {
	    move(PREVIOUS);
	} else if (command.equals("next")) {
	    move(NEXT);
	} else if (command.equals("last")) {
	    move(LAST);
	}
    }

    private void remove()
    {
	int index = list.getSelectedIndex();
	if (index < 0) {
	    // Cannot happen
	    return;
	}

	String[] items = getItems();
	if (index >= items.length) {
	    // Cannot happen
	    return;
	}

	// The shortened array replaces the list data, and cancel then leaves nothing selected.
	list.setListData(StringUtil.removeAt(items, index));
	cancel();
    }

    private void add()
    {
	String item = field.getText().trim();
	// Empty text or a rejection by the checker leaves the list unchanged and only flags the field.
	if (item.length() == 0 ||
	    (itemChecker != null && !itemChecker.checkItem(item))) {
	    DialogUtil.badField(field);
	    return; // *** EARLY RETURN ***
	}

	// The trimmed text is appended at the end; nothing here rejects duplicates, only an
	// ItemChecker could.
	String[] modifiedItems = StringUtil.append(getItems(), item);
	list.setListData(modifiedItems);
	list.ensureIndexIsVisible(modifiedItems.length - 1);
	cancel();
    }

    /**
     * Clamps the target position to 0..length-1, moves the selected item within a fresh copy of
     * the items, installs it and reselects the item at its new place. Example: a,b,c,d with c
     * selected (index 2) and FIRST gives newIndex 0, so the list becomes c,a,b,d with index 0
     * selected.
     */
    private void move(int which)
    {
	int index = list.getSelectedIndex();
	if (index < 0) {
	    // Cannot happen
	    return; // *** EARLY RETURN ***
	}

	String[] items = getItems();
	if (index >= items.length) {
	    // Cannot happen
	    return; // *** EARLY RETURN ***
	}

	// Starting from the current index turns an unknown direction into a plain reselection.
	int newIndex = index;

	switch (which) {
	case FIRST:
	    newIndex = 0;
	    break;

	case PREVIOUS:
	    newIndex = index - 1;
	    if (newIndex < 0) {
		newIndex = 0;
	    }
	    break;

	case NEXT:
	    newIndex = index + 1;
	    if (newIndex >= items.length) {
		newIndex = items.length - 1;
	    }
	    break;

	case LAST:
	    newIndex = items.length - 1;
	    break;

	default:
	    // Cannot happen
	    break;
	}

	// When the position does not change, e.g. PREVIOUS at index 0, the list data is left as it is.
	if (newIndex != index) {
	    move(items, index, newIndex);
	    list.setListData(items);
	}

	// Selecting fires valueChanged, which refreshes the field and the move buttons for the new
	// position.
	list.setSelectedIndex(newIndex);
	list.ensureIndexIsVisible(newIndex);
    }

    /**
     * Rotates the range between the two indexes in place: the moved item lands at newIndex and the
     * items in between shift one step toward oldIndex. Example: a,b,c,d with 0 to 2 copies b to 0
     * and c to 1, then puts a at 2, giving b,c,a,d.
     */
    private static void move(String[] items, int oldIndex, int newIndex)
    {
	if (newIndex < oldIndex) {
	    String item = items[oldIndex];

	    // Walks downward so each slot is copied before it is overwritten.
	    for (int i = oldIndex - 1; i >= newIndex; --i) {
		items[i + 1] = items[i];
	    }

	    items[newIndex] = item;
	} else if (newIndex > oldIndex) {
	    String item = items[oldIndex];

	    // Walks upward for the same reason when moving toward the end.
	    for (int i = oldIndex + 1; i <= newIndex; ++i) {
		items[i - 1] = items[i];
	    }

	    items[newIndex] = item;
	} 
    }
}
