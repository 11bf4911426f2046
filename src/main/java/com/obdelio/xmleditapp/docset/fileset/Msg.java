/*
 * Looks up localized messages for this package through a Localizer bound to Msg, optionally
 * formatting arguments into them.
 */
package com.obdelio.xmleditapp.docset.fileset;

import com.obdelio.util.Localizer;

final class Msg
{
    private static Localizer local = new Localizer(Msg.class);

    public static String msg(String key)
    {
        return local.msg(key);
    }

    public static String msg(String key, Object ... args)
    {
        return local.msg(key, args);
    }
}
