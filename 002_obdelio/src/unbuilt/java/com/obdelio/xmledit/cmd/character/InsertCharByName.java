/*
 * Inserts one character chosen by its entity name. prepare picks a set of character entities from
 * the sources listed below, taking the first that yields one, and can read a character name from
 * the text after the closing bracket of the parameters. It stores both in fields that doExecute
 * and the list renderer later read, so prepare must run first. doExecute shows a name picker only
 * when no name was given, inserts the character, and records parameters that include the chosen
 * name.
 */
package com.obdelio.xmledit.cmd.character;

import com.obdelio.guiutil.ItemSelectorDialog;
import com.obdelio.guiutil.TextIcon;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.load.CharEntities;
import com.obdelio.xml.load.Entities;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

public class InsertCharByName extends RecordableCommand {
	public InsertCharByName() {}

	public boolean prepare(DocumentView view, String parameters,
			int selectionType, int lineNumber) {
		// Both fields are reset so that nothing from an earlier run carries over into this one.
		charEnts = null;
		charName = null;

		if (! view.canInsertString()) {
			return false;
		}

		if (parameters != null) {
			if (parameters.startsWith("[DocBook]")) { //$SYSTEM
				charEnts = CharEntities.getDocBookInstance();
			} else if (parameters.startsWith("[$")) { //$SYSTEM
				// Searching from index 2 skips the "[$" prefix, and k > 2 needs a non-empty name:
				// for "[$foo] bar", k is 5 and the property name is "foo".
				int k = parameters.indexOf(']', 2); //$SYSTEM

				if (k > 2) {
					charEnts = loadFromProperty(parameters.substring(2, k));
				}
			}
		}

		// This is the second source: the document's own entities, used only if the parameters gave
		// none.
		if (charEnts == null) {
			Entities ents = (Entities) view.getDocument().getProperty(
				Constants.ENTITIES_PROPERTY);

			if (ents != null) {
				charEnts = ents.getCharEntities();

				if (charEnts != null && charEnts.size() == 0) {
					// An empty set of character entities counts as none.

					charEnts = null;
				}
			}
		}

		// The third source is a system property named after the document's configuration.
		if (charEnts == null) {
			String conf = (String) view.getDocument().getProperty(
			   Constants.CONFIGURATION_NAME_PROPERTY);

			if (conf != null) {
				// E.g., system property "xmledit.characterEntities".

				charEnts = loadFromProperty(conf + ".characterEntities");
			}
		}

		// "[DocBookIfNone]" is checked last, so the DocBook set is only a fallback here, unlike
		// "[DocBook]" above.
		if (charEnts == null && parameters != null &&
			parameters.startsWith("[DocBookIfNone]")) { //$SYSTEM

			charEnts = CharEntities.getDocBookInstance();
		}

		if (charEnts == null) {
			return false;
		}

		if (parameters != null) {
			// Text after the first ']' is the name, or the whole string if there is no bracket:
			// "[DocBook] eacute" gives "eacute", and "[DocBook]" alone gives an empty name, which
			// becomes null so the picker is shown.
			int k = parameters.indexOf(']');

			if (k < 0) {
				charName = parameters.trim();
			} else {
				charName = parameters.substring(k+1).trim();
			}

			if (charName.length() == 0) {
				charName = null;
			}

			// A negative code from getChar means the name is not in the chosen set, so the command
			// refuses to run.
			if (charName != null && charEnts.getChar(charName) < 0) {
				// This name is invalid.
				return false;
			}
		}

		return true;
	}

	/**
	 * Reads a URL from the named system property, loads entities from it and caches the result per
	 * property name.
	 */
	private CharEntities loadFromProperty(String prop) {
		Object ents = propNameToCharEnts.get(prop);

		if (ents == null) {
			String s = System.getProperty(prop);

			if (s != null) {
				s = s.trim();
			}

			// An unset or blank property is not cached, so it is read again on the next call.
			if (s != null && s.length() > 0) {
				// Remembers failures too.
				ents = Boolean.FALSE;

				URL url = null;

				try {
					url = new URL(s);
				} catch (MalformedURLException ex) {
					// Nothing.
				}

				if (url != null) {
					CharEntities charEnts = new CharEntities();

					try {
						CharEntities.load(url, charEnts);
						ents = charEnts;
					} catch (IOException ex) {
						// Nothing.
					}
				}

				// A bad URL or a failed load leaves Boolean.FALSE in the cache, so it is not
				// retried and later calls return null.
				propNameToCharEnts.put(prop, ents);
			}
		}

		if (ents != null && ents instanceof CharEntities) {
			return (CharEntities) ents;
		} else {
			return null;
		}
	}

	protected Object doExecute(DocumentView view, String parameters,
			int selectionType, int lineNumber) {
		String title = Msg.msg("ICN.title");

		if (charName == null) {
			CharEntities.Entry[] all = charEnts.getAll();
			String[] chars = new String[all.length];

			for (int i = 0; i < all.length; ++i) {
				chars[i] = all[i].getName();
			}

			CharNameSelectorDialog dialog = new CharNameSelectorDialog(
				view.getPanel(), title, 20, 10);

			dialog.setSingleClick(true);
			dialog.setPressSpaceToAppend(true);

			// A null result ends the command without inserting anything or adding to the history.
			charName = (String) dialog.selectItem(chars,
				false, null);

			if (charName == null) {
				return null;
			}
		}

		view.insertString(Character.toString((char)
			charEnts.getChar(charName)));

		// The stored parameters carry the chosen name, so replaying the history entry skips the
		// picker.
		String params = makeParameter(parameters, charName);
		view.addToCommandHistory(this, params, title);

		view.notifyContextChangeListeners();

		return null;
	}

	/**
	 * Keeps a bracketed prefix with at least one character inside and appends the name:
	 * "[DocBook]" with "copy" gives "[DocBook] copy", while null or "[]" gives just "copy".
	 */
	private static final String makeParameter(String parameters,
			String charName) {
		StringBuilder buf = new StringBuilder();

		int k;

		if (parameters != null && parameters.startsWith("[") &&
			(k = parameters.indexOf(']', 1)) > 1) {

			buf.append(parameters.substring(0, k+1));
			buf.append(' ');
		}

		buf.append(charName);

		return buf.toString();
	}

	private final class CharNameSelectorDialog extends ItemSelectorDialog {
		public CharNameSelectorDialog(Component parent, String title,
				int visibleRows, int paddingRows) {
			super(parent, title, visibleRows, paddingRows);
			list.setCellRenderer(new CharNameRenderer());
		}
	}

	public final class CharNameRenderer extends DefaultListCellRenderer {
		private TextIcon icon;

		public CharNameRenderer() {
			setHorizontalTextPosition(JLabel.LEFT);
			setIconTextGap(10);
		}

		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {

			super.getListCellRendererComponent(list, value, index,
				isSelected, cellHasFocus);

			// One icon is made on first use and reused for every cell; only its text changes per
			// cell.
			if (icon == null) {
				int size = getFont().getSize();
				size += 2;

				icon = new TextIcon(" ", new Font("Serif", Font.BOLD, size), //$SYSTEM
					new Color(0xB0, 0, 0), new Color(0xF0, 0xF0, 0xB0),
					list);
			}

			// This reads the enclosing command's charEnts, so it shows whichever set the last
			// prepare chose.
			char ch = (char) charEnts.getChar((String) value);
			icon.setText(Character.toString(ch), list);

			setIcon(icon);

			return this;
		}
	}

	/**
	 * Holds a CharEntities or Boolean.FALSE for each property name.
	 */
	private HashMap<String, Object> propNameToCharEnts = new HashMap<String, Object>();
	private CharEntities charEnts;
	private String charName;
}
