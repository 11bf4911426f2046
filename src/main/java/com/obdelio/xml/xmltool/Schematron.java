/*
 * Implements the schematron command. It loads a Schematron schema, can check it against the ISO
 * Schematron RELAX NG grammar and the Schematron-for-Schematron rules, can save it back as XML,
 * and validates any listed XML documents against it. doRun runs these steps in that order and
 * stops the process at the first failing step, with exit code 40 for the ISO check, 41 for
 * loading, 42 for saving and 43 for document validation. Within validateDocuments, a failing
 * document is reported and skipped so that every document is still tried. The options parsed here
 * are kept in fields that doRun and validateDocuments read later.
 */
package com.obdelio.xml.xmltool;

import com.obdelio.util.Console;
import com.obdelio.util.StringList;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.schematron.SchematronError;
import com.obdelio.xml.schematron.SchematronForSchematron;
import com.obdelio.xml.schematron.SchematronLoader;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.SubDocumentType;
import com.obdelio.xml.xpath.EvalException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.xml.sax.SAXParseException;

final class Schematron extends Processor
{
    private boolean checkISOSchema = false;
    private File outFile = null;
    /**
     * null, "#ALL", "#DEFAULT" or a phase ID; validateDocuments checks it for each document before
     * validating.
     */
    private String phaseId = null;
    /**
     * Name and value pairs flattened in order, so "-var x 1 -var y 2" gives {x, 1, y, 2}; null
     * when no -var is given.
     */
    private String[] variables = null;

    // ---------------------------------------------------------------------
    // Constructors
    // ---------------------------------------------------------------------

    public Schematron()
    {}

    /**
     * Own options come first. Everything from the first argument not starting with '-' is returned
     * unchanged: the first of these is the schematron file, the rest are documents. At least one
     * such argument is required, otherwise usage exits with code 1.
     */
    protected String[] parseOptions(String[] args)
    {
        String[] args_ = super.parseOptions(args);

        ArrayList vars = new ArrayList();
        int i;

        for (i = 0; i < args_.length; ++i) {
            String arg = args_[i];

            if ("-iso".equals(arg))
                checkISOSchema = true;
            else if ("-o".equals(arg)) {
                if (i + 1 >= args_.length)
                    usage();

                outFile = new File(args_[++i]);
            } else if ("-var".equals(arg)) {
                // -var reads a name and a value, so both must follow it. For {"-var", "x"}, i=0
                // and i+2 equals the length 2, so usage exits.
                if (i + 2 >= args_.length)
                    usage();

                vars.add(args_[++i]); // name
                vars.add(args_[++i]); // value
            } else if ("-phase".equals(arg)) {
                if (i + 1 >= args_.length)
                    usage();

                phaseId = args_[++i];
            } else if (arg.startsWith("-"))
                usage();
            else
                break;
        }

        if (i == args_.length)
            usage();

        if (vars.size() > 0) {
            variables = new String[vars.size()];
            vars.toArray(variables);
        }

        String[] result = new String[args_.length - i];
        System.arraycopy(args_, i, result, 0, result.length);
        return result;
    }

    protected void printUsage()
    {
        err.println(
"usage: xmltool schematron schematron_options common_options schematron " +
"[ xml_file ]*\n" +
"Validate specified XML documents against specified Schematron.\n" +
"Optionally validate the Schematron itself.\n" +
"Unless the -iso option is used, the Schematron may be embedded\n" +
"in another type of XML document (e.g. a DocBook 5 RELAX NG\n" +
"grammar not using the compact syntax).");
    }

    protected void printOptions()
    {
        err.println(
            "Schematron options are:\n" +
            "  -iso Fully validate the Schematron as an ISO Schematron schema.\n" +
            "      Default: do not validate the Schematron, just load it.\n" +
            "      Note that the Schematron loader is very lenient and accepts\n" +
            "      ISO Schematron as well as Schematron 1.5 schemas.\n" +
            "  -o out_schematron_file Save the Schematron to specified file.\n" +
            "      The written schema is in all cases an ISO Schematron schema\n" +
            "      using the minimal syntax.\n" +
            "  -phase phase_id Specifies the ID of the phase which is to be\n" +
            "      used for validation. May also be #ALL or #DEFAULT.\n" +
            "      Default: #DEFAULT, if any, #ALL otherwise.\n" +
            "  -var name value Specify overrides for some of the let variables\n" +
            "      defined in the Schematron.\n" +
            "      Note that value must be a valid XPath expression and not\n" +
            "      a plain string.");

        super.printOptions();
    }

    // ---------------------------------------------------------------------
    // Action
    // ---------------------------------------------------------------------

    protected void doRun(String[] args)
    {
        // args[0] is the schematron; a path that is not a regular file ends the process through
        // usage.
        File file = new File(args[0]);

        if (!file.isFile())
            usage();

        // -------------------------------------------------------------------

        if (checkISOSchema && !checkISOSchema(file))
            System.exit(40);

        // The schematron is loaded here even after -iso, because checkISOSchema works on a plain
        // Document and yields no Schematron object.
        com.obdelio.xml.schematron.Schematron schematron =
            loadSchematron(file);

        if (schematron == null)
            System.exit(41);

        if (outFile != null) {
            if (!saveSchematron(schematron, outFile))
                System.exit(42);
        }

        // Documents are validated only when some were listed; with only the schematron given, the
        // command just checks, loads or saves it.
        if (args.length > 1) {
            if (!validateDocuments(args, schematron, file))
                System.exit(43);
        }
    }

    /**
     * Runs two stages, and each must pass before the next runs: the loaded document is checked
     * against the built-in RELAX NG grammar, then against the built-in Schematron. Every failure
     * is reported with exit code 0 and returned as false, so doRun chooses the exit code.
     */
    private boolean checkISOSchema(File file)
    {
        reportInfo("Loading schematron \"{0}\"...", file);

        Document document = null;

        DocumentLoader loader = new DocumentLoader();
        loader.setOptions(2);

        try {
            document = loader.load(file);
        } catch (Exception e) {
            String reason;

            // SAX parse errors are worded by DocumentLoader.format; any other exception is reduced
            // to ThrowableUtil.reason.
            if (e instanceof SAXParseException)
                reason = DocumentLoader.format((SAXParseException) e);
            else
                reason = ThrowableUtil.reason(e);

            reportError(0, "Cannot load schematron \"{0}\": {1}",
                        file, reason);
            return false;
        }

        // ------------------------------------------------------------------

        SubDocumentType grammar =
            com.obdelio.xml.schematron.SchematronForSchematron.getGrammar();

        // A null grammar or schematron is reported as an internal error rather than as a fault of
        // the user's file.
        if (grammar == null) {
            reportError(0, "Internal error: cannot load " +
                        "\"iso-schematron.rnc\".");
            return false;
        }

        reportInfo("Validating schematron \"{0}\" " +
                   "against RELAX NG schema \"iso-schematron.rnc\"...", file);

        Diagnostic[] diagnostics = grammar.checkDocument(
            document.getRootElement());
        if (diagnostics.length > 0) {
            reportDiagnostics(diagnostics);
            return false;
        }

        // ------------------------------------------------------------------

        com.obdelio.xml.schematron.Schematron schematron =
            com.obdelio.xml.schematron.SchematronForSchematron.getSchematron();

        if (schematron == null) {
            reportError(0, "Internal error: cannot load " +
                        "\"iso-schematron.sch\".");
            return false;
        }

        reportInfo("Validating schematron \"{0}\" " +
                   "against schematron \"iso-schematron.sch\"...", file);

        try {
            // No phase and no variable overrides are used here; the user's -phase and -var apply
            // only to document validation.
            diagnostics = schematron.validate(document, (String) null, null);
        } catch (EvalException e) {
            reportError(0, "Internal error: an XPath evaluation error occurred" +
                        " in schematron \"iso-schematron.sch\" while" +
                        " validating schematron \"{0}\": {1}",
                        file, ThrowableUtil.reason(e));
            return false;
        }

        if (diagnostics.length > 0) {
            reportDiagnostics(diagnostics);
            return false;
        }

        // ------------------------------------------------------------------

        return true;
    }

    /**
     * Wraps doSaveSchematron so that an IOException becomes a reported error and a false result;
     * doRun then exits with 42.
     */
    private boolean saveSchematron(com.obdelio.xml.schematron.Schematron schematron,
                                   File file)
    {
        reportInfo("Saving schematron as \"{0}\"...", file);

        boolean saved = false;

        try {
            doSaveSchematron(schematron, file);
            saved = true;
        } catch (IOException e) {
            reportError(0, "Cannot save schematron as \"{0}\": {1}",
                        file, ThrowableUtil.reason(e));
        }

        return saved;
    }

    private static void doSaveSchematron
    (com.obdelio.xml.schematron.Schematron schematron,
     File file)
        throws IOException
    {
        // UTF-8 is fixed whatever the platform encoding. The finally block closes the file even
        // when writeXML throws, and the exception still propagates to saveSchematron.
        BufferedWriter writer = new BufferedWriter(
            new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));

        try {
            schematron.writeXML(writer);
            writer.flush();
        } finally {
            writer.close();
        }
    }

    private com.obdelio.xml.schematron.Schematron loadSchematron(File file)
    {
        reportInfo("Loading schematron \"{0}\"...", file);

        com.obdelio.xml.schematron.Schematron schematron = null;

        SchematronLoader loader = new SchematronLoader();

        // The loader's errors are reported only when load returns null; errors from a schematron
        // that still loaded are not reported here.
        schematron = loader.load(file);

        if (schematron == null)
            reportSchematronErrors(loader.getErrors());

        return schematron;
    }

    /**
     * Each error is shown as an ERROR, in the text returned by getMessageWithLocation; a null
     * array reports nothing.
     */
    private void reportSchematronErrors(SchematronError[] errors)
    {
        if (errors == null)
            return;

        for (int i = 0; i < errors.length; ++i) {
            String text = errors[i].getMessageWithLocation();
            showMessage(text, Console.MessageType.ERROR);
        }
    }

    /**
     * Validates args[1] onwards, args[0] being the schematron file. A missing file, a load
     * exception, an unknown phase or an XPath error each sets valid to false and moves on to the
     * next document. The result is therefore true only if every document loaded and produced no
     * diagnostics.
     */
    private boolean validateDocuments
    (String[] args,
     com.obdelio.xml.schematron.Schematron schematron, File file)
    {
        boolean valid = true;

        ArrayList loadErrors = new ArrayList();
        ArrayList loadWarnings = new ArrayList();

        for (int i = 1; i < args.length; ++i) {
            File docFile = new File(args[i]);

            reportInfo("Loading document \"{0}\"...", docFile);

            if (!docFile.isFile()) {
                reportError(0, "\"{0}\" is not a file.", args[i]);
                valid = false;
                continue;
            }

            Document document = null;
            // Both lists are reused across documents and cleared first, so one document's messages
            // are not reported again for the next.
            loadErrors.clear();
            loadWarnings.clear();

            try {
                document = LoadDocument.load(
                    docFile,
                    2,
                    this, loadErrors, loadWarnings);
            } catch (Exception e) {
                String reason;

                if (e instanceof SAXParseException)
                    reason = DocumentLoader.format((SAXParseException) e);
                else
                    reason = ThrowableUtil.reason(e);

                reportError(0, "Cannot load document \"{0}\": {1}",
                            docFile, reason);
                valid = false;
                continue;
            }

            // Load errors and warnings are only reported: they do not set valid to false, and the
            // document is still validated.
            reportLoadErrors(loadErrors, false);
            reportLoadErrors(loadWarnings, true);

            reportInfo("Validating document \"{0}\" " +
                       "against schematron \"{1}\"...",
                       docFile, file);

            // ---------------------------------------------------------------

            if (phaseId != null && !phaseId.equals("#ALL")) {
                // A null phase or #ALL needs no check. #DEFAULT needs the schematron to declare a
                // default phase, and any other ID must be among getPhaseIds. The check repeats for
                // each document, so the same error is reported once per document.
                if (phaseId.equals("#DEFAULT")) {
                    if (schematron.getDefaultPhaseId() == null) {
                        reportError(0, "Schematron \"{0}\" has " +
                                    "no default phase.", file);
                        valid = false;
                        continue;
                    }
                } else {
                    String[] phaseIds = schematron.getPhaseIds();

                    if (!StringList.contains(phaseIds, phaseId)) {
                        // Builds the list of defined phases and marks the default. Example: phases
                        // a and b, default b, and -phase c give "Schematron "s.sch" has no "c"
                        // phase. Defined phases are: a, b (#DEFAULT)." With no phases defined, the
                        // list is left out.
                        StringBuilder sb = new StringBuilder();

                        if (phaseIds.length > 0) {
                            String defaultPhaseId =
                                schematron.getDefaultPhaseId();

                            for (int k = 0; k < phaseIds.length; ++k) {
                                if (k > 0)
                                    sb.append(", ");

                                sb.append(phaseIds[k]);

                                if (phaseIds[k].equals(defaultPhaseId)) {
                                    sb.append(" (#DEFAULT)");
                                }
                            }

                            sb.insert(0, " Defined phases are: ");
                            sb.append('.');
                        }

                        reportError(0, "Schematron \"{0}\" has no \"{1}\" phase." +
                                    sb.toString(),
                                    file, phaseId);
                        valid = false;
                        continue;
                    }
                }
            }

            // ---------------------------------------------------------------

            Diagnostic[] diagnostics;

            try {
                // phaseId is passed as given, which may be null, #ALL or #DEFAULT; variables is
                // null when no -var was given.
                diagnostics = schematron.validate(document, phaseId, variables);
            } catch (EvalException e) {
                reportError(0, "An XPath evaluation error occurred in" +
                            " schematron \"{0}\" while validating document" +
                            " \"{1}\": {2}",
                            file, docFile, ThrowableUtil.reason(e));
                valid = false;
                continue;
            }

            // Any diagnostic marks this document invalid, but the loop still goes on to the next
            // one.
            if (diagnostics.length > 0) {
                reportDiagnostics(diagnostics);
                valid = false;
            }
        }

        return valid;
    }
}
