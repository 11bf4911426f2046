/*
 * Looks up the dtd package's messages by key through one shared Localizer created for this class,
 * optionally with parameters.
 */
package com.obdelio.xml.dtd;

import com.obdelio.util.Localizer;

final class Msg
{
    private static Localizer localizer = new Localizer(Msg.class);

    public static String msg(String key)
    {
        return localizer.msg(key);
    }

    /**
     * The parameters are passed unchanged to the shared Localizer with the key.
     */
    public static String msg(String key, Object... params)
    {
        return localizer.msg(key, params);
    }
}
