/*
 * Shows an element's attributes in a two-column table and lets the user set, edit, browse for,
 * copy, cut, paste and remove attribute values through a form. The form has a name field with
 * completion, a value field with completion, edit and browse buttons, and two read-only fields for
 * the type and the default value. Selecting a row fills the form. The OK, Enter, browse, edit,
 * paste and remove paths all resolve the typed name again through validateForm and then work
 * through the model's ElementEditor. Each change is reported as an AttributeEditorEvent to the
 * registered listeners. The shared field form2FilledFor records which name the value part of the
 * form was filled for, so that focusing the value field can refill it after the name changes. Any
 * table-model change clears the form and recomputes whether it is enabled.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.guiutil.BrowseButton;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.guiutil.PlaceholderIcon;
import com.obdelio.guiutil.SplitButton;
import com.obdelio.guiutil.ThinBorder;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.wxs.datatype.AnyURIType;
import com.obdelio.xml.wxs.datatype.Base64BinaryType;
import com.obdelio.xml.wxs.datatype.HexBinaryType;
import com.obdelio.xml.wxs.datatype.IDREFSType;
import com.obdelio.xml.wxs.datatype.IDREFType;
import com.obdelio.xml.wxs.datatype.IDType;
import com.obdelio.xml.wxs.datatype.NormalizedStringType;
import com.obdelio.xml.wxs.datatype.StringType;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.XMLClipboard;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The panel is its own listener for the table model, the cell editor, row selection, value-field
 * focus, every button and menu action command, and mouse presses on the table. Each of these is
 * routed to one of the private action methods below.
 */
public class AttributeEditor extends JPanel
    implements TableModelListener,
        CellEditorListener,
        ListSelectionListener,
        FocusListener,
        ActionListener,
        MouseListener
{
    // ---------------------------------------------------------------------
    // Components
    // ---------------------------------------------------------------------

    private JButton cancelButton;
    private JButton okButton;
    
    private JTextField nameField;
    private AutoCompletion nameAutoCompletion;
    /**
     * Supplies the name field's completion list from the table model. enableForm installs it only
     * while the form is enabled and removes it otherwise.
     */
    private NameChoices nameChoices;
    
    private JTextField valueField;
    private AutoCompletion valueAutoCompletion;
    /**
     * A SplitButton: its main click sends "edit", and its drop-down menu is rebuilt from the
     * current name each time it opens.
     */
    private JButton editButton;

    // Set from the XXE.Feature.ForceDeletion system property.
    private boolean hasForceRemove;
    
    /**
     * editMenu1 is the edit button's drop-down, which has no Edit item. It is built lazily by
     * getEditMenu and reused, and only its enabled states change between showings.
     */
    private JPopupMenu editMenu1;
    /**
     * editMenu2 is the table's right-click popup, which carries an extra Edit item and a separator
     * at the top. It is cached like editMenu1.
     */
    private JPopupMenu editMenu2;
    
    private BrowseButton browseButton;

    /**
     * Read-only display of the data type label of the attribute currently in the form. fillForm2
     * fills it and clearForm2 empties it.
     */
    private JTextField valueTypeField;
    
    /**
     * Read-only summary of the required flag and the fixed or default value, built by fillForm2.
     */
    private JTextField defaultValueField;
    
    private AttributeTableModel attributeTableModel;
    private AttributeCellEditor attributeCellEditor;
    private JTable table;
    private JScrollPane scrollPane;

    /**
     * Holds the AttributeEditorListener registrations that fireAttributeEdited notifies.
     */
    private EventListenerList listenerList = new EventListenerList();

    // ---------------------------------------------------------------------
    // Init
    // ---------------------------------------------------------------------

    public AttributeEditor()
    {
        // Places the table above the form.
        this(true);
    }
    
    /**
     * With atTop, the rows are table (0), buttons and name (1), value field (2) and info fields
     * (3). Otherwise they are buttons (0), value (1), info (2) and table (3). A single
     * GridBagConstraints object is mutated from component to component, so the order of these
     * steps decides every component's position.
     */
    public AttributeEditor(boolean atTop)
    {
        // The same GridBagLayout instance also lays out buttonPanel and fieldPanel. This works
        // because the layout keeps constraints per component and every component added is
        // distinct.
        GridBagLayout gridbag = new GridBagLayout();
        setLayout(gridbag);

        GridBagConstraints c = new GridBagConstraints();
        c.insets.top = 2;
        c.insets.left = 2;
        c.insets.right = 2;
        
        // Table -----------------------------------------------------------

        attributeTableModel = new AttributeTableModel();
        // Every model event reaches tableChanged, which cancels any in-cell edit and resets the
        // whole form.
        attributeTableModel.addTableModelListener(this);
       
        attributeCellEditor = new AttributeCellEditor();

        // Table is the subclass below that supplies value tooltips.
        table = new Table(attributeTableModel);
        table.setRowSelectionAllowed(true);
        table.setColumnSelectionAllowed(false);
        // Single-row selection lets valueChanged read exactly one row to fill the form.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setShowGrid(true);
        
        table.getSelectionModel().addListSelectionListener(this);
        table.addMouseListener(this);
        
        TableColumnModel columnModel = table.getColumnModel();
        FontMetrics metrics = table.getFontMetrics(table.getFont());
        // maxwidth is the width of twelve digits in the table font. The name column prefers 1
        // times this width, the value column 2 times, and the scroll pane 3*(maxwidth+5) wide by
        // 21 text lines high.
        int maxwidth = metrics.stringWidth("123456789012");
        
        TableColumn tcol = columnModel.getColumn(0);
        tcol.setHeaderValue(Msg.msg("AE.attributeHeader"));
        tcol.setPreferredWidth(maxwidth);
        tcol.setResizable(true);

        // Both columns share one renderer and one cell editor. Registering this panel on the
        // editor sends in-table commits and cancels to editingStopped and editingCanceled.
        AttributeCellRenderer renderer = new AttributeCellRenderer();
        tcol.setCellRenderer(renderer);
        tcol.setCellEditor(attributeCellEditor);
        attributeCellEditor.addCellEditorListener(this);

        tcol = columnModel.getColumn(1);
        tcol.setHeaderValue(Msg.msg("AE.valueHeader"));
        tcol.setPreferredWidth(2*maxwidth);
        tcol.setResizable(true);

        tcol.setCellRenderer(renderer);
        tcol.setCellEditor(attributeCellEditor);
        
        scrollPane = new JScrollPane(table);
        scrollPane.setPreferredSize(new Dimension(3 * (maxwidth+5),
                        21 * metrics.getHeight()));
                                                            
        c.gridx = 0;
        if(atTop) {
            c.gridy = 0;
        } else {
            // Below the info row the table gets a bottom inset of 2, because it is then the last
            // row.
            c.gridy = 3;
            c.insets.bottom = 2;
        }
        c.gridwidth = 2;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 3;
        c.weighty = 1;
        gridbag.setConstraints(scrollPane, c);
        add(scrollPane);

        // Buttons ---------------------------------------------------------

        JPanel buttonPanel = new JPanel(gridbag);

        if(atTop) {
            // At the top the button row follows the table directly. Otherwise it is row 0, and the
            // bottom inset set for the table is reset to 0.
            ++c.gridy;
        } else {
            c.gridy = 0;
            c.insets.bottom = 0;
        }
        c.fill = GridBagConstraints.HORIZONTAL;
        // With weighty 0 only the table takes extra vertical space. gridwidth is still 2, so this
        // row spans both columns.
        c.weighty = 0;

        gridbag.setConstraints(buttonPanel, c);
        add(buttonPanel);
        
        // Fields ----------------------------------------------------------

        JPanel fieldPanel = new JPanel(gridbag);
        
        // The value-field row always comes right after the button row.
        ++c.gridy;
        gridbag.setConstraints(fieldPanel, c);
        add(fieldPanel);

        // Information fields ----------------------------------------------

        Color bgColor = getBackground();
        Color fgColor = MultiLineJLabel.getLabelForeground();
        // The info font is made two points smaller than this label font, but never smaller than 10
        // points: a 12-point label font gives 10, and an 11-point font also gives 10 because 9 is
        // raised to 10.
        Font infoFont = MultiLineJLabel.getLabelFont();

        // Slightly smaller that JLabel font.
        infoFont = new Font(infoFont.getFamily(), infoFont.getStyle(),
                    Math.max(10, infoFont.getSize() - 2));

        // ---

        valueTypeField = new InformationField(infoFont, fgColor, bgColor);
        // In the info row the type field takes column 0 with weight 1 and the default field takes
        // column 1 with weight 2, so the default field receives two thirds of any extra width.
        ++c.gridy;
        c.gridwidth = 1;
        c.weightx = 1;
        // There is no right inset between the two info fields; 238 restores it to 2 for the outer
        // edge.
        c.insets.right = 0;
        if(atTop) {
            // The info row is the last row only when atTop, so only then does it need the bottom
            // inset.
            c.insets.bottom = 2;
        }
        gridbag.setConstraints(valueTypeField, c);
        add(valueTypeField);
        
        defaultValueField = new InformationField(infoFont, fgColor, bgColor);
        ++c.gridx;
        c.weightx = 2;
        c.insets.right = 2;
        gridbag.setConstraints(defaultValueField, c);
        add(defaultValueField);
        
        // Cancel button ---------------------------------------------------

        GridBagConstraints c2 = new GridBagConstraints();

        cancelButton = new JButton(
                    new ImageIcon(AttributeEditor.class.getResource("cancel.png")));
        DialogUtil.setIconic(cancelButton);

        // The tooltip is the localized text followed by the Escape key's name in brackets. No key
        // binding is made here.
        StringBuilder tip = new StringBuilder(Msg.msg("AE.cancelToolTip"));
        tip.append(" [");
        tip.append(KeyEvent.getKeyText(KeyEvent.VK_ESCAPE));
        tip.append(']');
        cancelButton.setToolTipText(tip.toString());
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);
        
        // c2 positions the button row inside buttonPanel: cancel in column 0, OK in column 1 with
        // a left gap, and the name field in column 2, which alone stretches.
        c2.gridx = 0;
        c2.gridy = 0;
        gridbag.setConstraints(cancelButton, c2);
        buttonPanel.add(cancelButton);

        // OK button -------------------------------------------------------

        okButton = new JButton(
                    new ImageIcon(AttributeEditor.class.getResource("ok.png")));
        DialogUtil.setIconic(okButton);
        
        tip = new StringBuilder(Msg.msg("AE.okToolTip"));
        tip.append(" [");
        tip.append(KeyEvent.getKeyText(KeyEvent.VK_ENTER));
        tip.append(']');
        okButton.setToolTipText(tip.toString());
        okButton.setActionCommand("ok");
        okButton.addActionListener(this);

        c2.gridx = c2.gridx + 1;
        c2.insets.left = 2;
        gridbag.setConstraints(okButton, c2);
        buttonPanel.add(okButton);
        
        // nameField -------------------------------------------------------

        nameField = new JTextField();
        // Enter in the name field only moves focus to the value field. focusGained then refills
        // the value part for the typed name.
        nameField.setActionCommand("set");
        nameField.addActionListener(this);
        
        c2.gridx = c2.gridx + 1;
        c2.fill = GridBagConstraints.HORIZONTAL;
        c2.weightx = 1;
        gridbag.setConstraints(nameField, c2);
        buttonPanel.add(nameField);

        // Name completion shows up to 10 suggestions and appends the accepted choice.
        nameAutoCompletion = new AutoCompletion(nameField);
        nameAutoCompletion.setVisibleSuggestionCount(10);
        nameAutoCompletion.setAppendOnAccept(true);
        nameAutoCompletion.setAppendKeyStrokes(AutoCompletion.KEY_STROKES2);

        nameChoices = new NameChoices(attributeTableModel);
        
        // valueField ------------------------------------------------------

        c2 = new GridBagConstraints();

        // The value field sends "ok", so Enter there commits just like the OK button. Its focus
        // listener triggers the refill described above.
        valueField = new AutoCompletion.ProgressTextField();
        valueField.addFocusListener(this);
        valueField.setActionCommand("ok");
        valueField.addActionListener(this);

        c2.gridx = 0;
        c2.gridy = 0;
        c2.fill = GridBagConstraints.HORIZONTAL;
        c2.weightx = 1;
        gridbag.setConstraints(valueField, c2);
        fieldPanel.add(valueField);

        // The value completion has no choices until fillForm2 installs some that fit the
        // attribute's type.
        valueAutoCompletion = new AutoCompletion(valueField);
        valueAutoCompletion.setVisibleSuggestionCount(10);
        
        // editButton ------------------------------------------------------

        editButton = new SplitButton(
                    new ImageIcon(AttributeEditor.class.getResource("edit.png"))) {
            @Override
            protected void showDropDownMenu() {
                // The name is resolved without checking the value and without any dialogs. The
                // result may be null, in which case getEditMenu disables the name-dependent items.
                AttributeInfo info = validateForm(false, false);
                dropDownMenu = getEditMenu(info, false);
                super.showDropDownMenu();
            }
        };
        DialogUtil.setIconic(editButton);
        editButton.setToolTipText(Msg.msg("AE.edit"));
        editButton.setActionCommand("edit");
        editButton.addActionListener(this);

        c2.gridx = c2.gridx + 1;
        c2.fill = GridBagConstraints.VERTICAL;
        c2.weightx = 0;
        c2.insets.left = 2;
        gridbag.setConstraints(editButton, c2);
        fieldPanel.add(editButton);

        // browseButton ----------------------------------------------------

        browseButton = new BrowseButton();
        browseButton.setActionCommand("browse");
        browseButton.addActionListener(this);

        c2.gridx = c2.gridx + 1;
        gridbag.setConstraints(browseButton, c2);
        fieldPanel.add(browseButton);

        // Misc ------------------------------------------------------------

        enableForm();
    }
    
    /**
     * A non-editable, non-focusable text field with a thin border in the panel background colour.
     * It shows long contents in a tooltip.
     */
    private static class InformationField extends JTextField
    {
        public InformationField(Font font, Color fg, Color bg)
        {
            setEditable(false);
            setFocusable(false);
            setFont(font);
            setForeground(fg);
            setBorder(new ThinBorder(bg, false));
            
            // Have to register (at startup) in order to use getToolTipText().
            setToolTipText("");
        }

        /**
         * Short text, up to 10 characters, needs no tooltip. Text of 11 to 40 characters is shown
         * raw. Longer text is shortened to about 256 characters, word-wrapped at 40 columns and
         * joined as HTML lines.
         */
        @Override public String getToolTipText(MouseEvent event)
        {
            String value = getText();
            int len = value.length();
            
            if(len <= 10) {
                // Properly displayed.
                return null;
            }
            if(len <= 40) {
                // Difficult to read.
                return value;
            }

            // For a 300-character value, half is 128, so the tip holds the first 128 characters,
            // an ellipsis and the last 129 characters.
            final int MAX_LENGTH = 256;
            value = shorten(value, MAX_LENGTH);
            
            final int LINE_LENGTH = 40;
            
            StringBuilder tip = new StringBuilder("<html>");
            String[] lines = StringUtil.wordWrap(value, LINE_LENGTH);
            for(int i = 0; i < lines.length; ++i) {
                if(i > 0) {
                    tip.append("<br>\n");
                }
                // Each wrapped line is escaped before being placed between the HTML line breaks,
                // so markup characters in the value display as text.
                XMLText.escapeXML(lines[i], tip);
            }
            
            return tip.toString();
        }
    }

    /**
     * Returns s unchanged when it fits. Otherwise it keeps the first maxlength/2 characters, an
     * ellipsis, and the tail starting at len-half-1. The assertion requires room for at least that
     * pattern.
     */
    private static String shorten(String s, int maxlength)
    {
        assert(maxlength >= 3);

        int len = s.length();
        if(len <= maxlength) {
            return s;
        } else {
            StringBuilder tip = new StringBuilder();
            
            int half = maxlength / 2;
            tip.append(s.substring(0, half));
            
            // Horizontal ellipsis.
            tip.append('\u2026');
            
            tip.append(s.substring(len - half - 1));
            return tip.toString();
        }
    }
    
    /**
     * A JTable whose tooltip shows the value of the attribute in the row under the mouse,
     * whichever column is hovered.
     */
    private static class Table extends JTable
    {
        public Table(AttributeTableModel attributeTableModel)
        {
            super(attributeTableModel);

            // Have to register (at startup) in order to use getToolTipText().
            setToolTipText("");
        }

        @Override public String getToolTipText(MouseEvent event)
        {
            Point pt = event.getPoint();
            // A point below the last row gives -1, and then no tooltip is shown.
            int row = rowAtPoint(pt);
            if(row < 0) {
                return null;
            }

            // The column-0 cell holds the row's AttributeInfo. A null value means the attribute is
            // not set, so there is nothing to show.
            AttributeInfo info = (AttributeInfo) ((AttributeTableModel) getModel())
                                        .getValueAt(row, 0);
            String value = info.value;
            if(value == null) {
                return null;
            }

            int len = value.length();
            
            // Values of 15 characters or fewer fit in the cell. Values of 16 to 128 characters are
            // shown whole. Longer values go through shorten with a limit of 128: the first 64
            // characters, an ellipsis, and the last 65.
            if(len <= 15) {
                // Properly displayed.
                return null;
            }
            if(len <= 128) {
                // Difficult to read.
                return value;
            }

            final int MAX_LENGTH = 128;
            return shorten(value, MAX_LENGTH);
        }
    }
    
    /**
     * The menu is chosen by addEdit and built only once. Later calls only update the enabled
     * states. Items are then found by position: with the Edit item and its separator first the
     * offset is 2, then come cut (+0), copy (+1), paste (+2), a separator (+3), remove (+4) and,
     * optionally, force-remove (+5). Any change to the build order must update these indexes.
     */
    private JPopupMenu getEditMenu(AttributeInfo info, boolean addEdit)
    {
        JPopupMenu menu = addEdit ? editMenu2 : editMenu1;
        
        if(menu == null) {
            menu = new JPopupMenu();

            if(addEdit) {
                editMenu2 = menu;
            } else {
                editMenu1 = menu;
            }

            JMenuItem menuItem;
        
            if(addEdit) {
                menuItem = menu.add(Msg.msg("AE.edit"));
                menuItem.setIcon(new ImageIcon(
                            AttributeEditor.class.getResource("edit.png")));
                menuItem.addActionListener(this);
                menuItem.setActionCommand("edit");

                menu.addSeparator();
            }
        
            menuItem = menu.add(Msg.msg("AE.cut"));
            menuItem.setIcon(new ImageIcon(
                        AttributeEditor.class.getResource("cut.png")));
            menuItem.addActionListener(this);
            menuItem.setActionCommand("cut");

            menuItem = menu.add(Msg.msg("AE.copy"));
            menuItem.setIcon(new ImageIcon(
                        AttributeEditor.class.getResource("copy.png")));
            menuItem.addActionListener(this);
            menuItem.setActionCommand("copy");

            menuItem = menu.add(Msg.msg("AE.paste"));
            menuItem.setIcon(new ImageIcon(
                        AttributeEditor.class.getResource("paste.png")));
            menuItem.addActionListener(this);
            menuItem.setActionCommand("paste");

            menu.addSeparator();
        
            menuItem = menu.add(Msg.msg("AE.remove"));
            menuItem.setIcon(new ImageIcon(
                        AttributeEditor.class.getResource("delete.png")));
            menuItem.addActionListener(this);
            menuItem.setActionCommand("remove");

            // The property is read when each menu is first built. The lookup of force-remove at
            // offset+5 relies on this flag matching what was built into the menu being reused.
            hasForceRemove = System.getProperty("XXE.Feature.ForceDeletion") != null;
            if(hasForceRemove) {
                menuItem = menu.add(Msg.msg("AE.forceRemove"));
                menuItem.setIcon(PlaceholderIcon.INSTANCE_16);
                menuItem.addActionListener(this);
                menuItem.setActionCommand("forceRemove");
            }
        }

        JMenuItem editMenuItem = null;
        int offset = 0;
        if(addEdit) {
            editMenuItem = (JMenuItem) menu.getComponent(0);
            offset = 2;
        }
        JMenuItem cutMenuItem = (JMenuItem) menu.getComponent(offset);
        JMenuItem copyMenuItem = (JMenuItem) menu.getComponent(offset+1);
        JMenuItem pasteMenuItem = (JMenuItem) menu.getComponent(offset+2);
        JMenuItem removeMenuItem = (JMenuItem) menu.getComponent(offset+4);
        JMenuItem forceRemoveMenuItem = null;
        if(hasForceRemove) {
            forceRemoveMenuItem = (JMenuItem) menu.getComponent(offset+5);
        }
        
        // info is null when the name field names neither a row nor an attribute matched by a
        // wildcard. Copy depends only on the attribute having a value, so it stays available even
        // in read-only mode.
        boolean valid = info != null;
        boolean hasValue = valid && info.value != null;

        copyMenuItem.setEnabled(hasValue);

        // A read-only element or model disables every item except copy.
        if(!formIsEnabled()) {
            if(editMenuItem != null) {
                editMenuItem.setEnabled(false);
            }
            cutMenuItem.setEnabled(false);
            pasteMenuItem.setEnabled(false);
            removeMenuItem.setEnabled(false);
            if(hasForceRemove) {
                forceRemoveMenuItem.setEnabled(false);
            }
        } else {
            // Cut and remove need an existing value on an attribute that is not required. Edit
            // only needs a resolved name. Force-remove needs only a value and ignores the required
            // flag.
            boolean enabled = hasValue && !info.required;

            if(editMenuItem != null) {
                editMenuItem.setEnabled(valid);
            }
            cutMenuItem.setEnabled(enabled);
        
            // Paste needs a resolved name and non-empty clipboard text. The same test is repeated
            // in pasteAction.
            String text = null;
            if(valid) {
                text = XMLClipboard.getInstance().get();
                if(text == null || text.length() == 0 ||
                   // XML content cannot be pasted as an attribute value.
                   text.startsWith("<?xml ")) {
                    text = null;
                }
            }
            pasteMenuItem.setEnabled(text != null);
            
            removeMenuItem.setEnabled(enabled);
            if(hasForceRemove) {
                forceRemoveMenuItem.setEnabled(hasValue);
            }
        }

        return menu;
    }
    
    /**
     * Completion provider for attribute names. The model's info array holds the rows in [0,
     * rowCount) and wildcard entries in [rowCount, length).
     */
    public static final class NameChoices implements AutoCompletion.Choices
    {
        private AttributeTableModel attributeTableModel;
        
        public NameChoices(AttributeTableModel attributeTableModel)
        {
            this.attributeTableModel = attributeTableModel;
        }

        /**
         * An empty prefix returns the whole array with nothing preselected. Any other prefix
         * returns the rows whose label starts with it, plus all wildcard entries if the prefix is
         * a legal XML name. For example, with rows id, idref and lang plus one wildcard, the
         * prefix "id" gives id, idref and the wildcard, with the first one preselected.
         */
        @Override public void getChoices(String prefix,
                                         AutoCompletion.ChoiceList choiceList)
        {
            AttributeInfo[] attrs = attributeTableModel.getAttributeInfo();
            
            if(prefix.length() == 0) {
                // Initial call.

                choiceList.list = attrs;
                choiceList.first = -1;
                
                return;
            }

            int rowCount = attributeTableModel.getRowCount();
            
            // Max number of choices.
            AttributeInfo[] choices = new AttributeInfo[attrs.length];
            int count = 0;

            for(int i = 0; i < rowCount; ++i) {
                AttributeInfo info = attrs[i];
                if(info.label.startsWith(prefix)) {
                    choices[count++] = info;
                }
            }

            // Wildcards in fields[rowCount .. attrs.length-1].
            if(rowCount < attrs.length &&
               XMLText.isName(prefix)) {

                for(int i = rowCount; i < attrs.length; ++i) {
                    choices[count++] = attrs[i];
                }
            }

            if(count != choices.length) {
                AttributeInfo[] array = new AttributeInfo[count];

                System.arraycopy(choices, 0, array, 0, count);
                
                choices = array;
            }

            choiceList.list = choices;
            choiceList.first = (count > 0) ? 0 : -1;
        }

        /**
         * Returning true asks the completion to call getChoices again as the prefix changes.
         */
        @Override public boolean choiceListDependsOnPrefix()
        {
            return true;
        }
    }
    
    /**
     * When the value field gains focus and the name has changed since the value part was filled,
     * the name is resolved again quietly. A match refills the type, default and choices. Otherwise
     * those are cleared, but the typed value is kept: clearForm2 blanks the entry, so the text is
     * saved first and put back afterwards.
     */
    @Override public void focusGained(FocusEvent e)
    {
        if(!valueField.isEnabled()) {
            return;
        }
        
        // form2FilledFor is null after a clear, which also forces a refill. It is compared against
        // the trimmed name because validateForm trims too.
        if(form2FilledFor == null ||
           !form2FilledFor.equals(nameField.getText().trim())) {

            // The name was changed since the value part of the form was filled.
            
            AttributeInfo info = validateForm(false, false);
            if(info != null) {
                fillForm2(info);
            } else {
                String value = valueField.getText();
                clearForm2();
                valueAutoCompletion.setEntry(value);
            }
        }
    }

    @Override public void focusLost(FocusEvent e)
    {
    }
    
    /**
     * Dispatches on the action command set on the buttons, the text fields and the menu items.
     * Unrecognised commands are ignored.
     */
    @Override public void actionPerformed(ActionEvent e)
    {
        String command = e.getActionCommand();

        if(command.equals("set")) {
            setAction();
        } else if(command.equals("ok")) {
            okAction();
        } else if(command.equals("cancel")) {
            cancelAction();
        } else if(command.equals("browse")) {
            browseAction();
        } else if(command.equals("edit")) {
            editAction();
        } else if(command.equals("cut")) {
            cutAction();
        } else if(command.equals("copy")) {
            copyAction();
        } else if(command.equals("paste")) {
            pasteAction();
        } else if(command.equals("remove")) {
            removeAction(false);
        } else if(command.equals("forceRemove")) {
            removeAction(true);
        }
    }

    // ---------------------------------------------------------------------
    // TableModelListener
    // ---------------------------------------------------------------------
    
    @Override public void tableChanged(TableModelEvent e)
    {
        // For example, after a new element is set, the in-cell edit is cancelled, the selection
        // and both form parts are cleared, and the enabled state is recomputed.
        clearForm();
        enableForm();
    }
    
    // ---------------------------------------------------------------------
    // CellEditorListener
    // ---------------------------------------------------------------------

    @Override public void editingStopped(ChangeEvent e)
    {
        // The in-table edit is treated as a cancel when the cell editor left the "CANCELED_VALUE"
        // sentinel in the value. The == test matches only that same interned literal, not equal
        // text built elsewhere. Otherwise a CHANGED event carries the value from before the edit
        // and the new value. In-table events pass false as the last flag, while form actions pass
        // true.
        AttributeInfo info = attributeCellEditor.getEditedAttributeInfo();
        
        if(info.value == "CANCELED_VALUE") {
            editingCanceled(e);
        } else {
            String oldValue = attributeCellEditor.getInitialAttributeValue();
            Element element = attributeTableModel.getElementEditor().getEditedElement();
            fireAttributeEdited(new AttributeEditorEvent(this,
                                    AttributeEditorEvent.Type.CHANGED,
                                    element,
                                    info.name, oldValue, info.value,
                                    false));
        }
    }
    
    @Override public void editingCanceled(ChangeEvent e)
    {
        // A cancel event carries only the element; the name and both values are null.
        Element element = attributeTableModel.getElementEditor().getEditedElement();
        fireAttributeEdited(new AttributeEditorEvent(this,
                                AttributeEditorEvent.Type.CANCELED, element,
                                /*attrName*/null, /*oldValue*/null,
                                    /*newValue*/null, false));
    }
    
    // ---------------------------------------------------------------------
    // ListSelectionListener
    // ---------------------------------------------------------------------
    
    @Override public void valueChanged(ListSelectionEvent e)
    {
        // Intermediate adjusting events are skipped, so the form is filled once per selection
        // change.
        if(e.getValueIsAdjusting()) {
            return;
        }

        int row = table.getSelectedRow();
        int col = table.getSelectedColumn();

        if(row >= 0 && col >= 0) {
            // Cells in either column hold an AttributeInfo, as this cast requires. A null cell or
            // no selection clears the form instead.
            AttributeInfo info = (AttributeInfo)
                attributeTableModel.getValueAt(row, col);
            
            if(info != null) {
                fillForm(info);
                return;
            }
        }

        clearForm();
    }

    // ---------------------------------------------------------------------
    // MouseListener
    // ---------------------------------------------------------------------

    @Override public void mouseClicked(MouseEvent e)
    {
    }
    
    /**
     * Both press and release are checked because the popup trigger arrives on a different one of
     * the two depending on the platform.
     */
    @Override public void mousePressed(MouseEvent e)
    {
        showPopupMenu(e);
    }
    
    @Override public void mouseReleased(MouseEvent e)
    {
        showPopupMenu(e);
    }
    
    @Override public void mouseEntered(MouseEvent e)
    {
    }
    
    @Override public void mouseExited(MouseEvent e)
    {
    }

    /**
     * The clicked row is selected first. Through valueChanged this writes its name into the name
     * field, which is what the menu actions then resolve through validateForm.
     */
    private void showPopupMenu(MouseEvent e)
    {
        if(e.isPopupTrigger()) {
            Point pt = e.getPoint();
            int row = table.rowAtPoint(pt);
            if(row < 0) {
                return;
            }
            if(table.getSelectedRow() != row) {
                table.changeSelection(row, 0, false, false);
            }

            AttributeInfo info = (AttributeInfo)
                attributeTableModel.getValueAt(row, 0);
            
            JPopupMenu menu = getEditMenu(info, true);
            menu.show(table, pt.x, pt.y);
        }
    }
    
    // ---------------------------------------------------------------------
    // AttributeEditorListener
    // ---------------------------------------------------------------------
    
    public void addAttributeEditorListener(AttributeEditorListener listener)
    {
        listenerList.add(AttributeEditorListener.class, listener);
    }
    
    public void removeAttributeEditorListener(AttributeEditorListener listener)
    {
        listenerList.remove(AttributeEditorListener.class, listener);
    }
    
    /**
     * The listener list stores class and listener pairs. Walking it from the end in steps of two
     * notifies the most recently added listener first.
     */
    private void fireAttributeEdited(AttributeEditorEvent e)
    {
        Object[] listeners = listenerList.getListenerList();
        
        for(int i = listeners.length - 2; i >= 0; i -= 2){
            if(listeners[i] == AttributeEditorListener.class) {
                ((AttributeEditorListener) listeners[i+1]).attributeEdited(e);
            }
        }
    }
    
    // ---------------------------------------------------------------------
    // Misc
    // ---------------------------------------------------------------------
    
    public JButton getOKButton()
    {
        return okButton;
    }

    public JTextField getNameTextField()
    {
        return nameField;
    }
    
    public JTextField getValueTextField()
    {
        return valueField;
    }
    
    public void setDocument(Document document)
    {
        attributeTableModel.setDocument(document);
    }

    public Document getDocument()
    {
        return attributeTableModel.getDocument();
    }
    
    public void setElement(Element element)
    {
        attributeTableModel.setElement(element);
    }
    
    public void resetElement()
    {
        attributeTableModel.resetElement();
    }
    
    public Element getElement()
    {
        return attributeTableModel.getElement();
    }
    
    /**
     * Changing editability also re-enables or disables the form controls and the name completion.
     */
    public void setEditable(boolean editable)
    {
        attributeTableModel.setEditable(editable);
        enableForm();
    }
    
    public boolean isEditable()
    {
        return attributeTableModel.isEditable();
    }
    
    /**
     * Selects a row and returns true when it finds a target. The order is: the first required
     * attribute whose value is null, empty or "???"; otherwise the first attribute whose value is
     * "???"; otherwise, when auto is set, the required attribute if exactly one exists. For
     * example, with required a="x" and b unset, b is selected. With two required attributes both
     * set, auto finds none and false is returned.
     */
    public boolean autoSelectAttribute(boolean auto)
    {
        if(!formIsEnabled()) {
            return false;
        }
        
        int pos = -1;

        AttributeInfo[] fields = attributeTableModel.getAttributeInfo();
        int count = fields.length;

        for(int i = 0; i < count; ++i) {
            AttributeInfo info = fields[i];
            
            if(info.required && (info.value == null ||
                               info.value.length() == 0 ||
                               "???".equals(info.value))) {
                pos = i;
                break;
            }
        }

        if(pos < 0) {
            for(int i = 0; i < count; ++i) {
                if("???".equals(fields[i].value)) {
                    pos = i;
                    break;
                }
            }
        }

        if(pos < 0 && auto) {
            for(int i = 0; i < count; ++i) {
                if(fields[i].required) {
                    // A second required attribute makes the choice ambiguous, so the position is
                    // reset to -1 and the search stops.
                    if(pos >= 0) {
                        pos = -1;
                        break;
                    }
                    pos = i;
                }
            }
        }

        if(pos < 0) {
            return false;
        }

        // Selecting column 0 goes through valueChanged, which fills the form for that row.
        table.changeSelection(pos, 0, false, false);
        
        return true;
    }

    // ---------------------------------------------------------------------
    // private
    // ---------------------------------------------------------------------

    private boolean formIsEnabled()
    {
        // The form is usable only when the model is editable and its ElementEditor allows editing
        // the element.
        return attributeTableModel.isEditable() &&
                attributeTableModel.getElementEditor().canEditElement();
    }

    private void enableForm()
    {
        boolean b = formIsEnabled();

        cancelButton.setEnabled(b);
        okButton.setEnabled(b);
        nameField.setEnabled(b);
        // A null choices object turns name completion off while the form is disabled.
        nameAutoCompletion.setChoices(b ? nameChoices : null);
        valueField.setEnabled(b);
        editButton.setEnabled(b);
        browseButton.setEnabled(b);
    }

    private void clearForm()
    {
        // The in-cell edit is cancelled first, so it cannot commit after the form has moved on.
        attributeCellEditor.cancelCellEditing();

        table.clearSelection();
        // After the selection is cleared, the table scrolls back to its first row.
        ensureRowIsVisible(table, /*row*/0);

        nameAutoCompletion.setEntry("");

        clearForm2();
    }

    private static final void ensureRowIsVisible(JTable table, int row)
    {
        // A zero-width or zero-height cell rectangle is widened to 1, so there is always a
        // non-empty area to scroll to.
        Rectangle r = table.getCellRect(row, 0, true);
        if(r.width <= 0) {
            r.width = 1;
        }
        if(r.height <= 0) {
            r.height = 1;
        }

        table.scrollRectToVisible(r);
    }

    /**
     * Resets only the value part of the form. A null form2FilledFor makes the next focus on the
     * value field resolve the name again.
     */
    private void clearForm2()
    {
        form2FilledFor = null;
        
        valueAutoCompletion.setChoices(null);
        valueAutoCompletion.setAppendOnAccept(false);
        valueAutoCompletion.setEntry("");
        
        valueTypeField.setText("");
        defaultValueField.setText("");
    }

    private void fillForm(AttributeInfo info)
    {
        nameAutoCompletion.setEntry(info.label);
        fillForm2(info);
    }

    /**
     * Value choices are taken from the first source that applies: a SetAttribute choices factory
     * for this element and name, then the data type's enumerated values, then the document's IDs
     * for ID, IDREF and IDREFS types. Binary types get no choices and an empty entry. KEY_STROKES1
     * is chosen where whitespace is allowed, such as IDREFS or enumerations containing spaces, and
     * KEY_STROKES2 otherwise.
     */
    private void fillForm2(AttributeInfo info)
    {
        form2FilledFor = info.label;
        
        AttributeType attributeType = info.type;

        DataType dt = attributeType.getAttributeDataType();
        boolean isBinaryType = (dt instanceof Base64BinaryType) ||
                                (dt instanceof HexBinaryType);

        Element element = attributeTableModel.getElement();

        AutoCompletion.Choices choices = null;

        if(!isBinaryType) {
            // valueField choices

            SetAttribute.ChoicesFactory cf = SetAttribute.getChoicesFactory(
                            element, info.name);

            if(cf != null) {
                choices = cf.createChoices(element, info.name,
                            /*forAttribute*/true);
                if(choices != null) {
                    // Accepting a choice appends it unless the factory allows any value.
                    valueAutoCompletion.setAppendOnAccept(!cf.allowAnyValue());
                    valueAutoCompletion.setAppendKeyStrokes(cf.allowWhitespace() ?
                                AutoCompletion.KEY_STROKES1 : AutoCompletion.KEY_STROKES2);
                }
            }

            if(choices == null) {
                Data[] e = dt.getEnumeratedValues();
                if(e != null) {
                    EnumChoices ios = new EnumChoices(e, element);
                    choices = ios;
                    valueAutoCompletion.setAppendOnAccept(true);
                    valueAutoCompletion.setAppendKeyStrokes(ios.allowWhitespace ?
                                AutoCompletion.KEY_STROKES1 : AutoCompletion.KEY_STROKES2);
                } else if((dt instanceof IDREFType) ||
                          (dt instanceof IDType) ||
                          (dt instanceof IDREFSType)) {
                    choices = new IDChoicesFactory.IDChoices(element.getDocument(),
                                    null, true);
                    // ID choices never append on accept.
                    valueAutoCompletion.setAppendOnAccept(false);

                    valueAutoCompletion.setAppendKeyStrokes(
                            (dt instanceof IDREFSType) ? AutoCompletion.KEY_STROKES1 :
                            AutoCompletion.KEY_STROKES2);
                }
            }
        }
        
        valueAutoCompletion.setChoices(choices);
            
        // The current value is shown selected, so typing replaces it.
        if(info.value != null && !isBinaryType) {
            valueAutoCompletion.setEntry(info.value);
            valueField.selectAll();
        } else {
            // Note: no in-place help for binary data.
            valueAutoCompletion.setEntry("");
        }

        // ---

        String typeName = dt.getDataTypeLabel(element);
        if(typeName != null && typeName.length() != 0) {
            valueTypeField.setText(typeName);
            valueTypeField.setCaretPosition(0);
        } else {
            valueTypeField.setText("");
        }
        
        // The text is built as the required label, then either the fixed label with the quoted
        // fixed value or the quoted default value. For example, a required attribute with default
        // en gives the required label, a space and "en". A value over 1024 characters keeps its
        // first 1020 characters plus " ...".
        StringBuilder sb = new StringBuilder();

        if(info.required) {
            sb.append(requiredLabel);
        }

        Data fixedValue = attributeType.getAttributeFixedValue();
        
        if(fixedValue != null) {
            if(sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(fixedLabel);
        } else {
            fixedValue = attributeType.getAttributeDefaultValue();
        }

        if(fixedValue != null) {
            if(sb.length() > 0) {
                sb.append(' ');
            }
            sb.append('"');
            
            String fixedImage = fixedValue.formatData(element);
            if(fixedImage.length() > 1024) {
                sb.append(fixedImage.substring(0, 1020));
                // ASCII ...
                sb.append(" ...");
            } else {
                sb.append(fixedImage);
            }
            
            sb.append('"');
        }
        
        defaultValueField.setText(sb.toString());
        // Moving the caret to 0 keeps the start of the text visible in the narrow field.
        if(sb.length() != 0) {
            defaultValueField.setCaretPosition(0);
        }
    }

    /**
     * Both labels are looked up once, when the class is loaded.
     */
    private static final String requiredLabel = Msg.msg("AE.required");
    private static final String fixedLabel = Msg.msg("AE.fixed");

    /**
     * The label of the attribute the value part was last filled for, or null after clearForm2.
     */
    private String form2FilledFor;

    /**
     * Completion over an enumeration: each value is formatted against the element, and the strings
     * are sorted. allowWhitespace is true if any formatted value contains a space character; other
     * whitespace is not checked.
     */
    private static final class EnumChoices extends AutoCompletion.MinimalChoices
    {
        public final boolean allowWhitespace;
        
        public EnumChoices(Data[] choices, Element context)
        {
            super(null);

            boolean containsWhitespace = false;
            int count = choices.length;
            String[] ss = new String[count];

            for(int i = 0; i < count; ++i) {
                String s = choices[i].formatData(context);
                ss[i] = s;
                
                if(!containsWhitespace && s.indexOf(' ') >= 0) {
                    containsWhitespace = true;
                }
            }
            if(count > 1) {
                Arrays.sort(ss);
            }
            list = ss;
            allowWhitespace = containsWhitespace;
        }
    }

    /**
     * Resolves the name field to a copy of an AttributeInfo, so changes to the result never touch
     * the model's objects. An exact label match among the table rows wins. Otherwise the name is
     * parsed as a qualified name against the element and matched against the wildcard entries in
     * order. On failure it returns null, and if reportError is set it marks the field and shows
     * any message.
     */
    private AttributeInfo validateForm(boolean validateValue, boolean reportError)
    {
        String name = nameField.getText().trim();
        if(name.length() == 0) {
            if(reportError) {
                DialogUtil.badField(nameField);
            }
            return null;
        }

        AttributeInfo info = null;

        AttributeInfo[] attrs = attributeTableModel.getAttributeInfo();
        int rowCount = attributeTableModel.getRowCount();
            
        for(int i = 0; i < rowCount; ++i) {
            AttributeInfo tmp = attrs[i];
            if(tmp.label.equals(name)) {
                info = tmp.copy();
                break;
            }
        }

        String nameErr = null;

        if(info == null) {
            Name attrName = null;
            // The name is parsed once, at the first wildcard entry. When there are no wildcard
            // entries, attrName stays null and no message is produced, so only the field is
            // marked.
            for(int i = rowCount; i < attrs.length; ++i) {
                AttributeInfo tmp = attrs[i];

                if(attrName == null) {
                    attrName = Name.parse(name, /*isAttrName*/true,
                                    attributeTableModel.getElement());
                    if(attrName == null) {
                        nameErr = Msg.msg("AE.malformedQName", name);
                        break;
                    }
                }
                
                // The first wildcard whose name class contains the parsed name supplies the info.
                // Its type is then looked up for that exact name.
                if(tmp.field.getFieldNameClass().containsName(attrName)) {
                    info = tmp.copy();
                    info.name = attrName;
                    // The type of the attribute matched by the wildcard.
                    info.type = attributeTableModel.getElementEditor().
                                getAttributeType(info.field, info.name);
                    break;
                }
            }

            // The name parsed but no wildcard accepted it.
            if(attrName != null && info == null) {
                nameErr = Msg.msg("AE.notMatchedByAWildcard", name);
            }
        }

        if(info == null) {
            if(reportError) {
                DialogUtil.badField(nameField);
                if(nameErr != null) {
                    Alert.showError(this, nameErr);
                }
            }
            return null;
        }

        // The typed value has its whitespace normalized by the data type, then the ElementEditor
        // checks it. Binary types cannot be typed: an empty field passes and becomes "", and any
        // text is rejected.
        if(validateValue) {
            DataType dt = info.type.getAttributeDataType();
            String value = dt.normalizeWhiteSpace(valueField.getText());
            String err = null;

            boolean isBinaryType = (dt instanceof Base64BinaryType) ||
                                    (dt instanceof HexBinaryType);

            if(!isBinaryType) {
                err = attributeTableModel.getElementEditor().checkAttributeValue(
                        info.type, value);
            } else if(value.length() != 0) {
                err = Msg.msg("AE.cannotTypeBinaryValue");
            }

            if(err != null) {
                if(reportError) {
                    DialogUtil.badField(valueField);
                    Alert.showError(this, err);
                }
                return null;
            }

            // info.value is replaced by the normalized text only when validateValue is set;
            // otherwise it keeps the row's stored value.
            info.value = value;
        }

        return info;
    }

    private void setAction()
    {
        valueField.requestFocus();
    }

    private void cancelAction()
    {
        clearForm();

        // The cancel is announced with true as the last flag, as for the other form actions,
        // unlike the in-table cancel.
        Element element = attributeTableModel.getElementEditor().getEditedElement();
        
        fireAttributeEdited(new AttributeEditorEvent(this,
                                AttributeEditorEvent.Type.CANCELED,
                                element, /*attrName*/null, /*oldValue*/null,
                                /*newValue*/null, true));
    }
    
    private void okAction()
    {
        AttributeInfo info = validateForm(true, true);
        if(info == null) {
            return;
        }

        doOKAction(info);
    }

    /**
     * The new value is compared with the element's current one. Both null, or equal strings, count
     * as no change and are handled as a cancel, so no CHANGED event is fired. Otherwise
     * putAttribute runs before the event is fired.
     */
    private void doOKAction(AttributeInfo info)
    {
        ElementEditor ee = attributeTableModel.getElementEditor();
        
        Name attrName = info.name;
        String oldValue = ee.getAttribute(attrName);
        
        if(!((info.value == null && oldValue == null) ||
             (info.value != null && info.value.equals(oldValue)))) {

            ee.putAttribute(attrName, info.value);
            fireAttributeEdited(new AttributeEditorEvent(this,
                                        AttributeEditorEvent.Type.CHANGED,
                                        ee.getEditedElement(),
                                        attrName, oldValue, info.value,
                                        true));
        } else {
            cancelAction();
        }
    }
    
    /**
     * Binary attributes are ignored. The dialog starts from the current value, resolved against
     * the element's base URL, only for anyURI or for plain string types that have no enumeration
     * and are not normalizedString types. A malformed value is skipped. Otherwise it starts from
     * the URL remembered for this document's source URL.
     */
    private void browseAction()
    {
        AttributeInfo info = validateForm(false, true);
        if(info == null) {
            return;
        }
        
        DataType dt = info.type.getAttributeDataType();
        boolean isBinaryType = (dt instanceof Base64BinaryType) ||
                                (dt instanceof HexBinaryType);
        if(isBinaryType) {
            return;
        }
        
        URL baseURL = null;
        URL[] initialValue = new URL[1];
        
        Element element = getElement();
        if(element != null) {
            baseURL = element.getBaseURL();
        }
        
        if(info.value != null && info.value.length() > 0 &&
           !"???".equals(info.value)) {

            if((dt instanceof AnyURIType) ||
               ((dt instanceof StringType) &&
                dt.getEnumeratedValues() == null &&
                !(dt instanceof NormalizedStringType))) {

                try {
                    initialValue[0] = URLUtil.createURL(baseURL, info.value);
                } catch(MalformedURLException ex) {
                    // Ignore
                }
            }
        }

        URL sourceURL = (getDocument() == null) ? null : getDocument().getSourceURL();
        if(initialValue[0] == null && sourceURL != null) {
            initialValue[0] = Preferences.getPreferences().getURLEntry(
                                    "lastSelectedURLForDocument", sourceURL,
                                    /*defaultValue*/null);
        }
        
        String url = BrowseButton.selectFile(this,
                        browseButton.getAbsoluteMode(),
                        browseButton.getDirectoryMode(),
                        browseButton.getSaveMode(),
                        browseButton.getURLMode(),
                        baseURL,
                        initialValue);
        if(url == null) {
            return;
        }

        // Whatever the one-element array holds after selectFile is remembered under the document's
        // source URL, keeping up to 10 entries.
        if(sourceURL != null) {
            Preferences.getPreferences().putURLEntry("lastSelectedURLForDocument",
                    sourceURL, initialValue[0], /*count*/10);
        }
        
        // The chosen text goes into the value field, and okAction validates and commits it like
        // typed input.
        valueAutoCompletion.setEntry(url);
        
        okAction();
    }
    
    /**
     * When SetAttribute supports this element, name and type, its dialog starts from the current
     * value: the stored value for binary types, which the form never shows, or the typed text
     * otherwise. The declared default is used when that is empty. Otherwise fallbackSet is used. A
     * null result ends the action.
     */
    private void editAction()
    {
        AttributeInfo info = validateForm(false, true);
        if(info == null) {
            return;
        }

        DataType dt = info.type.getAttributeDataType();
        boolean isBinaryType = (dt instanceof Base64BinaryType) ||
                                (dt instanceof HexBinaryType);
        
        Element element = attributeTableModel.getElement();
        String value;
        
        if(SetAttribute.canSet(element, info.name, dt)) {
            if(isBinaryType) {
                // Note: no in-place help for binary data.
                value = info.value;
            } else {
                value = valueField.getText().trim();
            }

            if(value == null || value.length() == 0) {
                Data defaultValue = info.type.getAttributeDefaultValue();
                if(defaultValue != null) {
                    value = defaultValue.formatData(element);
                }
            }
            value = SetAttribute.set(element, info.name, value, dt, this);
        } else {
            value = valueField.getText().trim();
            if(value.length() == 0) {
                Data defaultValue = info.type.getAttributeDefaultValue();
                if(defaultValue != null) {
                    value = defaultValue.formatData(element);
                }
            }
            
            value = SetAttribute.fallbackSet(element, info.name, value, this);
        }
            
        if(value == null) {
            return;
        }

        // A binary result bypasses the value field, which validateForm would reject for binary
        // types. It is normalized, checked, and committed through doOKAction directly.
        if(isBinaryType) {
            value = dt.normalizeWhiteSpace(value);
            String err = attributeTableModel.getElementEditor().checkAttributeValue(
                        info.type, value);
            if(err != null) {
                Alert.showError(this, err);
            } else {
                info.value = value;
                doOKAction(info);
            }
        } else {
            // Non-binary results go through the value field and the full validation of okAction.
            valueAutoCompletion.setEntry(value);
            okAction();
        }
    }

    private void copyAction()
    {
        AttributeInfo info = validateForm(false, true);
        if(info == null) {
            return;
        }

        doCopyAction(info);
    }

    /**
     * Returns false for a missing or empty value, which cutAction uses to skip the removal.
     */
    private boolean doCopyAction(AttributeInfo info)
    {
        if(info.value != null && info.value.length() != 0) {
            copyToClipboard(info.value);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The default writes to the shared XMLClipboard, the same one that pasteAction and getEditMenu
     * read.
     */
    protected void copyToClipboard(String text)
    {
        // Override-able
        XMLClipboard.getInstance().set(text);
    }
    
    /**
     * The attribute is removed only after its value reached the clipboard, and the removal is not
     * forced, so required attributes are refused.
     */
    private void cutAction()
    {
        AttributeInfo info = validateForm(false, true);
        if(info == null) {
            return;
        }

        if(doCopyAction(info)) {
            doRemoveAction(info, /*force*/false);
        }
    }
    
    /**
     * Clipboard text is ignored when it is empty or starts with an XML declaration, as is any
     * paste onto a binary attribute. Otherwise the text is committed through the value field and
     * okAction.
     */
    private void pasteAction()
    {
        String text = XMLClipboard.getInstance().get();
        if((text != null && text.length() != 0) &&
           // XML content cannot be pasted as an attribute value.
           !text.startsWith("<?xml ")) {

            AttributeInfo info = validateForm(false, true);
            if(info == null) {
                return;
            }

            DataType dt = info.type.getAttributeDataType();
            boolean isBinaryType = (dt instanceof Base64BinaryType) ||
                                    (dt instanceof HexBinaryType);
            if(isBinaryType) {
                return;
            }
            
            valueAutoCompletion.setEntry(text);
            okAction();
        }
    }

    private void removeAction(boolean force)
    {
        AttributeInfo info = validateForm(false, true);
        if(info == null) {
            return;
        }

        doRemoveAction(info, force);
    }
    
    /**
     * Unless forced, an attribute the ElementEditor will not remove produces a beep and an error
     * naming it. A null old value means nothing was removed, which is handled as a cancel.
     * Otherwise a REMOVED or FORCED_REMOVAL event carries the old value.
     */
    private void doRemoveAction(AttributeInfo info, boolean force)
    {
        ElementEditor ee = attributeTableModel.getElementEditor();
        
        if(!force && !ee.canRemoveAttribute(info.name)) {
            String name = info.name.format(/*omitIllegalPrefix*/true,
                    attributeTableModel.getElement());
            getToolkit().beep();
            Alert.showError(this, Msg.msg("AE.mandatoryAttribute", name));
        } else {
            String oldValue = ee.removeAttribute(info.name);
            if(oldValue == null) {
                cancelAction();
            } else {
                fireAttributeEdited(new AttributeEditorEvent(this,
                                force ? AttributeEditorEvent.Type.FORCED_REMOVAL :
                                    AttributeEditorEvent.Type.REMOVED,
                                ee.getEditedElement(),
                                info.name, oldValue, /*newValue*/null,
                                true));
            }
        }
    }
}
