/*
 * Holds the custom attribute editor extensions of a configuration and converts them between
 * configuration XML and SetAttribute.Extension objects. load handles one attributeEditor element
 * per call and adds to or replaces entries in the extensions array. save writes one
 * attributeEditor element per entry back under a root element. registerExtensions stamps each
 * entry with the configuration name and hands it to SetAttribute. An editor is either a class
 * instance implementing SetAttribute.EditorFactory and/or ChoicesFactory, or a SetAttribute.List
 * built from literal item children or from XPath expressions.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.NodeSetExpr;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xml.xpath.PathPattern;
import com.obdelio.xml.xpath.StringExpr;
import com.obdelio.xmledit.cmd.attribute.SetAttribute;

import java.util.ArrayList;
import java.util.List;

/** Configuration info for custom attribute editors. */
public final class AttributeEditorInfo extends Info {
    /**
     * Current extensions in the order load accepted them; the constructor substitutes an empty
     * array for null.
     */
    private SetAttribute.Extension[] extensions;

    public AttributeEditorInfo() {
        this(null);
    }

    public AttributeEditorInfo(SetAttribute.Extension[] extensions) {
        if (extensions == null) {
            extensions = new SetAttribute.Extension[0];
        }

        this.extensions = extensions;
    }

    public SetAttribute.Extension[] getExtensions() {
        return extensions;
    }

    /**
     * Each extension is given the configuration name before SetAttribute.registerExtension
     * receives it, in array order.
     */
    public void registerExtensions(String configurationName) {
        SetAttribute.Extension[] exts = extensions;

        for (int i = 0; i < exts.length; ++i) {
            SetAttribute.Extension e = exts[i];
            e.setConfigurationName(configurationName);

            SetAttribute.registerExtension(e);
        }
    }

    public AttributeEditorInfo copy() {
        // The copy shares the extensions array: load replaces the field
        // rather than writing into it.
        return new AttributeEditorInfo(getExtensions());
    }

    public boolean load(Element root, LoadContext context,
                        List<LoadError> errors) {
        // The attribute to edit is required; a missing or blank value records an error and leaves
        // extensions unchanged.
        Name attributeName = getNameAttribute(root, AttributeEditorInfo.ATTRIBUTE_ATTRIBUTE,
                                              false, root);
        if (attributeName == null) {
            LoadError.add(errors, root, "missingOrInvalidAttribute",
                          "attribute");
            return false;
        }

        String string;
        PathPattern elementPattern = null;

        String reason = null;

        // A present but blank elementMatches counts as missing; on a parse failure the parser's
        // reason is kept so the error below can report it.
        string = root.getAttribute(AttributeEditorInfo.ELEMENT_MATCHES_ATTRIBUTE);
        if (string != null) {
            string = string.trim();

            if (string.length() > 0) {
                try {
                    elementPattern = ExprParser.parsePattern(string, root);
                } catch (ParseException e) {
                    reason = ThrowableUtil.reason(e);
                }
            }
        }

        if (elementPattern == null) {
            if (reason == null) {
                LoadError.add(errors, root, "missingAttribute",
                              "elementMatches");
            } else {
                LoadError.add(errors, root, "invalidAttribute2",
                              "elementMatches",
                              reason);
            }

            return false;
        }

        Name elementName;

        // The pattern text also yields an element name: "*" maps to Name.ANY_NAME, and any other
        // text goes to Name.parse with the root element as the prefix resolver.
        if ("*".equals(string)) {
            elementName = Name.ANY_NAME;
        } else {
            elementName = Name.parse(string, true, root);
        }

        Object instance;
        SetAttribute.ChoicesFactory choicesFactory = null;
        SetAttribute.EditorFactory editorFactory = null;

        // Only the first child element is examined; with no child both factories stay null, which
        // turns this declaration into a removal below.
        Element child = root.getChildElement(0);

        if (child != null) {
            Name name = child.getName();

            if (name == CLASS_ELEMENT) {
                instance = InfoUtil.parseInstance(child, true, false, null, null, errors);
                if (instance == null) {
                    return false;
                }

                // Both checks run, so a class implementing both interfaces fills both factories; a
                // class implementing neither is an error.
                if (instance instanceof SetAttribute.EditorFactory) {
                    editorFactory = (SetAttribute.EditorFactory) instance;
                }
                if (instance instanceof SetAttribute.ChoicesFactory) {
                    choicesFactory = (SetAttribute.ChoicesFactory) instance;
                }

                if (choicesFactory == null && editorFactory == null) {
                    LoadError.add(errors, root, "unexpectedInstance",
                                  SetAttribute.EditorFactory.class.getName()+"|"+
                                  SetAttribute.ChoicesFactory.class.getName());
                    return false;
                }
            } else if (name == AttributeEditorInfo.LIST_ELEMENT) {
                // A list serves as both the choices factory and the editor factory.
                SetAttribute.List list = parseList(child, errors);
                if (list == null) {
                    return false;
                }

                choicesFactory = list;
                editorFactory = list;
            } else {
                LoadError.add(errors, root, "unknownElement",
                              name.localPart);
                return false;
            }
        }

        SetAttribute.Extension extension =
            new SetAttribute.Extension(
                attributeName, elementPattern, string, elementName,
                choicesFactory, editorFactory);

        // An existing entry that ArrayUtil.indexOf matches with the new one is removed first, so a
        // later declaration replaces an earlier one instead of duplicating it.
        int i = ArrayUtil.indexOf(extensions, extension);
        if (i >= 0) {
            extensions = ArrayUtil.removeAt(
                extensions, i);
        }

        // Appended only when a factory exists; e.g. an attributeEditor with no child removes a
        // matching earlier entry, adds nothing, and load still returns true.
        if (extension.choicesFactory != null || extension.editorFactory != null) {
            extensions = ArrayUtil.append(
                extensions, extension);
        }

        return true;
    }

    /**
     * Returns null when the attribute is absent or blank after trimming; otherwise the trimmed
     * text is parsed as a name, with p2ns resolving prefixes.
     */
    private static Name getNameAttribute(Element elem, Name attrName,
                                         boolean emptyIsNull,
                                         PrefixToNamespace p2ns) {
        Name result = null;

        String string = elem.getAttribute(attrName);
        if (string != null) {
            string = string.trim();

            if (string.length() > 0) {
                result = Name.parse(string, true, p2ns);
            }
        }

        return result;
    }

    /**
     * Builds a list editor in one of two modes: when selectItems is present the items come from
     * XPath expressions, otherwise from literal item children. On any invalid input it records an
     * error and returns null.
     */
    private static SetAttribute.List parseList(Element list, List<LoadError> errors) {
        boolean allowAnyValue = list.getBooleanAttribute(ALLOW_ANY_VALUE_ATTRIBUTE, false);
        boolean allowMultipleValues = list.getBooleanAttribute(ALLOW_MULTIPLE_VALUES_ATTRIBUTE, false);

        NodeSetExpr selectItemsExpr = null;
        String selectItemsExprString = null;
        StringExpr itemValueExpr = null;
        String itemValueExprString = null;
        StringExpr itemDescriptionExpr = null;
        String itemDescriptionExprString = null;
        SetAttribute.ListItem[] items = null;

        // selectItems must be non-blank and must parse as a node-set expression. itemValue and
        // itemDescription are optional; a blank value leaves its expression null, and a parse
        // failure aborts the list.
        if (list.hasAttribute(SELECT_ITEMS_ATTRIBUTE)) {
            String reason = null;

            selectItemsExprString = list.getAttribute(SELECT_ITEMS_ATTRIBUTE);
            if (selectItemsExprString != null) {
                selectItemsExprString = selectItemsExprString.trim();

                if (selectItemsExprString.length() > 0) {
                    try {
                        selectItemsExpr = ExprParser.parseNodeSetExpr(selectItemsExprString, list);
                    } catch (ParseException e) {
                        reason = ThrowableUtil.reason(e);
                    }
                }
            }

            if (selectItemsExpr == null) {
                if (reason == null) {
                    LoadError.add(errors, list, "missingAttribute",
                                  "selectItems");
                } else {
                    LoadError.add(errors, list, "invalidAttribute2",
                                  "selectItems",
                                  reason);
                }

                return null;
            }

            if (list.hasAttribute(ITEM_VALUE_ATTRIBUTE)) {
                itemValueExprString = list.getAttribute(ITEM_VALUE_ATTRIBUTE);
                if (itemValueExprString != null) {
                    itemValueExprString = itemValueExprString.trim();

                    if (itemValueExprString.length() > 0) {
                        try {
                            itemValueExpr = ExprParser.parseStringExpr(itemValueExprString, list);
                        } catch (ParseException e) {
                            LoadError.add(errors, list, "invalidAttribute2",
                                          "itemValue",
                                          ThrowableUtil.reason(e));
                            return null;
                        }
                    }
                }
            }

            if (list.hasAttribute(ITEM_DESCRIPTION_ATTRIBUTE)) {
                itemDescriptionExprString = list.getAttribute(ITEM_DESCRIPTION_ATTRIBUTE);
                if (itemDescriptionExprString != null) {
                    itemDescriptionExprString = itemDescriptionExprString.trim();

                    if (itemDescriptionExprString.length() > 0) {
                        try {
                            itemDescriptionExpr = ExprParser.parseStringExpr(itemDescriptionExprString, list);
                        } catch (ParseException e) {
                            LoadError.add(errors, list, "invalidAttribute2",
                                          "itemDescription",
                                          ThrowableUtil.reason(e));
                            return null;
                        }
                    }
                }
            }
        } else {
            // Literal mode skips non-element children and requires every child element to be an
            // item; the first bad item aborts the whole list.
            ArrayList<SetAttribute.ListItem> array = new ArrayList<SetAttribute.ListItem>();

            Node child = list.getFirstChild();

            while (child != null) {
                if (child.getType() == Node.Type.ELEMENT) {
                    Element el = (Element) child;
                    Name name = el.getName();

                    if (name == AttributeEditorInfo.ITEM_ELEMENT) {
                        SetAttribute.ListItem item = parseItem(el, errors);
                        if (item == null) {
                            return null;
                        }

                        array.add(item);
                    } else {
                        LoadError.add(errors, el, "unknownElement",
                                      name.localPart);
                        return null;
                    }
                }

                child = child.getNextSibling();
            }

            // A literal list needs at least one item.
            if (array.size() == 0) {
                LoadError.add(errors, list, "invalidElement",
                              "list");
                return null;
            }

            items =
                array.toArray(SetAttribute.NO_LIST_ITEMS);
        }

        boolean allowWhitespace;

        // Without an explicit allowWhitespace, a literal list allows whitespace only if some item
        // value contains a space: items "a b" and "c" give true, "a" and "c" give false. In
        // expression mode, or when the attribute is present, the attribute is read with default
        // true.
        if (list.hasAttribute(ALLOW_WHITESPACE_ATTRIBUTE) == false &&
            items != null) {
            allowWhitespace = false;

            for (int i = 0; i < items.length; ++i) {
                if (items[i].value.indexOf(' ') >= 0) {
                    allowWhitespace = true;
                    break;
                }
            }
        } else {
            allowWhitespace = list.getBooleanAttribute(ALLOW_WHITESPACE_ATTRIBUTE, true);
        }

        // Literal items take precedence; otherwise the parsed expressions are kept together with
        // their source strings so save can write the strings back.
        if (items != null) {
            return new SetAttribute.List(
                items, allowAnyValue, allowWhitespace, allowMultipleValues);
        } else {
            return new SetAttribute.List(
                selectItemsExpr, selectItemsExprString,
                itemValueExpr, itemValueExprString,
                itemDescriptionExpr, itemDescriptionExprString,
                allowAnyValue, allowWhitespace, allowMultipleValues);
        }
    }

    /**
     * The item's text is its value and must be non-empty; the description is optional but must not
     * be empty when given.
     */
    private static SetAttribute.ListItem parseItem(Element item, List<LoadError> errors) {
        String value = item.getText();
        if (value == null || value.length() == 0) {
            LoadError.add(errors, item, "invalidElement",
                          "item");
            return null;
        }

        String description = item.getTokenAttribute(
            AttributeEditorInfo.DESCRIPTION_ATTRIBUTE, null);
        if (description != null && description.length() == 0) {
            LoadError.add(errors, item, "invalidAttribute",
                          "description");
            return null;
        }

        return new SetAttribute.ListItem(value, description);
    }

    /**
     * Returns false without touching root when there is nothing to save; otherwise it appends one
     * element per extension in array order.
     */
    public boolean save(NamespaceToPrefixes n2p, Element root) {
        if (extensions.length == 0) {
            return false;
        }

        for (int i = 0; i < extensions.length; ++i) {
            saveExtension(extensions[i], n2p, root);
        }

        return true;
    }

    private static void saveExtension(SetAttribute.Extension extension,
                                      NamespaceToPrefixes n2p,
                                      Element root) {
        // The pattern is saved as its original source text, not re-formatted from the parsed
        // pattern.
        Element elem = new Element(Name.get(Namespace.CONFIGURATION, "attributeEditor"));
        root.appendChild(elem);

        elem.putAttribute(AttributeEditorInfo.ATTRIBUTE_ATTRIBUTE,
                          extension.attributeName.format(true, n2p));
        elem.putAttribute(AttributeEditorInfo.ELEMENT_MATCHES_ATTRIBUTE,
                          extension.elementPatternString);

        // The derived element name is written only as a comment; load does not read it back but
        // recomputes it from elementMatches.
        if (extension.elementName != null) {
            String elementName;

            if (extension.elementName == Name.ANY_NAME) {
                elementName = "*";
            } else {
                elementName = extension.elementName.format(true, n2p);
            }

            elem.appendChild(new Comment("elementName="+elementName));
        }

        Object instance = null;
        SetAttribute.List list = null;

        // A SetAttribute.List choices factory is saved as a list element; any other factory is
        // saved as a class instance, with the choices factory taking priority over the editor
        // factory. Extensions built by load always have at least one factory.
        if (extension.choicesFactory != null) {
            if (extension.choicesFactory instanceof SetAttribute.List) {
                list = (SetAttribute.List)extension.choicesFactory;
            } else {
                instance = extension.choicesFactory;
            }
        } else if (extension.editorFactory != null) {
            instance = extension.editorFactory;
        }

        if (instance != null) {
            InfoUtil.saveInstance(instance, elem);
        } else {
            saveList(list, n2p, elem);
        }
    }

    private static void saveList(SetAttribute.List list,
                                 NamespaceToPrefixes n2p,
                                 Element root) {
        Element list_ = new Element(LIST_ELEMENT);
        root.appendChild(list_);

        if (list.allowAnyValue) {
            list_.putAttribute(ALLOW_ANY_VALUE_ATTRIBUTE, "true");
        }

        // allowWhitespace is always written so that a reload keeps the stored value instead of
        // re-inferring it from spaces in the items. The other two flags are written only when
        // true, because load defaults them to false.
        list_.putAttribute(ALLOW_WHITESPACE_ATTRIBUTE,
                           Boolean.toString(list.allowWhitespace));

        if (list.allowMultipleValues) {
            list_.putAttribute(ALLOW_MULTIPLE_VALUES_ATTRIBUTE, "true");
        }

        // Literal items become child elements; otherwise the expression strings kept by parseList
        // are written, the optional ones only when non-null.
        if (list.items != null) {
            for (int j = 0; j < list.items.length; ++j) {
                saveItem(list.items[j], list_);
            }
        } else {
            list_.putAttribute(AttributeEditorInfo.SELECT_ITEMS_ATTRIBUTE,
                               list.selectExprString);

            if (list.valueExprString != null) {
                list_.putAttribute(AttributeEditorInfo.ITEM_VALUE_ATTRIBUTE,
                                   list.valueExprString);
            }

            if (list.descriptionExprString != null) {
                list_.putAttribute(AttributeEditorInfo.ITEM_DESCRIPTION_ATTRIBUTE,
                                   list.descriptionExprString);
            }
        }
    }

    private static void saveItem(SetAttribute.ListItem item, Element list) {
        Element item_ = new Element(AttributeEditorInfo.ITEM_ELEMENT);
        list.appendChild(item_);

        if (item.description != null) {
            item_.putAttribute(AttributeEditorInfo.DESCRIPTION_ATTRIBUTE,
                               item.description);
        }

        // The value is stored as text content, which is what parseItem reads back with getText.
        item_.appendChild(new Text(item.value));
    }

    /**
     * Element names are in the configuration namespace and attribute names in no namespace; load
     * compares child element names against these constants with ==.
     */
    public static final Name LIST_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "list");

    public static final Name ITEM_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "item");

    public static final Name ATTRIBUTE_ATTRIBUTE =
        Name.get(Namespace.NONE, "attribute");

    public static final Name ELEMENT_MATCHES_ATTRIBUTE =
        Name.get(Namespace.NONE, "elementMatches");

    public static final Name ALLOW_ANY_VALUE_ATTRIBUTE =
        Name.get(Namespace.NONE, "allowAnyValue");

    public static final Name ALLOW_WHITESPACE_ATTRIBUTE =
        Name.get(Namespace.NONE, "allowWhitespace");

    public static final Name ALLOW_MULTIPLE_VALUES_ATTRIBUTE =
        Name.get(Namespace.NONE, "allowMultipleValues");

    public static final Name SELECT_ITEMS_ATTRIBUTE =
        Name.get(Namespace.NONE, "selectItems");

    public static final Name ITEM_VALUE_ATTRIBUTE =
        Name.get(Namespace.NONE, "itemValue");

    public static final Name ITEM_DESCRIPTION_ATTRIBUTE =
        Name.get(Namespace.NONE, "itemDescription");

    public static final Name DESCRIPTION_ATTRIBUTE =
        Name.get(Namespace.NONE, "description");
}
