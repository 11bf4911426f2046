/*
 * Shared names: a styles prefix string, three URN namespaces, and the class attribute in the style
 * namespace.
 */
package com.obdelio.xmleditext.paste_from_word.engine;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

interface Constants 
{

    String STYLES_COMMENT_PREFIX                  = "styles";
    
    Namespace FUNCTION_NAMESPACE        = Namespace.get("urn:x-mlmind:namespace:function");
    Namespace GROUP_NAMESPACE           = Namespace.get("urn:x-mlmind:namespace:group");
    /**
     * CSSProperties and CSSUtil build every property Name in this namespace.
     */
    Namespace STYLE_NAMESPACE           = Namespace.get("urn:x-mlmind:namespace:style");
    Name STYLE_CLASS_ATTR               = Name.get(STYLE_NAMESPACE, "class");

}
