package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.util.StringList;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A registry of named parameter groups. A group is a list of alternating
 * parameter names and values.
 */
public final class ParameterGroups
{
    private ParameterGroups() {
    }

    // ========================================================================
    // Static storage
    // ========================================================================

    public static void register(String name, String[] value) {
        map.put(name, value);
    }

    public static String[] unregister(String name) {
        return map.remove(name);
    }

    public static void unregisterAll() {
        map.clear();
    }

    public static String[] get(String name) {
        return map.get(name);
    }

    /**
     * Only complete name/value pairs of group are appended. An odd trailing name is dropped, and a
     * group left empty is not stored.
     */
    public static void add(String name, String... group) {
        String[] a = map.get(name);
        if (a == null) {
            a = StringList.EMPTY_LIST;
        }

        int n = 2 * (group.length / 2);

        for (int i = 0; i < n; i+= 2) {
            a = StringList.append(a, group[i]);
            a = StringList.append(a, group[i+1]);
        }

        if (a.length > 0) {
            map.put(name, a);
        }
    }

    // ========================================================================
    // expand()
    // ========================================================================

    public static String[] expand(String[] parameters) {
        return expand(parameters, null/*propertyPrefix*/);
    }

    // Replaces entries having a null value (groups) by the parameters of the
    // registered group of the same name and, if propertyPrefix is not null,
    // by those of the group registered as propertyPrefix + name.
    // The original array is not modified. The order of parameters is not
    // preserved.
    public static String[] expand(String[] parameters, String propertyPrefix)
    {
        boolean doExpand = false;

        if (parameters != null) {
            for (int i = 0; i < parameters.length; i+= 2) {
                // This assumes an even-length array, because parameters[i+1] is read for each
                // name.
                if (parameters[i+1] == null) {
                    doExpand = true;
                    break;
                }
            }
        }

        if (!doExpand) {
            // A copy is returned even when nothing needs expanding, so callers may modify the
            // result.
            return parameters == null ? null : parameters.clone();
        }

        HashMap<String,String> names = new HashMap<String,String>();
        HashMap<String,String> result = new HashMap<String,String>();
        expand(parameters, propertyPrefix, names, result);

        int n = result.size();
        String[] array = new String[2 * n];

        int i = 0;
        for (Map.Entry<String,String> entry : result.entrySet()) {
            array[i] = entry.getKey();
            array[i+1] = entry.getValue();
            i+= 2;
        }

        return array;
    }

    /**
     * names records the groups already visited. Later entries override earlier ones in result, and
     * plain values override expanded group values that came before them.
     */
    protected static void expand(String[] array, String propertyPrefix,
        HashMap<String,String> names, HashMap<String,String> result)
    {
        for (int i = 0; i < array.length; i+= 2) {
            String name = array[i];
            String value = array[i+1];

            if (value == null) {
                // Each group is expanded only once, which also guards
                // against circular references.
                if (names.containsKey(name)) {
                    continue;
                }

                names.put(name, name);

                String[] group = get(name);
                if (group != null) {
                    expand(group, propertyPrefix, names, result);
                }

                if (propertyPrefix != null) {
                    // The prefixed group is applied after the plain group, so its values override
                    // it. Its nested null entries are not expanded.
                    group = get(propertyPrefix + name);
                    if (group != null) {
                        String key, value2;
                        for (int j = 0; j < group.length; j+= 2) {
                            key = group[j];
                            value2 = group[j+1];
                            if (value2 != null) {
                                result.put(key, value2);
                            }
                        }
                    }
                }
            } else {
                result.put(name, value);
            }
        }
    }
    
    /**
     * This static map is shared and unsynchronized.
     */
    private static HashMap<String,String[]> map = 
        new HashMap<String,String[]>();
}
