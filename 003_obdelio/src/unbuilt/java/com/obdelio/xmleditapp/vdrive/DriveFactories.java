package com.obdelio.xmleditapp.vdrive;

import com.obdelio.util.LinearHashtable;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Registry of DriveFactory objects, keyed by protocol. When this class
 * is loaded, the "file" DriveFactory is registered.
 */
public final class DriveFactories {
    private static final class DriveFactoryCompare implements Comparator<DriveFactory> {
        public int compare(DriveFactory f1, DriveFactory f2) {
            // Sorted by case-insensitive name, so getAll keeps a stable display order.
            return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
        }
    }

    private static final DriveFactoryCompare FACTORY_COMPARE = new DriveFactoryCompare();

    private static LinearHashtable<String, DriveFactory> factories;

    static {
        factories = new LinearHashtable<String, DriveFactory>();
        // No need to synchronize static initializer

        String[] names = new String[] {
            "com.obdelio.xmleditapp.vdrive.file.FileDriveFactory",
        };

        // A factory that cannot be loaded or instantiated is only printed. The class still
        // initializes, and get("file") may then return null.
        for(int i = 0; i < names.length; ++i) {
            try {
                DriveFactory factory = (DriveFactory)
                    Class.forName(names[i]).newInstance();
                DriveFactories.register(factory);
            } catch(Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Registers the specified factory.
     */
    public static void register(DriveFactory factory) {
        // One factory may serve several protocols. A later registration for the same protocol
        // replaces the earlier one.
        synchronized(factories) {
            String[] protocols = factory.getProtocols();
            for(String protocol : protocols) {
                factories.put(protocol, factory);
            }
        }
    }

    /**
     * Returns the factory for the specified protocol.
     *
     * @return null if the requested protocol is not registered.
     */
    public static DriveFactory get(String protocol) {
        synchronized(factories) {
            return factories.get(protocol);
        }
    }

    /**
     * Returns true if the specified protocol is registered.
     */
    public static boolean isRegisteredProtocol(String protocol) {
        synchronized(factories) {
            return factories.containsKey(protocol);
        }
    }

    /**
     * Returns the protocols for which a DriveFactory has been registered.
     */
    public static String[] getRegisteredProtocols() {
        synchronized(factories) {
            String[] protocols = new String[factories.size()];
            factories.copyKeysInto(protocols);

            if(protocols.length > 1) {
                Arrays.sort(protocols);
            }

            return protocols;
        }
    }

    /**
     * Returns all registered factories.
     */
    public static DriveFactory[] getAll() {
        // The table holds one entry per protocol, so a multi-protocol factory appears several
        // times and must be deduplicated.
        synchronized(factories) {
            DriveFactory[] all = new DriveFactory[factories.size()];
            factories.copyElementsInto(all);

            if(all.length > 1) {
                Arrays.sort(all, FACTORY_COMPARE);

                // Eliminate duplicates.

                DriveFactory[] uniques = new DriveFactory[all.length];
                int j = 0;
                uniques[j++] = all[0];

                // Duplicates are removed by identity, which assumes that the same instance ends up
                // adjacent after sorting by name. Two distinct factories with the same name are
                // both kept.
                for(int i = 1; i < all.length; ++i) {
                    if(all[i] != all[i - 1])
                        uniques[j++] = all[i];
                }

                if(j != uniques.length) {
                    all = new DriveFactory[j];
                    System.arraycopy(uniques, 0, all, 0, j);
                }
            }

            return all;
        }
    }
}
