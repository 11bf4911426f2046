/*
 * Keeps a static registry from protocol names to DriveFactory instances. The static initializer
 * fills it by loading listed classes reflectively. Each factory is stored once per protocol it
 * reports. Every lookup and listing synchronizes on the table. getAll collapses repeated
 * references to one factory into a single, name-sorted entry.
 */
package com.obdelio.xmleditapp.vdrive;

import com.obdelio.util.LinearHashtable;

import java.util.Arrays;
import java.util.Comparator;

public final class DriveFactories
{
    private static final class DriveFactoryCompare 
        implements Comparator<DriveFactory> 
    {
        public int compare(DriveFactory a, DriveFactory b) 
        {
            String as = a.getName();
            String bs = b.getName();
    
            return as.compareTo(bs);
        }
    }
    private static final DriveFactoryCompare factoryCompare = 
        new DriveFactoryCompare();

    private static LinearHashtable<String, DriveFactory> factories =
        new LinearHashtable<String, DriveFactory>();

    static {
        String[] classNames = new String[] {
            "com.obdelio.xmleditapp.vdrive.file.FileDriveFactory",
        };

	    // A class that fails to load or instantiate is printed and skipped, so the remaining
	    // classes still register.
	    for (int i = 0; i < classNames.length; ++i) {
	        try {
                Class<?> clazz = Class.forName(classNames[i]);		
                // Class.newInstance needs an accessible no-argument constructor.
                DriveFactory factory = (DriveFactory) clazz.newInstance();
                register(factory);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void register(DriveFactory factory)
    {
        synchronized (factories) {
            // A factory reporting several protocols occupies several table slots.
            String[] protocols = factory.getProtocols();
            for (int i = 0; i < protocols.length; ++i) {
                factories.put(protocols[i], factory);
            }
        }
    }

    public static DriveFactory get(String protocol)
    {
        synchronized (factories) {
            return factories.get(protocol);
        }
    }

    public static boolean isRegisteredProtocol(String protocol)
    {
        synchronized (factories) {
            return factories.containsKey(protocol);
        }
    }

    public static String[] getRegisteredProtocols()
    {
        synchronized (factories) {
            String[] array = new String[factories.size()];
            factories.copyKeysInto(array);

            if (array.length > 1) {
                Arrays.sort(array);
            }

            return array;
        }
    }

    /*
     * Returns the registered factories sorted by name. A factory registered
     * for several protocols is returned only once.
     */
    public static DriveFactory[] getAll()
    {
        synchronized (factories) {
            DriveFactory[] fs = new DriveFactory[factories.size()];
            // Values are copied per slot, so a factory with two protocols appears twice here.
            factories.copyElementsInto(fs);

            if (fs.length > 1) {
                // Copies of one instance share its name, so sorting brings them together in one
                // run of equal names. The loop then drops any entry identical to the one before
                // it. For example, A registered for two protocols plus B gives [A,A,B], then [A,B]
                // with pos 2.
                Arrays.sort(fs, factoryCompare);

                DriveFactory[] tem = new DriveFactory[fs.length];
                int pos = 0;
                tem[pos++] = fs[0];

                for (int i = 1; i < fs.length; ++i) {
                    if (fs[i] != fs[i - 1]) {
                        tem[pos++] = fs[i];
                    }
                }

                // A trimmed copy is made only when duplicates were dropped.
                if (pos != tem.length) {
                    fs = new DriveFactory[pos];
                    System.arraycopy(tem, 0, fs, 0, pos);
                }
            }

            return fs;
        }
    }
}
