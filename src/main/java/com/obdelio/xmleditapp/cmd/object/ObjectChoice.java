/*
 * Collects and ranks the parts of an XML element whose value can denote a resource: the element's
 * own text, or attributes whose types look like URIs or binary data. list must make the
 * ElementEditor edit the given element before reading its types. It always returns at least one
 * choice, falling back to the element as XML. Choices sort by descending weight; at equal weight,
 * attributes come in name order before the element. choose lets the user pick one of them.
 */
package com.obdelio.xmleditapp.cmd.object;

import com.obdelio.guiutil.ItemChooserDialog;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.wxs.datatype.AnyURIType;
import com.obdelio.xml.wxs.datatype.Base64BinaryType;
import com.obdelio.xml.wxs.datatype.HexBinaryType;
import com.obdelio.xml.wxs.datatype.NormalizedStringType;
import com.obdelio.xml.wxs.datatype.StringType;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.form.ResourceType;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * An object on which to act: either an element or one of its attributes,
 * together with the type of resource its value denotes.
 */
public final class ObjectChoice implements Comparable<ObjectChoice> {
    public final Element element;
    public final Name attributeName; // or null
    public final ResourceType resourceType;

    // From 0 to 3. The bigger weight, the more relevant or important the
    // ObjectChoice.
    public final int weight;

    public ObjectChoice(Element el, Name attrName,
                        ResourceType resType, int weight) {
        this.element = el;
        this.attributeName = attrName;
        this.resourceType = resType;
        this.weight = weight;
    }

    /**
     * Higher weight sorts first; at equal weight, attributes come before the element and are
     * ordered by Name.compareTo. For example, an element at weight 3 precedes an attribute at 2,
     * but at 2 against 2 the attribute comes first. The subtraction cannot overflow for weights in
     * 0..3.
     */
    public int compareTo(ObjectChoice id) {
        if (weight == id.weight) {
            if (this.attributeName == null &&
                id.attributeName == null) {
                return 0;
            } else if (this.attributeName == null) {
                return 1;
            } else if (id.attributeName == null) {
                return -1;
            } else {
                return this.attributeName.compareTo(
                    id.attributeName);
            }
        } else {
            return id.weight - weight;
        }
    }

    // From Object.
    public String toString() {
        // Attribute names are formatted qualified and element names unqualified, both in the
        // context of the element.
        if (attributeName != null) {
            String s =
                attributeName.format(/*qualify=*/true, this.element);
            return Msg.msg("VO.attributeChoice", s);
        } else {
            String s =
                this.element.getName().format(/*qualify=*/false, this.element);
            return Msg.msg("VO.elementChoice", s);
        }
    }

    // ------------------------------------------------------------------------

    private static final Name HREF = Name.get(Namespace.NONE, "href");

    /**
     * Collects the ObjectChoice's potentially attached to the current element
     * and returns them in the form of an array.
     *
     * @return Returned array contains at least one element.
     */
    public static ObjectChoice[] list(DocumentView docView, Element el) {
        // outSpecific is reused as an out-parameter by every toResourceType call.
        ArrayList choices = new ArrayList();
        boolean[] outSpecific = new boolean[1];

        ElementEditor view = docView.getElementEditor();
        // The type lookups below read from the edited element, so this call must come first.
        view.editElement(el); // Must!

        DataType dt = view.getEditedElementType().getElementDataType();

        // The element text counts only if it is non-blank, not "???", and its type maps to a
        // resource type; it then gets weight 3.
        if (dt != null) {
            String elValue = el.getText();

            if (elValue != null &&
                (elValue = elValue.trim()).length() > 0 &&
                !"???".equals(elValue)) {
                ResourceType rt = toResourceType(dt, false, outSpecific);

                if (rt != ResourceType.UNSPECIFIED) {
                    choices.add(new ObjectChoice(el, null, rt, 3));
                }
            }
        }

        // Otherwise the element is offered as XML. It gets weight 3 when its namespace object
        // differs from its parent's and 0 otherwise; a root element has no parent and gets 0.
        if (choices.size() == 0) {
            Namespace parentNs = null;
            Element parent = el.getParentElement();
            if (parent != null) {
                parentNs = parent.getNamespace();
            }

            int weight = 0;
            if (parentNs != null && el.getNamespace() != parentNs) {
                // Looks like a potentially useful link to some element in the
                // associated schema.
                weight = 3;
            }

            choices.add(new ObjectChoice(el, null, ResourceType.XML, weight));
        }

        if (el.getAttributeCount() > 0) {
            for (Iterator i = el.getAttributes(); i.hasNext(); ) {
                Attribute a = (Attribute) i.next();

                Name name = a.name;
                String attrValue;

                // Attribute weight gets one point for a specific type and one for not being
                // removable. So a non-removable anyURI attribute scores 2, and a removable
                // plain-string one scores 0.
                if ((attrValue = a.value.trim()).length() != 0 &&
                    !"???".equals(attrValue)) {
                    Field field = view.getEditedAttributeField(name);

                    if (field != null) {
                        dt = view.getAttributeType(field, name).
                            getAttributeDataType();

                        ResourceType rt = toResourceType(dt, true, outSpecific);

                        if (rt != ResourceType.UNSPECIFIED) {
                            int weight = 0;
                            if (outSpecific[0]) {
                                ++weight;
                            }
                            boolean concrete =
                                !view.isRemovableAttribute(name);
                            if (concrete) {
                                ++weight;
                            }
                            choices.add(new ObjectChoice(el, name, rt, weight));
                        } else if (el.getName() == Name.XI_INCLUDE &&
                                   name == HREF) {
                            choices.add(new ObjectChoice(
                                            el, HREF, ResourceType.ANY_URI, 2));
                        }
                    }
                }
            }
        }

        ObjectChoice[] ids = new ObjectChoice[choices.size()];
        choices.toArray(ids);

        if (ids.length > 1) {
            Arrays.sort(ids);
        }

        return ids;
    }

    /**
     * anyURI, base64Binary and hexBinary map directly and set outSpecific. For attributes only, a
     * string type without enumerated values that is not a normalizedString also maps to anyURI,
     * but not as specific. A null dt gives UNSPECIFIED.
     */
    private static ResourceType toResourceType(
        DataType dt, boolean typeIsExplicit, boolean[] outSpecific) {
        ResourceType rt = ResourceType.UNSPECIFIED;
        outSpecific[0] = false;

        if (dt instanceof AnyURIType) {
            rt = ResourceType.ANY_URI;
            outSpecific[0] = true;
        } else if (dt instanceof Base64BinaryType) {
            rt = ResourceType.BASE64_BINARY;
            outSpecific[0] = true;
        } else if (dt instanceof HexBinaryType) {
            rt = ResourceType.HEX_BINARY;
            outSpecific[0] = true;
        } else if (typeIsExplicit) {
            if (dt instanceof StringType &&
                dt.getEnumeratedValues() == null &&
                !(dt instanceof NormalizedStringType)) {
                rt = ResourceType.ANY_URI;
            }
        }

        return rt;
    }

    /**
     * Presents a ObjectChoice chooser to the user and returns the chosen item.
     * User may press the cancel button. In which case the returned value is
     * null.
     */
    public static ObjectChoice choose(DocumentView docView,
                                     ObjectChoice[] choices) {
        ItemChooserDialog chooser =
            new ItemChooserDialog(
                docView.getPanel(), Msg.msg("VO.chooseObject"), 10, 40);
        chooser.setSingleClick(true);

        // The cast holds because the chooser is given only ObjectChoice items.
        return (ObjectChoice) chooser.chooseItem(choices);
    }
}
