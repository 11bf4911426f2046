/*
 * Two-list picker in which items move between an unselected list on the left and a selected list
 * on the right through the select and unselect buttons. Four buttons under the right list reorder
 * one selected item. setItems fills both lists and records each item's position in a table held by
 * the shared ItemCompare. The left list is kept in that recorded order, while the right list keeps
 * the order the user builds. List selection events and button actions both come back to this
 * panel, which sets the buttons so that only one list holds a selection at a time. Static
 * selectItems methods wrap a selector in an OK/Cancel dialog and return the right list's contents,
 * or null on cancel.
 */
package com.obdelio.guiutil;

import com.obdelio.util.ArrayUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Items selector.
 */
public class ItemsSelector extends JPanel
    implements ActionListener, ListSelectionListener
{
    /**
     * Items not chosen, kept in the order recorded by setItems.
     */
    private JList unselectedList;
    private JButton selectButton;
    private JButton unselectButton;
    /**
     * Chosen items; their display order is what getItems returns.
     */
    private JList selectedList;
    /**
     * The reorder buttons are enabled only when exactly one item of the right list is selected and
     * it can move in that direction.
     */
    private JButton firstButton;
    private JButton previousButton;
    private JButton nextButton;
    private JButton lastButton;

    /**
     * Comparator used for every sort of the left list; each setItems call replaces its order
     * table.
     */
    private ItemCompare itemCompare = new ItemCompare();

    /**
     * Same as the 4-argument constructor, with the usual "Available" and "Selected" list titles.
     */
    public ItemsSelector(int visibleRowCount, int prototypeLength)
    {
        this(visibleRowCount, prototypeLength,
             Msg.msg("IS.unselectedTitle"), Msg.msg("IS.selectedTitle"));
    }

    public ItemsSelector(int visibleRowCount, int prototypeLength,
                         String unselectedTitle, String selectedTitle)
    {
        // Three grid columns sharing one constraints object: left list, button column, right list.
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        {
            JPanel left = new JPanel(new BorderLayout(0, 2));

            c.gridx = c.gridy = 0;
            c.fill = GridBagConstraints.BOTH;
            // The left column takes extra space in both directions.
            c.weightx = c.weighty = 1.0;
            add(left, c);

            JLabel label = new JLabel(unselectedTitle);
            left.add(label, BorderLayout.NORTH);

            unselectedList = new JList();
            unselectedList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

            StringBuffer buf = new StringBuffer();
            while (prototypeLength > 0) {
                buf.append('x');
                --prototypeLength;
            }
            unselectedList.setPrototypeCellValue(buf.toString());

            unselectedList.setVisibleRowCount(visibleRowCount);

            // Both lists report selection changes to this panel so it can update the buttons.
            unselectedList.addListSelectionListener(this);

            left.add(new JScrollPane(unselectedList), BorderLayout.CENTER);
        }

        {
            JPanel middle = new JPanel(new GridLayout(2, 1, 0, 10));

            c.gridx = 1; c.gridy = 0;
            // The button column does not stretch and gets 10 pixels of margin on each side.
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0.0;
            c.weighty = 0.0;
            c.insets.left = 10;
            c.insets.right = 10;
            add(middle, c);

            // Icons are resources located next to this class.
            Icon icon = new IconResource(ItemsSelector.class, "select.png");

            selectButton = new JButton(icon);
            DialogUtil.setIconic(selectButton);
            selectButton.setToolTipText(Msg.msg("IS.select"));
            selectButton.setActionCommand("select");
            selectButton.addActionListener(this);
            middle.add(selectButton);

            icon = new IconResource(ItemsSelector.class, "unselect.png");

            unselectButton = new JButton(icon);
            DialogUtil.setIconic(unselectButton);
            unselectButton.setToolTipText(Msg.msg("IS.unselect"));
            unselectButton.setActionCommand("unselect");
            unselectButton.addActionListener(this);
            middle.add(unselectButton);
        }

        {
            JPanel right = new JPanel(new BorderLayout(0, 2));

            c.gridx = 2; c.gridy = 0;
            c.fill = GridBagConstraints.BOTH;
            c.weightx = c.weighty = 1.0;
            // The insets are reset because the constraints are reused from the middle column;
            // otherwise the right list would inherit its margins.
            c.insets.left = 0;
            c.insets.right = 0;
            add(right, c);

            JLabel label = new JLabel(selectedTitle);
            right.add(label, BorderLayout.NORTH);

            selectedList = new JList();
            selectedList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

            // The same prototype keeps both lists equally wide.
            selectedList.setPrototypeCellValue(unselectedList.getPrototypeCellValue());

            // Two rows fewer leave room for the button row below, with a minimum of 5; for
            // example, 15 gives 13 and 6 gives 5.
            selectedList.setVisibleRowCount(Math.max(visibleRowCount-2, 5));

            selectedList.addListSelectionListener(this);

            right.add(new JScrollPane(selectedList), BorderLayout.CENTER);

            {
                JPanel south = new JPanel(new FlowLayout(FlowLayout.CENTER, 2, 0));
                right.add(south, BorderLayout.SOUTH);

                Icon icon = new IconResource(ItemsSelector.class, "first.png");

                firstButton = new JButton(icon);
                DialogUtil.setIconic(firstButton);
                firstButton.setToolTipText(Msg.msg("IS.first"));
                firstButton.setActionCommand("first");
                firstButton.addActionListener(this);
                south.add(firstButton);

                icon = new IconResource(ItemsSelector.class, "previous.png");

                previousButton = new JButton(icon);
                DialogUtil.setIconic(previousButton);
                previousButton.setToolTipText(Msg.msg("IS.previous"));
                previousButton.setActionCommand("previous");
                previousButton.addActionListener(this);
                south.add(previousButton);

                icon = new IconResource(ItemsSelector.class, "next.png");

                nextButton = new JButton(icon);
                DialogUtil.setIconic(nextButton);
                nextButton.setToolTipText(Msg.msg("IS.next"));
                nextButton.setActionCommand("next");
                nextButton.addActionListener(this);
                south.add(nextButton);

                icon = new IconResource(ItemsSelector.class, "last.png");

                lastButton = new JButton(icon);
                DialogUtil.setIconic(lastButton);
                lastButton.setToolTipText(Msg.msg("IS.last"));
                lastButton.setActionCommand("last");
                lastButton.addActionListener(this);
                south.add(lastButton);
            }
        }
    }

    // --------------------------------------------------------------------
    // setItems/getItems
    // --------------------------------------------------------------------

    /**
     * Same as setItems(items, false, selectItems): the items keep the given order.
     */
    public void setItems(Object[] items, Object[] selectItems)
    {
        setItems(items, false, selectItems);
    }

    /**
     * One renderer is shared by both lists so items look alike on either side.
     */
    public void setListCellRenderer(ListCellRenderer renderer)
    {
        unselectedList.setCellRenderer(renderer);
        selectedList.setCellRenderer(renderer);
    }

    /**
     * @param sort sort unselected items or not.
     * @param selectItems pre-selected items or not. Set to a zero-length
     * array if nothing must be pre-selected.
     */
    public void setItems(Object[] items, boolean sort, Object[] selectItems)
    {
        // The natural-order sort works on a copy, so the items must be mutually Comparable.
        if (sort && items.length > 1) {
            Object[] sorted = new Object[items.length];
            System.arraycopy(items, 0, sorted, 0, items.length);
            Arrays.sort(sorted);
            items = sorted;
        }

        // Maps each item to its index. When equal items repeat, the later index wins.
        Hashtable itemOrder = new Hashtable();
        for (int i = 0; i < items.length; ++i) {
            itemOrder.put(items[i], new Integer(i));
        }
        itemCompare.setItemOrder(itemOrder);

        // The selected items are removed from the left list by equals. The remaining items are
        // sorted by recorded position, so they keep their relative order.
        Object[] unselect = remove(items, selectItems);
        if (unselect.length > 1) {
            Arrays.sort(unselect, itemCompare);
        }

        unselectedList.setListData(unselect);
        unselectedList.ensureIndexIsVisible(0);

        // Selected items are shown in the order given, even if they are not among items; should
        // such an item be unselected later, it sorts to the end of the left list.
        selectedList.setListData(selectItems);
        selectedList.ensureIndexIsVisible(0);

        // Starts with no selection and every button disabled.
        cancelSelectable();
        cancelUnselectable();
    }

    /**
     * Returns the items that equal none of the entries in remove, keeping their order; for
     * example, {a,b,c} minus {b} gives {a,c}. Each item is compared against the whole remove
     * array.
     */
    private static Object[] remove(Object[] items, Object[] remove)
    {
        Object[] newItems = new Object[items.length];

        int newLength = 0;
        for (int i = 0; i < items.length; ++i) {
            Object item = items[i];
            boolean found = false;

            for (int j = 0; j < remove.length; ++j) {
                if (item.equals(remove[j])) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                newItems[newLength++] = item;
            }
        }

        // The array is trimmed only when something was removed.
        if (newLength != items.length) {
            Object[] tmp = new Object[newLength];
            System.arraycopy(newItems, 0, tmp, 0, newLength);
            newItems = tmp;
        }

        return newItems;
    }

    private static Object[] append(Object[] items, Object[] append)
    {
        Object[] newItems = new Object[items.length + append.length];
        System.arraycopy(items, 0, newItems, 0, items.length);
        System.arraycopy(append, 0, newItems, items.length, append.length);
        return newItems;
    }

    // --------------------------------------------------------------------
    // button
    // --------------------------------------------------------------------

    private void cancelUnselectable()
    {
        // Clears the right list's selection and disables the unselect and reorder buttons.
        selectedList.clearSelection();
        itemsUnselectable(null);
    }

    private void cancelSelectable()
    {
        // Clears the left list's selection and disables the select button.
        unselectedList.clearSelection();
        itemsSelectable(null);
    }

    private void itemsSelectable(int[] indices)
    {
        // A null or empty selection only disables the button, which ends the calls between these
        // helpers.
        if (indices == null || indices.length == 0) {
            selectButton.setEnabled(false);
        } else {
            selectButton.setEnabled(true);
            // Selecting on the left clears any selection on the right, so only one side is active.
            cancelUnselectable();
        }
    }

    private void itemsUnselectable(int[] indices)
    {
        if (indices == null || indices.length == 0) {
            unselectButton.setEnabled(false);
            firstButton.setEnabled(false);
            previousButton.setEnabled(false);
            nextButton.setEnabled(false);
            lastButton.setEnabled(false);
        } else {
            unselectButton.setEnabled(true);
            // Selecting on the right clears any selection on the left.
            cancelSelectable();

            if (indices.length == 1) {
                int index = indices[0];
                int last = selectedList.getModel().getSize()-1;

                // With one item selected out of 4, for example, index 0 enables only next and
                // last, while index 3 enables only first and previous.
                firstButton.setEnabled(index > 0);
                previousButton.setEnabled(index > 0);
                nextButton.setEnabled(index < last);
                lastButton.setEnabled(index < last);
            } else {
                // With several items selected, reordering is disabled.
                firstButton.setEnabled(false);
                previousButton.setEnabled(false);
                nextButton.setEnabled(false);
                lastButton.setEnabled(false);
            }
        }
    }

    public Object[] getItems()
    {
        // Returns a fresh array in the right list's display order.
        return getListData(selectedList);
    }

    private static Object[] getListData(JList list)
    {
        ListModel listModel = list.getModel();
        Object[] elements = new Object[listModel.getSize()];
        for (int i = 0; i < elements.length; ++i) {
            elements[i] = listModel.getElementAt(i);
        }
        return elements;
    }

    // --------------------------------------------------------------------
    // ListSelectionListener
    // --------------------------------------------------------------------

    public void valueChanged(ListSelectionEvent e)
    {
        int[] indices;

        // Events from both lists arrive here and are told apart by their source.
        if (e.getSource() == unselectedList) {
            indices = unselectedList.getSelectedIndices();
            itemsSelectable(indices);
        } else if (e.getSource() == selectedList) {
            indices = selectedList.getSelectedIndices();
            itemsUnselectable(indices);
        }
    }

    // --------------------------------------------------------------------
    // ActionListener
    // --------------------------------------------------------------------

    public void actionPerformed(ActionEvent e)
    {
        String cmd = e.getActionCommand();
        // The commands match those set on the buttons in the constructor.
        if (cmd.equals("select")) {
            select();
        } else if (cmd.equals("unselect")) {
            unselect();
        } else if (cmd.equals("first")) {
            move(FIRST);
        } else if (cmd.equals("previous")) {
            move(PREVIOUS);
        } else if (cmd.equals("next")) {
            move(NEXT);
        } else if (cmd.equals("last")) {
            move(LAST);
        }
    }

    private void select()
    {
        int[] indices = unselectedList.getSelectedIndices();
        if (indices == null || indices.length == 0) {
            return;
        }

        // The chosen items are appended to the end of the right list, in the left list's order,
        // and the view scrolls to the last of them.
        Object[] selectElements = getListData(unselectedList, indices);

        Object[] elements = getListData(unselectedList);
        elements = remove(elements, selectElements);
        unselectedList.setListData(elements);

        elements = getListData(selectedList);
        elements = append(elements, selectElements);
        selectedList.setListData(elements);
        selectedList.ensureIndexIsVisible(elements.length-1);

        // Clears the now-stale selection on the left and disables the select button.
        cancelSelectable();
    }

    private static Object[] getListData(JList list, int[] indices)
    {
        ListModel listModel = list.getModel();
        Object[] elements = new Object[indices.length];
        for (int i = 0; i < indices.length; ++i) {
            elements[i] = listModel.getElementAt(indices[i]);
        }
        return elements;
    }

    private void unselect()
    {
        int[] indices = selectedList.getSelectedIndices();
        if (indices == null || indices.length == 0) {
            return;
        }

        // The items go back to the left list, which is re-sorted by recorded position, and the
        // view scrolls to where the last moved item lands.
        Object[] unselectElements = getListData(selectedList, indices);

        Object[] elements = getListData(selectedList);
        elements = remove(elements, unselectElements);
        selectedList.setListData(elements);

        elements = getListData(unselectedList);
        elements = append(elements, unselectElements);
        Arrays.sort(elements, itemCompare);
        unselectedList.setListData(elements);
        unselectedList.ensureIndexIsVisible
            (ArrayUtil.indexOf(elements, unselectElements[unselectElements.length-1]));

        cancelUnselectable();
    }

    private static final int FIRST = 0;
    private static final int PREVIOUS = 1;
    private static final int NEXT = 2;
    private static final int LAST = 3;

    private void move(int where)
    {
        // getSelectedIndex gives the lowest selected index; the buttons that call this are enabled
        // only when a single item is selected.
        int index = selectedList.getSelectedIndex();
        if (index < 0) {
            return;
        }

        Object[] items = getItems();
        if (index >= items.length) {
            return;
        }

        int newIndex = index;
        // For example, with 5 items and index 2, FIRST gives 0, PREVIOUS 1, NEXT 3 and LAST 4;
        // PREVIOUS and NEXT are clamped at the ends.
        switch (where) {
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
            break;
        }

        if (newIndex != index) {
            // getItems returned a fresh array, so it can be shifted in place and then set as the
            // new list data.
            move(items, index, newIndex);
            selectedList.setListData(items);
        }

        // Reselecting fires valueChanged, which updates the reorder buttons for the new position.
        selectedList.setSelectedIndex(newIndex);
        selectedList.ensureIndexIsVisible(newIndex);
    }

    /**
     * Moves one item and shifts the items between its old and new positions by one place; for
     * example, {a,b,c,d} moved from 3 to 1 gives {a,d,b,c}.
     */
    private static void move(Object[] items, int from, int to)
    {
        if (to < from) {
            Object item = items[from];
            for (int i = from-1; i >= to; --i) {
                items[i+1] = items[i];
            }
            items[to] = item;
        } else if (to > from) {
            Object item = items[from];
            for (int i = from+1; i <= to; ++i) {
                items[i-1] = items[i];
            }
            items[to] = item;
        }
    }

    // --------------------------------------------------------------------
    // Dialog
    // --------------------------------------------------------------------

    private static IconResource defaultIcon;

    /**
     * The icon shown at the left of the dialogs of {@link #selectItems}.
     */
    public static Icon getDefaultIcon()
    {
        // Created on first use and shared afterwards.
        if (defaultIcon == null) {
            defaultIcon = new IconResource(ItemsSelector.class, "item.png");
        }
        return defaultIcon;
    }

    /**
     * Lets the user pick some of the given items, in the order of her choice, in a modal
     * dialog. The items are sorted.
     *
     * @param selected the items initially selected; may be null.
     * @return the selected items (possibly none), or null if the dialog was cancelled.
     */
    public static String[] selectItems(Component parent, String title,
                                       String[] items, String[] selected)
    {
        // 15 visible rows, with columns as wide as 30 characters.
        ItemsSelector selector = new ItemsSelector(15, 30);
        // The left list is sorted here, and a null selection becomes an empty array.
        selector.setItems(items, true,
                          (selected == null) ? new String[0] : selected);

        Object[] result = selectItems(parent, title, selector,
                                      getDefaultIcon(), null);
        if (result == null) {
            return null;
        }

        // Every element is a String, since both lists were filled from String arrays, so the copy
        // into String[] works.
        String[] strings = new String[result.length];
        System.arraycopy(result, 0, strings, 0, result.length);
        return strings;
    }

    /**
     * Shows the selector in a modal dialog with OK and Cancel buttons, and the icon at its left.
     *
     * @param helpContext help ID of a Help button; null means no Help button.
     * @return the selected items (possibly none), or null if the dialog was cancelled.
     */
    public static Object[] selectItems(Component parent, String title,
                                       ItemsSelector selector, Icon icon,
                                       String helpContext)
    {
        SelectDialog dialog =
            new SelectDialog(parent, title, selector, icon, helpContext);
        // ok is set only by the dialog's ok method; otherwise null is returned.
        return dialog.ok ? selector.getItems() : null;
    }

    /**
     * The toString forms of the items joined by separator; "" for no items.
     */
    public static String joinItems(char separator, Object[] items)
    {
        // For example, ',' with {a,b} gives "a,b".
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < items.length; ++i) {
            if (i > 0) {
                buf.append(separator);
            }
            buf.append(items[i]);
        }
        return buf.toString();
    }

    /**
     * Dialog that shows the selector and records whether it was closed with OK.
     */
    private static final class SelectDialog extends DialogBase
    {
        private final ItemsSelector selector;
        private final Icon icon;
        public boolean ok;

        public SelectDialog(Component parent, String title,
                            ItemsSelector selector, Icon icon,
                            String helpContext)
        {
            super(parent, title, true);
            this.selector = selector;
            this.icon = icon;

            int style = STYLE_MODAL | STYLE_RESIZABLE | STYLE_FORM_MARGINS |
                STYLE_OK_CANCEL_BUTTONS;
            // A Help button is added only when a help context is given.
            if (helpContext != null) {
                style |= STYLE_HELP_BUTTON;
            }
            initialize(parent, style);
            setHelpId(helpContext);

            // The first entry of dialogButtons becomes the root pane's default button, triggered
            // by Enter.
            getRootPane().setDefaultButton(dialogButtons[0]);
            pack();
            setLocationRelativeTo(dialogAnchor);
            // For a modal dialog this call returns only after the dialog closes, and selectItems
            // depends on that to read ok right after construction.
            setVisible(true);
        }

        protected Component createForm()
        {
            // Without an icon the form is the selector alone; otherwise the icon sits at its top
            // left.
            if (icon == null) {
                return selector;
            }

            JPanel pane = new JPanel(DialogUtil.pxBorderLayout(10, 0));
            JLabel iconLabel = new JLabel(icon);
            iconLabel.setVerticalAlignment(JLabel.TOP);
            pane.add(iconLabel, BorderLayout.WEST);
            pane.add(selector, BorderLayout.CENTER);
            return pane;
        }

        public void ok()
        {
            ok = true;
            setVisible(false);
            dispose();
        }

        public void cancel()
        {
            // Leaves ok false, so the caller gets null.
            setVisible(false);
            dispose();
        }
    }

    // --------------------------------------------------------------------
    // ItemCompare
    // --------------------------------------------------------------------

    private static class ItemCompare implements Comparator
    {
        /**
         * Maps each item to its position, as filled by setItems.
         */
        private Hashtable itemOrder = null;

        public void setItemOrder(Hashtable itemOrder)
        {
            this.itemOrder = itemOrder;
        }

        /**
         * Orders items by recorded position; items missing from the table get Integer.MAX_VALUE,
         * so they sort after all known items. Both values are non-negative, so the subtraction
         * gives the right sign.
         */
        public int compare(Object o1, Object o2)
        {
            Integer n1 = (Integer) itemOrder.get(o1);
            int x1 = (n1 == null) ? Integer.MAX_VALUE : n1.intValue();
            Integer n2 = (Integer) itemOrder.get(o2);
            int x2 = (n2 == null) ? Integer.MAX_VALUE : n2.intValue();
            return x1 - x2;
        }
    }
}
