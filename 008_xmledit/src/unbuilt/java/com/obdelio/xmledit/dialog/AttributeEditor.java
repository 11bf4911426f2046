/*
 * Builds a panel with a two-column attribute table above an edit form, and keeps the two in step.
 * Selecting a row fills the form through fillForm, and any table model change clears the form and
 * re-checks whether it is enabled. Form actions are dispatched by action command in
 * actionPerformed. Apply, remove, list and browse each first rebuild an AttributeInfo from the
 * form with getAttributeInfo, then change the element through the model's ElementEditor, and
 * report the outcome to registered listeners as an AttributeEditorEvent. Focus order follows the
 * component ids, because the panel is its own Comparator for a sorting traversal policy.
 */
package com.obdelio.xmledit.dialog;

import com.obdelio.guiutil.BrowseButton;
import com.obdelio.guiutil.Clipboard;
import com.obdelio.xmledit.awtutil.ImageResource;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.AttributeType;
import com.obdelio.xmledit.doctype.Data;
import com.obdelio.xmledit.doctype.DataType;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xsd.datatype.Base64BinaryType;
import com.obdelio.xmledit.xsd.datatype.HexBinaryType;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SortingFocusTraversalPolicy;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A table of attributes equipped with a form which can be used to view
 * or edit the attributes of an element.
 * <p>
 * Typing a space in the attribute field auto-completes the name of
 * the attribute.
 *
 * @see AttributeEditorListener
 */
public class AttributeEditor extends JPanel
    implements Comparator, TableModelListener, ListSelectionListener,
               MouseListener, ActionListener {
    /**
     * These ids double as focus-traversal ranks, because compare subtracts them. The table
     * therefore comes first and the default-value field last, and the value field is reached right
     * after the attribute field, before the remove, apply and cancel buttons.
     */
    public static final int TABLE = 0;
    public static final int SCROLL_PANE = 1;
    public static final int WILDCARD_COMBO_BOX = 2;
    public static final int ATTRIBUTE_FIELD = 3;
    public static final int VALUE_FIELD = 4;
    public static final int LIST_BUTTON = 5;
    public static final int BROWSE_BUTTON = 6;
    public static final int REMOVE_BUTTON = 7;
    public static final int APPLY_BUTTON = 8;
    public static final int CANCEL_BUTTON = 9;
    public static final int VALUE_TYPE_FIELD = 10;
    public static final int DEFAULT_VALUE_FIELD = 11;

    /**
     * Supplies the document, element, editability, attribute rows and wildcard rows, and holds the
     * ElementEditor through which every change is made. It is package-private because
     * RemoveButtonMouseListener reads it.
     */
    AttributeTableModel attributeTableModel;
    private JTable table;
    private JScrollPane scrollPane;

    /**
     * Its items are WildcardInfo objects. The NOT_A_WILDCARD sentinel means the typed name must
     * match a listed named attribute. AutoCompletionKeyListener reads the selection.
     */
    JComboBox wildcardCombo;
    private JTextField attributeField;
    /**
     * RemoveButtonMouseListener anchors the shared popup menu on this button.
     */
    JButton removeButton;
    private JButton applyButton;
    private JButton cancelButton;
    private JTextField valueField;
    private JButton listButton;
    private BrowseButton browseButton;
    private JTextField valueTypeField;
    private JTextField defaultValueField;

    /**
     * Listeners are stored under the AttributeEditorListener class key, and fireAttributeEdited
     * filters on that same key.
     */
    private EventListenerList listenerList = new EventListenerList();

    /**
     * Set by AutoCompletionKeyListener around its call to autoCompletion, so that valueChanged
     * skips the selection events that auto-completion raises.
     */
    boolean doingAutoCompletion = false;

    /**
     * Built lazily on the first call to getRemoveMenu, then reused by both the table popup and the
     * remove button popup.
     */
    private JPopupMenu removeMenu = null;
    /**
     * Labels of the named attributes that start with the typed prefix; it is rebuilt on each call
     * to autoCompletion.
     */
    private ArrayList autoCompletionList = new ArrayList();

    /**
     * A single-entry array reused by fillForm. Its one element is overwritten with the field and
     * wildcard label of whichever wildcard-matched row was filled last.
     */
    private WildcardInfo[] wildcardInfo1 = new WildcardInfo [] {
        new WildcardInfo(null, null)
    };

    private static final String requiredLabel =
        Msg.msg("AE.required");
    private static final String fixedLabel =
        Msg.msg("AE.fixed");

    /**
     * A sentinel that is compared by identity (==) in getAttributeInfo and
     * AutoCompletionKeyListener. Another WildcardInfo with null contents does not count as "no
     * wildcard".
     */
    static final WildcardInfo NOT_A_WILDCARD =
        new WildcardInfo(null, null);
    /**
     * Shared by every instance. It holds only the sentinel and is used whenever the element offers
     * no wildcards or a named attribute is shown.
     */
    private static final DefaultComboBoxModel EMPTY_COMBO_BOX_MODEL =
        new DefaultComboBoxModel(new Object [] { NOT_A_WILDCARD });

    /**
     * Puts the table in CENTER and the form in SOUTH. The call to enableForm at the end makes the
     * controls match the model's editability from the start.
     */
    public AttributeEditor() {
        super();
        setLayout(new BorderLayout(0, 2));

        attributeTableModel = new AttributeTableModel();
        attributeTableModel.addTableModelListener(this);

        // Table cancels an untouched cell edit before another cell edit starts.
        table = new Table(attributeTableModel);
        table.setRowSelectionAllowed(true);
        table.setColumnSelectionAllowed(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        table.setShowGrid(true);
        // Row selection fills the form through valueChanged, and popup-trigger clicks open the
        // remove menu through showRemoveMenu.
        table.getSelectionModel().addListSelectionListener(this);
        table.addMouseListener(this);

        TableColumnModel tableColumnModel =
            table.getColumnModel();
        FontMetrics tableFontMetrics = table.getFontMetrics(table.getFont());
        // w is the width of twelve digits in the table font. The attribute column prefers w and
        // the value column prefers 2w.
        int w = tableFontMetrics.stringWidth("123456789012");

        TableColumn column = tableColumnModel.getColumn(0);
        column.setHeaderValue(Msg.msg("AE.attributeHeader"));
        column.setPreferredWidth(w);
        column.setResizable(true);

        // A single renderer instance and a single editor instance serve both columns.
        AttributeCellRenderer renderer = new AttributeCellRenderer();
        column.setCellRenderer(renderer);

        AttributeCellEditor editor = new AttributeCellEditor();
        column.setCellEditor(editor);

        column = tableColumnModel.getColumn(1);
        column.setHeaderValue(Msg.msg("AE.valueHeader"));
        column.setPreferredWidth(w*2);
        column.setResizable(true);
        column.setCellRenderer(renderer);
        column.setCellEditor(editor);

        scrollPane = new JScrollPane(table);
        // Each column gets 5 extra pixels. For example, with w = 60 the scroll pane prefers a
        // width of 3*65 = 195 pixels and a height of 21 text lines.
        w = w + 5;
        scrollPane.setPreferredSize(
            new Dimension(3*w, 21*tableFontMetrics.getHeight()));
        add(scrollPane, BorderLayout.CENTER);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new CompoundBorder(new EtchedBorder(), new EmptyBorder(2, 2, 2, 2)));
        add(panel, BorderLayout.SOUTH);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets.top = gbc.insets.left = 1;
        gbc.insets.right = gbc.insets.bottom = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;

        gbc.anchor = GridBagConstraints.WEST;

        // Form rows, top to bottom: wildcard label, wildcard combo, attribute label, then the
        // attribute field with remove/apply/cancel, value label, then the value field with
        // list/browse, and finally the type panel. Full-width rows span 4 grid columns.
        JLabel label = new JLabel(Msg.buttonLabel("AE.matchedByWildcard"));
        Msg.setDisplayedMnemonic(label, "AE.matchedByWildcard");
        gbc.gridwidth = 4;
        panel.add(label, gbc);
        ++gbc.gridy;

        wildcardCombo = new JComboBox();
        wildcardCombo.setEditable(false);

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        panel.add(wildcardCombo, gbc);
        ++gbc.gridy;

        label.setLabelFor(wildcardCombo);

        label = new JLabel(Msg.buttonLabel("AE.attribute"));
        Msg.setDisplayedMnemonic(label, "AE.attribute");
        
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        panel.add(label, gbc);
        ++gbc.gridy;

        attributeField = new JTextField();
        // Pressing Enter in this field sends "apply", the same command as the apply button.
        attributeField.setActionCommand("apply");
        attributeField.addActionListener(this);

        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        panel.add(attributeField, gbc);
        ++gbc.gridx;

        label.setLabelFor(attributeField);

        // A typed space triggers auto-completion of the attribute name instead of being inserted.
        attributeField.addKeyListener(new AutoCompletionKeyListener(this));

        // The icon is looked up relative to the AttributeEditor class. That Class object is loaded
        // on first use and cached in attributeEditorClass for the other buttons.
        removeButton = new JButton(
            new ImageIcon(
                ImageResource.get(
                    (attributeEditorClass != null) ? attributeEditorClass :
                        (attributeEditorClass = 
                        loadClass("com.obdelio.xmledit.dialog.AttributeEditor")), 
                    "removecombo.gif")));
        DialogUtil.setIconic(removeButton);
        removeButton.setToolTipText(Msg.msg("AE.removeToolTip"));
        removeButton.setActionCommand("remove");
        removeButton.addActionListener(this);

        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        panel.add(removeButton, gbc);
        ++gbc.gridx;

        removeButton.addMouseListener(new RemoveButtonMouseListener(this));

        applyButton = new JButton(
            new ImageIcon(
                ImageResource.get(
                    (attributeEditorClass != null) ? attributeEditorClass :
                        (attributeEditorClass = 
                        loadClass("com.obdelio.xmledit.dialog.AttributeEditor")), 
                    "ok.gif")));
        DialogUtil.setIconic(applyButton);
        applyButton.setToolTipText(Msg.msg("AE.applyToolTip"));
        applyButton.setActionCommand("apply");
        applyButton.addActionListener(this);
        panel.add(applyButton, gbc);
        ++gbc.gridx;
        
        cancelButton = new JButton(
            new ImageIcon(
                ImageResource.get(
                    (attributeEditorClass != null) ? attributeEditorClass :
                        (attributeEditorClass = 
                        loadClass("com.obdelio.xmledit.dialog.AttributeEditor")), 
                    "cancel.gif")));
        DialogUtil.setIconic(cancelButton);
        cancelButton.setToolTipText(Msg.msg("AE.cancelToolTip"));
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);

        // The cancel button closes the attribute row, so the grid moves to the next row and back
        // to column 0.
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(cancelButton, gbc);
        ++gbc.gridy;
        gbc.gridx = 0;

        label = new JLabel(Msg.buttonLabel("AE.value"));
        Msg.setDisplayedMnemonic(label, "AE.value");

        gbc.gridwidth = 4;
        gbc.fill = GridBagConstraints.NONE;
        panel.add(label, gbc);
        ++gbc.gridy;

        valueField = new JTextField();
        valueField.setActionCommand("apply");
        valueField.addActionListener(this);

        // The value field spans two columns, under the attribute field and the remove button,
        // leaving one column each for the list and browse buttons.
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        panel.add(valueField, gbc);
        gbc.gridx += gbc.gridwidth;

        gbc.gridwidth = 1;

        label.setLabelFor(valueField);

        listButton = new JButton(
            new ImageIcon(
                ImageResource.get(
                    (attributeEditorClass != null) ? attributeEditorClass :
                        (attributeEditorClass = 
                        loadClass("com.obdelio.xmledit.dialog.AttributeEditor")), 
                    "list.gif")));
        DialogUtil.setIconic(listButton);
        listButton.setToolTipText(Msg.msg("AE.listToolTip"));
        listButton.setActionCommand("list");
        listButton.addActionListener(this);

        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        panel.add(listButton, gbc);
        ++gbc.gridx;

        browseButton = new BrowseButton();
        browseButton.setActionCommand("browse");
        browseButton.addActionListener(this);
        panel.add(browseButton, gbc);
        ++gbc.gridy;
        gbc.gridx = 0;

        JPanel typePanel = new JPanel(new GridBagLayout());
        gbc.gridwidth = 4;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        // The larger top inset separates the read-only type panel from the editable rows above it.
        gbc.insets.top = 7;
        panel.add(typePanel, gbc);

        GridBagConstraints gbc2 = new GridBagConstraints();
        gbc2.gridx = 0;
        gbc2.gridy = 0;

        // Colour and font are copied from the last label. The font is 2 points smaller but never
        // below 10, so 14 becomes 12 while 12 and 11 both become 10.
        Color foreground = label.getForeground();
        Font font = label.getFont();
        font = new Font(font.getFamily(), font.getStyle(),
                        Math.max(10, font.getSize() - 2));

        valueTypeField = new JTextField();
        valueTypeField.setEditable(false);
        valueTypeField.setFont(font);
        valueTypeField.setForeground(foreground);
        // These two fields are display-only: they are not editable and are never disabled by
        // enableForm.
        valueTypeField.setBorder(
            new ThinBorder(getBackground(), false));
        gbc2.weightx = 1;
        gbc2.fill = GridBagConstraints.HORIZONTAL;
        typePanel.add(valueTypeField, gbc2);
        ++gbc2.gridx;

        defaultValueField = new JTextField();
        defaultValueField.setEditable(false);
        defaultValueField.setFont(font);
        defaultValueField.setForeground(foreground);
        defaultValueField.setBorder(
            new ThinBorder(getBackground(), false));
        // Weights of 1 and 2 give the default-value field two thirds of any extra width.
        gbc2.weightx = 2;
        gbc2.insets.left = 2;
        typePanel.add(defaultValueField, gbc2);

        // With this panel as focus cycle root, Tab moves through components in the order given by
        // compare rather than by their layout position.
        setFocusCycleRoot(true);
        setFocusTraversalPolicy(new SortingFocusTraversalPolicy(this));
        enableForm();
    }

    // -----------------------------------------------------------------------
    // Ids of form components and focus traversal order
    // -----------------------------------------------------------------------

    public int compare(Object first, Object second) {
        // The subtraction cannot overflow, because ids are either 0 to 11 or Integer.MAX_VALUE, so
        // the result always stays within the int range.
        return getComponentId((Component)first) -
            getComponentId((Component)second);
    }

    private int getComponentId(Component c) {
        if (c == table) {
            return TABLE;
        } else if (c == scrollPane) {
            return SCROLL_PANE;
        } else if (c == wildcardCombo) {
            return WILDCARD_COMBO_BOX;
        } else if (c == attributeField) {
            return ATTRIBUTE_FIELD;
        } else if (c == valueField) {
            return VALUE_FIELD;
        } else if (c == removeButton) {
            return REMOVE_BUTTON;
        } else if (c == applyButton) {
            return APPLY_BUTTON;
        } else if (c == cancelButton) {
            return CANCEL_BUTTON;
        } else if (c == listButton) {
            return LIST_BUTTON;
        } else if (c == browseButton) {
            return BROWSE_BUTTON;
        } else if (c == valueTypeField) {
            return VALUE_TYPE_FIELD;
        } else if (c == defaultValueField) {
            return DEFAULT_VALUE_FIELD;
        } else {
            // Unlisted components, such as labels and the type panel, rank after every known
            // component.
            return Integer.MAX_VALUE;
        }
    }

    public Component getComponentById(int id) {
        switch (id) {
        case TABLE:
            return table;
        case SCROLL_PANE:
            return scrollPane;
        case WILDCARD_COMBO_BOX:
            return wildcardCombo;
        case ATTRIBUTE_FIELD:
            return attributeField;
        case VALUE_FIELD:
            return valueField;
        case LIST_BUTTON:
            return listButton;
        case BROWSE_BUTTON:
            return browseButton;
        case REMOVE_BUTTON:
            return removeButton;
        case APPLY_BUTTON:
            return applyButton;
        case CANCEL_BUTTON:
            return cancelButton;
        case VALUE_TYPE_FIELD:
            return valueTypeField;
        case DEFAULT_VALUE_FIELD:
            return defaultValueField;
        default:
            // Unknown ids yield null.
            return null;
        }
    }

    // -----------------------------------------------------------------------
    // Listener methods
    // -----------------------------------------------------------------------

    /**
     * Adds the specified listener to receive AttributeEditorEvents from
     * this AttributeEditor. If listener <code>l</code> is <code>null</code>, no
     * exception is thrown and no action is performed.
     *
     * @see #removeAttributeEditorListener
     */
    public void addAttributeEditorListener(AttributeEditorListener l) {
        // The listener is registered under the AttributeEditorListener Class object, which is
        // loaded once and cached in attributeEditorListenerClass.
        listenerList.add((attributeEditorListenerClass != null) ? 
           attributeEditorListenerClass :
           (attributeEditorListenerClass = 
              loadClass("com.obdelio.xmledit.dialog.AttributeEditorListener")), 
           l);
    }

    /**
     * Removes the specified listener so that it no longer receives
     * AttributeEditorEvents from this AttributeEditor.
     * This method performs no function, nor does it
     * throw an exception, if the listener specified by the argument was
     * not previously added to this component.
     * If listener <code>l</code> is <code>null</code>, no exception
     * is thrown and no action is performed.
     *
     * @see #addAttributeEditorListener
     */
    public void removeAttributeEditorListener(AttributeEditorListener l) {
        listenerList.remove((attributeEditorListenerClass != null) ? 
           attributeEditorListenerClass :
           (attributeEditorListenerClass = 
              loadClass("com.obdelio.xmledit.dialog.AttributeEditorListener")), 
            l);
    }

    // -----------------------------------------------------------------------
    // Remove menu and auto-completion
    // -----------------------------------------------------------------------

    final JPopupMenu getRemoveMenu(AttributeInfo attribute) {
        // The order in which items are added fixes their indices: 0 is copy, 1 is the separator, 2
        // is remove and 3 is force-remove. The getComponent calls below rely on this order.
        if (removeMenu == null) {
            removeMenu = new JPopupMenu();

            JMenuItem menuItem = removeMenu.add(Msg.msg("AE.copy"));
            menuItem.addActionListener(this);
            menuItem.setActionCommand("copy");
            removeMenu.addSeparator();

            menuItem = removeMenu.add(Msg.msg("AE.remove"));
            menuItem.addActionListener(this);
            menuItem.setActionCommand("remove");

            menuItem = removeMenu.add(Msg.msg("AE.forceRemove"));
            menuItem.addActionListener(this);
            menuItem.setActionCommand("forceRemove");
        }

        JMenuItem copyMenuItem = (JMenuItem) removeMenu.getComponent(0);
        JMenuItem removeMenuItem = (JMenuItem) removeMenu.getComponent(2);
        JMenuItem forceRemoveMenuItem = (JMenuItem) removeMenu.getComponent(3);

        // When the attribute has a value and the form is enabled, copy and force-remove are
        // enabled, and plain remove is enabled only if the attribute is not required. A null
        // attribute or a read-only form disables all three items.
        if (attribute != null && formIsEnabled()) {
            boolean valueIsNonNull = (attribute.value != null);
            copyMenuItem.setEnabled(valueIsNonNull);
            removeMenuItem.setEnabled(valueIsNonNull && !attribute.isRequired);
            forceRemoveMenuItem.setEnabled(valueIsNonNull);
        } else {
            copyMenuItem.setEnabled(false);
            removeMenuItem.setEnabled(false);
            forceRemoveMenuItem.setEnabled(false);
        }

        return removeMenu;
    }

    /**
     * Any cell edit is cancelled first so that the typed text is judged against the form, and
     * focus goes back to the attribute field. Empty or blank input simply scrolls to the top and
     * blanks the value part of the form.
     */
    final void autoCompletion() {
        TableCellEditor editor = table.getCellEditor();
        if (editor != null) {
            editor.cancelCellEditing();
            attributeField.requestFocus();
        }
        table.clearSelection();

        String currentInput = attributeField.getText();
        currentInput = currentInput.trim();

        final int len = currentInput.length();
        if (len == 0) {
            ensureRowIsVisible(0);
            clearForm2();
            return;
        }

        AttributeInfo[] attributes =
            attributeTableModel.getAttributeInfo();
        final int count = attributeTableModel.getAttributeInfoCount();

        int row = -1;
        AttributeInfo selectedAttribute = null;
        autoCompletionList.clear();

        int i, j;
        // Only named attributes, those with a null wildcardLabel, are candidates. The array index
        // of the first match is used directly as the table row to scroll to and select.
        for (i = 0; i < count; ++i) {
            AttributeInfo attribute1 = attributes[i];
            if (!attribute1.label.startsWith(currentInput) ||
                attribute1.wildcardLabel != null) {
                continue;
            }
            if (selectedAttribute == null) {
                row = i; // Attn: may be zero.
                selectedAttribute = attribute1;
            }
            autoCompletionList.add(attribute1.label);
        }

        final int acCount = autoCompletionList.size();
        // No candidates: the toolkit beeps, the table scrolls to the top, and the attribute field
        // keeps what was typed.
        if (acCount == 0) {
            getToolkit().beep();
            ensureRowIsVisible(0);
            clearForm2();
            return;
        }

        String matchedPattern = currentInput;
        String firstAutoCompletion = (String) autoCompletionList.get(0);
        final int acLen = firstAutoCompletion.length();

        // Extends the input one character at a time while every candidate shares that character.
        // For input "x" with "xml:lang" and "xml:space", the input grows to "xml:" and stops where
        // 'l' and 's' differ. With a single candidate the inner loop never runs, so its whole
        // label is completed.
        for (i = len; i < acLen; ++i) {
            String newPattern =
                matchedPattern + firstAutoCompletion.charAt(i);
            for (j = 1; j < acCount; ++j) {
                String s = (String) autoCompletionList.get(j);
                if (!s.startsWith(newPattern)) {
                    break;
                }
            }

            if (j == acCount) {
                // Full success. One more char added to the matched pattern.
                matchedPattern = newPattern;
            } else {
                // No luck.
                break;
            }
        }

        // The field is rewritten only when at least one character was added, so a space typed with
        // nothing to extend leaves the text unchanged.
        if (matchedPattern.length() > len) {
            // At least one more char was matched.
            attributeField.setText(matchedPattern);
            currentInput = matchedPattern;
        }

        ensureRowIsVisible(row);

        // Only the first candidate in row order is tested for an exact match. The selection change
        // made here is ignored by valueChanged, so fillForm2 is called directly and the combo and
        // attribute field keep their values.
        if (selectedAttribute.label.equals(currentInput)) {
            // Given input matches exactly this attribute.
            table.changeSelection(row, 0, false, false); // toggle, extend
            fillForm2(selectedAttribute);
        } else {
            clearForm2();
        }
    }

    /**
     * Scrolls so that the first cell of the row is visible.
     */
    private void ensureRowIsVisible(int row) {
        Rectangle cell = table.getCellRect(row, 0, true);

        // beware of zero-sized rects!
        if (cell.width <= 0) {
            cell.width = 1;
        }
        if (cell.height <= 0) {
            cell.height = 1;
        }

        table.scrollRectToVisible(cell);
    }

    // -----------------------------------------------------------------------
    // Bean methods
    // -----------------------------------------------------------------------

    /**
     * Specifies the document whose elements and attributes appear in this
     * attribute editor.
     *
     * @param doc the document
     */
    public void setDocument(Document doc) {
        attributeTableModel.setDocument(doc);
    }

    /**
     * Returns the document whose elements and attributes appear in
     * this attribute editor.
     *
     * @return the document
     */
    public Document getDocument() {
        return attributeTableModel.getDocument();
    }

    /**
     * Set the element whose attributes appear in this attribute editor.
     *
     * @param element the element.
     */
    public void setElement(Element element) {
        attributeTableModel.setElement(element);
    }

    /**
     * Unsets the element whose attributes appear in this attribute
     * editor.
     */
    public void resetElement() {
        attributeTableModel.resetElement();
    }

    /**
     * Returns the element whose attributes appear in this attribute
     * editor.
     *
     * @return the element
     */
    public Element getElement() {
        return attributeTableModel.getElement();
    }

    /**
     * Specifies whether this attribute editor should behave in
     * read-write or read-only mode.
     * <p>
     * Editing is disabled if the element whose attributes appear
     * in this attribute editor cannot be modified.  
     *
     * @param enabled if <code>true</code> editing is enabled; editing
     * is disabled otherwise.
     */
    public void setEditable(boolean enabled) {
        // The form's enabled state is re-derived immediately after the model's flag changes.
        attributeTableModel.setEditable(enabled);
        enableForm();
    }

    /**
     * Determines whether this attribute editor behaves in read-write
     * mode.
     *
     * @return <code>true</code> if this attribute editor is in read-write
     * mode; <code>false</code> if it is in read-only mode.
     */
    public boolean isEditable() {
        return attributeTableModel.isEditable();
    }

    // -----------------------------------------------------------------------
    // Listener methods
    // -----------------------------------------------------------------------

    /**
     * @see TableModelListener
     */
    public void tableChanged(TableModelEvent e) {
        // Any model change discards the form contents and any cell edit in progress, then
        // re-checks whether editing is allowed.
        clearForm();
        enableForm();
    }

    /**
     * @see ListSelectionListener
     */
    public void valueChanged(ListSelectionEvent e) {
        if (doingAutoCompletion) {
            // ignore ListSelectionEvents triggered by auto-completion
            // mechanism.
            return;
        }

        // Only the final event of a selection gesture is handled. Both a row and a column must be
        // selected. A cell that yields a null AttributeInfo leaves the form as it was, while an
        // empty selection clears the form.
        if (!e.getValueIsAdjusting()) {
            AttributeInfo attribute = null;

            int row = table.getSelectedRow();
            int col = table.getSelectedColumn();
            if (row >= 0 && col >= 0) {
                attribute = (AttributeInfo)
                    attributeTableModel.getValueAt(row, col);
                if (attribute != null) {
                    fillForm(attribute);
                }
            } else {
                clearForm();
            }
        }
    }

    // -----------------------------------------------------------------------
    // Form fields
    // -----------------------------------------------------------------------

    private void enableForm() {
        // Only the editable controls are toggled; the type and default fields stay read-only
        // displays.
        boolean enabled = formIsEnabled();
        wildcardCombo.setEnabled(enabled);
        attributeField.setEnabled(enabled);
        removeButton.setEnabled(enabled);
        applyButton.setEnabled(enabled);
        cancelButton.setEnabled(enabled);
        valueField.setEnabled(enabled);
        listButton.setEnabled(enabled);
        browseButton.setEnabled(enabled);
    }

    private boolean formIsEnabled() {
        // Editing requires both the model's editable flag and the element editor's permission for
        // the current element.
        return attributeTableModel.isEditable() && 
            attributeTableModel.getElementEditor().canEditElement();
    }

    private void clearForm() {
        TableCellEditor editor = table.getCellEditor();
        if (editor != null) {
            editor.cancelCellEditing();
        }

        // Clearing a non-empty selection re-enters this method through valueChanged. The nested
        // call finds the selection already empty, so it fires no further event and the recursion
        // stops there.
        table.clearSelection();

        // Without named attributes, preselect the first wildcard.

        WildcardInfo[] wildcards = null;
        DefaultComboBoxModel model;

        // The combo model lists the sentinel followed by every wildcard, so two wildcards give
        // three items. When the element has no named attributes, the first wildcard is
        // preselected, letting the user type a wildcard-matched name straight away.
        final int count = attributeTableModel.getWildcardInfoCount();
        if (count == 0) {
            model = EMPTY_COMBO_BOX_MODEL;
        } else {
            wildcards = attributeTableModel.getWildcardInfo();
            WildcardInfo[] choices = new WildcardInfo[1 + count];
            choices[0] = NOT_A_WILDCARD;
            System.arraycopy(wildcards, 0, choices, 1, count);
            model = new DefaultComboBoxModel(choices);
        }

        if (count > 0 && !attributeTableModel.hasNamedAttributes()) {
            model.setSelectedItem(wildcards[0]);
        } else {
            model.setSelectedItem(NOT_A_WILDCARD);
        }
        wildcardCombo.setModel(model);

        attributeField.setText("");

        clearForm2();
    }

    /**
     * Resets only the value part of the form. The value field is made editable again because a
     * binary attribute may have made it read-only.
     */
    private void clearForm2() {
        valueField.setEditable(true);
        valueField.setText("");
        valueTypeField.setText("");
        defaultValueField.setText("");
    }

    /**
     * A named attribute uses the shared sentinel-only model. A wildcard-matched row gets a
     * one-item model built from wildcardInfo1, so the combo cannot be switched to another wildcard
     * while that row is shown.
     */
    private void fillForm(AttributeInfo attribute) {
        // Prepare wildcard
        DefaultComboBoxModel model;
        if (attribute.wildcardLabel == null) {
            model = EMPTY_COMBO_BOX_MODEL;
            model.setSelectedItem(NOT_A_WILDCARD);
        } else {
            wildcardInfo1[0].field = attribute.field;
            wildcardInfo1[0].label = attribute.wildcardLabel;
            model = new DefaultComboBoxModel(wildcardInfo1);
            model.setSelectedItem(wildcardInfo1[0]);
        }
        wildcardCombo.setModel(model);

        // Prepare attribute
        attributeField.setText(attribute.label);

        fillForm2(attribute);
    }

    private void fillForm2(AttributeInfo attribute) {
        // Prepare attribute value
        AttributeType type = attribute.type;
        DataType dataType = type.getAttributeDataType();
        // Base64 and hex binary values are never shown as text. The field shows a placeholder
        // message and becomes read-only, and such values can only be changed through the list
        // button.
        boolean binary = (dataType instanceof Base64BinaryType ||
                          dataType instanceof HexBinaryType);

        if (attribute.value == null) {
            valueField.setText("");
        } else if (binary) {
            valueField.setText(Msg.msg("AE.binaryData"));
        } else {
            valueField.setText(attribute.value);
            // Non-binary text is preselected so that typing replaces it.
            valueField.selectAll();
        }
        valueField.setEditable(!binary);

        // Prepare type label of the attribute value.
        Element element = attributeTableModel.getElement();

        // A null or empty type label blanks the field. Otherwise the caret is moved to 0 so the
        // start of a long label stays visible.
        String s = dataType.getDataTypeLabel(element);
        if (s == null || s.length() == 0) {
            valueTypeField.setText("");
        } else {
            valueTypeField.setText(s);
            valueTypeField.setCaretPosition(0);
        }

        // Prepare default/fixed value of the attribute.

        StringBuffer sb = new StringBuffer();
        // Builds a line such as required-label, fixed-label and then the value in quotes, joined
        // by single spaces. A fixed value takes precedence, and the default value is used only
        // when there is no fixed value.
        if (attribute.isRequired) {
            sb.append(requiredLabel);
        }

        Data value = type.getAttributeFixedValue();
        if (value != null) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(fixedLabel);
        } else {
            value = type.getAttributeDefaultValue();
        }

        if (value != null) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append('"');

            s = value.formatData(element);
            // Values over 1024 characters are cut to their first 1020 characters plus " ...",
            // which keeps the quoted text at exactly 1024 characters.
            if (s.length() > 1024) {
                sb.append(s.substring(0, 1020));
                sb.append(" ...");
            } else {
                sb.append(s);
            }

            sb.append('"');
        }

        defaultValueField.setText(sb.toString());
        if (sb.length() != 0) {
            defaultValueField.setCaretPosition(0);
        }
    }

    // -----------------------------------------------------------------------
    // MouseListener
    // -----------------------------------------------------------------------

    public void mousePressed(MouseEvent e) {
        // The menu check runs on both press and release because the platform decides which of the
        // two events is the popup trigger.
        showRemoveMenu(e);
    }

    public void mouseReleased(MouseEvent e) {
        showRemoveMenu(e);
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    /**
     * The row under the pointer is selected first, so the form (filled through valueChanged) and
     * the menu both refer to that row. The menu state is derived from the row's value in column 0.
     */
    private void showRemoveMenu(MouseEvent e) {
        if (e.isPopupTrigger()) {
            Point pt = e.getPoint();
            int row = table.rowAtPoint(pt);
            if (row >= 0 && table.getSelectedRow() != row) {
                table.changeSelection(row, 0, false, false);
            }
            AttributeInfo attribute = 
                (AttributeInfo) attributeTableModel.getValueAt(row, 0);
            getRemoveMenu(attribute).show(table, pt.x, pt.y);
        }
    }

    // -----------------------------------------------------------------------
    // ActionListener
    // -----------------------------------------------------------------------

    /**
     * @see ActionListener
     */
    public void actionPerformed(ActionEvent e) {
        // The attribute field, the value field and the apply button all send "apply". The remove
        // button and the menu send "remove", and the menu also sends "copy" and "forceRemove".
        // Unknown commands are ignored.
        String command = e.getActionCommand();
        if (command.equals("remove")) {
            removeAction(false);
        } else if (command.equals("apply")) {
            applyAction();
        } else if (command.equals("cancel")) {
            cancelAction();
        } else if (command.equals("forceRemove")) {
            removeAction(true);
        } else if (command.equals("list")) {
            listAction();
        } else if (command.equals("browse")) {
            browseAction();
        } else if (command.equals("copy")) {
            copyAction();
        }
    }

    /**
     * Only the attribute name is needed, so the value is not validated. A plain remove refuses
     * attributes the editor reports as not removable and shows an error naming the attribute; a
     * forced remove skips that check.
     */
    private void removeAction(boolean force) {
        AttributeInfo attribute = getAttributeInfo(false);
        if (attribute == null) {
            return;
        }

        ElementEditor editor = 
            attributeTableModel.getElementEditor();
        if (!force) {
            if (!editor.canRemoveAttribute(attribute.name)) {
                String name = attribute.name.format(true, 
                    attributeTableModel.getElement());
                getToolkit().beep();
                CommonDialog.showError(
                    this, Msg.msg("AE.mandatoryAttribute", name));
                return;
            }
        }

        String oldValue = editor.removeAttribute(attribute.name);
        // A null old value is handled like a cancel: the form is cleared and an event with kind 0
        // is fired instead of a removal event.
        if (oldValue == null) {
            cancelAction();
            return;
        }

        // 3 = force removed, 2 = removed.
        AttributeEditorEvent event = new AttributeEditorEvent(
            this, 
            (force ? 3 : 2),
            editor.getEditedElement(),
            attribute.name, oldValue, null);
        fireAttributeEdited(event);
    }

    /**
     * EventListenerList stores entries as pairs of class and listener. The loop walks the pairs
     * from last to first in steps of 2, so listeners added later are notified first, and only
     * entries registered under AttributeEditorListener are called.
     */
    private void fireAttributeEdited(AttributeEditorEvent event) {
        Object[] listeners = listenerList.getListenerList();

        for (int i = listeners.length-2; i >= 0; i -= 2) {
            if (listeners[i] == ((attributeEditorListenerClass != null) ? 
                attributeEditorListenerClass :
                (attributeEditorListenerClass = 
                    loadClass("com.obdelio.xmledit.dialog.AttributeEditorListener")))) {
                ((AttributeEditorListener)listeners[i+1]).attributeEdited(event);
            }
        }
    }

    /**
     * Rebuilds the attribute described by the form and returns null, after flagging the offending
     * field, when the name or value is unusable. When validateValue is false, the returned value
     * is the one carried by the matching row's copy, or unset for a wildcard-matched name.
     */
    final AttributeInfo getAttributeInfo(boolean validateValue) {
        // Prepare wildcard and attribute name.

        AttributeInfo attribute = null;

        WildcardInfo wildcard = (WildcardInfo)
            wildcardCombo.getSelectedItem();
        if (wildcard == NOT_A_WILDCARD) {
            // Attribute name must be one of the existing attributes.

            String attributeName = attributeField.getText().trim();

            AttributeInfo[] attributes =
                attributeTableModel.getAttributeInfo();
            final int count = 
                attributeTableModel.getAttributeInfoCount();

            int i;
            for (i = 0; i < count; ++i) {
                AttributeInfo attribute1 =  attributes[i];
                if (attribute1.label.equals(attributeName) &&
                    attribute1.wildcardLabel == null) {
                    attribute = attribute1.copy();
                    break;
                }
            }

            // A name that matches no named attribute marks the field as bad and returns null
            // without showing a message.
            if (i == count) {
                DialogUtil.badField(attributeField);
                return null;
            }
        } else {
            // Attribute name must match the selected wildcard.

            String attributeName = attributeField.getText().trim();

            String errorMessage = null;

            attribute = new AttributeInfo();
            attribute.field = wildcard.field;
            attribute.wildcardLabel = wildcard.label;

            Element element = attributeTableModel.getElement();
            // The name is first parsed as a qualified name. If parsing fails, a document that is
            // not namespace-aware still accepts a plain XML name. Otherwise the input is reported
            // as malformed, and a parsed name must belong to the wildcard's name class.
            attribute.name = Name.parse(attributeName, true, element);
            if (attribute.name == null) {
                if (!DocumentTypeUtil.isNamespaceAware(element) &&
                    XMLUtil.isName(attributeName)) {
                    attribute.name = Name.get(attributeName);
                } else {
                    errorMessage = Msg.msg("AE.malformedQName",
                                           attributeName);
                }
            } else {
                if (!attribute.field.getFieldNameClass().
                    containsName(attribute.name)) {
                    errorMessage = Msg.msg("AE.notMatchedByWildcard",
                                           attributeName, 
                                           attribute.wildcardLabel);
                }
            }

            if (errorMessage != null) {
                DialogUtil.badField(attributeField);
                CommonDialog.showError(this, errorMessage);
                return null;
            }

            // A wildcard-matched attribute has no row label, is never required, and takes its type
            // from the element editor for that field and name.
            attribute.label = null;
            ElementEditor editor = 
                attributeTableModel.getElementEditor();
            attribute.type =
                editor.getAttributeType(attribute.field, attribute.name);

            attribute.isRequired = false;
        }

        // Check attribute value

        if (validateValue) {
            String attributeValue;
            String errorMessage;

            DataType dataType = attribute.type.getAttributeDataType();
            ElementEditor editor = 
                attributeTableModel.getElementEditor();

            boolean binary = (dataType instanceof Base64BinaryType ||
                              dataType instanceof HexBinaryType);
            // For binary types the form shows only a placeholder, so the element's current value
            // is kept and no check is made.
            if (binary) {
                // Leave binary value untouched.
                attributeValue = editor.getAttribute(attribute.name);
                errorMessage = null;
            } else {
                // Automatically remove useless whitespace and transform
                // tab/LF/CR into standard space.
                attributeValue = dataType.normalizeWhiteSpace(
                    valueField.getText());

                // The whitespace-normalized text is checked by the element editor, which returns
                // null when the value is acceptable.
                errorMessage =
                    editor.checkAttributeValue(attribute.type, attributeValue);
            }

            if (errorMessage != null) {
                // bad value
                DialogUtil.badField(valueField);
                CommonDialog.showError(this, errorMessage);
                return null;
            }

            attribute.value = attributeValue;
        }

        return attribute;
    }

    private void applyAction() {
        // The value is validated as well as the name, so bad input stops here with an error
        // already shown.
        AttributeInfo attribute = getAttributeInfo(true);
        if (attribute == null) {
            return;
        }

        apply(attribute);
    }

    private void apply(AttributeInfo attribute) {
        ElementEditor editor = 
            attributeTableModel.getElementEditor();

        String currentAttributeValue = 
            editor.getAttribute(attribute.name);

        // An unchanged value counts as a cancel, meaning both values are null or the strings are
        // equal. The form is cleared and event kind 0 is fired, so listeners never see a no-op
        // edit.
        if ((attribute.value == null && 
             currentAttributeValue == null) ||
            (attribute.value != null && 
             attribute.value.equals(currentAttributeValue))) {
            cancelAction();
            return;
        }

        // The event carries the previous value, which may be null for a newly added attribute,
        // together with the new value.
        editor.putAttribute(attribute.name, attribute.value);

        // 1 = applied.
        AttributeEditorEvent event = new AttributeEditorEvent(
            this, 
            1,
            editor.getEditedElement(), 
            attribute.name, currentAttributeValue, attribute.value);
        fireAttributeEdited(event);
    }

    private void cancelAction() {
        // The form is cleared before listeners are told, and the event carries no name and no
        // values.
        clearForm();

        // 0 = cancelled.
        AttributeEditorEvent event = new AttributeEditorEvent(
            this, 
            0,
            attributeTableModel.getElementEditor().getEditedElement(), 
            null, null, null);
        fireAttributeEdited(event);
    }

    private void listAction() {
        // Attribute name must be valid.

        AttributeInfo attribute = getAttributeInfo(false);
        if (attribute == null) {
            return;
        }

        DataType dataType = attribute.type.getAttributeDataType();
        boolean binary = (dataType instanceof Base64BinaryType ||
                          dataType instanceof HexBinaryType);

        String value;
        Element element = attributeTableModel.getElement();

        // When the data type offers a value chooser, it starts from the current value: the
        // attribute's stored value for binary types, or the field text otherwise. Otherwise a
        // text-editing dialog is shown. A null result from either dialog means nothing is changed.
        if (AttributeEditorUtil.canSelectValue(element, dataType)) {
            if (binary) {
                value = attribute.value;
            } else {
                value = valueField.getText();
            }
            value = AttributeEditorUtil.selectValue(
                this, element, attribute.name, value, dataType);
            if (value == null) {
                return;
            }
        } else {
            value = CommonDialog.editText(
                this,
                Msg.msg("AE.valueOfAttribute",
                        attribute.name.format(true, element)),
                valueField.getText(), false, 5, 80);
            if (value == null) {
                return;
            }
        }

        // Binary values bypass the placeholder value field. They are normalized, checked and
        // applied directly. Other values go through the value field and applyAction so that the
        // usual validation runs.
        if (binary) {
            String normalizedValue = dataType.normalizeWhiteSpace(value);
            String errorMessage = 
                attributeTableModel.getElementEditor().
                    checkAttributeValue(attribute.type, normalizedValue);
                    
            if (errorMessage != null) {
                CommonDialog.showError(this, errorMessage);
            } else {
                attribute.value = normalizedValue;
                apply(attribute);
            }
        } else {
            valueField.setText(value);
            applyAction();
        }
    }

    private void browseAction() {
        // Attribute name must be valid.

        AttributeInfo attribute = getAttributeInfo(false);
        if (attribute == null) {
            return;
        }

        DataType dataType = attribute.type.getAttributeDataType();
        boolean binary = (dataType instanceof Base64BinaryType ||
                          dataType instanceof HexBinaryType);
        // Binary attributes cannot be set from a browsed selection, so the button does nothing for
        // them.
        if (binary) {
            return;
        }

        Element element = attributeTableModel.getElement();
        // The element's location is passed as the base URL for the selection; it is null when
        // there is no element.
        URL baseURL = (element == null) ? null : element.getLocation();
        String value = browseButton.getSelection(this, baseURL);
        if (value == null) {
            return;
        }

        valueField.setText(value);
        applyAction();
    }

    private void copyAction() {
        AttributeInfo attribute = getAttributeInfo(false);
        // Nothing is copied unless the attribute resolves and carries a non-empty value.
        if (attribute == null || 
                attribute.value == null || attribute.value.length() == 0) {
            return;
        }

        Clipboard.put(this, attribute.value);
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, which lets the lazy
     * Class lookups sit inside expressions without try blocks.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    private static class Table extends JTable {
        public Table(AttributeTableModel tableModel) {
            super(tableModel);
        }

        /**
         * Assumes the active editor is an AttributeCellEditor. An untouched edit is cancelled so
         * that super.editCellAt, which stops any active editor before starting a new one, does not
         * commit it.
         */
        public boolean editCellAt(int row, int column, EventObject e) {
            TableCellEditor editor = getCellEditor();
            if (editor != null) {
                if (!((AttributeCellEditor)editor).cellHasBeenEdited()) {
                    // Nothing was changed in the current cell: cancel its
                    // edition.
                    editor.cancelCellEditing();
                }
            }

            return super.editCellAt(row, column, e);
        }
    }

    /**
     * Caches filled on first use by the conditional expressions that call loadClass.
     */
    static Class attributeEditorClass;    
    static Class attributeEditorListenerClass;
}
