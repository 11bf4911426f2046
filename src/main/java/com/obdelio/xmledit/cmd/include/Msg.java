/*
 * Supplies this package's localized message strings from a Localizer created for the Msg class,
 * optionally formatted with arguments.
 */
package com.obdelio.xmledit.cmd.include;

import com.obdelio.util.Localizer;

final class Msg
{
    private static Localizer localizer = new Localizer(Msg.class);

    public static String msg(String key)
    {
        return localizer.msg(key);
    }

    public static String msg(String key, Object ... args)
    {
        return localizer.msg(key, args);
    }
}
