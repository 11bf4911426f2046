/*
 * Base for configurable steps, holding string parameters by name. A null value removes a
 * parameter, getParameters flattens the map into alternating name and value entries, and static
 * helpers read boolean values and throw IllegalArgumentException with localized messages for
 * unknown or invalid parameters.
 */
package com.obdelio.toxml.process;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class ProcessStep
{
    protected ProcessStep()
    {
    }

    /**
     *  @exception   IllegalArgumentException   If the parameter or its
     *                                          value is invalid.
     */
    public void setParameter(String name, String value)
        throws IllegalArgumentException
    {
        if (value == null) {
            parameters.remove(name);
        } else {
            parameters.put(name, value);
        }
    }

    public String getParameter(String name)
    {
        return parameters.get(name);
    }

    public int getParameterCount()
    {
        return parameters.size();
    }

    public String[] getParameters()
    {
        // Two slots per entry: "a"→"1" gives {"a","1"}. The pair order follows HashMap iteration
        // and is unspecified.
        String[] result = new String[2 * parameters.size()];

        int i = 0;
        Iterator<Map.Entry<String, String>> iter = 
            parameters.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            result[i++] = entry.getKey();
            result[i++] = entry.getValue();
        }

        return result;
    }

    protected static boolean booleanParameterValue(String value)
    {
        // Only the exact lowercase "yes" or "true" count as true; null, "Yes" and anything else
        // are false.
        return ("yes".equals(value) || "true".equals(value));
    }

    protected static void unknownParameter(String parameter)
        throws IllegalArgumentException
    {
        throw new IllegalArgumentException(
            Msg.msg("unknownParameter", parameter));
    }

    protected static void invalidParameter(String parameter, String value)
        throws IllegalArgumentException
    {
        throw new IllegalArgumentException(
            Msg.msg("invalidParameter", value, parameter));
    }

    protected HashMap<String, String> parameters =
        new HashMap<String, String>();
}
