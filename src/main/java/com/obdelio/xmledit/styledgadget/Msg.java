/*
 * Static access to this package's localized messages through one Localizer bound to this class,
 * with an overload that passes format arguments.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.util.Localizer;

/**
 *  Internal.
 */
final class Msg {
    private static Localizer localizer = new Localizer(Msg.class);

    public static String msg(String key) {
        return localizer.msg(key);
    }

    public static String msg(String key, Object ... args) {
        return localizer.msg(key, args);
    }
}
