/*
 * Keeps one process-wide registry of FOProcessor instances, keyed by lowercased name so that
 * lookups ignore case. Every read and write locks the map, so registration and snapshots do not
 * interleave. Each register call also republishes all names as the XSL_FO_PROCESSORS system
 * property. getAll and getAllNames return freshly built arrays sorted by name.
 */
package com.obdelio.foprocessor;

import com.obdelio.util.LinearHashtable;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

public final class FOProcessors {
    /**
     * Orders by getName with String.compareTo, so sorting is case-sensitive: "Zeta" sorts before
     * "alpha".
     */
    private static class FOProcessorCompare implements Comparator<FOProcessor> {
        public int compare(FOProcessor fo1, FOProcessor fo2) {
            return fo1.getName().compareTo(fo2.getName());
        }
    };

    private static FOProcessorCompare processorCompare =
        new FOProcessorCompare();

    // key: lowercased foprocessor name.
    // value: FOProcessor.
    private static LinearHashtable<String, FOProcessor> map =
        new LinearHashtable<String, FOProcessor>();

    public static void register(FOProcessor foprocessor) {
        synchronized (map) {
            // Registering a name that differs from an existing one only in case replaces the
            // earlier processor.
            map.put(foprocessor.getName().toLowerCase(), foprocessor);
            // Runs inside the lock, so the published property always matches the map right after
            // this put.
            updateSystemProperty(); // see below
        }
    }

    // Publishes the ';'-separated names of the registered processors
    // as system property XSL_FO_PROCESSORS.
    private static void updateSystemProperty() {
        StringBuilder buf = new StringBuilder();
        int n = 0;
        for (Iterator iter = map.elements(); iter.hasNext(); ++n) {
            FOProcessor foprocessor = (FOProcessor) iter.next();
            if (n > 0) {
                buf.append(';');
            }
            buf.append(foprocessor.getName());
        }

        // Names appear in the map's iteration order, not sorted. For example, two processors give
        // "A;B", and an empty map gives "".
        System.setProperty("XSL_FO_PROCESSORS", buf.toString());
    }

    // May return null.
    public static FOProcessor get(String name) {
        synchronized (map) {
            // Lowercasing the argument matches the key form used by register.
            FOProcessor foprocessor = map.get(name.toLowerCase());
            return foprocessor;
        }
    }

    // Sorted by foprocessor name. May return [].
    public static FOProcessor[] getAll() {
        synchronized (map) {
            // The array is sized and filled under the same lock, so every slot is set.
            FOProcessor[] a = new FOProcessor[map.size()];
            map.copyElementsInto(a);
            if (a.length > 1) {
                Arrays.sort(a, processorCompare);
            }
            return a;
        }
    }

    // Sorted by foprocessor name. May return []. Lighter than getAll().
    public static String[] getAllNames() {
        synchronized (map) {
            String[] a = new String[map.size()];
            int i = 0;
            for (Iterator iter = map.elements(); iter.hasNext(); ++i) {
                FOProcessor fo = (FOProcessor) iter.next();
                a[i] = fo.getName();
            }
            if (a.length > 1) {
                // Natural String order, which is the same order processorCompare gives getAll.
                Arrays.sort(a);
            }
            return a;
        }
    }
}
