package com.obdelio.xml.load;

import com.obdelio.util.Console;
import com.obdelio.xml.validate.SubDocumentType;

import java.net.URL;

/**
 * Loads RELAX NG schemas. The implementation,
 * <tt>com.obdelio.xml.rng.load.RNGLoaderImpl</tt>, is created by name.
 * After each load, {@link #getLoadErrors} and {@link #getLoadWarnings}
 * return what has been found by this load.
 */
public interface RNGLoader
{
    /**
     * Loads the RELAX NG schema found at specified URL.
     *
     * @param compactSyntax true if the schema uses the compact syntax
     * @param encoding the encoding of a compact syntax schema; null to
     *   detect it
     * @param console the Console used to report progress; may be null
     * @return the loaded SubDocumentType, or null if it has errors
     */
    public SubDocumentType loadSubDocumentType(URL url, boolean compactSyntax,
                                               String encoding,
                                               Console console);

    /**
     * Read these after loadSubDocumentType and before the next call. Each load replaces them.
     */
    public LoadError[] getLoadErrors();

    /**
     * Warnings alone do not make loadSubDocumentType return null. Its contract ties null to
     * errors.
     */
    public LoadError[] getLoadWarnings();
}
