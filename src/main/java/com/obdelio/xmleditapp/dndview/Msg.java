/*
 * Localized message lookup for this package, backed by one Localizer created from this class; the
 * varargs form passes its arguments to the localizer for formatting.
 */
package com.obdelio.xmleditapp.dndview;

import com.obdelio.util.Localizer;

final class Msg {
    private static Localizer localizer = new Localizer(Msg.class);

    // ---------------------------------------------------------------------
    // Public
    // ---------------------------------------------------------------------

    public static String msg(String key) {
	return localizer.msg(key);
    }

    public static String msg(String key, Object... args) {
	return localizer.msg(key, args);
    }
}
