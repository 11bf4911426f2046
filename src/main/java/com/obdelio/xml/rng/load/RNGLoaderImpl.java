/*
 * Loads a RELAX NG schema by passing it to a new DocumentTypeLoaderImpl, then copies that loader's
 * errors and warnings into this object's fields. The getters therefore describe only the latest
 * load, and before any load they return LoadErrorImpl.NO_ERRORS.
 */
package com.obdelio.xml.rng.load;

import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.load.LoadErrorImpl;
import com.obdelio.xml.load.RNGLoader;
import com.obdelio.xml.rng.validate.DocumentTypeLoaderImpl;
import com.obdelio.xml.validate.SubDocumentType;

import java.io.IOException;
import java.net.URL;

/**
 * Loads RELAX NG schemas, in the XML syntax or in the compact syntax, as
 * {@link SubDocumentType}s. Created by name by
 * {@link com.obdelio.xml.load.DocumentTypeLoader}.
 */
public class RNGLoaderImpl implements RNGLoader
{
    /**
     * Both fields are replaced as a whole by each load, never appended to.
     */
    private LoadError[] errors = LoadErrorImpl.NO_ERRORS;
    private LoadError[] warnings = LoadErrorImpl.NO_ERRORS;

    public RNGLoaderImpl()
    {
    }

    public SubDocumentType loadSubDocumentType(URL url, boolean compactSyntax,
                                               String encoding,
                                               Console console)
    {
        // Each call uses its own loader, so one load's state cannot affect the next.
        DocumentTypeLoaderImpl loader = new DocumentTypeLoaderImpl();
        loader.setDocumentTypeLoadConsole(console);

        SubDocumentType type;
        try {
            // The format is given to the loader as a string: "rnc" when compactSyntax is true,
            // else "rng".
            type = loader.loadDocumentType(url, compactSyntax ? "rnc" : "rng",
                                           encoding);
        } catch (IOException e) {
            // The schema, or a schema it includes, cannot be read.
            errors = new LoadError[] {
                new LoadErrorImpl(url, -1, -1, ThrowableUtil.reason(e))
            };
            // Clears the warnings of an earlier load, so after a read failure the caller sees only
            // this one error and a null result.
            warnings = LoadErrorImpl.NO_ERRORS;
            return null;
        }

        // Only reached when no IOException was thrown; the loader's own lists then replace both
        // fields.
        errors = loader.getLoadErrors();
        warnings = loader.getLoadWarnings();
        return type;
    }

    public LoadError[] getLoadErrors()
    {
        return errors;
    }

    public LoadError[] getLoadWarnings()
    {
        return warnings;
    }
}
