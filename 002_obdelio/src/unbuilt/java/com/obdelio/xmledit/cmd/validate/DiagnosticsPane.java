/*
 * Renders validation diagnostics as an HTML table in a read-only scrollable editor pane and lets
 * the user jump from an entry to its element. setDiagnostics stores the array and rebuilds the
 * HTML, which reads the current view, so the view should be set first. hyperlinkUpdate turns a
 * clicked link back into a diagnostic index and asks the view to select that element.
 */
package com.obdelio.xmledit.cmd.validate;

import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.StringReader;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

public class DiagnosticsPane extends JScrollPane
    implements HyperlinkListener {
    /**
     * Adds a sans-serif 12pt body rule to the HTML kit's style sheet, so every listing rendered
     * later uses that font.
     */
    public DiagnosticsPane() {
        htmlPane = new JEditorPane();
        HTMLEditorKit kit = (HTMLEditorKit)
            htmlPane.getEditorKitForContentType("text/html");
        kit.getStyleSheet().addRule("body { font-family: sans-serif; " +
                                    "font-size: 12pt; }");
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
        // An empty array is stored as null, so getDiagnostics returns null and the pane shows an
        // empty document in both cases.
        if (diagnostics != null && diagnostics.length == 0) {
            diagnostics = null;
        }

        this.diagnostics = diagnostics;
        listDiagnostics();
    }

    public Diagnostic[] getDiagnostics() {
        return diagnostics;
    }

    protected void listDiagnostics() {
        if (diagnostics == null) {
            htmlPane.setDocument(htmlPane.getEditorKit().
                                 createDefaultDocument());
        } else {
            doListDiagnostics();
            // Scrolls back to the top-left after each new listing.
            htmlPane.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
        }
    }

    protected void doListDiagnostics() {
        Document currentDoc = (docView == null) ? null : docView.getDocument();

        StringBuilder buf = new StringBuilder();
        // The number column is as wide as the widest label plus 10 pixels: labels run from [1] to
        // [n], so with 12 diagnostics the width is that of "[12]" plus 10.
        int width = 10 + (htmlPane.getFontMetrics(htmlPane.getFont()).
                          stringWidth("[" + diagnostics.length + "]"));

        buf.append("<html><body><table border='0' cellspacing='0'>\n");

        for (int i = 0; i < diagnostics.length; ++i) {
            Diagnostic diag = diagnostics[i];

            // Diagnoses may concern nodes that belong to the current document,
            // nodes which belong to another document and nodes which do not
            // belong to any document.

            Element elem = diag.getDiagnosedElement();
            boolean diagnosedInAnotherDocument = false;
            // An entry gets no link unless its element exists and belongs to the view's current
            // document; with no view every entry is unlinked.
            if (elem == null || currentDoc == null) {
                diagnosedInAnotherDocument = true;
            } else {
                Document doc = elem.getDocument();
                if (doc == null || doc != currentDoc) {
                    diagnosedInAnotherDocument = true;
                }
            }

            Diagnostic.Severity severity = diag.getDiagnosticSeverity();

            String bgColor;
            // Row colors depend on severity and alternate between two shades by index parity, so
            // adjacent rows of one severity stay distinct.
            boolean odd = ((i % 2) == 1);

            switch (severity) {
            case INVALID_STRUCTURE:
                bgColor = odd ? "#FFA0A0" : "#FF8080";
                break;
            case INVALID_DATA:
                bgColor = odd ? "#FFE0A0" : "#FFE080";
                break;
            case INVALID_REFERENCE:
                bgColor = odd ? "#FFFFA0" : "#FFFF80";
                break;

            case SEMANTIC_ERROR:
                bgColor = odd ? "#FFE0E0" : "#FFC0C0";
                break;
            case SEMANTIC_WARNING:
                bgColor = odd ? "#FFF0E0" : "#FFF0C0";
                break;
            default:
                bgColor = "#FFFFFF";
                break;
            }

            buf.append("<tr><td width='"); buf.append(width);
            buf.append("' valign='top' bgcolor='"); buf.append(bgColor);

            if (diagnosedInAnotherDocument) {
                buf.append("'>[");
                buf.append(Integer.toString(i + 1));
                buf.append("]</td>");
            } else {
                // The href holds the zero-based index while the label is one-based, so the third
                // entry links to 2 and reads [3].
                buf.append("'><a href='");
                buf.append(Integer.toString(i));
                buf.append("'>[");
                buf.append(Integer.toString(i + 1));
                buf.append("]</a></td>");
            }

            buf.append("<td valign='top' bgcolor='");buf.append(bgColor);
            buf.append("'>");

            String msg = diag.getDiagnosticMessage();
            XMLText.escapeXML(msg, buf);

            // Enum order decides this: severities declared up to and including INVALID_REFERENCE
            // may get a link to the first occurrence.
            if (severity.compareTo(Diagnostic.Severity.INVALID_REFERENCE) <= 0) {
                appendLinkToOriginalAnchor(diag, i, currentDoc, buf);
            }

            buf.append("</td></tr>\n");
        }

        buf.append("</table></body></html>");

        try {
            htmlPane.read(new StringReader(buf.toString()), null);
        } catch (IOException e) {}
    }

    /**
     * Appends a link to the first occurrence of a duplicated ID or anchor. It does so only when
     * the detail id is one of those two kinds, the detail values are exactly a non-null String and
     * Element, and that Element lies in the current document.
     */
    protected static void appendLinkToOriginalAnchor(Diagnostic diag,
                                                     int index,
                                                     Document currentDoc,
                                                     StringBuilder buf) {
        String id = diag.getDiagnosticDetailId();
        if (id != "DUPLICATE_ID" && id != "DUPLICATE_ANCHOR") {
            return;
        }

        Object[] values = diag.getDiagnosticDetailValues();
        if (!(values != null && values.length == 2 &&
              values[0] instanceof String && values[1] instanceof Element)) {
            return;
        }

        String value = (String) values[0];
        Element elem = (Element) values[1];
        if (!(value != null && elem != null)) {
            return;
        }

        Document doc = elem.getDocument();
        if (!(doc != null && doc == currentDoc)) {
            return;
        }

        // The text is escaped with a placeholder standing where the link goes, and the placeholder
        // is then replaced by link markup, so the link itself is not escaped.
        String message = XMLText.escapeXML(Msg.msg("DP.firstOccurrenceOfAnchor",
                                                   value, "_-_-_"));

        StringBuilder buf2 = new StringBuilder();

        buf2.append("<a href='");
        buf2.append(Integer.toString(index));
        buf2.append("+'>");
        XMLText.escapeXML(Msg.msg("DP.here"), buf2);
        buf2.append("</a>");

        message = StringUtil.replaceAll(message, "_-_-_", buf2.toString());

        buf.append("<br>"); buf.append(message);
    }

    // HyperlinkListener.
    //--------------------------------------------------------------------------

    public void hyperlinkUpdate(HyperlinkEvent e) {
        if (docView == null || diagnostics == null) {
            return;
        }

        if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
            return;
        }

        String ref = e.getDescription();
        boolean priorOccurrence = false;

        // A link "N+" points at the earlier occurrence kept as the second detail value of
        // diagnostic N, while a plain "N" points at its diagnosed element; "3+" yields index 3
        // with priorOccurrence set.
        if (ref.endsWith("+")) {
            ref = ref.substring(0, ref.length() - 1);
            priorOccurrence = true;
        }

        // Text that is not a number leaves the index at -1, which the range check below rejects
        // like any out-of-range index.
        int index = -1;
        try {
            index = Integer.parseInt(ref);
        } catch (NumberFormatException ex) {}

        if (!(index >= 0 && index < diagnostics.length)) {
            return;
        }

        Element elem;

        if (priorOccurrence) {
            elem = (Element) diagnostics[index].getDiagnosticDetailValues()[1];
        } else {
            elem = diagnostics[index].getDiagnosedElement();
        }

        Document doc = elem.getDocument();

        // Only an element of the view's current document is selected; the rebuild re-checks every
        // entry against that document and drops links that no longer apply.
        if (doc != null && doc == docView.getDocument()) {
            docView.selectShowNode(elem);
        } else {
            // If we have switched from one document to the other, update
            // the dialog.
            doListDiagnostics();
        }
    }

    // Fields.
    //--------------------------------------------------------------------------

    protected JEditorPane htmlPane;

    protected Diagnostic[] diagnostics;

    protected DocumentView docView;
}
