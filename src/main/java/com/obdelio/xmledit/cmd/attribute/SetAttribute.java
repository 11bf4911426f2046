package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.guiutil.EditText;
import com.obdelio.guiutil.ItemSelectorDialog;
import com.obdelio.guiutil.ItemsSelector;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.wxs.datatype.Base64BinaryType;
import com.obdelio.xml.wxs.datatype.DateTimeType;
import com.obdelio.xml.wxs.datatype.DateType;
import com.obdelio.xml.wxs.datatype.HexBinaryType;
import com.obdelio.xml.wxs.datatype.IDREFSType;
import com.obdelio.xml.wxs.datatype.IDREFType;
import com.obdelio.xml.wxs.datatype.IDType;
import com.obdelio.xml.wxs.datatype.TimeType;
import com.obdelio.xml.xpath.Converter;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContextImpl;
import com.obdelio.xml.xpath.NodeIterator;
import com.obdelio.xml.xpath.NodeSetExpr;
import com.obdelio.xml.xpath.Pattern;
import com.obdelio.xml.xpath.StringExpr;

import java.awt.Dialog;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;

/**
 * Set the value of an attribute.
 *
 * <p> An {@link Extension Extension} registered for an attribute, in a
 * specific context, provides a customized editor for this attribute.
 * Otherwise, a built-in editor is chosen according to the data type of
 * the attribute: ID/IDREF/IDREFS, date/time, base64/base16 binary or
 * enumeration.
 */
public final class SetAttribute {
    /**
     * This class holds only static members and is never instantiated.
     */
    private SetAttribute()
    {}

    //---------------------------------------------------------------
    // Lists
    //---------------------------------------------------------------

    /**
     * A ChoicesFactory and EditorFactory based on a fixed sequence of
     * items or on XPath expressions evaluated against the element.
     */
    public static final class List
        implements ChoicesFactory, EditorFactory
    {
        /**
         * Named choices.
         */
        public final ListItem[] items;

        /**
         * Choices represented as an XPath node-set expression.
         */
        public final NodeSetExpr selectExpr;

        /**
         * String form of selectExpr or null.
         */
        public final String selectExprString;

        /**
         * Value of choices represented as an XPath string expression.
         */
        public final StringExpr valueExpr;

        /**
         * String form of valueExpr or null.
         */
        public final String valueExprString;

        /**
         * Descriptions of choices represented as an XPath string
         * expression.
         */
        public final StringExpr descriptionExpr;

        /**
         * String form of descriptionExpr or null.
         */
        public final String descriptionExprString;

        /**
         * Whether this List allows values not included in it or not.
         */
        public final boolean allowAnyValue;

        /**
         * Whether this List allows entering values containing whitespace
         * or not.  This property is actually ignored when
         * allowMultipleValues is true.
         */
        public final boolean allowWhitespace;

        /**
         * Whether the List represented by this class can hold multiple
         * values.
         */
        public final boolean allowMultipleValues;

        /**
         * The character separating the values of a multi-valued attribute;
         * ' ' means any whitespace.
         */
        public final char valueSeparator;

        /**
         * Creates a List given its items.
         *
         * @param items the sequence of choices, in any order.
         * Duplicates are allowed.
         * @param allowAnyValue whether values not included in the list
         * are allowed.
         * @param allowWhitespace whether values containing whitespace
         * are allowed.
         * @param allowMultipleValues whether the attribute may hold
         * multiple values.
         */
        public List(ListItem[] items,
                    boolean allowAnyValue,
                    boolean allowWhitespace,
                    boolean allowMultipleValues)
        {
            this(items, allowAnyValue, allowWhitespace, allowMultipleValues,
                 ' ');
        }

        /**
         * Same as {@link #List(ListItem[], boolean, boolean, boolean)}
         * except that the multiple values of the attribute are separated by
         * <code>valueSeparator</code>.
         */
        public List(ListItem[] items,
                    boolean allowAnyValue,
                    boolean allowWhitespace,
                    boolean allowMultipleValues,
                    char valueSeparator)
        {
            // Duplicates collapse by value and the rest is sorted; for example, items "b", "a",
            // "b" become "a", "b". Of two items sharing a value, the one earlier in the array is
            // kept, with its description.
            this.items = sortUniqueItems(items);
            
            selectExpr = null;
            selectExprString = null;
            valueExpr = null;
            valueExprString = null;
            descriptionExpr = null;
            descriptionExprString = null;
            
            this.allowAnyValue = allowAnyValue;
            this.allowWhitespace = allowWhitespace;
            this.allowMultipleValues = allowMultipleValues;
            this.valueSeparator = valueSeparator;
        }

        /**
         * Creates a List given a selecting expression.
         *
         * @param selectExpr an XPath node-set expression selecting the
         * nodes used to build the items.
         * @param selectExprString a string form of selectExpr or null.
         * @param valueExpr an XPath string expression used to compute the
         * value part of each item.  If null, then each value part is
         * computed using the default interpretation of the node as a
         * string.
         * @param valueExprString a string form of valueExpr or null.
         * @param descriptionExpr an XPath string expression used to compute
         * the description part of each item or null, if no
         * description is desired.
         * @param descriptionExprString a string form of descriptionExpr
         * or null.
         * @param allowAnyValue whether values not included in the list
         * are allowed.
         * @param allowWhitespace whether values containing whitespace
         * are allowed.
         * @param allowMultipleValues whether the attribute may hold
         * multiple values.
         */
        public List(NodeSetExpr selectExpr,
                    String selectExprString,
                    StringExpr valueExpr,
                    String valueExprString,
                    StringExpr descriptionExpr,
                    String descriptionExprString,
                    boolean allowAnyValue,
                    boolean allowWhitespace,
                    boolean allowMultipleValues)
        {
            items = null;
            this.selectExpr = selectExpr;
            this.selectExprString = selectExprString;
            this.valueExpr = valueExpr;
            this.valueExprString = valueExprString;
            this.descriptionExpr = descriptionExpr;
            this.descriptionExprString = descriptionExprString;
            
            this.allowAnyValue = allowAnyValue;
            this.allowWhitespace = allowWhitespace;
            this.allowMultipleValues = allowMultipleValues;
            this.valueSeparator = ' ';
        }
                    
        /**
         * Computes the array of ListItems provided by this List for
         * specified element.
         */
        public ListItem[] listItems(Element element)
        {
            // Fixed items are returned as the same shared array on every call, so callers must not
            // modify it.
            if (items != null)
                return items;

            // Selected items are recomputed on every call, so the choices follow the current state
            // of the document.
            ArrayList list = new ArrayList();
            ExprContextImpl ectx = new ExprContextImpl();

            // An EvalException from the select expression, or from advancing the iterator, ends
            // the scan. The items gathered so far are still returned.
            try {
                NodeIterator ni = selectExpr.eval(element, ectx);
                XNode node;
                while ((node = ni.next()) != null) {
                    String value = null;
                    if (valueExpr == null) {
                        value = Converter.toString(node);
                    } else {
                        // A value expression that fails for one node drops only that node.
                        try {
                            value = valueExpr.eval(node, ectx);
                        } catch (EvalException exception) {
                        }
                    }

                    // Values are trimmed, and a blank value drops the node whatever its
                    // description.
                    if (value != null) {
                        value = value.trim();
                        if (value.length() == 0) {
                            value = null;
                        }
                    }

                    String description = null;
                    // The description is evaluated only for nodes kept as items. A failure or a
                    // blank result leaves the item without a description.
                    if (value != null) {
                        if (descriptionExpr != null) {
                            try {
                                description = descriptionExpr.eval(node, ectx);
                            } catch (EvalException exception) {
                            }
                        }
                        if (description != null) {
                            description = description.trim();
                            if (description.length() == 0) {
                                description = null;
                            }
                        }
                    }

                    if (value != null) {
                        list.add(new ListItem(value, description));
                    }
                }
            } catch (EvalException exception) {
            }

            // Nodes yielding the same value collapse into one item, and the result is sorted by
            // value.
            ListItem[] items1 = (ListItem[]) list.toArray(NO_LIST_ITEMS);
            items1 = sortUniqueItems(items1);
            return items1;
        }

        // From ChoicesFactory.
        public boolean allowAnyValue()
        {
            // allowMultipleValues implies allowAnyValue.
            return (allowAnyValue || allowMultipleValues);
        }

        // From ChoicesFactory.
        public boolean allowWhitespace()
        {
            // allowMultipleValues implies allowWhitespace.
            return (allowWhitespace || allowMultipleValues);
        }

        // From ChoicesFactory.
        public AutoCompletion.Choices createChoices(Element element,
                                                    Name attributeName,
                                                    boolean minimal)
        {
            AutoCompletion.Choices choices = null;
            if (minimal) {
                // getAll calls listItems on each request, so an XPath-based List is re-evaluated
                // against the element every time the choices are fetched.
                choices = new AutoCompletion.MinimalChoices(null) {
                        public Object[] getAll() {
                            return listItems(element);
                        }
                    };
            } else {
                choices = new AutoCompletion.SimpleChoices(null) {
                        public Object[] getAll() {
                            return listItems(element);
                        }
                    };
            }

            return choices;
        }

        // From EditorFactory.
        public Editor createEditor(java.awt.Dialog parent,
                                   Element element,
                                   Name attributeName,
                                   DataType dataType)
        {
            // A multi-valued List gets the selector editor, which consults neither the Choices nor
            // the whitespace flag.
            if (allowMultipleValues) {
                return new ListEditor(parent, element, attributeName);
            }

            AutoCompletion.Choices choices =
                createChoices(element, attributeName,
                              AutoCompletion.getPreferMinimalChoices());
            // The raw fields are passed here. Since allowMultipleValues is false at this point,
            // they equal what allowAnyValue() and allowWhitespace() return.
            return new SetAttributeDialog(parent, element, attributeName,
                                          choices, allowAnyValue, allowWhitespace);
        }

        // From EditorFactory.
        public Editor createEditor(java.awt.Frame parent,
                                   Element element,
                                   Name attributeName,
                                   DataType dataType)
        {
            // This mirrors the Dialog overload; the two must stay in step.
            if (allowMultipleValues) {
                return new ListEditor(parent, element, attributeName);
            }

            AutoCompletion.Choices choices =
                createChoices(element, attributeName,
                              AutoCompletion.getPreferMinimalChoices());
            return new SetAttributeDialog(parent, element, attributeName,
                                          choices, allowAnyValue, allowWhitespace);
        }

        private final class ListEditor implements Editor
        {
            public final java.awt.Component parentComponent;
            public final Element element;
            public final Name attributeName;

            public ListEditor(java.awt.Component parentComponent,
                              Element element,
                              Name attributeName)
            {
                this.parentComponent = parentComponent;
                this.element = element;
                this.attributeName = attributeName;
            }

            public String editAttributeValue(String attributeValue)
            {
                // Each token of the current value is matched by value against the items so that
                // its description is reused.
                ListItem[] listItems = listItems(element);
                ArrayList selectedList = new ArrayList();

                String[] tokens = (valueSeparator == ' ') ?
                    XMLText.splitList(attributeValue) :
                    StringUtil.split(attributeValue, valueSeparator);
                for (int i = 0; i < tokens.length; ++i) {
                    ListItem selectedItem = null;

                    for (int j = 0; j < listItems.length; ++j) {
                        if (tokens[i].equals(listItems[j].value)) {
                            selectedItem = listItems[j];
                            break;
                        }
                    }

                    // A token not in the list is kept as an item without description, so the
                    // current value is not lost.
                    if (selectedItem == null) {
                        selectedItem = new ListItem(tokens[i], null);
                    }

                    // ListItem equality is by value, so a value such as "a a" yields a single
                    // selected item.
                    if (! selectedList.contains(selectedItem)) {
                        selectedList.add(selectedItem);
                    }
                }

                ItemsSelector selector = new ItemsSelector(20, 40);
                selector.setListCellRenderer(AutoCompletion.RICH_CHOICE_RENDERER);

                selector.setItems(listItems,
                                  selectedList.toArray(NO_LIST_ITEMS));

                String title = Msg.msg("AE.valueOfAttribute",
                                       attributeName.format(true, element));
                Object[] selectedItems =
                    ItemsSelector.selectItems(parentComponent,
                                              title,
                                              selector,
                                              ItemsSelector.getDefaultIcon(),
                                              null); // helpContext
                if (selectedItems == null) {
                    return null;
                } else {
                    // The chosen items are joined with the separator; for example, "a" and "c"
                    // give "a c". A null selection is passed on as null.
                    return ItemsSelector.joinItems(valueSeparator, selectedItems);
                }
            }
        }
    }

    /**
     * A named List item.  Implements RichChoice.
     *
     * @see List
     * @see AutoCompletion.RichChoice
     */
    public static final class ListItem
        implements AutoCompletion.RichChoice, Comparable<ListItem>
    {
        /**
         * The value of this item.
         */
        public final String value;

        /**
         * The description of this item or null, if no description is
         * desired.
         */
        public final String description;

        /**
         * Optional.
         */
        public final URL location;

        /**
         * Creates a ListItem without location.
         *
         * @param value the value of this item.
         * @param description the description of this item or null, if no
         * description is desired.
         */
        public ListItem(String value, String description)
        {
            this(value, description, null);
        }

        /**
         * Creates a ListItem.
         *
         * @param value the value of this item.
         * @param description the description of this item or null, if no
         * description is desired.
         * @param location its URL or null.
         */
        public ListItem(String value, String description, URL location)
        {
            this.value = value;
            this.description = description;
            this.location = location;
        }

        // From RichChoice.
        public String getChoiceDescription()
        {
            return description;
        }

        // From RichChoice.
        public URL getChoiceLocation()
        {
            return location;
        }

        // From Object.
        public String toString()
        {
            return value;
        }

        // From Object.
        public int hashCode()
        {
            // value must not be null, since hashing, equality and ordering all read it. Equality
            // uses value alone, so description and location never distinguish two items.
            return value.hashCode();
        }

        // From Object.
        public boolean equals(Object object)
        {
            if (object != null && (object instanceof ListItem)) {
                ListItem that = (ListItem) object;
                return this.value.equals(that.value);
            } else
                return false;
        }

        // From Comparable.
        public int compareTo(ListItem that)
        {
            // Ordering is String.compareTo: case-sensitive, by UTF-16 code unit, so "B" sorts
            // before "a". It is consistent with equals.
            return this.value.compareTo(that.value);
        }
    }

    /**
     * A shared zero-length array, also used as the type argument of toArray.
     */
    public static final ListItem[] NO_LIST_ITEMS = new ListItem[0];
    
    public static final ListItem[] sortUniqueItems(ListItem[] items)
    {
        // Null and arrays of zero or one item come back as the same reference. Longer arrays are
        // replaced by a new sorted array.
        if (items != null && items.length > 1) {
            HashSet set = new HashSet();
            for (int i = 0; i < items.length; ++i) {
                set.add(items[i]);
            }

            items = (ListItem[]) set.toArray(NO_LIST_ITEMS);
            if (items.length > 1) {
                Arrays.sort(items);
            }
        }

        return items;
    }
    
    //---------------------------------------------------------------
    // Element descriptions
    //---------------------------------------------------------------

    /**
     * Returns the description of the element found at the first node
     * returned by specified iterator or the empty string if there is no
     * such element.
     */
    public static String getElementDescription(NodeIterator iterator)
    {
        // Only the first node of the iterator is considered.
        Element element = toElement(iterator);
        if (element == null) {
            return "";
        }
        return getElementDescription(element);
    }

    private static Element toElement(NodeIterator iterator)
    {
        XNode node = null;
        // An EvalException while advancing is treated like an empty iterator.
        try {
            node = iterator.next();
        } catch (EvalException exception) {
        }

        Element element = null;
        // A node that is not a Node yields null. A non-element Node yields its parent element.
        if (node instanceof Node) {
            Node nd = (Node) node;
            if (nd.type() == XNode.Type.ELEMENT) {
                element = (Element) nd;
            } else {
                element = nd.getParentElement();
            }
        }

        return element;
    }

    /**
     * Returns
     * <code>"&lt;" + element.getName().format() + "&gt; " +
     * element.getDescription(30)</code>, the description part being
     * omitted when null.
     */
    public static String getElementDescription(Element element)
    {
        // For example, an element named para whose description is "Intro" gives "<para> Intro";
        // without a description, just "<para>".
        String namePrefix = element.getName().format(false, element);
        String shortForm = element.getDescription(30);

        StringBuilder buffer = new StringBuilder();
        buffer.append('<');
        buffer.append(namePrefix);
        buffer.append('>');

        if (shortForm != null) {
            buffer.append(' ');
            buffer.append(shortForm);
        }

        return buffer.toString();
    }
    
    //---------------------------------------------------------------
    // Extensions
    //---------------------------------------------------------------
    
    /**
     * Provides the choices offered for an attribute value.
     */
    public static interface ChoicesFactory
    {
        /**
         * Whether values not included in the choices are allowed or not.
         */
        boolean allowAnyValue();

        /**
         * Whether entering values containing whitespace is allowed or
         * not.
         */
        boolean allowWhitespace();

        /**
         * Creates the Choices for specified attribute of specified
         * element.
         */
        AutoCompletion.Choices createChoices(Element element,
                                             Name attributeName,
                                             boolean minimal);
    }

    /**
     * A ChoicesFactory which may also take a URL into account.
     */
    public static interface RefChoicesFactory extends ChoicesFactory
    {
        /**
         * Creates the Choices for specified attribute of specified
         * element.
         *
         * @param element the element whose attribute is being set.
         * @param attributeName the attribute being set.
         * @param sourceURL a URL.  Might be null.
         * @param minimal whether minimal choices are preferred.
         */
        AutoCompletion.Choices createChoices(Element element,
                                             Name attributeName,
                                             URL sourceURL,
                                             boolean minimal);
    }

    /**
     * Creates the editors used to edit attribute values.
     */
    public static interface EditorFactory
    {
        /**
         * There are two overloads because an AWT dialog is owned by either a Dialog or a Frame.
         * createEditor picks one from the owner window.
         */
        Editor createEditor(java.awt.Dialog parent,
                            Element element,
                            Name attributeName,
                            DataType dataType);

        Editor createEditor(java.awt.Frame parent,
                            Element element,
                            Name attributeName,
                            DataType dataType);
    }

    public static interface Editor
    {
        /**
         * Returns the new value. The editors in this class return null when nothing was chosen.
         */
        String editAttributeValue(String attributeValue);
    }

    /////////////////////////////////////////////////////////////////
    
    /**
     * An Extension associates choices and/or an editor to an attribute,
     * in a specific context.
     */
    public static final class Extension
    {
        /**
         * The name of the attribute supported by this Extension.
         */
        public final Name attributeName;

        /**
         * The element pattern.
         */
        public final Pattern elementPattern;

        /**
         * The string form of the element pattern.
         */
        public final String elementPatternString;

        /**
         * The name of the elements the Extension applies to or
         * Name.ANY_NAME or null.
         *
         * <p> When null, elementPattern is used instead.
         */
        public final Name elementName;

        /**
         * The name of the configuration within which this Extension is
         * used or null.
         */
        private String configurationName;

        /**
         * The choices provided by this Extension.  Might be null.
         */
        public final ChoicesFactory choicesFactory;

        /**
         * The editor provided by this Extension.  Might be null.
         */
        public final EditorFactory editorFactory;

        /**
         * When elementName is null, elementPattern is what getExtension tests, so it must then be
         * non-null. elementPatternString is needed in every case by equals and hashCode.
         */
        public Extension(Name attributeName,
                         Pattern elementPattern,
                         String elementPatternString,
                         Name elementName,
                         ChoicesFactory choicesFactory,
                         EditorFactory editorFactory)
        {
            this.attributeName = attributeName;
            this.elementPattern = elementPattern;
            this.elementPatternString = elementPatternString;
            this.elementName = elementName;
            this.choicesFactory = choicesFactory;
            this.editorFactory = editorFactory;
        }

        /**
         * Defaults to null.
         * @see #getConfigurationName
         */
        public void setConfigurationName(String configurationName)
        {
            // configurationName is part of equals and hashCode, so set it before registering.
            // Changing it afterwards leaves the registered array holding an Extension that no
            // longer equals the one it was meant to replace.
            this.configurationName = configurationName;
        }

        /**
         * @see #setConfigurationName
         */
        public String getConfigurationName()
        {
            return configurationName;
        }

        // From Object.
        public int hashCode()
        {
            // Identity rests on the attribute Name instance, the pattern string and the
            // configuration name. elementName and the factories take no part, so two Extensions
            // differing only in those are equal and replace one another on registration.
            // elementPatternString must not be null.
            return System.identityHashCode(attributeName) ^
                elementPatternString.hashCode() ^
                (configurationName == null ? 0 : configurationName.hashCode());
        }

        // From Object.
        public boolean equals(Object object)
        {
            if (object != null && (object instanceof Extension)) {
                Extension that = (Extension) object;
                return
                    this.attributeName == that.attributeName &&
                    this.elementPatternString.equals(that.elementPatternString) &&
                    ObjectUtil.equals(this.configurationName,
                                      that.configurationName);
            } else {
                return false;
            }
        }
    }

    // AttributeName -> Extension[].
    // An Extension having a configuration name applies only to documents
    // whose Constants.CONFIGURATION_NAME_PROPERTY has the same value.
    private static IdentityHashMap extensions = new IdentityHashMap();

    public static void registerExtension(Extension extension)
    {
        // The map is keyed by Name identity, so a lookup finds extensions only when given the very
        // Name instance used at registration.
        Extension[] extensions2 = (Extension[]) extensions.get(extension.attributeName);
        if (extensions2 == null) {
            extensions2 = new Extension[] { extension };

        } else {
            // If such an extension already exists, remove it.
            int index = ArrayUtil.indexOf(extensions2, extension);
            // An equal Extension is removed before the new one is appended, so re-registering
            // moves it to the end, where getExtension gives it priority. For example, registering
            // A, then B, then A2 equal to A gives [B, A2].
            if (index >= 0) {
                extensions2 = ArrayUtil.removeAt(extensions2, index);
            }

            // Add it at the end.
            extensions2 = ArrayUtil.append(extensions2, extension);
        }

        extensions.put(extension.attributeName, extensions2);
    }

    public static void unregisterAllExtensions()
    {
        extensions.clear();
    }

    /**
     * Computes, for a given element and attribute, an Extension which is
     * not registered (for example, one depending on the document).
     */
    public static interface ExtensionFactory
    {
        /**
         * Returns the Extension to be used for specified attribute of
         * specified element or null if this factory has none.
         */
        Extension getExtension(Element element, Name attributeName);
    }

    private static ExtensionFactory[] extensionFactories =
        new ExtensionFactory[0];

    /**
     * Adds a factory consulted by {@link #getExtension getExtension}
     * before the registered Extensions. The most recently added factories
     * have priority over earlier ones.
     */
    public static void addExtensionFactory(ExtensionFactory factory)
    {
        extensionFactories =
            ArrayUtil.append(extensionFactories, factory);
    }

    public static Extension getExtension(Element element, Name attributeName)
    {
        for (int i = extensionFactories.length - 1; i >= 0; --i) {
            Extension extension =
                extensionFactories[i].getExtension(element, attributeName);
            if (extension != null) {
                return extension;
            }
        }

        Extension[] extensions2 = (Extension[]) extensions.get(attributeName);
        if (extensions2 == null) {
            return null;
        }

        // With no document, or no configuration property, configurationName stays null. Then only
        // Extensions without a configuration name can match.
        String configurationName = null;
        Document document = element.getDocument();
        if (document != null) {
            configurationName = (String)
                document.getProperty(Constants.CONFIGURATION_NAME_PROPERTY);
        }

        Name elementName = element.getName();
        ExprContextImpl ectx = null;

        // Later extensions (which are the most recently registered) have
        // priority over earlier ones.
        for (int i = extensions2.length - 1; i >= 0; --i) {
            Extension extension = extensions2[i];

            // An Extension without a configuration name applies whatever the document's
            // configuration.
            if (extension.configurationName != null &&
                ! extension.configurationName.equals(configurationName)) {
                continue;
            }

            if (extension.elementName == null) {
                // One context is built lazily and shared by all pattern tests of this lookup, so
                // elements matched by name never create it.
                if (ectx == null) {
                    ectx = new ExprContextImpl();
                }

                try {
                    // A pattern that fails to evaluate counts as no match, and the search goes on
                    // with earlier Extensions.
                    if (extension.elementPattern.matches(element, ectx)) {
                        return extension;
                    }
                } catch (EvalException exception) {
                }

                continue;
            }

            // Names are compared by identity, as in the map. Name.ANY_NAME matches every element.
            if (extension.elementName == Name.ANY_NAME ||
                elementName == extension.elementName) {
                return extension;
            }
        }

        return null;
    }

    public static ChoicesFactory getChoicesFactory(Element element,
                                                   Name attributeName)
    {
        Extension extension = getExtension(element, attributeName);
        return (extension == null) ?  null : extension.choicesFactory;
    }

    public static EditorFactory getEditorFactory(Element element,
                                                 Name attributeName)
    {
        Extension extension = getExtension(element, attributeName);
        return (extension == null) ? null : extension.editorFactory;
    }

    public static Editor createEditor(Element element,
                                      Name attributeName,
                                      DataType dataType,
                                      java.awt.Component parentComponent)
    {
        // An Extension's editor takes precedence over its choices. Choices alone are wrapped so
        // that they open in a SetAttributeDialog. The result is null when no Extension matches or
        // the matching one provides neither.
        EditorFactory editorFactory =
            getEditorFactory(element, attributeName);

        if (editorFactory == null) {
            ChoicesFactory choicesFactory =
                getChoicesFactory(element, attributeName);
            if (choicesFactory == null) {
                return null;
            }

            editorFactory = new ChooserFactory(choicesFactory);
        }

        return createEditor(editorFactory, element, attributeName, dataType,
                            parentComponent);
    }

    private static Editor createEditor(EditorFactory factory,
                                       Element element,
                                       Name attributeName,
                                       DataType dataType,
                                       java.awt.Component parentComponent)
    {
        // The owner window decides which overload is called. Any owner that is not a Dialog, null
        // included, is passed as a Frame.
        java.awt.Window owner = AWTUtil.getDialogOwner(parentComponent);
        if (owner instanceof Dialog) {
            return factory.createEditor((Dialog) owner, element,
                                        attributeName, dataType);
        }
        return factory.createEditor((java.awt.Frame) owner, element,
                                    attributeName, dataType);
    }

    // Turns a ChoicesFactory into an EditorFactory creating
    // SetAttributeDialogs.
    private static final class ChooserFactory implements EditorFactory
    {
        public final ChoicesFactory choicesFactory;

        public ChooserFactory(ChoicesFactory choicesFactory)
        {
            this.choicesFactory = choicesFactory;
        }

        // From EditorFactory.
        public Editor createEditor(java.awt.Dialog parent,
                                   Element element,
                                   Name attributeName,
                                   DataType dataType)
        {
            AutoCompletion.Choices choices = choicesFactory.createChoices(
                element, attributeName, AutoCompletion.getPreferMinimalChoices());
            // A factory returning no Choices yields no editor. set then falls through to the
            // built-in editors.
            if (choices == null) {
                return null;
            }

            return new SetAttributeDialog(parent, element, attributeName,
                                          choices,  choicesFactory);
        }

        // From EditorFactory.
        public Editor createEditor(java.awt.Frame parent,
                                   Element element,
                                   Name attributeName,
                                   DataType dataType)
        {
            AutoCompletion.Choices choices = choicesFactory.createChoices(
                element, attributeName, AutoCompletion.getPreferMinimalChoices());
            if (choices == null) {
                return null;
            }

            return new SetAttributeDialog(parent, element, attributeName,
                                          choices,  choicesFactory);
        }
    }
    
    //---------------------------------------------------------------
    // Built-ins
    //---------------------------------------------------------------
    
    /**
     * Returns true if an Extension is registered for specified attribute
     * or if a built-in editor exists for specified data type.
     */
    public static boolean canSet(Element element,
                                 Name attributeName,
                                 DataType dataType)
    {
        // This must agree with the branches of set: an Extension, ID types only for an actual
        // document type, date/time, binary, and enumerations.
        if (getExtension(element, attributeName) != null) {
            return true;
        }

        if ((dataType instanceof IDType) ||
            (dataType instanceof IDREFType) ||
            (dataType instanceof IDREFSType)) {
            return DocumentTypeUtil.isActualDocumentType(
                DocumentTypeUtil.getDocumentType(element));
        }

        if ((dataType instanceof DateTimeType) ||
            (dataType instanceof DateType) ||
            (dataType instanceof TimeType)) {
            return true;
        }

        if ((dataType instanceof Base64BinaryType) ||
            (dataType instanceof HexBinaryType)) {
            return true;
        }

        return (dataType.getEnumeratedValues() != null);
    }

    /**
     * Lets the user edit the value of specified attribute using the
     * editor of a registered Extension or a built-in editor suitable for
     * specified data type.
     *
     * @return the new value of the attribute or null if the attribute
     * cannot be edited or if the user canceled the edit.
     */
    public static String set(Element element,
                             Name attributeName,
                             String attributeValue,
                             DataType dataType,
                             java.awt.Component parentComponent)
    {
        // Null is treated as the empty value, so editors never receive null.
        if (attributeValue == null) {
            attributeValue = "";
        }

        // A registered Extension wins over every built-in editor, including those for IDs, dates
        // and binaries.
        Editor editor = createEditor(element, attributeName, dataType,
                                     parentComponent);
        if (editor != null) {
            return editor.editAttributeValue(attributeValue);
        }
        
        if ((dataType instanceof IDType) ||
            (dataType instanceof IDREFType) ||
            (dataType instanceof IDREFSType)) {

            DocumentType dt =
                DocumentTypeUtil.getDocumentType(element);
            // Without an actual document type, ID attributes cannot be edited here and null is
            // returned.
            if (DocumentTypeUtil.isActualDocumentType(dt)) {
                String[] ids = null;

                if ((dataType instanceof IDType) ||
                    (dataType instanceof IDREFType)) {

                    IDChoicesFactory factory = new IDChoicesFactory();

                    editor = createEditor(new ChooserFactory(factory),
                                          element,
                                          attributeName,
                                          dataType,
                                          parentComponent);
                    // Whitespace is normalized according to the data type before the value is
                    // shown.
                    attributeValue = dataType.normalizeWhiteSpace(attributeValue);
                    return editor.editAttributeValue(attributeValue);

                } else {
                    // For IDREFS, the IDs come from the document, and the tokens of the current
                    // value are preselected.
                    ids = DocumentTypeUtil.getIds(element.getDocument(), dt);
                }

                Object[] elementIds =
                    ItemsSelector.selectItems(parentComponent,
                        Msg.msg("SAV.selectIds"),
                        ids, XMLText.splitList(attributeValue));

                if (elementIds != null) {
                    // Selected IDs are joined with single spaces, the list form IDREFS expects.
                    return ItemsSelector.joinItems(' ', elementIds);
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }

        if (dataType instanceof DateTimeType) {
            SelectDateTimeDialog dialog = getDateTimeDialog(parentComponent);
            return dialog.selectDateTime(attributeValue);
        }

        if (dataType instanceof DateType) {
            SelectDateDialog dialog = getDateDialog(parentComponent);
            return dialog.selectDate(attributeValue);
        }

        if (dataType instanceof TimeType) {
            SelectTimeDialog dialog = getTimeDialog(parentComponent);
            return dialog.selectTime(attributeValue);
        }

        if ((dataType instanceof Base64BinaryType) ||
            (dataType instanceof HexBinaryType)) {

            EncodedBinaryViewer viewer = getEncodedBinaryViewer(parentComponent);
            // The viewer is cached and shared, so title, encoding and base URL are reset on each
            // call.
            String title = Msg.msg("AE.valueOfAttribute",
                                   attributeName.format(true, element));
            viewer.setTitle(title);
            // Base64 for Base64BinaryType, base16 otherwise, which here means HexBinaryType.
            viewer.setUseBase16(!(dataType instanceof Base64BinaryType));
            viewer.setBaseURL(element.getSourceURL());
            return viewer.viewEncodedBinary(attributeValue);
        }
        
        Data[] values = dataType.getEnumeratedValues();
        if (values != null) {
            // Pressing space appends only when no item contains a space.
            boolean pressSpaceToAppend = true;
            String[] items = new String[values.length];
            for (int i = 0; i < values.length; ++i) {
                // Items are formatted against the element, and items[i] corresponds to values[i].
                String item = values[i].formatData(element);
                items[i] = item;

                // For example, the values "a b" and "c" turn it off.
                if (pressSpaceToAppend && item.indexOf(' ') >= 0) {
                    pressSpaceToAppend = false;
                }
            }

            // The current value is normalized like the enumerated values, so it can match one of
            // them.
            attributeValue = dataType.normalizeWhiteSpace(attributeValue);

            ItemSelectorDialog dialog = getItemSelectorDialog(parentComponent);

            dialog.setPressSpaceToAppend(pressSpaceToAppend);
            // The dialog is shared, so its title and space behavior are set again on every call.
            dialog.setTitle(Msg.msg("SAV.selectValue"));

            return (String) dialog.selectItem(items, false, attributeValue);
        }
        
        return null;
    }

    /**
     * These dialogs are created lazily, kept across calls and keep their state between uses.
     */
    private static SelectDateTimeDialog dateTimeDialog = null;
    private static SelectDateDialog dateDialog = null;
    private static SelectTimeDialog timeDialog = null;
    private static EncodedBinaryViewer encodedBinaryViewer = null;
    private static ItemSelectorDialog itemSelectorDialog = null;

    private static SelectDateTimeDialog getDateTimeDialog(java.awt.Component parentComponent)
    {
        java.awt.Window owner = AWTUtil.getDialogOwner(parentComponent);
            
        // The dialog is cached and recreated when its owner changes.
        if (dateTimeDialog == null || dateTimeDialog.getOwner() != owner) {
            if (owner instanceof Dialog) {
                dateTimeDialog =
                    new SelectDateTimeDialog(((Dialog) owner),
                        Msg.msg("SAV.selectDateTime"));
            } else {
                // When the owner is not a Dialog, the dialog is built from parentComponent itself.
                dateTimeDialog =
                    new SelectDateTimeDialog(parentComponent,
                        Msg.msg("SAV.selectDateTime"));
            }
        }
        
        return dateTimeDialog;
    }

    private static SelectDateDialog getDateDialog(java.awt.Component parentComponent)
    {
        java.awt.Window owner = AWTUtil.getDialogOwner(parentComponent);
            
        if (dateDialog == null || dateDialog.getOwner() != owner) {
            if (owner instanceof Dialog) {
                dateDialog =
                    new SelectDateDialog(((Dialog) owner),
                        Msg.msg("SAV.selectDate"));
            } else {
                dateDialog =
                    new SelectDateDialog(parentComponent,
                        Msg.msg("SAV.selectDate"));
            }
        }
        
        return dateDialog;
    }

    private static SelectTimeDialog getTimeDialog(java.awt.Component parentComponent)
    {
        java.awt.Window owner = AWTUtil.getDialogOwner(parentComponent);
            
        if (timeDialog == null || timeDialog.getOwner() != owner) {
            if (owner instanceof Dialog) {
                timeDialog =
                    new SelectTimeDialog(((Dialog) owner),
                        Msg.msg("SAV.selectTime"));
            } else {
                timeDialog =
                    new SelectTimeDialog(parentComponent,
                        Msg.msg("SAV.selectTime"));
            }
        }
        
        return timeDialog;
    }

    private static EncodedBinaryViewer getEncodedBinaryViewer(
            java.awt.Component parentComponent)
    {
        java.awt.Window owner = AWTUtil.getDialogOwner(parentComponent);
            
        if (encodedBinaryViewer == null ||
            encodedBinaryViewer.getOwner() != owner) {
            if (owner instanceof Dialog) {
                encodedBinaryViewer =
                    new EncodedBinaryViewer(((Dialog) owner), "");
            } else {
                encodedBinaryViewer =
                    new EncodedBinaryViewer(parentComponent, "");
            }
        }
        
        return encodedBinaryViewer;
    }

    private static ItemSelectorDialog getItemSelectorDialog(
            java.awt.Component parentComponent)
    {
        java.awt.Window owner = AWTUtil.getDialogOwner(parentComponent);
            
        if (itemSelectorDialog == null || itemSelectorDialog.getOwner() != owner) {
            if (owner instanceof Dialog) {
                itemSelectorDialog =
                    new ItemSelectorDialog(((Dialog) owner), "", 20, 30);
            } else {
                itemSelectorDialog =
                    new ItemSelectorDialog(parentComponent, "", 20, 30);
            }

            // This is set only on creation and persists while the dialog is reused.
            itemSelectorDialog.setSingleClick(true);
        }
        
        return itemSelectorDialog;
    }
    
    /**
     * Fallback editor: lets the user edit the attribute value as plain
     * text.
     *
     * @param parentComponent the Component to be used as the parent of a
     * dialog created for editing attributeValue.
     */
    public static String fallbackSet(Element element,
                                     Name attributeName,
                                     String attributeValue,
                                     java.awt.Component parentComponent)
    {
        String title = Msg.msg("AE.valueOfAttribute",
                               attributeName.format(true, element));
        // This consults neither Extensions nor the data type; the value is edited as plain text.
        return EditText.editText(parentComponent, title, attributeValue, false,
                                 10, 80);
    }
}
