/*
 * Reads and writes parts of the editor's XML configuration. It handles command names with a "$c"
 * placeholder, objects built by reflection and configured through property elements, name/value
 * parameter lists, keyboard modifier sets, and menu and tool bar bindings. Each parse method walks
 * an element's children or siblings and adds any problem as a LoadError to the list the caller
 * passes in. On failure it returns null, false or -1, and its matching save method appends the
 * same element shapes to a parent. Element names are compared with == against the Name constants
 * declared here.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.guiutil.ImageResource;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmledit.view.BindingSpec;

import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Package-private and final, with only static members, so these helpers serve the configuration
 * loaders and savers of this package.
 */
final class InfoUtil implements Constants {
    /**
     * Returns the token attribute with every "$c" replaced by the name of context.config. For
     * example, command="$c.insert" with a configuration named "xhtml" gives "xhtml.insert". A
     * missing or empty attribute gives null, and "$c" is left as written when there is no
     * configuration or it has no name.
     */
    public static String getExpandedName(Element elem, Name attrName,
                                         LoadContext context) {
        String expandedName = elem.getTokenAttribute(attrName, null);

        // An empty attribute is turned into null so callers such as parseMenuItem treat blank and
        // absent the same way and report one error.
        if (expandedName != null && expandedName.length() == 0) {
            expandedName = null;
        }

        // context is only read inside this branch, so a null context works for values that contain
        // no "$c".
        if (expandedName != null && expandedName.indexOf("$c") >= 0) {
            String configName = null;
            if (context.config != null) {
                configName = context.config.getName();
            }
            if (configName != null) {
                expandedName = StringUtil.replaceAll(expandedName, "$c",
                                                     configName);
            }
        }

        return expandedName;
    }

    /**
     * Returns the qualified name held by attribute <code>attrName</code> of
     * <code>elem</code>, its prefix being resolved in the scope of
     * <code>context</code>. Unprefixed names are in no namespace.
     *
     * @return the name, or <code>null</code> if the attribute is absent or
     * blank, or is not a qualified name whose prefix is declared
     */
    public static Name getNameAttribute(Element elem, Name attrName,
                                        Element context) {
        String qname = elem.getAttribute(attrName);
        // The trimmed text is assigned back inside the condition, so Name.parse gets the name
        // without surrounding whitespace.
        if (qname == null || (qname = qname.trim()).length() == 0) {
            return null;
        }
        return Name.parse(qname, true, context);
    }

    /**
     * Names of the property element and its type and value attributes, read by evalProperty; the
     * property's name attribute is the shared NAME_ATTRIBUTE.
     */
    public static final Name PROPERTY_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "property");
    public static final Name TYPE_ATTRIBUTE =
        Name.get(Namespace.NONE, "type");
    public static final Name VALUE_ATTRIBUTE =
        Name.get(Namespace.NONE, "value");

    /**
     * Creates an instance of the class whose name is given by the text of
     * <code>classElement</code>, optionally passing <code>ctorArgs</code> to
     * its constructor. If <code>evalProperties</code> is true, the
     * <code>property</code> elements following <code>classElement</code>
     * are used to set properties of the new instance:
     * <pre>
     * &lt;<i>libraryName</i>&gt;com.acme.ctor2.Random
     *     &lt;property name="defaultAnchorName" type="String"
     *         value="buggy"/&gt;
     *     &lt;property name="systemFontFamilyIsOK" type="boolean"
     *         value="true"/&gt;
     * &lt;/<i>libraryName</i>&gt;</pre>
     *
     * <p>Supported property types: <code>boolean</code>, <code>byte</code>,
     * <code>char</code>, <code>short</code>, <code>int</code>,
     * <code>long</code>, <code>float</code>, <code>double</code>,
     * <code>String</code>, <code>URL</code>. The value may also be the name
     * of a public static final field of the instance's class having the
     * property type.
     */
    public static Object parseInstance(Element classElement,
                                       boolean evalProperties,
                                       boolean stopAtFirstUnknownSibling,
                                       Object[] ctorArgs,
                                       Class<?> expectedClass,
                                       List<LoadError> errors) {
        // The class name is the element's trimmed text; missing or blank text is reported as
        // invalidElement and nothing is instantiated.
        String className = classElement.getText();
        if (className != null) {
            className = className.trim();
            if (className.length() == 0) {
                className = null;
            }
        }
        if (className == null) {
            LoadError.add(errors, classElement, "invalidElement",
                          classElement.getLocalName());
            return null;
        }

        Object instance = null;
        String error = null;

        try {
            // Any failure from here on, from loading the class to running its constructor, is
            // caught below and turned into one invalidElement2 error instead of being thrown.
            Class<?> cls = Class.forName(className);

            // Without arguments the class must have an accessible no-argument constructor.
            if (ctorArgs == null || (ctorArgs.length == 0)) {
                instance = cls.newInstance();
            } else {
                // The constructor is looked up by the exact runtime classes of the arguments, so a
                // public constructor declared with a supertype, an interface or a primitive
                // parameter does not match. A null argument fails here with an exception that is
                // caught below.
                Class<?>[] types = new Class[ctorArgs.length];
                for (int i = 0; i < types.length; ++i) {
                    types[i] = ctorArgs[i].getClass();
                }
                Constructor<?> ctor = cls.getConstructor(types);
                instance = ctor.newInstance(ctorArgs);
            }

            // The cast only checks the type; a mismatch lands in the ClassCastException handler,
            // which names the expected class in the error.
            if (expectedClass != null) {
                instance = expectedClass.cast(instance);
            }
        } catch (ClassCastException e) {
            error = Msg.msg("unexpectedInstance", expectedClass.getName());
        } catch (Throwable t) {
            error = ThrowableUtil.reason(t);
        }

        if (error != null) {
            LoadError.add(errors, classElement, "invalidElement2",
                          classElement.getLocalName(), error);
            return null;
        }

        // Properties are the element siblings that follow classElement; text and comment nodes
        // between them are skipped. The first property that fails makes the whole result null, and
        // evalProperty has already recorded why.
        if (evalProperties) {
            Element parent = classElement.getParentElement();

            Node sibling = classElement.getNextSibling();
            while (sibling != null) {
                if (sibling.getType() == Node.Type.ELEMENT) {
                    Element e = (Element) sibling;

                    if (e.getName() == PROPERTY_ELEMENT) {
                        if (!evalProperty(e, instance, errors)) {
                            return null;
                        }
                    } else {
                        // With stopAtFirstUnknownSibling the scan ends quietly and leaves later
                        // siblings to the caller; otherwise any non-property sibling is an error
                        // reported against classElement and naming the parent's local name.
                        if (stopAtFirstUnknownSibling) {
                            break;
                        } else {
                            LoadError.add(errors, classElement, "invalidElement",
                                          parent.getLocalName());
                            return null;
                        }
                    }
                }

                sibling = sibling.getNextSibling();
            }
        }

        return instance;
    }

    /**
     * Parses one property element and calls the matching public setter on obj, returning true on
     * success. For example, name="tabSize" type="int" value="4" calls setTabSize(int) with 4. Each
     * failure adds one error and returns false.
     */
    private static boolean evalProperty(Element elem, Object obj,
                                        List<LoadError> errors) {
        // name
        String name = elem.getNmtokenAttribute(NAME_ATTRIBUTE, null);
        if (name == null) {
            LoadError.add(errors, elem, "missingAttribute", "name");
            return false;
        }

        // type
        String typeName = elem.getNmtokenAttribute(TYPE_ATTRIBUTE, null);
        if (typeName == null) {
            LoadError.add(errors, elem, "missingAttribute", "type");
            return false;
        }

        // value
        String valueString = elem.getAttribute(VALUE_ATTRIBUTE);
        if (valueString == null) {
            LoadError.add(errors, elem, "missingAttribute", "value");
            return false;
        }
        // Only the value is trimmed, so " 4 " parses as 4 and a String property loses its leading
        // and trailing spaces.
        valueString = valueString.trim();

        // The single slot holds the setter's parameter type. Primitive types use the TYPE
        // constants, so the setter must take int rather than Integer. An unknown type name leaves
        // the slot null and the value null, which ends in a notAValue error.
        Class<?>[] paramTypes = new Class<?>[1];
        Object value = null;

        try {
            // Only the exact words "true" and "false" are accepted; anything else leaves value
            // null so the field lookup below is tried.
            if ("boolean".equals(typeName)) {
                paramTypes[0] = Boolean.TYPE;
                if ("true".equals(valueString)) {
                    value = Boolean.TRUE;
                } else if ("false".equals(valueString)) {
                    value = Boolean.FALSE;
                }
            } else if ("byte".equals(typeName)) {
                paramTypes[0] = Byte.TYPE;
                value = Byte.valueOf(valueString); // may throw
            } else if ("char".equals(typeName)) {
                paramTypes[0] = Character.TYPE;
                // A char value must be exactly one character after trimming; otherwise the field
                // lookup is tried.
                if (valueString.length() == 1) {
                    value = new Character(valueString.charAt(0));
                }
            } else if ("short".equals(typeName)) {
                paramTypes[0] = Short.TYPE;
                value = Short.valueOf(valueString); // may throw
            } else if ("int".equals(typeName)) {
                paramTypes[0] = Integer.TYPE;
                value = Integer.valueOf(valueString); // may throw
            } else if ("long".equals(typeName)) {
                paramTypes[0] = Long.TYPE;
                value = Long.valueOf(valueString); // may throw
            } else if ("float".equals(typeName)) {
                paramTypes[0] = Float.TYPE;
                value = Float.valueOf(valueString); // may throw
            } else if ("double".equals(typeName)) {
                paramTypes[0] = Double.TYPE;
                value = Double.valueOf(valueString); // may throw
            } else if ("String".equals(typeName)) {
                paramTypes[0] = String.class;
                value = valueString;
            } else if ("URL".equals(typeName)) {
                paramTypes[0] = URL.class;
                // The URL is resolved against the element's base URL through the catalogs, so
                // relative values are relative to the configuration file.
                value = XMLCatalogs.resolveURI(valueString, elem.getBaseURL()); // may throw
            }
        } catch (Exception e) {
        }

        // For example, type="int" value="DEFAULT_SIZE" uses the public static final int field
        // DEFAULT_SIZE of obj's class or a superclass. The field's type must equal the property
        // type exactly, and a field holding null still leads to a notAValue error.
        if (value == null) {
            // Not a literal value: it might be the name of a public static
            // final field of the object's class.

            Field field = null;
            Object fieldValue = null;
            try {
                field = obj.getClass().getField(valueString);
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) && Modifier.isFinal(mod) &&
                    (field.getType() == paramTypes[0])) {
                    value = field.get(null);
                }
            } catch (Exception e) {
            }
        }

        if (value == null) {
            LoadError.add(errors, elem, "invalidElement2", "property",
                          Msg.msg("notAValue", valueString, typeName));
            return false;
        }

        // The setter name is "set" plus the capitalized property name, for example
        // defaultAnchorName gives setDefaultAnchorName. getMethod finds only public methods whose
        // parameter type is exactly paramTypes[0].
        String methodName = "set" + StringUtil.capitalize(name);

        Method method = null;
        try {
            method = obj.getClass().getMethod(methodName, paramTypes);
        } catch (Exception e) {
            LoadError.add(errors, elem, "invalidElement2", "property",
                          Msg.msg("methodNotFound",
                                  methodSignature(obj, methodName, typeName),
                                  ThrowableUtil.reason(e)));
            return false;
        }

        try {
            method.invoke(obj, value);
        } catch (Exception e) {
            Throwable t = e;
            // The setter's own exception is unwrapped so the error states its reason rather than
            // the reflection wrapper's.
            if (e instanceof InvocationTargetException) {
                t = ((InvocationTargetException) e).getCause();
            }

            LoadError.add(errors, elem, "invalidElement2", "property",
                          Msg.msg("cannotInvokeMethod",
                                  methodSignature(obj, methodName, typeName),
                                  ThrowableUtil.reason(t)));
            return false;
        }

        return true;
    }

    /**
     * Builds a readable signature for error messages, such as a.b.Widget.setTabSize(int), using
     * the configuration's type name rather than a Java class name.
     */
    private static String methodSignature(Object obj, String methodName,
                                          String typeName) {
        StringBuilder buf = new StringBuilder();

        buf.append(obj.getClass().getName());
        buf.append('.');
        buf.append(methodName);
        buf.append('(');
        buf.append(typeName);
        buf.append(')');

        return buf.toString();
    }

    /**
     * Writes only the object's class name as the text of a class element; no property elements are
     * produced.
     */
    public static void saveInstance(Object obj, Element parent) {
        Element classElement = new Element(CLASS_ELEMENT);
        parent.appendChild(classElement);
        classElement.appendChild(new Text(obj.getClass().getName()));
    }

    /**
     * Names of the parameter and parameterGroup elements and of the url flag attribute read by
     * parseParameters.
     */
    public static final Name PARAMETER_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "parameter");
    public static final Name PARAMETER_GROUP_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "parameterGroup");
    public static final Name URL_ATTRIBUTE =
        Name.get(Namespace.NONE, "url");

    /**
     * Without an option element, any child other than parameter or parameterGroup makes the result
     * null.
     */
    public static String[] parseParameters(Element parent) {
        return parseParameters(parent, null, null);
    }

    /**
     * Returns a flat array of name/value pairs in document order, for example {"a", "x", "g",
     * null} for parameter a with text x followed by parameterGroup g. A null value marks a group.
     * Any malformed child makes the whole result null, with no error recorded. When optionElem is
     * given, its slot must start null and receives the single optionElement child, which is not
     * added to the pairs.
     */
    public static String[] parseParameters(Element parent, Name optionElement,
                                           Element[] optionElem) {
        ArrayList<String> parameters = new ArrayList<String>();

        Node node = parent.getFirstChild();
        while (node != null) {
            if (node.getType() == Node.Type.ELEMENT) {
                Element elem = (Element) node;
                Name name = elem.getName();
                String paramName, paramValue;

                if (name == PARAMETER_ELEMENT) {
                    paramName = elem.getTokenAttribute(NAME_ATTRIBUTE, null);
                    if (paramName == null || paramName.length() == 0) {
                        return null;
                    }

                    // Parameter text is kept as written, spaces included, unless the url flag is
                    // set.
                    paramValue = elem.getText();
                    if (paramValue == null) {
                        return null;
                    }

                    // With url="true" the text is trimmed and resolved against the element's base
                    // URL. If resolution fails the trimmed text is kept, and empty text stays
                    // empty.
                    if (elem.getBooleanAttribute(URL_ATTRIBUTE, false)) {
                        paramValue = paramValue.trim();
                        if (paramValue.length() > 0) {
                            try {
                                paramValue = XMLCatalogs.resolveURI(paramValue,
                                                                    elem.getBaseURL()).toExternalForm();
                            } catch (MalformedURLException e) {
                            }
                        }
                    }
                } else if (name == PARAMETER_GROUP_ELEMENT) {
                    paramName = elem.getTokenAttribute(NAME_ATTRIBUTE, null);
                    if (paramName == null || paramName.length() == 0) {
                        return null;
                    }

                    paramValue = null; // parameter group
                } else {
                    if ((optionElem != null) && (name == optionElement)) {
                        // Option element.
                        if (optionElem[0] != null) {
                            // A second option element is treated as malformed, just like an
                            // unknown child.
                            return null; // more than one option element
                        }
                        optionElem[0] = elem;
                        // The shared advance at the end of the loop is skipped by continue, so the
                        // node must be moved on here.
                        node = node.getNextSibling();
                        continue;
                    } else {
                        return null;
                    }
                }

                parameters.add(paramName);
                parameters.add(paramValue);
            }

            node = node.getNextSibling();
        }

        int count = parameters.size();
        String[] array = new String[count];
        parameters.toArray(array);
        return array;
    }

    /**
     * Writes the pairs back in order, so the array must have even length; an odd length fails on
     * parameters[i+1]. A null value becomes an empty parameterGroup, any other value the text of a
     * parameter element.
     */
    public static void saveParameters(String[] parameters, Element parent) {
        for (int i = 0; i < parameters.length; i += 2) {
            String name = parameters[i];
            String value = parameters[i+1];

            if (value == null) {
                // Parameter group.
                Element elem = new Element(PARAMETER_GROUP_ELEMENT);
                parent.appendChild(elem);
                elem.putAttribute(NAME_ATTRIBUTE, name);
            } else {
                Element elem = new Element(PARAMETER_ELEMENT);
                parent.appendChild(elem);
                elem.putAttribute(NAME_ATTRIBUTE, name);
                elem.appendChild(new Text(value));
            }
        }
    }

    /**
     * ORs together the AWT masks for a list of modifier words. An empty list gives 0 and any
     * unknown word gives -1, so callers can tell failure from "no modifiers". For example, "mod
     * shift" gives META_MASK|SHIFT_MASK (4|1 = 5) on Mac OS and CTRL_MASK|SHIFT_MASK (2|1 = 3)
     * elsewhere.
     */
    public static int parseModifiers(String modifiers, boolean mouse) {
        int n = 0;

        String[] mods = XMLText.splitList(modifiers);
        for (String mod : mods) {
            if (mod.equals("ctrl")) {
                n |= InputEvent.CTRL_MASK;
            } else if (mod.equals("shift")) {
                n |= InputEvent.SHIFT_MASK;
            } else if (mod.equals("alt")) {
                n |= InputEvent.ALT_MASK;
            } else if (mod.equals("meta")) {
                n |= InputEvent.META_MASK;
            } else if (mod.equals("altGr")) {
                n |= InputEvent.ALT_GRAPH_MASK;
            } else if (mod.equals("mod")) {
                // "mod" means the platform's usual shortcut key: meta on Mac OS, ctrl on other
                // systems.
                n |= (SystemUtil.IS_MAC_OS
                      ? InputEvent.META_MASK
                      : InputEvent.CTRL_MASK);
            } else {
                return -1;
            }
        }

        return n;
    }

    /**
     * Writes the set masks as words in the fixed order ctrl, shift, alt, meta, altGr, separated by
     * single spaces; 3 gives "ctrl shift" and 0 gives "". The platform word "mod" is never
     * written, only the concrete key it stood for.
     */
    public static String formatModifiers(int modifiers) {
        StringBuilder buffer = new StringBuilder();

        if ((modifiers & InputEvent.CTRL_MASK) != 0) {
            buffer.append("ctrl");
        }
        if ((modifiers & InputEvent.SHIFT_MASK) != 0) {
            if (buffer.length() > 0) {
                buffer.append(' ');
            }
            buffer.append("shift");
        }
        if ((modifiers & InputEvent.ALT_MASK) != 0) {
            if (buffer.length() > 0) {
                buffer.append(' ');
            }
            buffer.append("alt");
        }
        if ((modifiers & InputEvent.META_MASK) != 0) {
            if (buffer.length() > 0) {
                buffer.append(' ');
            }
            buffer.append("meta");
        }
        if ((modifiers & InputEvent.ALT_GRAPH_MASK) != 0) {
            if (buffer.length() > 0) {
                buffer.append(' ');
            }
            buffer.append("altGr");
        }

        return buffer.toString();
    }

    /**
     * Element and attribute names of the menu and tool bar bindings read by parseMenu,
     * parseMenuItem and includeMenu and written by saveMenu and saveMenuItem.
     */
    public static final Name TOOL_BAR_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "toolBar");
    public static final Name ITEM_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "item");
    public static final Name MENU_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "menu");
    public static final Name SEPARATOR_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "separator");
    public static final Name COMMAND_ATTRIBUTE =
        Name.get(Namespace.NONE, "command");
    public static final Name ICON_ATTRIBUTE =
        Name.get(Namespace.NONE, "icon");
    public static final Name LABEL_ATTRIBUTE =
        Name.get(Namespace.NONE, "label");
    public static final Name PARAMETER_ATTRIBUTE =
        Name.get(Namespace.NONE, "parameter");
    public static final Name MENU_ATTRIBUTE =
        Name.get(Namespace.NONE, "menu");

    /**
     * Resolves a reference to a named menu defined next to the reference's parent element and
     * parses that definition again, so each inclusion gets its own BindingSpec.Menu objects. A
     * missing menu attribute gives missingAttribute; a name that matches nothing gives
     * invalidAttribute.
     */
    public static BindingSpec.Menu includeMenu(Element menu, LoadContext context,
                                               List<LoadError> errors) {
        String menuName = menu.getNmtokenAttribute(MENU_ATTRIBUTE, null);
        if (menuName == null) {
            LoadError.add(errors, menu, "missingAttribute", "menu");
            return null;
        } else {
            Element menuElem = findMenuElement(menu.getParentElement(), menuName);
            if (menuElem == null) {
                LoadError.add(errors, menu, "invalidAttribute", "menu");
                return null;
            } else {
                return parseMenu(menuElem, context, errors);
            }
        }
    }

    /**
     * Searches the siblings of element that are menu or toolBar elements: preceding siblings
     * first, nearest first, then following siblings in order. The first match wins, so an earlier
     * definition hides a later one with the same name. The element itself and its children are not
     * searched.
     */
    private static Element findMenuElement(Element element, String menuName) {
        Node sibling = element.getPreviousSibling();
        while (sibling != null) {
            if (sibling.getType() == Node.Type.ELEMENT) {
                Element sibElem = (Element) sibling;
                Name name = sibElem.getName();
                if (name == MENU_ELEMENT || name == TOOL_BAR_ELEMENT) {
                    Element menu = doFindMenuElement(sibElem, menuName);
                    if (menu != null) {
                        return menu;
                    }
                }
            }

            sibling = sibling.getPreviousSibling();
        }

        sibling = element.getNextSibling();
        while (sibling != null) {
            if (sibling.getType() == Node.Type.ELEMENT) {
                Element sibElem = (Element) sibling;
                Name name = sibElem.getName();
                if (name == MENU_ELEMENT || name == TOOL_BAR_ELEMENT) {
                    Element menu = doFindMenuElement(sibElem, menuName);
                    if (menu != null) {
                        return menu;
                    }
                }
            }

            sibling = sibling.getNextSibling();
        }

        return null;
    }

    /**
     * Depth-first search in document order through element and its descendants for a menu whose
     * name attribute equals menuName. A toolBar never matches itself, but menus nested in it can.
     */
    private static Element doFindMenuElement(Element element, String menuName) {
        if (element.getName() == MENU_ELEMENT) {
            String name = element.getNmtokenAttribute(NAME_ATTRIBUTE, null);
            if (name != null && name.equals(menuName)) {
                return element;
            }
        }

        Node child = element.getFirstChild();
        while (child != null) {
            if (child.getType() == Node.Type.ELEMENT) {
                Element menu = doFindMenuElement((Element) child, menuName);
                if (menu != null) {
                    return menu;
                }
            }

            child = child.getNextSibling();
        }

        return null;
    }

    /**
     * Builds a menu from its item, menu and separator children in document order; the top-level
     * label may be absent. Any bad child makes the whole result null, and when the child is bad
     * its error has already been added.
     */
    public static BindingSpec.Menu parseMenu(Element menu, LoadContext context,
                                             List<LoadError> errors) {
        String label = menu.getTokenAttribute(LABEL_ATTRIBUTE, null);

        // Menu items.
        ArrayList<BindingSpec.MenuItem> items = new ArrayList<BindingSpec.MenuItem>();

        Node child = menu.getFirstChild();
        while (child != null) {
            if (child.getType() == Node.Type.ELEMENT) {
                Element elem = (Element) child;
                Name name = elem.getName();

                if (name == ITEM_ELEMENT) {
                    BindingSpec.MenuItem item = parseMenuItem(elem, context,
                                                              errors);
                    if (item == null) {
                        return null;
                    } else {
                        items.add(item);
                    }
                } else if (name == MENU_ELEMENT) {
                    BindingSpec.Menu subMenu = parseMenu(elem, context,
                                                         errors);
                    if (subMenu == null) {
                        return null;
                    } else {
                        // A nested menu must have a label because it is shown as an entry of its
                        // parent.
                        if (subMenu.label == null) {
                            LoadError.add(errors, elem, "invalidElement2",
                                          "menu",
                                          "a label is required in sub-menu");
                            return null;
                        } else {
                            items.add(subMenu);
                        }
                    }
                } else if (name == SEPARATOR_ELEMENT) {
                    // A separator is a MenuItem with no label; saveMenu relies on that null label
                    // to write it back as a separator.
                    items.add(new BindingSpec.MenuItem());
                } else {
                    LoadError.add(errors, elem, "unknownElement", name.localPart);
                    return null;
                }
            }

            child = child.getNextSibling();
        }

        // An empty menu gives null without adding an error, so a parent containing an empty
        // sub-menu also returns null with nothing recorded for it.
        if (items.size() == 0) {
            // Menu must contain at least one item.
            return null;
        } else {
            BindingSpec.MenuItem[] array = new BindingSpec.MenuItem[items.size()];
            items.toArray(array);
            return new BindingSpec.Menu(label, array);
        }
    }

    /**
     * Requires a non-empty label and a command name after "$c" expansion. An icon is optional, but
     * an icon attribute that cannot be turned into a URL or loaded as an image is an error. The
     * parameter attribute is passed through unchanged and may be null.
     */
    private static BindingSpec.MenuItem parseMenuItem(Element elem,
                                                      LoadContext context,
                                                      List<LoadError> errors) {
        String label = elem.getTokenAttribute(LABEL_ATTRIBUTE, null);
        if (label == null || label.length() == 0) {
            LoadError.add(errors, elem, "missingOrInvalidAttribute", "label");
            return null;
        }

        // Optional icon.
        BufferedImage icon = null;

        String uri = elem.getAnyURIAttribute(ICON_ATTRIBUTE, null);
        if (uri != null && uri.length() > 0) {
            Location iconLocation = null;
            try {
                iconLocation = new Location(uri, elem.getBaseURL());
            } catch (MalformedURLException e) {
            }

            if (iconLocation != null) {
                icon = ImageResource.get(iconLocation.url);
            }

            if (icon == null) {
                LoadError.add(errors, elem, "invalidAttribute", "icon");
                return null;
            }
        }

        // Command name.
        String commandName = getExpandedName(elem, COMMAND_ATTRIBUTE, context);
        if (commandName == null) {
            LoadError.add(errors, elem, "missingOrInvalidAttribute", "command");
            return null;
        }

        String commandParameter = elem.getAttribute(PARAMETER_ATTRIBUTE);

        return new BindingSpec.MenuItem(label, icon, commandName, commandParameter);
    }

    /**
     * Replaces labels in place, recursing into sub-menus; the map keys are the untranslated
     * labels. Labels with no entry are kept, and separators are skipped because their label is
     * null.
     */
    public static void translate(BindingSpec.Menu menu, Map<String, String> translations) {
        for (BindingSpec.MenuItem item : menu.items) {
            if (item.label != null) {
                String lbl = translations.get(item.label);
                if (lbl != null) {
                    item.label = lbl;
                }
            }
            if (item instanceof BindingSpec.Menu) {
                translate((BindingSpec.Menu) item, translations);
            }
        }
    }

    /**
     * Writes a menu back in the element shapes parseMenu reads.
     */
    public static void saveMenu(BindingSpec.Menu menu, Element parent) {
        Element elem = new Element(MENU_ELEMENT);
        parent.appendChild(elem);

        if (menu.label != null) {
            // Label first.
            elem.putAttribute(LABEL_ATTRIBUTE, menu.label);
        }

        for (int i = 0; i < menu.items.length; ++i) {
            BindingSpec.MenuItem item = menu.items[i];

            // Sub-menus must be tested before the null-label case because a Menu is itself a
            // MenuItem and could otherwise be written as a separator.
            if (item instanceof BindingSpec.Menu) {
                saveMenu((BindingSpec.Menu) item, elem);
            } else if (item.label == null) {
                // Separator.
                elem.appendChild(new Element(SEPARATOR_ELEMENT));
            } else {
                saveMenuItem(item, elem);
            }
        }
    }

    /**
     * Writes the label, command and optional parameter; no icon attribute is written.
     */
    public static void saveMenuItem(BindingSpec.MenuItem item, Element parent) {
        Element elem = new Element(ITEM_ELEMENT);
        parent.appendChild(elem);

        // Label first.
        elem.putAttribute(LABEL_ATTRIBUTE, item.label);
        elem.putAttribute(COMMAND_ATTRIBUTE, item.commandName);
        if (item.commandParameter != null) {
            elem.putAttribute(PARAMETER_ATTRIBUTE, item.commandParameter);
        }
    }

    public static final Name COMMAND_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "command");

    /**
     * Writes a command element with its name and, only when non-null, its parameter.
     */
    public static void saveCommand(String name, String parameter, Element parent) {
        Element elem = new Element(COMMAND_ELEMENT);
        parent.appendChild(elem);

        elem.putAttribute(NAME_ATTRIBUTE, name);
        if (parameter != null) {
            elem.putAttribute(PARAMETER_ATTRIBUTE, parameter);
        }
    }

    /**
     * Properties stripped from template copies so a copy keeps no source URL, line/column or
     * declared-prefix information from the document it came from.
     */
    private static final Name[] SOURCE_PROPERTIES = {
        com.obdelio.xml.doc.Constants.SOURCE_URL_PROPERTY,
        com.obdelio.xml.doc.Constants.LINE_COLUMN_PROPERTY,
        com.obdelio.xml.doc.Constants.DECLARED_PREFIXES_PROPERTY
    };

    /**
     * Returns a copy of element with SOURCE_PROPERTIES removed from the copy, leaving the original
     * as it was.
     */
    public static Element copyTemplateElement(Element element) {
        Element copy = (Element) element.copy();
        copy.removeProperties(SOURCE_PROPERTIES, true);
        return copy;
    }
}
