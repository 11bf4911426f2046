/*
 * Implements a Swing panel for viewing and editing the attributes of one element: a table backed
 * by AttributeTableModel lists the attributes, and a form below it (name field, value field,
 * edit/browse buttons, two read-only info fields) edits one attribute at a time. Selecting a row
 * or typing a name fills the form through fillForm/fillForm2. The OK, edit, browse, cut, paste and
 * remove actions all first resolve the name with validateForm, then write through the model's
 * ElementEditor. Each outcome is reported to AttributeEditorListeners as an AttributeEditorEvent.
 * Any change in the table model clears and re-enables the form, so the form never outlives the
 * element it was filled for.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.guiutil.BrowseButton;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.InfoBorder;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.guiutil.PlaceholderIcon;
import com.obdelio.guiutil.SplitButton;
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

import javax.swing.Icon;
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
 * Simple yet efficient editor for attributes.
 */
public class AttributeEditor extends JPanel
    implements TableModelListener, CellEditorListener, ListSelectionListener,
	       FocusListener, ActionListener, MouseListener
{
    /**
     * Shown with the table in both layouts; enabled only while formIsEnabled() is true, see
     * enableForm.
     */
    private JButton cancelButton;
    private JButton okButton;
    private JTextField nameField;
    private AutoCompletion nameAutoCompletion;
    /**
     * Supplies name completions from the table model; installed on nameAutoCompletion only while
     * the form is enabled.
     */
    private NameChoices nameChoices;
    private JTextField valueField;
    private AutoCompletion valueAutoCompletion;
    private JButton editButton;
    /**
     * Set each time a popup menu is first built, from whether the force-deletion system property
     * is defined; getEditMenu reads it to know whether the menu has a trailing forced-removal
     * item.
     */
    private boolean hasForceRemove;
    /**
     * Lazily built popup for the split edit button (no Edit item); editMenu2 is the table context
     * menu, which starts with Edit and a separator.
     */
    private JPopupMenu editMenu1;
    private JPopupMenu editMenu2;
    private BrowseButton browseButton;    
    private JTextField valueTypeField;
    private JTextField defaultValueField;
    private AttributeTableModel attributeTableModel;
    private AttributeCellEditor attributeCellEditor;
    private JTable table;
    private JScrollPane scrollPane;

    private EventListenerList listenerList;
    
    /**
     * Label of the attribute the value part of the form was last filled for, or null after
     * clearForm2; focusGained compares it with the name field to avoid refilling and wiping what
     * the user typed.
     */
    private String form2FilledFor;
    
    private final static String requiredLabel = Msg.msg("AE.required");
    private final static String fixedLabel = Msg.msg("AE.fixed");
    
    public AttributeEditor()
    {
	this(true);
    }
    
    /**
     * When standalone is true the table sits on top (rows 0 to 3: table, buttons, value, info);
     * otherwise the buttons, value and info rows come first and the table goes to grid row 3,
     * below them.
     */
    public AttributeEditor(boolean standalone)
    {
	this.listenerList = new EventListenerList();
	setLayout(new GridBagLayout());
	GridBagConstraints constraints = new GridBagConstraints();
	constraints.insets.top = 2;
	constraints.insets.left = 2;
	constraints.insets.right = 2;

	//--------------------------------------------------------------

	attributeTableModel = new AttributeTableModel();
	// The editor listens to its own model so that any model change resets the form through
	// tableChanged.
	attributeTableModel.addTableModelListener(this);

	attributeCellEditor = new AttributeCellEditor();

	table = new AttributeTable(attributeTableModel);
	table.setRowSelectionAllowed(true);
	table.setColumnSelectionAllowed(false);
	// Single row selection matches the form, which edits exactly one attribute at a time.
	table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	table.setShowGrid(true);
	DialogUtil.adjustRowHeight(table, 0);
	// Row selection drives the form: valueChanged fills it from the selected AttributeInfo.
	table.getSelectionModel().addListSelectionListener(this);
	table.addMouseListener(this);

	TableColumnModel columnModel = table.getColumnModel();

	TableColumn column = columnModel.getColumn(0);
	column.setHeaderValue(Msg.msg("AE.attributeHeader"));
	FontMetrics metrics = table.getFontMetrics(table.getFont());
	// Approximately 12 chars.
	int width = metrics.stringWidth("123456789012");
	column.setPreferredWidth(width);
	column.setResizable(true);
	AttributeCellRenderer cellRenderer =
	    new AttributeCellRenderer();
	column.setCellRenderer(cellRenderer);
	// Both columns share one cell editor, so editingStopped/editingCanceled handle in-place edits
	// from either column.
	column.setCellEditor(attributeCellEditor);
	attributeCellEditor.addCellEditorListener(this);
	
	column = columnModel.getColumn(1);
	column.setHeaderValue(Msg.msg("AE.valueHeader"));
	column.setPreferredWidth(width * 2);
	column.setResizable(true);
	column.setCellRenderer(cellRenderer);
	column.setCellEditor(attributeCellEditor);
	column.setHeaderRenderer(new AttributeValueHeaderRenderer(
	    table.getTableHeader().getDefaultRenderer()));

	scrollPane = new JScrollPane(table);
	// Preferred viewport: three name-column widths plus a small margin each, and 21 text lines
	// high.
	scrollPane.setPreferredSize(new Dimension(
	    3*(width + AWTUtil.px(5)), 21*metrics.getHeight()));
	
	constraints.gridx = 0;
	if (standalone) constraints.gridy = 0;
	else
	{
	    constraints.gridy = 3;
	    constraints.insets.bottom = 2;
	}
	constraints.gridwidth = 2;
	constraints.fill = GridBagConstraints.BOTH;
	constraints.weightx = 3;
	constraints.weighty = 1;
	// Table spans both grid columns and takes all extra vertical space (weighty 1).
	add(scrollPane, DialogUtil.px(constraints));

	//--------------------------------------------------------------

	JPanel buttonPanel = new JPanel(new GridBagLayout());
	// In standalone mode the button row goes just below the table; otherwise it is forced back to
	// the first grid row.
	if (standalone) constraints.gridy++;
	else
	{
	    constraints.gridy = 0;
	    constraints.insets.bottom = 0;
	}
	constraints.fill = GridBagConstraints.HORIZONTAL;
	constraints.weighty = 0;
	add(buttonPanel, DialogUtil.px(constraints));

	//--------------------------------------------------------------

	JPanel valuePanel = new JPanel(new GridBagLayout());
	// Value row comes right after the button row in both layouts.
	constraints.gridy++;
	add(valuePanel, DialogUtil.px(constraints));
	
	//--------------------------------------------------------------

	Color bg = getBackground();
	Color fg = MultiLineJLabel.getLabelForeground();
	Font font = MultiLineJLabel.getLabelFont();
	// Info fields use the label font one point smaller, in the label foreground colour and the
	// panel background.
	font = new Font(font.getFamily(), font.getStyle(), font.getSize()-1);

	valueTypeField = new InformationField(font, fg, bg);

	constraints.gridy++;
	constraints.gridwidth = 1;
	// The two info fields share one grid row, type on the left (weight 1), default/fixed value on
	// the right (weight 2).
	constraints.weightx = 1;
	constraints.insets.right = 0;
	if (standalone) constraints.insets.bottom = 2;
	add(valueTypeField, DialogUtil.px(constraints));

	defaultValueField = new InformationField(font, fg, bg);
	
	constraints.gridx++;
	constraints.weightx = 2;
	constraints.insets.right = 2;
	add(defaultValueField, DialogUtil.px(constraints));

	GridBagConstraints constraints2 = new GridBagConstraints();

	//--------------------------------------------------------------

	IconResource icon =
	    new IconResource(AttributeEditor.class, "cancel.png");
	cancelButton = new JButton(icon);
	cancelButton.setDisabledIcon(icon); // not automatic
	DialogUtil.setIconic(cancelButton);

	// Tool tip ends with the Escape key name in brackets; the okButton tip below does the same
	// with Enter.
	StringBuilder tip = new StringBuilder(Msg.msg("AE.cancelToolTip"));
	tip.append(" [");
	tip.append(KeyEvent.getKeyText(KeyEvent.VK_ESCAPE));
	tip.append(']');
	cancelButton.setToolTipText(tip.toString());
	cancelButton.setActionCommand("cancel");
	cancelButton.addActionListener(this);
	constraints2.gridx = 0;
	constraints2.gridy = 0;
	buttonPanel.add(cancelButton, DialogUtil.px(constraints2));

	//--------------------------------------------------------------

	icon = new IconResource(AttributeEditor.class, "ok.png");
	okButton = new JButton(icon);
	okButton.setDisabledIcon(icon); // not automatic
	DialogUtil.setIconic(okButton);

	tip = new StringBuilder(Msg.msg("AE.okToolTip"));
	tip.append(" [");
	tip.append(KeyEvent.getKeyText(KeyEvent.VK_ENTER));
	tip.append(']');
	okButton.setToolTipText(tip.toString());
	okButton.setActionCommand("ok");
	okButton.addActionListener(this);
	constraints2.gridx++;
	constraints2.insets.left = 2;
	buttonPanel.add(okButton, DialogUtil.px(constraints2));

	//--------------------------------------------------------------

	nameField = new JTextField();
	// Enter in the name field only moves focus to the value field (setAction); focusGained then
	// fills the value part for the typed name.
	nameField.setActionCommand("set");
	nameField.addActionListener(this);
	constraints2.gridx++;
	constraints2.fill = GridBagConstraints.HORIZONTAL;
	constraints2.weightx = 1;
	buttonPanel.add(nameField, DialogUtil.px(constraints2));
	
	nameAutoCompletion = new AutoCompletion(nameField);
	
	nameAutoCompletion.setVisibleSuggestionCount(10);
	nameAutoCompletion.setAppendOnAccept(true);
	// The name field gets KEY_STROKES2, the set fillForm2 pairs with Name/NMTOKEN values.
	nameAutoCompletion.setAppendKeyStrokes(AutoCompletion.KEY_STROKES2);

	nameChoices = new NameChoices(attributeTableModel);
	
	//--------------------------------------------------------------

        GridBagConstraints constraints3 = new GridBagConstraints();

	valueField = new AutoCompletion.ProgressTextField();
	valueField.addFocusListener(this);
	// Enter in the value field commits the edit exactly like the OK button.
	valueField.setActionCommand("ok");
	valueField.addActionListener(this); // ENTER
	constraints3.gridx = 0;
	constraints3.gridy = 0;
	constraints3.fill = GridBagConstraints.HORIZONTAL;
	constraints3.weightx = 1;
	valuePanel.add(valueField, DialogUtil.px(constraints3));
	valueAutoCompletion = new AutoCompletion(valueField);

	valueAutoCompletion.setVisibleSuggestionCount(10);
	
	//--------------------------------------------------------------

	editButton = new SplitButton(new IconResource(AttributeEditor.class,
						      "edit.png")) {
		@Override
		protected void showDropDownMenu() {
		    AttributeInfo info = validateForm(false, false);
		    dropDownMenu = getEditMenu(info, false);
		    super.showDropDownMenu();
		}		
	    };
	DialogUtil.setIconic(editButton);
	editButton.setToolTipText(Msg.msg("AE.edit"));
	editButton.setActionCommand("edit");
	editButton.addActionListener(this);
	constraints3.gridx++;
	constraints3.fill = GridBagConstraints.VERTICAL;
	constraints3.weightx = 0;
	constraints3.insets.left = 2;
	valuePanel.add(editButton, DialogUtil.px(constraints3));

	//--------------------------------------------------------------

	browseButton = new BrowseButton();
	browseButton.setActionCommand("browse");
	browseButton.addActionListener(this);
	constraints3.gridx++;
	valuePanel.add(browseButton, DialogUtil.px(constraints3));
	
	//--------------------------------------------------------------

	enableForm();
    }

    /**
     * Read-only, bordered text field showing type and default-value text; its tool tip shows text
     * too long to read in the field.
     */
    private static class InformationField extends JTextField
    {
	public InformationField(Font font, Color fg, Color bg)
	{
	    setForeground(fg);
	    setFont(font);
	    setToolTipText("");
	    InfoBorder.configureField(this);
	}

	/**
	 * Short texts (10 chars or fewer) get no tip and up to 40 chars the raw text; longer text is
	 * shortened to 256 chars, wrapped at 40 columns and HTML-escaped, e.g. a 100-char value
	 * becomes about three lines joined by <br>.
	 */
	@Override
	public String getToolTipText(MouseEvent unused)
	{
	    String text = getText();
	    int length = text.length();
	    
	    if (length <= 10) return null;
	    if (length <= 40) return text;

	    text = AttributeTable.shortenToolTip(text, 256);

	    StringBuilder buffer = new StringBuilder();

	    buffer.append("<html>");
	    String[] lines = StringUtil.wordWrap(text, 40);
	    for (int i = 0; i < lines.length; i++) {
		if (i > 0) buffer.append("<br>\n");
		XMLText.escapeXML(lines[i], buffer);
	    }
	    text = buffer.toString();

	    return text;
	}
    }

    /**
     * Returns the cached popup for the given flavour, building it on first use, then enables items
     * from info (null when the form's name does not resolve). Item indices are fixed by build
     * order: without Edit, cut 0, copy 1, paste 2, separator 3, remove 4, forced removal 5; from
     * the table everything shifts by 2.
     */
    private JPopupMenu getEditMenu(AttributeInfo info, boolean fromTable)
    {
	JPopupMenu menu = (fromTable ? editMenu2 : editMenu1);
	
	if (menu == null) {
	    menu = new JPopupMenu();
	    if (fromTable) {
		editMenu2 = menu;
	    } else {
		editMenu1 = menu;
	    }
	    
	    if (fromTable) {
		//-- Edit --
		JMenuItem item = menu.add(Msg.msg("AE.edit"));
		IconResource icon = new IconResource(AttributeEditor.class,
						     "edit.png");
		item.setIcon(icon);
		item.setDisabledIcon(icon);
		item.addActionListener(this);
		item.setActionCommand("edit");
		
		menu.addSeparator();
	    }

	    //-- Cut --
		
	    JMenuItem item = menu.add(Msg.msg("AE.cut"));
	    IconResource icon = new IconResource(AttributeEditor.class,
						 "cut.png");
	    item.setIcon(icon);
	    item.setDisabledIcon(icon);
	    item.addActionListener(this);
	    item.setActionCommand("cut");

	    //-- Copy --
	    
	    item = menu.add(Msg.msg("AE.copy"));
	    icon = new IconResource(AttributeEditor.class, "copy.png");
	    item.setIcon(icon);
	    item.setDisabledIcon(icon);
	    item.addActionListener(this);
	    item.setActionCommand("copy");

	    //-- Paste --
	    
	     item = menu.add(Msg.msg("AE.paste"));
	    icon = new IconResource(AttributeEditor.class, "paste.png");
	    item.setIcon(icon);
	    item.setDisabledIcon(icon);
	    item.addActionListener(this);
	    item.setActionCommand("paste");

	    menu.addSeparator();
	    
	    //-- Remove --
	    
	    item = menu.add(Msg.msg("AE.remove"));
	    icon = new IconResource(AttributeEditor.class, "delete.png");
	    item.setIcon(icon);
	    item.setDisabledIcon(icon);
	    item.addActionListener(this);
	    item.setActionCommand("remove");

	    //-- Forced removal --
		
	    hasForceRemove =
		(System.getProperty("XXE.Feature.ForceDeletion") != null);
	    if (hasForceRemove) {
		item = menu.add(Msg.msg("AE.forceRemove"));
		Icon placeholderIcon =
		    PlaceholderIcon.getSmallInstance();
		item.setIcon(placeholderIcon);
		item.setDisabledIcon(placeholderIcon);
		item.addActionListener(this);
		item.setActionCommand("forceRemove");
	    }
	}

	JMenuItem cutItem = null, copyItem = null, pasteItem = null;
	JMenuItem removeItem = null, forceRemoveItem = null;

	int base = 0;
	JMenuItem editItem = null;

	if (fromTable) {
	    editItem = (JMenuItem)menu.getComponent(0);
	    base = 2;
	}
	
	cutItem = (JMenuItem)menu.getComponent(base + 0);
	copyItem = (JMenuItem)menu.getComponent(base + 1);
	pasteItem = (JMenuItem)menu.getComponent(base + 2);
	
	removeItem = (JMenuItem)menu.getComponent(base + 4);
	if (hasForceRemove) {
	    forceRemoveItem = (JMenuItem)menu.getComponent(base + 5);
	}

	boolean hasInfo = (info != null);
	boolean hasValue = hasInfo && (info.value != null);

	// Copy needs only a current value, so it stays available even when the form is disabled.
	copyItem.setEnabled(hasValue);

	if (!formIsEnabled()) {
	    if (editItem != null) editItem.setEnabled(false);
	    cutItem.setEnabled(false);
	    pasteItem.setEnabled(false);
	    
	    removeItem.setEnabled(false);
	    if (hasForceRemove) forceRemoveItem.setEnabled(false);
	} else {
	    // Cut and remove need a value that is present and not required.
	    boolean canRemove = hasValue && !info.required;

	    if (editItem != null) editItem.setEnabled(hasInfo);
	    cutItem.setEnabled(canRemove);

	    // Paste is offered only when the clipboard holds non-empty text that does not begin with
	    // an XML declaration, the same tests pasteAction applies.
	    String s = null;
	    if (hasInfo) {
		s = XMLClipboard.getInstance().get();

		if (s == null) {
		    // OK.
		} else if (s.length() == 0) {
		    s = null;
		} else if (s.startsWith("<?xml ")) {
		    // This could be an arbitrary element fragment, for
		    // instance an XHTML <span> or a DocBook <para>.
		    s = null;
		}
	    }
	    
	    pasteItem.setEnabled(s != null);
	    
	    removeItem.setEnabled(canRemove);
	    if (hasForceRemove) forceRemoveItem.setEnabled(hasValue);
	}
	
	return menu;
    }

    /**
     * Used as AutoCompletion.Choices for the name text field.
     */
    public final static class NameChoices implements AutoCompletion.Choices
    {
	private AttributeTableModel attributeTableModel;
	
	public NameChoices(AttributeTableModel attributeTableModel)
	{
	    this.attributeTableModel = attributeTableModel;
	}

	public void getChoices(String prefix, AutoCompletion.ChoiceList list)
	{
	    // The first getNamedInfoCount() entries are named attributes; the rest, if any, are
	    // wildcard entries.
	    AttributeInfo[] all = attributeTableModel.getAllInfo();

	    // An empty prefix lists every entry with first = -1, so nothing is preselected.
	    if (prefix.length() == 0) {
		list.list = all;
		list.first = -1;
		return;
	    }

	    int count = attributeTableModel.getNamedInfoCount();
	    AttributeInfo[] ai = new AttributeInfo[all.length];

	    int n = 0;
	    for (int i = 0; i < count; i++) {
		AttributeInfo info = all[i];
		if (info.label.startsWith(prefix)) ai[n++] = info;
	    }
	    
	    // Wildcard entries are added whole whenever the prefix could itself be an attribute name,
	    // e.g. labels id, idref, lang plus one wildcard and prefix "id" give id, idref, wildcard
	    // (n = 3).
	    if (count < all.length && XMLText.isName(prefix)) {
		for (int i = count; i < all.length; i++) {
		    ai[n++] = all[i];
		}    
	    }

	    // Trims the array to the n matches found; first is 0 when at least one matched, else -1.
	    if (n != ai.length) {
		AttributeInfo[] tmp = new AttributeInfo[n];
		System.arraycopy(ai, 0, tmp, 0, n);
		ai = tmp;
	    }

	    list.list = ai;
	    list.first = (n > 0 ? 0 : -1);
	}
	
	public boolean choiceListDependsOnPrefix() {
	    return true;
	}	
    }

    //

    public void focusGained(FocusEvent e)
    {
	// Does nothing while the form is disabled.
	if (!valueField.isEnabled()) return;
	
	// Refills only when the trimmed name differs from the one last filled, so returning focus does
	// not erase a value being typed.
	if (form2FilledFor == null ||
	    !form2FilledFor.equals(nameField.getText().trim())) {
	    AttributeInfo info = validateForm(false, false); // do not show
	    if (info != null) {
		fillForm2(info);
	    } else {
		// Keep whatever the user might have typed.
		String text = valueField.getText();
		
		clearForm2();
		valueAutoCompletion.setEntry(text);
	    }
	}
    }

    public void focusLost(FocusEvent e)
    {
    }
    
    /**
     * Dispatches button, menu item and text field commands by action command string; unknown
     * commands are ignored.
     */
    public void actionPerformed(ActionEvent e)
    {
	String command = e.getActionCommand();
	
	if (command.equals("set")) {
	    setAction();
	} else if (command.equals("ok")) {
	    okAction();
	} else if (command.equals("cancel")) {
	    cancelAction();
	} else if (command.equals("browse")) {
	    browseAction();
	} else if (command.equals("edit")) {
	    editAction();
	} else if (command.equals("cut")) {
	    cutAction();
	} else if (command.equals("copy")) {
	    copyAction();
	} else if (command.equals("paste")) {
	    pasteAction();
	} else if (command.equals("remove")) {
	    removeAction(false);
	} else if (command.equals("forceRemove")) {
	    removeAction(true);
	}
    }
	
    /**
     * Any model change (new element, document, attribute change) cancels editing, clears the form
     * and recomputes enablement.
     */
    public void tableChanged(TableModelEvent e)
    {
	clearForm();
	enableForm();
    }

    /**
     * An in-place table edit ended; a value identical to the CANCELED_VALUE literal is reported as
     * a cancellation, otherwise a CHANGED event with the initial and new values is fired, with the
     * last flag false as for cell edits.
     */
    public void editingStopped(ChangeEvent e)
    {
	AttributeInfo info = attributeCellEditor.getEditedAttributeInfo();
	if (info.value == "CANCELED_VALUE") {
	    editingCanceled(e);
	} else {
	    String oldValue = attributeCellEditor.getInitialAttributeValue();
	    final Element element =
		attributeTableModel.getElementEditor().getEditedElement();
	    fireAttributeEdited(new AttributeEditorEvent(
		this, AttributeEditorEvent.Type.CHANGED, element, info.name,
		oldValue, info.value, false));
	}
    }

    public void editingCanceled(ChangeEvent e)
    {
	final Element element =
	    attributeTableModel.getElementEditor().getEditedElement();
	fireAttributeEdited(new AttributeEditorEvent(
	    this, AttributeEditorEvent.Type.CANCELED,
	    element, null, null, null, false));
    }

    public void valueChanged(ListSelectionEvent e)
    {
	// Waits for the final selection event so the form is filled once per selection change.
	if (e.getValueIsAdjusting()) return;

	int row = table.getSelectedRow();
	int col = table.getSelectedColumn();
	
	AttributeInfo info;
	// Fills the form only when a cell is selected and the model returns an AttributeInfo for it;
	// otherwise clears it.
	if (row >= 0 && col >= 0 &&
	    (info = (AttributeInfo)attributeTableModel.getValueAt(row, col)) !=
	    null) {
	    fillForm(info);
	} else {
	    clearForm();
	}
    }

    /**
     * Completion choices built from a data type's enumerated values, formatted against the element
     * and sorted.
     */
    private static final class EnumChoices extends AutoCompletion.MinimalChoices
    {
	public final boolean allowWhitespace;

	/**
	 * Creates a list of choices from an enumeration value.
	 *
	 * @param values
	 * the enumeration values list.
	 *
	 * @param element
	 * a context element used while formatting data to be enumerated.
	 */
	public EnumChoices(Data[] values, Element element) 
	{
	    super((String[])null);
	    
	    boolean allowWhitespace = false;
	    int n = values.length;
	    String[] items = new String[n];
	    for (int i = 0; i < n; i++) {
		String item = values[i].formatData(element);
		items[i] = item;
		// Records whether any value contains a space; fillForm2 then uses KEY_STROKES1 so a space
		// does not end completion.
		if (!allowWhitespace && item.indexOf(' ') >= 0) {
		    allowWhitespace = true;
		}
	    }
	    
	    if (n > 1) Arrays.sort(items);
	    list = items;
	    
	    this.allowWhitespace = allowWhitespace;
	}
    }
    
    /**
     * Popup checks run on both press and release because isPopupTrigger() is true on different
     * events depending on the platform.
     */
    public void mousePressed(MouseEvent e)
    {
	showPopupMenu(e);
    }

    public void mouseReleased(MouseEvent e)
    {
	showPopupMenu(e);
    }

    public void mouseClicked(MouseEvent e)
    {
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
    }    
    
    private void showPopupMenu(MouseEvent e)
    {
	if (e.isPopupTrigger()) {
	    Point p = e.getPoint();
	    int row = table.rowAtPoint(p);
	    // Clicks below the last row are ignored.
	    if (row < 0) return;

	    // Selects the row under the pointer first, so the form and menu act on the attribute that
	    // was clicked.
	    if (table.getSelectedRow() != row) {
		table.changeSelection(row, 0, false, false);
	    }
	    
	    AttributeInfo info = (AttributeInfo)
		attributeTableModel.getValueAt(row, 0);
	    JPopupMenu menu = getEditMenu(info, true);
	    menu.show(table, p.x, p.y);
	}
    }
    
    //-----------------------------------------------------------------------
    
    public void addAttributeEditorListener(AttributeEditorListener listener)
    {
	listenerList.add(AttributeEditorListener.class, listener);
    }

    public void removeAttributeEditorListener(AttributeEditorListener listener) 
    {
        listenerList.remove(AttributeEditorListener.class, listener);
    }
    
    /**
     * Walks the listener list from the end in (class, listener) pairs, so the listener added last
     * is notified first.
     */
    private void fireAttributeEdited(AttributeEditorEvent e)
    {
	Object[] listeners = listenerList.getListenerList();

	for (int i = listeners.length-2; i >= 0; i-=2) {
            if (listeners[i] == AttributeEditorListener.class) {
		((AttributeEditorListener)listeners[i+1]).attributeEdited(e);
            }
        }	
    }

    //-----------------------------------------------------------------------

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
    
    //-----------------------------------------------------------------------

    public void setDocument(Document doc)
    {
	attributeTableModel.setDocument(doc);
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
     * Selects a row to start editing with and returns true, or returns false when the form is
     * disabled or nothing qualifies. Order: first required attribute whose value is missing, empty
     * or "???"; else first attribute valued "???"; else, when pickSingleRequired, the required
     * attribute if exactly one exists.
     */
    public boolean autoSelectAttribute(boolean pickSingleRequired)
    {
	if (!formIsEnabled()) return false;

	int selIndex = -1;
	
	// 1. Pick up first missing mandatory attribute.

	AttributeInfo[] rowInfo = attributeTableModel.getRowInfo();
	int rowCount = rowInfo.length;

	for (int i = 0; i < rowCount; i++) {
	    AttributeInfo info = rowInfo[i];
	    if (info.required &&
		(info.value == null || info.value.length() == 0 ||
		 "???".equals(info.value))) {
		selIndex = i;
		break;
	    }
	}
	
	if (selIndex < 0) {
	    // 2. Pick up first attribute whose value is "???".

	    for (int i = 0; i < rowCount; i++) {
		if ("???".equals(rowInfo[i].value)) {
		    selIndex = i;
		    break;
		}
	    }
	}	    

	// With two required attributes this pass finds the second, resets selIndex to -1 and stops, so
	// nothing is chosen.
	if (selIndex < 0 && pickSingleRequired) {
	    // 3. Pick up the only mandatory attribute.

	    for (int i = 0; i < rowCount; i++) {
		if (rowInfo[i].required) {
		    if (selIndex >= 0) {
			// At least two candidates: give up.
			selIndex = -1;
			break;
		    }
		    selIndex = i;
		}
	    }
	}

	if (selIndex < 0) return false;
	
	// Selecting the row triggers valueChanged, which fills the form.
	table.changeSelection(selIndex, 0, false, false);
	return true;
    }
    
    //-----------------------------------------------------------------------

    private boolean formIsEnabled()
    {
	return
	    attributeTableModel.isEditable() &&
	    attributeTableModel.getElementEditor().canEditElement();
    }
    
    private void enableForm()
    {
	boolean enabled = formIsEnabled();
	
	cancelButton.setEnabled(enabled);
	okButton.setEnabled(enabled);

	nameField.setEnabled(enabled);
	// Completion is detached while disabled so no suggestions pop up in a disabled field.
	nameAutoCompletion.setChoices(enabled ? nameChoices : null);
	    
	valueField.setEnabled(enabled);	
	editButton.setEnabled(enabled);
	browseButton.setEnabled(enabled);
    }

    /**
     * Cancels any in-place edit, clears the selection, scrolls to the top and empties both parts
     * of the form.
     */
    private void clearForm()
    {
	attributeCellEditor.cancelCellEditing(); // implies editingCanceled
	table.clearSelection();
	ensureRowIsVisible(table, 0);
	nameAutoCompletion.setEntry("");
	
	clearForm2();
    }

    private static final void ensureRowIsVisible(JTable table, int row)
    {
        Rectangle cellRect = table.getCellRect(row, 0, true);

        // A row index with no row gives an empty rectangle; forcing it to 1x1 keeps
        // scrollRectToVisible scrolling to the top of an empty table.
        if (cellRect.width <= 0)  cellRect.width = 1;
        if (cellRect.height <= 0) cellRect.height = 1;

        table.scrollRectToVisible(cellRect);
    }
    
    /**
     * Resets only the value part: choices, strict completion, value text and both info fields; the
     * name field is left alone.
     */
    private void clearForm2()
    {
	form2FilledFor = null;

	valueAutoCompletion.setChoices(null);
	valueAutoCompletion.setAppendOnAccept(false);
	valueAutoCompletion.setEntry("");

	valueTypeField.setText(""); // avoid "null"
	defaultValueField.setText("");
    }
    
    private void fillForm(AttributeInfo info)
    {
	nameAutoCompletion.setEntry(info.label);

	fillForm2(info);
    }
    
    /**
     * Fills the value part for info: picks completion choices, sets the current value and writes
     * the type and default/fixed texts. Choices come from the first source that yields any: a
     * SetAttribute choices factory, the type's enumerated values, then document IDs for ID, IDREF
     * and IDREFS types. Binary types get no choices and an empty value field.
     */
    private void fillForm2(AttributeInfo info)
    {
	form2FilledFor = info.label;
	
	AttributeType type = info.type;
	DataType dataType = type.getAttributeDataType();

	boolean binary = ((dataType instanceof Base64BinaryType) ||
			  (dataType instanceof HexBinaryType));  

	Element element = attributeTableModel.getElement();
	AutoCompletion.Choices choices = null;

	if (!binary) {
	    SetAttribute.ChoicesFactory factory =
		SetAttribute.getChoicesFactory(element, info.name);
	    if (factory != null) {
		choices = factory.createChoices(element, info.name, true);
		
		if (choices != null) {
		    // Completion is strict (append on accept) only when the factory does not accept
		    // arbitrary values.
		    valueAutoCompletion.setAppendOnAccept(
			!factory.allowAnyValue()); // strict
		    
		    valueAutoCompletion.setAppendKeyStrokes(
			factory.allowWhitespace() ?
			AutoCompletion.KEY_STROKES1 : // String
			AutoCompletion.KEY_STROKES2); // Name|NMTOKEN
		}
	    }

	    if (choices == null) {
		Data[] values = dataType.getEnumeratedValues();
		if (values != null) {
		    EnumChoices enumChoices = new EnumChoices(values, element);
		    choices = enumChoices;
		    
		    valueAutoCompletion.setAppendOnAccept(true); // strict
		    
		    valueAutoCompletion.setAppendKeyStrokes(
			enumChoices.allowWhitespace ?
			AutoCompletion.KEY_STROKES1 : // String
			AutoCompletion.KEY_STROKES2); // Name|NMTOKEN
		} else {
		    if ((dataType instanceof IDREFType) ||
			(dataType instanceof IDType) ||
			(dataType instanceof IDREFSType)) {
			choices = new IDChoicesFactory.IDChoices(
			    element.getDocument(), null, true);
			
			// ID completion is never strict, since a new ID or a reference to a not yet existing
			// one is allowed; IDREFS may hold several space-separated IDs, hence KEY_STROKES1.
			valueAutoCompletion.setAppendOnAccept(false);
			
			valueAutoCompletion.setAppendKeyStrokes(
			    (dataType instanceof IDREFSType) ?
			    AutoCompletion.KEY_STROKES1 : // String
			    AutoCompletion.KEY_STROKES2); // Name|NMTOKEN
		    }
		}    
	    }
	}
	
	valueAutoCompletion.setChoices(choices);
	
	// Binary values are not shown in the field; they are only changed through the edit action.
	if (info.value != null && !binary) {
	    valueAutoCompletion.setEntry(info.value);
	    // Selecting the whole value lets the user replace it by typing.
	    valueField.selectAll();
	} else {
	    valueAutoCompletion.setEntry("");
	}

	String s = dataType.getDataTypeLabel(element);
	if (s == null || s.length() == 0) {
	    valueTypeField.setText(""); // avoid "null"
	} else {
	    valueTypeField.setText(s);
	    valueTypeField.setCaretPosition(0);
	}

	StringBuilder buffer = new StringBuilder();

	// Info text is the required label, then either the fixed label and fixed value or just the
	// default value, the value in double quotes.
	if (info.required) buffer.append(requiredLabel);
	
	Data data = type.getAttributeFixedValue();
	if (data != null) {
	    if (buffer.length() > 0) buffer.append(' ');
	    buffer.append(fixedLabel);
	} else {
	    data = type.getAttributeDefaultValue();
	}

	if (data != null) {
	    if (buffer.length() > 0) buffer.append(' ');
	    buffer.append('"');
	    s = data.formatData(element);
	    // Can be very long.
	    if (s.length() > 1024) {
		buffer.append(s.substring(0, 1020));
		buffer.append(" ...");
	    } else {
		buffer.append(s);
	    }
	    buffer.append('"');
	}
	
	defaultValueField.setText(buffer.toString());
	if (buffer.length() != 0) {
	    defaultValueField.setCaretPosition(0);
	}
    }

    //-----------------------------------------------------------------------

    /**
     * Validates the attribute name field and, optionally, the value field.
     *
     * @param validateValueText
     * validate value field as well.
     * @param showErrors
     * show errors when something goes wrong.
     * @return
     * an AttributeInfo object if everything OK, <b>null</b> otherwise.
     * The returned object is a copy of an object present in the
     * AttributeTableModel.
     */
    private AttributeInfo validateForm(boolean validateValueText,
				       boolean showErrors)
    {
	// Named attributes are matched by exact label; otherwise the text is parsed once as a
	// qualified name against the element and offered to each wildcard entry in turn. A malformed
	// name and a well-formed name matched by no wildcard give different error messages; with no
	// wildcard entries neither message is set, and only the field is flagged.
	String text = nameField.getText().trim();
	if (text.length() == 0) {
	    if (showErrors) DialogUtil.badField(nameField);
	    return null;
	}
	
	//--------------------------------------------------------------

	// First check whether "text" matches one of the names of the named
	// AttributeInfo's.

	AttributeInfo matchingInfo = null;
	AttributeInfo[] all = attributeTableModel.getAllInfo();
	int namedInfoCount = attributeTableModel.getNamedInfoCount();
	String error = null;

	for (int i = 0; i < namedInfoCount; i++) {
	    AttributeInfo info = all[i];
	    if (info.label.equals(text)) {
		matchingInfo = info.copy();
		break;
	    }
	}
	
	if (matchingInfo == null) {
	    // Otherwise "text" must be a qname matched by one of the
	    // remaining (wildcard) AttributeInfo's.

	    Name qname = null;

	    for (int i = namedInfoCount; i < all.length; i++) {
		AttributeInfo info = all[i];
		
		if (qname == null) {
		    qname = Name.parse(
			text, true, attributeTableModel.getElement());

		    if (qname == null) {
			error = Msg.msg("AE.malformedQName", text);
			break;
		    }
		}
		
		if (info.field.getFieldNameClass().containsName(qname)) {
		    matchingInfo = info.copy();
		    // A wildcard match takes the parsed name and asks the ElementEditor for the attribute
		    // type of that name under the matching field.
		    matchingInfo.name = qname;
		    matchingInfo.type =
			attributeTableModel.getElementEditor().
			getAttributeType(matchingInfo.field, matchingInfo.name);
		    break;
		}
	    }

	    if (qname != null && matchingInfo == null) {
		error = Msg.msg("AE.notMatchedByAWildcard", text);
	    }
	}

	if (matchingInfo == null) {
	    if (showErrors) {
		DialogUtil.badField(nameField);

		if (error != null) {
		    Alert.showError(this, error);
		}
	    }
	    return null;
	}

	//--------------------------------------------------------------

	if (validateValueText) {
	    DataType dataType = matchingInfo.type.getAttributeDataType();
	    
	    // The value is whitespace-normalised per its data type before checking, and this
	    // normalised text becomes info.value.
	    text = dataType.normalizeWhiteSpace(valueField.getText());
	    error = null;
	    
	    // Binary values cannot be typed: only an empty field passes, and then the value becomes
	    // the empty string.
	    if ((dataType instanceof Base64BinaryType) ||
		(dataType instanceof HexBinaryType)) {

		if (text.length() != 0) {
		    error = Msg.msg("AE.cannotTypeBinaryValue");
		}
	    } else {
		error = attributeTableModel.getElementEditor().
		    checkAttributeValue(matchingInfo.type, text);
	    }
	    
	    if (error != null) {
		if (showErrors) {
		    DialogUtil.badField(valueField);
		    Alert.showError(this, error);
		}
		return null;
	    } else {
		matchingInfo.value = text;
	    }
	}
	
	return matchingInfo;
    }

    private void setAction()
    {
	valueField.requestFocus();
    }

    /**
     * Clears the form and reports a CANCELED event with the last flag true, as for form actions.
     */
    private void cancelAction()
    {
	clearForm();

	final Element element =
	    attributeTableModel.getElementEditor().getEditedElement();
	fireAttributeEdited(new AttributeEditorEvent(
	    this, AttributeEditorEvent.Type.CANCELED,
	    element, null, null, null, true));
    }

    /**
     * Validates name and value with error display and commits only when both are valid.
     */
    private void okAction()
    {
	AttributeInfo info = validateForm(true, true);
	if (info == null) return;
	
	doOKAction(info);
    }

    private void doOKAction(AttributeInfo info)
    {
	ElementEditor elementEditor =
	    attributeTableModel.getElementEditor();
	
	String oldValue = elementEditor.getAttribute(info.name);
	// An unchanged value (both null, or equal strings) is treated as a cancel, so no CHANGED event
	// is fired for a no-op, e.g. re-entering "en" over "en".
	if ((info.value == null && oldValue == null) ||
	    (info.value != null && info.value.equals(oldValue))) {
	    cancelAction();
	} else {
	    elementEditor.putAttribute(info.name, info.value);
	    fireAttributeEdited(new AttributeEditorEvent(
		this, AttributeEditorEvent.Type.CHANGED,
		elementEditor.getEditedElement(),
		info.name, oldValue, info.value, true));
	}
    }
    
    /**
     * Lets the user pick a file or URL for the named attribute and commits it through okAction.
     * The dialog starts from the current value, resolved against the element's base URL, when the
     * type is anyURI or a non-enumerated string type that is not normalizedString. Otherwise it
     * starts from the last URL remembered for this document.
     */
    private void browseAction()
    {
	AttributeInfo info = validateForm(false, true);
	if (info == null) return;
	
	DataType dataType = info.type.getAttributeDataType();
	boolean binary = ((dataType instanceof Base64BinaryType) ||
			  (dataType instanceof HexBinaryType));
	if (binary) return;
	
	//-----------------------

	URL base = null;
	URL[] resultFileURL = new URL[1];
	Element element = getElement();

	if (element != null) base = element.getBaseURL();
	    
	if (info.value != null && info.value.length() > 0 &&
	    !"???".equals(info.value)) {
	    if (dataType instanceof AnyURIType ||
		(dataType instanceof StringType &&
		 dataType.getEnumeratedValues() == null &&
		 !(dataType instanceof NormalizedStringType))) {
		try {
		    resultFileURL[0] = URLUtil.createURL(base, info.value);
		} catch (MalformedURLException e) {
		}		    
	    }
	}

	URL docURL = (getDocument() == null ?
		      null : getDocument().getSourceURL());

	if (resultFileURL[0] == null && docURL != null) {
	    // Last selected file URL for the current document.
	    resultFileURL[0] = Preferences.getPreferences().getURLEntry(
		"lastSelectedURLForDocument", docURL, null);
	}
	
	String result = BrowseButton.selectFile(
	    this,
	    browseButton.getAbsoluteMode(),
	    browseButton.getDirectoryMode(),
	    browseButton.getSaveMode(),
	    browseButton.getURLMode(),
	    base, // null allowed
	    resultFileURL);
	if (result != null) {
	    if (docURL != null) {
		// Cache last selected file URL for the current document.
		Preferences.getPreferences().putURLEntry(
		    "lastSelectedURLForDocument", docURL, resultFileURL[0], 10);
	    }
	    
	    valueAutoCompletion.setEntry(result);
	    // The selected text goes through okAction, so it is validated like typed input.
	    okAction();
	}
    }

    /**
     * Opens a specialised value editor through SetAttribute when one fits the element, name and
     * type, else a generic one; an empty or missing starting value falls back to the declared
     * default. A null result means the user cancelled.
     */
    private void editAction()
    {
	AttributeInfo info = validateForm(false, true);
	if (info == null) return;
	
	DataType dataType = info.type.getAttributeDataType();
	boolean binary = ((dataType instanceof Base64BinaryType) ||
			  (dataType instanceof HexBinaryType));
	
	//-----------------------
	
	Element element = attributeTableModel.getElement();
	String result = null;

	if (SetAttribute.canSet(element, info.name, dataType)) {
	    String s;
	    
	    // Binary values are never in the text field (fillForm2 leaves it empty), so the stored
	    // value is edited instead.
	    if (binary) {
		s = info.value;
	    } else {
		s = valueField.getText().trim();
	    }

	    if (s == null || s.length() == 0) {
		// Try the default value.

		Data data = info.type.getAttributeDefaultValue();
		if (data != null) s = data.formatData(element);
	    }
	    
	    result = SetAttribute.set(element, info.name, s, dataType, this);
	} else {
	    String s = valueField.getText().trim();

	    if (s.length() == 0) {
		// Try the default value.

		Data data = info.type.getAttributeDefaultValue();
		if (data != null) s = data.formatData(element);
	    }

	    result = SetAttribute.fallbackSet(element, info.name, s, this);
	}

	if (result == null) return;
	
	// A binary result cannot go through the value field, so it is normalised, checked and
	// committed directly; other results are placed in the field and committed by okAction.
	if (binary) {
	    String text = dataType.normalizeWhiteSpace(result);
	    String error = attributeTableModel.getElementEditor().
		checkAttributeValue(info.type, text);

	    if (error != null) {
		Alert.showError(this, error);
	    } else {
		info.value = text;
		doOKAction(info);
	    }
	} else {
	    valueAutoCompletion.setEntry(result);
	    okAction();
	}
    }
    
    private void copyAction()
    {
	AttributeInfo info = validateForm(false, true);
	if (info == null) return;
	
	doCopyAction(info);
    }

    /**
     * @return
     * <b>true</b> if something was copied into the default clipboard.
     */
    private boolean doCopyAction(AttributeInfo info)
    {
	// Empty or absent values are not copied; cutAction relies on the false return to skip removal.
	if (info.value == null || info.value.length() == 0) return false;

	copyToClipboard(info.value);
	return true;
    }
    
    protected void copyToClipboard(String s)
    {
	XMLClipboard.getInstance().set(s);
    }
    
    private void cutAction()
    {
	AttributeInfo info = validateForm(false, true);
	if (info == null) return;
	
	// Removes only what was actually copied, so cutting an unset attribute changes nothing.
	if (doCopyAction(info)) doRemoveAction(info, false);
    }
    
    private void pasteAction()
    {
	String s = XMLClipboard.getInstance().get();
	if (s == null) return;

	// The clipboard text is passed through XMLText.filterText before the empty and XML-declaration
	// checks.
	s = XMLText.filterText(s);
	
	if (s.length() == 0) return;
    	
	if (s.startsWith("<?xml ")) {
	    // This could be an arbitrary element fragment, for
	    // instance an XHTML <span> or a DocBook <para>. Do
	    // not allow pasting it as an attribute value.
	    return;
	}
	
	AttributeInfo info = validateForm(false, true);
	if (info == null) return;
	
	DataType dataType = info.type.getAttributeDataType();
	boolean binary = ((dataType instanceof Base64BinaryType) ||
			  (dataType instanceof HexBinaryType));
	if (binary) return;

	//---

	valueAutoCompletion.setEntry(s);
	// The pasted text replaces the field content and is committed through okAction, so invalid
	// values are rejected with an error.
	okAction();
    }

    private void removeAction(boolean forced)
    {
	AttributeInfo info = validateForm(false, true);
	if (info == null) return;
	
	doRemoveAction(info, forced);
    }

    /**
     * Without forced, an attribute the ElementEditor refuses to remove gets a beep and an error
     * naming it. A null old value means nothing was removed and is reported as a cancel; otherwise
     * a REMOVED or FORCED_REMOVAL event carries the old value.
     */
    private void doRemoveAction(AttributeInfo info, boolean forced)
    {
	ElementEditor elementEditor = attributeTableModel.getElementEditor();

	if (!forced && !elementEditor.canRemoveAttribute(info.name)) {
	    String label = info.name.format(true,
					    attributeTableModel.getElement());
	    getToolkit().beep();
	    Alert.showError(this, Msg.msg("AE.mandatoryAttribute", label));
	    return;
	}

	//---

	String oldValue = elementEditor.removeAttribute(info.name);

	if (oldValue == null) {
	    cancelAction();
	} else {
	    fireAttributeEdited(new AttributeEditorEvent(
		this,
		(forced ? AttributeEditorEvent.Type.FORCED_REMOVAL :
		 AttributeEditorEvent.Type.REMOVED),
		elementEditor.getEditedElement(),
		info.name, oldValue, null, true));
	}
    }
}
