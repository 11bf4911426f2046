/*
 * Returns localized messages for the edit commands through one Localizer bound to this class, with
 * optional arguments.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.util.Localizer;

final class Msg
{
    private static Localizer localizer =
        new Localizer(Msg.class);

    public static String msg(String subkey)
    {
        return localizer.msg(subkey);
    }

    public static String msg(String subkey, Object... args)
    {
        return localizer.msg(subkey, args);
    }
}
