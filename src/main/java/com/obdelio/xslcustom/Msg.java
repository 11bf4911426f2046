/*
 * Looks up localized messages through a Localizer bound to Msg.class, with an overload that
 * inserts values into the message.
 */
package com.obdelio.xslcustom;

import com.obdelio.util.Localizer;

///
final
class Msg
{
    private static Localizer localizer = new Localizer(Msg.class);

    ///
    public static String
    msg(String key)
    {
        return localizer.msg(key);
    }

    ///
    public static String
    msg(String key, Object ... values)
    {
        return localizer.msg(key, values);
    }
}
