package com.obdelio.xslcustom;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.awt.Color;
import java.awt.Rectangle;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableModel;

/**
 * Utility methods.
 */
final class UIHelper
{
	private UIHelper()
	{
	}

	private static final Color LITERAL_COLOR = new Color(0xFF, 0xFF, 0xF0);
	private static final Color EXPR_COLOR = new Color(0xF0, 0xFF, 0xF0);
	private static final Color NODES_COLOR = new Color(0xF0, 0xF0, 0xFF);

	public static void colorize(JTextArea area, Entry entry)
	{
		Color color = null;

		if (entry != null) {
			if (entry.stockValue != null)
				color = LITERAL_COLOR;
			else if (entry.stockValueExpr != null)
				color = EXPR_COLOR;
			else if (entry.stockValueNodesWrapper != null)
				color = NODES_COLOR;
		}

		if (color == null)
			color = area.getParent().getBackground();

		area.setBackground(color);
	}

	public static void setText(JTextArea area, String text)
	{
		if (text == null)
			text = "";
		else if (text.startsWith("<?xml version=\"1.0\"?>"))
			text = text.substring("<?xml version=\"1.0\"?>".length());

		area.setText(text);
		area.setCaretPosition(0);
	}

	public static String confirmValue(JTextArea area)
	{
		String text = area.getText();

		// Add the "<?xml version="1.0"?>" declaration?
		text = checkXML(text, area);
		if (text == null)
			return null;

		if (!text.startsWith("<?xml version=\"1.0\"?>")) {
			// Trim whitespace?
			text = checkWhitespace(text, area);
		}

		return text;
	}

	private static String checkXML(String text, JTextArea area)
	{
		if (((text.indexOf("</") >= 0) && (text.indexOf('>') >= 0)) ||
		    ((text.indexOf("/>") >= 0) && (text.indexOf('<') >= 0))) {

			int confirm = Alert.confirm(area,
				Msg.msg("confirmCustomXMLValue"),
				JOptionPane.YES_NO_CANCEL_OPTION);

			switch (confirm) {
			case JOptionPane.YES_OPTION:
				text = "<?xml version=\"1.0\"?>" + text;
				break;
			case JOptionPane.NO_OPTION:
				break;
			default:
				area.selectAll();
				area.requestFocus();
				text = null;
				break;
			}
		}

		return text;
	}

	private static String checkWhitespace(String text, JTextArea area)
	{
		String trimmed = text.trim();

		if (!trimmed.equals(text)) {
			int confirm = Alert.confirm(area,
				Msg.msg("confirmTrimCustomValue"),
				JOptionPane.YES_NO_CANCEL_OPTION);

			switch (confirm) {
			case JOptionPane.YES_OPTION:
				text = trimmed;
				break;
			case JOptionPane.NO_OPTION:
				break;
			default:
				area.selectAll();
				area.requestFocus();
				text = null;
				break;
			}
		}

		return text;
	}

	public static String normalizeWhitespace(String text)
	{
		if (text.startsWith("<?xml version=\"1.0\"?>"))
			text = text.substring("<?xml version=\"1.0\"?>".length());

		StringBuilder buffer = new StringBuilder();

		char previous = '\u0000';
		for (char c: text.toCharArray()) {
			if (Character.isWhitespace(c))
				c = ' ';

			if (c == ' ') {
				if (previous == ' ')
					continue; // Collapse.
				buffer.append('\u00B7'); // MIDDLE DOT
			} else {
				buffer.append(c);
			}

			previous = c;
		}

		return buffer.toString();
	}

	public static void showRow(JTable table, int row)
	{
		int numRows = table.getRowCount();

		if (row < 0)
			row = 0;
		else if (row >= numRows)
			row = numRows - 1;

		Rectangle rect = table.getCellRect(row, 0, true);
		table.scrollRectToVisible(rect);
	}

	public static URL documentationURL(JTable table,
		String href, URL base, String slot, PrefixPreferences prefPrefs)
	{
		if (href == null)
			return null;

		// Does "href" contain "%{slot}"?

		final String start = "%{"+ slot;
		final int startLen = start.length();

		int first = href.indexOf(start);
		int last = -1;

		if (first >= 0) {
			last = href.indexOf('}', first+startLen);
		}

		if (!((first >= 0) && (last >= first+startLen))) {
			first = -1;
		}

		if (first >= 0) {
			// OK

			String pat = href.substring(first, last+1);
			String prefixed = null; // default value

			TableModel tableModel = table.getModel();
			int row;

			// 1. Name of the entry selected in the table.

			if ((prefixed == null) && (0 <= (row = table.getSelectedRow()))) {
				Name name = (Name) tableModel.getValueAt(row, 0);
				prefixed = name.format(true, prefPrefs);
			}

			// 2. Name of the first entry in the table.

			if ((prefixed == null) && (0 < tableModel.getRowCount())) {
				Name name = (Name) tableModel.getValueAt(0, 0);
				prefixed = name.format(true, prefPrefs);
			}

			// 3. Extract the default value from "href".

			if (prefixed == null) {
				int i = href.indexOf('|', first+startLen);

				if ((i >= first+startLen) && (i+1 < last)) {
					prefixed = href.substring(i+1, last).trim();

					if (prefixed.length() == 0)
						prefixed = null;
				}
			}

			// 4. Default value "". I.e. the slot is replaced by nothing.

			if (prefixed == null) {
				prefixed = "";
			}

			href = StringUtil.replaceAll(href, pat,
				URIComponent.quotePath(prefixed));
		}

		URL url = null;

		try {
			url = URLUtil.createURL(href);
		} catch (MalformedURLException ex) {
			// Ignored.
		}

		if (url == null) {
			// Give XML catalogs a chance.
			try {
				url = XMLCatalogs.resolveURI(href, base);
			} catch (MalformedURLException ex) {
				// Ignored.
			}
		}

		return url;
	}
}
