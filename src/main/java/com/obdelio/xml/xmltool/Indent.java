/*
 * Implements the "indent" command of xmltool: it parses save options on top of the validation
 * options, loads and validates the named files, then saves each document with those options.
 * parseOptions must run before doRun, since doRun reads the fields it sets. Before saving, each
 * original file is renamed to a backup, unless -o names an output file or directory. In flatten
 * mode, addXMLBase first records the source of each formerly included element as an xml:base
 * attribute. The process exits with a status code when validation or loading fails.
 */
package com.obdelio.xml.xmltool;

import com.obdelio.util.FileUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.save.CharRange;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xml.save.SaveOptions;
import com.obdelio.xml.sxpath.XPath;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedMap;

class Indent extends Validate
{
    /**
     * Collects every output setting given on the command line and is passed as-is to
     * SaveDocument.save.
     */
    private SaveOptions saveOptions;
    private PrefixPreferences prefixPreferences;

    /**
     * Null means each file is saved over its original path after that file is moved to a backup.
     */
    private File outFileOrDir;

    /**
     * Set by -noinvalid; turns the tolerated validation result into a fatal one.
     */
    private boolean noInvalid;

    public Indent()
    {
        saveOptions = new SaveOptions();
        prefixPreferences = new PrefixPreferences();
        outFileOrDir = null;
        noInvalid = false;
    }

    @Override
    protected String[] parseOptions(String[] args)
    {
        // The validation options are stripped by the superclass first, and its duplicate-ID
        // filtering is carried over to saving.
        String[] actualArgs = super.parseOptions(args);
        if (filterDuplicateIDErrors) {
            saveOptions.filterDuplicateIDs = true;
        }
        
	// ---------------------------------------------------------------

        int i;

        // Options are read until the first argument not starting with "-"; that argument and all
        // following ones are the files.
        for (i = 0; i < actualArgs.length; ++i) {
            String arg = actualArgs[i];

	    // -------------------------------------------------------

            if ("-o".equals(arg)) {
                if (i+1 >= actualArgs.length) {
                    usage();
                }

                ++i;
                outFileOrDir = new File(actualArgs[i]);
            }
            else if ("-flat".equals(arg)) {
                saveOptions.preserveInclusions = false;
            }
            else if ("-indent".equals(arg)) {
                if (i+1 >= actualArgs.length) {
                    usage();
                }

                ++i;
                // Any int is accepted here, because negative values carry meanings of their own,
                // as the option help explains.
                saveOptions.indent = parseInt(actualArgs[i], 
                                              Integer.MIN_VALUE, 
                                              Integer.MAX_VALUE);
            }
            else if ("-maxlinelength".equals(arg)) {
                if (i+1 >= actualArgs.length) {
                    usage();
                }

                ++i;
                saveOptions.maxLineLength = parseInt(actualArgs[i], 
                                                     1, Integer.MAX_VALUE);
            }
            else if ("-noopenlines".equals(arg)) {
                saveOptions.addOpenLines = false;
            }
            else if ("-xhtml".equals(arg)) {
                saveOptions.favorInteroperability = true;
            }
            else if ("-nocharentities".equals(arg)) {
                saveOptions.saveCharsAsEntityRefs = false;
            }
            else if ("-specialchars".equals(arg)) {
                if (i+1 >= actualArgs.length) {
                    usage();
                }

                ++i;
                saveOptions.charsSavedAsEntityRefs = 
                    CharRange.parseRanges(actualArgs[i]);
                if (saveOptions.charsSavedAsEntityRefs == null) {
                    usage();
                }
            }
            else if ("-prefix".equals(arg)) {
                // Reads the prefix from the first argument and the namespace URI from the second,
                // then skips both.
                if (i+2 >= actualArgs.length) {
                    usage();
                }

                prefixPreferences.add(Namespace.get(actualArgs[i+2]), 
                                      actualArgs[i+1]);

                i += 2;
            }
            else if ("-cdatasections".equals(arg)) {
                if (i+1 >= actualArgs.length) {
                    usage();
                }

                ++i;
                // XPaths are parsed right away with the prefixes known so far, which is why
                // -prefix must come before -cdatasections.
                saveOptions.cdataSectionElements = 
                    parseCDATASections(actualArgs[i]);
            }            
	    else if ("-nooriginalprefixes".equals(arg)) {
	        saveOptions.useOriginalPrefixes = false;
            }
	    else if ("-nodefaultnamespace".equals(arg)) {
	        saveOptions.useDefaultNamespace = false;
            }
	    else if ("-xmlversion".equals(arg)) {
                if (i+1 >= actualArgs.length) {
                    usage();
                }

                ++i;
                saveOptions.version = parseXMLVersion(actualArgs[i]);
            }
	    else if ("-encoding".equals(arg)) {
                if (i+1 >= actualArgs.length) {
                    usage();
                }

                ++i;
                saveOptions.encoding = parseEncoding(actualArgs[i]);
            }
	    else if ("-standalone".equals(arg)) {
                if (i+1 >= actualArgs.length) {
                    usage();
                }

                ++i;
                saveOptions.standalone = parseStandalone(actualArgs[i]);
            }
            else if ("-noinvalid".equals(arg)) {
                noInvalid = true;
            }

	    // -------------------------------------------------------

            else if (arg.startsWith("-")) {
                usage();
            }
            else {
                break;
            }
        }

        // At least one file name must remain after the options.
        if (i == actualArgs.length) {
            usage();
        }

        String[] remainingArgs = new String[actualArgs.length - i];
        System.arraycopy(actualArgs, i, remainingArgs, 0, remainingArgs.length);
        return remainingArgs;
    }

    /**
     * Both an unparsable number and a number outside min..max lead to usage().
     */
    private int parseInt(String arg, int min, int max)
    {
        int value = 0;

        try {
            value = Integer.parseInt(arg); // May throw.
        }
        catch (NumberFormatException e) {
            usage();
        }

        if (value < min || value > max) {
            usage();
        }

        return value;
    }

    private String parseXMLVersion(String arg)
    {
        if ("1.0".equals(arg)) {
            return "1.0";
        }
        else if ("1.1".equals(arg)) {
            return "1.1";
        }
        else if ("original".equals(arg)) {
            // "original" maps to a marker string rather than to a version number.
            return "ORIGINAL_VERSION";
        }
        else {
            usage();
            return null; // Keeps javac happy.
        }
    }

    private String parseEncoding(String arg)
    {
        if ("original".equals(arg)) {
            return "ORIGINAL_ENCODING";
        }

	// The match ignores case because the list is lowercased, but the argument is returned with its
	// own case.
	String[] javaEncodings = availableEncodings();
	if (StringList.contains(javaEncodings, arg.toLowerCase())) {
	    return arg;
	}

        reportError(0,
                    "\"{0}\", unknown encoding: should be one of {1}.",
                    arg, StringUtil.join(", ", javaEncodings));
        usage();
        return null; // Keeps javac happy.
    }

    private static final String[] availableEncodings()
    {
	// Lowercases every charset name the JVM reports, for the case-insensitive lookup in
	// parseEncoding.
	SortedMap encodings = Charset.availableCharsets();
	String[] result = new String[encodings.size()];
	int i = 0;
	for (Iterator iter = encodings.keySet().iterator(); iter.hasNext(); ) {
	    String name = (String) iter.next(); // Original case.
            result[i++] = name.toLowerCase();
	}

	return result;
    }

    private String parseStandalone(String arg)
    {
        if ("yes".equals(arg)) {
            return "yes";
        }
        else if ("no".equals(arg)) {
            return "no";
        }
        else if ("original".equals(arg)) {
            return "ORIGINAL_STANDALONE";
        }
        else {
            usage();
            return null; // Keeps javac happy.
        }
    }

    private XPath[] parseCDATASections(String arg)
    {
        // An argument that splits into nothing gives null, so no CDATA elements are set.
        String[] xpaths = StringUtil.split(arg);
        if (xpaths.length == 0) {
            return null;
        }

        XPath[] result = new XPath[xpaths.length];

        for (int i = 0; i < xpaths.length; ++i) {
            result[i] = XPath.fromString(xpaths[i], prefixPreferences);
            if (result[i] == null) {
                usage();
                return null; // Keeps javac happy.
            }
        }

        return result;
    }

    @Override
    protected void printUsage()
    {
        err.println(
"usage: xmltool indent indent_options validate_options common_options " +
"[ xml_file ]*\n" +
"Save, possibly indenting and/or flattening, specified XML files.");
    }

    @Override
    protected void printOptions()
    {
	err.println(
"Indent options are:\n" +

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
"  -flat Do not preserve inclusions. Instead ``flatten''\n" +
"      a document.\n" +
"      Default: preserve inclusions.\n" + 
"  -indent integer Specifies the number of space characters\n" +
"      used to indent a child element relatively to\n" +
"      its parent element.\n" +
"      - A positive or null value means: indent always.\n" +
"      - Value '-1' means: never indent.\n" +
"      - Any other negative value means indent, but only\n" + 
"        if the document to be saved has an actual document type.\n" +
"        In such case, the number of space characters is:\n" +
"        (-2 - integer).\n" +
"      Default: -4.\n" +
"  -maxlinelength positive_integer Specifies the maximum line\n" +
"      length for elements containing text interspersed with\n" +
"      child elements.\n" +
"      Default: 78.\n" +
"  -noopenlines Do not add open lines between the child elements\n" +
"      of elements having an ``element-only'' content model.\n" +
"      Default: add open lines.\n" + 
"  -xhtml XHTML mode. Favor the interoperability with HTML\n" +
"      as recommended by the XHTML spec.\n" +
"      Default: do not favor the interoperability with HTML.\n" +
"  -nocharentities Do not save characters not supported by\n" +
"      the encoding as entity references. Instead, save them as\n" + 
"      numeric references.\n" +
"      Default: when possible and when needed to, save characters\n" +
"      as entity references.\n" +
"  -specialchars list_of_chars_or_char_ranges Always save\n" +
"      specified characters as entity references.\n" +
"      Example: -specialchars \"reg 174 0x00ae 0256 pound:yen\n" + 
"      163:165 0xA3:0xA5 0243:0245\".\n" +
"      No default.\n" +
"  -cdatasections list_of_simple_XPaths Save the textual contents\n" + 
"      of specified elements as CDATA sections.\n" +
"      XHTML example: -cdatasections \"htm:script htm:style\".\n" +
"      No default.\n" +
"  -prefix prefix namespace Associates a prefix to a namespace.\n" +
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
"  -xmlversion 1.0|1.1|original Specifies the 'version'\n" +
"      pseudo-attribute of the XML declaration. \"original\"\n" + 
"      means: reuse the XML version originally specified\n" +
"      in the document.\n" + 
"      Default: original.\n" +
"  -encoding java_supported_encoding|original Specifies which\n" + 
"      encoding to use when saving a document. \"original\"\n" +
"      means: reuse the encoding originally specified in\n" + 
"      the 'encoding' pseudo-attribute of the XML declaration\n" +
"      of the document.\n" +
"      Default: original.\n" +
"  -standalone yes|no|original Specifies the 'standalone'\n" + 
"      pseudo-attribute of the XML declaration. \"original\"\n" +
"      means: reuse the 'standalone' pseudo-attribute originally\n" +
"      specified in the document.\n" +
"      No default: do not add a 'standalone' pseudo-attribute to\n" +
"      the XML declaration.\n" +
"  -noinvalid Do not save specified documents if any of them\n" +
"      is found to have validity errors (even harmless\n" +
"      cross-reference errors).\n" + 
"      Default: save documents even if some of them are found\n" +
"      to be invalid.");

        super.printOptions();
    }

    @Override
    protected void doRun(String[] filenames)
    {
        try {
            // Read and possibly validate the documents.
            ArrayList documents = new ArrayList(); // Of Document.
            // Loaded documents are appended to the list; the returned code reports validation
            // problems.
            int result = validate(filenames, documents);

            // A validate result of 12 is let through unless -noinvalid was given; any other
            // non-zero result exits with status 20.
            if (result != 0 && (result != 12 || noInvalid)) {
                System.exit(20);
            }

            // Also return an error if some specified documents could not
            // be loaded.
            int nDocuments = documents.size();
            // Exits with 21 when some file failed to load, so no document is saved.
            if (nDocuments != filenames.length) {
                System.exit(21);
            }
            
            // ---------------------------------------------------------------

            if (nDocuments > 1 && outFileOrDir != null) {
                // Set of files to be saved.
                
                if (outFileOrDir.exists()) {
                    // Several documents need a directory as target; an existing plain file there
                    // is reported with code 22.
                    if (outFileOrDir.isFile()) {
                        reportError(22, 
                                    "\"{0}\", not a directory. " +
                                    "When saving multiple files, " +
                                    "options \"-o\" " + 
                                    "must be used to specify a directory.",
                                    outFileOrDir);
                    }
                }
                else {
                    // The output directory is created only for multiple documents; a single
                    // document may target a file path.
                    reportInfo("Creating output directory \"{0}\"...", 
                               outFileOrDir);
                    FileUtil.checkedMkdirs(outFileOrDir);
                }
            }

            for (int i = 0; i < nDocuments; ++i) {
                Document document = (Document) documents.get(i);

                // Setting the common type makes a negative -indent value indent the document as if
                // it had an actual document type.
                if (commonDocumentType != null) {
                    // Defaults to an actual document type if a
                    // 'commonDocumentType' was specified.
                    
                    document.putProperty(Constants.DOCUMENT_TYPE_PROPERTY, 
                                         commonDocumentType);
                }

                File fromFile = new File(filenames[i]);
                File toFile;

                // With several documents, or a directory target, each file keeps its own name
                // inside outFileOrDir; otherwise outFileOrDir is the target file.
                if (outFileOrDir != null) {
                    if (nDocuments > 1) {
                        toFile = new File(outFileOrDir, fromFile.getName());
                    }
                    else if (outFileOrDir.isDirectory()) {
                        toFile = new File(outFileOrDir, fromFile.getName());
                    }
                    else {
                        toFile = outFileOrDir;
                    }
                }
                else {
                    // The original is moved to a backup first, so the save writes to the freed
                    // original path; fromFile now names the backup only for the message.
                    File backupFile = backupFile(fromFile);
                    reportInfo("Renaming document \"{0}\" to \"{1}\"...", 
                               fromFile, backupFile);
                    toFile = fromFile;
                    fromFile = backupFile;
                }
                
                reportInfo("Saving document \"{0}\" to \"{1}\"...", 
                           fromFile, toFile);

	        // If we don't preserve inclusions, add 'xml:base' attributes
                // wherever required.
                if (!saveOptions.preserveInclusions) {
                    // Flattening drops the inclusion boundaries, so the base URLs are added first,
                    // starting with the root's own inclusion state.
                    Element document_element = document.getRootElement();
                    if (document_element != null) {
                        addXMLBase(document_element, 
                                   document_element.getInclusion() != null);
                    }
                }

                // Save errors surface as IOException and are handled below.
                SaveDocument.save(document, toFile, saveOptions);
            }
        }
        catch (IOException e) {
            // Any I/O failure during loading, backup or saving ends the whole run with code 29.
            reportError(29, 
                        "Cannot validate specified schemas and/or documents: " + 
                        "{0}",
                        ThrowableUtil.reason(e));
        }
    }

    /**
     * Tries "file.BAK", then "file.BAK2" up to "file.BAK10", taking the first name that does not
     * exist, then renames file to it. Example: when a.xml.BAK already exists, a.xml becomes
     * a.xml.BAK2.
     */
    private static final File backupFile(File file) 
        throws IOException
    {
        File backupFile = null;

        for (int i = 0; i <= 9; ++i) {
            // i = 0 gives no suffix and i = 1 gives "2", so ".BAK1" is never tried.
            String suffix = (i > 0 ? Integer.toString(1+i) : "");
            backupFile = new File(file.getPath() + ".BAK" + suffix);
            
            if (!backupFile.exists()) {
                break;
            }
        }
        // All ten names exist here, so the last one, ".BAK10", is deleted and reused.
        if (backupFile.exists()) {
            // Try at least once to remove it.
            FileUtil.checkedDelete(backupFile);
        }
        
        FileUtil.checkedRename(file, backupFile);
        return backupFile;
    }

    /**
     * Walks the tree depth first; once an element lies in an inclusion, all its descendants are
     * treated as included too.
     */
    private static final void addXMLBase(Element element, boolean inXInclude)
    {
        // Once true, the flag is passed down to every descendant element.
        inXInclude = inXInclude || (element.getInclusion() != null);

	if (inXInclude) {
            URL sourceURL = element.getSourceURL();
            if (sourceURL != null) {
                URL parentSourceURL = element.getParent().getSourceURL();

                // Need to add an 'xml:base' attribute?
                String xmlBase = null;
            
	        // An attribute is added only where the source URL changes from the parent's: a
	        // relative path when the parent has a URL, otherwise the absolute URL.
	        if (!sourceURL.equals(parentSourceURL)) {
                    if (parentSourceURL != null) {
                        // Raw relative path.
                        xmlBase = URLUtil.getRawRelativePath(sourceURL, parentSourceURL);
                    }
                    else {
                        xmlBase = sourceURL.toExternalForm();
                    }
	        }

                if (xmlBase != null) {
                    // Some traces of the original inclusion we just removed.
                    element.putAttribute(Name.XML_BASE, xmlBase);
                }
            }
	}

	// Only element children are visited, since only elements can take an xml:base attribute.
	for (Node child = element.getFirstChild(); child != null;
	        child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                addXMLBase((Element) child, inXInclude);
            }
	}
    }
}
