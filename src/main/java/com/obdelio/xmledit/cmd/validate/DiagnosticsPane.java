/*
 * Shows an array of validation diagnostics as an HTML table in a read-only editor pane inside this
 * scroll pane, and lets the user jump to the element each diagnostic points at. setDiagnostics
 * stores the array and rebuilds the table at once, so the markup reflects whatever document view
 * is set at that moment. Each row gets a numbered label, the escaped message and a background
 * colour chosen by severity, with alternating shades. Labels become links only when the diagnosed
 * element belongs to the view's document. hyperlinkUpdate turns a clicked link's href back into an
 * array index and asks the view to select that element.
 */
package com.obdelio.xmledit.cmd.validate;

import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.Diagnostic.Severity;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.StringReader;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

/**
 * A component which displays a list of {@link
 * com.obdelio.xml.validate.Diagnostic Diagnostic}'s and makes it
 * possible to go to a given error. To be used in a {@link
 * CheckValidityDialog CheckValidityDialog}.
 *
 * <ul>
 * <li>{@link #setDocumentView}
 * <li>{@link #getDocumentView}
 * <li>{@link #setDiagnostics}
 * <li>{@link #getDiagnostics}
 * </ul>
 *
 * @see CheckValidityDialog
 */
public class DiagnosticsPane 
    extends JScrollPane
    implements HyperlinkListener
{
    /**
     * The HTML editor kit makes read() parse the built markup as HTML, and the pane must be
     * non-editable because JEditorPane only fires hyperlink events in that state.
     */
    public DiagnosticsPane()
    {
        htmlPane = new JEditorPane();
        HTMLEditorKit kit = (HTMLEditorKit)
            htmlPane.getEditorKitForContentType("text/html");
        htmlPane.setEditorKit(kit);
        htmlPane.setEditable(false);
        htmlPane.addHyperlinkListener(this);

        getViewport().setView(htmlPane);
    }

    /**
     * Sets the DocumentView on which the {@link #setDiagnostics 
     * diagnostics} are based on.
     *
     * @param docView docView.
     * @see #getDocumentView
     */
    public void setDocumentView(DocumentView docView)
    {
        this.docView = docView;
    }

    /**
     * Returns the DocumentView on which the {@link #setDiagnostics
     * diagnostics} are based on.
     *
     * @return DocumentView; null if none.
     * @see #setDocumentView
     */
    public DocumentView getDocumentView()
    {
        return docView;
    }

    /**
     * Sets the list of diagnostics being displayed.
     *
     * @param diagnostics diagnostics.
     * @see #getDiagnostics
     */
    public void setDiagnostics(Diagnostic[] diagnostics)
    {
        // An empty array is stored as null, so getDiagnostics returns null in both cases and
        // listDiagnostics only needs a null check.
        if (diagnostics != null && diagnostics.length == 0) {
            diagnostics = null;
        }
        this.diagnostics = diagnostics;

        // Links are decided while listing, using the current docView, so the view should be set
        // before the diagnostics.
        listDiagnostics();
    }

    /**
     * Returns the diagnostics being displayed.
     *
     * @return diagnostics.
     * @see #setDiagnostics
     */
    public Diagnostic[] getDiagnostics()
    {
        return diagnostics;
    }

    protected void listDiagnostics()
    {
        if (diagnostics == null) {
            // A fresh empty document clears any previously shown table.
            htmlPane.setDocument(htmlPane.getEditorKit().createDefaultDocument());
        } else {
            doListDiagnostics();

            // Scroll back to top.
            htmlPane.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
        }
    }

    protected void doListDiagnostics()
    {
        Document doc =
            (docView == null) ? null : docView.getDocument();

        StringBuilder sb = new StringBuilder();
        FontMetrics fm = 
            htmlPane.getFontMetrics(htmlPane.getFont());

        // The label column is sized from the widest label, which is the one for the last number.
        // For example, 12 diagnostics give the text "[12]", and the column is that width plus 10
        // pixels.
        int w = 10 + fm.stringWidth("[" + diagnostics.length + "]");

        sb.append("<html><body><table border='0' cellspacing='0'>\n");
        for (int i = 0, len = diagnostics.length; i < len; ++i) {
            Diagnostic diagnostic = diagnostics[i];

            Element originalElement = 
                diagnostic.getDiagnosedElement();
            // No link is made when there is no element, no document, or when the element comes
            // from a document other than the one shown.
            boolean noLink = (originalElement == null || doc == null);
            if (!noLink) {
                Document originalDoc = 
                    originalElement.getDocument();
                noLink = (originalDoc == null || originalDoc != doc);
            }

            Severity severity = diagnostic.getDiagnosticSeverity();
            String background;

            // Even rows use the darker shade and odd rows the lighter one, so neighbouring rows of
            // the same severity stay distinguishable.
            boolean brighter = (i % 2 == 1);
            switch (severity) {
            case INVALID_STRUCTURE:
                background = brighter ? "#FFA0A0" : "#FF8080";
                break;
            case INVALID_DATA:
                background = brighter ? "#FFE0A0" : "#FFE080";
                break;
            case INVALID_REFERENCE:
                background = brighter ? "#FFFFA0" : "#FFFF80";
                break;
            case SEMANTIC_ERROR:
                background = brighter ? "#FFE0E0" : "#FFC0C0";
                break;
            case SEMANTIC_WARNING:
                background = brighter ? "#FFF0E0" : "#FFF0C0";
                break;
            default:
                background = "#FFFFFF";
                break;
            }

            sb.append("<tr><td width='");
            sb.append(w);
            sb.append("' valign='top' bgcolor='");
            sb.append(background);
            if (noLink) {
                sb.append("'>[");
                sb.append(Integer.toString(1 + i)); // for display
                sb.append("]</td>");

            } else {
                // 'a' hyperlinks to the element where the problem was detected.
                sb.append("'><a href='");
                // The href carries the zero-based index and the label the one-based number. For
                // example, the third diagnostic has href '2' and label [3].
                sb.append(Integer.toString(i));
                sb.append("'>[");
                sb.append(Integer.toString(1 + i)); // for display
                sb.append("]</a></td>");
            }

            sb.append("<td valign='top' bgcolor='");
            sb.append(background);
            sb.append("'>");
            // Escaping keeps markup characters in the message from being parsed as HTML.
            XMLText.escapeXML(diagnostic.getDiagnosticMessage(), sb);
            // Enum compareTo follows declaration order, so only severities declared no later than
            // INVALID_REFERENCE get the first-occurrence link.
            if (severity.compareTo(Severity.INVALID_REFERENCE) <= 0) {
                appendLinkToOriginalAnchor(diagnostic, i, doc, sb);
            }
            sb.append("</td></tr>\n");
        }
        sb.append("</table></body></html>");

        try {
            htmlPane.read(new StringReader(sb.toString()), null);
        } catch (IOException e) {
            // Ignored.
        }
    }

    /**
     * Adds a "first occurrence here" sentence with a link, but only for DUPLICATE_ID or
     * DUPLICATE_ANCHOR detail ids whose details are well formed.
     */
    protected static void appendLinkToOriginalAnchor(Diagnostic diagnostic, int index,
                                                     Document doc, StringBuilder sb)
    {
        String detailId = diagnostic.getDiagnosticDetailId();
        if (detailId != "DUPLICATE_ID" && 
            detailId != "DUPLICATE_ANCHOR") {
            return;
        }

        Object[] detailValues = diagnostic.getDiagnosticDetailValues();
        // The details must be exactly the anchor string followed by the element of its first
        // occurrence. hyperlinkUpdate later reads index 1 as an Element, relying on this check
        // having passed when the link was made.
        if (detailValues == null || detailValues.length != 2 ||
            !(detailValues[0] instanceof String) ||
            !(detailValues[1] instanceof Element)) {
            return;
        }

        String anchor = (String) detailValues[0];
        Element firstOccurrence = (Element) detailValues[1];
        if (anchor == null || firstOccurrence == null) {
            return;
        }

        Document firstOccurrenceDoc = firstOccurrence.getDocument();
        // The link is only offered when the first occurrence lies in the same document being
        // listed, since only such an element can be selected in the view.
        if (firstOccurrenceDoc == null || firstOccurrenceDoc != doc) {
            return;
        }

        // The placeholder goes into the message before escaping and is replaced afterwards. This
        // way the link markup inserted in its place is not escaped, while the rest of the text,
        // anchor included, is.
        String template =
            XMLText.escapeXML(Msg.msg("DP.firstOccurrenceOfAnchor", anchor, "_-_-_"));

        StringBuilder here = new StringBuilder();
        here.append("<a href='");
        here.append(Integer.toString(index));
        // A trailing '+' marks a first-occurrence link. For example, "4+" refers to diagnostic 4's
        // first occurrence rather than to its diagnosed element.
        here.append("+'>");
        XMLText.escapeXML(Msg.msg("DP.here"), here);
        here.append("</a>");

        template = StringUtil.replaceAll(template, "_-_-_", here.toString());
        sb.append("<br>");
        sb.append(template);
    }

    public void hyperlinkUpdate(HyperlinkEvent event)
    {
        // Clicks are ignored when there is no view or nothing is listed.
        if (docView == null || diagnostics == null) {
            return;
        }

        if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
        {
            String description = event.getDescription();
            boolean useOriginalNode = false;

            // A description of "4+" becomes "4" with useOriginalNode set.
            if (description.endsWith("+")) {
                // see appendLinkToOriginalAnchor()
                description = description.
                    substring(0, description.length() - 1);
                useOriginalNode = true;
            }

            int index = -1;
            try {
                index = Integer.parseInt(description);
            } catch (NumberFormatException e) {
            }

            // A description that is not a number leaves index at -1, and the click is ignored.
            if (index >= 0 && index < diagnostics.length) {
                Element node;

                if (useOriginalNode) {
                    Object[] detailValues = diagnostics[index].getDiagnosticDetailValues();
                    node = (Element) detailValues[1]; // first occurrence
                } else {
                    node = diagnostics[index].getDiagnosedElement();
                }

                // If the element is no longer in the view's current document, the table is rebuilt
                // instead. The rebuild recomputes the links against that document, so rows whose
                // elements left it lose their links.
                Document doc = node.getDocument();
                if (doc != null && doc == docView.getDocument()) {
                    docView.selectShowNode(node);
                } else {
                    doListDiagnostics();
                }
            }
        }
    }

    protected JEditorPane htmlPane;
    protected Diagnostic[] diagnostics;
    protected DocumentView docView;
}
