/*
 * Keeps one process-wide registry of FOProcessor instances, keyed by the lower-cased processor
 * name so lookups ignore case. All reads and writes lock the shared map. Each register call, and
 * each unregister call that removes an entry, rewrites the XSL_FO_PROCESSORS system property from
 * the map's contents. getAll and getAllNames build new arrays under the lock and sort them by name
 * before returning.
 */
package com.obdelio.foprocessor;

import com.obdelio.util.LinearHashtable;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

/**
 * This helps applications dealing with a set (normally singleton) of
 * <code>FOProcessor</code>s.
 */
public final class FOProcessors {
    private FOProcessors() {
    }
    
    private static class FOProcessorCompare implements Comparator<FOProcessor> {
        public int compare(FOProcessor o1, FOProcessor o2) {
            return o1.getName().compareTo(o2.getName());
        }
    }
    
    private static FOProcessorCompare processorCompare =
    new FOProcessorCompare();
    
    private static LinearHashtable<String, FOProcessor> map =
    new LinearHashtable<String, FOProcessor>();
    
    public static void register(FOProcessor proc) {
        synchronized (map) {
            // Only the key is lower-cased; the processor keeps its own name, and that name is what
            // goes into the system property.
            map.put(proc.getName().toLowerCase(), proc);
            updateSystemProperty();
        }
    }
    
    /**
     * Callers must already hold the map lock. Names appear in the map's iteration order, not
     * sorted, and exactly as getName returns them: processors named "FOP" and "XEP" give "FOP;XEP"
     * or "XEP;FOP".
     */
    private static void updateSystemProperty() {
        StringBuilder buf = new StringBuilder();
        
        int i = 0;
        for (Iterator<FOProcessor> elems = map.elements(); elems.hasNext(); ++i) {
            if (i > 0)
                buf.append(';');
            buf.append(elems.next().getName());
        }
        
        System.setProperty("XSL_FO_PROCESSORS", buf.toString());
    }
    
    public static FOProcessor unregister(String name) {
        FOProcessor proc = null;
        synchronized (map) {
            // The property is rewritten only when an entry was actually removed, so unregistering
            // an unknown name leaves it unchanged.
            proc = map.remove(name.toLowerCase());
            if (proc != null)
                updateSystemProperty();
        }
        return proc;
    }
    
    public static FOProcessor get(String name) {
        FOProcessor proc = null;
        synchronized (map) {
            proc = map.get(name.toLowerCase());
        }
        return proc;
    }
    
    public static FOProcessor[] getAll() {
        FOProcessor[] procs = null;
        synchronized (map) {
            procs = new FOProcessor[map.size()];
            map.copyElementsInto(procs);
            // The comparator uses case-sensitive String.compareTo, so names beginning with an
            // upper-case letter sort before lower-case ones.
            if (procs.length > 1)
                Arrays.sort(procs, processorCompare);
        }
        return procs;
    }

    public static String[] getAllNames() {
        String[] names = null;
        synchronized (map) {
            // The array is sized and filled under the same lock, so the iterator yields exactly
            // map.size() elements.
            names = new String[map.size()];
            int i = 0;
            for (Iterator<FOProcessor> procs = map.elements();
                 procs.hasNext();
                 ++i) {
                names[i] = procs.next().getName();
            }
            if (names.length > 1)
                Arrays.sort(names);
        }
        return names;
    }
}
