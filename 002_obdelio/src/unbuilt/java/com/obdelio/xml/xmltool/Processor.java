/*
 * Shared base for the xmltool command processors. run parses the common options, strips them from
 * the argument list and hands the rest to the subclass's doRun. Options take effect while they are
 * parsed, so -cache builds and installs the schema cache at once, and its info messages appear
 * only if -v came earlier. Likewise, messages go to System.err until -E is seen. All output flows
 * through showMessage, which filters by verbosity, and usage or a reportError with a positive exit
 * code ends the process.
 */
package com.obdelio.xml.xmltool;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.load.LoadErrorImpl;
import com.obdelio.xml.load.SubDocumentTypeCacheImpl;
import com.obdelio.xml.load.XInclusionScheme;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.DiagnosticImpl;
import com.obdelio.xml.xinclude.XIncludeScheme;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**

Base class for processors.
**/
abstract class Processor implements Console
{
    // Generic processor options.

    protected String rncEncoding = null;

    /**
     * 0 shows only errors and warnings, 1 adds info messages, and 2 also prints any other message
     * type; the last -v or -vv given wins.
     */
    protected int verbose = 0;

    protected boolean errIsOut = false;

    protected boolean testDetector = false;

    /**
     * Stays null unless at least one -xi or -inclscheme is given; otherwise it holds the schemes
     * in command-line order, duplicates included.
     */
    protected XInclusionScheme[] xInclusionSchemes = null;

    /**
     * Destination of the usage text and of error, warning and info messages; -E replaces it with
     * System.out, but only for messages printed after it.
     */
    protected PrintStream err = System.err;

    // ---------------------------------------------------------------------
    // Constructors
    // ---------------------------------------------------------------------

    protected Processor()
    {}

    /**
     * Consumes the common options wherever they appear and returns every other argument, in its
     * original order, for the subclass to parse. When an option that needs a value comes last,
     * usage is called and exits, so args[++i] never runs past the end.
     */
    protected String[] parseOptions(String[] args)
    {
        ArrayList schemes = new ArrayList();
        ArrayList others = new ArrayList();

        for (int i = 0; i < args.length; ++i) {
            String arg = args[i];

            if ("-E".equals(arg)) {
                errIsOut = true;
                err = System.out;
            } else if ("-vv".equals(arg))
                verbose = 2;
            else if ("-v".equals(arg))
                verbose = 1;
            else if ("-xi".equals(arg)) {
                schemes.add(XIncludeScheme.INSTANCE);
            } else if ("-inclscheme".equals(arg)) {
                if (i + 1 >= args.length)
                    usage();

                String className = args[++i];
                XInclusionScheme scheme = null;
                String reason = null; // Why we failed.

                try {
                    // Any failure is caught and its reason kept, whether the class is missing,
                    // cannot be instantiated or is not an XInclusionScheme (a ClassCastException
                    // from the cast). scheme then stays null and usage exits with that reason.
                    scheme = (XInclusionScheme)
                        Class.forName(className).newInstance();
                } catch (Throwable e) {
                    reason = ThrowableUtil.detailedReason(e);
                }

                if (scheme == null) {
                    usage("Cannot instantiate class \"" + className +
                          "\" as an XInclusionScheme: " + reason);
                } else
                    schemes.add(scheme);
            } else if ("-cache".equals(arg)) {
                if (i + 1 >= args.length)
                    usage();

                initSchemaCache(args[++i]);
            } else if ("-rncencoding".equals(arg)) {
                if (i + 1 >= args.length)
                    usage();

                rncEncoding = args[++i];
            } else
                others.add(arg);
        }

        // When no scheme was requested, xInclusionSchemes is left null rather than set to an empty
        // array.
        if (schemes.size() > 0) {
            xInclusionSchemes = new XInclusionScheme[schemes.size()];
            schemes.toArray(xInclusionSchemes);
        }

        String[] result = new String[others.size()];
        others.toArray(result);

        return result;
    }

    /**
     * Creates the directory if needed and installs a SubDocumentTypeCacheImpl on it through the
     * static LoadDocument.setSubDocumentTypeCache, so the cache applies to all later loads. An
     * IOException from checkedMkdirs is reported and ends the process with exit code 2.
     */
    private void initSchemaCache(String dir)
    {
        try {
            File cacheDir = new File(dir);

            if (!cacheDir.isDirectory()) {
                reportInfo("Creating schema cache directory \"{0}\"...", dir);
                FileUtil.checkedMkdirs(cacheDir);
            }

            reportInfo("Using directory \"{0}\" as a schema cache.", dir);

            // 3 selects which schema kinds are cached.
            LoadDocument.setSubDocumentTypeCache(new SubDocumentTypeCacheImpl(
                3,
                cacheDir));
        } catch (IOException e) {
            reportError(2, "Cannot initialize schema cache using directory" +
                        "\"{0}\": {1}",
                        dir, ThrowableUtil.reason(e));
        }
    }

    protected void usage()
    {
        usage(null);
    }

    /**
     * Prints the optional error line, the subclass usage text, then the options; subclasses
     * override printOptions to print their own options before calling super. It always exits with
     * code 1, so callers treat it as not returning.
     */
    protected void usage(String message)
    {
        if (message != null)
            err.println("*** error: " + message);

        printUsage();
        printOptions();
        System.exit(1);
    }

    protected abstract void printUsage();

    protected void printOptions()
    {
        err.println(
            "Common options are:\n" +
            "  -xi When loading a document, transclude XInclude elements.\n" +
            "      Default: XInclude elements are treated as\n" +
            "      any other element.\n" +
            "      This option is equivalent to\n" +
            "      \"-inclscheme com.obdelio.xml.xinclude.XIncludeScheme\".\n" +
            "  -inclscheme class_name When loading a document, transclude\n" +
            "      nodes specifying an inclusion directive belonging\n" +
            "      to specified inclusion scheme.\n" +
            "      Default: nodes specifying an inclusion directive\n" +
            "      are treated as any other node.\n" +
            "      Specifying several -inclscheme options is permitted.\n" +
            "      Mixing -xi and -inclscheme options is permitted.\n" +
            "  -cache schema_cache_dir Specifies the directory to be used\n" +
            "      as a schema cache. This directory is automatically\n" +
            "      created if it does not exist.\n" +
            "      Default: do not cache schemas.\n" +
            "      RELAX NG schemas can be cached only in memory\n" +
            "      and not on disk.\n" +
            "  -rncencoding encoding Specifies the encoding used for RELAX NG\n" +
            "      compact syntax schemas.\n" +
            "      Default: use platform default encoding.\n" +
            "  -v Verbose.");
    }

    // ---------------------------------------------------------------------
    // Run
    // ---------------------------------------------------------------------

    public void run(String[] args)
    {
        // doRun receives only the arguments left after parseOptions, including any subclass
        // override that strips its own options too.
        doRun(parseOptions(args));
    }

    protected abstract void doRun(String[] args);

    // ---------------------------------------------------------------------
    // Messages
    // ---------------------------------------------------------------------

    protected void reportError(int exitCode, String format, Object... args)
    {
        // MessageFormat is applied only when arguments are given, so a message without arguments
        // is shown verbatim even if it has braces. With arguments, apostrophes in the pattern act
        // as MessageFormat quotes, which is why these patterns quote names with double quotes.
        String text;

        if (args.length == 0)
            text = format;
        else
            text = MessageFormat.format(format, args);

        showMessage(text, Console.MessageType.ERROR);

        // A positive exitCode ends the process after the message; 0 only reports it, and the
        // caller then returns a failure flag.
        if (exitCode > 0)
            System.exit(exitCode);
    }

    protected void reportWarning(String format, Object... args)
    {
        String text;

        if (args.length == 0)
            text = format;
        else
            text = MessageFormat.format(format, args);

        showMessage(text, Console.MessageType.WARNING);
    }

    protected void reportInfo(String format, Object... args)
    {
        String text;

        if (args.length == 0)
            text = format;
        else
            text = MessageFormat.format(format, args);

        showMessage(text, Console.MessageType.INFO);
    }

    protected void reportLoadErrors(List<LoadError> errs, boolean warning)
    {
        int n;

        // By short-circuit evaluation, n is assigned only when errs is non-null; a null or empty
        // list reports nothing.
        if (errs == null || (n = errs.size()) == 0)
            return;

        LoadError[] array = new LoadError[n];
        errs.toArray(array);
        reportLoadErrors(array, warning);
    }

    protected void reportLoadErrors(LoadError[] array, boolean warning)
    {
        if (array == null)
            return;

        // The warning flag chooses both the message type and how LoadErrorImpl.format words each
        // entry.
        Console.MessageType type = (warning ?
                                    Console.MessageType.WARNING :
                                    Console.MessageType.ERROR);

        for (int i = 0; i < array.length; ++i) {
            String text = LoadErrorImpl.format(array[i], warning);
            showMessage(text, type);
        }
    }

    protected void reportDiagnostics(Diagnostic[] diagnostics)
    {
        if (diagnostics == null)
            return;

        for (int i = 0; i < diagnostics.length; ++i) {
            String text = DiagnosticImpl.format(diagnostics[i]);
            showMessage(text, Console.MessageType.ERROR);
        }
    }

    // Console
    // -------

    public void showMessage(String message, Console.MessageType type)
    {
        // ERROR and WARNING are always shown, prefixed with the type name, as in "ERROR: text".
        // INFO is shown bare from verbosity 1. Any other type needs verbosity 2 and goes to
        // System.out whether or not -E was given.
        switch (type) {
        case ERROR :
        case WARNING :
            err.print(type); // Use English names.
            err.print(": ");
            err.println(message);
            break;
        case INFO :
            if (verbose >= 1)
                err.println(message);
            break;
        default :
            if (verbose >= 2) {
                System.out.print(type); // Use English names.
                System.out.print(": ");
                System.out.println(message);
            }
            break;
        }
    }
}
