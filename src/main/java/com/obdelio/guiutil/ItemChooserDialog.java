/*
 * Lets the user pick one entry from a single-selection list shown beside an icon, on top of
 * DialogBase. initialize configures the list before handing over to DialogBase, and createForm
 * lays out the icon and the scrolled list. chooseItem fills and preselects the list, shows the
 * dialog and returns result. ok stores the selection there, while cancel leaves it null. A double
 * click, or a single click when singleClick is set, acts like ok.
 */
package com.obdelio.guiutil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class ItemChooserDialog
    extends DialogBase
    implements MouseListener {

    // list of items
    protected JList list;
    protected JScrollPane listScroller;

    // single click chooser?
    protected boolean singleClick;

    // selected item (or null)
    protected Object result;

    private static IconResource defaultIcon;

    // [prototypeLength] is used to set an initial width. But the list may
    // become wider...
    public ItemChooserDialog(Component parent,
			     String title, int visibleRows, int prototypeLength) {
	super(parent, title, true);

	initialize(parent, visibleRows, prototypeLength);
    }

    public void setSingleClick(boolean b) {
	singleClick = b;
    }

    public boolean isSingleClick() {
	return singleClick;
    }

    protected void initialize(Component parent,
			      int visibleRows, int prototypeLength) {
        list = new JList();
	list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

	// The prototype is prototypeLength 'x' characters, e.g. 5 gives "xxxxx", which JList uses to
	// size its cells.
	if (prototypeLength > 0) {
	    StringBuilder buf = new StringBuilder();
	    for (; prototypeLength > 0; --prototypeLength) {
		buf.append('x');
	    }

	    list.setPrototypeCellValue(buf.toString());
	}

	if (visibleRows > 0) {
	    list.setVisibleRowCount(visibleRows);
	}

	list.addMouseListener(this);
        
        super.initialize(parent, 30);
    }

    public void mouseClicked(MouseEvent event) {
	int clickCount = event.getClickCount();

        // The click count must match exactly, so with singleClick off both a single and a triple
        // click do nothing.
        if (clickCount == (singleClick ? 1 : 2)) {
	    ok();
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

    protected Component createForm() {
	JPanel panel = new JPanel(DialogUtil.pxBorderLayout(5, 5));

	// Icon + list of items.

	Icon icon = getIcon();

	JLabel label = new JLabel(icon);
	label.setVerticalAlignment(JLabel.TOP);

	panel.add(label, BorderLayout.WEST);

	listScroller = new JScrollPane(list);
	panel.add(listScroller, BorderLayout.CENTER);

	return panel;
    }

    protected Icon getIcon() {
	// Created on first use and shared by every instance.
	if (defaultIcon == null)
	    defaultIcon = new IconResource(ItemChooserDialog.class,
                    "item.png");
	return defaultIcon;
    }

    public void ok() {
        // With an empty list or no selected row, ok leaves the dialog open.
        if (list.getModel().getSize() == 0) {
            // Nothing to choose from.
            return;
        }

        Object item = list.getSelectedValue();
        if (item == null)
            return;

        result = item;

        setVisible(false);
        dispose();
    }

    public void cancel() {
        result = null;

        setVisible(false);
        dispose();
    }

    public Object chooseItem(Object[] items) {
	return chooseItem(items, 0); // First element is selected.
    }

    public Object chooseItem(Object[] items, int selected) {
        list.setListData(items);
        list.setSelectedIndex(selected);
        // Scrolls so the preselected row is in view.
        list.ensureIndexIsVisible(selected);

        getRootPane().setDefaultButton(dialogButtons[0]);

        pack();
        setLocationRelativeTo(dialogAnchor);
        list.requestFocus();

        // Cleared before showing so nothing from an earlier use can be returned.
        result = null;
        setVisible(true);

        return result;
    }
}
