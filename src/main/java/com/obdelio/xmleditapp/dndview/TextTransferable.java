/*
 * Carries dragged text for AWT drag and drop. The constructor checks whether the string is an XML
 * payload made of an XML declaration plus an "xxe-dragged-selection-in" processing instruction
 * naming a URL. If so, it keeps the raw string as draggedXML and offers the extracted text, and it
 * also tries to read the text as a URL and a file. The flavor list is built lazily: string always,
 * plus URI list, file list and dragged-XML only when the matching field is set. getTransferData
 * returns the matching field or throws UnsupportedFlavorException.
 */
package com.obdelio.xmleditapp.dndview;

import com.obdelio.guiutil.URIListDataFlavor;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.clipboard.ClipboardFormat;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

final class TextTransferable implements Transferable {
	// DRAGGED_XML_FLAVOR
	// ---------------------------------------------------------------------

	public static final DataFlavor DRAGGED_XML_FLAVOR = new DataFlavor(
			"application/x-xe-dragged+xml; class=java.lang.String", null);

	// ---------------------------------------------------------------------

	public final String draggedXML;

	/**
	 * text holds the extracted content when a dragged-XML payload was recognised, otherwise the
	 * given string.
	 */
	public final String text;
	public final URL url;
	public final File file;

	private DataFlavor[] dataFlavors;

	public TextTransferable(String theText) {
		String xml = draggedXMLToText(theText, null);

		if (xml != null) {
			draggedXML = theText;
			theText = xml;
		} else {
			draggedXML = null;
		}

		text = theText;

		URL theURL = null;
		File theFile = null;

		try {
			// A malformed URL leaves both url and file null.
			theURL = URLUtil.createURL(text);
			theFile = URLUtil.urlToFile(theURL);
		} catch (MalformedURLException e) {
			// OK, URL is null.
		}

		url = theURL;
		file = theFile;
	}

	// static:
	// ---------------------------------------------------------------------

	private static final String DRAG_PI_START = "<?xxe-dragged-selection-in ";

	/**
	 * Returns null unless s starts with an XML declaration followed by the drag processing
	 * instruction, and that instruction's trimmed content parses as a URL. The instruction is cut
	 * out and the rest is parsed with ClipboardFormat. A single text node yields its text, and
	 * other content yields the XML without the instruction. urlRef[0], when given, receives the
	 * URL.
	 */
	public static String draggedXMLToText(String s, URL[] urlRef) {
		// Check for "<?xml " prefix.
		if (!s.startsWith("<?xml ")) {
			return null;
		}

		// Check for "?>" which follows the XML declaration.
		int i1 = 6;
		int i2 = s.indexOf("?>", i1);
		if (i2 < 0) {
			return null;
		}
		i2 += "?>".length();

		// Check for DRAG_PI_START.
		i1 = s.indexOf(DRAG_PI_START, i2);
		if (i1 < 0) {
			return null;
		}
		// Counts from the instruction start to the end of s, so s.length() - xmlLength recovers
		// that start after i1 is reused. Example: length 100, instruction at 40, xmlLength 60,
		// delete(40, i1).
		int xmlLength = s.length() - i1;

		// Check for DRAG_PI_START & "?>".
		i2 = i1 + DRAG_PI_START.length();
		i1 = s.indexOf("?>", i2);
		if (i1 < 0) {
			return null;
		}
		i1 += "?>".length();

		// Check for URL & valid XML.
		URL url = null;

		String s2 = s.substring(i2, i1 - "?>".length()).trim();
		if (s2.length() > 0) {
			try {
				url = URLUtil.createURL(s2);
			} catch (MalformedURLException e) {
			}
		}
		if (url == null) {
			return null;
		}

		// Remove DRAG_PI.
		String xml = new StringBuilder(s).delete(s.length() - xmlLength, i1)
				.toString();

		Node[] nodes = ClipboardFormat.parse(xml);
		if (nodes == null) {
			return null;
		} else if ((nodes.length == 1) && (nodes[0].getType() == Node.Type.TEXT)) {
			xml = ((Text) nodes[0]).getText();
		}

		if (urlRef != null) {
			urlRef[0] = url;
		}
		return xml;
	}

	// ---------------------------------------------------------------------
	// Transferable interface
	// ---------------------------------------------------------------------

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		DataFlavor[] flavors = doGetTransferDataFlavors();

		for (DataFlavor f : flavors) {
			if (f.match(flavor)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		// A copy is returned so callers cannot alter the cached array.
		return doGetTransferDataFlavors().clone();
	}

	private DataFlavor[] doGetTransferDataFlavors() {
		if (dataFlavors == null) {
			dataFlavors = new DataFlavor[] { DataFlavor.stringFlavor };
			if (url != null) {
				dataFlavors = ArrayUtil.append(dataFlavors,
						URIListDataFlavor.INSTANCE);
			}
			if (file != null) {
				dataFlavors = ArrayUtil.append(dataFlavors,
						DataFlavor.javaFileListFlavor);
			}
			if (draggedXML != null) {
				dataFlavors = ArrayUtil.append(dataFlavors,
						DRAGGED_XML_FLAVOR);
			}
		}

		return dataFlavors;
	}

	@Override
	public Object getTransferData(DataFlavor flavor)
			throws UnsupportedFlavorException, IOException {
		Object data = null;

		// When a field is null for the requested flavor, data stays null and the flavor is
		// reported as unsupported.
		if (flavor.isFlavorJavaFileListType()) {
			if (file != null) {
				ArrayList<File> files = new ArrayList<File>();
				files.add(file);
				data = files;
			}
		} else if (flavor.equals(URIListDataFlavor.INSTANCE)) {
			if (url != null) {
				data = url.toExternalForm();
			}
		} else if (flavor.equals(DRAGGED_XML_FLAVOR)) {
			data = draggedXML;
		} else if (flavor.equals(DataFlavor.stringFlavor)) {
			data = text;
		}

		if (data == null) {
			throw new UnsupportedFlavorException(flavor);
		}

		return data;
	}
}
