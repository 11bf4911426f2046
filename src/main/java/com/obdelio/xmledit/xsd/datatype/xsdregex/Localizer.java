/*
 * Formats messages from a resource bundle named Messages in the same package as the given class.
 * The bundle is loaded on first use and then cached. Each message overload fetches the pattern by
 * key and fills in its arguments with MessageFormat.
 */
package com.obdelio.xmledit.xsd.datatype.xsdregex;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class Localizer
{
    public Localizer(Class cls)
    {
        this.cls = cls;
    }

    public String message(String key)
    {
        // Formatting even with no arguments keeps the pattern handling consistent, so quoted text
        // and doubled apostrophes are treated alike in every message.
        return MessageFormat.format(getBundle().getString(key),
                                    new Object[0]);
    }

    public String message(String key,
                          Object arg1)
    {
        return MessageFormat.format(getBundle().getString(key),
                                    arg1);
    }

    public String message(String key,
                          Object arg1,
                          Object arg2)
    {
        return MessageFormat.format(getBundle().getString(key),
                                    arg1, arg2);
    }

    public String message(String key,
                          Object[] args)
    {
        return MessageFormat.format(getBundle().getString(key),
                                    args);

    }

    private ResourceBundle getBundle()
    {
        if (bundle == null) {
            String name = this.cls.getName();
            int index = name.lastIndexOf('.');
            String packageName;

            // For a class named a.b.Foo the dot lies at index 3, which gives the prefix "a.b." and
            // the bundle "a.b.Messages"; a class with no package gives plain "Messages".
            if (index > 0) {
                packageName = name.substring(0, index+1);
            } else {
                packageName = "";
            }

            bundle = ResourceBundle.getBundle(packageName + "Messages");
        }

        return bundle;
    }

    private final Class cls;
    private ResourceBundle bundle;
}
