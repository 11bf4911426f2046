/*
 * Loads configurations in two stages: loadAll reads a cache file and builds, for each entry, a
 * LazyConfig holding only its name, URL, MIME type, icon, extensions and its "detect" info, then
 * marks it unfinished. Each overridden accessor checks that mark and, when asked for a type not
 * yet present (or for getAll or load), first loads the full configuration document from the URL.
 * Errors from these deferred loads go into a map kept as an application property, which is shown
 * in a dialog when a load fails. saveAll writes the same preloaded data back, with the buildDate
 * value that loadAll requires.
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
import com.obdelio.xml.save.DocumentWriter;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.Info;
import com.obdelio.xmleditapp.config.LoadContext;
import com.obdelio.xmleditapp.config.LoadError;
import com.obdelio.xmleditapp.config.Loader;
import com.obdelio.xmleditapp.config.Location;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.CachePreference;

import java.awt.MediaTracker;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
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

    public LazyConfig(App app)
    {
        this.app = app;
    }

    /**
     * Only a type not yet present triggers the full load; "detect" is added during preloading, so
     * a request for "detect" alone leaves the configuration unfinished.
     */
    public Info replace(Info info)
    {
        if (finishLoading)
        {
            if (!typeToInfo.containsKey(info.getKey()))
                finishLoading();
        }

        return super.replace(info);
    }

    public boolean add(Info info)
    {
        if (finishLoading)
        {
            if (!typeToInfo.containsKey(info.getKey()))
                finishLoading();
        }

        return super.add(info);
    }

    public Info add(String type)
    {
        if (finishLoading)
        {
            if (!typeToInfo.containsKey(type))
                finishLoading();
        }

        return super.add(type);
    }

    public Info remove(String type)
    {
        if (finishLoading)
        {
            if (!typeToInfo.containsKey(type))
                finishLoading();
        }

        return super.remove(type);
    }

    public Info get(String type)
    {
        if (finishLoading)
        {
            if (!typeToInfo.containsKey(type))
                finishLoading();
        }

        return super.get(type);
    }

    public Info[] getAll()
    {
        // A partial list would be incomplete, so getAll always completes the configuration first.
        if (finishLoading)
            finishLoading();

        return super.getAll();
    }

    public boolean load(Document doc, LoadContext context,
                        List<LoadError> errors)
        throws IOException, SAXException
    {
        // The deferred content from the URL is loaded before doc, so doc is added on top of the
        // full configuration.
        if (finishLoading)
            finishLoading();

        return super.load(doc, context, errors);
    }

    // private -----------------------------------------------------------

    private void finishLoading()
    {
        // The flag is cleared first because the nested cfg.load call in the static helper goes
        // through this class's load override; with the flag still set, it would re-enter
        // finishLoading.
        finishLoading = false;
        
        app.showStatus(Msg.msg("finishLoadingConfig",
                               this.name, URLUtil.toLabel(this.url)), false);

        // The map is created on first use and reused by later calls, so errors from several
        // configurations accumulate under their URL keys, in insertion order.
        @SuppressWarnings("unchecked")
        LinkedHashMap<Object, List<String>> errors = 
            (LinkedHashMap)app.getProperty(ERRORS_PROP);

        if (errors == null)
        {
            errors = new LinkedHashMap<Object,List<String>>();
            app.putProperty(ERRORS_PROP, errors);
        }

        // Stays false when an exception escapes, which makes the error dialog below possible even
        // though load never returned.
        boolean ok = false;
        
        try
        {
            ok = finishLoading(this.url, this, errors);
        }
        catch (Exception e)
        {
            String reason;
            // Parse errors are formatted by DocumentLoader.format; any other exception is reduced
            // to its reason text.
            if (e instanceof SAXParseException)
            {
                reason = DocumentLoader.format((SAXParseException) e);
            }
            else
                reason = ThrowableUtil.reason(e);

            App.addError(errors, url, 
                         Msg.msg("cannotFinishLoadingConfig",
                                 name, URLUtil.toLabel(this.url), reason));
        }

        app.showStatus("", true);

        // The dialog appears only when this load failed and the map holds errors, which may
        // include errors left by earlier loads; afterwards the quickStartCache preference, if the
        // app has one, is cleared.
        if (!ok && errors.size() > 0)
        {
            App.showConfigErrors(app.getDialogParent(), null, null, null, 
                                 errors);

            CachePreference pref = 
                app.getCachePreference("quickStartCache");
            if (pref != null)
                pref.clear();
        }
    }

    /**
     * Exceptions from loading the document propagate to the caller. Errors reported by cfg.load
     * are copied, with their locations, into the map under url, and translate runs only when
     * loading succeeded.
     */
    private static boolean finishLoading(URL url, Configuration cfg,
                                         Map<Object,List<String>> errors)
        throws IOException, SAXException 
    {
        DocumentLoader loader = Loader.createDocumentLoader();
        Document doc = loader.load(url);

        LoadContext context = new LoadContext(cfg, null);

        ArrayList<LoadError> errors2 = new ArrayList<LoadError>();
        boolean ok = cfg.load(doc, context, errors2);
        
        for (LoadError e2 : errors2)
            App.addError(errors, url, e2.getMessageWithLocation());

        if (ok)
            cfg.translate();

        return ok;
    }

    // public static ------------------------------------------------------
    
    public static final Name URL_ATTRIBUTE =
        Name.get(Namespace.NONE, "url");

    /**
     * Returns null after recording a LoadError on the first problem found; otherwise returns one
     * preloaded configuration per child element, in document order.
     */
    public static Configuration[] loadAll(File xmcfg, App app, 
                                          List<LoadError> errors)
        throws IOException, SAXException 
    {
        DocumentLoader loader = Loader.createDocumentLoader();
        Document doc = loader.load(xmcfg);

        LoadContext context = new LoadContext(null, null);

        Element root = doc.getRootElement();
        if (root.getName() != 
            Name.get(Namespace.CONFIGURATION, "configurations"))
        {
            LoadError.add(errors, root, "invalidElement", root.getName());
            return null;
        }

        // A missing or unparsable attribute leaves -1, so it fails the check below just like a
        // wrong value; only the exact value written by saveAll is accepted.
        long buildDate = -1;
        String value = root.getAttribute(Name.get("buildDate"));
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
        
        if (!(buildDate == 1395823123040L))
        {
            LoadError.add(errors, root, "missingOrInvalidAttribute", 
                          "buildDate");
            return null;
        }
        
        final Name DETECT_ELEMENT = 
            Name.get(Namespace.CONFIGURATION, "detect");

        // Sized by the number of child elements. Every element either becomes a configuration or
        // aborts the loop with cfgs set to null, so a non-null result is always completely filled.
        Configuration[] cfgs = 
            new Configuration[root.getChildElementCount()];

        int cfgCount = 0;

        for (Node child = root.getFirstChild();
             child != null; child = child.getNextSibling())
        {
            if (child.getType() != Node.Type.ELEMENT)
                continue;

            Element configuration = (Element) child;
            if (configuration.getName() != CONFIGURATION_ELEMENT)
            {
                LoadError.add(errors, configuration, "invalidElement", 
                              configuration.getName());
                cfgs = null;
                break;
            }

            LazyConfig cfg = new LazyConfig(app);

            String str = 
                configuration.getAttribute(NAME_ATTRIBUTE);
            // The name is trimmed and must be non-empty; a missing or blank name aborts the whole
            // load.
            if (str == null || (str = str.trim()).length() == 0)
            {
                LoadError.add(errors, configuration, 
                              "missingOrInvalidAttribute", 
                              "name");
                cfgs = null;
                break;
            }
            cfg.setName(str);

            URL url = null;
            str = configuration.getAttribute(URL_ATTRIBUTE);
            // A URL that is blank or fails to parse is treated as missing, and both abort the
            // load.
            if (str != null && (str = str.trim()).length() > 0)
            {
                try
                {
                    url = URLUtil.createURL(str);
                }
                catch (MalformedURLException ignored)
                {
                }
            }
            if (url == null)
            {
                LoadError.add(errors, configuration, 
                              "missingOrInvalidAttribute", 
                              "url");
                cfgs = null;
                break;
            }
            cfg.setURL(url);

            str = 
                configuration.getAttribute(MIME_TYPE_ATTRIBUTE);
            if (str != null && (str = str.trim()).length() > 0)
                cfg.setMIMEType(str);

            str = 
                configuration.getAnyURIAttribute(ICON_ATTRIBUTE, null);
            if (str != null && str.length() > 0)
            {
                // The icon is resolved against the configuration's URL. A bad reference or an
                // image whose load status is not COMPLETE is dropped silently, without an error.
                Location iconLocation = null;
                try
                {
                    iconLocation = new Location(str, url);
                }
                catch (MalformedURLException ignored)
                {
                }

                ImageIcon icon = null;
                if (iconLocation != null)
                {
                    icon = new ImageIcon(iconLocation.url);
                    if (icon.getImageLoadStatus() != MediaTracker.COMPLETE)
                    {
                        icon = null;
                    }
                }

                if (icon != null)
                    cfg.setIcon(icon, iconLocation);
            }

            String[] values = 
                configuration.getListAttribute(EXTENSIONS_ATTRIBUTE, null);
            if (values != null && values.length > 0)
                cfg.setExtensions(values);

            // The first child element must be detect; any other first child element counts as
            // missing.
            Element detect = 
                configuration.getChildElement(0);
            if (detect == null ||
                detect.getName() != DETECT_ELEMENT)
            {
                LoadError.add(errors, configuration, "missingChild", 
                              "detect");
                cfgs = null;
                break;
            }

            // finishLoading is still false on this new object, so this add and the info.load below
            // do not trigger a full load; the flag is set only after the entry is accepted.
            Info info = cfg.add("detect");
            assert(info != null);

            // info.load writes its own errors into the shared list; a failure there aborts the
            // remaining entries.
            if (!info.load(detect, context, errors))
            {
                cfgs = null;
                break;
            }

            app.showStatus(Msg.msg("preloadedConfig", cfg.getName()), false);

            cfgs[cfgCount++] = cfg;
            cfg.finishLoading = true;
        }

        // Clears the per-entry "preloaded" status messages.
        app.showStatus("", true);

        return cfgs;
    }

    public static void saveAll(Configuration[] cfgs, File xmcfg)
        throws IOException 
    {
        Document doc = new Document();

        Element root = 
            new Element(Name.get(Namespace.CONFIGURATION, "configurations"));
        root.putAttribute(Name.get("buildDate"), 
                          Long.toString(1395823123040L));

        doc.appendChild(root);

        PrefixEntry[] prefixEntries = new PrefixEntry[] {
            new PrefixEntry("cfg", Namespace.CONFIGURATION),
            new PrefixEntry("xsi", Namespace.XSI)
        };
        NamespaceToPrefixesImpl nstop = 
            new NamespaceToPrefixesImpl(prefixEntries);


        for (Configuration cfg : cfgs)
        {
            String name = cfg.getName();
            URL url = cfg.getURL();
            String mimeType = cfg.getMIMEType();
            Location iconLocation = cfg.getIconLocation();
            String[] extensions = cfg.getExtensions();
            Info detectInfo = cfg.get("detect");

            // Entries without a name, URL or detect info are skipped rather than written. Calling
            // get("detect") on a LazyConfig does not force a full load, because detect is already
            // present.
            if (name == null || url == null || detectInfo == null)
                continue;

            Element configuration = new Element(CONFIGURATION_ELEMENT);
            configuration.putAttribute(NAME_ATTRIBUTE, name);
            configuration.putAttribute(URL_ATTRIBUTE, url.toExternalForm());

            if (mimeType != null)
                configuration.putAttribute(MIME_TYPE_ATTRIBUTE, mimeType);

            if (iconLocation != null)
            {
                configuration.putAttribute(ICON_ATTRIBUTE, 
                                           iconLocation.systemId);
            }

            if (extensions != null && extensions.length > 0)
            {
                // Extensions are joined with spaces, the list form that getListAttribute reads
                // back.
                configuration.putAttribute(EXTENSIONS_ATTRIBUTE, 
                    StringUtil.join(' ', extensions));
            }

            root.appendChild(configuration);

            detectInfo.save(nstop, configuration);
        }

        // The file is encoded as UTF-8, matching the declaration written inside the try.
        BufferedWriter bw = new BufferedWriter(
            new OutputStreamWriter(new FileOutputStream(xmcfg), "UTF-8"));
        
        DocumentWriter dw = new DocumentWriter(bw);
        dw.setEncoding("UTF-8");
        dw.setPrefixPreferences(nstop.getPreferredPrefixes());

        try
        {
            SaveDocument.writeXMLDeclaration(null, "UTF-8", null, bw);
            bw.write('\n');
            dw.write(doc);
            dw.flush();
        }
        finally
        {
            // The writer is closed even when writing the document throws.
            bw.close();
        }
    }

    /**
     * Key for the application property that holds the deferred-load error map shared by all
     * LazyConfig instances.
     */
    private static final String ERRORS_PROP =
        "com.obdelio.xmleditapp.app.LazyConfig.errors";

    // True until the full configuration has been loaded.
    private boolean finishLoading;
}
