/*
 * A modal dialog for editing an ordered list of menu item specs, where a spec with a null label is
 * a separator and any other spec is a labelled text style. edit() stores the stock items and
 * prefix map, loads the given items into the list model and shows the dialog; it then returns the
 * array that ok() built, or null after cancel(). The buttons carry action commands named after the
 * public methods addItem, editItem, addSeparator, removeItem and resetItems. Each of those
 * methods, and the selection listener, resets the Edit and Remove buttons to match the new
 * selection.
 */
package com.obdelio.xmleditapp.kit.part.toolbar;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.ReorderJList;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xmleditapp.config.ToolBarInfo.MenuItemSpec;

import java.awt.Component;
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

/**
 * Dialog box used to edit the items of a {@link TextStyleMenu}.
 */
public class TextStyleListEditor extends DialogBase {
    private DefaultListModel listModel;
    private JList list;
    private JButton addItemButton;
    private JButton editItemButton;
    private JButton addSeparatorButton;
    private JButton removeItemButton;
    private JButton resetItemsButton;

    /** Used by {@link #addItem}. */
    private NamespacePrefixMap nsPrefixMap;
    /** Used by {@link #resetItems}. */
    private MenuItemSpec[] stockItems;
    /** null means "cancelled". */
    private MenuItemSpec[] result;

    public TextStyleListEditor(Component dialogAnchor) {
        super(dialogAnchor,
              DialogUtil.dialogTitle(Msg.msg("TSMI.customize")), 
              91);
    }

    @Override
    protected Component createForm() {
        // Grid layout: the label is on row 0 across two columns, the list is in column 0 over rows
        // 1 to 5, the five buttons are in column 1 with one per row, and the hint is on row 6
        // across both columns.
        JPanel pane = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets.top = 5;
        c.insets.left = 5;
        c.anchor = GridBagConstraints.NORTHWEST;

        String text = Msg.msg("TSLE.items"); 
        JLabel label = new JLabel(DialogUtil.buttonLabel(text));
        DialogUtil.setDisplayedMnemonic(label, text);
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 2;
        c.insets.right = 5;
        pane.add(label, DialogUtil.px(c));

        listModel = new DefaultListModel();
        list = new JList(listModel);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Cell width comes from this 30-character prototype rather than from measuring every item.
        list.setPrototypeCellValue("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
        list.setVisibleRowCount(20);
        list.setCellRenderer(new ItemRenderer());
      
        list.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    // Skips the intermediate events fired while the selection is still being
                    // dragged.
                    if (e.getValueIsAdjusting()) {
                        return;
                    }

                    MenuItemSpec item = 
                        (MenuItemSpec) list.getSelectedValue();
                    // The short-circuit avoids reading label when nothing is selected. Separators
                    // can be removed but not edited.
                    boolean enabled = (item != null);
                    editItemButton.setEnabled(enabled && item.label != null);
                    removeItemButton.setEnabled(enabled);
                }
            });

        list.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    // Only labelled items open the editor on double click. locationToIndex returns
                    // -1 when the list is empty.
                    if (e.getClickCount() == 2) {
                        int index = list.locationToIndex(e.getPoint());
                        if (index < 0) {
                            return;
                        }
                        MenuItemSpec item = 
                            (MenuItemSpec) listModel.getElementAt(index);
                        if (item.label != null) {
                            editItem();
                        }
                    }
                }   
            });

        // Installs the list's drag-and-drop support; the hint label at the bottom tells the user
        // about reordering.
        ReorderJList.initDnD(list);

        // The label's mnemonic moves focus to the list.
        label.setLabelFor(list);

        JScrollPane scroll = new JScrollPane(list);

        c.gridy++;
        c.gridwidth = 1;
        // The list spans the five button rows and takes all extra space.
        c.gridheight = 5;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.weighty = 1;
        c.insets.top = 2;
        c.insets.right = 0;
        pane.add(scroll, DialogUtil.px(c));

        text = Msg.msg("TSLE.addItem");
        addItemButton = new JButton(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(addItemButton, text);
        addItemButton.setActionCommand("addItem");
        addItemButton.addActionListener(this);

        // Buttons go in column 1, one per row, stretched to a common width.
        c.gridx++;
        c.gridheight = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 0;
        c.weighty = 0;
        c.insets.left = 2;
        c.insets.right = 5;
        pane.add(addItemButton, DialogUtil.px(c));

        text = Msg.msg("TSLE.editItem");
        editItemButton = new JButton(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(editItemButton, text);
        editItemButton.setActionCommand("editItem");
        editItemButton.addActionListener(this);

        c.gridy++;
        c.insets.top = 2;
        pane.add(editItemButton, DialogUtil.px(c));

        text = Msg.msg("TSLE.addSeparator"); 
        addSeparatorButton = new JButton(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(addSeparatorButton, text);
        addSeparatorButton.setActionCommand("addSeparator");
        addSeparatorButton.addActionListener(this);

        c.gridy++;
        pane.add(addSeparatorButton, DialogUtil.px(c));

        text = Msg.msg("TSLE.removeItem"); 
        removeItemButton = new JButton(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(removeItemButton, text);
        removeItemButton.setActionCommand("removeItem");
        removeItemButton.addActionListener(this);

        c.gridy++;
        pane.add(removeItemButton, DialogUtil.px(c));

        text = Msg.msg("TSLE.resetItems"); 
        resetItemsButton = new JButton(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(resetItemsButton, text);
        resetItemsButton.setActionCommand("resetItems");
        resetItemsButton.addActionListener(this);

        c.gridy++;
        c.anchor = GridBagConstraints.CENTER;
        pane.add(resetItemsButton, DialogUtil.px(c));

        HintLabel hint = new HintLabel(Msg.msg("TSLE.reorderHint"));

        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 2;
        // The hint keeps its natural size, aligned left, and the bottom inset closes the form.
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        c.insets.top = 2;
        c.insets.bottom = 5;
        pane.add(hint, DialogUtil.px(c));
            
        return pane;
    }

    /**
     * Renders a labelled spec as its label, enabled. Renders a separator as the line string,
     * disabled, so it appears greyed. Any other value is shown as-is and disabled.
     */
    private static final class ItemRenderer extends DefaultListCellRenderer {
        private final String separator;
        
        public ItemRenderer() {
            super();
            // Use Box Drawings Light Horizontal for showing separators.
            separator = "\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"; 
        }
        
        public Component getListCellRendererComponent(JList list, 
                                                      Object value, 
                                                      int index,
                                                      boolean isSelected, 
                                                      boolean cellHasFocus) {
            Object item = value;
            boolean itemEnabled = false;

            if (value != null && value instanceof MenuItemSpec) {
                item = ((MenuItemSpec) value).label;

                if (item == null) {
                    item = separator;
                } else {
                    itemEnabled = true;
                } 
            } 
      
            super.getListCellRendererComponent(list, item, index,
                                               isSelected, cellHasFocus);
            // Must follow the super call, because DefaultListCellRenderer sets enabled from the
            // list's own state there.
            setEnabled(itemEnabled);
            return this;
        }
    }

    /**
     * Opens the style editor on a new item (null); a null return means the editor was cancelled.
     */
    public void addItem() {
        TextStyleEditor editor = new TextStyleEditor(this);

        MenuItemSpec item = editor.edit(null, nsPrefixMap);
        if (item == null) {
            return;
        }

        addOrReplaceItem(item);
    }

    /**
     * Keeps labels unique. An existing item with the same label is replaced in place; otherwise
     * the item is inserted before the selection, or appended. Example: [A, separator, B] with
     * index 1 selected; adding C gives [A, C, separator, B], and adding one labelled B replaces
     * index 3 instead.
     */
    private void addOrReplaceItem(MenuItemSpec item) {
        String itemLabel = item.label;
        int index = -1;

        // Replace item whose label is identical with this item's label. 
        int len = listModel.getSize();
        for (int i = 0; i < len; ++i) {
            MenuItemSpec item2 = (MenuItemSpec) listModel.getElementAt(i);
            // Separators have no label and are never matched.
            if (item2.label != null && item2.label.equals(itemLabel)) {
                listModel.setElementAt(item, i);
                index = i;
                break;
            }
        }

        if (index < 0) {
            index = list.getSelectedIndex();
            if (index < 0) {
                index = len;
            }
            listModel.insertElementAt(item, index);
        }
        
        list.setSelectedIndex(index);
        list.ensureIndexIsVisible(index);

        // The new selection is a labelled item, so both buttons apply.
        editItemButton.setEnabled(true);
        removeItemButton.setEnabled(true);
    }

    /**
     * Replaces the selected spec with the editor's result. Unlike addItem, it does not compare the
     * new label with other items.
     */
    public void editItem() {
        MenuItemSpec item = (MenuItemSpec) list.getSelectedValue();
        if (item == null) {
            return;
        }

        TextStyleEditor editor = new TextStyleEditor(this);

        item = editor.edit(item, nsPrefixMap);
        if (item == null) {
            return;
        }

        listModel.setElementAt(item, list.getSelectedIndex());
    }

    /**
     * Inserts a separator before the selection, or appends one. Edit is then disabled because
     * separators have no label to edit.
     */
    public void addSeparator() {
        int index = list.getSelectedIndex();
        if (index < 0) {
            index = listModel.getSize();
        }

        listModel.insertElementAt(new MenuItemSpec(), index);
        
        list.setSelectedIndex(index);
        list.ensureIndexIsVisible(index);

        editItemButton.setEnabled(false);
        removeItemButton.setEnabled(true);
    }

    public void removeItem() {
        int index = list.getSelectedIndex();
        if (index < 0) {
            return;
        }

        // Removal leaves nothing selected, so both buttons are disabled below. Scrolling to the
        // old index keeps the view near the removed position.
        listModel.removeElementAt(index);
        list.clearSelection();
        list.ensureIndexIsVisible(index);

        editItemButton.setEnabled(false);
        removeItemButton.setEnabled(false);
    }

    /**
     * Does nothing without stock items; edit() disables the Reset button in that case.
     */
    public void resetItems() {
        if (stockItems != null) {
            resetItems(stockItems);
        }
    }
        
    /**
     * Replaces the whole model with the array, in order, and clears the selection. The array must
     * not be null, because the for-each loop dereferences it.
     */
    private void resetItems(MenuItemSpec[] item) {
        listModel.removeAllElements();           

        for (MenuItemSpec spec : item) {
            listModel.addElement(spec);
        }

        list.clearSelection();
        list.ensureIndexIsVisible(0);

        editItemButton.setEnabled(false);
        removeItemButton.setEnabled(false);
    }

    /**
     * Copies the model into result and closes the dialog only if at least one item has a label.
     * Example: an empty list or [separator, separator] gives labelCount 0, shows the error and
     * keeps the dialog open. A later cancel sets result back to null.
     */
    @Override
    public void ok() {
        int labelCount = 0;
        int len = listModel.getSize();
        result = new MenuItemSpec[len];
        for (int i = 0; i < len; ++i) {
            result[i] = (MenuItemSpec) listModel.getElementAt(i);
            if (result[i].label != null) {
                ++labelCount;
            }
        }

        if (labelCount == 0) {
            Alert.showError(this, Msg.msg("TSLE.emptyMenu")); 
            addItemButton.requestFocus();
            return;
        }

        setVisible(false);
        dispose();
    }

    @Override
    public void cancel() {
        // A null result is what tells edit() that the dialog was cancelled.
        result = null;
        setVisible(false);
        dispose();
    }

    /**
     * @param item the items to be edited.
     * @param stockItems used by {@link #resetItems} button. Can be null.
     * @param nsPrefixMap used by {@link #addItem}.
     * 
     * @return null if the dialog is cancelled.
     */
    public MenuItemSpec[] edit(MenuItemSpec[] item,
                               MenuItemSpec[] stockItems,
                               NamespacePrefixMap nsPrefixMap) {
        this.nsPrefixMap = nsPrefixMap;
        this.stockItems = stockItems;

        // Reset is available only when stock items were given.
        resetItemsButton.setEnabled(stockItems != null);

        // Loads the items to edit with nothing selected, so Edit and Remove start disabled.
        resetItems(item);

        // Enter triggers the first of the dialog's buttons.
        getRootPane().setDefaultButton(dialogButtons[0]);
        pack();
        setLocationRelativeTo(dialogAnchor); 

        addItemButton.requestFocus();

        // Cleared so that a value from an earlier run cannot be returned.
        result = null;

        setVisible(true); // And wait...
        // By now ok() or cancel() has set result.
        return result;
    }
}
