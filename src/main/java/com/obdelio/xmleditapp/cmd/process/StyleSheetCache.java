/*
 * Caches compiled XSLT Templates, keyed by factory spec and stylesheet URL, so that repeated runs
 * only create a new Transformer from the cached templates. An entry backed by a local file is
 * dropped and recompiled when that file disappears or has been modified at or after caching time.
 * createTransformerFactory chooses the XSLT 1 or XSLT 2 factory class from the spec's prefix, then
 * calls any static setup methods listed after semicolons. The map, the lookup probe and the trace
 * flag are static and unsynchronized, shared by all callers.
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
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

final class StyleSheetCache
{
    /**
     * Each Entry serves as both map key and value; equality and hashing use only factorySpec and
     * url, so a probe with the same two values finds a stored entry.
     */
    private static final class Entry
    {
        public String factorySpec;

        public URL url;
        /**
         * file is the local file behind url; when it is null the staleness check is skipped and
         * the entry never expires. date is the time the entry was cached.
         */
        public Templates templates; // cached
        public File file;
        public long date;

        public Entry()
        {
        }

        public Entry(String factorySpec, URL url, Templates templates)
        {
            this.factorySpec = factorySpec;
            this.url = url;
            this.templates = templates;

            file = URLUtil.urlToFile(url);
            date = System.currentTimeMillis();
        }

        /**
         * Both factorySpec and url must be non-null, or hashCode and equals throw
         * NullPointerException.
         */
        public int hashCode()
        {
            return factorySpec.hashCode() ^ url.hashCode();
        }

        public boolean equals(Object obj)
        {
            if (obj != null && obj instanceof Entry) {
                Entry other = (Entry) obj;   
                return factorySpec.equals(other.factorySpec) &&
                    url.equals(other.url);
            } else {
                return false;
            }
        }
    }

    private static HashMap<Entry, Entry> entries =
        new HashMap<Entry, Entry>();

    // Only used as a key
    private static Entry probe = new Entry();

    /**
     * When true, cache events are printed to standard error.
     */
    private static boolean trace = false;

    /**
     * @param factorySpec Has format <tt>classNameSpec[;method]*</tt> where
     * each <tt>method</tt> is a value that is used to call a corresponding
     * static method that has one single parameter of type
     * <tt>javax.xml.transform.TransformerFactory</tt>. There may be several
     * such methods separated by a semicolon ';'. The first character, 
     * immediately after a semicolon ';', must be a letter (same as for a 
     * Java identifier). Such a static <i>method</i> is called after a 
     * <tt>TransformerFactory</tt> instance is created using the specified
     * classNameSpec.
     */
    public static final Transformer newTransformer(
        String factorySpec, URL styleSheetURL, 
        URIResolver uriResolver, ErrorListener errorListener)
        throws Exception
    {
        // For use as an HashMap key
        probe.factorySpec = factorySpec;
        // The shared probe is reused for both the lookup and the removal, so no key object is
        // allocated on a cache hit.
        probe.url = styleSheetURL;

        Entry entry = entries.get(probe);

        // Modification time equal to or later than the caching time counts as stale; a file
        // changed in the same millisecond it was cached is therefore also recompiled.
        if (entry != null && entry.file != null &&
            (!entry.file.isFile() || entry.file.lastModified() >= entry.date)) {
            trace("discarding obsolete '" + entry.file + "'");
            entries.remove(probe);
            entry = null;
        }

        if (entry == null) {
            trace("caching '" + styleSheetURL + "'");

            TransformerFactory factory =
                createTransformerFactory(factorySpec, uriResolver, errorListener);
            
            String systemId = styleSheetURL.toExternalForm();
            Source styleSheetSource = new StreamSource(systemId);

            // Compilation errors propagate, and nothing is cached for that key.
            Templates templates = factory.newTemplates(styleSheetSource);

            // A new Entry is stored instead of the probe, because the probe is overwritten on the
            // next call.
            entry = new Entry(probe.factorySpec, styleSheetURL, templates);
            entries.put(entry, entry);
        } else {
            trace("fetched '" + styleSheetURL + "'");
        }

        // Every call gets a fresh Transformer from the shared compiled Templates.
        return entry.templates.newTransformer();
    }

    public static final void clear()
    {
        entries.clear();
        trace("cleared cache");
    }

    private static final void trace(String trace)
    {
        if (StyleSheetCache.trace) {
            System.err.println("StyleSheetCache>>> " + trace);
        }
    }

    // ------------------------------------------------------------------

    private static final String XSLT2_FACTORY =
        "net.sf.saxon.TransformerFactoryImpl";

    private static final String XSLT2_JAR = "saxon9.jar";
    
    private static final String XSLT1_FACTORY =
        "com.icl.saxon.TransformerFactoryImpl";

    private static final String XSLT1_JAR = "saxon.jar";

    public static TransformerFactory createTransformerFactory(
        String factorySpec, URIResolver uriResolver, ErrorListener errorListener)
        throws Exception
    {
        TransformerFactory tf;

        // default factory is Saxon 9.x
        boolean versionSpecified = factorySpec.startsWith("1.");

        try {
            tf = (TransformerFactory) Class.forName(versionSpecified ?
                XSLT1_FACTORY : XSLT2_FACTORY).newInstance();
        } catch (Throwable e) {
            // A failure to load or instantiate the class becomes a RuntimeException that names the
            // class and jar; the original cause is not kept.
            throw new RuntimeException(
                Msg.msg("cannotCreateTransformerFactory",
                    versionSpecified ? XSLT1_FACTORY : XSLT2_FACTORY,
                    versionSpecified ? XSLT1_JAR : XSLT2_JAR));
        }

        // A spec without ';' runs no hooks. For "2.0;a.B.init", the token "2.0" is skipped because
        // it starts with a digit, and a.B.init is called with the factory. A first token that
        // starts with a letter would itself be treated as a method.
        if (factorySpec.indexOf(';') >= 0) {
            String[] tokens = StringUtil.split(factorySpec, ';');
            for (int i = 0; i < tokens.length; i++) {
                String token = tokens[i].trim();

                if (token.length() != 0) {
                    if (Character.isJavaIdentifierStart(token.charAt(0))) {
                        Method method = getMethod(token);
                        // Any exception thrown by the hook reaches the caller wrapped in an
                        // InvocationTargetException.
                        method.invoke(null, new Object[] {tf});
                    }
                }
            }
        }

        // The listener and resolver are set after the hooks run, so they replace whatever the
        // hooks set.
        tf.setErrorListener(errorListener);
        tf.setURIResolver(uriResolver);

        return tf;
    }

    private static Method getMethod(String methodSpec)
        throws NoSuchMethodException
    {
        Method m = null;
        String reason = null;

        // The spec is split at its last dot: com.x.Hooks.setup gives class com.x.Hooks and method
        // setup. A spec with no dot leaves m null and fails without a reason.
        int i = methodSpec.lastIndexOf('.');
        if (i >= 0) {
            String className = methodSpec.substring(0, i);
            String methodName = methodSpec.substring(i+1);
            Class<?> clazz = null;

            try {
                clazz = Class.forName(className);
            } catch (Throwable e) {
                reason = ThrowableUtil.reason(e);
            }

            if (clazz != null) {
                try {
                    // Class.getMethod finds only public methods, inherited ones included, that
                    // take exactly one TransformerFactory parameter.
                    m = clazz.getMethod(methodName,
                        new Class<?>[] {TransformerFactory.class});
                } catch (Throwable e) {
                    reason = ThrowableUtil.reason(e);
                }
            }
        }

        // Instance methods are rejected, because they are invoked with a null target.
        if (m != null && (m.getModifiers() & Modifier.STATIC) == 0) {
            reason = "not a static method";
            m = null;
        }

        // The message includes the reason from whichever step failed: class loading, method lookup
        // or the static check.
        if (m == null) {
            String message = "invalid method '" + methodSpec + "'";
            if (reason != null) {
                message += ": " + reason;
            }

            throw new NoSuchMethodException(message);
        }

        return m;
    }
}
