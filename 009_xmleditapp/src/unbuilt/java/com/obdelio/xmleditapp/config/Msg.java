/*
 * Gives the package static shortcuts that forward a message key, plus zero to five substitution
 * arguments, to one Localizer created for this class.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xmledit.util.Localizer;

final class Msg
{
// Return localized message.

    public static String msg(String key) {
        return localizer.msg(key);
    }

    public static String msg(String key, Object p1) {
        return localizer.msg(key, p1);
    }

    public static String msg(String key, Object p1, Object p2) {
        return localizer.msg(key, p1, p2);
    }

    public static String msg(String key, Object p1, Object p2, Object p3) {
        return localizer.msg(key, p1, p2, p3);
    }

    public static String msg(String key, Object p1, Object p2, Object p3,
        Object p4) {
        return localizer.msg(key, p1, p2, p3, p4);
    }

    public static String msg(String key, Object p1, Object p2, Object p3,
        Object p4, Object p5) {
        return localizer.msg(key, p1, p2, p3, p4, p5);
    }

// Private

    private static Localizer localizer = new Localizer(Msg.class);
}
