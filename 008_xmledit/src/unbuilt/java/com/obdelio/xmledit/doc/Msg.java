package com.obdelio.xmledit.doc;

import com.obdelio.util.Localizer;

/*package*/ final class Msg
{
    //---------------------------------------------------------------
    // Localized messages
    //---------------------------------------------------------------

    private static Localizer localizer = new Localizer(Msg.class);

    /** Get the localized message for a corresponding key */
    public static String msg(String key)
    {
        // All overloads delegate to one shared Localizer bound to this class; the params fill
        // placeholders of the message found under key.
        return localizer.msg(key);
    }

    /** Get the localized message with param for a corresponding key */
    public static String msg(String key, Object param)
    {
        return localizer.msg(key, param);
    }

    /** Get the localized message with params for a corresponding key */
    public static String msg(String key, Object param1, Object param2)
    {
        return localizer.msg(key, param1, param2);
    }

    /** Get the localized message with params for a corresponding key */
    public static String msg(String key, Object param1, Object param2,
                             Object param3)
    {
        return localizer.msg(key, param1, param2, param3);
    }

    /** Get the localized message with params for a corresponding key */
    public static String msg(String key, Object param1, Object param2,
                             Object param3, Object param4)
    {
        return localizer.msg(key, param1, param2, param3, param4);
    }

    /** Get the localized message with params for a corresponding key */
    public static String msg(String key, Object param1, Object param2,
                             Object param3, Object param4, Object param5)
    {
        return localizer.msg(key, param1, param2, param3, param4, param5);
    }
}
