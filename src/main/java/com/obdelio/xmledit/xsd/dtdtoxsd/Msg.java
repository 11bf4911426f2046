/*
 * Gives static access to one Localizer built for Msg.class. Each overload passes a message key and
 * up to five arguments to the matching Localizer.msg call, as DocumentTypeLoaderImpl does with
 * loadingDTD.
 */
package com.obdelio.xmledit.xsd.dtdtoxsd;

import com.obdelio.util.Localizer;

/**
 * Internal message localization support.
 */
final class Msg
{
    /**
     * Created once when the class is initialized and shared by all overloads.
     */
    private static Localizer localizer = new Localizer(Msg.class);

    public static String msg(String key)
    {
        return localizer.msg(key);
    }

    public static String msg(String key, Object obj1)
    {
        return localizer.msg(key, obj1);
    }

    public static String msg(String key, Object obj1, Object obj2)
    {
        return localizer.msg(key, obj1, obj2);
    }

    public static String msg(String key, Object obj1, Object obj2, Object obj3)
    {
        return localizer.msg(key, obj1, obj2, obj3);
    }

    public static String msg(String key, Object obj1, Object obj2, Object obj3,
                             Object obj4)
    {
        return localizer.msg(key, obj1, obj2, obj3, obj4);
    }

    public static String msg(String key, Object obj1, Object obj2, Object obj3,
                             Object obj4, Object obj5)
    {
        return localizer.msg(key, obj1, obj2, obj3, obj4, obj5);
    }
}
