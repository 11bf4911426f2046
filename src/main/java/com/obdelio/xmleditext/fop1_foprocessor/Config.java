/*
 * Keeps FOP processor settings in a Preferences object in step with an XML configuration document
 * stored at configURL. initPreferences reads the document, if it exists, and lets the subclass's
 * parseConfig copy its values into the preferences; otherwise it stores an empty PDF font list.
 * applyPreferences works the other way: it loads or creates the document, lets updateConfig write
 * the preferences into it, then saves it. Subclasses supply parsing, creation, updating and the
 * preference key for PDF font specs. Saving either writes the document or, when updateConfig asks
 * for it and the directory may be deleted, removes the whole configuration directory.
 */
package com.obdelio.xmleditext.fop1_foprocessor;

import com.obdelio.util.FileUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xml.save.SaveOptions;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Abstract parent class for {@link FOProcessor} configurations. A
 * configuration is (optionally) persisted using an
 * {@link com.obdelio.xml.doc.Document}.
 */
abstract class Config
{
    protected URL configURL;
    /**
     * Only when true may saveConfig delete the configuration file's parent directory instead of
     * writing the document.
     */
    protected boolean mayDeleteConfigDir;

    protected Config(URL configURL, boolean mayDeleteConfigDir)
    {
        this.configURL = configURL;
        this.mayDeleteConfigDir = mayDeleteConfigDir;
    }

    public void initPreferences(Preferences prefs)
        throws IOException
    {
        // With no URL there is nothing to read or write, so both entry points fail with an
        // IOException carrying a localized message.
        if (configURL == null)
            throw new IOException(Msg.msg("noConfigURL"));

        if (URLUtil.exists(configURL)) {
            Document config = loadConfig(configURL);
            parseConfig(config, prefs);
        } else {
            // With no stored configuration yet, the font key is still written, with an empty list,
            // so getPDFFontSpecs reads an empty list.
            FontSpec.toPreferences(
                FontSpec.EMPTY_LIST, prefs, getPDFFontsKey());
        }
    }

    protected static final Document loadConfig(URL configURL)
        throws IOException
    {
        try {
             return LoadDocument.load(configURL, 2048, null, null, null);
        } catch (SAXParseException ex) {
            // Both SAX failures are rethrown as IOException, so callers handle one exception type;
            // parse errors are formatted by DocumentLoader.format, other failures keep only their
            // reason.
            throw new IOException(DocumentLoader.format(ex));
        } catch (SAXException ex) {
            throw new IOException(ThrowableUtil.reason(ex));
        }
    }

    protected abstract void parseConfig(Document config, Preferences prefs)
        throws IOException;

    public FontSpec[] getPDFFontSpecs(Preferences prefs)
    {
        return FontSpec.fromPreferences(prefs, getPDFFontsKey());
    }

    public void setPDFFontSpecs(FontSpec[] fonts, Preferences prefs)
    {
        FontSpec.toPreferences(fonts, prefs, getPDFFontsKey());
    }

    protected abstract String getPDFFontsKey();

    public void applyPreferences(Preferences prefs)
        throws IOException
    {
        if (configURL == null)
            throw new IOException(Msg.msg("noConfigURL"));

        Document config;

        if (URLUtil.exists(configURL)) {
            config = loadConfig(configURL);
        } else {
            config = createConfig();
        }

        // updateConfig changes config in place and also returns whether the configuration should
        // be deleted instead of saved; that flag goes straight to saveConfig.
        boolean delete = updateConfig(prefs, config);
        saveConfig(config, delete, configURL);
    }

    protected abstract Document createConfig()
        throws IOException;

    protected abstract boolean updateConfig(Preferences prefs, Document config)
        throws IOException;

    protected void saveConfig(Document config, boolean delete, URL configURL)
        throws IOException
    {
        // Only URLs that map to a local file can be saved; for any other URL urlToFile yields null
        // and an IOException is thrown.
        File outFile = URLUtil.urlToFile(configURL);
        if (outFile == null)
            throw new IOException(Msg.msg("cannotSaveConfigToURL", configURL));

        File outDir = outFile.getParentFile();

        // Deletion removes the whole parent directory, not just the file, and needs both the
        // subclass's request and mayDeleteConfigDir; otherwise the document is saved, creating the
        // directory first if it is missing.
        if (delete && mayDeleteConfigDir) {
            if (outDir.exists())
                deleteConfigDir(outDir);
        } else {
            if (!outDir.exists())
                createConfigDir(outDir);

            SaveOptions options = new SaveOptions();
            options.indent = 2;
            options.addOpenLines = false;
            options.favorInteroperability = false;

            SaveDocument.save(config, outFile, options);
        }
    }

    protected void deleteConfigDir(File outDir)
        throws IOException
    {
        FileUtil.deleteDir(outDir);
    }

    protected void createConfigDir(File outDir)
        throws IOException
    {
        FileUtil.checkedMkdirs(outDir);
    }
}
