package com.obdelio.xmleditext.paste_from_word;

import com.obdelio.util.Localizer;

/** For use only by code in this package.
  */
class Msg
{
	/**
	 * Messages are looked up through a Localizer bound to this class, so keys resolve against this
	 * package's resources.
	 */
	private static Localizer localizer = new Localizer(Msg.class);

	public static String msg(String msgKey) {
		return localizer.msg(msgKey);
	}

	public static String msg(String msgKey, Object... params) {
		return localizer.msg(msgKey, params);
	}
}
