/*
 * Static front end for one Localizer bound to this class. It turns a message id and zero to five
 * arguments into a localized string, and each overload forwards its arguments unchanged.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.util.Localizer;

final class Msg
{
    /**
     * Created once when the class loads and shared by every caller in the package.
     */
    private static Localizer localizer = new Localizer(Msg.class);

    public static String msg(String id)
    {
        return localizer.msg(id);
    }

    public static String msg(String id, Object arg0)
    {
        return localizer.msg(id, arg0);
    }

    public static String msg(String id, Object arg0, Object arg1)
    {
        return localizer.msg(id, arg0, arg1);
    }

    public static String msg(String id, Object arg0, Object arg1, Object arg2)
    {
        return localizer.msg(id, arg0, arg1, arg2);
    }

    public static String msg(String id, Object arg0, Object arg1, Object arg2,
                             Object arg3)
    {
        return localizer.msg(id, arg0, arg1, arg2, arg3);
    }

    public static String msg(String id, Object arg0, Object arg1, Object arg2,
                             Object arg3, Object arg4)
    {
        return localizer.msg(id, arg0, arg1, arg2, arg3, arg4);
    }
}
