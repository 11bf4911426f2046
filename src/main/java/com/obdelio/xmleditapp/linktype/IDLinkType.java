package com.obdelio.xmleditapp.linktype;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.IDDataType;
import com.obdelio.xml.validate.Structure;
import com.obdelio.xml.wxs.datatype.IDREFSType;
import com.obdelio.xml.wxs.datatype.IDREFType;

/**
 * {@link LinkType} corresponding to IDs and their references.
 * A simple {@link IDLinkType} recognizes attributes of type {@code ID},
 * {@code IDREF} or {@code IDREFS}.
 */
public final class IDLinkType
    implements LinkType, LinkParser
{
    /**
     * Shared instance named "default".
     */
    public static final IDLinkType INSTANCE = new IDLinkType();

    /**
     * Name of this {@link IDLinkType} or {@code null}.
     */
    public String name;

    /**
     * Creates an {@link IDLinkType}.
     */
    public IDLinkType()
    {
        this(Constants.DEFAULT_LINK_TYPE_NAME);
    }

    /**
     * Creates an {@link IDLinkType}.
     */
    public IDLinkType(String name)
    {
        setName(name);
    }

    /**
     * Sets name of this {@link IDLinkType}.
     *
     * @param name name of this {@link IDLinkType} or {@code null}
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Returns name of this {@link IDLinkType}.
     *
     * @return name of this {@link IDLinkType} or {@code null}
     */
    public String getName()
    {
        return name;
    }

    /**
     * Tells whether this {@link LinkType} has global references.
     *
     * @return {@code true} for {@link IDLinkType}
     */
    public boolean hasGlobalRefs()
    {
        return true;
    }

    /**
     * Tells whether this {@link LinkType} needs {@link ElementType} instances.
     *
     * @return {@code true} for {@link IDLinkType}
     */
    public boolean needsElementType()
    {
        return true;
    }

    /**
     * Returns the {@link LinkParser} capable of parsing links of this
     * {@link LinkType}.
     *
     * @return this {@link IDLinkType}
     */
    public LinkParser getLinkParser()
    {
        // parseLink reads no instance state, so this object serves as its own parser.
        return this;
    }

    /**
     * Parses a link.
     *
     * @param elem {@link Element} to parse for links
     *
     * @param elemType its {@link ElementType}, used to find the types
     * of its attributes
     *
     * @param elemStruct the {@link Structure} of the element, giving
     * its attribute fields and attribute names
     *
     * @param refs where references found in attributes of type
     * {@code IDREF} or {@code IDREFS} are added, with a {@code null}
     * first argument. May be {@code null}.
     *
     * @param anchors where IDs found in attributes of type {@code ID}
     * are added. May be {@code null}.
     *
     * @param errors where error messages about invalid attribute values
     * are added. May be {@code null}.
     *
     * @return combination of {@code ERROR}, {@code LINK} or {@code ANCHOR}. 
     * {@code ERROR} indicates that {@code errors} received one or more new
     * elements. {@code LINK} indicates that {@code refs}
     * received one or more new references. {@code ANCHOR}
     * indicates that {@code anchors} received one or more new anchors.
     */
    public int parseLink(
        Element elem, ElementType elemType, Structure elemStruct, 
        RefList refs, StringList anchors, StringList errors) 
    {
        int r = 0;

        int count = elemStruct.attributeFieldCount;
        for (int i = 0; i < count; ++i)
        {
            Name attrName = elemStruct.attributeNames[i];
            Field field = elemStruct.attributeFields[i];
            AttributeType attrType = elemType.getAttributeType(field, attrName);
            // Attributes with no declared type are skipped entirely.
            if (attrType == null)
                continue;

            DataType dataType = attrType.getAttributeDataType();

            // With refs null, IDREF and IDREFS attributes are ignored, and no errors are reported
            // for them either.
            if (refs != null)
            {
                if (dataType instanceof IDREFType)
                {
                    // The value is trimmed before the NCName check, so " a1 " is accepted as "a1".
                    String name = elem.getAttribute(attrName).trim();

                    if (XMLText.isNCName(name))
                    {
                        // The first argument is null because an IDREF names an ID with no document
                        // URL.
                        refs.add(null, name);
                        r |= Constants.LINK;
                    }
                    else
                    if (errors != null)
                    {
                        // ERROR is set only when a message was actually added to errors.
                        errors.add(Msg.msg("invalidValue", name, "IDREF"));
                        r |= Constants.ERROR;
                    }
                }
                else
                if (dataType instanceof IDREFSType)
                {
                    String value = elem.getAttribute(attrName);
                    String[] names = XMLText.splitList(value);
                    int nameCount = names.length;

                    // The list is all or nothing. An empty list is invalid, and for "a b 1c" none
                    // of the three names is added because "1c" is not an NCName.
                    if (nameCount != 0)
                    {
                        for (int j = 0; j < nameCount; ++j)
                        {
                            if (!XMLText.isNCName(names[j]))
                            {
                                names = null; // invalid IDREFS
                                break;
                            }
                        }
                    }
                    else
                        names = null; // invalid IDREFS

                    if (names == null)
                    {
                        if (errors != null)
                        {
                            errors.add(Msg.msg("invalidValue", value, "IDREFS"));
                            r |= Constants.ERROR;
                        }
                    }
                    else
                    {
                        for (int j = 0; j < nameCount; ++j)
                        {
                            String name = names[j];
                            refs.add(null, name);
                            r |= Constants.LINK;
                        }
                    }
                }
            }

            // Checked independently of refs, so anchors are collected even when refs is null.
            if (anchors != null)
            {
                if (dataType instanceof IDDataType)
                {
                    String name = elem.getAttribute(attrName).trim();

                    if (XMLText.isNCName(name))
                    {
                        anchors.add(name);
                        r |= Constants.ANCHOR;
                    }
                    else
                    if (errors != null)
                    {
                        errors.add(Msg.msg("invalidValue", name, "ID"));
                        r |= Constants.ERROR;
                    }
                }
            }
        }

        // For example, an element with a valid ID and a valid IDREF returns LINK | ANCHOR, which
        // is 3.
        return r;
    }
}
