/*
 * Looks up localized package messages, with or without parameters, through one shared Localizer
 * tied to Msg.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.util.Localizer;

// Package visibility.
final class Msg {
    private static Localizer localizer = 
        new Localizer(Msg.class);

    public static String msg(String message) {
        return localizer.msg(message);
    }

    public static String msg(String message, Object... params) {
        return localizer.msg(message, params);
    }
}
