/*
 * Static access to localized messages for this package through one Localizer, which the static
 * initializer builds once from this class. Each overload passes a key plus zero to five arguments
 * straight to the matching Localizer.msg call.
 */
package com.obdelio.xmledit.stylesheet;

import com.obdelio.xmledit.util.Localizer;

/**
 * Never instantiated; all access goes through the static methods.
 */
final class Msg {
    private static Localizer localizer;

    static {
	Class cachedClass = (Msg.class);
	localizer = new Localizer(cachedClass);
    }

    public static String msg(String key) {
	return localizer.msg(key);
    }

    public static String msg(String key, Object a1) {
	return localizer.msg(key, a1);
    }

    public static String msg(String key, Object a1, Object a2) {
	return localizer.msg(key, a1, a2);
    }

    public static String msg(String key, Object a1, Object a2, Object a3) {
	return localizer.msg(key, a1, a2, a3);
    }

    public static String msg(String key, Object a1, Object a2, Object a3,
			     Object a4) {
	return localizer.msg(key, a1, a2, a3, a4);
    }

    public static String msg(String key, Object a1, Object a2, Object a3,
			     Object a4, Object a5) {
	return localizer.msg(key, a1, a2, a3, a4, a5);
    }
}
