/*
 * Looks up localized message strings for this package through one shared Localizer, optionally
 * with formatting arguments.
 */
package com.obdelio.xmledit.view;

import com.obdelio.util.Localizer;

final class Msg
{
    public static String msg(String id)
    {
        return localizer.msg(id);
    }

    public static String msg(String id, Object ... args)
    {
        return localizer.msg(id, args);
    }

    private static Localizer localizer = new Localizer(Msg.class);
}
