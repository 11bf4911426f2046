/*
 * Looks up message text by key for the vcdiff classes, passing the key and any arguments to one
 * shared Localizer.
 */
package com.obdelio.xmleditapp.cmd.diff.vcdiff;

import com.obdelio.util.Localizer;

// ----------------------------------------------------------------------
// Localization.
// ----------------------------------------------------------------------

final class Msg {
    private static Localizer localizer = new Localizer(Msg.class);

    public static String msg(String key) {
	return localizer.msg(key);
    }

    /**
     * Used by callers such as the decoder, which pass the source, delta or target name as
     * arguments.
     */
    public static String msg(String key, Object... args) {
	return localizer.msg(key, args);
    }
}
