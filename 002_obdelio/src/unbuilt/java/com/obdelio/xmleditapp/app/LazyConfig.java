/*
 * Represents a configuration read first only in summary from a shared cache file and completed
 * from its own URL on demand. loadAll builds one instance per cached entry with its name, URL,
 * MIME type, icon, extensions and detect info, then sets finishLoading; saveAll writes those
 * fields back in the form loadAll accepts. While the flag is set, access to a key not yet held,
 * getAll and load first run finishLoading, which clears the flag, parses the full document,
 * translates it on success and reports errors through a map kept as an application property.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.save.DocumentWriter;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.Info;
import com.obdelio.xmleditapp.config.LoadError;
import com.obdelio.xmleditapp.config.Location;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.CachePreference;

import java.awt.MediaTracker;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public final class LazyConfig extends Configuration
{
    public final App app;

    /**
     * True from the end of loadAll until the first access that needs the full configuration.
     */
    private boolean finishLoading;

    /**
     * Application property holding the error map shared by every lazy load.
     */
    private static final String ERRORS_PROP =
        "com.obdelio.xmleditapp.app.LazyConfig.errors";

    public LazyConfig(App app)
    {
        this.app = app;
    }

    // java.util.Map(ish) -------------------------------------------------

    public Info replace(Info item)
    {
        // Keys already held, such as detect, are served without forcing a full load.
        if (finishLoading && !typeToInfo.containsKey(item.getKey()))
            finishLoading();
        return super.replace(item);
    }

    public boolean add(Info item)
    {
        if (finishLoading && !typeToInfo.containsKey(item.getKey()))
            finishLoading();
        return super.add(item);
    }

    public Info add(String key)
    {
        if (finishLoading && !typeToInfo.containsKey(key))
            finishLoading();
        return super.add(key);
    }

    public Info remove(String key)
    {
        if (finishLoading && !typeToInfo.containsKey(key))
            finishLoading();
        return super.remove(key);
    }

    public Info get(String key)
    {
        if (finishLoading && !typeToInfo.containsKey(key))
            finishLoading();
        return super.get(key);
    }

    public Info[] getAll()
    {
        // Always completes loading while the flag is set, since the full item list is needed.
        if (finishLoading)
            finishLoading();
        return super.getAll();
    }

    // Misc ---------------------------------------------------------------

    public boolean load(Document document, PrefixPreferences prefPrefs,
        List<LoadError> errors) throws IOException, SAXException
    {
        if (finishLoading)
            finishLoading();
        return super.load(document, prefPrefs, errors);
    }

    // --

    private void finishLoading()
    {
        // Cleared first: the nested load goes through load and add on this object, whose checks
        // would otherwise recurse.
        finishLoading = false;

        app.showStatus(
            Msg.msg("finishLoadingConfig", name, URLUtil.toLabel(url)), false);

        // One map, created on first use and kept on the app, so errors from several lazy loads
        // gather in insertion order.
        @SuppressWarnings("unchecked")
        Map<Object, List<String>> errors =
            (Map) app.getProperty(ERRORS_PROP);
        if (errors == null)
        {
            errors = new LinkedHashMap<Object, List<String>>();
            app.putProperty(ERRORS_PROP, errors);
        }
        
        boolean ok = false;
        
        try
        {
            ok = finishLoading(url, this, errors);
        }
        catch (Exception e)
        {
            String reason;

            // Parse errors are formatted by DocumentLoader; other exceptions use their generic
            // reason.
            if (e instanceof SAXParseException)
                reason = DocumentLoader.format((SAXParseException) e);
            else
                reason = ThrowableUtil.reason(e);

            App.addError(errors, url, Msg.msg("cannotFinishLoadingConfig", 
                name, URLUtil.toLabel(url), reason));
        }

        app.showStatus("", true);

        // Errors are shown only when loading failed; ok stays false when an exception was caught.
        if (!ok && errors.size() > 0)
        {
            App.showConfigErrors(app.getDialogParent(), null, null, null,
                errors);

            // The cache for the Quick Start dialog may have references
            // to some of the configurations that failed to load. So
            // clear it just in case.

            CachePreference preference =
                app.getCachePreference("quickStartCache");
            if (preference != null)
                preference.clear();
        }
    }

    /**
     * Parses contentUrl, loads it into config with fresh prefix preferences, copies every
     * LoadError message with its location into errors, and translates config only when the load
     * succeeded.
     */
    private static boolean finishLoading(URL contentUrl, 
        Configuration config, Map<Object, List<String>> errors) throws 
        IOException, SAXException
    {
        DocumentLoader loader = new DocumentLoader();
        loader.setOptions(3);

        Document document = loader.load(contentUrl);

        PrefixPreferences prefPrefs = new PrefixPreferences();

        List<LoadError> errors2 = new ArrayList<LoadError>();
        boolean ok = config.load(document, prefPrefs, errors2);

        for (LoadError error : errors2)
            App.addError(errors, contentUrl, error.getMessageWithLocation());

        if (ok)
            config.translate();

        return ok;
    }

    // -- 

    public static final Name URL_ATTRIBUTE =
        Name.get(Namespace.NONE, "url");

    /**
     * Load document which contains multiple configurations.
     *
     * @return the configurations loaded or null if an error occurred.
     */
    public static Configuration[] loadAll(File file, App app,
        List<LoadError> errors) throws IOException, SAXException
    {
        DocumentLoader loader = new DocumentLoader();
        loader.setOptions(3);

        Document document = loader.load(file); 

        PrefixPreferences prefPrefs = new PrefixPreferences();

        Element config2s = document.getRootElement(); 

        Name name0 = Name.get(Namespace.CONFIGURATION, "configurations");
        if (config2s.getName() != name0)
        {
            LoadError.add(errors, config2s, "invalidElement",
                config2s.getName());
            return null;
        }

        final long BUILD_DATE = 1317206703975L;
        // Starts at -1, so a missing or unparsable attribute fails the equality check below.
        long buildDate = -1;
        String value = config2s.getAttribute(Name.get("buildDate"));
        if (value != null)
        {
            try
            {
                buildDate = Long.parseLong(value);
            }
            catch (NumberFormatException ignored)
            {
            }
        }

        // Only a file carrying exactly the constant saveAll writes is accepted; anything else
        // returns null with an error.
        if (buildDate != BUILD_DATE)
        {
            LoadError.add(errors, config2s, "missingOrInvalidAttribute", 
                "buildDate");
            return null;
        }

        Name name1 = Name.get(Namespace.CONFIGURATION, "detect");

        // Sized for every child element; a complete pass fills it exactly, since each element
        // child is either stored or ends the loop.
        Configuration[] configs = 
            new Configuration[config2s.getChildElementCount()];
        int count = 0;

        // Any bad entry sets configs to null and breaks, so one invalid configuration discards the
        // whole result.
        for (Node node2 = config2s.getFirstChild(); node2 != null; 
            node2 = node2.getNextSibling())
        {
            if (node2.getType() != Node.Type.ELEMENT)
                continue;
            Element config2 = (Element) node2;

            if (config2.getName() != CONFIGURATION_ELEMENT)
            {
                LoadError.add(errors, config2, "invalidElement",
                    config2.getName());
                configs = null;
                break;
            }

            LazyConfig config = new LazyConfig(app); 

            value = config2.getAttribute(NAME_ATTRIBUTE);

            if (value == null || (value = value.trim()).length() == 0)
            {
                LoadError.add(errors, config2, "missingOrInvalidAttribute", 
                    "name");
                configs = null;
                break;
            }

            config.setName(value);

            // --

            value = config2.getAttribute(URL_ATTRIBUTE);

            URL url = null;
            // The URL is required; a blank or malformed value is reported as missing or invalid.
            if (value != null && (value = value.trim()).length() > 0)
            {
                try
                {
                    url = URLUtil.createURL(value);
                }
                catch (MalformedURLException ignored)
                {
                }
            }

            if (url == null)
            {
                LoadError.add(errors, config2, "missingOrInvalidAttribute", 
                    "url");
                configs = null;
                break;
            }

            config.setURL(url);

            // --

            value = config2.getAttribute(MIME_TYPE_ATTRIBUTE);
            if (value != null && (value = value.trim()).length() > 0)
            {
                config.setMIMEType(value);
            }

            // --

            value = config2.getAnyURIAttribute(ICON_ATTRIBUTE, null);

            // The icon is optional and resolved against the configuration URL; a malformed
            // location or an image that does not fully load is dropped without an error.
            if (value != null && value.length() > 0)
            {
                Location iconLocation = null;

                try
                {
                    iconLocation = new Location(value, url);
                }
                catch (MalformedURLException ignored)
                {
                }

                ImageIcon icon = null;
                if (iconLocation != null)
                {
                    icon = new ImageIcon(iconLocation.url);
                    if (icon.getImageLoadStatus() != MediaTracker.COMPLETE)
                        icon = null;
                }

                if (icon != null)  
                    config.setIcon(icon, iconLocation);
            }

            // --

            String[] extensions = config2.getListAttribute(EXTENSIONS_ATTRIBUTE, null);
            if (extensions != null && extensions.length > 0)
                config.setExtensions(extensions);

            // --

            Element info = config2.getChildElement(0); 
            // getChildElement(0) must be a detect element.
            if (info == null || info.getName() != name1)
            {
                LoadError.add(errors, config2, "missingChild", "detect");
                configs = null;
                break;
            }

            // Calling add here cannot trigger a full load, since the flag is set only after the
            // entry is complete.
            Info info2 = config.add("detect");
            assert(info2 != null);

            // A detect element that fails to load ends the whole read with null.
            if (!info2.load(info, prefPrefs, errors))
            {
                configs = null;
                break;
            }

            app.showStatus(
                Msg.msg("preloadedConfig", config.getName()), false);

            configs[count++] = config;
            // From here on, the first access to a missing key completes the configuration from its
            // URL.
            config.finishLoading = true;
        }

        // Reached after a break too, so the status line is cleared either way.
        app.showStatus("", true);

        return configs;
    }

    /**
     * Writes the cache read by loadAll: a root with the build constant and one element per
     * configuration holding name, URL, optional MIME type, icon system ID and space-separated
     * extensions, followed by its detect info.
     */
    public static void saveAll(Configuration[] configs, File file)
        throws IOException
    {
        Document document = new Document();

        Element config2s = new Element(
            Name.get(Namespace.CONFIGURATION, "configurations"));
        final long BUILD_DATE = 1317206703975L;
        config2s.putAttribute(Name.get("buildDate"),
            Long.toString(BUILD_DATE));
        document.appendChild(config2s);

        PrefixEntry[] prefEntries = {
        new PrefixEntry("cfg", Namespace.CONFIGURATION),
        new PrefixEntry("xsi", Namespace.XSI) };
        // Built from the cfg and xsi prefix entries, passed to every detect.save, and its
        // preferred prefixes are given to the writer.
        NamespaceToPrefixesImpl impl = 
            new NamespaceToPrefixesImpl(prefEntries);

        for (Configuration config : configs)
        {
            String name = config.getName();
            URL url = config.getURL();
            String mimeType = config.getMIMEType();
            Location iconLocation = config.getIconLocation();
            String[] extensions = config.getExtensions();
            // On a LazyConfig still pending, detect is already held, so saving does not force a
            // full load.
            Info detect = config.get("detect");

            // Configurations lacking a name, URL or detect info are left out, as loadAll would
            // reject them.
            if (name == null || url == null || detect == null)
                continue;

            Element config2 = new Element(CONFIGURATION_ELEMENT);

            config2.putAttribute(NAME_ATTRIBUTE, name);

            config2.putAttribute(URL_ATTRIBUTE, url.toExternalForm());
            if (mimeType != null)
                config2.putAttribute(MIME_TYPE_ATTRIBUTE, mimeType);

            if (iconLocation != null)
                config2.putAttribute(ICON_ATTRIBUTE, iconLocation.systemId);

            if (extensions != null && extensions.length > 0)
            {
                // Joined with single spaces, the form loadAll reads back as a list attribute.
                config2.putAttribute(EXTENSIONS_ATTRIBUTE,
                    StringUtil.join(' ', extensions));
            }

            config2s.appendChild(config2);

            detect.save(impl, config2);
        }

        // If opening the file fails nothing is open yet; once the writer exists, the finally block
        // closes it even when writing fails.
        Writer out = new BufferedWriter(
            new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));

        DocumentWriter writer = new DocumentWriter(out);
        writer.setEncoding("UTF-8");
        writer.setPrefixPreferences(impl.getPreferredPrefixes());

        try
        {
            // No <!doctype>.
            SaveDocument.writeXMLDeclaration(null, "UTF-8", null, out);
            out.write('\n');

            writer.write(document);
            writer.flush();
        }
        finally
        {
            out.close();
        }
    }
}
