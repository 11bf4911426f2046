/*
 * Holds one configuration load problem: a localized message plus the document URL, line and column
 * of the offending element. The static add overloads, used by InfoUtil and LoadInfo, build the
 * message from a key and up to four arguments through Msg.msg and append a new LoadError to the
 * caller's list.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xmledit.doc.Element;

import java.net.URL;
import java.util.ArrayList;

public final class
LoadError
{
    static void add(ArrayList errors, Element node, String key)
    {
        errors.add(new LoadError(node, Msg.msg(key)));
    }

    static void add(ArrayList errors, Element node, String key, Object arg1)
    {
        errors.add(new LoadError(node, Msg.msg(key, arg1)));
    }

    static void add(ArrayList errors, Element node, String key, Object arg1, Object arg2)
    {
        errors.add(new LoadError(node, Msg.msg(key, arg1, arg2)));
    }

    static void add(ArrayList errors, Element node, String key, Object arg1, Object arg2, Object arg3)
    {
        errors.add(new LoadError(node, Msg.msg(key, arg1, arg2, arg3)));
    }

    static void add(ArrayList errors, Element node, String key, Object arg1, Object arg2, Object arg3, Object arg4)
    {
        errors.add(new LoadError(node, Msg.msg(key, arg1, arg2, arg3, arg4)));
    }

    public URL location;
    public int line;
    public int column;
    public String message;

    public
    LoadError(Element node, String message)
    {
        // Line and column come from the node's "LINE_COLUMN" property, read as a two-element int
        // array; when that property is absent, both are set to -1.
        this.location = node.getLocation();

        int[] pos = (int[]) node.getProperty("LINE_COLUMN");

        if (pos == null)
        {
            line = column =-1;
        }
        else
        {
            line = pos[0];
            column = pos[1];
        }

        this.message = message;
    }
    
    /**
     * Formats location, line and column through the "location" message, then appends ": " and the
     * message.
     */
    public String
    getMessageWithLocation()
    {
        StringBuffer b = new StringBuffer();

        b.append(Msg.msg("location", location, new
            Integer(line), new
            Integer(column)));
        b.append(": ");
        b.append(message);

        return b.toString();
    }
}
