/*
 * Lets the user pick one item, either by typing into an auto-completing text field or by clicking
 * a list of choices, and confirms with OK/Enter or aborts with Cancel/Escape. selectItem sorts a
 * copy of the items by toString, gives them to AutoCompletion through setItems, shows the dialog
 * and returns result once it closes. ok accepts the typed text only when it exactly matches a
 * choice, or passes checkedValue when allowAny is set. Otherwise done keeps the dialog open and
 * reselects the field. Cancel and closing the window both leave result null.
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

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

public class ItemSelectorDialog
    extends JDialog
    implements ActionListener,
	       MouseListener {

    protected Component parentComponent;
    protected Component dialogAnchor;

    protected JButton okButton;
    protected AutoCompletion.ProgressTextField field;
    protected JList list;
    protected JScrollPane listScroller;
    protected AutoCompletion autoCompletion;

    // single click chooser?
    protected boolean singleClick;

    // When enabled, pressing space also appends.
    protected boolean pressSpaceToAppend;

    // Complete set of valid objects from which the user may choose.
    protected Object[] items;

    // Generate objects not present in items?
    protected boolean allowAny;

    // selected item (or null)
    protected Object result;

    public ItemSelectorDialog(Component parent,
			      String title, int visibleRows, int columns) {
	// The owner window comes from DialogUtil, and DEFAULT_MODALITY_TYPE makes setVisible(true)
	// block until the dialog is hidden.
	super(DialogUtil.getDialogOwner(parent),
	      title, Dialog.DEFAULT_MODALITY_TYPE);

	initialize(parent, visibleRows, columns);
    }

    public void setSingleClick(boolean b) {
	singleClick = b;
    }

    public boolean isSingleClick() {
	return singleClick;
    }

    public void setPressSpaceToAppend(boolean b) {
	// Ctrl+Space always appends, and with b set a plain space does too; autoCompletion must
	// already exist, which initialize ensures by calling this after creating it.
	pressSpaceToAppend = b;

	AWTKeyStroke[] appendKeyStrokes;
	if (b) {
	    appendKeyStrokes = new AWTKeyStroke[2];
	    appendKeyStrokes[0] = AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_SPACE,
		    InputEvent.CTRL_MASK);
	    appendKeyStrokes[1] = AWTKeyStroke.getAWTKeyStroke(' ');
	} else {
	    appendKeyStrokes = new AWTKeyStroke[1];
	    appendKeyStrokes[0] = AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_SPACE,
		    InputEvent.CTRL_MASK);
	}

	autoCompletion.setAppendKeyStrokes(appendKeyStrokes);
    }

    public boolean getPressSpaceToAppend() {
	return pressSpaceToAppend;
    }

    protected void initialize(Component parent,
			      int visibleRows, int columns) {
	parentComponent = parent;
	dialogAnchor = DialogUtil.getDialogAnchor(parent);

	addWindowListener(new WindowAdapter() {
		    public void windowClosing(WindowEvent event) {
			cancel();
		    }
		});

	JPanel panel = (JPanel) getContentPane();
	panel.setLayout(new GridBagLayout());

	// Escape anywhere in the dialog sends the "cancel" command to actionPerformed.
	panel.registerKeyboardAction(this, "cancel",
				     KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				     JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

	GridBagConstraints constrs = new GridBagConstraints();

	// Cancel button

	IconResource icon = new IconResource(ItemSelectorDialog.class, "cancel.png");
        JButton button = new JButton(icon);
        button.setDisabledIcon(icon);

	StringBuilder buf = new StringBuilder(DialogUtil.buttonLabel(Msg.msg("cancel")));
	buf.append(" [");
	buf.append(KeyEvent.getKeyText(KeyEvent.VK_ESCAPE));
	buf.append(']');

	String tooltip = buf.toString();
	button.setToolTipText(tooltip);
	DialogUtil.setIconic(button);

	button.setActionCommand("cancel");
	button.addActionListener(this);

	// Row 0 holds Cancel, OK and then the text field, the only cell that stretches; row 1 holds
	// the list across all three columns. constrs is reused, so an inset set for one cell carries
	// into later cells unless overwritten.
	constrs.gridx = 0;
	constrs.gridy = 0;
	constrs.insets.top = 5;
	constrs.insets.left = 5;
	panel.add(button, DialogUtil.px(constrs));

	// OK button

	icon = new IconResource(ItemSelectorDialog.class, "ok.png");
	okButton = new JButton(icon);
        okButton.setDisabledIcon(icon);

	buf = new StringBuilder(DialogUtil.buttonLabel(Msg.msg("ok")));

	buf.append(" [");
	buf.append(KeyEvent.getKeyText(KeyEvent.VK_ENTER));
	buf.append(']');

	tooltip = buf.toString();
	okButton.setToolTipText(tooltip);
	DialogUtil.setIconic(okButton);

	okButton.setActionCommand("ok");
	okButton.addActionListener(this);

	constrs.gridx++;
	constrs.insets.left = 2;
	panel.add(okButton, DialogUtil.px(constrs));

	// ProgressTextField

	if (columns > 0) {
	    field = new AutoCompletion.ProgressTextField(columns);
	} else {
	    field = new AutoCompletion.ProgressTextField();
	}

	// Enter in the field fires "ok", the same command as the OK button.
	field.setActionCommand("ok");
	field.addActionListener(this);

	constrs.gridx++;
	constrs.fill = GridBagConstraints.HORIZONTAL;
	constrs.weightx = 1.0;
	constrs.insets.right = 5;
	panel.add(field, DialogUtil.px(constrs));

	// JList

	list = new JList();
	list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

	if (visibleRows > 0) {
	    list.setVisibleRowCount(visibleRows);
	}

	list.setCellRenderer(AutoCompletion.RICH_CHOICE_RENDERER);
	list.addMouseListener(this);

	listScroller = new JScrollPane(list);

	constrs.gridx = 0;
	constrs.gridy++;
	constrs.gridwidth = 3;
	constrs.fill = GridBagConstraints.BOTH;
	constrs.weighty = 1.0;
	constrs.insets.top = 2;
	constrs.insets.left = 5;
	constrs.insets.bottom = 5;
	panel.add(listScroller, DialogUtil.px(constrs));

        // Required. Otherwise clicking list would stop field edition!
	AWTUtil.setFocusable(listScroller, false);
        
	autoCompletion = new AutoCompletion(field);
	// Links the list to the completion so it shows the choices for the field's text.
	autoCompletion.setList(list);

        setPressSpaceToAppend(false);

	pack();
	setResizable(true);
    }

    public Component getParentComponent() {
	return parentComponent;
    }

    public void actionPerformed(ActionEvent event) {
	String command = event.getActionCommand();

	if ("ok".equals(command)) {
	    ok();
	} else if ("cancel".equals(command)) {
	    cancel();
	}
    }

    public void mouseClicked(MouseEvent event) {
	Object item = null;

	// JList maps a click below the last row to the nearest cell, so the cell's bounds are checked.
	int index = list.locationToIndex(event.getPoint());
	if (index >= 0 && list.getCellBounds(index, index).contains(event.getPoint())) {
	    item = list.getModel().getElementAt(index);
	}

	if (item != null) {
            // A single click either finishes, when singleClick is set, or only copies the item's
            // text into the field; a double click always finishes.
            switch (event.getClickCount()) {
            case 1:
                if (singleClick)
                    done(item);
                else
                    autoCompletion.setEntry(item.toString());
                break;
            case 2:
                done(item);
                break;
            default:
            }
	}
    }

    public void mousePressed(MouseEvent event) {
    }

    public void mouseReleased(MouseEvent event) {
    }

    public void mouseEntered(MouseEvent event) {
    }

    public void mouseExited(MouseEvent event) {
    }

    public void ok() {
	String path = field.getText().trim();

	// An empty or blank entry keeps the dialog open with the field focused.
	if (path.length() == 0) {
	    field.selectAll();
	    field.requestFocus();
	    return;
	}

	// Exact match among the choices?
	Object item = null;
	{
	    // listChoices fills choices for the typed text, and entries from index first onward are
	    // searched for one whose string equals it exactly, so a mere prefix is not accepted. A
	    // negative first skips the search.
	    AutoCompletion.ChoiceList choices = new AutoCompletion.ChoiceList();
	    autoCompletion.listChoices(path, choices);

	    int first = choices.first;
	    if (first >= 0) {
		int count = choices.list.length;

		if (count > 0) {
		    for (int i = first; i < count; ++i) {
			String str = AutoCompletion.toString(choices.list[i]);
			if (str != null && str.equals(path)) {
			    item = choices.list[i];
			    break;
			}
		    }
		}
	    }
	}

	// Without an exact match, free text is accepted only when allowAny is set.
	if (item == null && allowAny) {
	    item = checkedValue(items, path);
	}

	done(item);
    }

    protected void done(Object item) {
	// A null item, from no match or a rejection by checkedValue, refocuses the field with its text
	// selected instead of closing.
	if (item == null) {
	    field.selectAll();
	    field.requestFocus();
	    return;
	}

	result = item;

	setVisible(false);
	dispose();
    }

    // When space appends, a value containing a space is rejected.
    protected Object checkedValue(Object[] items, String value) {
	// With space-to-append on, a free value such as "a b" is rejected by returning null.
	if (pressSpaceToAppend && value.indexOf(' ') >= 0)
	    return null;

	return value;
    }
    
    public void cancel() {
        result = null;

        setVisible(false);
        dispose();
    }

    public Object selectItem(Object[] items, boolean allowAny, Object selected) {
	this.allowAny = allowAny;

	// The caller's array is cloned before sorting so its order is left alone; arrays of 0 or 1
	// element are used as they are.
	if (items.length > 1) {
	    items = items.clone();
	    Arrays.sort(items, compareItemsByString);
	}

	setItems(items, allowAny, selected);
	return selectItem();
    }

    protected void setItems(Object[] items, boolean allowAny, Object selected) {
        this.items = items;

	AutoCompletion.ChoicesBase choices;
	if (AutoCompletion.getPreferMinimalChoices()) {
	    choices = new AutoCompletion.MinimalChoices(items);
	} else {
	    choices = new AutoCompletion.SimpleChoices(items);
	}
 
        autoCompletion.setChoices(choices);

	// Append-on-accept is on only when the result is restricted to the given items.
	autoCompletion.setAppendOnAccept(!allowAny);
	// A null selection starts with an empty entry, and suggest then offers choices for the initial
	// text.
	if (selected == null)
            selected = "";
	autoCompletion.setEntry(selected.toString());
	field.selectAll();
	autoCompletion.suggest();
    }

    protected Object selectItem() {
	getRootPane().setDefaultButton(okButton);

        pack();
        setLocationRelativeTo(dialogAnchor);
        field.requestFocus();

        // Cleared before showing; the blocking setVisible returns only after done or cancel has
        // hidden the dialog.
        result = null;
        setVisible(true);
        // At this point, modal dialog gone...

        return result;
    }

    protected static final class CompareItemsByString
	    implements Comparator<Object> {

	public int compare(Object object1, Object object2) { 
	    // Case-sensitive lexicographic order of the toString values, as String.compareTo gives.
	    return object1.toString().compareTo(object2.toString());
	}
    }

    protected static final CompareItemsByString compareItemsByString =
	    new CompareItemsByString();
}
