package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.name.Name;

import java.io.Serializable;

/**
 * The use of an attribute by a complex type: the name of the attribute and whether it is
 * required. The attribute declaration itself is found in the complex type, or among the global
 * declarations of the schema.
 */
public final class AttributeUse implements Serializable
{
    private Name name;
    private boolean required;

    public AttributeUse(Name name, boolean required)
    {
        this.name = name;
        this.required = required;
    }

    public Name getName()
    {
        return name;
    }

    public boolean isRequired()
    {
        return required;
    }
}
