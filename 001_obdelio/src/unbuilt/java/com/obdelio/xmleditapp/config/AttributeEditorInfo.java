/*
 * Reads and writes the configuration that binds an attribute name and an element pattern to the
 * choice and editor factories used by SetAttribute. load parses one configuration element. It
 * requires an attribute name and an elementMatches pattern, then reads an optional first child
 * that is either a class instance or a list element. It builds an Extension and puts it at the end
 * of the extensions array, replacing any equal entry. parseList and parseItem turn a list element
 * into either fixed items or expressions that select items from the document. save writes each
 * extension back as an attributeEditor element, and registerExtensions tags each extension with a
 * configuration name and hands it to SetAttribute.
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

/**
 * Configurable AttributeEditor instances. These instances are hooked
 * into {@link SetAttribute} and used by this command to edit attributes.
 */
public final class AttributeEditorInfo extends Info {
    //--------------------------------------------------------------------------
    // Configuration files
    //--------------------------------------------------------------------------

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

    //--------------------------------------------------------------------------
    // Construction
    //--------------------------------------------------------------------------

    // AttributeEditor instances.
    private SetAttribute.Extension[] extensions;

    /**
     Creates an empty AttributeEditorInfo.
     */
    public AttributeEditorInfo() {
	// Passing null makes the other constructor substitute an empty array, so the extensions field
	// is never null.
	this(null);
    }

    /**
     Creates an AttributeEditorInfo.

     @param extensions list of Extension objects.
     */
    public AttributeEditorInfo(SetAttribute.Extension[] extensions) {
	// A null argument becomes an empty array, so registerExtensions, load and save can loop over
	// the field without a null check.
	if (extensions == null)
	    extensions = new SetAttribute.Extension[0];
	this.extensions = extensions;
    }

    /**
     Copy constructor.
     */
    public AttributeEditorInfo copy() {
	// The array reference returned by getExtensions is passed on as is; this method does not copy
	// it.
	return new AttributeEditorInfo(getExtensions());
    }

    /**
     Returns extensions.

     @return list of Extension objects.
     */
    public SetAttribute.Extension[] getExtensions() {
	return extensions;
    }

    /**
     Registers the AttributeEditor instances hooked into this
     AttributeEditorInfo.

     @param configurationName name of the configuration with which
     extensions are associated.
     */
    public void registerExtensions(String configurationName)
    {
	// The configuration name is set on each extension before it is registered, so SetAttribute
	// receives it already tagged.
	for (SetAttribute.Extension ext : extensions) {
	    ext.setConfigurationName(configurationName);
	    SetAttribute.registerExtension(ext);
	}
    }

    //--------------------------------------------------------------------------
    // Loading
    //--------------------------------------------------------------------------

    public boolean load(Element element, LoadContext context,
			List<LoadError> errors)
    {
	// The result is null when the attribute is absent or blank; otherwise it is whatever
	// Name.parse gives for the trimmed value, with prefixes resolved against this element.
	Name attributeName = getNameAttribute(
	    element, ATTRIBUTE_ATTRIBUTE, false, element);

	if (attributeName == null) {
	    // An absent name and an unparseable name are reported under the same error key.
	    LoadError.add(errors, element, "missingOrInvalidAttribute",
 			  ATTRIBUTE_ATTRIBUTE.localPart);
	    return false;
	}

	PathPattern elementPattern = null;
	String elementMatches = null;
	{
	    // errmsg stays null when the attribute is absent or blank, and holds the parser's reason
	    // when parsing fails; the check below uses it to choose between missingAttribute and
	    // invalidAttribute2.
	    String errmsg = null;

	    elementMatches =
		element.getAttribute(ELEMENT_MATCHES_ATTRIBUTE);
	    if (elementMatches != null) {
		elementMatches = elementMatches.trim();
		if (elementMatches.length() > 0) {
		    try {
			elementPattern = ExprParser.parsePattern(
			    elementMatches, element);
		    } catch (ParseException ex) {
			errmsg = ThrowableUtil.reason(ex);
		    }
		}
	    }

	    if (elementPattern == null) {
		if (errmsg == null) {
		    LoadError.add(errors, element, "missingAttribute",
				  ELEMENT_MATCHES_ATTRIBUTE.localPart);
		} else {
		    LoadError.add(errors, element, "invalidAttribute2",
				  ELEMENT_MATCHES_ATTRIBUTE.localPart, errmsg);
		}
		return false;
	    }
	}

	// ---

	Name elementName;
	{
	    // The pattern "*" maps to Name.ANY_NAME. Any other text is parsed as a name, and
	    // saveExtension writes its comment only when the result is not null.
	    if ("*".equals(elementMatches)) {
		elementName = Name.ANY_NAME;
	    } else {
		elementName = Name.parse(elementMatches, true, element);
	    }
	}

	// ---

	SetAttribute.ChoicesFactory choicesFactory = null;
	SetAttribute.EditorFactory editorFactory = null;

	// Only the first child element is examined. With no child element, both factories stay null.
	Element kid = element.getChildElement(0);
	if (kid != null) {
	    Name kidName = kid.getName();

	    if (kidName == CLASS_ELEMENT) {
		Object instance =
		    InfoUtil.parseInstance(kid, true, false, null, null, errors);
		if (instance == null)
		    return false;

		// A single object may implement both interfaces, in which case it fills both factories.
		if (instance instanceof SetAttribute.EditorFactory)
		    editorFactory = (SetAttribute.EditorFactory) instance;
		if (instance instanceof SetAttribute.ChoicesFactory)
		    choicesFactory = (SetAttribute.ChoicesFactory) instance;

		if (choicesFactory == null && editorFactory == null) {
		    LoadError.add(
			errors, element, "unexpectedInstance",
			SetAttribute.EditorFactory.class.getName() + "|" +
			SetAttribute.ChoicesFactory.class.getName());
		    return false;
		}
	    } else if (kidName == LIST_ELEMENT) {
		// A list serves both as the source of choices and as the editor.
		SetAttribute.List list = parseList(kid, errors);
		if (list == null)
		    return false;

		choicesFactory = list;
		editorFactory = list;
	    } else {
		LoadError.add(errors, element, "unknownElement",
			      kidName.localPart);
		return false;
	    }
	}

	// ---

	SetAttribute.Extension ext =
	    new SetAttribute.Extension(
		attributeName, elementPattern, elementMatches, elementName,
		choicesFactory, editorFactory);

	{
	    // Remove first.

	    int extIndex = ArrayUtil.indexOf(extensions, ext);
	    // The Extension equal to the new one, as found by ArrayUtil.indexOf, is removed first, so
	    // a later definition replaces an earlier one and moves to the end.
	    if (extIndex >= 0)
		extensions = ArrayUtil.removeAt(extensions, extIndex);
	}
	// When the element has no child, both factories are null and the equal entry is only removed.
	// An attributeEditor element with no child therefore deletes an earlier definition.
	if (ext.choicesFactory != null || ext.editorFactory != null) {
	    // Append next.

	    extensions = ArrayUtil.append(extensions, ext);
	}

	return true;
    }

    private static Name getNameAttribute(
	Element element, Name attName, boolean allowPrivate,
	PrefixToNamespace prefixToNS)
    {
	Name result = null;

	String value = element.getAttribute(attName);
	// The value is trimmed inside the condition, so a value made only of whitespace yields null,
	// just like an absent attribute.
	if (value != null && (value = value.trim()).length() > 0)
	    result = Name.parse(value, true, prefixToNS);

	return result;
    }

    private static SetAttribute.List parseList(
	Element element, List<LoadError> errors)
    {
	// Both flags default to false when absent, which is why saveList writes them only when they
	// are true.
	final boolean allowAnyValue =
	    element.getBooleanAttribute(ALLOW_ANY_VALUE_ATTRIBUTE, false);
	final boolean allowMultipleValues =
	    element.getBooleanAttribute(ALLOW_MULTIPLE_VALUES_ATTRIBUTE, false);

	NodeSetExpr selectItemsExpr = null;
	String selectItemsString = null;

	StringExpr itemValueExpr = null;
	String itemValueString = null;

	StringExpr itemDescriptionExpr = null;
	String itemDescriptionString = null;

	SetAttribute.ListItem[] items = null;

	// ---

	if (element.hasAttribute(SELECT_ITEMS_ATTRIBUTE)) {
	    String errmsg = null;

	    selectItemsString = element.getAttribute(SELECT_ITEMS_ATTRIBUTE);
	    if (selectItemsString != null) {
		selectItemsString = selectItemsString.trim();
		if (selectItemsString.length() > 0) {
		    try {
			selectItemsExpr = ExprParser.parseNodeSetExpr(
			    selectItemsString, element);
		    } catch (ParseException ex) {
			errmsg = ThrowableUtil.reason(ex);
		    }
		}
	    }

	    if (selectItemsExpr == null) {
		if (errmsg == null) {
		    LoadError.add(errors, element, "missingAttribute",
				  SELECT_ITEMS_ATTRIBUTE.localPart);
		} else {
		    LoadError.add(errors, element, "invalidAttribute2",
				  SELECT_ITEMS_ATTRIBUTE.localPart, errmsg);
		}
		return null;
	    }

	    // ---

	    if (element.hasAttribute(ITEM_VALUE_ATTRIBUTE)) {
		itemValueString = element.getAttribute(ITEM_VALUE_ATTRIBUTE);
		if (itemValueString != null) {
		    itemValueString = itemValueString.trim();
		    if (itemValueString.length() > 0) {
			try {
			    itemValueExpr = ExprParser.parseStringExpr(
				itemValueString, element);
			} catch (ParseException ex) {
			    LoadError.add(errors, element, "invalidAttribute2",
					  ITEM_VALUE_ATTRIBUTE.localPart,
					  ThrowableUtil.reason(ex));
			    return null;
			}
		    }
		}
	    }

	    if (element.hasAttribute(ITEM_DESCRIPTION_ATTRIBUTE)) {
		itemDescriptionString =
		    element.getAttribute(ITEM_DESCRIPTION_ATTRIBUTE);
		if (itemDescriptionString != null) {
		    itemDescriptionString = itemDescriptionString.trim();
		    if (itemDescriptionString.length() > 0) {
			try {
			    itemDescriptionExpr = ExprParser.parseStringExpr(
				itemDescriptionString, element);
			} catch (ParseException ex) {
			    LoadError.add(errors, element, "invalidAttribute2",
					  ITEM_DESCRIPTION_ATTRIBUTE.localPart,
					  ThrowableUtil.reason(ex));
			    return null;
			}
		    }
		}
	    }

	} else {
	    ArrayList<SetAttribute.ListItem> tmp =
		new ArrayList<SetAttribute.ListItem>();

	    // Children that are not elements, such as text and comments, are skipped. Any element
	    // other than item is an error.
	    for (Node kid = element.getFirstChild();
		 kid != null;
		 kid = kid.getNextSibling()) {
		if (kid.getType() == Node.Type.ELEMENT) {
		    Element kidElem = (Element) kid;
		    Name kidName = kidElem.getName();
		    if (kidName == ITEM_ELEMENT) {
			SetAttribute.ListItem item = parseItem(kidElem, errors);
			if (item == null)
			    return null;

			tmp.add(item);
		    } else {
			LoadError.add(errors, kidElem, "unknownElement",
				      kidName.localPart);
			return null;
		    }
		}
	    }

	    // A fixed list needs at least one item.
	    if (tmp.size() == 0) {
		LoadError.add(errors, element, "invalidElement",
			      LIST_ELEMENT.localPart);
		return null;
	    }

	    items = tmp.toArray(SetAttribute.NO_LIST_ITEMS);
	}

	// ---

	// When not specified, whitespace is allowed only if an item
	// value contains a space.
	boolean allowWhitespace;
	// An explicit attribute always wins. For a dynamic list (items null) the values are not known
	// at load time, so the default is true. For fixed items "sans serif" and "mono", the value
	// "sans serif" contains a space, so the result is true; for items "a" and "b" it is false.
	if (element.hasAttribute(ALLOW_WHITESPACE_ATTRIBUTE) || items == null) {
	    allowWhitespace =
		element.getBooleanAttribute(ALLOW_WHITESPACE_ATTRIBUTE, true);
	} else {
	    allowWhitespace = false;
	    for (SetAttribute.ListItem item : items) {
		if (item.value.indexOf(' ') >= 0) {
		    allowWhitespace = true;
		    break;
		}
	    }
	}

	// ---

	if (items != null) {
	    // This builds a fixed list.
	    return new SetAttribute.List(
		items, allowAnyValue, allowWhitespace, allowMultipleValues);
	} else {
	    // This builds a dynamic list, keeping the source strings beside the parsed expressions so
	    // that saveList can write them back.
	    return new SetAttribute.List(
		selectItemsExpr, selectItemsString,
		itemValueExpr, itemValueString,
		itemDescriptionExpr, itemDescriptionString,
		allowAnyValue, allowWhitespace, allowMultipleValues);
	}
    }

    /**
     * The item value is the element's text and must not be null or empty. A description attribute
     * that is present but empty is rejected, while an absent one gives null.
     */
    private static SetAttribute.ListItem parseItem(
	Element element, List<LoadError> errors)
    {
	String value = element.getText();
	if (value == null || value.length() == 0) {
	    LoadError.add(errors, element, "invalidElement",
			  ITEM_ELEMENT.localPart);
	    return null;
	}

	String description = element.getTokenAttribute(DESCRIPTION_ATTRIBUTE,
						       null);
	if (description != null && description.length() == 0) {
	    LoadError.add(errors, element, "invalidAttribute",
			  DESCRIPTION_ATTRIBUTE.localPart);
	    return null;
	}

	return new SetAttribute.ListItem(value, description);
    }

    //--------------------------------------------------------------------------
    // Saving
    //--------------------------------------------------------------------------

    public boolean save(NamespaceToPrefixes nsToPrefix, Element parent)
    {
	// false means nothing was written to parent.
	if (extensions.length == 0)
	    return false;

	for (SetAttribute.Extension ext : extensions)
	    saveExtension(ext, nsToPrefix, parent);

	return true;
    }

    private static void saveExtension(
	SetAttribute.Extension ext,
	NamespaceToPrefixes nsToPrefix, Element parent)
    {
	// Each extension becomes its own attributeEditor element appended to parent.
	Element attrEditorElem = new Element(
	    Name.get(Namespace.CONFIGURATION, "attributeEditor"));

	parent.appendChild(attrEditorElem);

	attrEditorElem.putAttribute(
	    ATTRIBUTE_ATTRIBUTE, ext.attributeName.format(true, nsToPrefix));

	attrEditorElem.putAttribute(
	    ELEMENT_MATCHES_ATTRIBUTE, ext.elementPatternString);

	// The element name is written only as a comment; load derives it again from elementMatches.
	if (ext.elementName != null) {
	    String elementName;
	    if (ext.elementName == Name.ANY_NAME) {
		elementName = "*";
	    } else {
		elementName = ext.elementName.format(true, nsToPrefix);
	    }

	    attrEditorElem.appendChild(
		new Comment("elementName=" + elementName));
	}

	// ---

	Object instance = null;
	SetAttribute.List list = null;

	// A List fills both factories and is saved as a list element. Otherwise a choices factory is
	// saved in preference to an editor factory, and the editor factory is saved only when there is
	// no choices factory.
	if (ext.choicesFactory != null) {
	    if (ext.choicesFactory instanceof SetAttribute.List) {
		// editorFactory != null
		list = (SetAttribute.List) ext.choicesFactory;
	    } else {
		instance = ext.choicesFactory;
	    }
	} else if (ext.editorFactory != null) {
	    instance = ext.editorFactory;
	}

	if (instance != null) {
	    InfoUtil.saveInstance(instance, attrEditorElem);
	} else { // list != null
	    saveList(list, nsToPrefix, attrEditorElem);
	}
    }

    private static void saveList(
	SetAttribute.List list,
	NamespaceToPrefixes nsToPrefix, Element attrEditorElem)
    {
	Element listElem = new Element(LIST_ELEMENT);
	attrEditorElem.appendChild(listElem);

	// allowWhitespace is always written because its load default depends on the items. The other
	// two flags are written only when true, which matches their false defaults.
	if (list.allowAnyValue) {
	    listElem.putAttribute(ALLOW_ANY_VALUE_ATTRIBUTE, "true");
	}

	listElem.putAttribute(
	    ALLOW_WHITESPACE_ATTRIBUTE,
	    Boolean.toString(list.allowWhitespace));

	if (list.allowMultipleValues) {
	    listElem.putAttribute(ALLOW_MULTIPLE_VALUES_ATTRIBUTE, "true");
	}

	// Fixed items are written as item children. A dynamic list writes its expression strings
	// instead.
	if (list.items != null) {
	    for (SetAttribute.ListItem item : list.items)
		saveItem(item, listElem);
	} else {
	    listElem.putAttribute(
		SELECT_ITEMS_ATTRIBUTE, list.selectExprString);

	    if (list.valueExprString != null)
		listElem.putAttribute(ITEM_VALUE_ATTRIBUTE, list.valueExprString);

	    if (list.descriptionExprString != null)
		listElem.putAttribute(
		    ITEM_DESCRIPTION_ATTRIBUTE, list.descriptionExprString);
	}
    }

    /**
     * The value is written as a text child so that parseItem reads it back through getText. The
     * description is written only when it is not null.
     */
    private static void saveItem(SetAttribute.ListItem item, Element listElem)
    {
	Element itemElem = new Element(ITEM_ELEMENT);
	listElem.appendChild(itemElem);

	if (item.description != null) {
	    itemElem.putAttribute(DESCRIPTION_ATTRIBUTE, item.description);
	}

	itemElem.appendChild(new Text(item.value));
    }
}
