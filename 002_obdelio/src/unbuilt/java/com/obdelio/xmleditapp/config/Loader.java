package com.obdelio.xmleditapp.config;

import com.obdelio.util.FileUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixPreferences;

import java.awt.MediaTracker;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.ImageIcon;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Creates the ObdeLio XML Editor configuration from a configuration file.
 */
public final class Loader
    implements Constants
{
    public Loader()
    {
    }

    // ----------------------------------------------------------------------
    // Load
    // ----------------------------------------------------------------------

    /**
     * Reads and parses the configuration specified by the given file.
     * Returns null if an error occurs.
     * Unless null is returned the configuration is translated by calling
     * {@link Configuration#translate()}.
     */
    public Configuration loadTranslated(File cfgFile)
        throws IOException, SAXException
    {
        return loadTranslated(FileUtil.fileToURL(cfgFile));
    }

    /**
     * Reads and parses the configuration specified by the given URL.
     * Returns null if an error occurs.
     * Unless null is returned the configuration is translated by calling
     * {@link Configuration#translate()}.
     */
    public Configuration loadTranslated(URL cfgURL)
        throws IOException, SAXException
    {
        // Translation is skipped when loading failed and null is returned.
        Configuration cfg = load(cfgURL);
        if (cfg != null)
            cfg.translate();
        return cfg;
    }

    /**
     * Reads and parses the configuration specified by the given file.
     * Returns the parsed configuration.
     * Returns null if an error occurs.
     */
    public Configuration load(File cfgFile)
        throws IOException, SAXException
    {
        return load(FileUtil.fileToURL(cfgFile));
    }

    /**
     * XML-parses the given string as a standalone XML configuration.
     * Returns the parsed configuration.
     * Returns null if an error occurs.
     */
    public Configuration load(String string)
        throws IOException, SAXException
    {
        StringReader reader = new StringReader(string);
        // A fake file name serves as system id and base URL, so relative references in the string
        // resolve against the current directory.
        URL url = FileUtil.fileToURL(new File("(string)"));

        InputSource input = new InputSource(reader);
        input.setSystemId(url.toExternalForm());

        Configuration cfg = new Configuration();
        cfg.setURL(url);

        // The finally clause closes the reader even when load throws; the configuration is
        // returned only if load reported success.
        boolean ok = true;
        try {
            ok = load(input, cfg);
        } finally {
            reader.close();
        }
        return ok ? cfg : null;
    }

    /**
     * Reads and parses the configuration specified by the given URL.
     * Returns the parsed configuration.
     * Returns null if an error occurs.
     */
    public Configuration load(URL cfgURL)
        throws IOException, SAXException
    {
        // The stream is opened before any parsing and closed in the finally clause whatever the
        // outcome.
        InputStream in = cfgURL.openStream();
        InputSource input = new InputSource(in);
        input.setSystemId(cfgURL.toExternalForm());

        Configuration cfg = new Configuration();
        cfg.setURL(cfgURL);

        boolean ok = true;
        try {
            ok = load(input, cfg);
        } finally {
            in.close();
        }
        return ok ? cfg : null;
    }

    /**
     * Reads and parses the configuration specified by the given InputSource
     * into the given configuration.
     * Returns false if an error occurs.
     */
    public boolean load(InputSource input, Configuration cfg)
        throws IOException, SAXException
    {
        DocumentLoader loader = new DocumentLoader();
        loader.setOptions(3);

        Document doc = loader.load(input);
        return load(doc, cfg);
    }

    public boolean load(Document doc, Configuration cfg)
        throws IOException, SAXException
    {
        // Errors and prefixes are reset first so that getErrors and getPrefixPreferences never
        // report results left over from an earlier call on this loader.
        prefixes = NO_PREFIXES;
        errors = NO_ERRORS;

        PrefixPreferences prefPrefs = new PrefixPreferences();
        ArrayList<LoadError> errorSet = new ArrayList<LoadError>();

        Element root = doc.getRootElement();

        String name =
            root.getTokenAttribute(NAME_ATTRIBUTE, null);
        // An attribute present but empty is reported and treated as absent, so the configuration
        // is still loaded, only without a name.
        if (name != null && name.length() == 0) {
            LoadError.add(errorSet, root, "invalidAttribute", "name");
            name = null;
        }
        cfg.setName(name);

        String mimeType =
            root.getTokenAttribute(Configuration.MIME_TYPE_ATTRIBUTE, null);
        if (mimeType != null && mimeType.length() == 0) {
            LoadError.add(errorSet, root, "invalidAttribute", "mimeType");
            mimeType = null;
        }
        cfg.setMIMEType(mimeType);

        String icon =
            root.getAnyURIAttribute(Configuration.ICON_ATTRIBUTE, null);
        // An icon that is malformed or that does not fully load is reported as an invalid
        // attribute; loading goes on without an icon.
        if (icon != null && icon.length() > 0) {
            Location iconLocation = null;
            try {
                iconLocation = new Location(icon, root.getBaseURL());
            } catch (MalformedURLException ignored) {}

            ImageIcon realIcon = null;
            if (iconLocation != null) {
                realIcon = new ImageIcon(iconLocation.url);
                if (realIcon.getImageLoadStatus() != MediaTracker.COMPLETE)
                    realIcon = null;
            }

            if (realIcon == null) {
                LoadError.add(errorSet, root, "invalidAttribute", "icon");
            } else {
                cfg.setIcon(realIcon, iconLocation);
            }
        }

        String[] extensions =
            root.getListAttribute(Configuration.EXTENSIONS_ATTRIBUTE, null);
        if (extensions != null) {
            // An extensions attribute whose list is empty is reported and ignored, so any
            // extensions set earlier on cfg are kept.
            if (extensions.length == 0) {
                LoadError.add(errorSet, root, "invalidAttribute",
                              "extensions");
            } else {
                cfg.setExtensions(extensions);
            }
        }

        // Errors found above are only recorded; whether loading succeeds is decided by cfg.load
        // alone.
        boolean ok = cfg.load(doc, prefPrefs, errorSet);

        // Prefix preferences are published only when no error at all was collected; otherwise only
        // the errors are kept, and getPrefixPreferences returns an empty array.
        if (errorSet.size() > 0) {
            errors = errorSet.toArray(NO_ERRORS);
            errorSet.clear();
        } else {
            prefixes = prefPrefs.getAll();
        }

        return ok;
    }

    /**
     * Errors from the last load call; an empty array when there were none.
     */
    public LoadError[] getErrors()
    {
        return errors;
    }

    /**
     * Prefix preferences from the last load call; empty if that load collected any error.
     */
    public PrefixEntry[] getPrefixPreferences()
    {
        return prefixes;
    }

    // ----------------------------------------------------------------------

    private PrefixEntry[] prefixes = NO_PREFIXES;
    private LoadError[] errors = NO_ERRORS;

    private static final PrefixEntry[] NO_PREFIXES =
        new PrefixEntry[0];

    private static final LoadError[] NO_ERRORS =
        new LoadError[0];
}
