/*
 * Keeps a static registry of named parameter groups and flattens parameter lists that refer to
 * them. A list is a flat array of name/value pairs. A pair with a null value is a reference to a
 * registered group. That group's pairs are merged in, followed by the non-null pairs of the group
 * registered under the prefix plus that name.
 */
package com.obdelio.xmleditapp.process;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Singleton namespace where parameter groups are registered. 
 * Supported operations should be obvious.
 */
public final class ParameterGroups {
    private static HashMap map = new HashMap(); // String -> String[]

    public static void register(String name, String[] parameters) {
        map.put(name, parameters);
    }

    public static String[] get(String name) {
        return (String[]) map.get(name);
    }

    public static String[] unregister(String name) {
        return (String[]) map.remove(name);
    }

    public static void unregisterAll() {
        map.clear();
    }

    public static String[] expand(String[] parameters) {
        return expand(parameters, null);
    }

    public static String[] expand(String[] parameters, String namePrefix) {
        boolean doIt = false;
        if (parameters != null) {
            // Stepping by two assumes an even length. With no null value there is nothing to
            // expand, and a copy of the array is returned.
            for (int i = 0; i < parameters.length; i += 2) {
                if (parameters[i+1] == null) {
                    doIt = true;
                    break;
                }
            }
        }
    
        if (!doIt)
            return (parameters == null) ? null : (String[]) parameters.clone();

        HashMap unexpandedNames = new HashMap(); // String -> String
        HashMap nameValuePairs = new HashMap(); // String -> String
        expand(parameters, namePrefix, unexpandedNames, nameValuePairs);

        // Each name appears once, with its last assigned value, and the order follows HashMap
        // iteration rather than the input order. Example: with "g" registered as {"a","1"},
        // {"g",null,"b","2"} expands to a=1 and b=2 in either order.
        String[] expanded = new String[2*nameValuePairs.size()];
        int j = 0;

        for (Iterator i=nameValuePairs.entrySet().iterator(); 
        i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            expanded[j++] = (String) e.getKey();
            expanded[j++] = (String) e.getValue();
        }

        return expanded;
    }

    protected static void expand(String[] parameters, String namePrefix,
                                 HashMap unexpandedNames, HashMap nameValuePairs) {
        for (int i = 0; i < parameters.length; i += 2) {
            String name = parameters[i];
            String value = parameters[i+1];

            if (value == null) {
                // Each group name is expanded at most once per call, which also stops cycles such
                // as a group referencing itself. An unregistered name contributes nothing and is
                // dropped.
                if (!unexpandedNames.containsKey(name)) {
                    unexpandedNames.put(name, name);

                    String[] nestedParameters = get(name);

                    if (nestedParameters != null)
                        expand(nestedParameters, namePrefix, unexpandedNames,
                               nameValuePairs);
                    
                    if (namePrefix != null) {
                        String[] prefixedParameters = get(namePrefix + name);

                        if (prefixedParameters != null) {
                            // Prefixed-group pairs go in after the group's own pairs and override
                            // them. Null values in the prefixed group are skipped, not followed.
                            for (int j = 0; j < prefixedParameters.length; j += 2) {
                                String pName = prefixedParameters[j];
                                String pValue = prefixedParameters[j+1];

                                if (pValue != null)
                                    nameValuePairs.put(pName, pValue);
                            }
                        }
                    }
                }
            } else {
                nameValuePairs.put(name, value);
            }
        }
    }
}
