/*
 * Builds a Swing panel that lists the prefix/namespace entries of a PreferredPrefix in a
 * two-column table sorted by prefix, with a form below it for editing one entry. Selecting a row
 * copies that entry into the form. Apply or remove, from the buttons or from Enter in a text
 * field, validates the form, changes the PreferredPrefix held by the inner table model in place,
 * rebuilds the rows and sends listeners an event describing the change. Cancel, or an edit that
 * yields neither an old nor a new prefix, clears the form and sends a CANCELED event. The form
 * controls are enabled only while setPreferredPrefix has been given a non-null value.
 */
package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.awtutil.ImageResource;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.PreferredPrefix;
import com.obdelio.xmledit.xmlutil.PrefixEntry;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * An editor for a {@link PreferredPrefix}.
 */
public class PreferredPrefixEditor extends JPanel implements ActionListener,
					ListSelectionListener {
    /**
     * Holds listeners as (class, listener) pairs; firePreferredPrefixEdited relies on this layout.
     */
    private EventListenerList listenerList = new EventListenerList();

    /**
     * Holds the edited PreferredPrefix and the sorted rows shown by the table; edit and
     * getPreferredPrefix both go through it.
     */
    private PreferredPrefixModel model;
    private JScrollPane scrollPane;
    private JTable table;
    private JTextField namespaceField;
    private JCheckBox defaultToggle;
    private JTextField prefixField;
    private JButton removeButton;
    private JButton applyButton;
    private JButton cancelButton;

    /**
     * Identifiers accepted by getComponentById, one for each component field above.
     */
    public final static int SCROLL_PANE = 0;
    public final static int TABLE = 1;
    public final static int NAMESPACE_FIELD = 2;
    public final static int DEFAULT_TOGGLE = 3;
    public final static int PREFIX_FIELD = 4;
    public final static int REMOVE_BUTTON = 5;
    public final static int APPLY_BUTTON = 6;
    public final static int CANCEL_BUTTON = 7;

    /**
     * Constructs a PreferredPrefixEditor.
     */
    public PreferredPrefixEditor() {
	// Leaves a vertical gap of 5 pixels between the table and the form.
	setLayout(new BorderLayout(0, 5));

	model = new PreferredPrefixModel();

	table = new JTable(model);
	table.setRowSelectionAllowed(true);
	table.setColumnSelectionAllowed(false);
	// With single selection, getSelectedRow in valueChanged names the one entry the form shows.
	table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
	table.setShowGrid(true);

	table.getSelectionModel().addListSelectionListener(this);

	TableColumnModel tableColumnModel = table.getColumnModel();
	FontMetrics metrics = table.getFontMetrics(table.getFont());

	int i = 0;
	TableColumn column = tableColumnModel.getColumn(i);
	column.setHeaderValue(PREFIX_HEADER);
	// The prefix column is at least the header width plus 5 and at least six 'x' widths. For
	// example, a 40-pixel header with a 7-pixel 'x' gives max(45, 42) = 45.
	int prefixWidth = Math.max(metrics.stringWidth(PREFIX_HEADER) + 5,
				   6*metrics.charWidth('x'));
	column.setPreferredWidth(prefixWidth);
	column.setResizable(true);
	column.setCellRenderer(new PrefixRenderer(this));

	++i;
	column = tableColumnModel.getColumn(i);
	column.setHeaderValue(NAMESPACE_HEADER);
	// The namespace column has the same rule with room for 60 'x' characters, since URIs are long.
	int namespaceWidth =
	    Math.max(metrics.stringWidth(NAMESPACE_HEADER) + 5,
		     60*metrics.charWidth('x'));
	column.setPreferredWidth(namespaceWidth);
	column.setResizable(true);

	scrollPane = new JScrollPane(table);
	// The width is the two column widths plus 2 pixels for each of three edges. The height fits
	// six rows of font height plus 2, e.g. a 15-pixel font gives 2 + 6*17 = 104.
	scrollPane.setPreferredSize(new Dimension(2 + prefixWidth + 2 +
						  namespaceWidth + 2,
						  2 + 6*(metrics.getHeight()+2)));

	add(scrollPane, BorderLayout.CENTER);

	// -----

	JPanel formPanel = new JPanel(new GridBagLayout());
	formPanel.setBorder(new CompoundBorder(new EtchedBorder(),
					       new EmptyBorder(2, 2, 2, 2)));
	add(formPanel, BorderLayout.SOUTH);

	GridBagConstraints c = new GridBagConstraints();

	// The namespace label and field span all six grid columns. The row below holds toggle, prefix
	// label, prefix field, remove, apply and cancel.
	c.gridx = 0;
	c.gridwidth = 6;
	c.gridy = 0;

	c.insets.top = 1;
	c.insets.bottom = 1;
	c.insets.left = 1;
	c.insets.right = 1;

	c.anchor = GridBagConstraints.WEST;

	JLabel nsLabel = new JLabel(Msg.buttonLabel("PPE.namespaceLabel"));
	Msg.setDisplayedMnemonic(nsLabel, "PPE.namespaceLabel");
	formPanel.add(nsLabel, c);
	++c.gridy;

	namespaceField = new JTextField();
	// Stays disabled until setPreferredPrefix receives a non-null value, so no edit can reach a
	// null map through this control.
	namespaceField.setEnabled(false);
	// Enter in this field acts the same as the apply button.
	namespaceField.setActionCommand("apply");
	namespaceField.addActionListener(this);

	c.fill = GridBagConstraints.HORIZONTAL;
	c.weightx = 1.0;
	formPanel.add(namespaceField, c);
	++c.gridy;

	nsLabel.setLabelFor(namespaceField);

	defaultToggle = new JCheckBox(Msg.buttonLabel("PPE.defaultToggle"));
	Msg.setMnemonic(defaultToggle, "PPE.defaultToggle");
	defaultToggle.setEnabled(false);

	// From here on the controls share one row, with gridx advanced after each one.
	c.gridwidth = 1;
	c.fill = GridBagConstraints.NONE;
	c.weightx = 0.0;
	formPanel.add(defaultToggle, c);
	++c.gridx;

	JLabel prefixLabel = new JLabel(Msg.buttonLabel("PPE.prefixLabel"));
	Msg.setDisplayedMnemonic(prefixLabel, "PPE.prefixLabel");
	formPanel.add(prefixLabel, c);
	++c.gridx;

	prefixField = new JTextField();
	prefixField.setEnabled(false);
	prefixField.setActionCommand("apply");
	prefixField.addActionListener(this);

	// The prefix field is the only control in this row that takes extra width.
	c.fill = GridBagConstraints.HORIZONTAL;
	c.weightx = 1.0;
	formPanel.add(prefixField, c);
	++c.gridx;

	prefixLabel.setLabelFor(prefixField);

	// Resolves this class once through class$ and caches it in the static field. ImageResource.get
	// uses it to locate the icon, and the same lookup repeats before each icon.
	Class cls = (class$com$obdelio$xmledit$dialog$PreferredPrefixEditor == null) ?
			(class$com$obdelio$xmledit$dialog$PreferredPrefixEditor = class$("com.obdelio.xmledit.dialog.PreferredPrefixEditor")) :
			class$com$obdelio$xmledit$dialog$PreferredPrefixEditor;

	removeButton = new JButton(new ImageIcon(ImageResource.get(cls,
						   "remove.gif")));
	DialogUtil.setIconic(removeButton);
	removeButton.setToolTipText(Msg.msg("PPE.removeToolTip"));
	removeButton.setEnabled(false);
	removeButton.setActionCommand("remove");
	removeButton.addActionListener(this);

	c.fill = GridBagConstraints.NONE;
	c.weightx = 0.0;
	formPanel.add(removeButton, c);
	++c.gridx;

	cls = (class$com$obdelio$xmledit$dialog$PreferredPrefixEditor == null) ?
			(class$com$obdelio$xmledit$dialog$PreferredPrefixEditor = class$("com.obdelio.xmledit.dialog.PreferredPrefixEditor")) :
			class$com$obdelio$xmledit$dialog$PreferredPrefixEditor;

	applyButton = new JButton(new ImageIcon(ImageResource.get(cls,
						"ok.gif")));
	DialogUtil.setIconic(applyButton);
	applyButton.setToolTipText(Msg.msg("PPE.applyToolTip"));
	applyButton.setEnabled(false);
	applyButton.setActionCommand("apply");
	applyButton.addActionListener(this);

	formPanel.add(applyButton, c);
	++c.gridx;

	cls = (class$com$obdelio$xmledit$dialog$PreferredPrefixEditor == null) ?
			(class$com$obdelio$xmledit$dialog$PreferredPrefixEditor = class$("com.obdelio.xmledit.dialog.PreferredPrefixEditor")) :
			class$com$obdelio$xmledit$dialog$PreferredPrefixEditor;

	cancelButton = new JButton(new ImageIcon(ImageResource.get(cls,
						   "cancel.gif")));
	DialogUtil.setIconic(cancelButton);
	cancelButton.setToolTipText(Msg.msg("PPE.cancelToolTip"));
	cancelButton.setEnabled(false);
	cancelButton.setActionCommand("cancel");
	cancelButton.addActionListener(this);

	formPanel.add(cancelButton, c);
    }

    /**
     * Returns a GUI component of this PreferredPrefixEditor.
     */
    public Component getComponentById(int id) {
	switch (id) {
	case SCROLL_PANE:
	    return scrollPane;

	case TABLE:
	    return table;

	case NAMESPACE_FIELD:
	    return namespaceField;

	case PREFIX_FIELD:
	    return prefixField;

	case DEFAULT_TOGGLE:
	    return defaultToggle;

	case REMOVE_BUTTON:
	    return removeButton;

	case APPLY_BUTTON:
	    return applyButton;

	case CANCEL_BUTTON:
	    return cancelButton;

	default:
	    return null;
	}
    }

    /**
     * Adds a PreferredPrefixEditorListener to this PreferredPrefixEditor.
     */
    public void addPreferredPrefixEditorListener(PreferredPrefixEditorListener l) {
	// The listener type is resolved and cached the same way and stored as the key of the listener
	// pair.
	listenerList.add((class$com$obdelio$xmledit$dialog$PreferredPrefixEditorListener == null) ?
			 (class$com$obdelio$xmledit$dialog$PreferredPrefixEditorListener = class$("com.obdelio.xmledit.dialog.PreferredPrefixEditorListener")) :
			 class$com$obdelio$xmledit$dialog$PreferredPrefixEditorListener, l);
    }

    /**
     * Removes a PreferredPrefixEditorListener from this PreferredPrefixEditor.
     */
    public void removePreferredPrefixEditorListener(PreferredPrefixEditorListener l) {
	listenerList.remove((class$com$obdelio$xmledit$dialog$PreferredPrefixEditorListener == null) ?
			    (class$com$obdelio$xmledit$dialog$PreferredPrefixEditorListener = class$("com.obdelio.xmledit.dialog.PreferredPrefixEditorListener")) :
			    class$com$obdelio$xmledit$dialog$PreferredPrefixEditorListener, l);
    }

    /**
     * Sets the value of this PreferredPrefixEditor.
     *
     * @param p a PreferredPrefix.
     */
    public void setPreferredPrefix(PreferredPrefix p) {
	// The model is updated first so the table shows p. The form is then enabled only for a
	// non-null p.
	model.setPreferredPrefix(p);
	enableForm(p != null);
    }

    /**
     * Returns the value of this PreferredPrefixEditor.
     */
    public PreferredPrefix getPreferredPrefix() {
	// Returns the same object that edit changes in place, so after an edit event it already holds
	// the change.
	return model.getPreferredPrefix();
    }

    /**
     * Handles the following ActionEvents:
     *
     * "apply" -- The prefix entry described by namespaceField, defaultToggle,
     * prefixField must be added to the preferred prefix edited in this
     * PreferredPrefixEditor.
     *
     * "remove" -- The namespace entry described by namespaceField must be
     * removed from the preferred prefix edited in this
     * PreferredPrefixEditor.
     *
     * "cancel" -- The preferred prefix edition is canceled.
     */
    public void actionPerformed(ActionEvent e) {
	// These commands are set by setActionCommand in the constructor; any other command is ignored.
	String command = e.getActionCommand();
	if ("remove".equals(command)) {
	    edit(true);
	} else if ("apply".equals(command)) {
	    edit(false);
	} else if ("cancel".equals(command)) {
	    cancel();
	}
    }

    /**
     * Validates the namespace, then the prefix, before anything changes. Each failure marks its
     * field and returns with no change to the map and no event. Remove also needs a valid prefix,
     * because validation runs before the flag is read.
     */
    private void edit(boolean remove) {
	String s = namespaceField.getText().trim();
	if (s.length() == 0) {
	    DialogUtil.badField(namespaceField);
	    return;
	}

	Namespace ns = Namespace.get(s);
	// The NONE and XML namespaces are rejected with an error dialog, whereas empty text only marks
	// the field.
	if (ns == Namespace.NONE || ns == Namespace.XML) {
	    DialogUtil.badField(namespaceField);
	    CommonDialog.showError(this, Msg.msg("PPE.nonEditableNS", s));
	    return;
	}

	s = prefixField.getText().trim();
	if (s.length() == 0) {
	    DialogUtil.badField(prefixField);
	    return;
	}
	// The prefix must be an NCName and must not start with "xml" in any letter case. For example,
	// "XmlFoo" is rejected and "ns1" passes.
	if (!XMLUtil.isNCName(s) || s.regionMatches(true, 0, "xml", 0, 3)) {
	    DialogUtil.badField(prefixField);
	    CommonDialog.showError(this, Msg.msg("PPE.invalidPrefix", s));
	    return;
	}

	// Reached only through controls that are enabled after a non-null PreferredPrefix was set.
	PreferredPrefix p = model.getPreferredPrefix();

	// Captured before remove, while the map still holds ns in its prior state.
	boolean wasDefault = p.getDefaultNamespace() == ns;

	// Removes in both modes, so apply replaces any existing binding. A null result means ns had no
	// entry.
	String oldPrefix = p.remove(ns);
	String prefix = null;

	boolean isDefault = false;

	if (!remove) {
	    // When not removing, add the entry described by namespaceField,
	    // defaultToggle, prefixField.

	    prefix = p.add(ns, s);
	    // isDefault reflects only the toggle and stays false for a remove.
	    if (defaultToggle.isSelected()) {
		isDefault = true;
		p.setDefaultNamespace(ns);
	    }
	}

	PreferredPrefixEditorEvent e = null;

	// Both null gives no event; only a new prefix gives NAMESPACE_ADDED; only an old prefix gives
	// NAMESPACE_REMOVED; both give PREFIX_CHANGED. Re-applying "a" to a namespace already bound to
	// "a" gives PREFIX_CHANGED with both prefixes equal to "a".
	if (oldPrefix == null) {
	    if (prefix != null) // Implies !remove
		e = new PreferredPrefixEditorEvent(this, PreferredPrefixEditorEvent.NAMESPACE_ADDED,
						   ns, prefix, isDefault,
						   null, false);
	} else {
	    if (prefix == null)
		e = new PreferredPrefixEditorEvent(this, PreferredPrefixEditorEvent.NAMESPACE_REMOVED,
						   ns, prefix, isDefault,
						   oldPrefix, wasDefault);
	    else
		e = new PreferredPrefixEditorEvent(this, PreferredPrefixEditorEvent.PREFIX_CHANGED,
						   ns, prefix, isDefault,
						   oldPrefix, wasDefault);
	}

	// Nothing was bound before or after, so the edit is reported as a cancel and listeners still
	// learn the form was closed.
	if (e == null) {
	    cancel();
	} else {
	    clearForm();

	    // The table snapshot is stale after the in-place change to the map. It must be rebuilt
	    // before listeners read the map through the event.
	    model.editedMapChanged();

	    firePreferredPrefixEdited(e);
	}
    }

    private void firePreferredPrefixEdited(PreferredPrefixEditorEvent e) {
	Object[] listeners = listenerList.getListenerList();
	// Walks the pairs from the end, so the most recently added listener is called first. An even
	// index holds the class and the next index holds the listener.
	for (int i = listeners.length - 2; i >=0; i -= 2) {
	    if (listeners[i] == ((class$com$obdelio$xmledit$dialog$PreferredPrefixEditorListener == null) ?
				 (class$com$obdelio$xmledit$dialog$PreferredPrefixEditorListener = class$("com.obdelio.xmledit.dialog.PreferredPrefixEditorListener")) :
				 class$com$obdelio$xmledit$dialog$PreferredPrefixEditorListener)) {
		((PreferredPrefixEditorListener)listeners[i+1])
		    .preferredPrefixEdited(e);
	    }
	}
    }

    /**
     * Leaves the map untouched and fires CANCELED with null and false for every other field.
     */
    private void cancel() {
	clearForm();

	firePreferredPrefixEdited
	    (new PreferredPrefixEditorEvent(this, PreferredPrefixEditorEvent.CANCELED,
					    null, null, false,
					    null, false));
    }

    /* ListSelectionListener implementation ****************************/

    public void valueChanged(ListSelectionEvent e) {
	PreferredPrefixModel model = (PreferredPrefixModel)table.getModel();
	PreferredPrefix p = model.getPreferredPrefix();
	PrefixEntry entry = null;

	// Returns -1 when nothing is selected, including after clearSelection, which makes setForm
	// clear the form.
	int row = table.getSelectedRow();
	if (row >= 0)
	    entry = model.getPrefixEntry(row);

	setForm(p, entry);
    }

    private void clearForm() {
	setForm(null, null);
    }

    private void setForm(PreferredPrefix p, PrefixEntry entry) {
	if (entry == null) {
	    // Clearing the selection can call valueChanged again, which lands in this branch with a
	    // null entry.
	    table.clearSelection();
	    namespaceField.setText("");
	    defaultToggle.setSelected(false);
	    prefixField.setText("");
	} else {
	    Namespace ns = entry.namespace;
	    namespaceField.setText(ns.getURI());
	    // The namespace is compared by identity, as elsewhere in this class.
	    defaultToggle.setSelected(p.getDefaultNamespace() == ns);
	    prefixField.setText(entry.prefix);
	}
    }

    /**
     * Switches every form control together, so they are either all usable or all disabled.
     */
    private void enableForm(boolean enabled) {
	namespaceField.setEnabled(enabled);
	defaultToggle.setEnabled(enabled);
	prefixField.setEnabled(enabled);
	removeButton.setEnabled(enabled);
	applyButton.setEnabled(enabled);
	cancelButton.setEnabled(enabled);
    }

    /**
     * Both header strings are read once, when the class is loaded.
     */
    private static final String PREFIX_HEADER = Msg.msg("PPE.prefixHeader");
    private static final String NAMESPACE_HEADER = Msg.msg("PPE.namespaceHeader");

    /**
     * One comparator instance is shared by all models.
     */
    private static PrefixEntryCompare prefixEntryCompare =
	new PrefixEntryCompare();

    /**
     * Loads a class by name and turns ClassNotFoundException into NoClassDefFoundError with the
     * same message.
     */
    static Class class$(String class_name) {
        Throwable throwable;
        try {
            return Class.forName(class_name);
        }
        catch (ClassNotFoundException _ex) {
            throwable = _ex;
        }
        throw new NoClassDefFoundError(throwable.getMessage());
    }

    /**
     * Filled on first use by the lookups in this class and reused afterwards.
     */
    static Class class$com$obdelio$xmledit$dialog$PreferredPrefixEditor;

    static Class class$com$obdelio$xmledit$dialog$PreferredPrefixEditorListener;

    /**
     * Used to render prefixes in the JTable displayed by a
     * PreferredPrefixEditor.
     */
    public static class PrefixRenderer
	    extends DefaultTableCellRenderer {
	private final PreferredPrefixEditor ppedit;

	public PrefixRenderer(PreferredPrefixEditor ppedit) {
	    super();
	    this.ppedit = ppedit;
	}

	public Component getTableCellRendererComponent(JTable table,
						       Object value,
						       boolean isSelected,
						       boolean hasFocus,
						       int row, int column) {
	    // Lets the default renderer set the text and colors first, then adjusts only the enabled
	    // state.
	    super.getTableCellRendererComponent(table, value,
						isSelected, hasFocus,
						row, column);

	    PreferredPrefixModel model = (PreferredPrefixModel)table.getModel();
	    PreferredPrefix p = model.getPreferredPrefix();
	    PrefixEntry entry = model.getPrefixEntry(row);

	    // The row of the default namespace is drawn disabled unless it is selected or focused.
	    // Every other row is drawn enabled.
	    setEnabled((p.getDefaultNamespace() != entry.namespace) ||
		       isSelected || hasFocus);

	    return this;
	}
    }

    /**
     * entries is a sorted snapshot of the edited map, refreshed only by editedMapChanged. Any
     * change made to the map directly must be followed by that call.
     */
    private static final class PreferredPrefixModel
	    extends AbstractTableModel {
	private PreferredPrefix editedMap;
	private PrefixEntry[] entries;

	public PreferredPrefixModel() {
	    super();

	    editedMap = null;
	    // An empty array lets getRowCount and getValueAt work before any map is set.
	    entries = new PrefixEntry[0];
	}

	public void setPreferredPrefix(PreferredPrefix editedMap) {
	    this.editedMap = editedMap;
	    editedMapChanged();
	}

	public PreferredPrefix getPreferredPrefix() {
	    return editedMap;
	}

	public PrefixEntry getPrefixEntry(int i) {
	    // The index is a row of the sorted snapshot, not a position in the map.
	    return entries[i];
	}

	public void editedMapChanged() {
	    if (editedMap == null)
		entries = new PrefixEntry[0];
	    else {
		entries = editedMap.getAll();
		// Entries are displayed sorted by prefix.
		if (entries.length > 1)
		    Arrays.sort(entries, prefixEntryCompare);
	    }

	    // Tells the table that every row may have changed, so it reads them again.
	    fireTableDataChanged();
	}

        @Override
        public int getColumnCount() {
	    return 2;
	}

	public int getRowCount() {
	    return entries.length;
	}

	/**
	 * Column 0 shows the prefix string and column 1 shows the Namespace object through the default
	 * renderer.
	 */
	public Object getValueAt(int r, int c) {
	    PrefixEntry e = entries[r];
	    if (c == 0)
		return e.prefix;
	    return e.namespace;
	}
    }

    /**
     * Compares prefixes by String natural order, which is case-sensitive, e.g. "B" sorts before
     * "a".
     */
    private static class PrefixEntryCompare
	    implements Comparator {
	public int compare(Object o1, Object o2) {
	    return((PrefixEntry)o1).prefix.compareTo(((PrefixEntry)o2).prefix);
	}
    }
}
