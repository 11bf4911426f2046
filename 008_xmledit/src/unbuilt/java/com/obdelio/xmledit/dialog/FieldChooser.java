/*
 * Swing panel that lets the user choose what to insert: a named field from a list, a name typed
 * under a wildcard field, a matching element template, or plain text. setFields builds the choices
 * through getSelectableItems, which labels, de-duplicates and sorts the fields, then fills the
 * list, the wildcard combo and the name field. unsetFields empties and disables every control.
 * Clicks, Enter and the OK, Cancel and Text buttons all end in fireFieldSelected, which hands each
 * registered FieldChooserListener a FieldChooserEvent carrying an Info, or null on cancel. Name
 * validation and auto-completion read the labeledItems and context fields, so setFields must run
 * before either.
 */
package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.awtutil.ImageResource;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.XPath;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.edit.ElementTemplate;
import com.obdelio.xmledit.edit.ElementTemplates;
import com.obdelio.xmledit.xmlutil.Name;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.EventListenerList;

public class FieldChooser extends JPanel
    implements
	ActionListener,
	MouseListener
{
    /**
     * Component identifier.
     */
    public static final int ELEMENT_LIST = 0;

    /**
     * Component identifier.
     */
    public static final int WILDCARD_COMBO = 1;

    /**
     * Component identifier.
     */
    public static final int NAME_FIELD = 2;

    /**
     * Component identifier.
     */
    public static final int OK_BUTTON = 3;

    /**
     * Component identifier.
     */
    public static final int CANCEL_BUTTON = 4;

    /**
     * Component identifier.
     */
    public static final int TEXT_BUTTON = 5;

    // -----------------------------------------------------------------
    // GUI
    // -----------------------------------------------------------------

    private JList elementList;
    /*package*/ JComboBox wildcardCombo;
    private JTextField nameField;
    private JButton okButton, cancelButton, textButton;

    // -----------------------------------------------------------------
    // Event management
    // -----------------------------------------------------------------

    private EventListenerList listenerList = new EventListenerList();

    /**
     * Element the choices were computed for; set by setFields and used when a typed qualified name
     * is parsed.
     */
    private Element context;
    /**
     * Named items currently offered, meaning plain fields plus matching templates. The list shows
     * all of them, or after auto-completion only those whose label starts with the typed prefix.
     * Null until setFields is called.
     */
    private LabeledItem[] labeledItems;
    /**
     * Scratch list that each autoCompletion call clears and refills.
     */
    private ArrayList autoCompletionList = new ArrayList();

    /**
     * Label given to a wildcard field whose own label is null.
     */
    private static final String wildcardLabel = Msg.msg("FC.wildcardLabel");

    // Used by unsetFields().
    private static final LabeledItem[] NO_LABELED_ITEMS = new LabeledItem[0];

    // Used by the wildcardCombo.
    /*package*/ static final LabeledItem NOT_A_WILDCARD =
	new LabeledItem(null, null, "-");

    // Used by unsetFields().
    private static final DefaultComboBoxModel EMPTY_COMBO_BOX_MODEL =
	new DefaultComboBoxModel(new Object[]{NOT_A_WILDCARD});

    /**
     * Orders items by the natural String order of their labels.
     */
    private static LabeledItemCompare labeledItemCompare =
	new LabeledItemCompare();

    public FieldChooser()
    {
	// Defaults the element list to 15 visible rows.
	this(15);
    }

    /**
     * Lays out one column four cells wide: the element list, the wildcard combo, a row with the
     * name field and the OK and Cancel icons, then the Text button. A single constraints object is
     * changed between adds, so each change to insets, fill or weights carries over to later
     * components until it is set again.
     */
    public FieldChooser(int visibleRowCount)
    {
	GridBagConstraints c;

	setLayout(new GridBagLayout());

	c = new GridBagConstraints();

	c.insets.top = 5;
	c.insets.left = 5;
	c.insets.right = 5;
	c.insets.bottom = 0;

	c.anchor = GridBagConstraints.WEST;

	c.gridwidth = 4;
	c.gridx = 0;
	c.gridy = 0;

	JLabel elementTL = new JLabel(Msg.buttonLabel("FC.element"));
	Msg.setDisplayedMnemonic(elementTL, "FC.element");
	add(elementTL, c);

	c.gridy++;

	elementList = new JList();
	elementList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	elementList.setVisibleRowCount(visibleRowCount);
	elementList.addMouseListener(this);

	// Enter on the focused list chooses the highlighted item through the "select" command in
	// actionPerformed.
	elementList.registerKeyboardAction(this, "select",
	    KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
	    JComponent.WHEN_FOCUSED);

	elementTL.setLabelFor(elementList);

	JScrollPane elementSP = new JScrollPane(elementList);

	c.insets.top = 1;
	c.fill = GridBagConstraints.BOTH;
	c.weightx = 1.0d;
	c.weighty = 1.0d;
	add(elementSP, c);

	c.gridy++;

	JLabel wildcardTL = new JLabel(Msg.buttonLabel("FC.wildcard"));
	Msg.setDisplayedMnemonic(wildcardTL, "FC.wildcard");

	c.insets.top = 5;
	c.fill = GridBagConstraints.NONE;
	c.weightx = 0.0d;
	c.weighty = 0.0d;
	add(wildcardTL, c);

	c.gridy++;

	wildcardCombo = new JComboBox();
	wildcardCombo.setEditable(false);

	c.insets.top = 1;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.weightx = 1.0d;
	add(wildcardCombo, c);

	c.gridy++;

	wildcardTL.setLabelFor(wildcardCombo);

	JLabel nameTL = new JLabel(Msg.buttonLabel("FC.name"));
	Msg.setDisplayedMnemonic(nameTL, "FC.name");

	c.insets.top = 5;
	c.insets.right = 1;

	// From here the row is split into four one-cell columns: label, name field, OK and Cancel.
	c.gridwidth = 1;
	c.fill = GridBagConstraints.NONE;
	c.weightx = 0.0d;
	add(nameTL, c);

	c.gridx++;

	nameField = new JTextField(15);

	// OK button.
	nameField.setActionCommand("ok");
	// Enter in the name field sends the same "ok" command as the OK button.
	nameField.addActionListener(this);

	// Special handling of SPACE. 
	nameField.addKeyListener(new KeyAdapter()
	    {
		public void keyTyped(KeyEvent e)
		{
		    // A typed space runs auto-completion and is consumed rather than inserted, but only
		    // while no wildcard is chosen; with a wildcard chosen the space is left to the text
		    // field.
		    if (e.getKeyChar() == ' ') {
			if (wildcardCombo.getSelectedItem() == NOT_A_WILDCARD) {
			    autoCompletion();
			    e.consume();
			}
		    }
		}
	    }
	);

	c.insets.left = 1;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.weightx = 1.0d;
	add(nameField, c);

	c.gridx++;

	nameTL.setLabelFor(nameField);

	// The icon is loaded relative to the FieldChooser class, whose Class object is looked up once
	// and cached in fieldChooserClass.
	okButton = new JButton(new ImageIcon(
				   ImageResource.get(
				       fieldChooserClass != null ? fieldChooserClass :
				       (fieldChooserClass =
					classForName(
					    "com.obdelio.xmledit.dialog.FieldChooser")),
				       "ok.gif")));
	DialogUtil.setIconic(okButton);
	okButton.setToolTipText(Msg.msg("FC.okToolTip"));

	okButton.setActionCommand("ok");
	okButton.addActionListener(this);

	c.fill = GridBagConstraints.NONE;
	c.weightx = 0.0d;
	add(okButton, c);

	c.gridx++;

	cancelButton = new JButton(new ImageIcon(
				       ImageResource.get(
					   fieldChooserClass != null ? fieldChooserClass :
					   (fieldChooserClass =
					    classForName(
						"com.obdelio.xmledit.dialog.FieldChooser")),
					   "cancel.gif")));
	DialogUtil.setIconic(cancelButton);
	cancelButton.setToolTipText(Msg.msg("FC.cancelToolTip"));

	cancelButton.setActionCommand("cancel");
	cancelButton.addActionListener(this);

	c.insets.right = 5;

	add(cancelButton, c);

	c.gridy++;
	c.gridx = 0;

	textButton = new JButton(Msg.buttonLabel("FC.text"));
	Msg.setMnemonic(textButton, "FC.text");

	textButton.setActionCommand("text");
	textButton.addActionListener(this);

	c.insets.top = 5;
	c.insets.bottom = 5;
	c.insets.left = 5;

	c.gridwidth = 4;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.weightx = 1.0d;
	add(textButton, c);
    }

    public void addFieldChooserListener(FieldChooserListener listener)
    {
	// Listeners are stored under the FieldChooserListener class key, which is resolved lazily and
	// cached, so removal and firing use the same key.
	listenerList.add(
	    fieldChooserListenerClass != null ? fieldChooserListenerClass :
	    (fieldChooserListenerClass =
	     classForName("com.obdelio.xmledit.dialog.FieldChooserListener")),
	    listener);
    }

    public void removeFieldChooserListener(FieldChooserListener listener)
    {
	listenerList.remove(
	    fieldChooserListenerClass != null ? fieldChooserListenerClass :
	    (fieldChooserListenerClass =
	     classForName("com.obdelio.xmledit.dialog.FieldChooserListener")),
	    listener);
    }

    private void fireFieldSelected(FieldChooserEvent ev)
    {
	Object[] listeners = listenerList.getListenerList();
	Class eventListenerClass;

	// EventListenerList keeps alternating class and listener entries, so walking backwards by
	// pairs reaches the most recently added listener first.
	for (int i = listeners.length - 2; i >= 0; i -= 2) {
	    eventListenerClass =
		fieldChooserListenerClass != null ? fieldChooserListenerClass :
		(fieldChooserListenerClass =
		 classForName("com.obdelio.xmledit.dialog.FieldChooserListener"));

	    if (listeners[i] == eventListenerClass) {
		((FieldChooserListener)listeners[i+1]).fieldSelected(ev);
	    }
	}
    }

    /**
     * Identifies components of this FieldChooser. Only useful way to change
     * the font, foreground or background of components.
     */
    public Component getComponentById(int componentId)
    {
	Component component;

	// An unknown identifier yields null.
	switch (componentId) {
	    case ELEMENT_LIST:
		component = elementList;
		break;

	    case WILDCARD_COMBO:
		component = wildcardCombo;
		break;

	    case NAME_FIELD:
		component = nameField;
		break;

	    case OK_BUTTON:
		component = okButton;
		break;

	    case CANCEL_BUTTON:
		component = cancelButton;
		break;

	    case TEXT_BUTTON:
		component = textButton;
		break;

	    default:
		component = null;
		break;
	}

	return component;
    }

    /**
     * Dispatches on the action command. "ok" fires only when validateNameField accepts the typed
     * text. "text" fires an Info with only text set. "select" fires the highlighted list item, if
     * there is one. "cancel" fires a null Info.
     */
    public void actionPerformed(ActionEvent e)
    {
	String command = e.getActionCommand();

	if ("ok".equals(command)) {
	    Info info = validateNameField();

	    if (info != null) {
		FieldChooserEvent ev = new FieldChooserEvent(this, info);
		fireFieldSelected(ev);
	    }
	} else if ("text".equals(command)) {
	    Info info = new Info();
	    info.text = true;

	    FieldChooserEvent ev = new FieldChooserEvent(this, info);
	    fireFieldSelected(ev);
	} else if ("select".equals(command)) {
	    LabeledItem item = (LabeledItem)elementList.getSelectedValue();

	    if (item != null) {
		select(item);
	    }
	} else if ("cancel".equals(command)) {
	    cancel();
	}
    }

    private void select(LabeledItem item)
    {
	Info info = new Info();
	info.field = item.field;
	info.template = item.template;
	// A template item leaves name null; a plain field item carries the field's own name.
	if (info.template == null) {
	    info.name = info.field.getFieldName();
	}

	FieldChooserEvent ev = new FieldChooserEvent(this, info);
	fireFieldSelected(ev);
    }

    private void cancel()
    {
	// A null Info is how listeners tell a cancellation from a selection.
	FieldChooserEvent ev = new FieldChooserEvent(this, null);
	fireFieldSelected(ev);
    }

    public void mouseClicked(MouseEvent e)
    {
	// One click is enough to choose. locationToIndex gives -1 on an empty list, and that case is
	// ignored.
	if (e.getClickCount() == 1) {
	    int index = elementList.locationToIndex(e.getPoint());

	    if (index >= 0) {
		LabeledItem item =
		    (LabeledItem)elementList.getModel().getElementAt(index);
		select(item);
	    }
	}
    }

    public void mousePressed(MouseEvent e)
    {
    }

    public void mouseReleased(MouseEvent e)
    {
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
    }

    public void unsetFields()
    {
	// Empties and disables every control; labeledItems and context keep their earlier values.
	elementList.setListData(NO_LABELED_ITEMS);
	elementList.setEnabled(false);

	DefaultComboBoxModel model = EMPTY_COMBO_BOX_MODEL;
	model.setSelectedItem(NOT_A_WILDCARD);
	wildcardCombo.setModel(model);
	wildcardCombo.setEnabled(false);

	nameField.setText("");
	nameField.setEditable(false);

	okButton.setEnabled(false);
	cancelButton.setEnabled(false);

	textButton.setEnabled(false);
    }

    /**
     * Stores the named items in labeledItems and the context for later validation and completion,
     * then fills the controls in four steps.
     */
    public void setFields(Field[] fields, boolean textEnabled,
	boolean wantElementTemplates, Element context)
    {
	LabeledItem[][] lis =
	    getSelectableItems(fields, wantElementTemplates, context);

	LabeledItem[] namedItems = lis[0];
	LabeledItem[] wildcardItems = lis[1];

	this.context = context;
	labeledItems = namedItems;

	// (1) Set elementList content.
	elementList.setListData(namedItems);
	elementList.ensureIndexIsVisible(0);
	elementList.setEnabled(namedItems.length > 0);

	// (2) Set wildcardCombo content.
	DefaultComboBoxModel model;

	// The combo always starts with the NOT_A_WILDCARD entry so the user can go back to choosing a
	// named field. With no wildcard fields it shows only that entry and is disabled.
	if (wildcardItems.length > 0) {
	    LabeledItem[] newWildcardItems =
		new LabeledItem[1 + wildcardItems.length];
	    newWildcardItems[0] = NOT_A_WILDCARD;
	    System.arraycopy(wildcardItems, 0, newWildcardItems, 1,
		wildcardItems.length);
	    model = new DefaultComboBoxModel(newWildcardItems);
	} else {
	    model = EMPTY_COMBO_BOX_MODEL;
	}

	// When wildcards are the only choice, the first one is preselected so that a typed name is
	// validated against it.
	if (namedItems.length == 0 && wildcardItems.length > 0) {
	    // No non-wildcard fields but there is a wildcard field.
	    model.setSelectedItem(wildcardItems[0]);
	} else {
	    model.setSelectedItem(NOT_A_WILDCARD);
	}

	wildcardCombo.setModel(model);
	wildcardCombo.setEnabled(wildcardItems.length > 0);

	// (3) Set nameField content.
	nameField.setEditable(true);

	// With exactly one named item its label is prefilled, so OK or Enter accepts it at once.
	if (labeledItems.length == 1) {
	    // No point in having the user type the element's name.
	    nameField.setText(labeledItems[0].label);
	} else {
	    nameField.setText("");
	}

	// (4)
	okButton.setEnabled(true);
	cancelButton.setEnabled(true);

	textButton.setEnabled(textEnabled);
    }

    /**
     * Returns the named items (first array) and the wildcard items
     * (second array) for the specified fields.
     */
    public static final LabeledItem[][] getSelectableItems(Field[] fields,
	boolean wantElementTemplates, Element context)
    {
	// Both arrays start at fields.length, the most either can hold, and are trimmed after the
	// loop.
	LabeledItem[] namedItems = new LabeledItem[fields.length];
	int namedCount = 0;

	LabeledItem[] wildcardItems = new LabeledItem[fields.length];
	int wildcardCount = 0;

	HashMap labels = new HashMap();

	for (int f = 0; f < fields.length; ++f) {
	    Field field = fields[f];

	    LabeledItem item = new LabeledItem(field, null, null);

	    // Add labeledItem to the appropriate collection.
	    item.label = field.getFieldLabel(false, context);

	    Name fieldName = field.getFieldName();
	    // A field without a name is a wildcard.
	    if (fieldName == null) {
		// Unspecified name. Always a wildcard. 
		wildcardItems[wildcardCount++] = item;
		if (item.label == null) {
		    // Generic wildcard label.
		    item.label = wildcardLabel;
		}
	    } else {
		// A named field without a label falls back to its formatted qualified name.
		namedItems[namedCount++] = item;
		if (item.label == null) {
		    // No label. Use "prefix:localName"
		    // or else just "localName"
		    item.label = fieldName.format(false, context);
		}
	    }

	    // If two fields have the same label, differentiate them by
	    // appending a unique numeric suffix.
	    LabelEntry labelEntry = (LabelEntry)labels.get(item.label);
	    // One counter per label covers named and wildcard items alike. Three fields labelled
	    // "para" become "para", "para-2" and "para-3", so labels that were equal become distinct
	    // for exact matching in validateNameField.
	    if (labelEntry == null) {
		labelEntry = new LabelEntry(item.label);
		labels.put(item.label, labelEntry);
	    }

	    ++labelEntry.count;
	    if (labelEntry.count > 1) {
		item.label = item.label + "-" + Integer.toString(labelEntry.count);
	    }
	}

	// Trimming uses the shared empty array when nothing was found.
	if (namedCount != fields.length) {
	    if (namedCount == 0) {
		namedItems = NO_LABELED_ITEMS;
	    } else {
		LabeledItem[] tmp = new LabeledItem[namedCount];
		System.arraycopy(namedItems, 0, tmp, 0, namedCount);
		namedItems = tmp;
	    }
	}

	if (wildcardCount != fields.length) {
	    if (wildcardCount == 0) {
		wildcardItems = NO_LABELED_ITEMS;
	    } else {
		LabeledItem[] tmp = new LabeledItem[wildcardCount];
		System.arraycopy(wildcardItems, 0, tmp, 0, wildcardCount);
		wildcardItems = tmp;
	    }
	}

	// Templates come from the document's ELEMENT_TEMPLATES property; context is dereferenced here,
	// so it must be non-null when templates are wanted.
	if (wantElementTemplates) {
	    ElementTemplates templates = (ElementTemplates)
		context.getDocument().getProperty("ELEMENT_TEMPLATES");

	    ElementTemplate[] selectableTEs = null;
	    if (templates != null) {
		selectableTEs = templates.getAllSelectable();
	    }

	    // A template is offered only when findField returns a field for it. Each kept template is
	    // appended after the plain named fields, labelled by templateLabel.
	    if (selectableTEs != null && selectableTEs.length > 0) {
		// Only keep the templates having a matching field.
		LabeledItem[] tmp = new LabeledItem[selectableTEs.length];
		int tmpCount = 0;

		for (int i = 0; i < selectableTEs.length; ++i) {
		    ElementTemplate template = selectableTEs[i];
		    
		    Field field = findField(template, fields, context);
		    if (field != null) {
			LabeledItem item =
			    new LabeledItem(field,
				template, templateLabel(template, context));
			tmp[tmpCount++] = item;
		    }
		}

		if (tmpCount > 0) {
		    LabeledItem[] newNamedItems =
			new LabeledItem[namedCount + tmpCount];
		    System.arraycopy(namedItems, 0, newNamedItems, 0, namedCount);
		    System.arraycopy(tmp, 0, newNamedItems, namedCount, tmpCount);
		    namedItems  = newNamedItems;
		}
	    }
	}

	// Sorting is skipped when at most one plain named field was found.
	if (namedCount > 1) {
	    Arrays.sort(namedItems, labeledItemCompare);
	}

	if (wildcardCount > 1) {
	    Arrays.sort(wildcardItems, labeledItemCompare);
	}

	// Index 0 holds the named items and index 1 the wildcard items.
	return new LabeledItem[][]{namedItems, wildcardItems};
    }

    /**
     * Returns the first field whose name is the same Name object as the template's name. Returns
     * null if no field matches, or if the template declares a parent XPath that the context does
     * not match.
     */
    private static final Field findField(ElementTemplate template,
	Field[] fields, Element context)
    {
	Name templateName = template.getTemplateName();

	Field field = null;

	// So new LabeledItem(Field, ElementTemplate, String).field=
	// is never invalid.

	for (int i = 0; i < fields.length; ++i) {
	    Field f = fields[i];
	    if (f.getFieldName() == templateName) {
		field = f;
		break;
	    }
	}
	if (field == null) {
	    return null;
	}

	XPath xpath = template.getParentXPath();

	if (xpath != null && !xpath.match(context)) {
	    return null;
	}

	return field;
    }

    /**
     * Joins the formatted template name with its localized title in parentheses.
     */
    private static final String templateLabel(ElementTemplate template,
	Element context)
    {
	StringBuffer buf = new StringBuffer();
	buf.append(template.getTemplateName().format(false, context));
	buf.append('(');
	buf.append(template.getLocalizedTitle());
	buf.append(')');

	return buf.toString();
    }

    private Info validateNameField()
    {
	// Leading and trailing blanks are ignored; an empty name is flagged and nothing is fired.
	String name = nameField.getText().trim();

	if (name.length() == 0) {
	    DialogUtil.badField(nameField);
	    return null;
	}

	Info info = new Info();

        LabeledItem wildcardItem = (LabeledItem)wildcardCombo.getSelectedItem();
	// Without a wildcard, the text must equal an item label exactly, including any "-2" style
	// suffix.
	if (wildcardItem == NOT_A_WILDCARD) {
	    // name should be the label of a non-wildcard field.
	    int fieldIndex = -1;

	    for (int i = 0; i < labeledItems.length; ++i) {
		if (name.equals(labeledItems[i].label)) {
		    fieldIndex = i;
		    break;
		}
	    }

	    if (fieldIndex < 0) {
		DialogUtil.badField(nameField);
		return null;
	    }

	    info.field = labeledItems[fieldIndex].field;
	    info.template = labeledItems[fieldIndex].template;
	    if (info.template == null) {
		info.name = info.field.getFieldName();
	    }
	} else {
	    // With a wildcard, the text is parsed as a qualified name in the context and must belong
	    // to the wildcard's name class. Either failure flags the field and shows an error.
	    info.field = wildcardItem.field;
	    info.name = Name.parse(name, false, context);

	    // Check
	    String error = null;

	    if (info.name == null) {
		error = Msg.msg("FC.malformedQName", name);
	    } else if (!info.field.getFieldNameClass().containsName(info.name)) {
		error = Msg.msg("FC.notMatchedByWildcard",
			    name, wildcardItem.label);
	    }

	    if (error != null) {
		DialogUtil.badField(nameField);
		CommonDialog.showError(this, error);
		return null;
	    }
	}

	return info;
    }

    /*package*/ final void autoCompletion()
    {
	// Completes the typed prefix against labeledItems and narrows the list to the matching items.
	elementList.ensureIndexIsVisible(0);
	    
	String prefix = nameField.getText().trim();
	int len = prefix.length();

	// An empty prefix restores the full list, skipping the reset when the sizes already agree.
	if (len == 0) {
	    if (elementList.getModel().getSize() != labeledItems.length) {
		elementList.setListData(labeledItems);
	    }
	    return;
	}

	autoCompletionList.clear();
	for (int i = 0; i < labeledItems.length; ++i) {
	    LabeledItem item = labeledItems[i];
	    if (item.label.startsWith(prefix)) {
		autoCompletionList.add(item);
	    }
	}

	int n = autoCompletionList.size();
	// When no label starts with the prefix, it beeps and leaves the field and the list unchanged.
	if (n == 0) {
	    getToolkit().beep();
	    return;
	}

	// Extend the prefix with the longest stem shared by all completions.

	String stem = prefix;
	String label = ((LabeledItem)autoCompletionList.get(0)).label;

	// Grows the stem one character of the first match at a time while every match still starts
	// with it. For example, prefix "se" with labels "section", "sect1" and "sect2" gives "sect",
	// because "secti" is not shared by "sect1".
	for (int i = len, m = label.length(); i < m; ++i) {
	    String stem2 = stem + label.charAt(i);
	    int j;

	    for (j = 1; j < n; ++j) {
		if (!((LabeledItem)autoCompletionList.get(j)).label.
			startsWith(stem2)) {
		    break;
		}
	    }

	    if (j == n) {
		// All completions share stem2. Go on searching...
		stem = stem2;
	    } else {
		break;
	    }
	}

	// The text is replaced only when the stem grew.
	if (stem.length() > len) {
	    nameField.setText(stem);
	}

	elementList.setListData(
	    (LabeledItem[])autoCompletionList.toArray(NO_LABELED_ITEMS));
    }

    /**
     * One choice: a field, an optional template, and the label that the list and combo show
     * through toString.
     */
    public static final class LabeledItem
    {
	public Field field;
	public ElementTemplate template;

	/*
	 * Text displayed for this item.
	 */
	public String label;

	public LabeledItem(Field field, ElementTemplate template, String label)
	{
	    this.field = field;
	    this.template = template;
	    this.label = label;
	}

	public String toString()
	{
	    return label;
	}
    }

    /**
     * Per-label counter used to add suffixes to duplicate labels.
     */
    private static final class LabelEntry
    {
	public String label;
	public int count;

	public LabelEntry(String label)
	{
	    this.label = label;
	    count = 0;
	}
    }

    private static final class LabeledItemCompare implements Comparator
    {
	public int compare(Object o1, Object o2)
	{
	    return ((LabeledItem)o1).label.compareTo(((LabeledItem)o2).label);
	}
    }

    /**
     * Result of a choice: only text is set for the Text button; otherwise field is set, plus
     * either name or template.
     */
    public static final class Info
    {
	public boolean text;

	/**
	 * null for a text field.
	 */
	public Field field;

	/**
	 * null when an element template was chosen and for a text field.
	 */
	public Name name;

	/**
	 * Not null when an element template was chosen.
	 */
	public ElementTemplate template;
    }

    /**
     * Class objects looked up once through classForName and then reused.
     */
    static Class fieldChooserClass;
    static Class fieldChooserListenerClass;

    // Same as Class.forName(), but throws a NoClassDefFoundError
    // instead so we don't have to declare that a checked exception can
    // be thrown. 
    static Class classForName(String className) {
	try {
	    return Class.forName(className);
	} 
	catch (ClassNotFoundException ex) {
	    throw new NoClassDefFoundError(ex.getMessage());
	}
    }

}
