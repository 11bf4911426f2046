/*
 * Searches a subtree for elements carrying a given ID value, driven by the traversal inherited
 * from ElementHandler, which calls handleElement for each element with its declaration and type.
 * find stores the searched ID, the first-only flag and a fresh result list in fields, so two
 * searches on one instance must not overlap; it then runs the traversal and returns what was
 * collected. handleElement compares the normalized value of each declared ID-typed attribute with
 * the searched ID and, when xpointerSearch is set, also the text of simple-typed elements. toID
 * does the normalization through the attribute's or element's datatype.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.IDType;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.datatype.UnionType;

import java.util.ArrayList;
import java.util.Iterator;

final class IdFinder extends ElementHandler {
    private String searchedId;
    private boolean xpointerSearch;
    private boolean first;
    private ArrayList<Element> found;

    public IdFinder(Schema schema) {
        super(schema);
    }

    /**
     * Finds the elements having the searched ID in the subtree rooted at e, ancestor being its
     * validation root.
     *
     * @param first if true, stop searching after the first element found
     * @return the elements found, in document order; null if none
     */
    public Element[] find(Element ancestor, Element e, String searchedId, boolean first) {
        this.searchedId = searchedId;
        this.first = first;
        // A new list for each call keeps results of earlier searches out; it is dropped again
        // after the traversal so that no element stays referenced between calls.
        found = new ArrayList<Element>();

        traverse(e, ancestor);

        Element[] result =
            found.isEmpty() ? null : found.toArray(new Element[found.size()]);
        found = null;
        return result;
    }

    /**
     * Records a found element. Returns it, which stops the traversal, if only the first one is
     * searched.
     */
    private Object found(Element e) {
        found.add(e);
        return first ? e : null;
    }

    protected Object handleElement(Element e, ElementDeclaration decl,
                                   Type t) {
        // Without a declaration the attribute types are unknown, so the element is passed over and
        // the traversal goes on.
        if (decl == null) {
            return null;
        }

        // The attribute count is checked first so that elements without attributes skip the loop
        // entirely.
        if ((t instanceof ComplexType) && e.getAttributeCount() > 0) {
            ComplexType ct = (ComplexType) t;

            for (Iterator atts = e.getAttributes(); atts.hasNext();) {
                Attribute att = (Attribute) atts.next();
                Name name = att.name;
                AttributeDeclaration adecl = null;

                // Only attributes that the complex type lists are examined; the type's own
                // declaration is tried first and the schema's global declaration is the fallback.
                if (ct.containsAttributeField(name)) {
                    adecl = ct.getAttributeDeclaration(name);

                    if (adecl == null) {
                        adecl = schema.getAttributeDeclaration(name);
                    }
                }

                if (adecl != null) {
                    DataType dt = adecl.getDataType();
                    String idStr = toID(att.value, dt, e);

                    // idStr is null when the value is not a valid ID, so equals simply fails in
                    // that case.
                    if (searchedId.equals(idStr)) {
                        return found(e);
                    }
                }
            }
        }

        if (xpointerSearch && t instanceof SimpleType) {
            DataType dt = ((SimpleType) t).getDataType();
            String idStr = null;
            String text = e.getText();

            if (text != null) {
                idStr = toID(text, dt, e);
            }

            if (searchedId.equals(idStr)) {
                // An element whose content is the ID stands for its parent, so the parent is
                // recorded rather than the element itself.
                return found(e.getParentElement());
            }
        }

        return null;
    }

    private String toID(String str, DataType dt, Element e) {
        String result = null;

        if (dt instanceof IDType) {
            try {
                // valueOf yields the normalized form, so the comparison is made on that form; a
                // value the type rejects gives null and never matches.
                result = dt.valueOf(str, e).toString();
            } catch (InvalidDataException x) {
                result = null;
            }
        } else if (xpointerSearch && (dt instanceof UnionType)) {
            DataType[] memberTypes = ((UnionType) dt).getMemberTypes();

            boolean hasIdMember = false;

            for (int i = 0; i < memberTypes.length; ++i) {
                if (memberTypes[i] instanceof IDType) {
                    hasIdMember = true;
                    break;
                }
            }

            if (!hasIdMember) {
                return null;
            }

            for (int i = 0; i < memberTypes.length; ++i) {
                DataType memberType = memberTypes[i];

                try {
                    result = memberType.valueOf(str, e).toString();
                } catch (InvalidDataException x) {
                    result = null;
                }

                if (result != null) {
                    if (!(memberType instanceof IDType)) {
                        result = null; // not an ID
                    }
                    break;
                }
            }
        }

        return result;
    }
}
