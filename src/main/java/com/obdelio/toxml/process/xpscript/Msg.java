/*
 * Looks up localized message text by id through a Localizer bound to this class, optionally
 * formatting parameters.
 */
package com.obdelio.toxml.process.xpscript;

import com.obdelio.util.Localizer;

public final
class Msg {
    private static Localizer localizer = new Localizer(Msg.class);

    public static String msg(String id) {
        return localizer.msg(id);
    }

    public static String msg(String id, Object... params) {
        return localizer.msg(id, params);
    }
}
