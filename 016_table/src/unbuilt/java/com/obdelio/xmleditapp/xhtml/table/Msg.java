/*
 * Formats localized messages for this package by passing a key and up to five arguments to one
 * shared Localizer, which is built from the Msg class itself.
 */
package com.obdelio.xmleditapp.xhtml.table;

import com.obdelio.util.Localizer;

final class Msg
{
    /**
     * Static initializers run in textual order, so msgClass is still null here; the class is
     * loaded by name and cached in msgClass before the Localizer is built.
     */
    private static Localizer localizer =
        new Localizer(Msg.msgClass != null ? Msg.msgClass : 
                      (Msg.msgClass = loadClass("com.obdelio.xmleditapp.xhtml.table.Msg")));
    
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
    
    public static String msg(String key,
                             Object a1, Object a2, Object a3, Object a4) {
        return localizer.msg(key, a1, a2, a3, a4);
    }
    
    public static String msg(String key,
                             Object a1, Object a2, Object a3, Object a4,
                             Object a5) {
        return localizer.msg(key, a1, a2, a3, a4, a5);
    }
    
    // Cached Class object of Msg, loaded by name.
    static Class msgClass;
    
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // The checked exception is rethrown as an Error so that a static field initializer can
            // call this method.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
