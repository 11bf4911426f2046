package com.obdelio.xmleditapp.config;

import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.NamespaceToPrefixes;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

abstract public class Info implements Constants
{
    /**
     * Comparator for sorting Info objects by type.
     * @see Info#getType()
     */
    static public final class CompareInfoByKey
        implements Comparator<Info> 
    {
        @Override
        public int compare(Info info1, Info info2)
        {
            // Sorts by getType, not by getKey, so an alias sorts under its own type.
            return info1.getType().compareTo(info2.getType());
        }
    }
    
    public static CompareInfoByKey compareInfoByKey = 
        new CompareInfoByKey();
    
    private String infoType;

    /**
     * Returns the type of this instance: for a class of this package whose
     * name ends with "Info", its uncapitalized simple name without the
     * "Info" suffix; otherwise the fully qualified name of its class.
     * @return the type of this instance.
     */
    public String getType()
    {
        if (infoType == null) {
            // Only classes in this package get the short type; for example ImageToolkitInfo gives
            // "imageToolkit". Subclasses elsewhere keep their full class name.
            String prefix = "com.obdelio.xmleditapp.config.";
            
            infoType = getClass().getName();
            if (infoType.startsWith(prefix)) {
                String s = infoType.substring(prefix.length());
                    
                int n = s.length();
                // The n > 4 check keeps a class named exactly "Info" from turning into an empty
                // type.
                if (n > 4 && s.endsWith("Info")) // 4 := length("Info")
                    infoType = StringUtil.uncapitalize(s.substring(0, n - 4));                    
            }
        }
        
        return infoType;
    }

    /**
     * Returns the key which must be used for storing this Info object.
     * @return the key which must be used for storing this Info object.
     */
    public String getKey()
    {
        return getType();
    }
    
    /**
     * Load this object from an XML element.
     * @param e an XML element.
     * @param loadContext load context. Must not be null.
     * @param errors used for returning errors.
     * @return true if this object was loaded successfully; false if some errors
     * have occurred.
     */
    public abstract boolean load(Element e,
                                 LoadContext loadContext,
                                 List<LoadError> errors);
    
    /*
     * Translate this object, optionally translating some of its properties.
     * The default implementation does nothing.
     * @param translations the property translations.
     */
    public void translate(Map<String, String> translations)
    {
        // Do nothing.
    }

    /**
     * Saves this object to an XML element.
     * @param nsToPrefixes mapping between namespace and prefix.
     * Used for formatting Name's.
     * @param e will hold the XML representation of this object.
     * @return true if this object was effectively saved; false if it was not
     * saved because of an error or for some other reason.
     */
    public abstract boolean save(NamespaceToPrefixes nsToPrefixes, Element e);
}
