/*
 * Implements the indent command: it reuses the inherited validation to load and check the listed
 * XML files, then saves each loaded document again with formatting settings taken from the command
 * line. parseOptions lets the superclass read its options first, then fills one SaveOptions and a
 * PrefixPreferences from the indent options, and returns the file names. doRun validates, picks an
 * output file for each document and calls SaveDocument.save. Without -o, each input is first
 * renamed to a backup name so the new output can take its place.
 */
package com.obdelio.xml.xmltool;

import com.obdelio.util.FileUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.save.CharRange;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xml.save.SaveOptions;
import com.obdelio.xml.sxpath.XPath;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedMap;

/**
 * The indent command.
 * Not thread safe.
 */
class Indent extends Validate {
    /**
     * One options object is shared by every document saved in doRun, so each indent option applies
     * to all files alike.
     */
    private SaveOptions saveOptions;
    /**
     * In this class it is read only by parseCDATASections, to resolve prefixes in the XPaths given
     * with -cdatasections.
     */
    private PrefixPreferences prefixPreferences;

    /**
     * Null means save-over: each input is renamed to a backup and rewritten under its own name.
     */
    private File outFileOrDir;
    /**
     * Set by -noinvalid; it makes doRun stop on validation status 12 as well as on any other
     * nonzero status.
     */
    private boolean noInvalid = false;

    public Indent() {
        saveOptions = new SaveOptions();
        prefixPreferences = new PrefixPreferences();

        outFileOrDir = null;

        noInvalid = false;
    }

    /**
     * Of the arguments the superclass leaves, only those from the first non-option onwards are
     * returned, as the document files. For example, leftover arguments '-indent 2 -o out a.xml'
     * set indent to 2 and outFileOrDir to out, and return {a.xml}.
     */
    protected String[] parseOptions(String[] args) {
        // First parse the validate options.

        args = super.parseOptions(args);

        // Now parse the indent options.

        if (filterDuplicateIDErrors) {
            // Carries the inherited filterDuplicateIDErrors flag over into the save settings, so
            // saving uses the same setting as validation.
            saveOptions.filterDuplicateIDs = true;
        }

        // i is declared outside the loop because its final value marks where the file names start.
        int i;

        for (i = 0; i < args.length; ++i) {
            String s = args[i];

            if ("-o".equals(s)) {
                // Each option that takes a value checks that the value exists before reading
                // args[++i], which both fetches the value and moves past it.
                if (i + 1 >= args.length) {
                    usage();
                }

                outFileOrDir = new File(args[++i]);
            } else if ("-flat".equals(s)) {
                saveOptions.preserveInclusions = false;
            } else if ("-indent".equals(s)) {
                if (i + 1 >= args.length) {
                    usage();
                }

                // Any int is accepted here; the help text gives negative values special meanings,
                // such as -1 for never indenting.
                saveOptions.indent = parseInt(args[++i], Integer.MIN_VALUE,
                                              Integer.MAX_VALUE);
            } else if ("-maxlinelength".equals(s)) {
                if (i + 1 >= args.length) {
                    usage();
                }

                // The lower bound of 1 rejects zero and negative line lengths.
                saveOptions.maxLineLength = parseInt(args[++i], 1,
                                                     Integer.MAX_VALUE);
            } else if ("-noopenlines".equals(s)) {
                saveOptions.addOpenLines = false;
            } else if ("-nolegacy".equals(s)) {
                saveOptions.favorInteroperability = false;
            } else if ("-nocharentities".equals(s)) {
                saveOptions.saveCharsAsEntityRefs = false;
            } else if ("-specialchars".equals(s)) {
                if (i + 1 >= args.length) {
                    usage();
                }

                saveOptions.charsSavedAsEntityRefs =
                    CharRange.parseRanges(args[++i]);
                // parseRanges returns null when the list cannot be parsed.
                if (saveOptions.charsSavedAsEntityRefs == null) {
                    usage();
                }
            } else if ("-prefix".equals(s)) {
                // -prefix takes two values, the prefix first and the namespace second, hence the
                // check on i + 2 and the skip by two; for example '-prefix p ns' registers prefix
                // p for namespace ns.
                if (i + 2 >= args.length) {
                    usage();
                }

                prefixPreferences.add(Namespace.get(args[i + 2]), args[i + 1]);

                i += 2;
            } else if ("-cdatasections".equals(s)) {
                if (i + 1 >= args.length) {
                    usage();
                }

                // The XPaths are parsed right away with the prefixes registered so far, so only
                // -prefix options placed earlier on the line are seen.
                saveOptions.cdataSectionElements = parseCDATASections(args[++i]);
            } else if ("-nooriginalprefixes".equals(s)) {
                saveOptions.useOriginalPrefixes = false;
            } else if ("-nodefaultnamespace".equals(s)) {
                saveOptions.useDefaultNamespace = false;
            } else if ("-xmlversion".equals(s)) {
                if (i + 1 >= args.length) {
                    usage();
                }

                // This stores the XML version into the version field, independently of
                // -standalone.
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
            } else {
                // The first argument that is not a known option ends the option list; if it starts
                // with '-', it is an unknown option.
                if (s.startsWith("-")) {
                    usage();
                }
                break;
            }
        }

        // Reached when no document file follows the options.
        if (i == args.length) {
            usage();
        }

        // Copies the tail args[i..] so the caller receives only the file names.
        String[] remainingArgs = new String[args.length - i];
        System.arraycopy(args, i, remainingArgs, 0, remainingArgs.length);

        return remainingArgs;
    }

    /**
     * Rejects both non-numeric text and values outside [min, max]; for example, '0' with min 1, as
     * -maxlinelength uses, goes to usage().
     */
    private int parseInt(String s, int min, int max) {
        int n = 0;

        try {
            n = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            usage();
        }

        if ((n < min) || (n > max)) {
            usage();
        }

        return n;
    }

    /**
     * Comparisons are case-sensitive; 'original' becomes the marker string ORIGINAL_VERSION, and
     * any value other than 1.0, 1.1 or original goes to usage().
     */
    private String parseXMLVersion(String s) {
        if ("1.0".equals(s)) {
            s = "1.0";
        } else if ("1.1".equals(s)) {
            s = "1.1";
        } else if ("original".equals(s)) {
            s = "ORIGINAL_VERSION";
        } else {
            usage();
            s = null;
        }

        return s;
    }

    /**
     * The name is checked case-insensitively against the JVM's charset names but returned as
     * typed; for example, 'UTF-8' matches 'utf-8' and is stored as 'UTF-8'. Only canonical charset
     * names are in the list, so an alias that is not itself a canonical name is rejected.
     */
    private String parseEncoding(String s) {
        if ("original".equals(s)) {
            s = "ORIGINAL_ENCODING";
        } else {
            final String[] encodings = availableEncodings();

            if (!StringList.contains(encodings, s.toLowerCase())) {
                // The message lists every accepted name before the usage is shown.
                reportError(0, "\"{0}\", unknown encoding: should be" +
                            " one of {1}.",
                            s, StringUtil.join(", ", encodings));
                usage();
                s = null;
            }
        }

        return s;
    }

    /**
     * Lowercases the keys of Charset.availableCharsets(), keeping that sorted map's order in the
     * array.
     */
    private final static String[] availableEncodings() {
        SortedMap<String,Charset> m = Charset.availableCharsets();
        String[] encodings = new String[m.size()];

        int i = 0;
        for (Iterator<String> p = m.keySet().iterator(); p.hasNext(); ) {
            encodings[i++] = p.next().toLowerCase();
        }

        return encodings;
    }

    /**
     * Same pattern as parseXMLVersion: yes, no, or original, which becomes the marker
     * ORIGINAL_STANDALONE; without the option, the field keeps its initial value.
     */
    private String parseStandalone(String s) {
        if ("yes".equals(s)) {
            s = "yes";
        } else if ("no".equals(s)) {
            s = "no";
        } else if ("original".equals(s)) {
            s = "ORIGINAL_STANDALONE";
        } else {
            usage();
            s = null;
        }

        return s;
    }

    /**
     * Splits the list with StringUtil.split and parses each piece as an XPath using
     * prefixPreferences; an empty list yields null, and any piece that fails to parse goes to
     * usage().
     */
    private XPath[] parseCDATASections(String s) {
        String[] specs = StringUtil.split(s);
        if (specs.length == 0) {
            return null;
        }

        XPath[] cdataXPaths = new XPath[specs.length];

        for (int i = 0; i < specs.length; ++i) {
            cdataXPaths[i] = XPath.fromString(specs[i], prefixPreferences,
                                              false);
            if (cdataXPaths[i] == null) {
                usage();
                return null;
            }
        }

        return cdataXPaths;
    }

    protected void printUsage() {
        err.println("usage: xmltool indent indent_options validate_options" +
                    " common_options [ xml_file ]*" +
                    "\nSave, possibly indenting and/or flattening, specified XML files.");
    }

    /**
     * Prints the indent options first, then the inherited ones.
     */
    protected void printOptions() {
        err.println("Indent options are:\n" +
                    "  -o  save_file_or_dir Specifies where to save all specified\n" +
                        "      documents.\n" +
                        "      If a single document is to be saved, save_file_or_dir may\n" +
                        "      specify a file or an existing directory.\n" +
                        "      If multiple documents are to be saved, save_file_or_dir\n" +
                        "      must specify a directory. Such directory is automatically\n" +
                        "      created if it does not already exist.\n" +
                        "      Default: reuse the original filename of each specified\n" +
                        "      document after renaming this document using\n" +
                        "      a '.BAK' filename.\n" +

                    "  -flat Do not preserve inclusions." +
                        " Instead ``flatten''\n" +
                        "      a document.\n" +
                        "      Default: preserve inclusions.\n" +

                    "  -indent integer Specifies the number" +
                        " of space characters\n" +
                        "      used to indent a child element relatively to\n" +
                        "      its parent element.\n" +
                        "      - A positive or null value means: indent always.\n" +
                        "      - Value '-1' means: never indent.\n" +
                        "      - Any other negative value means indent, but only\n" +
                                "        if the document to be saved has an actual document type.\n" +
                                "        In such case, the number of space characters is:\n" +
                                "        (-2 - integer).\n" +
                        "      Default: -4.\n" +

                    "  -maxlinelength positive_integer Specifies" +
                        " the maximum line\n" +
                        "      length for elements containing text interspersed with\n" +
                        "      child elements.\n" +
                        "      Default: 78.\n" +

                    "  -noopenlines Do not add open lines between the child elements\n" +
                        "      of elements having an ``element-only'' content model.\n" +
                        "      Default: add open lines.\n" +

                    "  -nolegacy Do no attempt to create an XML file which favors\n" +
                        "      the interoperability with HTML/SGML.\n" +
                        "      Default: favor interoperability with HTML/SGML.\n" +

                    "  -nocharentities Do not save characters not supported" +
                        " by\n" +
                        "      the encoding as entity references. Instead, save them as\n" +
                        "      numeric references.\n" +
                        "      Default: when possible and when needed to, save characters\n" +
                        "      as entity references.\n" +

                    "  -specialchars list_of_chars_or_char_ranges Always save\n" +
                        "      specified characters as entity references.\n" +
                        "      Example: -specialchars \"reg 174 0x00ae 0256 pound:yen\n" +
                            "      163:165 0xA3:0xA5 0243:0245\".\n" +
                        "      No default.\n" +

                    "  -cdatasections" +
                        " list_of_simple_XPaths Save the textual contents\n" +
                        "      of specified elements as CDATA sections.\n" +
                        "      XHTML example: -cdatasections \"htm:script htm:style\".\n" +
                        "      No default.\n" +

                    "  -prefix prefix namespace Associates a prefix" +
                        " to a namespace.\n" +
                        "      Multiple '-prefix' options are allowed.\n" +
                        "      This may be needed to allow parsing the XPaths argument\n" +
                        "      of the above '-cdatasections' option.\n" +
                        "      Options '-prefix' must precede the '-cdatasections' option.\n" +
                        "      XHTML example: -prefix htm http://www.w3.org/1999/xhtml.\n" +
                        "      No default.\n" +

                    "  -nooriginalprefixes Do not use the namespace prefixes\n" +
                        "      originally specified in the document. Instead,\n" +
                        "      generate prefixes.\n" +
                        "      Default: Reuse the original prefixes as much as possible.\n" +

                    "  -nodefaultnamespace Do not use the default namespace\n" +
                        "      originally specified in the document.\n" +
                        "      Default: Reuse the default namespace if any.\n" +

                    "  -xmlversion 1.0|1.1|original Specifies the" +
                        " 'version'\n" +
                        "      pseudo-attribute of the XML declaration. " +
                        "\"original\"\n" +
                        "      means: reuse the XML version originally specified\n" +
                        "      in the document.\n" +
                        "      Default: original.\n" +

                    "  -encoding java_supported_encoding|original" +
                        " Specifies which\n" +
                        "      encoding to use when saving a document. " +
                        "\"original\"\n" +
                        "      means: reuse the encoding originally specified in\n" +
                        "      the 'encoding' pseudo-attribute of the XML declaration\n" +
                        "      of the document.\n" +
                        "      Default: original.\n" +

                    "  -standalone yes|no|original Specifies the" +
                        " 'standalone'\n" +
                        "      pseudo-attribute of the XML declaration. " +
                        "\"original\"\n" +
                        "      means: reuse the 'standalone' pseudo-attribute" +
                        " originally\n" +
                        "      specified in the document.\n" +
                        "      No default: do not add a 'standalone' pseudo-attribute to\n" +
                        "      the XML declaration.\n" +

                    "  -noinvalid Do not save specified documents" +
                        " if any of them\n" +
                        "      is found to have validity errors (even harmless\n" +
                        "      cross-reference errors).\n" +
                        "      Default: save documents even if some of them are found\n" +
                        "      to be invalid.");

        super.printOptions();
    }

    /**
     * Validation fills docs in docFiles order, which the index-based loop below relies on to pair
     * docs.get(i) with docFiles[i].
     */
    protected void doRun(String[] docFiles) {
        try {
            ArrayList<Document> docs = new ArrayList<Document>();
            int status = validate(docFiles, docs);

            // Status 12 is the only nonzero validation status under which documents are still
            // saved, and only without -noinvalid; any other failure exits with 20.
            if ((status != 0) &&
                ((status != 12) ||
                 noInvalid)){
                System.exit(20);
            }

            int size = docs.size();
            // A length mismatch would pair documents with the wrong file names, so the run stops
            // with 21 instead.
            if (size != docFiles.length) {
                // This is not supposed to happen, ever.

                System.exit(21);
            }

            // With several documents, -o must name a directory: an existing plain file is reported
            // as error 22, and a missing path is created as a directory.
            if ((size > 1) && (outFileOrDir != null)) {
                if (outFileOrDir.exists()) {
                    if (outFileOrDir.isFile()) {
                        reportError(22,
                                    "\"{0}\", not a directory. " +
                                    "When saving multiple files," +
                                    " options \"-o\"" +
                                    " must be used to specify a directory.",
                                    outFileOrDir);
                    }
                } else {
                    reportInfo("Creating output directory \"{0}\"...",
                               outFileOrDir);
                    FileUtil.checkedMkdirs(outFileOrDir);
                }
            }

            for (int i = 0; i < size; ++i) {
                Document doc = docs.get(i);

                // Use the common document type, if any.

                if (commonDocumentType != null) {
                    doc.putProperty(Constants.DOCUMENT_TYPE_PROPERTY,
                                    commonDocumentType);
                }

                File inFile = new File(docFiles[i]);
                File outFile;

                // Several documents go to outFileOrDir/<input name>; a single one goes inside
                // outFileOrDir if that is an existing directory, else to outFileOrDir itself. For
                // example, '-o out' with a.xml and b.xml gives out/a.xml and out/b.xml.
                if (outFileOrDir != null) {
                    if (size > 1) {
                        outFile = new File(outFileOrDir, inFile.getName());
                    } else {
                        if (outFileOrDir.isDirectory()) {
                            outFile = new File(outFileOrDir, inFile.getName());
                        } else {
                            outFile = outFileOrDir;
                        }
                    }
                } else {
                    // The input is renamed before saving; the document is already loaded in
                    // memory, so only its path is reused for the output.
                    File backupFile = backupFile(inFile);

                    reportInfo("Renaming document \"{0}\" to \"{1}\"...",
                               inFile, backupFile);

                    // "save-over".
                    outFile = inFile;
                    // inFile now points at the backup, so the log line below names where the old
                    // content went.
                    inFile = backupFile;
                }

                reportInfo("Saving document \"{0}\" to \"{1}\"...",
                           inFile, outFile);
                // Every document is saved with the same saveOptions.
                SaveDocument.save(doc, outFile, saveOptions);
            }
        } catch (IOException e) {
            // An IOException from validation, renaming or saving ends the whole loop here, so
            // documents after the failing one are not saved.
            reportError(29,
                        "Cannot validate specified schemas and/or documents: {0}",
                        ThrowableUtil.reason(e));
        }
    }

    /**
     * Tries inFile.BAK, then .BAK2 through .BAK10 (i = 1 gives suffix 1 + 1 = 2, i = 9 gives 10),
     * stopping at the first name that does not exist.
     */
    private final static File backupFile(File inFile) throws IOException {
        File backupFile = null;

        for (int i = 0; i <= 9; ++i) {
            // Look for an unused backup file name; the last one tried
            // is overwritten if all are used.

            String suffix = (i > 0) ? Integer.toString(1 + i) : "";
            backupFile = new File(inFile.getPath() + ".BAK" + suffix);

            if (!backupFile.exists()) {
                break;
            }
        }

        // Only true when all ten names were taken; the existing .BAK10 is then deleted so the
        // rename can use that name.
        if (backupFile.exists()) {
            FileUtil.checkedDelete(backupFile);
        }

        // Renaming rather than copying is what frees the original path for doRun to save over.
        FileUtil.checkedRename(inFile, backupFile);

        return backupFile;
    }
}
