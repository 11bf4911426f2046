/*
 * Reads and writes the configuration form of a NodePathTags rule set. load turns each rule
 * element's attributes into one ElementTag per listed element name. It installs a new NodePathTags
 * only after every child has been read. save writes the same rules back inside a nodePathTags
 * element. Loading stops at the first bad child and leaves the previous rule set in place.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.sxpath.XPath;
import com.obdelio.xmledit.cmd.select.NodePathTags;

import java.util.ArrayList;
import java.util.List;

public final class NodePathTagsInfo extends Info  {
    public static final Name ELEMENT_ELEMENT = 
        Name.get(Namespace.CONFIGURATION, "element");

    public static final Name PARENT_ATTRIBUTE =
        Name.get(Namespace.NONE, "parent");
    public static final Name ATTRIBUTE_ATTRIBUTE =
        Name.get(Namespace.NONE, "attribute");
    public static final Name OP_ATTRIBUTE =
        Name.get(Namespace.NONE, "op");
    public static final Name VALUE_ATTRIBUTE =
        Name.get(Namespace.NONE, "value");
    public static final Name TAG_ATTRIBUTE =
        Name.get(Namespace.NONE, "tag");

    /**
     * Null means no rules are configured, in which case save writes nothing.
     */
    private NodePathTags nodePathTags;

    public NodePathTagsInfo() {
        this(null);
    }

    public NodePathTagsInfo(NodePathTags nodePathTags) {
        this.nodePathTags = nodePathTags;
    }

    /**
     * The copy refers to the same NodePathTags object rather than a duplicate.
     */
    @Override
    public NodePathTagsInfo copy() {
        return new NodePathTagsInfo(nodePathTags);
    }

    public NodePathTags getNodePathTags() {
        return nodePathTags;
    }

    @Override
    public boolean load(
        Element infoElement, LoadContext context, List<LoadError> errors) {

        ArrayList<NodePathTags.ElementTag> elementTagList = 
            new ArrayList<NodePathTags.ElementTag>();

        for(Node child = infoElement.getFirstChild(); 
            child != null; child = child.getNextSibling()) {

            // Text and other non-element children are ignored.
            if(child.getType() != Node.Type.ELEMENT) {
                continue;
            }
            Element element = (Element)child;

            Name name = element.getName();
            // Every element child must be a rule element; any other element aborts the whole load.
            if(name != ELEMENT_ELEMENT) {
                LoadError.add(errors, element, "unknownElement", name.localPart);
                return false;
            }

            // Without a name attribute elementNames stays null and the rule matches any element
            // name; a list with no items adds no rule for this child.
            Name[] elementNames = null;
            String[] tmp = 
                element.getListAttribute(NAME_ATTRIBUTE, null);
            if(tmp != null) {
                elementNames = new Name[tmp.length];

                for(int i = 0; i < tmp.length; ++i) {
                    String str = tmp[i];
                    if(str != null && (str = str.trim()).length() > 0) {
                        elementNames[i] = Name.parse(str, true, infoElement);
                    }

                    // A blank or unparsable item rejects the whole list rather than being skipped.
                    if(elementNames[i] == null) {
                        LoadError.add(errors, element, 
                                      "invalidAttribute", "name");
                        return false;
                    }
                }
            }

            XPath parent = null;
            String str = element.getAttribute(PARENT_ATTRIBUTE);
            // A blank parent attribute counts as absent.
            if(str != null && (str = str.trim()).length() > 0) {
                parent = XPath.fromString(str, infoElement);
                if(parent == null) {
                    LoadError.add(errors, element, 
                                  "invalidAttribute", "parent");
                    return false;
                }
            }

            Name attributeName = InfoUtil.getNameAttribute(
                element, ATTRIBUTE_ATTRIBUTE, infoElement);

            NodePathTags.StringOp op = null;
            String attributeValue = null;
            // op and value only matter with an attribute name, so they are read only then and
            // otherwise stay null.
            if(attributeName != null) {
                str = element.getAttribute(OP_ATTRIBUTE);
                if(str != null && (str = str.trim()).length() > 0) {
                    // An absent op stays null and becomes EQUALS in the ElementTag constructor.
                    op = NodePathTags.StringOp.fromString(str);
                    if(op == null) {
                        LoadError.add(errors, element, 
                                      "invalidAttribute", "op");
                        return false;
                    }
                }

                // The value is kept untrimmed; if absent, the attribute's presence alone decides
                // the match.
                attributeValue = element.getAttribute(VALUE_ATTRIBUTE);
            }

            // The tag must be present and non-empty, which also meets the format assertion in
            // ElementTag.
            String format = element.getTokenAttribute(TAG_ATTRIBUTE, null);
            if(format == null || format.length() == 0) {
                LoadError.add(errors, element, 
                              "missingAttribute", "tag");
                return false;
            }

            // Several names expand into one rule per name with the same remaining settings, in
            // document order, which matters because getTag stops at the first match.
            if(elementNames == null) {
                elementTagList.add(new NodePathTags.ElementTag(
                          null, parent, attributeName, op, 
                          attributeValue, format));
            } else {
                for(Name elementName : elementNames) {
                    elementTagList.add(new NodePathTags.ElementTag(
                              elementName, parent, attributeName, op, 
                              attributeValue, format));
                }
            }
        }

        // Rules replace nodePathTags only here, after all children are read; no rules gives null.
        int count = elementTagList.size();
        if(count == 0) {
            nodePathTags = null;
        } else {
            NodePathTags.ElementTag[] elementTags = 
                new NodePathTags.ElementTag[count];
            elementTagList.toArray(elementTags);
            nodePathTags = new NodePathTags(elementTags);
        }

        return true;
    }

    /**
     * Returns false and appends nothing when no rules are set.
     */
    @Override
    public boolean save(NamespaceToPrefixes ntop, Element infoElement) {
        if(nodePathTags == null) {
            return false;
        }

        Element element = new Element(
            Name.get(Namespace.CONFIGURATION, "nodePathTags"));
        infoElement.appendChild(element);

        for(NodePathTags.ElementTag elementTag: nodePathTags.elementTags) {
            Element child = new Element(ELEMENT_ELEMENT);
            element.appendChild(child);
            
            if(elementTag.name != null) {
                child.putAttribute(NAME_ATTRIBUTE, 
                                   elementTag.name.format(false, ntop));
            }
            if(elementTag.parent != null) {
                child.putAttribute(PARENT_ATTRIBUTE, 
                                   elementTag.parent.toString(ntop));
            }

            if(elementTag.attributeName != null) {
                child.putAttribute(ATTRIBUTE_ATTRIBUTE, 
                                   elementTag.attributeName.format(
                                       true, ntop));

                // EQUALS is left implicit, and load reads a missing op back as EQUALS.
                if(elementTag.op != NodePathTags.StringOp.EQUALS) {
                    child.putAttribute(OP_ATTRIBUTE, 
                                       elementTag.op.toString());
                }
                if(elementTag.attributeValue != null) {
                    child.putAttribute(VALUE_ATTRIBUTE, 
                                       elementTag.attributeValue);
                }
            }

            child.putAttribute(TAG_ATTRIBUTE, elementTag.format);
        }

        return true;
    }
}
