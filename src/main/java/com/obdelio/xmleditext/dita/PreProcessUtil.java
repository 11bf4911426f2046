/*
 * Static helpers that convert preprocessing option values between text and their in-memory form:
 * output names, front/back matter flag lists and verbosity. createURL returns null instead of
 * throwing. The front/back matter bits match the options pane: toc 1, figurelist 2, tablelist 4,
 * examplelist 8, indexlist 0x20.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.util.Console;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/*package*/ final class PreProcessUtil
{
    private PreProcessUtil()
    {
    }

    /**
     * Strips any directory part and returns null for a blank result. Where the platform separator
     * is a backslash, the text after the last backslash is kept. Otherwise, or when no backslash
     * is present, any slash sends the text through URIComponent.getBaseName.
     */
    public static String parseOutName(String s)
    {
        s = s.trim();

        if(s.length() > 0) {
            int sep;
            if(File.separatorChar == '\\' &&
               (sep = s.lastIndexOf('\\')) >= 0)
                s = s.substring(sep + 1);
            else if(s.lastIndexOf('/') >= 0)
                s = URIComponent.getBaseName(s);
        }

        if(s != null && s.length() == 0)
            s = null;

        return s;
    }

    /**
     * Parses comma-separated groups, each made of '+'-joined names, case-insensitively, and ORs
     * each group into one int. For example "toc+figurelist, indexlist" gives {3, 32}.
     */
    public static int[] parseFrontBackMatter(String s)
    {
        String[] tokens = StringUtil.split(s.trim().toLowerCase(), ',');

        int[] values = new int[tokens.length];
        for(int i = 0; i < tokens.length; ++i) {
            s = tokens[i].trim();

            int v = 0;

            String[] strings = StringUtil.split(s, '+');  
            for(int j = 0; j < strings.length; ++j) {
                s = strings[j];
                if("toc".equals(s)) {
                    v |= 1;
                } else if("figurelist".equals(s)) {
                    v |= 2;
                } else if("tablelist".equals(s)) {
                    v |= 4;
                } else if("examplelist".equals(s)) {
                    v |= 8;
                } else if("indexlist".equals(s)) {
                    v |= 0x20;
                } else {
                    // Zeroing v makes the check below reject the whole input, so a single unknown
                    // name in any group returns null.
                    v = 0;
                    break;
                }
            }

            if(v == 0) {
                // Format error.
                return null;
            }

            values[i] = v;
        }

        return values;
    }

    /**
     * Inverse of parseFrontBackMatter: {3, 32} gives "toc+figurelist,indexlist". Elements with
     * none of the five bits add no name.
     */
    public static String formatFrontBackMatter(int[] values)
    {
        if(values.length == 0)
            return "";

        StringBuilder sb = new StringBuilder();

        for(int i = 0; i < values.length; ++i) {
            int v = values[i];

            StringBuilder sb1 = new StringBuilder();
            int count = 0;

            if((v & 1) != 0) {
                if(count > 0)
                    sb1.append('+');
                sb1.append("toc");
                ++count;
            }
            if((v & 2) != 0) {
                if(count > 0)
                    sb1.append('+');
                sb1.append("figurelist");
                ++count;
            }
            if((v & 4) != 0) {
                if(count > 0)
                    sb1.append('+');
                sb1.append("tablelist");
                ++count;
            }
            if((v & 8) != 0) {
                if(count > 0)
                    sb1.append('+');
                sb1.append("examplelist");
                ++count;
            }
            if((v & 0x20) != 0) {
                if(count > 0)
                    sb1.append('+');
                sb1.append("indexlist");
                ++count;
            }

            if(count > 0) {
                if(i > 0)
                    sb.append(',');
                sb.append(sb1.toString());
            }
        }

        return sb.toString();
    }

    /**
     * Trims and lower-cases the input, so " Quiet " gives WARNING; any other word gives null.
     */
    public static Console.MessageType parseVerbosity(String s)
    {
        Console.MessageType value = null;

        s = s.trim().toLowerCase();
        if("info".equals(s)) {
            value = Console.MessageType.INFO;
        } else if("verbose".equals(s)) {
            value = Console.MessageType.VERBOSE;
        } else if("debug".equals(s)) {
            value = Console.MessageType.DEBUG;
        } else if("quiet".equals(s)) {
            value = Console.MessageType.WARNING;
        }

        return value;
    }

    /**
     * Inverse of parseVerbosity; a message type outside these four gives "???".
     */
    public static String formatVerbosity(Console.MessageType value)
    {
        String s;

        switch(value) {
            case WARNING: s = "quiet"; break;
            case INFO: s = "info"; break;
            case VERBOSE: s = "verbose"; break;
            case DEBUG: s = "debug"; break;
            default: s = "???"; break;
        }

        return s;
    }

    /**
     * Returns null instead of throwing when URLUtil reports a MalformedURLException.
     */
    public static URL createURL(URL context, String spec)
    {
        URL url = null;

        try {
            url = URLUtil.createURL(context, spec);
        } catch(MalformedURLException ignored) {}

        return url;
    }
}
