/*
 * Command-line validation tool. With no XML files, it checks each -s schema file on its own. With
 * XML files, it first composes all -s schemas into one common document type, if there are any, and
 * then validates each file. Load errors, warnings and diagnostics are reported through the
 * inherited Console. The constructor installs process-wide LoadDocument hooks: built-in types for
 * the XML Schema, RELAX NG and Schematron namespaces, a DTD accelerator, and a DetectDocumentType
 * detector. Because of these hooks, every document loaded afterwards passes through that detector.
 * The detector reads fields that option parsing and validate set before any document is loaded.
 * doRun turns the outcome into the process exit status.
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
import com.obdelio.xml.load.LoadError;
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

class Validate extends Processor
{
    /**
     * Runs before run() parses any options. The LoadDocument hooks are therefore installed before
     * a -cache option configures the cache, and the fields start with no schemas, no -l and no -f.
     */
    public Validate()
    {
	registerBuiltInSubDocumentTypes();

	LoadDocument.setDTDAccelerator( new DTDAcceleratorImpl(6) );
        LoadDocument.setDocumentTypeDetector( new DetectDocumentType() );

	schemaFiles = new ArrayList<File>();
	localSchemaHasPriority = false;
	filterDuplicateIDErrors = false;

	commonDocumentType = null;
    }

    /**
     * Maps each schema-language namespace to the SubDocumentType that describes that language. A
     * document whose root lies in one of these namespaces can then be matched to its language's
     * own grammar.
     */
    private void registerBuiltInSubDocumentTypes()
    {
	LoadDocument.addBuiltInSubDocumentType( new BuiltInSubDocumentType() {
		public Namespace getTargetNamespace()
		{
		    return Namespace.XSD;
		}

		public SubDocumentType getSubDocumentType()
		{
		    return WXSchemaForWXSchema.getInstance();
		}
	    } );

	LoadDocument.addBuiltInSubDocumentType( new BuiltInSubDocumentType() {
		public Namespace getTargetNamespace()
		{
		    return Namespace.RNG;
		}

		public SubDocumentType getSubDocumentType()
		{
		    return RNGSchemaForRNGSchema.getInstance();
		}
	    } );

	LoadDocument.addBuiltInSubDocumentType( new BuiltInSubDocumentType() {
		public Namespace getTargetNamespace()
		{
		    return Namespace.SCHEMATRON;
		}

		public SubDocumentType getSubDocumentType()
		{
		    return SchematronForSchematron.getGrammar();
		}
	    } );
    }

    /**
     * Picks the document type and whitespace handling for each loaded document. The common -s type
     * wins unless -l was given. Otherwise the superclass's detection is used, falling back to the
     * common type. If there is still no type, AnyDocumentType is used when inclusion schemes or
     * preserve-space elements must still be applied, and null is returned otherwise.
     */
    private final class DetectDocumentType extends DocumentTypeDetectorImpl
    {
	/**
	 * Built on first use and then reused for every later document that this detector handles.
	 */
	private ElementMatcher db4PreserveSpaceElements = null;
        private ElementMatcher db5PreserveSpaceElements = null;

	public DocumentTypeSpec detectDocumentType( Element docRoot,
						    DTDSpec dtdSpec )
	{
	    ElementMatcher preserveSpaceElements = null;

            // DocBook 4 is recognised only through a DTD public id containing "DocBook" or
            // "Slides". The namespace test for DocBook 5 runs only when there is no DTD at all.
            // For example, a root in the DocBook namespace with a DOCTYPE that has no public id
            // gets no preserve-space list.
            if( dtdSpec != null ) {
                if( dtdSpec.publicId != null &&
                    ( dtdSpec.publicId.indexOf( "DocBook" ) >= 0 ||
                      dtdSpec.publicId.indexOf( "Slides" ) >= 0 ) ) {
                    // db4

                    preserveSpaceElements = db4PreserveSpaceElements();
                }
            } else if( docRoot.getNamespace() == Namespace.DOCBOOK ) {
                // db5

                preserveSpaceElements = db5PreserveSpaceElements();
	    }

	    // With -s and without -l, the schema declared in the document is never consulted.
	    if( commonDocumentType != null && !localSchemaHasPriority ) {
		// Always use commonDocumentType.
		return new DocumentTypeSpec( commonDocumentType,
					     preserveSpaceElements,
					     xInclusionSchemes );
	    }

	    DocumentTypeSpec docSpec =
                super.detectDocumentType( docRoot, dtdSpec );

	    // Nothing was detected from the document itself.
	    if( docSpec == null ) {
		if( commonDocumentType != null ) {
		    return new DocumentTypeSpec( commonDocumentType,
						 preserveSpaceElements,
						 xInclusionSchemes );
		} else if( xInclusionSchemes != null ||
			   preserveSpaceElements != null ) {
		    // A pseudo DocumentType: "I don't know".
		    return new DocumentTypeSpec( AnyDocumentType.INSTANCE,
						 preserveSpaceElements,
						 xInclusionSchemes );
		} else {
		    // There is no schema, no inclusion scheme and no DocBook whitespace rule to apply.
		    return null;
		}
	    }

	    SubDocumentTypeSpec subDocSpec = docSpec.mainDocumentTypeSpec;

	    // Values found by the superclass are kept, and only missing ones are filled in from the
	    // DocBook defaults and the command line. The detected spec is changed in place before it
	    // is wrapped again.
	    if( subDocSpec.preserveSpaceElements == null ) {
		subDocSpec.preserveSpaceElements = preserveSpaceElements;
	    }

	    if( subDocSpec.xInclusionSchemes == null ) {
		subDocSpec.xInclusionSchemes = xInclusionSchemes;
	    }

	    return new DocumentTypeSpec( subDocSpec,
					 docSpec.auxDocumentTypeSpecs,
					 docSpec.auxNamespaces );
	}

	/**
	 * The element names carry no prefix, so the XPaths are built with a null prefix mapping.
	 */
	private ElementMatcher db4PreserveSpaceElements()
	{
	    if( db4PreserveSpaceElements == null ) {
                String[] tokens = {
                    "address",
                    "funcsynopsisinfo",
                    "classsynopsisinfo",
                    "literallayout",
                    "programlisting",
                    "screen",
                    "synopsis",
                };

                XPath[] xpaths = new XPath[ tokens.length ];

                for( int i = 0; i < tokens.length; ++i ) {
                    xpaths[i] = XPath.fromString( tokens[i], null );
                }

                db4PreserveSpaceElements = new ElementMatcher( xpaths );
	    }

	    return db4PreserveSpaceElements;
	}

	private ElementMatcher db5PreserveSpaceElements()
	{
	    if( db5PreserveSpaceElements == null ) {
                // Every prefix resolves to the DocBook namespace, so the prefix text itself does
                // not matter. For example, "db:modifier" and "db5:screen" both match elements in
                // the DocBook namespace.
                PrefixToNamespace prefixToNamespace = new PrefixToNamespace()
                    {
                        public Namespace prefixToNamespace( String prefix )
                        {
                            return Namespace.DOCBOOK;
                        }
                    };

                // The elements corresponding to Namespace.DOCBOOK.

                String[] tokens = {
                    "db5:address",
                    "db:modifier",
                    "db5:funcsynopsisinfo",
                    "db5:classsynopsisinfo",
                    "db5:literallayout",
                    "db5:programlisting",
                    "db5:screen",
                    "db5:synopsis",
                };

                XPath[] xpaths = new XPath[ tokens.length ];

                for( int i = 0; i < tokens.length; ++i ) {
                    xpaths[i] = XPath.fromString( tokens[i],
                                                  prefixToNamespace );
                }

                db5PreserveSpaceElements = new ElementMatcher( xpaths );
            }

	    return db5PreserveSpaceElements;
	}
    }

    // Overrides Processor.

    protected String[] parseOptions( String[] args )
    {
        // Super runs first and removes the common options. What remains is scanned for -s, -l and
        // -f, and every other argument is treated as an XML file name. An -s value that is
        // missing, or that does not name an existing regular file, makes usage() exit. The value's
        // extension is not checked here.
        String[] newArgs = super.parseOptions( args );
        ArrayList<String> patterns = new ArrayList<String>();

        for( int i = 0; i < newArgs.length; ++i ) {
            String arg = newArgs[i];

            if( "-s".equals( arg ) ) {
                if( i + 1 >= newArgs.length ) {
                    usage();
                }

                // The pre-increment consumes the value, so the loop does not treat it as a file
                // name.
                File file = new File( newArgs[++i] );

                if( !file.isFile() ) {
                    usage();
                }

                schemaFiles.add( file );
            } else if( "-l".equals( arg ) ) {
		localSchemaHasPriority = true;
            } else if( "-f".equals( arg ) ) {
		filterDuplicateIDErrors = true;
            } else {
                patterns.add( arg );
            }
        }

        newArgs = new String[ patterns.size() ];
        patterns.toArray( newArgs );

        return newArgs;
    }

    protected void printUsage()
    {
        err.println( "usage: xmltool validate validate_options " +
                     "common_options [ xml_file ]*\n" +
                     "Validates specified XML files.\n" +
                     "If no XML files are specified, it is the schemas " +
                     "specified\n" +
                     "using the '-s' option which are validated." );
    }

    /**
     * Prints the validate options first and then the common options.
     */
    protected void printOptions()
    {
        err.println( "Validate options are:\n" +
                     "  -s schema Use specified schema file to validate " +
                     "all specified\n" +
                     "     XML files.\n" +
                     "     schema must be a DTD having a '.dtd' extension" +
		     " or\n" +
                     "     a W3C XML Schema having a '.xsd', '.xs', '.wxs'" +
		     " extension or\n" +
                     "     a RELAX NG schema having a '.rng', '.rnc'" +
		     " (compact syntax)\n" +
                     "     extension.\n" +
                     "     By default, the schema used for validation is" +
                     " found in\n" +
                     "     each specified XML file (e.g. <!DOCTYPE>).\n" +
                     "     It is possible to specify several '-s' options:\n" +
                     "     - When no XML files are specified, each schema" +
                     " is\n" +
                     "       individually validated.\n" +
                     "     - When several XML files are specified," +
                     " the schemas are\n" +
                     "       composed to form a compound schema" +
                     " (e.g. DocBook 5+MathML)\n" +
                     "       and this compound schema is used to validate" +
                     " specified\n" +
                     "       XML files.\n" +
                     "  -l Give priority to the schemas locally specified" +
                     " in the file\n" +
                     "     to be validated over those" +
                     " specified using the '-s' option.\n" +
                     "     Ignored unless the '-s' option is used too.\n" +
                     "  -f When validating a document, ignore false" +
                     " duplicate ID\n" +
                     "     errors caused by multiple inclusions of the same" +
                     " element.\n" +
                     "     When saving a document, replace such false" +
                     " duplicate IDs by\n" +
                     "     automatically generated ones." );

        super.printOptions();
    }

    /**
     * With neither XML files nor -s schemas there is nothing to do, so usage() exits. A non-zero
     * status from validate becomes the process exit status.
     */
    protected void doRun( String[] args )
    {
        if( args.length == 0 && schemaFiles.size() == 0 ) {
            usage();
        }

        int exitCode = validate( args, null );

        if( exitCode != 0 ) {
            System.exit( exitCode );
        }
    }

    /**
     * Returns 0 on success. It returns 10 when a schema on its own is invalid, 11 when the common
     * type could not be built, 12 when any document failed, and 19 on an IOException. When
     * docments is non-null, it collects every document that loaded, valid or not.
     */
    protected int validate( String[] xmlFilenames, ArrayList<Document> docments )
    {
        try {
            // With no XML files, the -s schemas are checked one by one instead of being composed.
            if( xmlFilenames.length == 0 ) {
                if( validateSchemas() ) {
                    return 0;
                } else {
                    return 10;
                }
            }

            if( schemaFiles.size() > 0 ) {
                // This must be set before validateDocuments loads anything, because the detector
                // reads it during each load.
                commonDocumentType = createCommonDocumentType();

                // The loader returned no type, and its errors have already been reported.
                if( commonDocumentType == null ) {
                    return 11;
                }
            }

            if( validateDocuments( xmlFilenames, docments ) ) {
                return 0;
            } else {
                return 12;
            }
        } catch( IOException e ) {
            // Exit code 0 makes reportError print without exiting, so the status 19 can be
            // returned instead.
            reportError( 0,
                         "Cannot validate specified schemas and/or documents: {0}",
                         ThrowableUtil.reason(e) );
            return 19;
        }
    }

    /**
     * Checks every schema even after a failure, and the result is false if any load returned null.
     * Warnings alone never make the result false. Load errors and warnings are reported after each
     * file.
     */
    private boolean validateSchemas()
	throws IOException
    {
        boolean valid = true;

        DocumentTypeLoader loader = new DocumentTypeLoader();

        // Applies only to RELAX NG compact syntax schemas.
        if( this.rncEncoding != null ) {
            loader.setRNCEncoding( rncEncoding );
        }

        for( int i = 0, n = schemaFiles.size(); i < n; ++i ) {
            File schemaFile = schemaFiles.get(i);

            reportInfo( "Validating schema \"{0}\"...", schemaFile );

            SubDocumentType schemaType =
                loader.loadSubDocumentType( FileUtil.fileToURL(schemaFile),
					    this );

            reportLoadErrors( loader.getLoadErrors(), false );
            reportLoadErrors( loader.getLoadWarnings(), true );

	    if( schemaType == null ) {
		valid = false;
            }
        }

        return valid;
    }

    /**
     * Passes all -s files together, in command-line order, to build a single compound type. It
     * returns null when the loader fails, after reporting its errors and warnings.
     */
    private DocumentType createCommonDocumentType()
	throws IOException
    {
        DocumentTypeLoader loader = new DocumentTypeLoader();

        if( this.rncEncoding != null ) {
            loader.setRNCEncoding( rncEncoding );
        }

        reportInfo( "Loading the schema common to all specified documents..." );

        URL[] schemaURLs;
        int n;

        n = schemaFiles.size();
        schemaURLs = new URL[n];

        for( int i = 0; i < n; ++i ) {
            schemaURLs[i] =
                FileUtil.fileToURL( schemaFiles.get(i) );
        }

	DocumentType commonDocType =
	    loader.loadDocumentType( schemaURLs, this );

	reportLoadErrors( loader.getLoadErrors(), false );
        reportLoadErrors( loader.getLoadWarnings(), true );

	return commonDocType;
    }

    /**
     * Each file is handled on its own. A missing file, a load failure or an invalid document sets
     * the result to false but does not stop the loop. A document whose schema cannot be determined
     * only gives a warning.
     */
    private boolean validateDocuments( String[] args, ArrayList<Document> docments )
	throws IOException
    {
        boolean valid = true;

        ArrayList<LoadError> loadErrors = new ArrayList<LoadError>();
        ArrayList<LoadError> loadWarnings = new ArrayList<LoadError>();

        for( int i = 0; i < args.length; ++i ) {
	    File xmlFile = new File( args[i] );

	    reportInfo( "Loading document \"{0}\"...", xmlFile );

            if( !xmlFile.isFile() ) {
                reportError( 0,
			     "\"{0}\" is not a file.",
                             args[i] );

                valid = false;
                continue;
            }

            Document document = null;

            // The lists are reused for each file, so they are cleared first to keep an earlier
            // file's errors from being reported again.
            loadErrors.clear();
            loadWarnings.clear();

            try {
                // The detector installed by the constructor runs during this call, and errors and
                // warnings from the load go into the two lists.
                document = LoadDocument.load( xmlFile,
                                              (byte) 2,
                                              this,
                                              loadErrors,
                                              loadWarnings );
            } catch( SAXException e ) {
                String reason;

                // Parse errors are formatted by DocumentLoader, and other SAX failures use the
                // generic reason.
                if( e instanceof SAXParseException ) {
                    reason = DocumentLoader.format( (SAXParseException) e );
                } else {
                    reason = ThrowableUtil.reason( e );
                }

                reportError( 0,
			     "Cannot load document \"{0}\": {1}",
                             xmlFile,
			     reason );

		valid = false;
                continue;
            }

            // Load errors are reported but do not make the result false by themselves. A document
            // with load errors and no diagnostics still counts as valid.
            reportLoadErrors( loadErrors, false );
            reportLoadErrors( loadWarnings, true );

	    // The document is added before its type is checked, so documents without a usable schema
	    // are also collected.
	    if( docments != null ) {
		docments.add( document );
            }

            DocumentType docType = (DocumentType)
                document.getProperty( Constants.DOCUMENT_TYPE_PROPERTY );

            // Only a warning is given, and valid is left unchanged.
            if( !DocumentTypeUtil.isActualDocumentType( docType ) ) {
                reportWarning( "Cannot determine which schema to use for" +
                               " validating \"{0}\".",
                               xmlFile );

		continue;
            }

            // Joins the schema URLs with " + ". For example, two schemas give "file:/a.rng +
            // file:/b.sch", and with no URLs the shorter message is used.
            StringBuilder schemaNames = new StringBuilder();
            URL[] schemaURLs = docType.getSchemaURLs();

            for( int k = 0; k < schemaURLs.length; ++k ) {
                if( k > 0 ) {
                    schemaNames.append( " + " );
                }
                schemaNames.append( schemaURLs[k].toExternalForm() );
            }

            if( schemaNames.length() == 0 ) {
		reportInfo( "Validating document \"{0}\"...", xmlFile );
            } else {
		reportInfo( "Validating document \"{0}\" against {1} {2}...",
                            xmlFile,
                            docType.getSchemaKind(),
                            schemaNames.toString() );
            }

            Diagnostic[] diagnostics = docType.checkDocument( document );

            if( diagnostics.length != 0 ) {
                // If filtering removes every diagnostic, the document counts as valid and nothing
                // is reported for it.
                if( filterDuplicateIDErrors ) {
                    diagnostics = DiagnosticUtil.filterDuplicateIDs( diagnostics );

                    if( diagnostics.length == 0 ) {
                        continue;
                    }
                }

                reportDiagnostics( diagnostics );
                valid = false;
            }
	}

        return valid;
    }

    //------------------------------------------------------------------------
    //
    //------------------------------------------------------------------------

    // Options.

    private ArrayList<File> schemaFiles;
    /**
     * Set by -l. It matters only when commonDocumentType is non-null.
     */
    private boolean localSchemaHasPriority;
    /**
     * Set by -f. It filters duplicate ID diagnostics before they are reported.
     */
    protected boolean filterDuplicateIDErrors;

    /**
     * Stays null until validate builds it from the -s files. The detector reads it during every
     * load after that.
     */
    protected DocumentType commonDocumentType;
}
