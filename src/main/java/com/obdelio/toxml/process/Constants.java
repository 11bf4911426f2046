/*
 * Namespaces and names shared by the package; the style namespace holds CSS properties written by
 * InlineStyles and read by CSSUtil.
 */
package com.obdelio.toxml.process;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

public interface Constants
{
    String STYLES_COMMENT_PREFIX = "styles";

    Namespace GROUP_NAMESPACE = 
        Namespace.get("urn:x-mlmind:namespace:group");

    Namespace STYLE_NAMESPACE = 
        Namespace.get("urn:x-mlmind:namespace:style");

    Name STYLE_CLASS_ATTR =
        Name.get(STYLE_NAMESPACE, "class");
}
