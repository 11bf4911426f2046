/*
 * Runs a Schematron schema on a checked document and appends its findings to the diagnostics it is
 * given. documentChecked does nothing after a failed check or when diagnostics already reach
 * INVALID_DATA severity. Otherwise it loads the schema on its first real run, then validates with
 * the phase expression if one is set, or else with the phase string. Load problems and evaluation
 * errors become SEMANTIC_ERROR diagnostics on the root element.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.schematron.Schematron;
import com.obdelio.xml.schematron.SchematronError;
import com.obdelio.xml.schematron.SchematronLoader;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.DiagnosticImpl;
import com.obdelio.xml.validate.DiagnosticUtil;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.StringExpr;
import com.obdelio.xmleditapp.validatehook.ValidateHookBase;

import java.net.URL;

public final class SchematronHook extends ValidateHookBase
{
    public final Location schematronLocation;

    public final StringExpr phaseExpr;
    public final String phaseString;

    /**
     * Set before the first load attempt, so a schema that fails to load is tried once and its
     * errors are reported once. Later calls find schematron null and return diagnostics unchanged.
     */
    private boolean initialized;

    private Schematron schematron;

    // .........................................................................

    public SchematronHook(Location schematronLocation,
                StringExpr phaseExpr, String phaseString)
    {
        this.schematronLocation = schematronLocation;

        this.phaseExpr = phaseExpr;
        this.phaseString = phaseString;
    }

    // .........................................................................

    public Diagnostic[] documentChecked(Document doc,
                boolean failed,
                Diagnostic[] diagnostics)
    {
        // Schematron runs only when failed is false. Other calls get the
        // diagnostics back unchanged.
        if (failed) {
            return diagnostics;
        }

        if (DiagnosticUtil.getDiagnosticSeverity(diagnostics).compareTo(
            Diagnostic.Severity.INVALID_DATA) >= 0) {
            // Skip Schematron when the document already has severe errors.
            return diagnostics;
        }

        if (! initialized) {
            initialized = true;

            // Load errors take the place of this run's validation. On success initialize returns
            // null and validation goes on.
            Diagnostic[] more = initialize(doc.getRootElement());
            if (more != null && more.length > 0)
                return addDiagnostics(diagnostics, more);
        }

        if (schematron == null)
            return diagnostics;

        Diagnostic[] more = null;

        try {
            // phaseExpr takes precedence; phaseString is used only when no expression was given.
            if (phaseExpr != null)
                more = schematron.validate(doc, phaseExpr, null);
            else
                more = schematron.validate(doc, phaseString, null);
        } catch (EvalException e) {
            // An evaluation failure yields a single diagnostic naming the schema location and the
            // cause.
            more = new Diagnostic[] {
                new DiagnosticImpl(doc.getRootElement(),
                    Msg.msg("schematronError", schematronLocation,
                        ThrowableUtil.reason(e)),
                    Diagnostic.Severity.SEMANTIC_ERROR)
            };
        }

        return addDiagnostics(diagnostics, more);
    }

    /**
     * Concatenates the two arrays, existing diagnostics first. When either array is empty, the
     * other one is returned as is, without copying.
     */
    private static Diagnostic[] addDiagnostics(Diagnostic[] diagnostics,
                Diagnostic[] more)
    {
        int n = more.length;
        if (n == 0)
            return diagnostics;

        int m = diagnostics.length;
        if (m == 0)
            return more;

        Diagnostic[] all = new Diagnostic[m + n];

        System.arraycopy(diagnostics, 0, all, 0, m);
        System.arraycopy(more, 0, all, m, n);

        return all;
    }

    private Diagnostic[] initialize(Element contextElement)
    {
        URL url = schematronLocation.url;

        SchematronLoader loader = new SchematronLoader();

        schematron = loader.load(url);
        if (schematron != null)
            return null;
        else {
            SchematronError[] errors = loader.getErrors();
            int errNum = errors.length;

            // Holds one summary diagnostic followed by one per loader error, so two loader errors
            // give three diagnostics. The summary quotes the first error's message, or a
            // placeholder when the loader reported none.
            Diagnostic[] diagnostics = new Diagnostic[1 + errNum];

            String s = (errNum > 0) ? errors[0].message : "???";
            s = Msg.msg("cannotLoadSchematron", url, s);

            diagnostics[0] = new DiagnosticImpl(contextElement, s,
                                Diagnostic.Severity.SEMANTIC_ERROR);

            for (int i = 0; i < errNum; ++i)
                diagnostics[1 + i] = new DiagnosticImpl(contextElement,
                    errors[i].getMessageWithLocation(),
                    Diagnostic.Severity.SEMANTIC_ERROR);

            return diagnostics;
        }
    }
}
