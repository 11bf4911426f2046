/*
 * Shows diagnostics as an HTML table in a read-only editor pane inside this scroll pane, and turns
 * clicks on entry numbers into selection of the diagnosed element in the attached document view.
 * setDiagnostics stores the array and rebuilds the HTML. A row gets a link, whose href is the
 * zero-based array index, only when its element belongs to the view's current document.
 * hyperlinkUpdate parses that index back and either selects and scrolls to the element or rebuilds
 * the listing. Call setDocumentView before setDiagnostics, because links are decided when the HTML
 * is built.
 */
package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.Diagnostic;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.StringReader;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * DiagnosticsPane lists Diagnostic-s in a Document.
 *
 * @exclude
 */
public class DiagnosticsPane extends JScrollPane
	implements HyperlinkListener {

	private JEditorPane htmlPane;
 	/**
 	 * Null whenever there is nothing to show; an empty array is never stored here.
 	 */
 	private Diagnostic[] diagnostics = null;
	private DocumentView docView = null;

	/**
	 * Constructor.
	 */
	public DiagnosticsPane() {
 		htmlPane = new JEditorPane();

		HTMLEditorKit kit = (HTMLEditorKit)
			htmlPane.getEditorKitForContentType("text/html");

		StyleSheet css = kit.getStyleSheet();
		css.addRule("body { font-family: sans-serif; font-size: 12pt; }");

		htmlPane.setEditorKit(kit);
		htmlPane.setEditable(false);
		htmlPane.addHyperlinkListener(this);

		getViewport().setView(htmlPane);
	}

	public void setDocumentView(DocumentView docView) {
		this.docView = docView;
	}

	public DocumentView getDocumentView() {
		return docView;
	}

	public void setDiagnostics(Diagnostic[] diagnostics) {
		// Normalize.
		if (diagnostics != null && diagnostics.length == 0) {
			// Collapsing an empty array to null lets listDiagnostics and hyperlinkUpdate test for
			// null alone.
			diagnostics = null;
		}

		this.diagnostics = diagnostics;

		listDiagnostics();
	}

	public Diagnostic[] getDiagnostics() {
		return diagnostics;
	}

	private void listDiagnostics() {
		if (diagnostics == null) {
			// A fresh empty document clears any previous listing.
			htmlPane.setDocument(htmlPane.getEditorKit().createDefaultDocument());
		} else {
			doListDiagnostics();

			// Scroll back to the top-left so a new listing starts at its first entry.
			htmlPane.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
		}
	}

	private void doListDiagnostics() {
		Document doc = (docView == null) ? null : docView.getDocument();

		StringBuffer buf = new StringBuffer();
		// Number column width is the pixel width of the widest label plus 10: with 12 diagnostics,
		// the width of "[12]" plus 10.
		int nw = 10 + htmlPane.getFontMetrics(htmlPane.getFont()).stringWidth(
			"[" + diagnostics.length + "]");

  		buf.append("<html><body>" +
			"<table border='0' cellspacing='1'>\n");

		for (int i = 0; i < diagnostics.length; ++i) {
			Diagnostic diag = diagnostics[i];

			Element diagNode = diag.getDiagnosedElement();
			// A row is linked only when the element exists, a view document exists and both are
			// the same object; any other case shows a plain number.
			boolean nolink = true;

			if (diagNode != null && doc != null) {
				Document diagDoc = diagNode.getDocument();
				nolink = (diagDoc == null || diagDoc != doc);
			}

			String color;

			// Background color depends on the severity level.
			switch (diag.getDiagnosticSeverity()) {
			case 3:
				color = "#FFFFC0";
				break;
			case 4:
				color = "#FFE0C0";
				break;
			case 1:
				color = "#FFFF80";
				break;
			case 2:
				color = "#FF8080";
				break;
			case 5:
				color = "#FFC0C0";
				break;
			default:
				color = "#FFFFFF";
				break;
			}

			buf.append("<tr><td width='");
			buf.append(nw);
			buf.append("' "
				+ "valign='top' bgcolor='");
			buf.append(color);

			if (nolink) {
				buf.append("'>[");
				buf.append(1 + i);
				buf.append("]</td>");
			} else {
				buf.append("'><a href='");
				// The href holds the zero-based index while the label is one-based: the third
				// diagnostic links to "2" and shows "[3]".
				buf.append(i);
				buf.append("'>[");
				buf.append(1 + i);
				buf.append("]</a></td>");
			}

			buf.append("<td valign='top' bgcolor='");
			buf.append(color);
			buf.append("'>");

			String msg = diag.getDiagnosticMessage();
			// Escaping keeps markup characters in the message from being parsed as HTML.
			XMLUtil.escapeXML(msg, buf);

			buf.append("</td></tr>\n");
		}

		buf.append("</table>" +
			"</body></html>");

		try {
			// If reading fails, the exception is swallowed.
			htmlPane.read(new StringReader(buf.toString()), null);
		} catch (IOException ex) {}
	}

	public void hyperlinkUpdate(HyperlinkEvent ev) {
		if (docView == null || diagnostics == null) {
			return;
		}

		// Only clicks are handled; hover enter and exit events are ignored.
		if (ev.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
			return;
		}

		int diagIndex;
		try {
			String s = ev.getDescription();
			diagIndex = Integer.parseInt(s);
		} catch (NumberFormatException ex) {
			// -1 is then rejected by the range check below.
			diagIndex = -1;
		}

		if (diagIndex < 0 || diagIndex >= diagnostics.length) {
			return;
		}

		Element node = diagnostics[diagIndex].getDiagnosedElement();

		Document doc = node.getDocument();
		// The view may show another document than when the listing was built; rebuilding
		// re-evaluates every link against the current document.
		if (doc == null || doc != docView.getDocument()) {
			// Cannot display diagnosed node => revert
			// back to plain diagnostic messages.
			doListDiagnostics();
			return;
		}

		docView.selectNode(node);

		// When no rectangle is returned, the node is still selected but not scrolled to.
		Rectangle r = docView.modelToView(node);
		if (r != null) {
			docView.makeRectangleVisible(r);
		}
	}
}
