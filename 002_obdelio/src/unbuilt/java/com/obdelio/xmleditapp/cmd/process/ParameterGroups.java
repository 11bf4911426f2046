/*
 * A process-wide registry maps group names to flat name/value arrays and expands parameter lists
 * that reference those groups. In a parameter list, a pair with a null value names a group rather
 * than setting a parameter. Expansion replaces each such group with the group's own parameters,
 * recursively, and then applies any overrides registered under the transformer name prefixed to
 * the group name. Later pairs overwrite earlier ones with the same name, so the last value for a
 * name wins.
 */
package com.obdelio.xmleditapp.cmd.process;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class ParameterGroups {
    private ParameterGroups() {
    }

    /**
     * Registers a new parameter group.
     * @param name group's name.
     * @param parameters array[2*n] of {name, value, name, value, ..., name, value}
     */
    public static void register(String name, String[] parameters) {
        // Registering an existing name replaces the earlier array. The array is stored by
        // reference, so changing it afterwards changes what later expansions see.
        map.put(name, parameters);
    }

    /**
     * Returns null for a name that was never registered or has been unregistered.
     */
    public static String[] get(String name) {
        return (String[])map.get(name);
    }

    /**
     * Returns the removed array, or null if the name was not registered.
     */
    public static String[] unregister(String name) {
        return (String[])map.remove(name);
    }

    public static void unregisterAll() {
        map.clear();
    }

    /**
     * Without a transformer name, only base groups are expanded and no transformer-specific
     * overrides are applied.
     */
    public static String[] expand(String[] parameters) {
        return expand(parameters, null);
    }

    public static String[] expand(
        String[] parameters, String transformerName) {

        // Return a plain copy of parameters unless parameters contains at
        // least one parameter group name, i.e., one null value. 

        boolean countMe = false;

        // A pair whose value is null marks a group reference, and one such pair is enough to need
        // a full expansion.
        if (parameters != null) {
            for (int i = 0; i < parameters.length; i += 2) {
                if (parameters[i + 1] == null) {
                    countMe = true;
                    break;
                }
            }
        }

        if (countMe == false) {
            // The clone is a new array holding the same strings, so the caller may modify it
            // without touching the input.
            return (parameters == null) ? null : (String[])parameters.clone();
        }

        // visited records the groups already expanded. expanded collects the final name-to-value
        // mapping, where a repeated name keeps only its latest value.
        HashMap visited = new HashMap();
        HashMap expanded = new HashMap();
        expand(parameters, transformerName, visited, expanded);

        // Each name appears once. The pairs follow HashMap iteration order, not the input order,
        // so callers must not rely on positions.
        String[] expandedParameters =
            new String[2 * expanded.size()];
        int i = 0;

        for (Iterator e = expanded.entrySet().iterator(); e.hasNext();) {
            Map.Entry entry = (Map.Entry)e.next();

            expandedParameters[i] = (String)entry.getKey();
            expandedParameters[i + 1] = (String)entry.getValue();
            i += 2;
        }
        
        return expandedParameters;
    }

    /**
     * Pairs are processed left to right into expanded, so a later plain pair or group overrides an
     * earlier one. For example, {"a","1", "g",null} with group g = {"a","2"} yields a=2.
     */
    protected static void expand(
        String[] parameters, String transformerName,
        HashMap<String, String> visited,
        HashMap<String, String> expanded) {

        for (int i = 0; i < parameters.length; i += 2) {
            String name = parameters[i];
            String value = parameters[i + 1];

            if (value != null) { // a parameter
                expanded.put(name, value);
            } else { // a group
                // A group referenced twice, or one that reaches itself through nested groups, is
                // expanded only once, which stops infinite recursion.
                if (!visited.containsKey(name)) {
                    visited.put(name, name);

                    // Expand group's "base" parameters.

                    String[] subgroup = get(name);

                    if (subgroup != null) {
                        expand(subgroup, transformerName, visited, expanded);
                    }

                    // Then, override the base parameters with the parameters
                    // which apply to this Transformer.

                    if (transformerName != null) {
                        // The override group's key is the plain concatenation of the two names.
                        // For example, transformer "pdf" and group "paper" look up "pdfpaper".
                        subgroup = get(transformerName + name);

                        if (subgroup != null) {
                            for (int k = 0; k < subgroup.length; k += 2) {
                                String key = subgroup[k];
                                String v = subgroup[k + 1];

                                // Null-valued pairs in an override group are skipped, so override
                                // groups cannot pull in further groups.
                                if (v != null) {
                                    expanded.put(key, v);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shared by every caller in the process. Entries remain until they are unregistered.
     */
    private static HashMap<String, String[]> map =
        new HashMap<String, String[]>();
}
