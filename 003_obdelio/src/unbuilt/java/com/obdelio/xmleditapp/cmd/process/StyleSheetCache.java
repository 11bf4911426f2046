package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.HashMap;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

/**
 * Caches compiled stylesheets keyed by factory spec and URL; all state is static and
 * unsynchronized, so callers must share one thread.
 */
final class StyleSheetCache {
    private static final class Entry {
        public Entry() 
        {
        }

	/**
	 * File date and size are captured when the stylesheet is compiled; -1 marks a URL that does
	 * not map to a local file.
	 */
	public Entry(String factorySpec, URL url, Templates templates) {
	    this.factorySpec = factorySpec;
	    this.url = url;
	    this.templates = templates;

	    file = URLUtil.urlToFile(url);

	    if (file == null) {
		fileDate = -1L; // unknown
		fileSize = -1L; // unknown
	    } else {
		fileDate = file.lastModified();
		fileSize = file.length();
	    }
	}

	@Override
	public int hashCode() {
	    // Must agree with equals: only factorySpec and url take part, so a probe with just those
	    // two fields finds the stored entry.
	    return factorySpec.hashCode() ^ url.hashCode();
	}

	@Override
	public boolean equals(Object other) {
	    if (other == null || !(other instanceof Entry)) {
		return false;
	    }

	    Entry entry = (Entry) other;
	    return factorySpec.equals(entry.factorySpec) 
		&& url.equals(entry.url);
	}

	public String factorySpec;
	public URL url;
	public Templates templates;
	public File file;
	public long fileDate;
	public long fileSize;
    }

    private static HashMap<Entry, Entry> entries = new HashMap<Entry, Entry>();
    /**
     * One shared lookup key reused on every call, so lookups allocate nothing; it is never stored
     * in the map.
     */
    private static Entry probe = new Entry();
    private static boolean trace = false;

    private static final String XSLT2_FACTORY = "net.sf.saxon.TransformerFactoryImpl";
    private static final String XSLT2_JAR = "saxon9.jar";
    private static final String XSLT1_FACTORY = "com.icl.saxon.TransformerFactoryImpl";
    private static final String XSLT1_JAR = "saxon.jar";

    // ---

    public static final Transformer newTransformer(String factorySpec, URL url, URIResolver uriResolver, 
	ErrorListener errorListener) throws Exception {
        probe.factorySpec = factorySpec;
        probe.url = url;

        Entry entry = entries.get(probe);

        // Only file-backed entries are checked for staleness; entries for non-file URLs stay
        // cached until clear().
        if (entry != null && entry.file != null) {
            // A deleted file, or any change in modification time or length, makes the compiled
            // templates stale.
            if (!entry.file.isFile() || entry.file.lastModified() != entry.fileDate
	        || entry.file.length() != entry.fileSize) {

		// entry is obsolete.
		trace("discarding obsolete '" + entry.file + "'");

		entries.remove(probe);
		entry = null;
	    }
	}
	
	if (entry == null) {
	    // Cache new entry.
	    trace("caching '" + url + "'");

	    // Compilation errors propagate to the caller and nothing is cached for this key.
	    Templates templates = createTransformerFactory(
		factorySpec, uriResolver, errorListener).
		newTemplates(new StreamSource(url.toExternalForm()));

	    // A fresh Entry is built because the probe is mutated on the next call and cannot be
	    // stored.
	    entry = new Entry(probe.factorySpec, url, templates);
	    entries.put(entry, entry);
	} else {
	    trace("fetched '" + url + "'");
	}

	// Templates are shared across calls; each caller gets its own Transformer.
	return entry.templates.newTransformer();
    }

    public static final void clear() {
	entries.clear();
	trace("cleared cache");
    }

    private static final void trace(String message) {
	if (trace) {
	    System.err.println("StyleSheetCache>>> " + message);
	}
    }

    // ---

    /**
     * Create an XSLT 1.0 or XSLT 2.0 <tt>TransformerFactory</tt> depending
     * on the value of <tt>factorySpec</tt>.
     *
     * @param factorySpec XSL transformer factory specification.
     * <pre>
     * For XSLT 1.0, <tt>Transformer</tt> factory specification is simply
     * <tt><i>version</i></tt>, where <tt><i>version</i></tt> begins "1.".
     *
     * For XSLT 2.0, <tt>factorySpec</tt> looks like:
     * <tt>2.<i>x</i>; <i>method</i> [ ; <i>method</i> ...]</tt>.
     *
     * <i>method</i> is a static <tt>TransformerFactory</tt> configuration
     * method which must be invoked with the factory as its only argument.
     * <i>method</i> looks like:
     * <tt><i>qualified-class-name</i>.<i>method-name</i></tt>.
     *
     * For instance, a meaningful value of <tt>factorySpec</tt> is:
     * <tt>2.0;net.sf.saxon.Configuration.setLineNumbering</tt>
     * </pre>
     * @param uriResolver the <tt>URIResolver</tt> to be used.
     * @param errorListener the <tt>ErrorListener</tt> to be used.
     * @return XSLT 1.0 or XSLT 2.0 <tt>TransformerFactory</tt> as
     * appropriate.
     * @exception Exception a <tt>TransformerFactory</tt>
     * configuration method failed or the XSLT 1.0 or XSLT 2.0
     * <tt>TransformerFactory</tt> cannot be created.
     */
    public static TransformerFactory createTransformerFactory(
	String factorySpec, URIResolver uriResolver, 
	ErrorListener errorListener) throws Exception {

	// Any spec not starting with "1." selects the XSLT 2.0 factory, including an empty spec.
	boolean isXSLT1 = factorySpec.startsWith("1.");

        TransformerFactory transformerFactory;

        try {
            transformerFactory = (TransformerFactory)
                Class.forName(isXSLT1 ? XSLT1_FACTORY : XSLT2_FACTORY).
                newInstance();
        } catch (Throwable e) {
            // The cause is dropped; the message names the factory class and the jar that supplies
            // it.
            throw new RuntimeException(
                Msg.msg("cannotCreateTransformerFactory",
                    isXSLT1 ? XSLT1_FACTORY : XSLT2_FACTORY,
                    isXSLT1 ? XSLT1_JAR : XSLT2_JAR));
        }

	// The version prefix is skipped below because it does not begin with an identifier character,
	// e.g. "2.0" starts with '2'.
	if (factorySpec.indexOf(';') >= 0) {
	    String[] methods = StringUtil.split(factorySpec, ';');
	    for (int i = 0; i < methods.length; ++i) {
		// Blank items, as left by a trailing ';', are ignored.
		String method = methods[i].trim();
		if (method.length() == 0 
		    || !Character.isJavaIdentifierStart(method.charAt(0))) {

		    continue;
		}

		Method m = getMethod(method);
		// Invoked as a static method; any exception it throws reaches the caller wrapped by
		// reflection.
		m.invoke(null, new Object[] { transformerFactory });
	    }
	}

        // Set after the configuration methods have been invoked, so these
        // settings take precedence.

	transformerFactory.setErrorListener(errorListener);
	transformerFactory.setURIResolver(uriResolver);

	return transformerFactory;
    }

    /*
     * Method name specified as Class.method. The method must be static and
     * take a single TransformerFactory argument.
     */

    private static Method getMethod(String name)
            throws NoSuchMethodException {

        Method result = null;
        String reason = null;

        // The last dot separates class from method, e.g.
        // "net.sf.saxon.Configuration.setLineNumbering" gives class "net.sf.saxon.Configuration".
        int k = name.lastIndexOf('.');

        if (k >= 0) {
            String className = name.substring(0, k);
            String methodName = name.substring(k+1);

            Class klass = null;

            try {
                klass = Class.forName(className);
            } catch (Throwable e) {
                reason = ThrowableUtil.reason(e);
            }

            if (klass != null) {
                try {
                    // getMethod finds only public methods taking exactly one TransformerFactory
                    // parameter.
                    result = klass.getMethod(methodName,
			new Class[] { TransformerFactory.class });
                } catch (Throwable e) {
                    reason = ThrowableUtil.reason(e);
                }
            }
        }

	// A public instance method would be found too, but cannot be invoked with a null target, so it
	// is rejected here.
	if (result != null
	    && (result.getModifiers() & Modifier.STATIC) == 0) {

	    result = null;
	    reason = "not a static method";
	}

        // A name with no dot also ends here, with no reason appended.
        if (result == null) {
            String message = "invalid method '" + name + "'";

            if (reason != null) {
                message += (": " + reason);
            }

            throw new NoSuchMethodException(message);
        }

        return result;
    }
}
