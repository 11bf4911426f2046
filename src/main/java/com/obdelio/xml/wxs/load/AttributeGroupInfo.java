/*
 * Holds an attribute group, either one defined by name or one pointing to another by ref, with its
 * attributes, nested group references and optional wildcard. init walks the element's children
 * once and fills these in document order. Later, toAttributeUse and toAttributeWildcard resolve
 * ref through LoadState and flatten the referenced group into the owning complex type's attribute
 * uses and wildcard list, recursing into nested groups.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.wxs.validate.ComplexType;

import java.util.Vector;

final class AttributeGroupInfo extends Info {
    public AttributeGroupInfo(Info parent) {
        super(parent);
    }

    public Name ref = null;

    public AttributeInfo[] attributeInfo = null;
    public AttributeGroupInfo[] attributeGroupInfo = null;
    public AnyAttributeInfo anyAttributeInfo = null;

    /**
     * Each add copies the array into one a slot longer, so the array is always exactly full and
     * keeps insertion order; null means nothing has been added yet.
     */
    public void add(AttributeInfo attr) {
        if (attributeInfo == null) {
            attributeInfo = new AttributeInfo[] {attr};
        } else {
            AttributeInfo[] tmp = new AttributeInfo[attributeInfo.length + 1];
            System.arraycopy(attributeInfo, 0, tmp, 0, attributeInfo.length);
            tmp[attributeInfo.length] = attr;
            attributeInfo = tmp;
        }
    }

    public void add(AttributeGroupInfo attrGroup) {
        if (attributeGroupInfo == null) {
            attributeGroupInfo = new AttributeGroupInfo[] {attrGroup};
        } else {
            AttributeGroupInfo[] tmp
                = new AttributeGroupInfo[attributeGroupInfo.length + 1];
            System.arraycopy(attributeGroupInfo, 0, tmp, 0,
                             attributeGroupInfo.length);
            tmp[attributeGroupInfo.length] = attrGroup;
            attributeGroupInfo = tmp;
        }
    }

    public void init(Element element, SchemaInfo schemaInfo,
                     LoadContext context, SchemaErrors problems, SchemaErrors loadErrors) {
        super.init(element, schemaInfo, context, problems, loadErrors);
        // ref is read only when no name is present, so a named group keeps ref null.
        name = getNCNameAttribute(element, _NAME, schemaInfo.targetNamespace, null);
        if (name == null) {
            ref = getQNameAttribute(element, _REF, null);
        }

        for (Node node = element.getFirstChild(); node != null;
                 node = node.getNextSibling()) {
            // Only element children are considered.
            if (node.getType() != Node.Type.ELEMENT) {
                continue;
            }

            Element elem = (Element) node;
            Name name = elem.getName();
            if (name == XSD_ATTRIBUTE) {
                AttributeInfo ai = new AttributeInfo(this);
                ai.init(elem, schemaInfo, context, problems, loadErrors);
                add(ai);
            } else if (name == XSD_ATTRIBUTE_GROUP) {
                AttributeGroupInfo agi = new AttributeGroupInfo(this);
                agi.init(elem, schemaInfo, context, problems, loadErrors);
                add(agi);
            } else if (name == XSD_ANY_ATTRIBUTE) {
                anyAttributeInfo = new AnyAttributeInfo(this);
                anyAttributeInfo.init(elem, schemaInfo, context, problems, loadErrors);
                // Only the first anyAttribute child is kept, and any children after it are not
                // read.
                break; // Don't care about anything else.
            }
        }
    }

    public boolean toAttributeUse(Vector uses, Vector prohibitedNames,
                                  ComplexType owner, LoadState state) {
        // The group expanded is the one ref resolves to, not this object; a null lookup result
        // ends the expansion.
        AttributeGroupInfo attrGroup =
            state.getAttributeGroupInfo(ref, this, "ag-props-correct.1");
        if (attrGroup == null) {
            return false;
        }

        // This marks ref as being expanded. A group that reaches itself through nested
        // references is then reported instead of recursing without end. The mark is cleared below
        // so the same group can be referenced again elsewhere.
        if (state.detectCircularComponent(NamedComponent.ATTRIBUTE_GROUP, ref,
                                          this, "ag-props-correct.1")) {
            return false;
        }

        // valid records failure but the loops keep going, so every attribute and nested group of
        // the resolved group is processed even after one fails.
        boolean valid = true;

        AttributeInfo[] ai = attrGroup.attributeInfo;
        if (ai != null) {
            for (int i = 0; i < ai.length; ++i) {
                if (!ai[i].toAttributeUse(uses, prohibitedNames, owner, state)) {
                    valid = false;
                }
            }
        }
        AttributeGroupInfo[] agi = attrGroup.attributeGroupInfo;
        if (agi != null) {
            for (int i = 0; i < agi.length; ++i) {
                if (!agi[i].toAttributeUse(uses, prohibitedNames, owner, state)) {
                    valid = false;
                }
            }
        }

        // Runs whether or not a child failed, since failures only clear valid.
        state.undetectCircularComponent(NamedComponent.ATTRIBUTE_GROUP, ref);
        return valid;
    }

    /**
     * Unlike toAttributeUse, this pass reads only wildcards, and attributeInfo entries are not
     * visited.
     */
    public boolean toAttributeWildcard(Vector wildcards, LoadState state) {
        AttributeGroupInfo attrGroup =
            state.getAttributeGroupInfo(ref, this, "ag-props-correct.1");
        if (attrGroup == null) {
            return false;
        }

        boolean valid = true;

        // The resolved group's own wildcard is added before those of its nested groups, so the
        // vector holds wildcards in depth-first order.
        if (attrGroup.anyAttributeInfo != null) {
            wildcards.addElement(attrGroup.anyAttributeInfo.wildcard);
        }

        AttributeGroupInfo[] agi = attrGroup.attributeGroupInfo;
        if (agi != null) {
            for (int i = 0; i < agi.length; ++i) {
                if (!agi[i].toAttributeWildcard(wildcards, state)) {
                    valid = false;
                }
            }
        }

        return valid;
    }
}
