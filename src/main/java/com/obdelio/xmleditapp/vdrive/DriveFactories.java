/*
 * Process-wide registry that maps protocol names to DriveFactory instances. The static initializer
 * loads two built-in factories by class name and registers each one; a factory that fails to load
 * or register is printed and skipped. register stores a factory under every protocol it reports,
 * and all reads and writes synchronize on the same table.
 */
package com.obdelio.xmleditapp.vdrive;

import com.obdelio.util.LinearHashtable;

import java.util.Arrays;
import java.util.Comparator;

public final class DriveFactories {
    /**
     * Orders factories by name without regard to case, so "Jar" and "file" sort as "file", "Jar".
     */
    private static final class DriveFactoryCompare
            implements Comparator<DriveFactory> {

        public int compare(DriveFactory factory1, DriveFactory factory2) {
            String name1 = factory1.getName().toLowerCase();
            String name2 = factory2.getName().toLowerCase();
            return name1.compareTo(name2);
        }
    }

    private static final DriveFactoryCompare FACTORY_COMPARE =
            new DriveFactoryCompare();

    private static LinearHashtable<String,DriveFactory> factories =
            new LinearHashtable<String,DriveFactory>();

    static {
        // Loading by name means a missing or failing class skips only that factory.
        String[] imp = {
            "com.obdelio.xmleditapp.vdrive.file.FileDriveFactory",
            "com.obdelio.xmleditapp.vdrive.jar.JarDriveFactory",
        };

        for (int i = 0; i < imp.length; ++i) {
            try {
                Class cls = Class.forName(imp[i]);
                DriveFactory drive = (DriveFactory) cls.newInstance();
                register(drive);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Each protocol the factory reports becomes a key pointing to the same instance.
     */
    public static void register(DriveFactory factory) {
        synchronized (factories) {
            String[] protocols = factory.getProtocols();
            for (String p : protocols) {
                factories.put(p, factory);
            }
        }
    }

    public static DriveFactory get(String protocol) {
        synchronized (factories) {
            return factories.get(protocol);
        }
    }

    public static boolean isRegisteredProtocol(String protocol) {
        synchronized (factories) {
            return factories.containsKey(protocol);
        }
    }

    /**
     * Returns a sorted copy of the protocol keys, so callers can change it without touching the
     * registry.
     */
    public static String[] getRegisteredProtocols() {
        synchronized (factories) {
            String[] protocols = new String[factories.size()];
            factories.copyKeysInto(protocols);
            if (protocols.length > 1) {
                Arrays.sort(protocols);
            }
            return protocols;
        }
    }

    /**
     * Sorting by name places repeats of the same instance next to each other because they share a
     * name. For example, one factory under two protocols plus another factory gives three entries,
     * which are cut to two.
     */
    public static DriveFactory[] getAll() {
        synchronized (factories) {
            DriveFactory[] all = new DriveFactory[factories.size()];
            factories.copyElementsInto(all);

            if (all.length > 1) {
                Arrays.sort(all, FACTORY_COMPARE);

                // A factory registered for several protocols appears several
                // times; keep only one occurrence of each.
                DriveFactory[] all2 = new DriveFactory[all.length];
                int count = 0;
                all2[count++] = all[0];
                for (int i = 1; i < all.length; ++i) {
                    if (all[i] != all[i - 1]) {
                        all2[count++] = all[i]; 
                    }
                }

                // A new array is made only when duplicates were actually dropped.
                if (count != all2.length) {
                    all = new DriveFactory[count];
                    System.arraycopy(all2, 0, all, 0, count);
                }
            }

            return all;
        }
    }
}
