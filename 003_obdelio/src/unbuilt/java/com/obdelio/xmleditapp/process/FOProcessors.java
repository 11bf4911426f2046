package com.obdelio.xmleditapp.process;

import com.obdelio.xmledit.util.LinearHashtable;

import java.util.Arrays;
import java.util.Comparator;

/**
 * FO (Formatting Objects) processors {@link FOProcessor}.
 */
public final class FOProcessors {

    /**
     * Sorts by the exact name, which is case-sensitive, while lookup by name is case-insensitive.
     */
    private static class FOProcessorCompare implements Comparator {
        public int compare(Object o1, Object o2) {
            return ((FOProcessor) o1).getName().compareTo(
                            ((FOProcessor) o2).getName());
        }
    }

    private static FOProcessorCompare processorCompare =
        new FOProcessorCompare();

    // ---

    private static LinearHashtable map = new LinearHashtable();

    /**
     * Registers a FO processor.
     */
    public static void register(FOProcessor processor) {
        // The key is the lower-cased name, so names that differ only in case share one entry.
        map.put(processor.getName().toLowerCase(), processor);
    }

    /**
     * Returns a FO processor with specified name.
     * The name is case-insensitive.
     *
     * @return <tt>null</tt> if no such FO processor is registered.
     */
    public static FOProcessor get(String name) {
        // name must not be null.
        return (FOProcessor)map.get(name.toLowerCase());
    }

    /**
     * Returns a copy of the array of all FO processors.
     * The returned array is sorted by name.
     */
    public static FOProcessor[] getAll() {
        FOProcessor[] fopList = new FOProcessor[map.size()];
        map.copyElementsInto(fopList);
        if (fopList.length > 1) {
            // An array of zero or one entry is returned without sorting.
            Arrays.sort(fopList, processorCompare);
        }

        return fopList;
    }
}
