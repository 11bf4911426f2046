/*
 * Returns localized messages for this package from a Localizer created for Msg's class; the
 * varargs form also passes arguments into the message.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.Localizer;

/**
 * Internal helper class.
 */
final class Msg
{
    public static String msg(String name)
    {
        return localizer.msg(name);
    }

    public static String msg(String name, Object... args)
    {
        return localizer.msg(name, args);
    }

    // ----------------------------------------------------------------------

    private static Localizer localizer = new Localizer(Msg.class);
}
