/*
 * Reads configuration documents from a file, URL, string, input source or parsed document and
 * fills a Configuration from them. Every overload funnels into load(Document, Configuration),
 * which reads the root element's name, MIME type, icon and extensions attributes, then hands the
 * document to the configuration's own load. Errors from the latest call are kept in a field that
 * getErrors exposes, and prefix preferences are cleared before each load and passed along in the
 * LoadContext.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.guiutil.IconResource;
import com.obdelio.util.FileUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.PrefixPreferences;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class Loader implements Constants
{
    // Content
    //--------------------------------------------------------------

    private LoadError[] errors = LoadError.NO_ERRORS;

    // Constructors
    //--------------------------------------------------------------
    
    public Loader()
    {
    }

    // Loader
    //--------------------------------------------------------------

    private PrefixPreferences prefixPreferences;
    
    public void setPrefixPreferences(PrefixPreferences prefs)
    {
        // May be null, in which case nothing is cleared and null is passed to the LoadContext.
        prefixPreferences = prefs;
    }
    
    public PrefixPreferences getPrefixPreferences()
    { 
        return prefixPreferences;
    }

    // Loading Configurations
    //--------------------------------------------------------------

    public Configuration loadTranslated(File file)
	throws IOException, SAXException
    {
	return loadTranslated(FileUtil.fileToURL(file));
    }

    public Configuration loadTranslated(URL url)
	throws IOException, SAXException
    {
	// Translation runs only on a successfully loaded configuration; a failed load still returns
	// null.
	Configuration conf = load(url);
          
        if (conf != null)
        {
            conf.translate();
        }
          
        return conf;
    }

    public Configuration load(File file)
	throws IOException, SAXException
    {
	return load(FileUtil.fileToURL(file));
    }

    public Configuration load(String config)
	throws IOException, SAXException
    {
	StringReader charStream = new StringReader(config);
        // The URL made from a file named "(string)" becomes both the source's system id and the
        // configuration's URL, since string input has no location of its own.
        URL url = FileUtil.fileToURL(new File("(string)"));
	InputSource source = new InputSource(charStream);
        source.setSystemId(url.toExternalForm());
          
        Configuration conf = new Configuration();
        conf.setURL(url);

        boolean ok;

        try
        {
            ok = load(source, conf);
        }
        finally
        {
            // Closing in finally releases the reader even when parsing throws.
            charStream.close();
        }

        // Returns null when loading reports failure; details are then available from getErrors.
        return ok ? conf : null;
    }

    public Configuration load(URL url)
	throws IOException, SAXException
    {
        Configuration conf = new Configuration();
        conf.setURL(url);
        if (load(url, conf))
            return conf;

        return null;
    }

    public boolean load(URL url, Configuration conf)
	throws IOException, SAXException
    {
        // The stream is obtained through URLUtil.openStreamUseCache and closed in finally, whether
        // parsing succeeds or throws.
        InputStream byteStream = URLUtil.openStreamUseCache(url);
        InputSource source = new InputSource(byteStream);
        source.setSystemId(url.toExternalForm());
          
        try
        {
            return load(source, conf);
        }
        finally
        {
            byteStream.close();
        }
    }

    public boolean load(InputSource source, Configuration conf)
        throws IOException, SAXException
    {
        Document doc = createDocumentLoader().load(source);
        return load(doc, conf);
    }

    /**
     * Builds a new DocumentLoader on each call, so callers never share one.
     */
    public static DocumentLoader createDocumentLoader()
    {
        DocumentLoader docLoader = new DocumentLoader();
        
        docLoader.setOptions(3);
        
        return docLoader;
    }

    public boolean load(Document configDoc, Configuration conf)
        throws IOException, SAXException
    {
        // Cleared first, so getErrors reports only this call; if an exception escapes, it stays
        // empty.
        this.errors = LoadError.NO_ERRORS;

        if (prefixPreferences != null)
        {
            prefixPreferences.clear();
        }

        LoadContext loadContext = 
            new LoadContext(conf, prefixPreferences);

        List<LoadError> errors = new ArrayList<LoadError>();

        Element configElem = configDoc.getRootElement();

        /*
         * Getting the attributes of <configuration>.
         */

        String name = configElem.getTokenAttribute(NAME_ATTRIBUTE, null);

        // An empty name is recorded as an error but does not stop loading; the configuration is
        // given no name instead.
        if (name != null && name.length() == 0)
        {
            LoadError.add(errors, configElem, "invalidAttribute", "name");
            // But continue.

            name = null;
        }

        conf.setName(name);

        String mimeType = 
            configElem.getTokenAttribute(Configuration.MIME_TYPE_ATTRIBUTE, null);

        if (mimeType != null && mimeType.length() == 0)
        {
            LoadError.add(errors, configElem, "invalidAttribute", "mimeType");
            // But continue.

            mimeType = null;
        }

        conf.setMIMEType(mimeType);

        String url = 
            configElem.getAnyURIAttribute(Configuration.ICON_ATTRIBUTE, null);

        // A relative icon URI is resolved against the root element's base URL; a malformed URI or
        // an image that fails to load records one error and leaves the icon unset.
        if (url != null && url.length() > 0)
        {
            Location icon = null;

            try
            {
                icon = new Location(url, configElem.getBaseURL());
            }
            catch (MalformedURLException e)
            {
                // Ignore.
            }

            IconResource iconResource = null;
            if (icon != null)
            {
                iconResource = new IconResource(icon.url);
            }

            if (iconResource == null || iconResource.image == null)
            {
                LoadError.add(errors, configElem, "invalidAttribute", "icon");
                // But continue.
            }
            else
            {
                conf.setIcon(iconResource, icon);
            }
        }

        String[] extensions = 
            configElem.getListAttribute(Configuration.EXTENSIONS_ATTRIBUTE, null);

        if (extensions != null)
        {
            // An empty list is an error and sets no extensions, while an absent attribute is
            // silently accepted.
            if (extensions.length == 0)
            {
                LoadError.add(errors, configElem, "invalidAttribute", "extensions");
                // But continue.
            }
            else
            {
                conf.setExtensions(extensions);
            }
        }

        // The result depends only on the configuration's own load; errors found in the root
        // attributes above are reported but never make it false.
        boolean ok = conf.load(configDoc, loadContext, errors);

        if (errors.size() > 0)
        {
            // Passing NO_ERRORS supplies the element type; toArray allocates a new array when that
            // one is too small to hold the list.
            this.errors = errors.toArray(LoadError.NO_ERRORS);
            errors.clear();
        }

        return ok;
    }

    // Errors
    //--------------------------------------------------------------

    /**
     * Never <code>null</code>. Often empty. 
     */
    public LoadError[] getErrors()
    {
        return errors;
    }
}
