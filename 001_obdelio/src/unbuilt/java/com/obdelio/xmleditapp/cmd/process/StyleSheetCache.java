/*
 * Caches compiled XSLT Templates, keyed by factory spec and stylesheet URL, so repeated runs reuse
 * a stylesheet instead of reparsing it. newTransformer looks the pair up through a shared probe
 * entry. For stylesheets backed by a local file, it discards the entry if the file has vanished or
 * its date or size has changed. On a miss it builds a factory with createTransformerFactory,
 * compiles the URL and stores the result. Every call returns a new Transformer from the shared
 * Templates. The factory spec's version prefix picks the XSLT 1 or XSLT 2 factory class, and its
 * remaining ';'-separated names are static methods run on the factory before use.
 */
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
 * Simple cache of javax.xml.transform.Templates's for the Process command.
 */
final class StyleSheetCache {

    /**
     * Serves as both map key and value; identity depends only on factorySpec and url, never on the
     * compiled templates or file data.
     */
    private static final class Entry {

        public String factorySpec;
        public URL url;

        public Templates templates;
	// File behind url, if any, with its date and size when cached.
	public File file;
	public long fileDate;
	public long fileSize;

        public Entry() {
        }

        /**
         * Records the file's date and size at compile time; non-file URLs get -1 and are never
         * checked again.
         */
        public Entry(String factorySpec, URL url, Templates templates) {
            this.factorySpec = factorySpec;
            this.url = url;
            this.templates = templates;
	    
	    file = URLUtil.urlToFile(url);
	    if (file == null) {
		fileDate = -1;
		fileSize = -1;
	    } else {
		fileDate = file.lastModified();
		fileSize = file.length();
	    }
        }

        /**
         * Consistent with equals, which compares the same two fields.
         */
        public int hashCode() {
            return factorySpec.hashCode() ^ url.hashCode();
        }

        public boolean equals(Object obj) {
            if (obj == null || !(obj instanceof Entry)) {
                return false;
            }

            Entry e = (Entry) obj;
            return factorySpec.equals(e.factorySpec) && url.equals(e.url);
        }
    }

    /**
     * Maps each entry to itself, so a lookup with the probe returns the stored entry with its
     * templates.
     */
    private static HashMap<Entry, Entry> entries = new HashMap<Entry, Entry>();
    /**
     * Reused as the lookup key on every call so no key object is allocated; its fields are
     * overwritten each time.
     */
    private static Entry probe = new Entry();
    private static boolean trace = false;

    /**
     * The class names go to TransformerFactory.newInstance; the jar names appear only in the
     * creation-failure message.
     */
    private static final String XSLT2_FACTORY = "net.sf.saxon.TransformerFactoryImpl";
    private static final String XSLT2_JAR = "saxon9.jar";

    private static final String XSLT1_FACTORY = "com.icl.saxon.TransformerFactoryImpl";
    private static final String XSLT1_JAR = "saxon.jar";

    public static final Transformer newTransformer(String factorySpec,
                                                   URL url,
						   URIResolver entityResolver,
                                                   ErrorListener errorListener)
                                                    throws Exception {
        probe.factorySpec = factorySpec;
        probe.url = url;

        Entry e = entries.get(probe);

        if (e != null) {
	    // Worked case: an entry cached at size 1200 whose file now measures 1250 is dropped and
	    // recompiled below.
	    if (e.file != null) {
		if (!e.file.isFile() ||
		    e.file.lastModified() != e.fileDate ||
		    e.file.length() != e.fileSize) {

		    trace("discarding obsolete \'" + e.file + "\'");
		    // Removing by probe works because probe equals the stored entry.
		    entries.remove(probe);
		    e = null;
		}
	    }
	}

        if (e == null) {
            trace("caching \'" + url + "\'");

            TransformerFactory transformerFactory =
                createTransformerFactory(factorySpec, entityResolver,
                                         errorListener);
            // Compile errors propagate to the caller and nothing is cached, so the next call
            // retries.
            Templates templates = transformerFactory.newTemplates(
                new StreamSource(url.toExternalForm()));

            e = new Entry(probe.factorySpec, url, templates);
            entries.put(e, e);
        } else {
            trace("fetched \'" + url + "\'");
        }

        // Templates are shared across calls, but each caller gets a fresh Transformer.
        return e.templates.newTransformer();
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

    // ------------------------------------------------------------------------

    /**
     * Creates a JAXP's TransformerFactory. The returned object can then be used
     * to create a Transformer (or Templates) object.
     *
     * @param factorySpec XSLT version optionally followed by a 
     *         ';'-separated list of qualified names of static methods,
     *         each one invoked with the created TransformerFactory.
     *         For example: "1.0" or "2.0;package.ClassName.methodName".
     * @param resolver  URIResolver to be registered as a URI resolver.
     * @param listener  ErrorListener to be registered as an error handler.
     *
     * @exception RuntimeException if the TransformerFactory cannot be created
     * @exception NoSuchMethodException if some method in factorySpec is 
     *       not found
     */
    public static TransformerFactory createTransformerFactory(String factorySpec,
                                                              URIResolver resolver,
                                                              ErrorListener listener)
                                                                throws Exception {
        // Only a "1." prefix selects XSLT 1; "2.0", "3.0" or anything else selects the XSLT 2
        // factory.
        boolean xslt1 = factorySpec.startsWith("1.");

        TransformerFactory tf = null;

        try {
            tf = newTransformerFactory(xslt1);
        } catch (Throwable t) {
            // Any failure becomes a RuntimeException naming the factory class and jar to look for.
            throw new RuntimeException(
                Msg.msg("cannotCreateTransformerFactory",
                        xslt1 ? XSLT1_FACTORY : XSLT2_FACTORY,
                        xslt1 ? XSLT1_JAR : XSLT2_JAR));
        }
        
        // Given "2.0;pkg.Cls.init", the piece "2.0" is skipped because a digit cannot start a Java
        // identifier, and pkg.Cls.init is invoked; empty pieces are skipped too.
        if (factorySpec.indexOf(';') >= 0) {
            String[] methods = StringUtil.split(factorySpec, ';');
            
            for (String m : methods) {
                m = m.trim();
                if (m.length() == 0 ||
                    !Character.isJavaIdentifierStart(m.charAt(0))) {

                    continue;
                }

                // Invoked on a null target with the factory as sole argument; reflection wraps
                // anything the method throws in an InvocationTargetException.
                getMethod(m).invoke(null, new Object[] {tf});
            }
        }

        // Set after the custom methods ran, so these listener and resolver replace any they
        // installed.
        tf.setErrorListener(listener);
        tf.setURIResolver(resolver);
        
        return tf;
    }

    private static TransformerFactory newTransformerFactory(boolean xslt1) throws Exception {
        TransformerFactory tf = null;
        
        // XSLT 1 falls back to the default JAXP factory when the named class cannot be created;
        // XSLT 2 has no fallback and its failure propagates.
        if (xslt1) {
            try {
                tf = TransformerFactory.newInstance(XSLT1_FACTORY, null);
            } catch (Throwable t) {
                // Fall back to the default factory.
            }

            if (tf == null) {
                tf = TransformerFactory.newInstance();
            }
        } else {
            tf = TransformerFactory.newInstance(XSLT2_FACTORY, null);
        }       

        return tf;
    }

    private static Method getMethod(String qualifiedMethodName) 
                                 throws NoSuchMethodException {
        Method m = null;
        String errorDetail = null;

	// Splits at the last dot: "pkg.Cls.init" gives class "pkg.Cls" and method "init". With no dot,
	// m stays null and the error carries no detail.
	int p = qualifiedMethodName.lastIndexOf('.');
        if (p >= 0) {
            String className = qualifiedMethodName.substring(0, p);
            String methodName = qualifiedMethodName.substring(p + 1);
            
            Class clazz = null;
	    try {
                clazz = Class.forName(className);
	    } catch (Throwable t) {
                errorDetail = ThrowableUtil.reason(t);
	    }
            
	    if (clazz != null) {
		try {
                    // Class.getMethod finds only public methods taking exactly one
                    // TransformerFactory parameter.
                    m = clazz.getMethod(methodName, new Class[] {TransformerFactory.class});
		} catch (Throwable t) {
                    errorDetail = ThrowableUtil.reason(t);
		}
	    }
        }
        
	if (m != null) {
	    // Must be static, since createTransformerFactory invokes it with no target object.
	    if ((m.getModifiers() & Modifier.STATIC) == 0) {
		m = null;
                errorDetail = "not a static method";
	    }
        }

        // Each failure path ends here, with the name and the latest reason, if any.
        if (m == null) {
            String s = "invalid method '" + qualifiedMethodName + "'";
            if (errorDetail != null) {
                s += ": " + errorDetail;
            }

            throw new NoSuchMethodException(s);
        }
        
        return m;
    }
}
