package com.obdelio.xml.load;

import com.obdelio.util.Console;
import com.obdelio.xml.validate.SubDocumentType;

/**
 * Loads DTDs. The implementation, <tt>com.obdelio.xml.dtd.DTDLoaderImpl</tt>,
 * is created by name. After each load, {@link #getLoadErrors} and
 * {@link #getLoadWarnings} return what has been found by this load.
 */
public interface DTDLoader
{
    /**
     * Loads the DTD specified by <code>dtdSpec</code>: its external subset,
     * if any, and its internal subset, if any.
     *
     * @param console the Console used to report progress; may be null
     * @return the loaded SubDocumentType, or null if it has errors
     */
    public SubDocumentType loadSubDocumentType(DTDSpec dtdSpec,
                                               Console console);

    public LoadError[] getLoadErrors();

    public LoadError[] getLoadWarnings();
}
