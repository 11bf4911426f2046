/*
 * Gives static access to this package's localized messages through one Localizer built for this
 * class. The second overload passes arguments for formatted messages.
 */
package com.obdelio.xmleditapp.profiling;

import com.obdelio.util.Localizer;

/**
 * A localizer for this package.
 */
final class Msg
{
    public static String msg(String key)
    {
	return localizer.msg(key);
    }

    public static String msg(String key, Object... arguments)
    {
	return localizer.msg(key, arguments);
    }

    // Private ...

    private static Localizer localizer = new Localizer(Msg.class);
}
