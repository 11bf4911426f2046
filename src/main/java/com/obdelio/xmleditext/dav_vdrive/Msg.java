/*
 * Looks up this package's localized message strings by key, optionally formatted with arguments,
 * through one Localizer bound to Msg.
 */
package com.obdelio.xmleditext.dav_vdrive;

import com.obdelio.util.Localizer;

final class Msg {
    private static Localizer localizer;
    static {
        localizer = new Localizer(Msg.class);
    }

    public static String msg(String key) {
        return localizer.msg(key);
    }

    public static String msg(String key, Object... args) {
        return localizer.msg(key, args);
    }
}
