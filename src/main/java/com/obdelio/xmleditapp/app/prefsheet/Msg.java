/*
 * Looks up localized message text for this package by key, with optional parameters passed to the
 * Localizer.
 */
package com.obdelio.xmleditapp.app.prefsheet;

import com.obdelio.util.Localizer;

final class Msg
{
   private static Localizer localizer = new Localizer(Msg.class);

   public static String msg(String key) {
      return localizer.msg(key);
   }

    public static String msg(String key, Object... params) {
      return localizer.msg(key, params);
   }
}
