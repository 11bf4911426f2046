package com.obdelio.xml.load;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.validate.SubDocumentType;

/**
 * Loads W3C XML Schemas. The implementation,
 * <tt>com.obdelio.xml.wxs.load.WXSLoaderImpl</tt>, is created by name.
 * After each load, {@link #getLoadErrors} and {@link #getLoadWarnings}
 * return what has been found by this load.
 */
public interface WXSLoader
{
    /**
     * Loads the schema contained in specified document.
     *
     * @return the loaded SubDocumentType, or null if it has errors
     */
    public SubDocumentType loadSubDocumentType(Document schemaDocument);

    /**
     * Loads the schemas found at specified locations. A pair having a null
     * URL stands for the built-in schema of its namespace, if any.
     *
     * @param console the Console used to report progress; may be null
     * @return the loaded SubDocumentType, or null if it has errors
     */
    public SubDocumentType loadSubDocumentType(NamespaceURLPair[] locations,
                                               Console console);

    /**
     * Errors found by the most recent load only; when a load returns null, this is where the
     * reasons are found.
     */
    public LoadError[] getLoadErrors();

    /**
     * Warnings found by the most recent load, reported separately from the errors.
     */
    public LoadError[] getLoadWarnings();
}
