package com.obdelio.xslcustom;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

/**
 * Shares the XSLT names this package reads and writes: elements live in the XSLT namespace, while
 * the attributes of those elements have no namespace. Also defines the target of the processing
 * instruction that carries a stylesheet label, and the XML declaration text.
 */
interface Constants 
{
    Name STYLESHEET_ELEM = Name.get(Namespace.XSLT, "stylesheet");
    Name TRANSFORM_ELEM = Name.get(Namespace.XSLT, "transform");
    Name IMPORT_ELEM = Name.get(Namespace.XSLT, "import");
    Name INCLUDE_ELEM = Name.get(Namespace.XSLT, "include");
    Name PARAM_ELEM = Name.get(Namespace.XSLT, "param");
    Name ATTRIBUTE_SET_ELEM = Name.get(Namespace.XSLT, "attribute-set");
    Name ATTRIBUTE_ELEM = Name.get(Namespace.XSLT, "attribute");

    Name VERSION_ATTR = Name.get(Namespace.NONE, "version");
    Name EXCLUDE_RESULT_PREFIXES_ATTR = Name.get(Namespace.NONE, "exclude-result-prefixes");
    Name HREF_ATTR = Name.get(Namespace.NONE, "href");
    Name NAME_ATTR = Name.get(Namespace.NONE, "name");
    Name SELECT_ATTR = Name.get(Namespace.NONE, "select");
    Name USE_ATTRIBUTE_SETS_ATTR = Name.get(Namespace.NONE, "use-attribute-sets");
    Name NAMESPACE_ATTR = Name.get(Namespace.NONE, "namespace");

    String LABEL_PI_TARGET = "stylesheet-label";

    String XML_DECLARATION = "<?xml version=\"1.0\"?>";
}
