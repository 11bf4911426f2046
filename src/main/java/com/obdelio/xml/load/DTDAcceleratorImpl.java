package com.obdelio.xml.load;

import com.obdelio.util.Console;
import com.obdelio.util.URLUtil;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.InputSource;

/**
 * A DTDAccelerator which keeps, for the most recently used DTDs, the
 * declarations of their external subset (parameter entities expanded) and
 * the SubDocumentType built from them. A DTD which has changed since it was
 * first parsed is parsed again.
 */
public final class DTDAcceleratorImpl
    implements DTDAccelerator
{
    private static final class Entry
    {
        final DTDSpec dtdSpec;
        final long lastModified;

        Entry(DTDSpec dtdSpec, long lastModified)
        {
            this.dtdSpec = dtdSpec;
            this.lastModified = lastModified;
        }
    }

    private final LinkedHashMap<String, Entry> entries;

    /**
     * @param capacity the number of DTDs kept
     */
    public DTDAcceleratorImpl(final int capacity)
    {
        // Access order (third argument true) makes every get move the entry to the most recently
        // used end, so once there are more than capacity entries the least recently used one is
        // evicted. For example, with capacity 2: put A, put B, get A, put C evicts B. With a
        // capacity of 0 or less, nothing is kept.
        entries = new LinkedHashMap<String, Entry>(16, 0.75f, true) {
            protected boolean removeEldestEntry(Map.Entry<String, Entry> e) {
                return size() > capacity;
            }
        };
    }

    public synchronized InputSource get(URL dtdURL, DTDSpec[] dtdSpec,
                                        Console console)
        throws IOException
    {
        String key = dtdURL.toExternalForm();
        long lastModified = URLUtil.lastModified(dtdURL);

        Entry entry = entries.get(key);
        // A null externalSubset means the earlier load has not recorded the declarations, because
        // it is still running or it failed. That entry counts as a miss and is replaced below. Any
        // change in lastModified also forces a reparse.
        if (entry != null && entry.lastModified == lastModified &&
            entry.dtdSpec.externalSubset != null) {
            DTDSpec doc = dtdSpec[0];
            // Only the declarations and the SubDocumentType are shared. The name, IDs and base URL
            // stay those of the document being loaded. The internal subset is not copied, since
            // get is only called for documents having none.
            DTDSpec spec = new DTDSpec(doc.name, doc.publicId, doc.systemId,
                                       doc.baseURL);
            spec.externalSubset = entry.dtdSpec.externalSubset;
            spec.subDocumentType = entry.dtdSpec.subDocumentType;
            dtdSpec[0] = spec;

            if (console != null) {
                console.showMessage(Msg.msg("usingCachedDTD", key),
                                    Console.MessageType.VERBOSE);
            }

            // The system ID is the DTD URL, so messages and relative references point to it rather
            // than to the in-memory text.
            InputSource source =
                new InputSource(new StringReader(spec.externalSubset));
            source.setSystemId(key);
            return source;
        }

        // The DTDSpec of the document being loaded is filled in while its
        // DTD is parsed and then loaded, so it is what will be reused.
        entries.put(key, new Entry(dtdSpec[0], lastModified));
        // Returning null lets the parser read dtdURL itself.
        return null;
    }

    public synchronized void clear(URL[] dtdURLs)
    {
        if (dtdURLs == null) {
            entries.clear();
        } else {
            for (URL url : dtdURLs) {
                // Keys are the external form, so a URL must match textually to be removed.
                entries.remove(url.toExternalForm());
            }
        }
    }
}
