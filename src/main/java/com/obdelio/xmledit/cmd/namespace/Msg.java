package com.obdelio.xmledit.cmd.namespace;

import com.obdelio.util.Localizer;

/**
 * Access to messages localized for the default locale.
 */
final class Msg
{
    /**
     * Messages are looked up relative to this class's package.
     */
    private static Localizer localizer = new Localizer(Msg.class);

    public static String msg(String id) {
	return localizer.msg(id);
    }

    public static String msg(String id, Object... args) {
	return localizer.msg(id, args);
    }
}
