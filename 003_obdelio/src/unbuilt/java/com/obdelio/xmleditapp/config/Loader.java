/*
 * Reads a configuration document from a file, URL, string or parsed Document into a Configuration.
 * Every path ends in load(Document, Configuration). That method resets errors and the prefix
 * preferences, reads the root's name, mimeType, icon and extensions attributes, then hands the
 * document to Configuration.load with one shared error list. Errors from the latest load stay
 * available through getErrors until the next load. The URL and string forms return null when
 * Configuration.load reports failure.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.FileUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.PrefixPreferences;

import java.awt.MediaTracker;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class Loader implements Constants
{
    /**
     * Errors of the most recent load, or NO_ERRORS when it recorded none.
     */
    private LoadError[] errors = LoadError.NO_ERRORS;
    private PrefixPreferences prefixPreferences;

    public Loader()
    {
    }

    // -----------------------------------------------------------------
    // Default: null.

    public void setPrefixPreferences(PrefixPreferences prefixPreferences)
    {
	this.prefixPreferences = prefixPreferences;
    }
    
    public PrefixPreferences getPrefixPreferences()
    {
	return prefixPreferences;
    }

    // -----------------------------------------------------------------

    public Configuration loadTranslated(File file)
	throws IOException, SAXException
    {
	return loadTranslated(FileUtil.fileToURL(file));
    }

    /**
     * translate runs only when loading succeeded.
     */
    public Configuration loadTranslated(URL url)
	throws IOException, SAXException
    {
	Configuration config = load(url);

	if (config != null) {
	    config.translate();
	}

	return config;
    }

    public Configuration load(File file)
	throws IOException, SAXException
    {
	return load(FileUtil.fileToURL(file));
    }

    public Configuration load(String configuration)
	throws IOException, SAXException
    {
	StringReader r = new StringReader(configuration);
	// A string has no real location, so a file URL for "(string)" serves as the system id and as
	// the configuration's URL.
	URL url = FileUtil.fileToURL(new File("(string)"));

	InputSource src = new InputSource(r);
	src.setSystemId(url.toExternalForm());

	Configuration config = new Configuration();
	config.setURL(url);

	boolean success;

	// The reader is closed even when parsing throws.
	try {
	    success = load(src, config);
	} finally {
	    r.close();
	}

	return (success) ? config : null;
    }

    public Configuration load(URL url)
	throws IOException, SAXException
    {
	// The stream is opened outside the try block, so if opening fails there is nothing to close.
	InputStream st = URLUtil.openStreamNoCache(url);

	InputSource src = new InputSource(st);
	src.setSystemId(url.toExternalForm());

	Configuration config = new Configuration();
	config.setURL(url);

	boolean success;

	try {
	    success = load(src, config);
	} finally {
	    st.close();
	}

	return (success) ? config : null;
    }

    public boolean load(InputSource src, Configuration config)
	throws IOException, SAXException
    {
	DocumentLoader loader = createDocumentLoader();

	Document doc = loader.load(src);

	return load(doc, config);
    }

    public static DocumentLoader createDocumentLoader()
    {
	DocumentLoader loader = new DocumentLoader();
	loader.setOptions(3);

	return loader;
    }

    public boolean load(Document doc, Configuration config)
	throws IOException, SAXException
    {
	// Reset first, so that a load recording no errors does not keep those of an earlier load.
	errors = LoadError.NO_ERRORS;

	if (prefixPreferences != null) {
	    // The preferences are cleared before each load and then passed to it through LoadContext.
	    prefixPreferences.clear();
	}

	LoadContext context = new LoadContext(config, prefixPreferences);

	List<LoadError> errors = new ArrayList<LoadError>();

	Element e = doc.getRootElement();

	{
	    String s = e.getTokenAttribute(NAME_ATTRIBUTE, null);

	    // A present but empty name is recorded as an error and treated as absent. The error does
	    // not stop the load.
	    if (s != null && s.length() == 0) {
		LoadError.add(errors, e, "invalidAttribute", "name");
		s = null; // Default value.
	    }

	    config.setName(s);
	}

	{
	    String s = e.getTokenAttribute(Configuration.MIME_TYPE_ATTRIBUTE, null);

	    if (s != null && s.length() == 0) {
		LoadError.add(errors, e, "invalidAttribute", "mimeType");
		s = null; // Default value.
	    }

	    config.setMIMEType(s);
	}

	{
	    String uri = e.getAnyURIAttribute(Configuration.ICON_ATTRIBUTE, null);

	    // An unresolvable URI and an image that did not finish loading both record
	    // invalidAttribute for icon, and no icon is set. ImageIcon waits for the image, so its
	    // status is known right after construction.
	    if (uri != null && uri.length() > 0) {
		Location loc = null;

		try {
		    loc = new Location(uri, e.getBaseURL());
		} catch (MalformedURLException x) {
		    // NOP
		}

		ImageIcon icon = null;

		if (loc != null) {
		    icon = new ImageIcon(loc.url);

		    if (icon.getImageLoadStatus() != MediaTracker.COMPLETE) {
			icon = null;
		    }
		}

		if (icon == null) {
		    LoadError.add(errors, e, "invalidAttribute", "icon");
		} else {
		    config.setIcon(icon, loc); // Loaded icon.
		}
	    }
	}

	{
	    String[] list =
		e.getListAttribute(Configuration.EXTENSIONS_ATTRIBUTE, null);

	    if (list != null) {
		// A present but empty extensions list is an error, and the extensions are left unset.
		if (list.length == 0) {
		    LoadError.add(errors, e, "invalidAttribute", "extensions");
		} else {
		    config.setExtensions(list);
		}
	    }
	}

	// Errors from the root attributes do not fail the load; the result depends only on
	// config.load.
	boolean success = config.load(doc, context, errors);

	if (errors.size() > 0) {
	    // The list is copied into an array and then cleared.
	    this.errors = errors.toArray(LoadError.NO_ERRORS);

	    errors.clear();
	}

	return success;
    }

    public LoadError[] getErrors()
    {
	return this.errors;
    }
}
