package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;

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
