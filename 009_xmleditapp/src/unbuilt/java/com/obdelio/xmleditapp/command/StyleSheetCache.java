package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.util.FileUtil;

import java.io.File;
import java.net.URL;
import java.util.HashMap;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

/**
 * Caches compiled style sheets.
 */
public class StyleSheetCache 
{
    private static class Entry {
	public URL url;
	public Templates templates;
	public File file;
	public long date;

	public Entry(URL url, Templates templates) {
	    this.url = url;
	    this.templates = templates;
	    this.file = FileUtil.urlToFile(url);
	    // The entry's timestamp is its creation time, compared with the file's modification time
	    // to detect edits.
	    this.date = System.currentTimeMillis();
	}
    }

    /**
     * Static and unsynchronized, so every caller shares one cache, which is not safe for
     * concurrent use.
     */
    private static HashMap entries = new HashMap();

    private static boolean trace = false;

    /**
     * Get a transformer for the style sheet specified by url.
     *
     * @param factory the factory for creating the transformer.
     * @param url only when url refers to a <em>local</em> file is the
     * cached entry discarded after that file has changed.
     * @return the transformer.
     */
    public static final Transformer
    newTransformer(TransformerFactory factory, URL url)
	throws TransformerConfigurationException
    {
	Entry entry = (Entry) entries.get(url);
	if (entry != null) {
	    // Only local files are checked. An entry is dropped when its file is gone or was modified
	    // at or after caching; remote URLs stay cached until clear().
	    if (entry.file != null && 
		(!entry.file.isFile() || 
		 entry.file.lastModified() >= entry.date)) {

		trace("discarding obsolete '" + entry.file + "'");
		entries.remove(url);
		entry = null;
	    }
	}

	if (entry == null) {
	    trace("caching '" + url + "'");

	    Templates templates = 
		factory.newTemplates(new StreamSource(url.toExternalForm()));
	    entry = new Entry(url, templates);
	    entries.put(url, entry);
	} else {
	    trace("fetched '" + url + "'");
	}

	// Templates are shared, but each call gets a new Transformer.
	return entry.templates.newTransformer();
    }

    public static final void clear()
    {
	entries.clear();
	trace("cleared cache");
    }

    private static final void trace(String s)
    {
	if (trace) {
	    System.err.println("StyleSheetCache >>> " + s);
	}
    }
}
