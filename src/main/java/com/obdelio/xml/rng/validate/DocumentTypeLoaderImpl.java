package com.obdelio.xml.rng.validate;

import com.jclark.xml.sax.SAX2Driver;
import com.thaiopensource.relaxng.impl.CompactSchemaReader;
import com.thaiopensource.validate.prop.rng.RngProperty;
import com.thaiopensource.relaxng.impl.SAXSchemaReader;
import com.thaiopensource.util.PropertyMap;
import com.thaiopensource.util.PropertyMapBuilder;
import com.thaiopensource.validate.IncorrectSchemaException;
import com.thaiopensource.validate.Schema;
import com.thaiopensource.validate.SchemaReader;
import com.thaiopensource.validate.ValidateProperty;
import com.thaiopensource.xml.sax.XMLReaderCreator;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.load.LoadErrorImpl;
import com.obdelio.xml.rng.datatype.LibraryFactoryImpl;
import com.obdelio.util.Console;
import com.obdelio.util.URLUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * An implementation of DocumentTypeLoader for ObdeLio XML Editor.
 */
public class DocumentTypeLoaderImpl 
    implements ErrorHandler, XMLReaderCreator
{
    private PropertyMap props1;
    private PropertyMap props2;

    public DocumentTypeLoaderImpl()
    {
        LibraryFactoryImpl fact = new LibraryFactoryImpl();

        PropertyMapBuilder pmb = new PropertyMapBuilder();

        RngProperty.DATATYPE_LIBRARY_FACTORY.put(pmb, fact);
        ValidateProperty.ERROR_HANDLER.put(pmb, this);
        // A fresh SAX2Driver is created per call instead of delegating to this loader, so
        // file-based loading never receives the SAX traversal even if the traversal flag were left
        // set.
        ValidateProperty.XML_READER_CREATOR.put(pmb, 
            new XMLReaderCreator()
            {
                public XMLReader createXMLReader() throws SAXException
                {
                    // NOT this.createXMLReader().
                    return new com.jclark.xml.sax.SAX2Driver();
                }
            });

        RngProperty.CHECK_ID_IDREF.add(pmb);

        props1 = pmb.toPropertyMap();

        // Used by loadAsDocumentType().
        pmb = new PropertyMapBuilder();

        RngProperty.DATATYPE_LIBRARY_FACTORY.put(pmb, fact);
        ValidateProperty.ERROR_HANDLER.put(pmb, this);
        // Unlike props1, readers here come from this object, so the first one returned is the SAX
        // traversal of the in-memory grammar.
        ValidateProperty.XML_READER_CREATOR.put(pmb, this);

        RngProperty.CHECK_ID_IDREF.add(pmb);

        props2 = pmb.toPropertyMap();
    }

//-------------------------------------------------------------------
// DocumentTypeLoader
//-------------------------------------------------------------------

    private Console console = null;

    public void setDocumentTypeLoadConsole(Console console)
    {
        this.console = console;
    }

    public Console getDocumentTypeLoadConsole()
    {
        return console;
    }

    /**
     * Loads a RELAX NG grammar and returns a DocumentType created from it.
     * <p>
     * The compact syntax is used if the format parameter contains "rnc" or
     * "compact" or, when format is null, if the URL has an "rnc" extension.
     * The encoding parameter is only used for the compact syntax.
     */
    public DocumentTypeImpl loadDocumentType(URL            url, 
                                         String         format,
                                         String         encoding) 
        throws IOException
    {
        // Resets errors and warnings from any earlier load; with no traversal, addError() reports
        // against URLs instead of elements.
        initLoading(null, false, url, null);

        boolean isCompact = false;

        if (format != null) {
            format = format.toLowerCase();
            // Matching is by substring, so any format string containing "rnc" or "compact", in any
            // case, selects the compact syntax.
            isCompact = format.indexOf("rnc") >= 0 ||
                format.indexOf("compact") >= 0;
        } else {
            isCompact = "rnc".equalsIgnoreCase(URLUtil.getRawExtension(url));
        }

        SchemaReader sr = null;

        if (isCompact) {
            sr = CompactSchemaReader.getInstance();
        } else {
            sr = SAXSchemaReader.getInstance();
        }

        InputSource is = new InputSource(url.toExternalForm());
        // The encoding is applied only to compact grammars; for XML syntax the parser determines
        // the encoding itself.
        if (isCompact && encoding != null) {
            is.setEncoding(encoding);
        }

        try {
            Schema sch = sr.createSchema(is, props1);
            // On success this returns without calling finishLoading(), so the errors and warnings
            // reflect the reset done by initLoading(), and the per-load state stays set until the
            // next load.
            return createDocumentTypeImpl(sch);
        } catch (SAXException e) {
            // Already done (addError() called by the ErrorHandler callbacks).
        } catch (IncorrectSchemaException e) {
            // Already done (addError() called by the ErrorHandler callbacks).
        } catch (DTDCompatibilityException e) {
            DTDCompatibilityException.Error[] errors = e.getErrors();

            for (int i = 0; i < errors.length; ++i) {
                DTDCompatibilityException.Error error = errors[i];

                // These errors come through the exception rather than the ErrorHandler callbacks,
                // so they are recorded here.
                errorList.add(createDocumentTypeError(error.systemId, 
                        error.lineNumber, error.columnNumber, error.message));
            }
        } catch (TranslatorException e) {
            errorList.add(new LoadErrorImpl(url, -1, -1, 
                    e.getMessage()));
        }

        // Only reached on failure: copies the collected errors and warnings into the arrays
        // returned by the getters.
        finishLoading();
        return null;
    }

    /**
     * Not implemented: always returns null.
     */
    public DocumentType loadDocumentTypeForInstance(Document document) 
        throws IOException
    {
        return null;
    }

    /**
     * Creates a DocumentType from an already parsed RELAX NG grammar.
     * The grammar can be in RELAX NG XML syntax only.
     *
     * @return A DocumentType or null on failure.
     */
    public DocumentTypeImpl loadAsDocumentType(Document document)
    {
        SAXTraversal sax = new SAXTraversal(document, new ArrayList());
        // passSAXTraversal is true so the next createXMLReader() call returns this traversal
        // instead of a parser.
        initLoading(sax, true, null, document);

        try {
            // The input source is empty: the grammar is read from the
            // SAX traversal returned by createXMLReader().
            SchemaReader sr = SAXSchemaReader.getInstance();
            // With no system id, reported locations arrive with a null systemId and are mapped to
            // the root element.
            InputSource is = new InputSource();

            Schema sch = sr.createSchema(is, props2);
            // Unlike loadDocumentType(), this does not go through createDocumentTypeImpl(), so
            // subclass overrides are not used here.
            return new DocumentTypeImpl(sch);
        } catch (IOException e) {
        } catch (SAXTraversalException e) {
            // Errors raised during the traversal carry its pseudo system id and a line number that
            // indexes the traversed elements.
            Element curr = getElementInError(e.getSystemId(), 
                    e.getLineNumber());

            // TODO: Sometimes there is no RELAX NG element corresponding to
            // the reported error.

            if (curr != null) {
                errorList.add(new LoadErrorImpl(curr, e.getMessage()));
            }
        } catch (SAXException e) {
            // Already done (addError() called by the ErrorHandler callbacks).
        } catch (IncorrectSchemaException e) {
            // Already done (addError() called by the ErrorHandler callbacks).
        } catch (DTDCompatibilityException e) {
            DTDCompatibilityException.Error[] errors = e.getErrors();

            for (int i = 0; i < errors.length; ++i) {
                DTDCompatibilityException.Error error = errors[i];

                // TODO: Sometimes there is no RELAX NG element corresponding to
                // the reported error.

                Element curr = getElementInError(error.systemId, 
                        error.lineNumber);
                // Errors with no matching element are dropped; the error array can then be empty
                // even though null is returned.
                if (curr != null) {
                    errorList.add(new LoadErrorImpl(curr, 
                                    error.message));
                }
            }
        } catch (TranslatorException e) {
            errorList.add(
                new LoadErrorImpl(document.getRootElement(), 
                    e.getMessage()));
        }

        finishLoading();
        return null;
    }

    /**
     * Factory Method pattern.
     */
    protected DocumentTypeImpl createDocumentTypeImpl(Schema schema) 
        throws TranslatorException
    {
        return new DocumentTypeImpl(schema);
    }

//-------------------------------------------------------------------
// 
//-------------------------------------------------------------------

    private SAXTraversal saxTraversal;
    private boolean passSAXTraversal;
    private URL traversedGrammarFile;
    private Document traversedGrammarDoc;

    private void initLoading(SAXTraversal saxTraversal, 
                             boolean      passSAXTraversal,
                             URL          traversedGrammarFile,
                             Document     traversedGrammarDoc)
    {
        this.saxTraversal         = saxTraversal;
        this.passSAXTraversal     = passSAXTraversal;
        this.traversedGrammarFile = traversedGrammarFile;
        this.traversedGrammarDoc  = traversedGrammarDoc;

        errorList.clear();
        warningList.clear();

        errors   = LoadErrorImpl.NO_ERRORS;
        warnings = LoadErrorImpl.NO_ERRORS;
    }

    private void finishLoading()
    {
        // Passing NO_ERRORS as the target gives a typed array; when the list is empty the shared
        // empty array itself is returned.
        errors = (LoadErrorImpl[]) 
        errorList.toArray(LoadErrorImpl.NO_ERRORS);

        warnings = (LoadErrorImpl[]) 
        warningList.toArray(LoadErrorImpl.NO_ERRORS);

        errorList.clear();
        warningList.clear();

        saxTraversal         = null;
        passSAXTraversal     = false;
        traversedGrammarFile = null;
        traversedGrammarDoc  = null;
    }

//-------------------------------------------------------------------
//
//-------------------------------------------------------------------

    private ArrayList errorList = new ArrayList();
    private ArrayList warningList = new ArrayList();

    private LoadErrorImpl[] errors;
    private LoadErrorImpl[] warnings;

    public LoadError[] getLoadErrors()
    {
        return errors;
    }

    public LoadError[] getLoadWarnings()
    {
        return warnings;
    }

//-------------------------------------------------------------------
// XMLReaderCreator
//-------------------------------------------------------------------

    /**
     * Called by RELAX NG.
     */
    public XMLReader createXMLReader() throws SAXException
    {
        // The grammar document is handed out once: the first reader requested is the traversal,
        // and every later request (included or external grammars) gets a fresh parser.
        if (passSAXTraversal) {
            passSAXTraversal = false;
            return saxTraversal;
        }

        // TODO: Keep an instance of SAX2Driver and return it each time.
        XMLReader xr = new com.jclark.xml.sax.SAX2Driver();

        return xr;
    }

//-------------------------------------------------------------------
// ErrorHandler
//-------------------------------------------------------------------

    public void warning(SAXParseException e) throws SAXException
    {
        addError(e, true);
    }

    public void error(SAXParseException e) throws SAXException
    {
        addError(e, false);
    }

    public void fatalError(SAXParseException e) throws SAXException
    {
        // Recorded first, then rethrown so the schema reader aborts; the catch blocks in the load
        // methods then skip re-recording it.
        addError(e, false);

        // Also pass through exception.
        throw e;
    }

    /**
     * isWarning: true: warning; false: error or fatal error;
     */
    private void addError(SAXParseException e, boolean isWarning) 
    {
        LoadErrorImpl error = null; 

        String systemId = e.getSystemId();
        int lineNumber = e.getLineNumber();
        String message = e.getMessage();

        // In file mode errors are located by URL, line and column; in traversal mode they are
        // located by the element being traversed, and dropped if none matches.
        if (saxTraversal == null) {
            error = createDocumentTypeError(systemId, lineNumber,
                    e.getColumnNumber(), message);
        } else {
            Element curr = getElementInError(systemId, lineNumber);

            if (curr != null) {
                error = new LoadErrorImpl(curr, message);
            }
        }

        if (error != null) {
            if (isWarning) {
                warningList.add(error);
            } else {
                errorList.add(error);
            }
        }
    }

    private LoadErrorImpl createDocumentTypeError(String systemId, 
                                                          int lineNumber, 
                                                          int columnNumber, 
                                                          String message)
    {
        LoadErrorImpl error = null; 

        // Always returns null in traversal mode; callers in that mode use getElementInError()
        // instead.
        if (saxTraversal == null) {
            URL url = null;

            if (systemId != null) {
                try {
                    url = new URL(systemId);
                } catch (MalformedURLException e) {
                    url = null;
                }
            } 

            // For example a systemId of "foo" is not an absolute URL and throws
            // MalformedURLException, so it is reported as the grammar file with line and column
            // -1.
            if (url == null) {
                // The systemId is missing or is not a valid URL: report
                // the error against the grammar file being loaded, with
                // no location.
                url = traversedGrammarFile;
                columnNumber = -1;
                lineNumber = -1;
            }

            error = new LoadErrorImpl(url, lineNumber, columnNumber,
                    message);
        }
           
        return error;
    }

    // Called by addError() (when loadAsDocumentType() is being elaborated)
    // and by loadAsDocumentType() to convert a SAXSchemaReader reported
    // location into a RELAX NG Element instance.
    private Element getElementInError(String systemId, int lineNumber)
    {
        if (saxTraversal == null) {
            // Not called from loadAsDocumentType().
            return null;
        }

        // A missing system id is taken to mean the grammar document itself, so the error goes
        // against its root element.
        if (systemId == null) {
            return traversedGrammarDoc.getRootElement();
        } 

        // Locations in any other source, such as an included grammar file, cannot be mapped to an
        // element of the in-memory document.
        if (!"(SAX traversal)".equals(systemId)) {
            return null;
        }

        ArrayList elements = saxTraversal.getTraversedElements();
        if (elements == null) {
            return null;
        }

        // Here the line number is used as a position in the list of traversed elements, not as a
        // text line.
        return SAXTraversal.getElementAt(elements, lineNumber);
    }
}
