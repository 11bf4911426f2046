/*
 * Looks up localized message strings for this package through one Localizer keyed to the Msg
 * class.
 */
package com.obdelio.xmledit.cmd.validate;

import com.obdelio.util.Localizer;

final class Msg {
    public static String msg(String id) {
        return localizer.msg(id);
    }

    public static String msg(String id, Object... args) {
        return localizer.msg(id, args);
    }

    private static Localizer localizer = new Localizer(Msg.class);
}
