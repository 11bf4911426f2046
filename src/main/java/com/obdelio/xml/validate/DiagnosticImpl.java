package com.obdelio.xml.validate;

import com.obdelio.util.ObjectUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Element;

import java.net.URL;
import java.util.Comparator;

/**
 * Implementation of <tt>Diagnostic</tt> interface.
 */
final public class DiagnosticImpl implements Diagnostic
{
    /**
     * An empty array of diagnostics, shared by all the document types
     * which have nothing to report.
     */
    public static final Diagnostic[] NO_DIAGNOSTICS = new Diagnostic[0];

    /**
     * Orders diagnostics by document order of their diagnosed elements
     * (diagnostics without an element first), then by decreasing importance
     * of their severities.
     */
    public static final Comparator<Diagnostic> compareDiagnostics =
        new Comparator<Diagnostic>() {
            public int compare(Diagnostic d1, Diagnostic d2)
            {
                Element e1 = d1.getDiagnosedElement();
                Element e2 = d2.getDiagnosedElement();

                if (e1 != e2) {
                    if (e1 == null) {
                        return -1;
                    } else if (e2 == null) {
                        return 1;
                    } else {
                        return e1.compareTo(e2);
                    }
                }

                return (d2.getDiagnosticSeverity().getImportance() -
                        d1.getDiagnosticSeverity().getImportance());
            }
        };

    /**
     * Create an instance of this class.
     *
     * @param element diagnosed element.
     * @param message diagnostic message.
     * @param severity diagnostic severity.
     */
    public DiagnosticImpl(
        Element element, String message, Severity severity)
    {
        this(element, message, severity, null, null);
    }

    /**
     * Create an instance of this class.
     *
     * @param element diagnosed element.
     * @param message diagnostic message.
     * @param severity diagnostic severity.
     * @param detailId one of the detail identifiers defined in
     * {@link Diagnostic} (e.g. <code>DUPLICATE_ID</code>) or null.
     * @param detailValues the values completing <code>detailId</code>
     * or null.
     */
    public DiagnosticImpl(
        Element element, String message, Severity severity,
        String detailId, Object[] detailValues)
    {
        // The values are stored as given, with no null check.
        this.element = element;
        this.message = message;
        this.severity = severity;
        this.detailId = detailId;
        this.detailValues = detailValues;
    }

    //
    // Diagnostic
    //

    public Element getDiagnosedElement()
    {
        return element;
    }

    public String getDiagnosticMessage()
    {
        return message;
    }

    public Severity getDiagnosticSeverity()
    {
        return severity;
    }

    public String getDiagnosticDetailId()
    {
        return detailId;
    }

    public Object[] getDiagnosticDetailValues()
    {
        return detailValues;
    }

    //

    /**
     * Returns true if both diagnostics concern the same element and have
     * the same message, severity and detail identifier.
     */
    public static boolean equals(Diagnostic d1, Diagnostic d2)
    {
        return (d1.getDiagnosedElement() == d2.getDiagnosedElement() &&
                d1.getDiagnosticSeverity() == d2.getDiagnosticSeverity() &&
                d1.getDiagnosticDetailId() == d2.getDiagnosticDetailId() &&
                ObjectUtil.equals(d1.getDiagnosticMessage(),
                                  d2.getDiagnosticMessage()));
    }

    /**
     * Formats a diagnostic for display in a console:
     * <tt><i>url</i>:<i>line</i>:<i>column</i>: <i>message</i></tt>.
     * The location is the one of the diagnosed element: its source URL
     * (the one of its inclusion, if any, otherwise the one of its document)
     * or else its label. An unknown line or column is left empty. Without a diagnosed element, only the message is returned.
     */
    public static String format(Diagnostic diagnostic)
    {
        String message = diagnostic.getDiagnosticMessage();
        Element element = diagnostic.getDiagnosedElement();
        if (element == null) {
            return message;
        }

        StringBuilder buffer = new StringBuilder();

        URL url = element.getSourceURL();

        if (url != null) {
            buffer.append(url.toExternalForm());
        } else {
            buffer.append(element.getLabel());
        }

        int[] lineColumn =
            (int[]) element.getProperty(Constants.LINE_COLUMN_PROPERTY);
        buffer.append(':');
        if (lineColumn != null && lineColumn[0] >= 1) {
            buffer.append(lineColumn[0]);
        }
        buffer.append(':');
        if (lineColumn != null && lineColumn[1] >= 1) {
            buffer.append(lineColumn[1]);
        }
        buffer.append(": ");

        buffer.append(message);
        return buffer.toString();
    }

    //

    private Element element;

    /**
     * The message stays null if the constructor was given null.
     */
    private String message;

    private Severity severity;

    private String detailId;

    private Object[] detailValues;
}
