/*
 * Base type for one section of the configuration. Each subclass loads itself from an element,
 * adding problems to a shared error list, may translate its titles, and saves itself into a
 * document. getType derives a key from the runtime class name, and CompareInfoByType orders
 * sections by that key.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

public abstract class Info implements Constants {
    public abstract boolean load(Element element,
                                 PrefixToNamespace prefixToNamespace,
                                 ArrayList loadErrors);

    /**
     * Sections with nothing to translate inherit this no-op.
     */
    public void translate(HashMap translationTable) {
    }  // default implementation

    public abstract boolean save(NamespaceToPrefixes namespaceToPrefixes, 
                                  Document doc);

    // Uncapitalized simple class name, without its "Info" suffix.
    public String getType() {
        // For example, "com.obdelio.xmleditapp.config.ImageToolkitInfo" becomes
        // "ImageToolkitInfo", then "ImageToolkit", then passes through StringUtil.uncapitalize.
        String name = 
            getClass().getName();   // ex: "com.obdelio.xmleditapp.config.FooBarInfo"
        
        int dot = name.lastIndexOf('.');
        if (dot >= 0 && dot < name.length() - 1) {
            name = name.substring(dot + 1);
        }
        
        int n = name.length();

        // The length check keeps a class named exactly "Info" from being cut to an empty string.
        if (n > 4 && name.endsWith("Info")) {
            name = name.substring(0, n - 4);
        }
        
        return StringUtil.uncapitalize(name);
    }

    // -----------------------------------------------------------------------

    public static final class CompareInfoByType implements Comparator {
        public int compare(Object obj1, Object obj2) {
            Info info1 = (Info) obj1;
            Info info2 = (Info) obj2;

            // Sections are ordered by getType strings using String.compareTo, so the order is
            // case-sensitive.
            return info1.getType().compareTo(info2.getType());
        }
    }

    public static CompareInfoByType compareInfoByType = new CompareInfoByType();
}
