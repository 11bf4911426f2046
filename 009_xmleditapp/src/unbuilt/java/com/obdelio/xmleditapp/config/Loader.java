package com.obdelio.xmleditapp.config;

import com.jclark.xml.parse.OpenEntity;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentLoader;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.xmlutil.PreferredPrefix;
import com.obdelio.xmledit.xmlutil.PrefixEntry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Utility class for loading a configuration.
 ***/

public final class Loader implements Constants {

    public Loader() {
    }

    /**
     * Load given configuration file.
     * Same as {@link #load(File) load}(f) followed by
     * {@link Configuration#translate Configuration.translate}().
     */
    public Configuration loadTranslated(File f) throws IOException {
        return loadTranslated(FileUtil.fileToURL(f));
    }

    /**
     * Load given configuration file.
     * Same as {@link #load(URL) load}(url) followed by
     * {@link Configuration#translate Configuration.translate}().
     */
    public Configuration loadTranslated(URL url) throws IOException {
        Configuration c = load(url);
        // Translation is applied only to a successfully loaded configuration; a failed load still
        // returns null.
        if (c != null) {
            c.translate();
        }
        return c;
    }

    /**
     * Load given configuration file.
     * @return null in case of error. Call {@link #getErrors getErrors}() if
     *         you want to know what happened.
     */
    public Configuration load(File f) throws IOException {
        return load(FileUtil.fileToURL(f));
    }

    /**
     * Load given configuration file.
     * @return null in case of error. Call {@link #getErrors getErrors}() if
     *	       you want to know what happened.
     */
    public Configuration load(URL url) throws IOException {
        Configuration c = new Configuration();
        c.setURL(url);

        InputStream is = url.openStream();
        boolean ok;

        try {
            // The URL serves as both system ID and base, so relative references in the file
            // resolve against it. The stream is closed even if parsing throws.
            ok = load(new OpenEntity(is, url.toExternalForm(), url, null), c);
        }  finally {
            is.close();
        }

        // On failure, the reasons are available only through getErrors().
        return ok ? c : null;
    }

    /**
     * Load given configuration file.
     */
    public boolean load(OpenEntity entity, Configuration c) throws IOException {
        Document doc = createDocumentLoader().load(entity);
        return load(doc, c);
    }

    public static DocumentLoader createDocumentLoader() {
        DocumentLoader dl = new DocumentLoader();
        // Namespace mode and added node properties, as numeric flags.
        dl.setNamespaceMode(1);
        dl.setAddedProperties(7);
        return dl;
    }

    /**
     * Load given configuration file.
     */
    public boolean load(Document doc, Configuration c) throws IOException {
        // Reset both results first so the getters never report a previous load, even if this call
        // throws.
        preferredPrefixes = NO_PREFIX_ENTRIES;
        errors = NO_ERRORS;

        PreferredPrefix prefixes = new PreferredPrefix();
        ArrayList errs = new ArrayList();

        Element root = doc.getRootElement();

        String name = root.getTokenAttribute(NAME_ATTRIBUTE, null);
        // An empty name is reported as an error, but loading continues with the configuration left
        // unnamed.
        if (name != null && name.length() == 0) {
            LoadError.add(errs, root, "invalidAttribute", "name");
            name = null;
        }
        c.setName(name);

        boolean ok = c.load(doc, prefixes, errs);

        // Errors and prefixes are exclusive: any reported error leaves the prefixes empty, even
        // when c.load returned true.
        if (errs.size() > 0) {
            errors = (LoadError[])errs.toArray(NO_ERRORS);
            errs.clear();
        } else {
            preferredPrefixes = prefixes.getAll();
        }

        return ok;
    }

    /**
     * Returns errors encountered during the previous load/loadTranslated.
     * @return An array of size 0 if there are no errors.
     */
    public LoadError[] getErrors() {
        return errors;
    }

    /**
     * Returns preferred prefixes collected during the previous
     * load/loadTranslated.
     * Empty if {@link #getErrors getErrors}() reported errors.
     */
    public PrefixEntry[] getPreferredPrefixes() {
        return preferredPrefixes;
    }

// Private
//////////

    private PrefixEntry[] preferredPrefixes = NO_PREFIX_ENTRIES;
    private LoadError[] errors = NO_ERRORS;

    /**
     * Shared zero-length arrays, so getErrors() and getPreferredPrefixes() never return null.
     */
    private static final PrefixEntry[] NO_PREFIX_ENTRIES = new PrefixEntry[0];
    private static final LoadError[] NO_ERRORS = new LoadError[0];
}
