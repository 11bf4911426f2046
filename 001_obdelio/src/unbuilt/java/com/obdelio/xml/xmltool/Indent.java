/*
 * Implements the xmltool indent command. It validates the given XML files, may edit each one with
 * .xed scripts, and saves them again with formatting taken from the command line. parseOptions
 * fills the shared SaveOptions, PrefixPreferences, output target, noInvalid flag and script list,
 * then returns the remaining arguments as file names. doRun validates those files, picks an output
 * path for each, runs the scripts and calls SaveDocument.save. Any -prefix option must come before
 * -cdatasections, because the XPaths are compiled against the prefix preferences while the options
 * are still being parsed.
 */
package com.obdelio.xml.xmltool;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.save.CharRange;
import com.obdelio.xml.save.DocumentWriter;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xml.save.SaveOptions;
import com.obdelio.xml.sxpath.XPath;
import com.obdelio.xml.xed.Script;
import com.obdelio.xml.xed.ScriptCache;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedMap;

/**
 * Inherits from Validate the validate step, option parsing, usage, reportError, reportInfo and the
 * fields filterDuplicateIDErrors and commonDocumentType; this subclass adds saving.
 */
class Indent extends Validate {
    /**
     * Formatting settings filled by parseOptions and passed unchanged to SaveDocument.save for
     * every document.
     */
    private SaveOptions saveOptions = new SaveOptions();
    /**
     * Prefix-to-namespace bindings from -prefix, read only when -cdatasections XPaths are parsed,
     * so later -prefix options do not affect earlier XPaths.
     */
    private PrefixPreferences prefixPreferences = new PrefixPreferences();
    /**
     * Null means save in place: each input is renamed to a backup and the new content is written
     * under the original name.
     */
    private File outFileOrDir = null;
    /**
     * When true, doRun refuses a validation result of 12 instead of going on to save.
     */
    private boolean noInvalid = false;

    /**
     * Script URLs in command-line order; runScripts applies them in this order to each document.
     */
    private ArrayList<URL> scriptList = new ArrayList<URL>();

    public Indent() {
    }

    /**
     * Lets the superclass consume its options first, then handles the indent options until it
     * reaches the first argument not starting with "-". For example, ["-indent", "2", "a.xml"]
     * stops at index 2 and returns ["a.xml"].
     */
    protected String[] parseOptions(String[] args) {
        args = super.parseOptions(args);

        // Copies the inherited duplicate-ID setting into the save options so that saving filters
        // the same errors that validation did.
        if (filterDuplicateIDErrors) {
            saveOptions.filterDuplicateIDs = true;
        }

        // Cleared so that a second call does not add to scripts collected by an earlier call.
        scriptList.clear();

        int i;
        // Options that take a value check that the value exists, then advance i past it with ++i.
        for (i = 0; i < args.length; ++i) {
            String s = args[i];

            if ("-o".equals(s)) {
                if (i + 1 >= args.length) {
                    usage();
                }
                outFileOrDir = new File(args[++i]); // not checked
            } else if ("-flat".equals(s)) {
                saveOptions.preserveInclusions = false;
            } else if ("-indent".equals(s)) {
                if (i + 1 >= args.length) {
                    usage();
                }
                // Any int is accepted; the sign carries meaning, as printOptions explains (-1
                // never indents, other negatives depend on the document type).
                saveOptions.indent =
                    parseInt(args[++i], Integer.MIN_VALUE, Integer.MAX_VALUE);
            } else if ("-maxlinelength".equals(s)) {
                if (i + 1 >= args.length) {
                    usage();
                }
                saveOptions.maxLineLength =
                    parseInt(args[++i], 1, Integer.MAX_VALUE);
            } else if ("-noopenlines".equals(s)) {
                saveOptions.addOpenLines = false;
            } else if ("-xhtml".equals(s)) {
                saveOptions.favorInteroperability = true;
            } else if ("-nocharentities".equals(s)) {
                saveOptions.saveCharsAsEntityRefs = false;
            } else if ("-specialchars".equals(s)) {
                if (i + 1 >= args.length) {
                    usage();
                }
                saveOptions.charsSavedAsEntityRefs =
                    CharRange.parseRanges(args[++i]);
                // parseRanges returning null is treated as a syntax error in the range list.
                if (saveOptions.charsSavedAsEntityRefs == null) {
                    usage();
                }
            } else if ("-prefix".equals(s)) {
                // Needs two values: args[i + 1] is the prefix and args[i + 2] is the namespace
                // URI, which is the reverse of the argument order that add takes.
                if (i + 2 >= args.length) {
                    usage();
                }
                prefixPreferences.add(Namespace.get(args[i + 2]), args[i + 1]);
                i += 2;
            } else if ("-cdatasections".equals(s)) {
                if (i + 1 >= args.length) {
                    usage();
                }
                saveOptions.cdataSectionElements =
                    parseCDATASections(args[++i]);
            } else if ("-nooriginalprefixes".equals(s)) {
                saveOptions.useOriginalPrefixes = false;
            } else if ("-nodefaultnamespace".equals(s)) {
                saveOptions.useDefaultNamespace = false;
            } else if ("-xmlversion".equals(s)) {
                if (i + 1 >= args.length) {
                    usage();
                }
                saveOptions.version = parseXMLVersion(args[++i]);
            } else if ("-encoding".equals(s)) {
                if (i + 1 >= args.length) {
                    usage();
                }
                saveOptions.encoding = parseEncoding(args[++i]);
            } else if ("-standalone".equals(s)) {
                if (i + 1 >= args.length) {
                    usage();
                }
                saveOptions.standalone = parseStandalone(args[++i]);
            } else if ("-noinvalid".equals(s)) {
                noInvalid = true;
            } else if ("-script".equals(s)) {
                if (i + 1 >= args.length) {
                    usage();
                }
                String script = args[++i];
                URL scriptURL = URLUtil.urlOrFile(script);
                if (scriptURL == null) {
                    usage("'" + script + "', not an URL or a filename");
                }
                scriptList.add(scriptURL);
            } else if (s.startsWith("-")) {
                usage();
            } else {
                break;
            }
        }

        // At least one file name must follow the options.
        if (i == args.length) {
            usage();
        }

        String[] newArgs = new String[args.length - i];
        System.arraycopy(args, i, newArgs, 0, newArgs.length);
        return newArgs;
    }

    /**
     * Parses s as a decimal int and calls usage() if it is not a number or falls outside [min,
     * max], with both bounds inclusive.
     */
    private int parseInt(String s, int min, int max) {
        int i = 0;

        try {
            i = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            usage();
        }

        if (i < min || i > max) {
            usage();
        }

        return i;
    }

    /**
     * Accepts only "1.0", "1.1" or "original"; "original" maps to the marker string
     * ORIGINAL_VERSION that is stored in saveOptions.version.
     */
    private String parseXMLVersion(String s) {
        if ("1.0".equals(s))
            return "1.0";
        if ("1.1".equals(s))
            return "1.1";
        if ("original".equals(s))
            return "ORIGINAL_VERSION";

        usage();
        return null;
    }

    /**
     * Matches without regard to case by lowercasing s and comparing it to the lowercased JVM
     * charset names, but returns s with its case unchanged. For example, "UTF-8" matches "utf-8"
     * and "UTF-8" is returned.
     */
    private String parseEncoding(String s) {
        if ("original".equals(s))
            return "ORIGINAL_ENCODING";

        String[] encodings = availableEncodings();
        if (StringList.contains(encodings, s.toLowerCase()))
            return s;

        // Lists every supported charset so the user can see what is allowed, then shows usage.
        reportError(0, "\"{0}\", unknown encoding: should be one of {1}.",
                    s, StringUtil.join(", ", encodings));

        usage();
        return null;
    }

    /**
     * Builds, on each call, the keys of Charset.availableCharsets() in lowercase, keeping that
     * map's sorted order; the result is used both for matching and for the error message.
     */
    private static final String[] availableEncodings() {
        SortedMap charsets = Charset.availableCharsets();
        String[] result = new String[charsets.size()];

        int i = 0;
        for (Iterator i2 = charsets.keySet().iterator(); i2.hasNext();) {
            String charset = (String) i2.next();
            result[i++] = charset.toLowerCase();
        }

        return result;
    }

    /**
     * Maps "yes", "no" or "original" to the stored value; "original" becomes the marker
     * ORIGINAL_STANDALONE.
     */
    private String parseStandalone(String s) {
        if ("yes".equals(s))
            return "yes";
        if ("no".equals(s))
            return "no";
        if ("original".equals(s))
            return "ORIGINAL_STANDALONE";

        usage();
        return null;
    }

    /**
     * Splits s with StringUtil.split and compiles each part as an XPath using the current
     * prefixPreferences; an empty list returns null, which leaves no CDATA elements set.
     */
    private XPath[] parseCDATASections(String s) {
        String[] paths = StringUtil.split(s);

        if (paths.length == 0) {
            return null;
        }

        XPath[] xpaths = new XPath[paths.length];
        for (int i = 0; i < paths.length; ++i) {
            xpaths[i] = XPath.fromString(paths[i], prefixPreferences);
            // A null XPath means the path could not be parsed, for example because it uses a
            // prefix not yet declared with -prefix.
            if (xpaths[i] == null) {
                usage();
                return null;
            }
        }

        return xpaths;
    }

    protected void printUsage() {
        err.println(
            "usage: xmltool indent"
            + " indent_options"
            + " validate_options"
            + " common_options"
            + " [ xml_file ]*\n"
            + "Save, possibly indenting and/or flattening, specified XML"
            + " files.");
    }

    protected void printOptions() {
        err.println(
            "Indent options are:\n"
            + "  -o  save_file_or_dir Specifies where to save all specified\n"
            + "      documents.\n"
            + "      If a single document is to be saved, save_file_or_dir may\n"
            + "      specify a file or an existing directory.\n"
            + "      If multiple documents are to be saved, save_file_or_dir\n"
            + "      must specify a directory. Such directory is automatically\n"
            + "      created if it does not already exist.\n"
            + "      Default: reuse the original filename of each specified\n"
            + "      document after renaming this document using\n"
            + "      a '.BAK' filename.\n"
            + "  -flat Do not preserve inclusions. Instead ``flatten''\n"
            + "      a document.\n"
            + "      Default: preserve inclusions.\n"
            + "  -indent integer Specifies the number of space characters\n"
            + "      used to indent a child element relatively to\n"
            + "      its parent element.\n"
            + "      - A positive or null value means: indent always.\n"
            + "      - Value '-1' means: never indent.\n"
            + "      - Any other negative value means indent, but only\n"
            + "        if the document to be saved has an actual document type.\n"
            + "        In such case, the number of space characters is:\n"
            + "        (-2 - integer).\n"
            + "      Default: -4.\n"
            + "  -maxlinelength positive_integer Specifies the maximum line\n"
            + "      length for elements containing text interspersed with\n"
            + "      child elements.\n"
            + "      Default: 78.\n"
            + "  -noopenlines Do not add open lines between the child elements\n"
            + "      of elements having an ``element-only'' content model.\n"
            + "      Default: add open lines.\n"
            + "  -xhtml XHTML mode. Favor the interoperability with HTML\n"
            + "      as recommended by the XHTML spec.\n"
            + "      Default: do not favor the interoperability with HTML.\n"
            + "  -nocharentities Do not save characters not supported by\n"
            + "      the encoding as entity references. Instead, save them as\n"
            + "      numeric references.\n"
            + "      Default: when possible and when needed to, save characters\n"
            + "      as entity references.\n"
            + "  -specialchars list_of_chars_or_char_ranges Always save\n"
            + "      specified characters as entity references.\n"
            + "      Example: -specialchars \"reg 174 0x00ae 0256 "
            +                "pound:yen\n      163:165 0xA3:0xA5 0243:0245\".\n"
            + "      No default.\n"
            + "  -cdatasections list_of_simple_XPaths Save the textual contents\n"
            + "      of specified elements as CDATA sections.\n"
            + "      XHTML example: -cdatasections \"htm:script htm:style\".\n"
            + "      No default.\n"
            + "  -prefix prefix namespace Associates a prefix to a namespace.\n"
            + "      Multiple '-prefix' options are allowed.\n"
            + "      This may be needed to allow parsing the XPaths argument\n"
            + "      of the above '-cdatasections' option.\n"
            + "      Options '-prefix' must precede the '-cdatasections' option.\n"
            + "      XHTML example: -prefix htm http://www.w3.org/1999/xhtml.\n"
            + "      No default.\n"
            + "  -nooriginalprefixes Do not use the namespace prefixes\n"
            + "      originally specified in the document. Instead,\n"
            + "      generate prefixes.\n"
            + "      Default: Reuse the original prefixes as much as possible.\n"
            + "  -nodefaultnamespace Do not use the default namespace\n"
            + "      originally specified in the document.\n"
            + "      Default: Reuse the default namespace if any.\n"
            + "  -xmlversion 1.0|1.1|original Specifies the 'version'\n"
            + "      pseudo-attribute of the XML declaration. \"original\"\n"
            + "      means: reuse the XML version originally specified\n"
            + "      in the document.\n"
            + "      Default: original.\n"
            + "  -encoding java_supported_encoding|original Specifies which\n"
            + "      encoding to use when saving a document. \"original\"\n"
            + "      means: reuse the encoding originally specified in\n"
            + "      the 'encoding' pseudo-attribute of the XML declaration\n"
            + "      of the document.\n"
            + "      Default: original.\n"
            + "  -standalone yes|no|original Specifies the 'standalone'\n"
            + "      pseudo-attribute of the XML declaration. \"original\"\n"
            + "      means: reuse the 'standalone' pseudo-attribute originally\n"
            + "      specified in the document.\n"
            + "      No default: do not add a 'standalone' pseudo-attribute to\n"
            + "      the XML declaration.\n"
            + "  -noinvalid Do not save specified documents if any of them\n"
            + "      is found to have validity errors (even harmless\n"
            + "      cross-reference errors).\n"
            + "      Default: save documents even if some of them are found\n"
            + "      to be invalid.\n"
            + "  -script URL_or_filename Run specified '.xed' script\n"
            + "      in order to modify the document before saving it to disk.\n"
            + "      It's possible to specify the '-script' option several times."
            );

        super.printOptions();
    }

    /**
     * Validates all files, then saves each one. The args here are the file names that parseOptions
     * returned, and documents.get(i) must match args[i], which the count check below requires.
     */
    protected void doRun(String[] args) {
        try {
            ArrayList documents = new ArrayList();
            int result = validate(args, documents);

            // Continues only on a validation result of 0, or on 12 when -noinvalid was not given;
            // any other result exits with status 20.
            if (!(result == 0 ||
                  (result == 12 && !noInvalid))) {
                System.exit(20);
            }

            int count = documents.size();
            if (count != args.length) {
                System.exit(21);
            }

            // With several documents, -o must name a directory: an existing plain file is reported
            // as error 22, and a missing path is created as a directory.
            if (count > 1 && outFileOrDir != null) {
                if (outFileOrDir.exists()) {
                    if (outFileOrDir.isFile()) {
                        reportError(22, "\"{0}\", not a directory. When" +
                                        " saving multiple files, options" +
                                        " \"-o\" must be used to specify a" +
                                        " directory.",
                                    outFileOrDir);
                    }
                } else {
                    reportInfo("Creating output directory \"{0}\"...",
                               outFileOrDir);
                    FileUtil.checkedMkdirs(outFileOrDir);
                }
            }

            for (int i = 0; i < count; ++i) {
                Document document = (Document) documents.get(i);
                // Stamps the shared document type, when one was set, onto each document before its
                // scripts run and before it is saved.
                if (commonDocumentType != null) {
                    document.putProperty(Constants.DOCUMENT_TYPE_PROPERTY,
                                         commonDocumentType);
                }
                runScripts(document);

                File inFile = new File(args[i]);
                File outFile;

                // Picks the output path. With several files, or when -o is an existing directory,
                // it is dir/<input name>; otherwise -o is the output file itself. For example, "-o
                // out" with a.xml and b.xml gives out/a.xml and out/b.xml.
                if (outFileOrDir != null) {
                    if (count > 1) {
                        outFile = new File(outFileOrDir, inFile.getName());
                    } else {
                        if (outFileOrDir.isDirectory()) {
                            outFile = new File(outFileOrDir, inFile.getName());
                        } else {
                            outFile = outFileOrDir;
                        }
                    }
                } else {
                    // Without -o the original file is renamed first, so outFile takes the original
                    // name and inFile now refers to the backup, which only the message below uses.
                    File backup = backupFile(inFile);
                    reportInfo("Renaming document \"{0}\" to \"{1}\"...",
                               inFile, backup);
                    outFile = inFile;
                    inFile = backup;
                }

                reportInfo("Saving document \"{0}\" to \"{1}\"...",
                           inFile, outFile);

                // Applies only with -flat, just before the flattened document is saved.
                if (!saveOptions.preserveInclusions) {
                    DocumentWriter.addXMLBase(document, false);
                }

                SaveDocument.save(document, outFile, saveOptions);
            }
        } catch (IOException e) {
            reportError(29, "Cannot validate specified schemas and/or" +
                            " documents: {0}", ThrowableUtil.reason(e));
        }
    }

    /**
     * Tries file.BAK, then file.BAK2 through file.BAK10, and takes the first name that does not
     * exist. If all eleven exist, the loop ends on file.BAK10, which is deleted and then reused.
     */
    private static final File backupFile(File file) throws IOException {
        File result = null;

        for (int i = 0; i <= 9; ++i) {
            // i = 0 gives no suffix and i = 1 gives "2", so no ".BAK1" name is ever tried.
            String suffix = (i > 0) ? Integer.toString(1 + i) : "";
            result = new File(file.getPath() + ".BAK" + suffix);
            if (!result.exists()) {
                break;
            }
        }

        if (result.exists()) {
            FileUtil.checkedDelete(result);
        }

        // The rename moves the original file, which frees its name for the saved output.
        FileUtil.checkedRename(file, result);
        return result;
    }

    /**
     * Loads each script through ScriptCache and runs it on the document in list order, so each
     * script sees the changes made by the ones before it.
     */
    private void runScripts(Document document) {
        for (URL url : scriptList) {
            Script script = null;

            try {
                script = ScriptCache.load(url, this);
            } catch (Exception e) {
                reportError(30, "Cannot load script \"{0}\": {1}",
                            URLUtil.toLabel(url), ThrowableUtil.reason(e));
            }

            // INFO messages from a script go straight to err; every other message type goes
            // through this command's own showMessage.
            Console console = new Console() {
                    public void showMessage(String message, MessageType type) {
                        switch (type) {
                        case INFO:
                            err.println(message);
                            break;
                        default:
                            Indent.this.showMessage(message, type);
                            break;
                        }
                    }
                };
            try {
                script.run(document, console);
            } catch (Exception e) {
                reportError(31, "Cannot run script \"{0}\" on \"{1}\": {2}",
                            URLUtil.toLabel(url),
                            URLUtil.toLabel(document.getSourceURL()),
                            ThrowableUtil.reason(e));
            }
        }
    }
}
