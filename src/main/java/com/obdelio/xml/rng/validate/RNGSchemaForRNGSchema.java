/*
 * Validates RELAX NG schema documents: a document type built from the bundled relaxng.rng grammar.
 * Its checkDocument adds a second pass that loads the whole document as a schema and turns the
 * loader's errors and warnings into diagnostics. The single instance is created lazily by
 * getInstance, through an anonymous loader that makes the loader build this subclass.
 */
package com.obdelio.xml.rng.validate;

import com.thaiopensource.validate.Schema;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.load.LoadErrorImpl;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.Diagnostic.Severity;
import com.obdelio.xml.validate.DiagnosticImpl;
import com.obdelio.xml.validate.SubDocumentType;
import com.obdelio.util.ThrowableUtil;

import java.net.URL;

public final class RNGSchemaForRNGSchema extends DocumentTypeImpl {
    /**
     * Cached result of getInstance; it stays null after a failed load, so later calls try loading
     * again.
     */
    private static SubDocumentType INSTANCE = null;
    private static final Diagnostic[] NO_DIAGNOSTICS = new Diagnostic[0];

    /**
     * Returns the document type loaded from the bundled relaxng.rng,
     * or null if it cannot be loaded.
     */
    public static SubDocumentType getInstance()
    {
	if( INSTANCE == null ) {
	    URL url = RNGSchemaForRNGSchema.class.getResource("relaxng.rng");
	    if( url != null ) {
		// The override makes the loader construct RNGSchemaForRNGSchema, so the returned type
		// carries the extended checkDocument.
		DocumentTypeLoaderImpl loader = new DocumentTypeLoaderImpl() {
			protected DocumentTypeImpl
			    createDocumentTypeImpl(Schema schema)
			    throws TranslatorException
			{
			    return new RNGSchemaForRNGSchema(schema);
			}
		    };

		try {
		    INSTANCE = loader.loadDocumentType(url, null, null);
		} catch(Exception e) {
		    // A failure is reported on standard error, and null is returned instead of an
		    // exception.
		    System.err.println("Internal error: cannot load " +
			"'relaxng.rng' from\n'" + url + "':\n" +
			ThrowableUtil.detailedReason(e));
		}
	    }
	}

	return INSTANCE;
    }

    private RNGSchemaForRNGSchema(Schema schema) throws TranslatorException
    {
	super(schema);
    }

    public Diagnostic[] checkDocument(Element root)
    {
	// Grammar errors come first; the semantic load is only attempted on a document that already
	// validates against relaxng.rng.
	Diagnostic[] diagnostics = super.checkDocument(root);
	if( diagnostics != null && diagnostics.length > 0 ) {
	    return diagnostics;
	}

	// Only a whole schema document can be loaded as a schema.
	Document document = root.getDocument();
	// An element with no document, or one that is not its document's root, gets no semantic
	// diagnostics.
	if( document == null || document.getRootElement() != root ) {
	    return NO_DIAGNOSTICS;
	}

	// Load the document as a schema and report its errors and warnings.

	DocumentTypeLoaderImpl loader = new DocumentTypeLoaderImpl();
	loader.loadAsDocumentType(document);

	LoadError[] errors = loader.getLoadErrors();
	LoadError[] warnings = loader.getLoadWarnings();

	if( errors.length == 0 && warnings.length == 0 ) {
	    return NO_DIAGNOSTICS;
	}

	DiagnosticImpl[] result = 
	    new DiagnosticImpl[errors.length + warnings.length];

	int k = 0;
	for( int i = 0; i < errors.length; ++i ) {
	    LoadError error = errors[i];
	    // Load errors with no element, or with an element in another document (for instance an
	    // included one), are dropped because no diagnostic here can point at them.
	    Element element = LoadErrorImpl.getElementInError(error);
	    if( element == null ) {
		continue;
	    }
	    if( element.getDocument() != document ) {
		continue;
	    }

	    result[k++] = new DiagnosticImpl(element, error.getErrorMessage(),
					     Severity.SEMANTIC_ERROR);
	}

	for( int i = 0; i < warnings.length; ++i ) {
	    LoadError warning = warnings[i];
	    Element element = LoadErrorImpl.getElementInError(warning);
	    if( element == null ) {
		continue;
	    }
	    if( element.getDocument() != document ) {
		continue;
	    }

	    result[k++] = new DiagnosticImpl(element, warning.getErrorMessage(),
					     Severity.SEMANTIC_WARNING);
	}

	// Dropped entries leave unused slots. For example, 2 errors and 1 warning with one error
	// unlocated give k = 2 of 3, so the array is cut to 2.
	if( k != result.length ) {
	    DiagnosticImpl[] array = new DiagnosticImpl[k];
	    System.arraycopy(result, 0, array, 0, k);
	    result = array;
	}

	return result;
    }
}
