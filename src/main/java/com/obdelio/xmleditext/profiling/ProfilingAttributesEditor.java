/*
 * Shows a dialog in which the user picks values for a set of attributes from toggle buttons, then
 * returns edited copies of those attributes. edit calls fillPanel to build one button group per
 * attribute and record each group's starting selection, sizes and shows the dialog, and returns
 * result as ok or cancel left it. Attributes whose definition has a separator get check boxes
 * whose selected texts are joined with that separator; the others get radio buttons plus a
 * trailing "no value" button. The profile menu, clear and reset actions change only selection
 * state. toggleGroups, selectionGroups and attributes share the same index.
 */
package com.obdelio.xmleditext.profiling;

import com.obdelio.xmleditapp.profiling.*;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

public final class ProfilingAttributesEditor extends DialogBase {
    /**
     * When non-null, createForm adds a hint row that mentions it; when null there is no hint row.
     */
    private String repeatShortcut;

    private JPanel panel;
    private JScrollPane scroller;
    private JButton profileButton;
    private JPopupMenu profileMenu;

    // input

    private Attribute[] attributes;
    /**
     * Source of the attribute definitions and the profiles for the menu, set by fillPanel.
     */
    private ProfileSet profileSet;

    // internal

    // First element of each group determines the group's type: if it's a
    // JCheckBox -> the group is a Attribute.separator.value group else the
    // group is a Attribute.value group.
    private JToggleButton[][] toggleGroups;

    // Initial selection state for each group.
    private boolean[][] selectionGroups;

    // output

    private Attribute[] result;

    /**
     * Client property key that links each profile menu item to its Profile.
     */
    private static final String PROFILE_PROP = "PROFILE_PROP";
    /**
     * Client property key that marks the "no value" radio button of a single-valued group.
     */
    private static final String NO_VALUE_PROP = "NO_VALUE_PROP";

    //-----------------------------------------------------------------------
	// Construction
	//-----------------------------------------------------------------------

    public ProfilingAttributesEditor(Component dialogAnchor,
				     String repeatShortcut) {
	super(dialogAnchor, Msg.msg("PAE.title"), true);

	this.repeatShortcut = repeatShortcut;

	initialize(dialogAnchor, 90);
    }

    //-----------------------------------------------------------------------
	// DialogBase overrides
	//-----------------------------------------------------------------------

    protected Component createForm() {
	JPanel mainPanel = new JPanel(new GridBagLayout());

	// Holds the per-attribute labels and buttons that fillPanel adds later.
	panel = new JPanel(new GridBagLayout());
	panel.setBorder(DialogUtil.pxEmptyBorder(5, 5, 5, 5));

	GridBagConstraints c = new GridBagConstraints();
	c.insets.top = 5;
	c.insets.left = 5;
	c.anchor = GridBagConstraints.NORTHWEST;

	// The scroller fills column 0 over rows 0 to 2, and the three buttons stack in column 1.
	scroller = DialogUtil.createScrollPane(panel);
	c.gridx = 0;
	c.gridy = 0; // <- 0
	c.gridheight = 3;
	c.fill = GridBagConstraints.BOTH;
	c.weightx = 1.0;
	c.weighty = 1.0;
	c.insets.bottom = 5;
	mainPanel.add(scroller, DialogUtil.px(c));

	String msg;

	msg = Msg.msg("PAE.profile");
	IconResource ir = new IconResource(ProfilingAttributesEditor.class, "combo.png");
	profileButton = new JButton(DialogUtil.buttonLabel(msg), ir);
	// Reuses the same icon so the button looks the same when disabled.
	profileButton.setDisabledIcon(ir);
	profileButton.setHorizontalTextPosition(AbstractButton.LEADING);
	DialogUtil.setMnemonic(profileButton, msg);
	profileButton.addActionListener(this);
	profileButton.setActionCommand("showProfileMenu");
	c.gridx++;
	c.gridheight = 1;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.weightx = 0.0;
	c.weighty = 0.0;
	c.insets.bottom = 0;
	c.insets.right = 5;
	mainPanel.add(profileButton, DialogUtil.px(c));

	msg = Msg.msg("PAE.clear");
	JButton button = new JButton(DialogUtil.buttonLabel(msg));
	DialogUtil.setMnemonic(button, msg);
	button.addActionListener(this);
	button.setActionCommand("clearAttributes");
	c.gridy++; // <- 1
	mainPanel.add(button, DialogUtil.px(c));

	msg = Msg.msg("PAE.reset");
	button = new JButton(DialogUtil.buttonLabel(msg));
	DialogUtil.setMnemonic(button, msg);
	button.addActionListener(this);
	button.setActionCommand("resetAttributes");
	c.gridy++; // <- 2
	c.insets.bottom = 5;
	mainPanel.add(button, DialogUtil.px(c));

	// The hint goes in row 3 and spans both columns.
	if (repeatShortcut != null) {
	    msg = Msg.msg("PAE.repeatHint", repeatShortcut);
	    HintLabel hl = new HintLabel(msg);
	    c.gridx = 0;
	    c.gridy++; // <- 3
	    c.gridwidth = 2;
	    c.insets.top = 2;
	    mainPanel.add(hl, DialogUtil.px(c));
	}

	return mainPanel;
    }

    /**
     * The menu is built on the first call only and reused afterwards.
     */
    public void showProfileMenu() {
	if (profileMenu == null) {
	    profileMenu = new JPopupMenu();

	    ActionListener listener = new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
			Profile profile = (Profile)
			    ((JMenuItem) e.getSource()).getClientProperty(PROFILE_PROP);
			applyProfile(profile);
		    }
		};

	    // The value 40 caps both the number of menu entries and the length of each shown id. For a
	    // 50-character id, it keeps the first 19 and last 20 characters around an ellipsis, giving
	    // 40 characters.
	    int max = 40;
	    Profile[] profiles = profileSet.profiles;
	    for (int i = 0, n = Math.min(max, profiles.length); i < n; ++i) {
		Profile profile = profiles[i];

		String id = profile.id;
		int len = id.length();
		if (len > max) {
		    String prefix = id.substring(0, max/2 - 1);
		    String suffix = id.substring(len - max/2);
		    id = prefix + "\u2026" + suffix;
		}

		JMenuItem mi = profileMenu.add(id);
		mi.putClientProperty(PROFILE_PROP, profile);
		mi.addActionListener(listener);

		if (profile.description != null) {
		    String hint;

		    // Multi-line descriptions are converted to HTML so the tooltip keeps their line
		    // breaks.
		    if (profile.description.indexOf('\n') < 0) {
			hint = profile.description;
		    } else {
			hint = DialogUtil.multiLineToHTML(profile.description);
		    }

		    mi.setToolTipText(hint);
		}
	    }
	}

	// Show below profileButton, right-aligned with it.
	Dimension pref = profileMenu.getPreferredSize();
	// The x offset of the button width minus the menu width lines up the right edges.
	profileMenu.show(profileButton,
			 profileButton.getWidth() - pref.width,
			 profileButton.getHeight());
    }

    /**
     * An attribute that the profile does not mention gets an empty value list, so its group ends
     * up cleared.
     */
    private void applyProfile(Profile profile) {
	for (int i = 0, n = attributes.length; i < n; ++i) {
	    Attribute attr = attributes[i];

	    String[] values = StringList.EMPTY_LIST;
	    AttributeUse attrUse = profile.getAttributeUse(attr.name);
	    if (attrUse != null) {
		values = attrUse.values;
	    }

	    JToggleButton[] group = toggleGroups[i];

	    // Selecting "no value" first means it stays selected when no value matches. If a value
	    // matches, the ButtonGroup moves the selection to that value. Check-box groups have no
	    // such button, so this loop does nothing for them.
	    for (JToggleButton b : group) {
		if (b.getClientProperty(NO_VALUE_PROP) != null) {
		    b.setSelected(true);
		    break;
		}
	    }

	    for (JToggleButton b : group) {
		if (b.getClientProperty(NO_VALUE_PROP) == null) {
		    // Matches by button text, which has any marker prefix already stripped.
		    b.setSelected(StringList.contains(values, b.getText()));
		}
	    }
	}
    }

    /**
     * Leaves each radio group on "no value" and every check box unchecked.
     */
    public void clearAttributes() {
	for (JToggleButton[] group : toggleGroups) {
	    for (JToggleButton b : group) {
		b.setSelected(b.getClientProperty(NO_VALUE_PROP) != null);
	    }
	}
    }

    /**
     * Restores the snapshot that fillPanel took when the dialog was filled.
     */
    public void resetAttributes() {
	for (int i = 0; i < toggleGroups.length; ++i) {
	    JToggleButton[] group = toggleGroups[i];
	    boolean[] group_ = selectionGroups[i];

	    for (int j = 0; j < group.length; ++j) {
		group[j].setSelected(group_[j]);
	    }
	}
    }

    /**
     * Builds result from copies of the input attributes. Each value is rebuilt from the selected
     * buttons in group order. For example, with separator ',' and check boxes A and C selected,
     * the value is "A,C".
     */
    public void ok() {
	result = new Attribute[attributes.length];
	for (int i = 0, n = attributes.length; i < n; ++i) {
	    Attribute attr = attributes[i].copy();
	    // Without this, an empty selection or "no value" would keep the old value in the copy.
	    attr.value = null; // to avoid surprises.
	    result[i] = attr;

	    AttributeDefinition attrDef =
		profileSet.getAttributeDefinition(attr.name);
	    // Falls back to a definition with no separator, as fillPanel does, so it agrees with the
	    // radio group built for this attribute.
	    if (attrDef == null) {
		attrDef = new AttributeDefinition(attr.name,
						  StringList.EMPTY_LIST,
						  StringList.EMPTY_LIST,
						  '\0');
	    }

	    char separator = attrDef.separator;
	    StringBuilder buf = new StringBuilder();

	    JToggleButton[] group = toggleGroups[i];
	    for (JToggleButton b : group) {
		if (b.isSelected()) {
		    if (b.getClientProperty(NO_VALUE_PROP) != null) {
			// restore the absence of value.
			buf = null;
			break;
		    } else {
			// A separator goes only between texts; a radio group never has more than one selected
			// value.
			if (separator != '\0') {
			    if (buf.length() > 0) {
				buf.append(separator);
			    }
			}

			buf.append(b.getText());
		    }
		}
	    }

	    // An empty selection also leaves the value null.
	    if (buf != null && buf.length() > 0) {
		attr.value = buf.toString();
	    }
	}

	setVisible(false);
	dispose();
    }

    public void cancel() {
	// A null result tells edit's caller that the dialog was cancelled.
	result = null;
	setVisible(false);
	dispose();
    }

    //-----------------------------------------------------------------------
	// Implementation
	//-----------------------------------------------------------------------

    public Attribute[] edit(Attribute[] attributes, ProfileSet profileSet) {
	// The panel must be filled before its preferred size is read below.
	fillPanel(attributes, profileSet);

	// Make scroller not bigger than 600x400.
	Dimension maxSize = scroller.getPreferredSize();
	// Caps only the larger dimension; a smaller preferred size is kept as it is.
	Dimension maxPrefSize = DialogUtil.pxDimension(600, 400);
	if (maxSize.width > maxPrefSize.width) {
	    maxSize.width = maxPrefSize.width;
	}
	if (maxSize.height > maxPrefSize.height) {
	    maxSize.height = maxPrefSize.height;
	}
	scroller.setPreferredSize(maxSize);

	// A bit hackish, but makes pressing Enter to activate "OK".
	getRootPane().setDefaultButton(dialogButtons[0]);

	// Packing after setting the preferred size makes the capped size take effect.
	pack();

	setLocationRelativeTo(dialogAnchor);

	JToggleButton firstButton = null;
	if (toggleGroups.length > 0) {
	    // focus the first toggle button.
	    JToggleButton[] firstGroup = toggleGroups[0];
	    if (firstGroup.length > 0) {
		firstButton = firstGroup[0];
	    }
	}

	if (firstButton != null) {
	    firstButton.requestFocus();
	}

	// Cleared before showing, so only ok leaves a non-null result.
	result = null;
	setVisible(true);
	return result;
    }

    /**
     * For each attribute it adds a label, then one button per value, and records the starting
     * selection.
     */
    private void fillPanel(Attribute[] attributes, ProfileSet profileSet) {
	this.attributes = attributes;
	int nattrs = this.attributes.length;
	this.profileSet = profileSet;

	toggleGroups = new JToggleButton[nattrs][];
	selectionGroups = new boolean[nattrs][];

	Font buttonFont = null;
	Font noValueFont = null;

	GridBagConstraints c = new GridBagConstraints();
	c.gridx = 0;
	// Starting at -1 makes the first gridy++ put the first label in row 0, which also gets no top
	// inset.
	c.gridy = -1; // work around GridBagLayout "feature".
	c.anchor = GridBagConstraints.WEST;

	for (int i = 0; i < nattrs; ++i) {
	    Attribute attr = attributes[i];

	    AttributeDefinition attrDef =
		profileSet.getAttributeDefinition(attr.name);
	    if (attrDef == null) {
		attrDef = new AttributeDefinition(attr.name,
						  StringList.EMPTY_LIST,
						  StringList.EMPTY_LIST,
						  '\0');
	    }

	    String[] values = attrDef.values;
	    boolean multiValued = attrDef.separator != '\0';

	    String[] existingValues;
	    if (attr.value == null) {
		existingValues = StringUtil.EMPTY_LIST;
	    } else {
		// A space separator splits the value as an XML whitespace list; any other separator splits
		// on that character.
		if (attrDef.separator == '\0') {
		    existingValues = new String[] { attr.value };
		} else if (attrDef.separator == ' ') {
		    existingValues = XMLText.splitList(attr.value);
		} else {
		    existingValues = StringUtil.split(attr.value,
						      attrDef.separator);
		}
	    }

	    // Blank pieces are dropped. For example, "a, ,b" with ',' gives p=3 and m=2, so the array
	    // is cut to ["a","b"].
	    int p = existingValues.length;
	    String[] trimmedValues = new String[p];
	    int m = 0;
	    for (int j = 0; j < p; ++j) {
		String v = existingValues[j].trim();
		if (v.length() != 0) {
		    trimmedValues[m++] = v;

		    // A value missing from the definition is still offered, with a marker prefix that the
		    // button loop strips and shows in red.
		    if (!StringList.contains(values, v)) { // error actually.
			values = ArrayUtil.append(values, "\uE123"+v);
		    }
		}
	    }
	    // ignore empty strings.
	    if (m != p) {
		trimmedValues = ArrayUtil.trimToSize(trimmedValues, m);
	    }

	    JLabel label = new JLabel(attr.name.format(true, attr.element));
	    c.gridy++;
	    c.gridx = 0;
	    c.gridwidth = 2;
	    c.insets.top = (c.gridy == 0 ? 0 : 10);
	    c.insets.left = 0;
	    panel.add(label, DialogUtil.px(c));

	    // Assume that as long as each value is not too long, we can pack
	    // values around horizontally.
	    boolean wide = true;
	    // Two buttons share a row only if every value is 30 characters or shorter.
	    for (String v : values) {
		if (v.length() > 30) {
		    wide = false;
		    break;
		}
	    }

	    int nattrValues = values.length;
	    // Radio groups get one extra slot for the "no value" button.
	    int nbuttons = nattrValues + (multiValued ? 0 : 1);
	    JToggleButton[] group = new JToggleButton[nbuttons];
	    boolean[] group_ = new boolean[nbuttons];
	    ButtonGroup bg = (multiValued ? null : new ButtonGroup());

	    int j = 0;
	    for (j = 0; j < nattrValues; ++j) {
		String v = values[j];
		Color special = null;

		if (v.startsWith("\uE123")) {
		    v = v.substring(1);
		    special = Color.red;
		}

		JToggleButton b;
		if (multiValued) {
		    b = new JCheckBox(v);
		} else {
		    b = new JRadioButton(v);
		    bg.add(b);
		}

		// One plain font is derived from the first button and shared by all value buttons.
		if (buttonFont == null) { // first time only.
		    Font font = b.getFont();
		    buttonFont = new Font(font.getFamily(), Font.PLAIN, font.getSize());
		}
		b.setFont(buttonFont);

		if (special != null) {
		    b.setForeground(special);
		}

		group[j] = b;

		// The starting selection is saved so resetAttributes can restore it.
		group_[j] = StringList.contains(trimmedValues, v);
		b.setSelected(group_[j]);

		// In wide layout, even j starts a new row in column 0 and odd j goes to column 1. For
		// example, j=0 and j=1 share a row and j=2 starts the next row. Otherwise each button
		// takes its own row across both columns.
		if (j % 2 == 0 || !wide) {
		    c.gridy++;
		    c.gridx = 0;
		} else {
		    c.gridx++;
		}
		c.gridwidth = (wide ? 1 : 2);
		c.insets.top = 1;
		c.insets.left = 20;

  		panel.add(b, DialogUtil.px(c));
	    }

	    if (!multiValued) { // radio button group also offers a "no value" choice.
		JRadioButton b = new JRadioButton(Msg.msg("PAE.noValue"));
		bg.add(b);
		b.putClientProperty(NO_VALUE_PROP, Boolean.TRUE);

		if (noValueFont == null) { // first time only.
		    Font font = b.getFont();
		    noValueFont = new Font(font.getFamily(), Font.ITALIC, font.getSize());
		}
		b.setFont(noValueFont);

		// After the loop j equals nattrValues, so "no value" is always the last element of the
		// group.
		group[j] = b;

		// Selected only when the attribute had no value at all.
		group_[j] = (attr.value == null);
		b.setSelected(group_[j]);

		if (j % 2 == 0 || !wide) {
		    c.gridy++;
		    c.gridx = 0;
		} else {
		    c.gridx++;
		}
		c.gridwidth = (wide ? 1 : 2);
		c.insets.top = 1;
		c.insets.left = 20;

		panel.add(b, DialogUtil.px(c));
	    }

	    // Stored at index i so the other methods can pair each group with attributes[i].
	    toggleGroups[i] = group;
	    selectionGroups[i] = group_;
	}
    }
}
