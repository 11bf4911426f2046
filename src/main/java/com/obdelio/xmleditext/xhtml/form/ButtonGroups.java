package com.obdelio.xmleditext.xhtml.form;

import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

// .........................................................................
// ButtonGroups
// .........................................................................

/** 
 * Allows to dynamically populate and depopulate <code>ButtonGroup</code>'s.
 *
 * <p>ButtonGroup's allow for at most one selected button within a group
 * (radio button semantic) but do not allow to deselect all the buttons of a
 * group. Each group managed here therefore contains a hidden
 * <em>deselector</em> button which is selected in order to deselect the
 * other buttons.</p>
 */
class ButtonGroups {
	private static final class Info {
		public Object namespace;
		public String name;
		public ButtonGroup buttonGroup;
		public JRadioButton deselector;

		public Info(Object namespace, String name) {
			this.namespace = namespace;
			this.name = name;
			// Its size MUST remain greater than 1.
			buttonGroup = new ButtonGroup();
			// To be used for deselecting the currently selected button.
			deselector = new JRadioButton("", true);
			buttonGroup.add(deselector);
		}

		public Info() {
		}

		public int hashCode() {
			// Identity hash matches the == test in equals; name must be non-null.
			return System.identityHashCode(namespace) ^ name.hashCode();
		}

		public boolean equals(Object obj) {
			if ((obj == null) || !(obj instanceof Info)) {
				return false;
			} else {
				Info other = (Info) obj;
				return (namespace == other.namespace) &&
					name.equals(other.name);
			}
		}
	}

	private static final String INFO_PROPERTY =
		"com.obdelio.xmleditext.xhtml.ButtonGroups.info"; 

	private static HashMap<Info,Info> infoMap = new HashMap<Info,Info>();
	/**
	 * Shared key reused by every lookup; add and remove overwrite both fields before each use.
	 */
	private static Info probe = new Info();

	public static final void add(AbstractButton button, Object namespace,
		String name)
	{
		// Compute key probe.
		probe.namespace = namespace;
		probe.name = name;

		Info info = infoMap.get(probe);

		if (info == null) {
			info = new Info(namespace, name);
			infoMap.put(info, info);
		}

		// An incoming selected button is cleared if the group already has a selection, the
		// deselector included, so joining never changes the group's selection.
		if (button.isSelected()) {
			AbstractButton selected = null;
			for (Enumeration buttons = info.buttonGroup.getElements();
				buttons.hasMoreElements(); )
			{
				AbstractButton b = (AbstractButton) buttons.nextElement();
				if (b.isSelected()) {
					selected = b;
					break;
				}
			}

			if (selected != null) {
				button.setSelected(false);
			}
		}

		info.buttonGroup.add(button);
		// Lets setSelected find the group from the button alone.
		button.putClientProperty(INFO_PROPERTY, info);
	}

	public static final void remove(AbstractButton button, Object namespace,
		String name)
	{
		// Compute key probe.
		probe.namespace = namespace;
		probe.name = name;

		Info info = infoMap.get(probe);
		if (info == null) {
			return;
		}

		info.buttonGroup.remove(button);
		button.putClientProperty(INFO_PROPERTY, null);

		// A count of 1 means only the deselector remains, so the entry is dropped; a later add
		// builds a fresh group.
		if (info.buttonGroup.getButtonCount() == 1) {
			infoMap.remove(probe);
		}
	}

	public static final void setSelected(AbstractButton button,
		boolean selected)
	{
		Info info = (Info) button.getClientProperty(INFO_PROPERTY);
		if (info == null) {
			button.setSelected(selected);
		} else {
			// A ButtonGroup cannot clear its selection, so false selects the hidden deselector
			// instead. This clears whichever button is currently selected, not necessarily this
			// one.
			if (selected) {
				button.setSelected(selected);
			} else {
				// Deselect currently selected button.
				info.deselector.setSelected(true);
			}
		}
	}
}
