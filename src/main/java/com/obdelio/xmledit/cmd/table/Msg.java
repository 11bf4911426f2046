package com.obdelio.xmledit.cmd.table;

import com.obdelio.util.Localizer;

/**
 * Convenience class giving access to the localized messages of this
 * package.
 */
final class Msg {
    /**
     * Messages are looked up relative to this class.
     */
    private static Localizer localizer = new Localizer(Msg.class);

    public static String msg(String id) {
        return localizer.msg(id);
    }

    public static String msg(String id, Object... args) {
        return localizer.msg(id, args);
    }
}
