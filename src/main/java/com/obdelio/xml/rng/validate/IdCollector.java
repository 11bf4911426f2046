/*
 * Collects ID and IDREF/IDREFS attribute values from an element tree for later cross-checking.
 * collect stores the caller's map and list in fields and then calls traverse, and handleElement
 * reads those fields for each element it receives with its type and structure. Each ID value maps
 * to one IdEntry that lists every element carrying it. IDREF values are grouped into one IdRefItem
 * per element, appended to the list. Passing null for the map or the list turns off that kind of
 * collection.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.IdEntry;
import com.obdelio.xml.validate.IdRefItem;
import com.obdelio.xml.validate.Structure;
import com.obdelio.xml.name.Name;
import com.obdelio.util.XMLText;
import com.obdelio.xml.wxs.datatype.IDREFSType;
import com.obdelio.xml.wxs.datatype.IDREFType;
import com.obdelio.xml.wxs.datatype.IDType;

import java.util.List;
import java.util.Map;

final class IdCollector extends ElementHandler
{
    private Map ids;
    private List idRefs;

    public void collect(Element root, ElementType rootType, Map ids, List idRefs)
    {
        // The fields must be set before traverse runs, because handleElement reads them. They stay
        // set after the call returns.
        this.ids = ids;
        this.idRefs = idRefs;
        traverse(root, rootType);
    }

    protected Object handleElement(Element element,
                                   ElementType elementType,
                                   Structure structure)
    {
        // attributeNames and attributeFields are parallel arrays, and only the first
        // attributeFieldCount entries are valid.
        for (int i = 0; i < structure.attributeFieldCount; ++i) {
            Name name = structure.attributeNames[i];

            AttributeType attrType = elementType.getAttributeType(
                                                    structure.attributeFields[i], 
                                                    name);
            // An attribute whose type is not found is skipped entirely.
            if (attrType != null) {
                DataType attrDataType = attrType.getAttributeDataType();

                if (ids != null && (attrDataType instanceof IDType)) {
                    // The value is trimmed before the NCName check, so " a1 " is stored as "a1". A
                    // value that is still not an NCName is ignored without error.
                    String idString = element.getAttribute(name).trim(); // !
                    if (XMLText.isNCName(idString)) {
                        IdEntry idEntry = (IdEntry) ids.get(idString);
                        // The first occurrence creates the entry. Each later element with the same
                        // value is added to it, so an entry holding more than one element marks a
                        // duplicate.
                        if (idEntry == null) {
                            idEntry = new IdEntry(idString, element);
                            ids.put(idString, idEntry);
                        } else {
                            // Oups, duplicated id.
                            idEntry.addElement(element);
                        }
                    }
                }

                if (idRefs != null) {
                    if (attrDataType instanceof IDREFType) {
                        String idrefString = element.getAttribute(name).trim(); // !
                        if (XMLText.isNCName(idrefString)) {
                            IdRefItem idRefItem = null;
                            // Only the last list item is checked, using identity. Attributes of
                            // one element are handled together, so ref="a" followed by refs="b c"
                            // yields a single item holding a, b and c.
                            int size = idRefs.size();
                            if (size-1 >= 0) {
                                idRefItem = (IdRefItem) idRefs.get(size-1);
                                if (idRefItem.element != element) {
                                    idRefItem = null;
                                }
                            }

                            if (idRefItem == null) {
                                idRefItem = new IdRefItem(element, idrefString);
                                idRefs.add(idRefItem);
                            } else {
                                idRefItem.addIdRef(idrefString);
                            }
                        }
                    } else if (attrDataType instanceof IDREFSType) {
                        // THINK: Only *valid* IDREFSs are collected!
                        String[] idrefStrings = XMLText.splitList(element.getAttribute(name));
                        // One token that is not an NCName discards the whole attribute, including
                        // its valid tokens.
                        for (int j = 0; j < idrefStrings.length; ++j) {
                            if (! XMLText.isNCName(idrefStrings[j])) {
                                idrefStrings = null;
                                break;
                            }
                        }

                        if (idrefStrings != null) { 
                            IdRefItem idRefItem = null;
                            int size = idRefs.size();
                            if (size-1 >= 0) {
                                idRefItem = (IdRefItem) idRefs.get(size-1);
                                if (idRefItem.element != element) {
                                    idRefItem = null;
                                }
                            }

                            if (idRefItem == null) {
                                idRefItem = new IdRefItem(element, idrefStrings);
                                idRefs.add(idRefItem);
                            } else {
                                idRefItem.addIdRefs(idrefStrings);
                            }
                        }
                    }
                }
            }
        }

        return null; // continue.
    }
}
