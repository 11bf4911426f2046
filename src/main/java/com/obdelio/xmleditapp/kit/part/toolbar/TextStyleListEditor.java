/*
 * A dialog for editing an ordered list of menu item specs, where a spec whose label is null is a
 * separator. edit() loads the list from the given items and remembers the stock items for the
 * reset button. It then shows the dialog and returns whatever ok() or cancel() left in result once
 * setVisible(true) returns. The five buttons register the dialog itself as their action listener,
 * each with an action command named after the public method it matches. ok() only closes the
 * dialog when at least one item has a label.
 */
package com.obdelio.xmleditapp.kit.part.toolbar;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.ReorderJList;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xmleditapp.config.ToolBarInfo;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TextStyleListEditor extends DialogBase
{
    /**
     * Holds the MenuItemSpec objects in menu order; the renderer, ok() and the button state all
     * read a null label as a separator.
     */
    private DefaultListModel listModel;
    private JList list;
    private JButton addItemButton;
    private JButton editItemButton;
    private JButton addSeparatorButton;
    private JButton removeItemButton;
    private JButton resetItemsButton;

    /**
     * Handed to each TextStyleEditor opened by addItem() and editItem().
     */
    private NamespacePrefixMap nsPrefixMap;

    // Set to null if reset button should be disabled.

    private ToolBarInfo.MenuItemSpec[] stockItems;

    // null value returned by edit(), means cancel().

    private ToolBarInfo.MenuItemSpec[] result;

    // Constructors
    // -------------------------------------------------------------------------

    public TextStyleListEditor(Dialog owner)
    {
        super(owner, DialogUtil.dialogTitle(Msg.msg("TSMI.customize")), 91);
    }

    public TextStyleListEditor(Component relativeTo)
    {
        super(relativeTo, DialogUtil.dialogTitle(Msg.msg("TSMI.customize")), 91);
    }

    // Creating and initializing this dialog
    // -------------------------------------------------------------------------

    protected Component createForm()
    {
        // One GridBagConstraints object is reused for every child, so each field set here carries
        // over to later children unless it is reset. That is why insets, fill, weights and anchor
        // are reassigned before each add.
        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets.top = 5;
        constraints.insets.left = 5;
        constraints.anchor = GridBagConstraints.NORTHWEST;

        // "Items:" label	+++

        String str = Msg.msg("TSLE.items");
        JLabel itemsLabel = new JLabel(DialogUtil.buttonLabel(str));
        DialogUtil.setDisplayedMnemonic(itemsLabel, str);

        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 2;

        constraints.insets.right = 5;
        form.add(itemsLabel, constraints);

        // List of menu items	++++

        listModel = new DefaultListModel();
        list = new JList(listModel);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A prototype value makes JList size every cell from this one string instead of measuring
        // each item, which fixes the list's preferred width.
        list.setPrototypeCellValue(
            "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
        list.setVisibleRowCount(20);
        list.setCellRenderer(new ItemRenderer());
        list.addListSelectionListener(
            new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e)
                {
                    // Ignores intermediate events while a selection is still being dragged, so the
                    // buttons are updated once for the final selection.
                    if (e.getValueIsAdjusting()) {
                        return;
                    }

                    ToolBarInfo.MenuItemSpec spec = 
                        (ToolBarInfo.MenuItemSpec) list.getSelectedValue();

                    boolean itemSelected = (spec != null);

                    // Separators can be selected and removed but not edited, so Edit needs a
                    // labeled item.
                    editItemButton.setEnabled(itemSelected && spec.label != null);
                    removeItemButton.setEnabled(itemSelected);
                }
            });

        list.addMouseListener(
            new MouseAdapter() {
                public void mouseClicked(MouseEvent e)
                {
                    if (e.getClickCount() == 2) {
                        // locationToIndex returns -1 for an empty list. The label test uses the
                        // clicked row, but editItem() edits the current selection.
                        int index = list.locationToIndex(e.getPoint());
                        if (index >= 0) {
                            ToolBarInfo.MenuItemSpec spec = 
                                (ToolBarInfo.MenuItemSpec)listModel.getElementAt(index);

                            if (spec.label != null) {
                                editItem();
                            }
                        }
                    }
                }
            });

        ReorderJList.initDnD(list);
        itemsLabel.setLabelFor(list);

        JScrollPane listScrollPane = new JScrollPane(list);

        // The list sits in row 1 and spans five rows, matching the five buttons stacked in rows 1
        // to 5 of column 1; only the list takes extra space through its weights.
        constraints.gridy++;
        constraints.gridwidth = 1;
        constraints.gridheight = 5;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.insets.top = 2;
        // No right inset between the list and the buttons; it is set back to 5 for the button
        // column.
        constraints.insets.right = 0;
        form.add(listScrollPane, constraints);

        // "Add item..." button	+++

        str = Msg.msg("TSLE.addItem");
        addItemButton = new JButton(DialogUtil.buttonLabel(str));
        DialogUtil.setMnemonic(addItemButton, str);
        addItemButton.setActionCommand("addItem");
        addItemButton.addActionListener(this);

        constraints.gridx++;
        constraints.gridheight = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 0;
        constraints.weighty = 0;
        constraints.insets.left = 2;
        constraints.insets.right = 5;
        form.add(addItemButton, constraints);

        // "Edit item..." button	+++

        str = Msg.msg("TSLE.editItem");
        editItemButton = new JButton(DialogUtil.buttonLabel(str));
        DialogUtil.setMnemonic(editItemButton, str);
        editItemButton.setActionCommand("editItem");
        editItemButton.addActionListener(this);

        constraints.gridy++;
        constraints.insets.top = 2;
        form.add(editItemButton, constraints);

        // "Add separator" button	+++

        str = Msg.msg("TSLE.addSeparator");
        addSeparatorButton = new JButton(DialogUtil.buttonLabel(str));
        DialogUtil.setMnemonic(addSeparatorButton, str);
        addSeparatorButton.setActionCommand("addSeparator");
        addSeparatorButton.addActionListener(this);

        constraints.gridy++;
        form.add(addSeparatorButton, constraints);

        // "Remove item" button	+++

        str = Msg.msg("TSLE.removeItem");
        removeItemButton = new JButton(DialogUtil.buttonLabel(str));
        DialogUtil.setMnemonic(removeItemButton, str);
        removeItemButton.setActionCommand("removeItem");
        removeItemButton.addActionListener(this);

        constraints.gridy++;
        form.add(removeItemButton, constraints);

        // "Reset items" button	+++

        str = Msg.msg("TSLE.resetItems");
        resetItemsButton = new JButton(DialogUtil.buttonLabel(str));
        DialogUtil.setMnemonic(resetItemsButton, str);
        resetItemsButton.setActionCommand("resetItems");
        resetItemsButton.addActionListener(this);

        constraints.gridy++;
        constraints.anchor = GridBagConstraints.CENTER;
        form.add(resetItemsButton, constraints);

        // Hint		+++

        HintLabel hintLabel = new HintLabel(Msg.msg("TSLE.reorderHint"));
        // The hint goes in row 6, below both the list and the buttons, spanning both columns.
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.gridwidth = 2;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets.top = 2;
        constraints.insets.bottom = 5;
        form.add(hintLabel, constraints);

        return form;
    }

    /**
     * Shows each spec's label, or a run of line characters for a separator. Separator cells are
     * drawn disabled, and so is any value that is not a MenuItemSpec.
     */
    private final static class ItemRenderer extends DefaultListCellRenderer
    {
        private final String separator = "\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"; // 10

        public ItemRenderer()
        {
        }

        public Component getListCellRendererComponent(
          JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            Object v = value;
            boolean enabled = false;

            // Values that are not specs are passed to the superclass unchanged.
            if (value != null && value instanceof ToolBarInfo.MenuItemSpec) {
                v = ((ToolBarInfo.MenuItemSpec) value).label;

                if (v == null) {
                    v = separator;
                } else {
                    enabled = true;
                }
            }

            super.getListCellRendererComponent(
                list, v, index, isSelected, cellHasFocus);

            // Must come after the superclass call, which sets the enabled state from the list's
            // own enabled state and would otherwise override this.
            setEnabled(enabled);

            return this;
        }
    }

    // Button handling
    // -------------------------------------------------------------------------

    public void addItem()
    {
        TextStyleEditor e = new TextStyleEditor(this);
        // Passing null asks the editor for a new spec; a null return means the user cancelled.
        ToolBarInfo.MenuItemSpec spec = e.edit(null, nsPrefixMap);

        if (spec == null) {
            return;
        }

        addOrReplaceItem(spec);
    }

    /**
     * Replaces the first item whose label equals the new spec's label; otherwise inserts before
     * the selected item, or appends if nothing is selected. Example: with [A, separator, B] and
     * index 1 selected, a new spec C is inserted at 1, giving [A, C, separator, B], and a new spec
     * labeled B replaces index 2. The affected row is then selected and scrolled into view.
     */
    private void addOrReplaceItem(ToolBarInfo.MenuItemSpec spec)
    {
        String label = spec.label;
        int n = -1;
        int size = listModel.getSize();

        for (int i = 0; i < size; ++i) {
            ToolBarInfo.MenuItemSpec s = 
                (ToolBarInfo.MenuItemSpec) listModel.getElementAt(i);

            // A spec with a null label never matches here, so it is always inserted.
            if (s.label != null && s.label.equals(label)) {
                listModel.setElementAt(spec, i);
                n = i;
                break;
            }
        }

        if (n < 0) {
            n = list.getSelectedIndex();

            if (n < 0) {
                n = size;
            }

            listModel.insertElementAt(spec, n);
        }

        list.setSelectedIndex(n);
        list.ensureIndexIsVisible(n);

        editItemButton.setEnabled(true);
        removeItemButton.setEnabled(true);
    }

    public void editItem()
    {
        ToolBarInfo.MenuItemSpec spec = 
            (ToolBarInfo.MenuItemSpec) list.getSelectedValue();

        if (spec == null) {
            return;
        } 

        TextStyleEditor e = new TextStyleEditor(this);
        // The editor gets the selected spec and returns a new or changed one, or null on cancel.
        spec = e.edit(spec, nsPrefixMap);

        if (spec == null) {
            return;
        }

        // Replaced in place at the selected position, even if another item already has the same
        // label.
        listModel.setElementAt(spec, list.getSelectedIndex());
    }

    public void addSeparator()
    {
        // A new separator goes before the selected item, or at the end when nothing is selected,
        // and becomes the selection.
        int n = list.getSelectedIndex();

        if (n < 0) {
            n = listModel.getSize();
        }

        listModel.insertElementAt(new ToolBarInfo.MenuItemSpec(), n);
        list.setSelectedIndex(n);
        list.ensureIndexIsVisible(n);

        editItemButton.setEnabled(false);
        removeItemButton.setEnabled(true);
    }

    public void removeItem()
    {
        int n = list.getSelectedIndex();

        if (n < 0) {
            return;
        }

        // Removing clears the selection, so both item buttons are disabled until the user selects
        // again.
        listModel.removeElementAt(n);

        list.clearSelection();
        list.ensureIndexIsVisible(n);

        editItemButton.setEnabled(false);
        removeItemButton.setEnabled(false);
    }

    public void resetItems()
    {
        // stockItems is null when no stock list was given to edit(); the reset button is then
        // disabled as well.
        if (stockItems != null) {
            resetItems(stockItems);
        }
    }

    /**
     * Loads the list from specs, used both by edit() for the initial items and by the reset
     * button. specs must not be null, since the for-each loop would throw NullPointerException.
     */
    private void resetItems(ToolBarInfo.MenuItemSpec[] specs)
    {
        listModel.removeAllElements();

        for (ToolBarInfo.MenuItemSpec s : specs) {
            listModel.addElement(s);
        }

        list.clearSelection();
        list.ensureIndexIsVisible(0);

        editItemButton.setEnabled(false);
        removeItemButton.setEnabled(false);
    }

    public void ok()
    {
        // Copies the items into result in display order, separators included, and counts the
        // labeled ones.
        int nonEmpty = 0;
        int n = listModel.getSize();
        result = new ToolBarInfo.MenuItemSpec[n];

        for (int i = 0; i < n; ++i) {
            result[i] = (ToolBarInfo.MenuItemSpec) listModel.getElementAt(i);

            if (result[i].label != null) {
                ++nonEmpty;
            }
        }

        // A menu of only separators, or no items at all, is refused. The dialog stays open with
        // focus on Add, and a later cancel() sets result back to null.
        if (nonEmpty == 0) {
            Alert.showError(this, Msg.msg("TSLE.emptyMenu"));
            addItemButton.requestFocus();
            return;
        }

        setVisible(false);
        dispose();
    }

    public void cancel()
    {
        // null tells the caller of edit() that the user cancelled.
        result = null;

        setVisible(false);
        dispose();
    }

    // Dialog ready to pop up
    // -------------------------------------------------------------------------

    public ToolBarInfo.MenuItemSpec[] edit(
        ToolBarInfo.MenuItemSpec[] itemsToEdit, 
        ToolBarInfo.MenuItemSpec[] stockItems, 
        NamespacePrefixMap nsPrefixMap)
    {
        // Stored before the list is loaded, because the add and edit handlers and resetItems()
        // read these fields.
        this.nsPrefixMap = nsPrefixMap;
        this.stockItems = stockItems;

        resetItemsButton.setEnabled(stockItems != null);
        // The resetItems(specs) overload replaces the list contents and clears the selection,
        // leaving Edit and Remove disabled.
        resetItems(itemsToEdit);

        // The first of the base class's dialog buttons becomes the root pane's default button,
        // which Enter triggers.
        getRootPane().setDefaultButton(dialogButtons[0]);
        pack();
        setLocationRelativeTo(dialogAnchor);
        addItemButton.requestFocus();

        // Starts as null, so if the dialog closes without ok() running, edit() returns null,
        // meaning cancel.
        result = null;
        setVisible(true);
        return result;
    }
}
