/*
 * Fills caller-supplied collections with the ID and IDREF values found in the subtree of one
 * element. The inherited traversal resolves each element's declaration and type and calls
 * handleElement for each, which looks up each attribute's declaration and records it by its
 * datatype: ID values go into a map keyed by their string form, and IDREF or IDREFS values go into
 * a list grouped per element. collect must set the collections before traversal starts, because
 * handleElement reads them from fields.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.IdEntry;
import com.obdelio.xml.validate.IdRefItem;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.IDREFSType;
import com.obdelio.xml.wxs.datatype.IDREFType;
import com.obdelio.xml.wxs.datatype.IDType;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.datatype.ListValue;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class IdCollector extends ElementHandler {
    private Map ids;
    private List idRefs;

    public IdCollector(Schema schema) {
        super(schema);
    }

    /**
     * Collects the IDs and IDREFs of the subtree rooted at e, ancestor being its validation
     * root.
     */
    public void collect(Element ancestor, Element e, Map ids, List idRefs) {
        // The fields carry the caller's collections into the traversal callbacks; a null map or
        // list turns off collecting of that kind.
        this.ids = ids;
        this.idRefs = idRefs;

        // If no declaration is found for e in the scope of ancestor, nothing is visited and the
        // collections stay unchanged.
        traverse(e, ancestor);
    }

    protected Object handleElement(Element e, ElementDeclaration decl,
                                   Type t) {
        // Returning null does not stop the walk: the base class still pushes the type, so children
        // of skipped elements are visited too.
        if (decl == null || (t instanceof SimpleType) || // defensive
            e.getAttributeCount() == 0) { // optim
            return null;
        }

        ComplexType ct = (ComplexType) t;

        for (Iterator atts = e.getAttributes(); atts.hasNext();) {
            Attribute att = (Attribute) atts.next();
            Name name = att.name;
            AttributeDeclaration adecl = null;

            // An attribute is only resolved if the complex type declares it as a field; a null
            // local declaration falls back to the schema's global one, the same way enterElement
            // resolves child elements.
            if (ct.containsAttributeField(name)) {
                adecl = ct.getAttributeDeclaration(name);

                if (adecl == null) {
                    adecl = schema.getAttributeDeclaration(name);
                }
            }

            if (adecl != null) {
                DataType dt = adecl.getDataType();

                if (ids != null && dt instanceof IDType) {
                    String idStr = null;

                    try {
                        // The value is parsed by the datatype and turned back into a string, so
                        // the map key is the parsed form; an invalid value is ignored here.
                        idStr = dt.valueOf(att.value,e).toString();
                    } catch (InvalidDataException x) {
                        idStr = null;
                    }

                    if (idStr != null) {
                        // Duplicate IDs share one entry: two elements with the same ID value
                        // produce a single IdEntry holding both elements.
                        IdEntry entry = (IdEntry) ids.get(idStr);

                        if (entry == null) {
                            entry = new IdEntry(idStr, e);
                            ids.put(idStr, entry);
                        } else {
                            entry.addElement(e);
                        }
                    }
                }

                if (idRefs != null) {
                    if (dt instanceof IDREFType) {
                        String idRefStr = null;

                        try {
                            idRefStr = dt.valueOf(att.value,e).toString();
                        } catch (InvalidDataException x) {
                            idRefStr = null;
                        }

                        if (idRefStr != null) {
                            // Each IdRefItem refers to only *one* Element.
                            // If the last IdRefItem is the right one then
                            // use it, instead of creating a new one.

                            IdRefItem item = null;
                            // The attributes of one element are handled one after another, so the
                            // last item belongs to e only if an earlier attribute of e already
                            // added one; for example, an element with two IDREF attributes yields
                            // one item holding two references.
                            int n = idRefs.size() - 1;

                            if (n >= 0) {
                                item = (IdRefItem) idRefs.get(n);

                                if (item.element != e) {
                                    item = null;
                                }
                            }

                            if (item == null) {
                                item = new IdRefItem(e, idRefStr);
                                idRefs.add(item);
                            } else {
                                item.addIdRef(idRefStr);
                            }
                        }
                    } else if (dt instanceof IDREFSType) {
                        String[] idRefStrs = null;

                        try {
                            // An IDREFS value parses to a list, and each of its items becomes a
                            // separate reference.
                            ListValue items = (ListValue)dt.valueOf(att.value,e);
                            idRefStrs = items.toStringArray();
                        } catch (InvalidDataException x) {
                            idRefStrs = null;
                        }

                        if (idRefStrs != null) {
                            IdRefItem item = null;
                            int n = idRefs.size() - 1;

                            if (n >= 0) {
                                item = (IdRefItem) idRefs.get(n);

                                if (item.element != e) {
                                    item = null;
                                }
                            }

                            if (item == null) {
                                item = new IdRefItem(e, idRefStrs);
                                idRefs.add(item);
                            } else {
                                item.addIdRefs(idRefStrs);
                            }
                        }
                    }
                }
            }
        }

        return null;
    }
}
