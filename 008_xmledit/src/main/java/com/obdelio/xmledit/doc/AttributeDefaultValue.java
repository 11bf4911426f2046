package com.obdelio.xmledit.doc;

import com.obdelio.xmledit.xmlutil.Name;

/**
 * Support for default values of attributes.
 */
public
interface AttributeDefaultValue
{
    /**
     * Returns the default value of specified attribute of specified 
     * element.
     * @param element which element
     * @param attrName which attribute
     * @return attribute's default value
     */
    String getAttributeDefaultValue(Element element, Name attrName);
}
