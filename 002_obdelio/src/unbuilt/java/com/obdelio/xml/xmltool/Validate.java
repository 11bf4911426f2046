/*
 * Validates XML documents, or schema files on their own, for the xmltool command line. The
 * constructor registers schema-language grammars and a document type detector through static
 * LoadDocument methods. parseOptions collects the -s schema files and the -f flag. doRun then
 * calls validate, which either checks each schema alone (when no documents are given) or builds
 * commonDocumentType from the schemas and then loads and checks each document. The inner detector
 * reads commonDocumentType while a document loads, so validate sets that field before
 * validateDocuments runs.
 */
package com.obdelio.xml.xmltool;

import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.BuiltInSubDocumentType;
import com.obdelio.xml.load.DTDAcceleratorImpl;
import com.obdelio.xml.load.DTDSpec;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.load.DocumentTypeDetectorImpl;
import com.obdelio.xml.load.DocumentTypeLoader;
import com.obdelio.xml.load.DocumentTypeSpec;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.load.SubDocumentTypeSpec;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.rng.validate.RNGSchemaForRNGSchema;
import com.obdelio.xml.schematron.SchematronForSchematron;
import com.obdelio.xml.sxpath.ElementMatcher;
import com.obdelio.xml.sxpath.XPath;
import com.obdelio.xml.validate.AnyDocumentType;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.DiagnosticUtil;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.SubDocumentType;
import com.obdelio.xml.wxs.validate.WXSchemaForWXSchema;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Implementation of the <code>xmltool validate</code> command.
 */
class Validate extends Processor {
    /////////////////////////////////////////////////////////////////

    private ArrayList<File> schemaFiles;

    /**
     * The <code>-f</code> option.
     * Ignore false duplicate ID errors when validating a document.
     */
    protected boolean filterDuplicateIDErrors;

    /**
     * A document type composed from {@link #schemaFiles}
     * and used to validate each specified XML document.
     */
    protected DocumentType commonDocumentType;

    /////////////////////////////////////////////////////////////////

    public Validate() {
        // These calls go through static LoadDocument methods, so they affect every later document
        // load in the process, not just loads made through this instance.
        registerBuiltInSubDocumentTypes();

        LoadDocument.setDTDAccelerator(new DTDAcceleratorImpl(6));

        // Recognizes DocBook 4.x/5.x and Slides XML files, and sets
        // preserveSpaceElements in detected DocumentTypeSpec.
        LoadDocument.setDocumentTypeDetector(new DetectDocumentType());

        // A null commonDocumentType makes the detector fall back to per-document schema detection
        // until validate sets it.
        schemaFiles = new ArrayList<File>();
        filterDuplicateIDErrors = false;
        commonDocumentType = null;
    }

    /**
     * Associates the XSD, RELAX NG and Schematron namespaces with the sub document type returned
     * for each, so content in those namespaces can be checked against that schema language's own
     * grammar.
     */
    private void registerBuiltInSubDocumentTypes() {
        // BuiltInSubDocumentType for W3C XML Schema.
        LoadDocument.addBuiltInSubDocumentType(new BuiltInSubDocumentType() {
                @Override
                public Namespace getTargetNamespace() {
                    return Namespace.XSD;
                }
                @Override
                public SubDocumentType getSubDocumentType() {
                    return WXSchemaForWXSchema.getInstance();
                }
            });

        // BuiltInSubDocumentType for RELAX NG.
        LoadDocument.addBuiltInSubDocumentType(new BuiltInSubDocumentType() {
                @Override
                public Namespace getTargetNamespace() {
                    return Namespace.RNG;
                }
                @Override
                public SubDocumentType getSubDocumentType() {
                    return RNGSchemaForRNGSchema.getInstance();
                }
            });

        // BuiltInSubDocumentType for Schematron.
        LoadDocument.addBuiltInSubDocumentType(new BuiltInSubDocumentType() {
                @Override
                public Namespace getTargetNamespace() {
                    return Namespace.SCHEMATRON;
                }
                @Override
                public SubDocumentType getSubDocumentType() {
                    return SchematronForSchematron.getGrammar();
                }
            });
    }

    /**
     * As a non-static inner class, this detector reads the enclosing commonDocumentType at
     * detection time. It also attaches preserve-space matchers to DocBook and Slides documents.
     */
    private final class DetectDocumentType extends DocumentTypeDetectorImpl {
        private ElementMatcher db4PreserveSpaceElements = null;
        private ElementMatcher db5PreserveSpaceElements = null;

        @Override
        public DocumentTypeSpec detectDocumentType(
            Element root, DTDSpec dtdSpec)
        {
            ElementMatcher preserveSpaceElements = null;

            // With a DTD, DocBook 4.x is recognized by a "DocBook" or "Slides" substring in the
            // public id; a DTD whose public id is null gets no matcher. Without a DTD, DocBook 5.x
            // is recognized by the root element's namespace.
            if (dtdSpec != null) {
                if (dtdSpec.publicId != null &&
                    (dtdSpec.publicId.indexOf("DocBook") >= 0 ||
                     dtdSpec.publicId.indexOf("Slides") >= 0)) {
                    // When loading a DocBook 4.x document, preserve
                    // whitespace inside certain elements.
                    preserveSpaceElements = db4PreserveSpaceElements();
                }
            } else {
                if (root.getNamespace() == Namespace.DOCBOOK) {
                    // When loading a DocBook 5.x document, preserve
                    // whitespace inside certain elements.
                    preserveSpaceElements = db5PreserveSpaceElements();
                }
            }

            // When -s schemas were given, superclass detection is skipped entirely, so the
            // composed type is used whatever the document itself declares.
            if (commonDocumentType != null) {
                return new DocumentTypeSpec(
                    // A document type computed from several schemas.
                    commonDocumentType,
                    preserveSpaceElements,
                    xInclusionSchemes);
            }

            // Invoke superclass implementation.
            DocumentTypeSpec superDocTypeSpec =
                super.detectDocumentType(root, dtdSpec);

            // A null superclass result means no schema was found. An AnyDocumentType spec is
            // returned only if there is a matcher or xInclusionSchemes to carry; otherwise the
            // document gets no document type spec.
            if (superDocTypeSpec == null) {
                if (xInclusionSchemes != null ||
                    preserveSpaceElements != null) {
                    return new DocumentTypeSpec(
                        // If no schema of any type was detected, then
                        // we use the AnyDocumentType checker.
                        AnyDocumentType.INSTANCE,
                        preserveSpaceElements,
                        xInclusionSchemes);
                } else {
                    return null;
                }
            }

            // Main document type.
            SubDocumentTypeSpec mainDocTypeSpec = superDocTypeSpec.
                mainDocumentTypeSpec;

            // The superclass's spec object is changed in place, and only where it left these
            // values null, so values it detected itself are kept.
            if (mainDocTypeSpec.preserveSpaceElements == null) {
                mainDocTypeSpec.preserveSpaceElements =
                    preserveSpaceElements;
            }

            if (mainDocTypeSpec.xInclusionSchemes == null) {
                mainDocTypeSpec.xInclusionSchemes = xInclusionSchemes;
            }

            // Rebuilds the spec around the updated main spec, passing the auxiliary specs and
            // namespaces through unchanged.
            return new DocumentTypeSpec(mainDocTypeSpec,
                                        superDocTypeSpec.
                                        auxDocumentTypeSpecs,
                                        superDocTypeSpec.auxNamespaces);
        }

        /**
         * Built lazily on first use and cached in the field, so the XPaths are parsed at most once
         * per detector. The names are unprefixed, so no prefix mapper is passed.
         */
        private ElementMatcher db4PreserveSpaceElements() {
            if (db4PreserveSpaceElements == null) {
                String[] names = new String[] {
                    "address",
                    "funcsynopsisinfo",
                    "classsynopsisinfo",
                    "literallayout",
                    "programlisting",
                    "screen",
                    "synopsis"
                };

                XPath[] xpaths = new XPath[names.length];
                for (int i = 0; i < names.length; i++) {
                    xpaths[i] = XPath.fromString(names[i], null);
                }

                db4PreserveSpaceElements = new ElementMatcher(xpaths);
            }

            return db4PreserveSpaceElements;
        }

        private ElementMatcher db5PreserveSpaceElements() {
            if (db5PreserveSpaceElements == null) {
                // Maps every prefix to the DocBook namespace, so each "db5:" name below matches
                // DocBook 5.x elements.
                PrefixToNamespace prefixMapper = new PrefixToNamespace() {
                        @Override
                        public Namespace prefixToNamespace(String prefix) {
                            return Namespace.DOCBOOK;
                        }
                    };

                String[] names = new String[] {
                    "db5:address",
                    "db5:funcsynopsisinfo",
                    "db5:classsynopsisinfo",
                    "db5:literallayout",
                    "db5:programlisting",
                    "db5:screen",
                    "db5:synopsis"
                };

                XPath[] xpaths = new XPath[names.length];
                for (int i = 0; i < names.length; i++) {
                    xpaths[i] = XPath.fromString(names[i], prefixMapper);
                }

                db5PreserveSpaceElements = new ElementMatcher(xpaths);
            }

            return db5PreserveSpaceElements;
        }
    }

    /////////////////////////////////////////////////////////////////

    @Override
    protected String[] parseOptions(String[] args) {
        // The superclass consumes the common options first; only what remains is scanned for -s
        // and -f.
        args = super.parseOptions(args);

        ArrayList<String> va = new ArrayList<String>();

        for (int i = 0; i < args.length; ++i) {
            String s = args[i];

            // -s needs a following argument that names an existing file; otherwise usage() is
            // called.
            if ("-s".equals(s)) {
                if (i+1 >= args.length) {
                    usage();
                }

                // The pre-increment consumes the schema path, so the path is not also kept as an
                // XML file to validate.
                File file = new File(args[++i]);
                if (!file.isFile()) {
                    usage();
                }

                schemaFiles.add(file);
            } else if ("-f".equals(s)) {
                filterDuplicateIDErrors = true;
            } else {
                // Any other argument is returned as a document path. For example, "-s a.rng -f
                // x.xml" leaves schemaFiles as [a.rng], sets the filter flag, and returns
                // ["x.xml"].
                va.add(s);
            }
        }

        args = new String[va.size()];
        va.toArray(args);
        return args;
    }

    @Override
    protected void printUsage() {
        err.println(
"usage: xmltool validate validate_options common_options [ xml_file ]*\n" +
"Validates specified XML files.\n" +
"If no XML files are specified, it is the schemas specified\n" +
"using the '-s' option which are validated.");
    }

    @Override
    protected void printOptions() {
        err.println(
"Validate options are:\n" +
"  -s schema Use specified schema file to validate all specified\n" +
"     XML files.\n" +
"     schema must be a DTD having a '.dtd' extension or\n" +
"     a W3C XML Schema having a '.xsd', '.xs', '.wxs' extension or\n" +
"     a RELAX NG schema having a '.rng', '.rnc' (compact syntax)\n" +
"     extension.\n" +
"     By default, the schema used for validation is found in\n" +
"     each specified XML file (e.g. <!DOCTYPE>).\n" +
"     It is possible to specify several '-s' options:\n" +
"     - When no XML files are specified, each schema is\n" +
"       individually validated.\n" +
"     - When several XML files are specified, the schemas are\n" +
"       composed to form a compound schema (e.g. DocBook 5+MathML)\n" +
"       and this compound schema is used to validate specified\n" +
"       XML files.\n" +
"  -f When validating a document, ignore false duplicate ID\n" +
"     errors caused by multiple inclusions of the same element.\n" +
"     When saving a document, replace such false duplicate IDs by\n" +
"     automatically generated ones.");
        super.printOptions();
    }

    /////////////////////////////////////////////////////////////////

    @Override
    protected void doRun(String[] args) {
        // There must be at least one document or one schema to validate.
        if (args.length == 0 && schemaFiles.size() == 0) {
            usage();
        }

        // No document list is wanted here. The process exits only on a nonzero code, so on success
        // doRun simply returns.
        int retcode = validate(args, null);
        if (retcode != 0) {
            System.exit(retcode);
        }
    }

    /**
     * Returns 0 on success, 10 if a schema is invalid, 11 if the common schema cannot be built, 12
     * if a document fails, and 19 on an IOException. When outputDocs is non-null, it receives each
     * document that loaded.
     */
    protected int validate(String[] args, ArrayList<Document> outputDocs) {
        try {
            // With no documents, the -s schemas themselves are the things being validated.
            if (args.length == 0) {
                boolean valid = validateSchemas();
                return valid ? 0 : 10;
            }

            // The composed type must exist before any document loads, because the detector reads
            // it during loading.
            if (schemaFiles.size() > 0) {
                commonDocumentType = createCommonDocumentType();
                if (commonDocumentType == null) {
                    return 11;
                }
            }

            boolean valid = validateDocuments(args, outputDocs);
            return valid ? 0 : 12;
        } catch (IOException ex) {
            reportError(0,
                        "Cannot validate specified schemas and/or documents: {0}",
                        ThrowableUtil.reason(ex));
            return 19;
        }
    }

    /////////////////////////////////////////////////////////////////

    private boolean validateSchemas()
        throws IOException
    {
        boolean valid = true;

        // A fresh loader is used, with the RNC encoding applied only when one was specified.
        DocumentTypeLoader factory = new DocumentTypeLoader();

        if (rncEncoding != null) {
            factory.setRNCEncoding(rncEncoding);
        }

        int nschemas = schemaFiles.size();

        for (int i = 0; i < nschemas; ++i) {
            File schemaFile = schemaFiles.get(i);
            reportInfo("Validating schema \"{0}\"...", schemaFile);

            // Each schema is loaded separately. A null result marks failure, but the loop
            // continues so that every schema's errors and warnings are reported.
            SubDocumentType docType = factory.loadSubDocumentType(
                FileUtil.fileToURL(schemaFile), this);
            reportLoadErrors(factory.getLoadErrors(), false);
            reportLoadErrors(factory.getLoadWarnings(), true);

            if (docType == null) {
                valid = false;
            }
        }

        return valid;
    }

    private DocumentType createCommonDocumentType()
        throws IOException
    {
        // Unlike validateSchemas, this passes all schema URLs to a single loadDocumentType call,
        // yielding one composed type; a null result makes validate return 11.
        DocumentTypeLoader factory = new DocumentTypeLoader();

        if (rncEncoding != null) {
            factory.setRNCEncoding(rncEncoding);
        }

        reportInfo("Loading the schema common to all specified documents...");

        int nschemas = schemaFiles.size();
        URL[] schemaURLs = new URL[nschemas];
        for (int i = 0; i < nschemas; ++i) {
            schemaURLs[i] = FileUtil.fileToURL(schemaFiles.get(i));
        }

        DocumentType docType = factory.loadDocumentType(schemaURLs, this);
        reportLoadErrors(factory.getLoadErrors(), false);
        reportLoadErrors(factory.getLoadWarnings(), true);
        return docType;
    }

    private boolean validateDocuments(
        String[] files, ArrayList<Document> outputDocs)
        throws IOException
    {
        boolean valid = true;
        Object cached = null;

        // These lists are reused across files and cleared before each load, so no file's messages
        // are reported again for the next one.
        ArrayList errors = new ArrayList();
        ArrayList warnings = new ArrayList();

        for (int i = 0; i < files.length; ++i) {
            File file = new File(files[i]);
            reportInfo("Loading document \"{0}\"...", file);

            // A path that is not a regular file marks the run invalid but does not stop the
            // remaining files.
            if (!file.isFile()) {
                reportError(0, "\"{0}\" is not a file.", files[i]);
                valid = false;
                continue;
            }

            // Load the document.

            errors.clear();
            warnings.clear();
            Document doc;
            try {
                doc = LoadDocument.load(file, 2, this, errors, warnings);
            } catch (SAXException ex) {
                String mesg;
                // Parse exceptions are formatted by DocumentLoader.format; any other SAXException
                // is reduced to its reason text.
                if (ex instanceof SAXParseException) {
                    mesg = DocumentLoader.format((SAXParseException) ex);
                } else {
                    mesg = ThrowableUtil.reason(ex);
                }

                reportError(0, "Cannot load document \"{0}\": {1}", file, mesg);
                valid = false;
                continue;
            }
            reportLoadErrors(errors, false);
            reportLoadErrors(warnings, true);

            // The document is collected as soon as it loads, even if it later has no schema or
            // fails validation.
            if (outputDocs != null) {
                outputDocs.add(doc);
            }

            // Validate it.

            DocumentType docType = (DocumentType)
                doc.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);

            // A document with no actual schema only produces a warning; valid is left unchanged,
            // so such a file does not fail the run.
            if (!DocumentTypeUtil.isActualDocumentType(docType)) {
                // No actual schema was found for this document.
                reportWarning(
                    "Cannot determine which schema to use for validating \"{0}\".",
                    file);
                continue;
            }

            // List the schemas composing the document type.
            StringBuilder sb = new StringBuilder();
            // Joins the schema URLs with " + ". For two schemas a.rng and b.xsd the message lists
            // "…a.rng + …b.xsd"; with none, the shorter message is used.
            URL[] schemaURLs = docType.getSchemaURLs();
            for (int j = 0; j < schemaURLs.length; ++j) {
                if (j > 0) {
                    sb.append(" + ");
                }
                sb.append(schemaURLs[j].toExternalForm());
            }

            if (sb.length() == 0) {
                reportInfo("Validating document \"{0}\"...", file);
            } else {
                reportInfo("Validating document \"{0}\" against {1}...",
                           file, sb.toString());
            }

            Diagnostic[] diagnosics = docType.checkDocument(doc);
            if (diagnosics.length != 0) {
                // Filtering applies only with -f. If every diagnostic was a false duplicate ID,
                // the document counts as valid and nothing is reported.
                if (filterDuplicateIDErrors) {
                    diagnosics = DiagnosticUtil.filterDuplicateIDs(diagnosics);
                    if (diagnosics.length == 0) {
                        continue;
                    }
                }

                reportDiagnostics(diagnosics);
                valid = false;
            }
        }

        // True only if every path was a file that loaded, and every document that had a schema
        // ended with no remaining diagnostics.
        return valid;
    }
}
