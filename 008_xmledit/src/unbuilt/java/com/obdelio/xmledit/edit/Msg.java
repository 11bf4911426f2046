/*
 * Static helpers that each pass a message key and zero to five parameters straight to one shared
 * Localizer, which is built from the Msg class object when the class initializes.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.util.Localizer;

/**
(Internal) Messages.
*/
final class Msg {
  public static String msg(String key) {
    return localizer.msg(key);
  }

  public static String msg(String key, Object param1) {
    return localizer.msg(key, param1);
  }

  public static String msg(String key, Object param1, Object param2) {
    return localizer.msg(key, param1, param2);
  }

  public static String msg(String key, Object param1, Object param2, 
  			   Object param3) {
    return localizer.msg(key, param1, param2, param3);
  }

  public static String msg(String key, Object param1, Object param2, 
  			   Object param3, Object param4) {
    return localizer.msg(key, param1, param2, param3, param4);
  }

  public static String msg(String key, Object param1, Object param2, 
  			   Object param3, Object param4, Object param5) {
    return localizer.msg(key, param1, param2, param3, param4, param5);
  }

  /**
   * The class object is looked up by name only while msgClass is still null, and the result is
   * stored there.
   */
  private static Localizer localizer = new Localizer(Msg.msgClass == null ? 
					     (Msg.msgClass = classForName(Msg.class.getName())) : 
					     Msg.msgClass);
  static Class msgClass;

  /**
   * Rethrows a lookup failure as an unchecked NoClassDefFoundError, since a static field
   * initializer cannot throw a checked exception.
   */
  static Class classForName(String s) {
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
