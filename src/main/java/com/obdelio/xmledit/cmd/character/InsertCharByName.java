package com.obdelio.xmledit.cmd.character;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.ItemSelectorDialog;
import com.obdelio.guiutil.TextIcon;
import com.obdelio.guiutil.ZebraRenderer;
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

import javax.swing.JList;

/**
 * Inserts a character at the caret/selection using the Insert Character by
 * Name dialog.
 */
public class InsertCharByName extends RecordableCommand
{
	private CharEntities charEnts;
	private String charSpec;

	private HashMap<String, Object> propNameToCharEnts;
	// Cache for previously loaded character entities. Used by
	// loadFromProperty(String).

	/**
	 * Creates a new command.
	 */
	public InsertCharByName()
	{
		propNameToCharEnts = new HashMap<String, Object>();
	}

	public boolean prepare(DocumentView view, String parameter, int x,
		int y)
	{
		charEnts = null;

		charSpec = null;

		if (!view.canInsertString())
			return false;

		// Does parameter have an optional [xxx] prefix?
		if (parameter != null) {
			if (parameter.startsWith("[DocBook]")) {
				charEnts = CharEntities.getDocBookInstance();
			} else if (parameter.startsWith("[$")) {
				int endBracket = parameter.indexOf(']', 2);

				if (endBracket > 2) {
					charEnts = loadFromProperty(parameter.substring(2,
								endBracket));
				}
			}
		}

		// Then try ENTITIES_PROPERTY.
		if (charEnts == null) {
			Entities ents = (Entities)view.getDocument().getProperty(
				Constants.ENTITIES_PROPERTY);

			if (ents != null) {
				charEnts = ents.getCharEntities();

				if (charEnts != null && charEnts.size() == 0)
					charEnts = null;
			}
		}

		// Then try Java system property
		// "<CONFIGURATION_NAME_PROPERTY>.characterEntities".
		if (charEnts == null) {
			String confName = (String)view.getDocument().getProperty(
				Constants.CONFIGURATION_NAME_PROPERTY);

			if (confName != null) {
				charEnts = loadFromProperty(confName + ".characterEntities");
			}
		}

		// Finally, fallback to DocBook character entities.
		if (charEnts == null && parameter != null &&
			parameter.startsWith("[DocBookIfNone]")) {
			charEnts = CharEntities.getDocBookInstance();
		}

		if (charEnts == null)
			return false;

		if (parameter != null) {
			int endBracket = parameter.indexOf(']');

			if (endBracket < 0) {
				charSpec = parameter.trim();
			} else {
				charSpec = parameter.substring(endBracket+1).trim();
			}

			if (charSpec.length() == 0)
				charSpec = null;

			if (charSpec != null) {
				char ch = InsertCharSequence.parseChar(charSpec, charEnts);

				if (ch == 0)
					return false;
			}
		}

		return true;
	}

	// Load character entities from the URL specified by a system property.
	private CharEntities loadFromProperty(String propName)
	{
		Object charEnts = propNameToCharEnts.get(propName);

		if (charEnts == null) {
			String propValue = System.getProperty(propName);

			if (propValue != null) {
				propValue = propValue.trim();

				if (propValue.length() > 0) {
					charEnts = Boolean.FALSE;

					URL url = null;

					try {
						url = new URL(propValue);
					} catch (MalformedURLException ex) {
					}

					if (url != null) {
						CharEntities charEnts2 = new CharEntities();

						try {
							CharEntities.load(url, charEnts2);

							charEnts = charEnts2;
						} catch (IOException ex) {
						}
					}

					propNameToCharEnts.put(propName, charEnts);
				}
			}
		}

		if (charEnts != null && (charEnts instanceof CharEntities)) {
			return (CharEntities)charEnts;
		} else {
			return null;
		}
	}

	protected Object doExecute(DocumentView view, String parameter,
		int x, int y)
	{
		final String title = Msg.msg("ICN.title");

		if (charSpec == null) {
			CharSpecSelectorDialog chooser =
				new CharSpecSelectorDialog(view.getPanel(), title);

			charSpec = chooser.selectChar();

			if (charSpec == null)
				return EXECUTION_FAILED;
		}

		char ch = InsertCharSequence.parseChar(charSpec, charEnts);

		if (ch == 0)
			return EXECUTION_FAILED;

		String s = Character.toString(ch);

		view.insertString(s);

		view.addToCommandHistory(this, makeParameter(parameter, charSpec),
			title);

		view.notifyContextChangeListeners();

		return null;
	}

	private final static String makeParameter(String paramWithPrefix,
		String charSpec)
	{
		StringBuilder buf = new StringBuilder();

		int endBracket;
		if (paramWithPrefix != null && paramWithPrefix.startsWith("[") &&
			(endBracket = paramWithPrefix.indexOf(']', 1)) > 1) {
			buf.append(paramWithPrefix.substring(0, endBracket+1));
			buf.append(' ');
		}

		buf.append(charSpec);

		return buf.toString();
	}

	// ------------------------------------------------------------------------
	// CharSpecSelectorDialog
	// ------------------------------------------------------------------------

	private final class CharSpecSelectorDialog extends ItemSelectorDialog
	{
		public CharSpecSelectorDialog(Component component, String title)
		{
			super(component, title, 15, 10);

			list.setCellRenderer(new CharSpecRenderer());

			setSingleClick(true);
			setPressSpaceToAppend(true);
		}

		protected HintLabel createHint()
		{
			return new HintLabel(Msg.msg("ICN.otherCharSpecsHint",
					"TAB", "\\t \\11 \\x9 \\u0009 U+0009 &#9; &#x9; 011 0x9"));
		}

		protected Object checkedValue(Object[] array, String itemVal)
		{
			if (super.checkedValue(array, itemVal) == null)
				return null;

			char ch = InsertCharSequence.parseChar(itemVal, charEnts);

			if (ch == '\0')
				return null;

			return itemVal;
		}

		public String selectChar()
		{
			CharEntities.Entry[] charEntArray = charEnts.getAll();
			int n = charEntArray.length;

			String[] charSpecList = new String[n];
			for (int i = 0; i < n; ++i) {
				charSpecList[i] = charEntArray[i].getName();
			}

			return (String)selectItem(charSpecList, true, null);
		}
	}

	public final class CharSpecRenderer extends ZebraRenderer
	{
		private TextIcon icon; // Singleton.

		public CharSpecRenderer()
		{
			setHorizontalTextPosition(LEFT);
			setIconTextGap(AWTUtil.px(10));
		}

		public Component getListCellRendererComponent(JList<?> list,
			Object value, int index, boolean selected, boolean cellHasFocus)
		{
			super.getListCellRendererComponent(list, value, index, selected,
				cellHasFocus);

			if (icon == null) {
				Font font = new Font("Serif", Font.BOLD, AWTUtil.pxFontSize(
						getFont(), 2));

				icon = new TextIcon(" ", font, new Color(0xB0, 0x00, 0x00),
					new Color(0xF0, 0xF0, 0xB0), list);
			}

			String charSpec = (String)value;
			int scalar = charEnts.getChar(charSpec);
			char ch = (char)scalar;

			icon.setText(Character.toString(ch), list);
			setIcon(icon);

			return this;
		}
	}
}
