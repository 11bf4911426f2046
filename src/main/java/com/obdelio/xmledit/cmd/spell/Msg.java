/*
 * Returns localized message text for this package through a Localizer bound to Msg.class,
 * optionally formatted with arguments.
 */
package com.obdelio.xmledit.cmd.spell;

import com.obdelio.util.Localizer;

final class Msg 
{
    private static Localizer localizer = new Localizer(Msg.class);
    
    public static String msg(String id)
    {
        return localizer.msg(id);
    }
    
    public static String msg(String id, Object... args)
    {
        return localizer.msg(id, args);
    }
}
