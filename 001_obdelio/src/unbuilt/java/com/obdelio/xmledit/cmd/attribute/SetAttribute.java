/*
 * Lets a user edit one attribute value through a dialog chosen for that attribute. Registered
 * Extension objects, kept per attribute Name, supply a ChoicesFactory and/or an EditorFactory, and
 * getExtension picks the newest one whose configuration name and element test match. set asks that
 * extension first and otherwise falls back to built-in dialogs chosen by datatype:
 * ID/IDREF/IDREFS, date/time, binary encodings, then enumerated values. List builds its choices
 * from a fixed item array or by evaluating XPath expressions against the element. The extension
 * registry and the dialogs are static fields shared by all calls, and each dialog is rebuilt when
 * the parent component changes.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.guiutil.EditText;
import com.obdelio.guiutil.ItemSelectorDialog;
import com.obdelio.guiutil.ItemsSelector;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ObjectUtil;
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

import java.awt.Component;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;

/**
 * Helper class for setting the value of an attribute.
 */
public final class SetAttribute
{
    /**
     * Every member is static or a nested type, so no instance is ever built.
     */
    private SetAttribute() {}

    // Choices/ListItem ////////////////////////////////////////////////////
    
    public static interface ChoicesFactory
    {
        /**
         * ChooserFactory hands the whole factory to SetAttributeDialog, so this flag and
         * allowWhitespace travel with the choices. List answers true here whenever it allows
         * multiple values.
         */
        public boolean allowAnyValue();

        public boolean allowWhitespace();
        
        /**
         * A null result means no choices are available. ChooserFactory then returns no editor, and
         * set goes on to the built-in datatype dialogs. preferMinimal comes from
         * AutoCompletion.getPreferMinimalChoices.
         */
        public AutoCompletion.Choices createChoices(
            Element element, Name attributeName, boolean preferMinimal);        
    }
    
    /**
     * Same as ChoicesFactory, plus an overload that also receives a base URL.
     */
    public static interface RefChoicesFactory extends ChoicesFactory
    {
        public AutoCompletion.Choices createChoices(
            Element element, Name attributeName, URL baseUrl,
            boolean preferMinimal);        
    }
    
    /**
     * Adapts a ChoicesFactory to the EditorFactory interface. createEditor uses it when an
     * extension has only a choices factory, and set uses it for ID and IDREF values.
     */
    private static final class ChooserFactory implements EditorFactory
    {
        public final ChoicesFactory choicesFactory;
        
        public ChooserFactory(ChoicesFactory choicesFactory)
        {
            this.choicesFactory = choicesFactory;
        }
        
        public Editor createEditor(
            Component parentComponent, Element element, Name attributeName, 
            DataType attributeType)
        {
            AutoCompletion.Choices choices = choicesFactory.createChoices(
                element, attributeName, 
                AutoCompletion.getPreferMinimalChoices());
            
            if(choices == null) {
                return null;
            }
            
            return new SetAttributeDialog(parentComponent, element, 
                attributeName, choices, choicesFactory);
        }
    }
    
    /**
     * Identity, hashing and ordering depend on value alone. description and location are ignored,
     * so two items with the same value and different descriptions count as duplicates.
     */
    public static final class ListItem
        implements AutoCompletion.RichChoice, Comparable<ListItem>
    {
        public final String value;
        public final String description;
        public final URL location;

        /**
         * @param value cannot be null.
         */
        public ListItem(String value, String description)
        {
            this(value, description, null);
        }

        /**
         * @param value cannot be null.
         */
        public ListItem(String value, String description, URL location)
        {
            this.value = value;
            this.description = description;
            this.location = location;
        }

        public String getChoiceDescription()
        {
            return description;
        }

        public URL getChoiceLocation()
        {
            return location;
        }

        public String toString()
        {
            return value;
        }

        public int hashCode()
        {
            return value.hashCode();
        }

        public boolean equals(Object o)
        {
            if(o != null && o instanceof ListItem) {
                ListItem i = (ListItem) o;
                return value.equals(i.value);
            } else {
                return false;
            }
        }

        /**
         * String.compareTo orders by UTF-16 code unit, so "B" sorts before "a".
         */
        public int compareTo(ListItem i)
        {
            return value.compareTo(i.value);
        }
    }

    /**
     * Shared zero-length array, passed to toArray calls only to fix the element type.
     */
    public static final ListItem[] NO_LIST_ITEMS = new ListItem[0];

    /**
     * Null arrays and arrays of length 0 or 1 come back as the same array. Otherwise a new sorted,
     * duplicate-free array is returned. HashSet.add keeps the first equal item, so [b, a, b(desc)]
     * becomes [a, b], and b carries no description.
     */
    public static final ListItem[] sortUniqueItems(ListItem[] items)
    {
        if(items == null || items.length <= 1) {
            return items;
        }

        // Remove duplicates

        HashSet<ListItem> uniqueItems = new HashSet<ListItem>();

        for(ListItem item : items) {
            uniqueItems.add(item);
        }

        items = uniqueItems.toArray(NO_LIST_ITEMS);

        // Sort

        if(items.length > 1) {
            Arrays.sort(items);
        }

        return items;
    }

    public static final class List 
        implements ChoicesFactory, EditorFactory
    {
        /**
         * Non-null only when built by the first constructor. A null here is what tells listItems
         * to use the XPath expressions.
         */
        public final ListItem[] items; // list-of-strings

        public final NodeSetExpr selectExpr; // select-nodes
        public final String selectExprString;

        public final StringExpr valueExpr; // value-of-nodes
        public final String valueExprString;

        public final StringExpr descriptionExpr; // description-of-nodes
        public final String descriptionExprString;

        public final boolean allowAnyValue;
        public final boolean allowWhitespace;
        public final boolean allowMultipleValues;

        public List(
            ListItem[] items, boolean allowAnyValue, boolean allowWhitespace, 
            boolean allowMultipleValues)
        {
            // Sorted and deduplicated once here, so listItems can return this same array on every
            // call.
            this.items = sortUniqueItems(items);

            this.selectExpr = null;
            this.selectExprString = null;
            this.valueExpr = null;
            this.valueExprString = null;
            this.descriptionExpr = null;
            this.descriptionExprString = null;

            this.allowAnyValue = allowAnyValue;
            this.allowWhitespace = allowWhitespace;
            this.allowMultipleValues = allowMultipleValues;
        }

        /**
         * XPath form. items stays null, so every listItems call re-evaluates selectExpr against
         * the element. valueExpr and descriptionExpr may be null. The string forms are stored
         * alongside the compiled expressions and are not read here.
         */
        public List(
            NodeSetExpr selectExpr, String selectExprString,
            StringExpr valueExpr, String valueExprString, 
            StringExpr descriptionExpr, String descriptionExprString,
            boolean allowAnyValue, boolean allowWhitespace, 
            boolean allowMultipleValues)
        {
            this.items = null;

            this.selectExpr = selectExpr;
            this.selectExprString = selectExprString;
            this.valueExpr = valueExpr;
            this.valueExprString = valueExprString;
            this.descriptionExpr = descriptionExpr;
            this.descriptionExprString = descriptionExprString;

            this.allowAnyValue = allowAnyValue;
            this.allowWhitespace = allowWhitespace;
            this.allowMultipleValues = allowMultipleValues;
        }
                
        /**
         * Returns the fixed items, or evaluates selectExpr with element as the context node. Each
         * selected node gives a value (valueExpr, or the node's string value when valueExpr is
         * null) and an optional description.
         */
        public ListItem[] listItems(Element element)
        {
            if(items != null) {
                return items;
            } else {
                ArrayList<ListItem> list = new ArrayList<ListItem>();
                // A fresh context on every call, shared by all expressions of that call.
                ExprContextImpl context = new ExprContextImpl();

                try {
                    NodeIterator iter = selectExpr.eval(element, context);

                    for(;;) {
                        // The iterator signals the end with null.
                        XNode node = iter.next();
                        if(node == null) {
                            break;
                        }

                        String value = null;
                        if(valueExpr == null) {
                            value = Converter.toString(node);
                        } else {
                            // If valueExpr fails on one node, value stays null and only that node
                            // is skipped.
                            try {
                                value = valueExpr.eval(node, context);
                            } catch(EvalException e) {
                            }
                        }

                        // Values are trimmed, and blank values drop the node altogether.
                        if(value != null) {
                            value = value.trim();
                            if(value.length() == 0) {
                                value = null;
                            }
                        }
                        
                        String description = null;
                        // Descriptions are evaluated only for nodes that kept a value. A blank
                        // description becomes null.
                        if(value != null && descriptionExpr != null) {
                            try {
                                description = descriptionExpr.eval(node, context);
                            } catch(EvalException e) {
                            }

                            if(description != null) {
                                description = description.trim();
                                if(description.length() == 0) {
                                    description = null;
                                }
                            }                            
                        }
                        
                        if(value != null) {
                            list.add(new ListItem(value, description));
                        }
                    }
                } catch(EvalException e) {
                }
                
                // An EvalException from selectExpr or the iterator ends the loop but keeps the
                // items already collected. Nodes giving " x ", "y", "x" yield [x, y].
                return sortUniqueItems(list.toArray(NO_LIST_ITEMS));
            }
        }

        public boolean allowAnyValue()
        {
            // With multiple values allowed, both methods report true whatever the flags say. A
            // joined value such as "a b" contains a space and matches no single item.
            return allowAnyValue || allowMultipleValues;
        }

        public boolean allowWhitespace()
        {
            return allowWhitespace || allowMultipleValues;
        }
                
        /**
         * The choices are lazy: each getAll call runs listItems again, so XPath-based lists
         * reflect the document as it is when queried. attributeName is not used.
         */
        public AutoCompletion.Choices createChoices(
            final Element element, Name attributeName, boolean preferMinimal)
        {
            if(preferMinimal) {
                return new AutoCompletion.MinimalChoices(null) {
                        public Object[] getAll() {
                            return listItems(element);
                        }
                    };
            } else {
                return new AutoCompletion.SimpleChoices(null) {
                        public Object[] getAll() {
                            return listItems(element);
                        }
                    };
            }
        }

        public Editor createEditor(
            Component parentComponent, Element element, Name attributeName, 
            DataType attributeType)
        {
            // A multi-valued list gets the checkbox-style ListEditor. Otherwise the dialog
            // receives this list's own flags directly, not the combined allowAnyValue() and
            // allowWhitespace() results.
            if(allowMultipleValues) {
                return new ListEditor(parentComponent, element, attributeName);
            } else {
                AutoCompletion.Choices choices = createChoices(
                    element, attributeName,
                    AutoCompletion.getPreferMinimalChoices());

                return new SetAttributeDialog(parentComponent, element, 
                    attributeName, choices, allowAnyValue, allowWhitespace);
            }
        }

        /**
         * Inner class, so it reads the enclosing List's items through listItems.
         */
        private final class ListEditor implements Editor 
        {
            public final Component parentComponent;
            public final Element element;
            public final Name attributeName;

            public ListEditor(
                Component parentComponent, Element element, Name attributeName)
            {
                this.parentComponent = parentComponent;
                this.element = element;
                this.attributeName = attributeName;
            }

            /**
             * Splits the current value into tokens and matches each token to a list item by value,
             * so its description is reused. Unknown tokens become plain items, and repeated tokens
             * are kept once. With items [a, b], the value "b zz b" preselects [b, zz]. Returns
             * null on cancel, otherwise the chosen items joined with single spaces.
             */
            public String editAttributeValue(String attributeValue)
            {
                ListItem[] initialItems = listItems(element);
                ArrayList<ListItem> selectedItems = new ArrayList<ListItem>();

                for(String value : XMLText.splitList(attributeValue)) {
                    ListItem item = null;

                    // Linear search, first match wins. The items are already unique by value.
                    for(ListItem i : initialItems) {
                        if(value.equals(i.value)) {
                            item = i;
                            break;
                        }
                    }

                    if(item == null) {
                        // Should we allow whitespace?
                        item = new ListItem(value, null);
                    }

                    // contains uses ListItem.equals, so the test is by value.
                    if(!selectedItems.contains(item)) {
                        selectedItems.add(item);
                    }
                }

                ItemsSelector itemsSelector = new ItemsSelector(20, 40);

                itemsSelector.setListCellRenderer(
                    AutoCompletion.RICH_CHOICE_RENDERER);

                itemsSelector.setItems(initialItems, 
                    selectedItems.toArray(NO_LIST_ITEMS));

                String title = Msg.msg("AE.valueOfAttribute", 
                    attributeName.format(true, element));                                       

                Object[] choosenItems = ItemsSelector.selectItems(
                    parentComponent, title, itemsSelector,
                    ItemsSelector.getDefaultIcon(), null);

                if(choosenItems == null) {
                    return null;
                } else {
                    String newValue = ItemsSelector.joinItems(' ', choosenItems);
                    return newValue;
                }
            }
        }
    }
    
    // xpath-string-functions //////////////////////////////////////////////

    public static String getElementDescription(NodeIterator iter)
    {
        // Only the first node of the set is used. An empty set, or a node with no element, gives
        // "".
        Element element = toElement(iter);
        if(element == null) {
            return "";
        } else {
            return getElementDescription(element);
        }
    }

    /**
     * An element node is returned as is. Any other Node, such as an attribute or text, gives its
     * parent element. A non-Node XNode, an empty set or an evaluation error gives null.
     */
    private static Element toElement(NodeIterator iter)
    {
        XNode node = null;

        try {
            node = iter.next();
        } catch(EvalException e) {
        }

        if(node != null && (node instanceof Node)) {
            if(node.type() == XNode.Type.ELEMENT) {
                return (Element) node;
            } else {
                return ((Node) node).getParentElement();
            }
        } else {
            return null;
        }
    }

    /**
     * Produces "<name>", plus a space and the element's description when getDescription(30)
     * returns one. element must not be null.
     */
    public static String getElementDescription(Element element)    
    {
        String name = element.getName().format(false, element);
        String description = element.getDescription(30);

        StringBuilder buf = new StringBuilder();

        buf.append('<');
        buf.append(name);
        buf.append('>');

        if(description != null) {
            buf.append(' ');
            buf.append(description);
        }

        return buf.toString();        
    }

    // extension ///////////////////////////////////////////////////////////
    
    public static final class Extension
    {
        /**
         * Looked up and compared by identity (== and identityHashCode), so lookups must pass the
         * very same Name instance.
         */
        public final Name attributeName;

        public final Pattern elementPattern;
        public final String elementPatternString;
        /**
         * When null, elementPattern decides the match. Name.ANY_NAME matches every element, and
         * any other name must be the element's own Name instance.
         */
        public final Name elementName;
    
        public final ChoicesFactory choicesFactory;
        public final EditorFactory editorFactory;        

        /**
         * Part of equals and hashCode, so set it before registerExtension. Null means the
         * extension applies under any configuration.
         */
        private String configurationName;

        public Extension(
            Name attributeName, Pattern elementPattern, 
            String elementPatternString, Name elementName, 
            ChoicesFactory choicesFactory, EditorFactory editorFactory)
        {
            this.attributeName = attributeName;

            this.elementPattern = elementPattern;
            this.elementPatternString = elementPatternString;
            this.elementName = elementName;

            this.choicesFactory = choicesFactory;
            this.editorFactory = editorFactory;                        
        }

        public void setConfigurationName(String configurationName)
        {
            this.configurationName = configurationName;
        }

        public String getConfigurationName()
        {
            return configurationName;
        }

        /**
         * Consistent with equals. elementPatternString must be non-null, because it is
         * dereferenced here.
         */
        public int hashCode()
        {
            int h1 = System.identityHashCode(attributeName);
            int h2 = elementPatternString.hashCode();
            int h3 = configurationName == null ? 0 : configurationName.hashCode();
            return h1 ^ h2 ^ h3;
        }

        /**
         * Equality ignores elementName, the compiled pattern and both factories. Registering a new
         * extension with the same attribute, pattern string and configuration therefore replaces
         * the earlier one.
         */
        public boolean equals(Object o)
        {
            if(o != null && (o instanceof Extension)) {
                Extension ext = (Extension) o;
                return 
                    attributeName == ext.attributeName &&
                    elementPatternString.equals(ext.elementPatternString) &&
                    ObjectUtil.equals(configurationName, ext.configurationName);
            } else {
                return false;
            }            
        }        
    }

    public static interface Editor
    {
        /**
         * ListEditor returns null on cancel, and set passes an editor's result straight back to
         * its caller.
         */
        public String editAttributeValue(String attributeValue);
    }

    public static interface EditorFactory 
    {
        /**
         * May return null, as ChooserFactory does when no choices exist.
         */
        public Editor createEditor(
            Component parentComponent, Element element, Name attributeName, 
            DataType attributeType);
    }

    /**
     * One array per attribute Name, in registration order with the newest last. getExtension scans
     * from the end, so later registrations take precedence.
     */
    private static IdentityHashMap<Name,Extension[]> extensions = 
        new IdentityHashMap<Name,Extension[]>();    

    /**
     * An equal extension already present is removed and the new one appended. Registering A, B and
     * then A' equal to A leaves [B, A'], with A' now checked first.
     */
    public static void registerExtension(Extension extension)
    {
        Extension[] a = extensions.get(extension.attributeName);
        Extension[] newA;

        if(a == null) {
            newA = new Extension[] { extension };
        } else {
            int i = ArrayUtil.indexOf(a, extension);
            if(i >= 0) {
                a = ArrayUtil.removeAt(a, i);
            }

            newA = ArrayUtil.append(a, extension);
        }

        // A new array is stored each time; the existing array is not modified in place.
        extensions.put(extension.attributeName, newA);        
    }
    
    public static void unregisterAllExtensions()
    {
        extensions.clear();
    }

    /**
     * Walks the attribute's extensions newest-first and returns the first that passes the
     * configuration check and the element test, or null.
     */
    public static Extension getExtension(Element element, Name attributeName)
    {
        Extension[] a = extensions.get(attributeName);
        if(a == null) {
            return null;
        }

        String configurationName = null;
        Document document = element.getDocument();
        if(document != null) {
            // The configuration name is read from a document property and must be a String.
            // Without a document it stays null, which only extensions with no configuration name
            // can match.
            configurationName = (String) document.getProperty(
                Constants.CONFIGURATION_NAME_PROPERTY);
        }

        Name elementName = element.getName();
        ExprContextImpl context = null;
        
        for(int i = a.length-1; i >= 0; --i) {
            Extension extension = a[i];
            
            if(extension.configurationName != null) {
                if(!extension.configurationName.equals(configurationName)) {
                    continue;
                }
            }

            if(extension.elementName == null) {
                // The context is created lazily, once per lookup, and shared by every pattern
                // test.
                if(context == null) {
                    context = new ExprContextImpl();
                }
                
                try {
                    if(extension.elementPattern.matches(element, context)) {                    
                        return extension;
                    }
                } catch(EvalException e) {
                    // Ignore element.
                }
            } else if(
                extension.elementName == Name.ANY_NAME ||
                elementName == extension.elementName)
            {
                return extension;
            }
        }

        return null;
    }    
    
    public static ChoicesFactory getChoicesFactory(
        Element element, Name attributeName)
    {
        // Runs the full lookup on each call, the same as getEditorFactory.
        Extension extension = getExtension(element, attributeName);
        return extension == null ? null : extension.choicesFactory;        
    }
    
    public static EditorFactory getEditorFactory(
        Element element, Name attributeName)
    {
        Extension extension = getExtension(element, attributeName);
        return extension == null ? null : extension.editorFactory;        
    }
    
    /**
     * An extension's EditorFactory wins. Otherwise its ChoicesFactory is wrapped in a
     * ChooserFactory. Returns null when no extension matches or the extension has neither factory.
     * The datatype is only passed along, never used to choose.
     */
    public static Editor createEditor(
        Element element, Name attributeName, DataType attributeType, 
        Component parentComponent)
    {
        EditorFactory editorFactory = getEditorFactory(element, attributeName);
        
        if(editorFactory == null) {
            ChoicesFactory choicesFactory = getChoicesFactory(
                element, attributeName);
            if(choicesFactory == null) {
                return null;
            }
            
            editorFactory = new ChooserFactory(choicesFactory);
        }
        
        return createEditor(
            editorFactory, element, attributeName, attributeType, 
            parentComponent);
    }

    private static Editor createEditor(
        EditorFactory factory, Element element, Name attributeName, 
        DataType attributeType, Component parentComponent)
    {
        return factory.createEditor(
            parentComponent, element, attributeName, attributeType);
    }
    
    // built-in-datatypes //////////////////////////////////////////////////

    public static boolean canSet(
        Element element, Name attributeName, DataType attributeType)
    {
        boolean doable;
        
        // Follows the same branches as set. A matching extension wins for any datatype, ID-like
        // types need an actual document type, and date/time and binary types always qualify. Any
        // other type needs enumerated values.
        Extension extension = getExtension(element, attributeName);        
        if(extension != null) {
            doable = true;
        } else if(attributeType instanceof IDType ||
            attributeType instanceof IDREFType || 
            attributeType instanceof IDREFSType)
        {
            DocumentType docType = DocumentTypeUtil.getDocumentType(element);
            doable = DocumentTypeUtil.isActualDocumentType(docType);
        } else if(
            attributeType instanceof DateTimeType ||
            attributeType instanceof DateType ||
            attributeType instanceof TimeType)
        {
            doable = true;
        } else if(
            attributeType instanceof Base64BinaryType ||
            attributeType instanceof HexBinaryType)
        {
            doable = true;
        } else {
            // A null array means the type has no enumeration, so no dialog applies.
            Data[] values = attributeType.getEnumeratedValues();
            doable = values != null;
        }

        return doable;
    }

    /**
     * Returns the edited value, or null when no editor applies or a dialog yields null.
     */
    public static String set(
        Element element, Name attributeName, String curValue, 
        DataType attributeType, Component parentComponent)
    {
        // A null current value becomes "", so editors, splitList and normalizeWhiteSpace always
        // get a string.
        if(curValue == null) {
            curValue = "";
        }

        Editor editor = createEditor(
            element, attributeName, attributeType, parentComponent);
        // An extension editor's result is returned as is, even null; the built-in dialogs are not
        // tried afterwards.
        if(editor != null) {
            return editor.editAttributeValue(curValue);
        }
        
        String value;
        
        if(attributeType instanceof IDType || 
            attributeType instanceof IDREFType || 
            attributeType instanceof IDREFSType)
        {
            DocumentType docType = DocumentTypeUtil.getDocumentType(element);
            // ID-like types are editable only with an actual document type, matching canSet.
            if(!DocumentTypeUtil.isActualDocumentType(docType)) {
                return null;
            }

            if(attributeType instanceof IDType || 
               attributeType instanceof IDREFType)
            {
                // A single ID or IDREF is picked from IDChoicesFactory choices. The current value
                // is whitespace-normalized first.
                IDChoicesFactory choicesFactory = new IDChoicesFactory();
                editor = createEditor(
                    new ChooserFactory(choicesFactory), element, attributeName,
                    attributeType, parentComponent);
                
                value = editor.editAttributeValue(
                    attributeType.normalizeWhiteSpace(curValue));
            } else {
                // IDREFS allows several ids. The current value is split into tokens to preselect
                // them, and the choice is joined with spaces; a null selection gives null.
                String[] items = DocumentTypeUtil.getIds(
                    element.getDocument(), docType);

                Object[] a = ItemsSelector.selectItems(
                    parentComponent, Msg.msg("SAV.selectIds"), items, 
                    XMLText.splitList(curValue));
                
                value = a == null ? null : ItemsSelector.joinItems(' ', a);
            }
        } else if(attributeType instanceof DateTimeType) {
            value = getDateTimeDialog(parentComponent).selectDateTime(curValue);
        } else if(attributeType instanceof DateType) {
            value = getDateDialog(parentComponent).selectDate(curValue);
        } else if(attributeType instanceof TimeType) {
            value = getTimeDialog(parentComponent).selectTime(curValue);
        } else if(
            attributeType instanceof Base64BinaryType || 
            attributeType instanceof HexBinaryType) 
        {
            EncodedBinaryViewer dialog = getEncodedBinaryViewer(parentComponent);
            
            String title = Msg.msg("AE.valueOfAttribute", 
                attributeName.format(true, element));                                       
            
            dialog.setTitle(title);
            // Hex binary uses base 16, Base64Binary base 64.
            dialog.setUseBase16(!(attributeType instanceof Base64BinaryType));
            // Uses the element's source URL as the base URL.
            dialog.setBaseURL(element.getSourceURL());
            
            value = dialog.viewEncodedBinary(curValue);
        } else {
            Data[] values = attributeType.getEnumeratedValues();
            if(values == null) {
                return null;
            }
            
            // True until some formatted enumerated value contains a space character; other
            // whitespace is not checked. It then switches off press-space-to-append.
            boolean withoutWhitespaces = true;
            String[] items = new String[values.length];

            for(int i = 0; i < values.length; ++i) {
                // Each enumerated value is formatted in the element's context, giving the strings
                // that are offered and returned.
                String item = values[i].formatData(element);
                items[i] = item;

                if(withoutWhitespaces && item.indexOf(' ') >= 0) {
                    withoutWhitespaces = false;
                }
            }

            // Normalized the same way as the type's values, so the current value can match one of
            // them.
            curValue = attributeType.normalizeWhiteSpace(curValue);

            ItemSelectorDialog dialog = getItemSelectorDialog(parentComponent);
            dialog.setPressSpaceToAppend(withoutWhitespaces);
            dialog.setTitle(Msg.msg("SAV.selectValue"));

            // The items are Strings, so the chosen item casts back to String.
            value = (String) dialog.selectItem(items, false, curValue);
        }

        return value;
    }

    /**
     * One cached dialog of each kind, shared by every set call.
     */
    private static ItemSelectorDialog itemSelectorDialog;
    private static SelectDateTimeDialog dateTimeDialog;
    private static SelectDateDialog dateDialog;
    private static SelectTimeDialog timeDialog;
    private static EncodedBinaryViewer encodedBinaryViewer;

    private static SelectDateTimeDialog getDateTimeDialog(Component parent)
    {
        // The dialog is reused only for the same parent instance. A different parent builds a new
        // one, so alternating between two parents rebuilds it on every call. The getters below
        // follow the same rule.
        if(dateTimeDialog == null || dateTimeDialog.getParentComponent() != parent) 
        {
            dateTimeDialog = new SelectDateTimeDialog(
                parent, Msg.msg("SAV.selectDateTime"));
        }

        return dateTimeDialog;
    }

    private static SelectDateDialog getDateDialog(Component parent)
    {
        if(dateDialog == null || dateDialog.getParentComponent() != parent)
        {
            dateDialog = new SelectDateDialog(parent, Msg.msg("SAV.selectDate"));
        }

        return dateDialog;
    }

    private static SelectTimeDialog getTimeDialog(Component parent)
    {
        if(timeDialog == null || timeDialog.getParentComponent() != parent) {
            timeDialog = new SelectTimeDialog(parent, Msg.msg("SAV.selectTime"));
        }

        return timeDialog;
    }

    private static EncodedBinaryViewer getEncodedBinaryViewer(Component parent)
    {
        if(encodedBinaryViewer == null || 
           encodedBinaryViewer.getParentComponent() != parent) 
        {
            // Built with an empty title; set gives it one before each use.
            encodedBinaryViewer = new EncodedBinaryViewer(
                parent, "");
        }
    
        return encodedBinaryViewer;
    }
    
    private static ItemSelectorDialog getItemSelectorDialog(Component parent)
    {
        if(itemSelectorDialog == null ||
           itemSelectorDialog.getParentComponent() != parent)
        {
            itemSelectorDialog = new ItemSelectorDialog(
                parent, "", 20, 30);
            // Single-click mode is set once, when the dialog is built. The title is set by set on
            // every use.
            itemSelectorDialog.setSingleClick(true);
        }

        return itemSelectorDialog;
    }

    public static String fallbackSet(
        Element element, Name attributeName, String curValue, 
        Component parentComponent)
    {
        // Plain text editing, used without consulting extensions or the datatype. A null curValue
        // is passed through unchanged.
        return EditText.editText(
            parentComponent, 
            Msg.msg("AE.valueOfAttribute", attributeName.format(true, element)),
            curValue, false, 10, 80);
    }
}
