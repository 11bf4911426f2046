/*
 * Base for configuration sections that load themselves from an element, may apply a translation
 * map, and save into an element. A type string comes from the class name, and a sort key used by
 * the comparator defaults to that type.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.NamespaceToPrefixes;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

public abstract class Info implements Constants {
    /**
     * Because an alias returns its actual type as its key, it compares equal to an info of that
     * type.
     */
    public static final class CompareInfoByKey implements Comparator<Info> {
	public int compare(Info info1, Info info2) {
	    String type1 = info1.getKey(); 
	    String type2 = info2.getKey();

	    // Orders infos by their key string; by default the key is the type, which is non-null,
	    // since getType falls back to the class name.
	    return type1.compareTo(type2);
	}
    }

    /**
     * One shared instance serves every sort.
     */
    public static CompareInfoByKey compareInfoByKey = 
	new CompareInfoByKey();

    // ------------------------------------------------------------------------

    private String infoType;

    public abstract Info copy();

    // ------------------------------------------------------------------------

    public String getType() {
	// Computed lazily once; e.g. com.obdelio.xmleditapp.config.InclusionSchemeInfo gives
	// inclusionScheme, while classes in other packages, or one named just Info, keep the full
	// class name.
	if (infoType == null) {
	    infoType = getClass().getName();

	    if (infoType.startsWith("com.obdelio.xmleditapp.config.")) {
		String shortClassName = 
		    infoType.substring("com.obdelio.xmleditapp.config.".length());
		int n = shortClassName.length();
		if (n > 4 && shortClassName.endsWith("Info")) {
		    // E.g. StyleInfo => style.

		    infoType = StringUtil.uncapitalize(shortClassName.substring(0, n-4));
		}
	    }
	}

	return infoType;
    }

    public String getKey() {
	return getType();
    }

    // -----------------------------------------------------------------------

    public abstract boolean load(Element element, 
	    LoadContext loadContext, List<LoadError> errorList);

    /**
     * Does nothing by default.
     */
    public void translate(Map<String, String> translationMap) {
    }

    public abstract boolean save(NamespaceToPrefixes nsToPrefixes, 
	    Element element);
}
