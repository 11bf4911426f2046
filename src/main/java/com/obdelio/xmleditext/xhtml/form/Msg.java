/*
 * Static entry points to a Localizer created for the Msg class, used for this package's messages.
 */
package com.obdelio.xmleditext.xhtml.form;

import com.obdelio.util.Localizer;

final class Msg {
	private static Localizer localizer = new Localizer(Msg.class);

	public static String msg(String key) {
		return localizer.msg(key);
	}

	public static String msg(String key, Object... arguments) {
		return localizer.msg(key, arguments);
	}
}
