/*
 * Finds an element by ID value: find stores the searched id and returns the result of traverse
 * cast to Element. handleElement checks each ID-typed attribute of an element, returning the
 * element on a match and null otherwise.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Structure;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.wxs.datatype.IDType;

final class IdFinder extends ElementHandler
{
    private String searchedId;

    public Element find(Element root, ElementType rootType, String id)
    {
        searchedId = id;
        return (Element) traverse(root, rootType);
    }

    protected Object handleElement(Element element, 
                                   ElementType elementType,
                                   Structure structure)
    {
        for (int i = 0; i < structure.attributeFieldCount; ++i) {
            Name name = structure.attributeNames[i];

            AttributeType attrType = elementType.getAttributeType(
                                                    structure.attributeFields[i], 
                                                    name);
            if (attrType != null) {
                DataType attrDataType = attrType.getAttributeDataType();

                // Only attributes whose data type is an IDType are compared. Other attributes with
                // the same value do not match.
                if (attrDataType instanceof IDType) {
                    String idString = element.getAttribute(name);
                    idString = idString.trim(); // !
                    // The attribute value is trimmed but the searched id is not, so the id must be
                    // given without surrounding spaces and must be non-null.
                    if (searchedId.equals(idString)) {
                        return element;
                    }
                } 
            }
        }

        return null; // continue.
    }
}
