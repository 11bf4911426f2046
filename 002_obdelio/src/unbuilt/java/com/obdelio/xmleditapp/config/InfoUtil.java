/*
 * Builds and serializes configuration objects from XML elements. parseInstance creates an object
 * whose class is named in an element's text, then applies the property elements that follow it,
 * each through evalProperty and a reflective setter call. The parse methods for parameter lists,
 * key modifiers and menus each record problems by adding a LoadError to the caller's list and then
 * return null, -1 or false. The save methods go the other way, appending new child elements to a
 * given container. All members are static, so no state is kept between calls.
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
import com.obdelio.xmledit.cmd.edit.CommandMenu;
import com.obdelio.xmledit.view.BindingSpec;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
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

final class InfoUtil implements Constants {
    // --- instance creation ----------------------------------------------

    public static final Name PROPERTY_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "property");

    public static final Name TYPE_ATTRIBUTE =
        Name.get(Namespace.NONE, "type");
    public static final Name VALUE_ATTRIBUTE =
        Name.get(Namespace.NONE, "value");

    /**
     * Returns null after recording exactly one LoadError on any failure. If args is non-empty, it
     * looks up a public constructor whose parameter types equal each argument's runtime class
     * exactly; otherwise it uses the no-arg constructor. With withProperties set, every element
     * sibling after this class element must be a property element.
     */
    public static Object parseInstance(Element element,
        boolean withProperties, Object[] args, Class<?> lowerBound,
        List<LoadError> errors) {

        Object instance = null;
        String className = null;
        String message = null;

        String s = element.getText();
        if (s != null) {
            // Collapsing whitespace lets the class name be surrounded by spaces or newlines; text
            // that is only whitespace counts as no class name at all.
            className = XMLText.collapseWhiteSpace(s);
            if (className.length() == 0)
                className = null;
        }

        if (className != null) {
            try {
                Class<?> theClass = Class.forName(className);
                int count;

                // The assignment inside the condition sends both a null array and an empty array
                // to the no-arg constructor.
                if (args != null && (count = args.length) != 0) {
                    Class<?>[] types = new Class<?>[count];

                    // Runtime classes are used as given, so an Integer argument matches a
                    // constructor taking Integer but not one taking int. A null argument throws
                    // NullPointerException here, which the Throwable handler turns into a message.
                    for (int i = 0; i < count; ++i)
                        types[i] = args[i].getClass();

                    Constructor<?> c = theClass.getConstructor(types);
                    instance = c.newInstance(args);
                } else
                    instance = theClass.newInstance();

                // ClassCastException if instance's type is not assignable
                // to the lower bound.
                if (lowerBound != null)
                    lowerBound.cast(instance);
            } catch (ClassCastException e) {
                // The lowerBound cast above is the step expected to raise this, so the message
                // names the class the instance had to be assignable to.
                message = Msg.msg("unexpectedInstance", lowerBound.getName());
            } catch (Throwable t) {
                // LinkageError including ExceptionInInitializerError,
                // NoSuchMethodException, IllegalArgumentException,
                // InstantiationException, IllegalAccessException,
                // InvocationTargetException (reason() traverses the chain of
                // causes).
                message = ThrowableUtil.reason(t);
            }
        } else {
            // Reached when the text is missing or blank; no class loading is attempted.
            LoadError.add(errors, element, "invalidElement",
                element.getLocalName());
            return null;
        }

        if (message != null) {
            // Note: ignore any <property> which may follow this <class>.
            LoadError.add(errors, element, "invalidElement2",
                element.getLocalName(), message);
            return null;
        }

        if (withProperties) {
            // The class element is kept for error locations, while element now points at the
            // parent so that an unexpected sibling is reported under the parent's local name.
            final Element theClass = element;
            element = element.getParentElement();

            // Only siblings after the class element are scanned, and non-element nodes such as
            // text or comments are skipped.
            Node node = theClass.getNextSibling();
            while (node != null) {
                if (node.getType() == Node.Type.ELEMENT) {
                    Element property = (Element) node;

                    if (property.getName() == PROPERTY_ELEMENT) {
                        // Properties are applied in document order. When one fails, the setters
                        // before it have already run, but the whole instance is discarded.
                        if (! evalProperty(property, instance, errors))
                            return null;
                    } else {
                        LoadError.add(errors, theClass,
                            "invalidElement", element.getLocalName());
                        return null;
                    }
                }

                node = node.getNextSibling();
            }
        }

        return instance;
    }

    /**
     * Converts the value attribute according to the type attribute and calls "set" plus
     * StringUtil.capitalize(name) with it. Example: type="int" value=" 12 " trims to "12", sets
     * types[0] to int.class and value to Integer 12, then finds and invokes a public setter taking
     * int. Returns false after adding one LoadError.
     */
    private static boolean evalProperty(Element element, Object instance,
        List<LoadError> errors) {

        String name = element.getNmtokenAttribute(NAME_ATTRIBUTE, null);
        if (name == null) {
            LoadError.add(errors, element, "missingAttribute", "name");
            return false;
        }

        String type = element.getNmtokenAttribute(TYPE_ATTRIBUTE, null);
        if (type == null) {
            LoadError.add(errors, element, "missingAttribute", "type");
            return false;
        }

        String s = element.getAttribute(VALUE_ATTRIBUTE);
        if (s == null) {
            LoadError.add(errors, element, "missingAttribute", "value");
            return false;
        }
        // Trimming applies to every type, so a String property never keeps leading or trailing
        // spaces.
        s = s.trim();

        /*
         * Primitive types are used, where possible, for the argument of the
         * setter method.
         */
        Object value = null;
        // A one-element array because getMethod takes an array of parameter types; an unrecognised
        // type name leaves its entry null.
        Class<?>[] types = { null };

        try {
            if ("boolean".equals(type)) {
                types[0] = boolean.class;

                // Only the exact words true and false are accepted. "TRUE" or "1" leave value null
                // and fall through to the field lookup.
                if ("true".equals(s))
                    value = Boolean.TRUE;
                else if ("false".equals(s))
                    value = Boolean.FALSE;
            } else if ("byte".equals(type)) {
                types[0] = byte.class;
                // An out-of-range or non-numeric text, for example "200" for byte, throws
                // NumberFormatException, which the catch below swallows, leaving value null.
                value = Byte.valueOf(s);
            } else if ("char".equals(type)) {
                types[0] = char.class;
                // A char needs exactly one character after trimming; anything else leaves value
                // null.
                if (s.length() == 1)
                    value = new Character(s.charAt(0));
            } else if ("short".equals(type)) {
                types[0] = short.class;
                value = Short.valueOf(s);
            } else if ("int".equals(type)) {
                types[0] = int.class;
                value = Integer.valueOf(s);
            } else if ("long".equals(type)) {
                types[0] = long.class;
                value = Long.valueOf(s);
            } else if ("float".equals(type)) {
                types[0] = float.class;
                value = Float.valueOf(s);
            } else if ("double".equals(type)) {
                types[0] = double.class;
                value = Double.valueOf(s);
            } else if ("String".equals(type)) {
                types[0] = String.class;
                value = s;
            } else if ("URL".equals(type)) {
                types[0] = URL.class;
                // The text is resolved as a URI against the element's base URL through the XML
                // catalogs.
                value = XMLCatalogs.resolveURI(s, element.getBaseURL());
            }
        } catch (Exception e) {
            // NumberFormatException, MalformedURLException.
        }

        // Example: type="int" value="CENTER" fails Integer.valueOf and then looks for a public
        // static final field named CENTER whose declared type is exactly int. An Integer field
        // does not match. An unknown type keeps types[0] null, which no field type equals, so such
        // a value is always rejected.
        if (value == null) {
            /*
             * The value may be the name of a public static final field of
             * the instance's class having the expected type.
             */

            Exception exception = null;
            try {
                // getField finds public fields only, inherited ones included, and throws
                // NoSuchFieldException for any other name.
                Field field = instance.getClass().getField(s);
                int modifiers = field.getModifiers();

                if (Modifier.isStatic(modifiers) &&
                    Modifier.isFinal(modifiers)) {

                    Class<?> t = field.getType();
                    if (t == types[0])
                        value = field.get(null);
                }
            } catch (Exception e) {
                // SecurityException, NoSuchFieldException,
                // IllegalAccessException.
            }
        }

        // Covers both a conversion failure and the absence of a matching constant.
        if (value == null) {
            LoadError.add(errors, element, "invalidElement2", "property",
                Msg.msg("notAValue", s, type));
            return false;
        }

        String message = null;
        String methodName = "set" + StringUtil.capitalize(name);

        Method method = null;
        try {
            // getMethod needs an exact parameter type match, so with types[0] set to int.class, a
            // setter declared with an Integer parameter is not found.
            method = instance.getClass().getMethod(methodName, types);
        } catch (Exception e) {
            // NullPointerException, SecurityException, NoSuchMethodException.
            message = Msg.msg("methodNotFound",
                    methodSignature(instance, methodName, type),
                    ThrowableUtil.reason(e));
        }

        if (method != null) {
            try {
                // invoke unboxes the wrapped value to the primitive parameter type.
                method.invoke(instance, value);
            } catch (Exception e) {
                // NullPointerException, IllegalAccessException,
                // IllegalArgumentException, InvocationTargetException.
                Throwable t = e;
                // Unwrapping lets the message give the setter's own exception rather than the
                // reflective wrapper.
                if (e instanceof InvocationTargetException)
                    t = ((InvocationTargetException) e).getCause();

                message = Msg.msg("cannotInvokeMethod",
                    methodSignature(instance, methodName, type),
                    ThrowableUtil.reason(t));
            }
        }

        if (message != null) {
            LoadError.add(errors, element, "invalidElement2", "property",
                message);
            return false;
        }

        return true;
    }

    /**
     * Builds a readable signature for error messages. For example, a pkg.Foo object with name
     * setSize and type int gives "pkg.Foo.setSize(int)".
     */
    private static String methodSignature(Object object, String name,
        String type) {

        StringBuilder buffer = new StringBuilder();

        buffer.append(object.getClass().getName());
        buffer.append('.');
        buffer.append(name);
        buffer.append('(');
        buffer.append(type);
        buffer.append(')');

        return buffer.toString();
    }

    /**
     * Writes only the class name. Properties and constructor arguments are not saved, so
     * re-parsing this output creates the object through its no-arg constructor, with no setters
     * applied.
     */
    public static void saveInstance(Object instance, Element container) {
        Element scratch;
        Text scratch3;

        scratch = new Element(CLASS_ELEMENT);
        container.appendChild(scratch);
        scratch3 = new Text(instance.getClass().getName());
        scratch.appendChild(scratch3);
    }

    // ---- extensions -----------------------------------------------------

    public static final Name PARAMETER_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "parameter");

    public static final Name PARAMETER_GROUP_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "parameterGroup");

    public static final Name PROCESS_FO_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "processFO");

    /**
     * A true value on a parameter element makes its text be resolved as a URI.
     */
    public static final Name URL_ATTRIBUTE =
        Name.get(Namespace.NONE, "url");

    /**
     * Passing null means a processFO element is treated like any other unexpected element, and the
     * method returns null.
     */
    public static String[] parseParameters(Element container) {
        return parseParameters(container, null);
    }

    /**
     * Returns a flat array of name, value pairs in document order, with null as the value of each
     * parameterGroup. Example: parameter a with text x, then parameterGroup g, gives {"a", "x",
     * "g", null}. Returns null for any unexpected child, a missing or empty name, or a parameter
     * with no text.
     */
    public static String[] parseParameters(Element container,
        Element[] processFORef) {

        ArrayList<String> contents = new ArrayList<String>();

        for (Node node = container.getFirstChild();
             node != null;
             node = node.getNextSibling()) {

            if (node.getType() != Node.Type.ELEMENT)
                continue;

            Element element = (Element) node;
            Name elementName = element.getName();

            if (elementName != PARAMETER_ELEMENT &&
                elementName != PARAMETER_GROUP_ELEMENT) {

                if (elementName == PROCESS_FO_ELEMENT && processFORef != null) {
                    // Should occur last.
                    processFORef[0] = element;
                    // processFORef is a one-element output slot. Scanning stops here, so any
                    // siblings after processFO are ignored.
                    break;
                } else
                    return null;
            }

            String nam = element.getTokenAttribute(NAME_ATTRIBUTE, null);
            if (nam == null || nam.length() == 0)
                return null;

            String val = null;

            if (elementName == PARAMETER_ELEMENT) {
                val = element.getText();
                if (val == null)
                    return null;

                if (element.getBooleanAttribute(URL_ATTRIBUTE, false)) {
                    val = val.trim();

                    if (val.length() > 0) {
                        try {
                            // If the URI is malformed, the trimmed text is kept as the value.
                            val = XMLCatalogs.resolveURI(val,
                                element.getBaseURL()).toExternalForm();
                        } catch (MalformedURLException e) {
                            // Ignore.
                        }
                    }
                }
            }

            contents.add(nam);
            contents.add(val);
        }

        String[] content = new String[contents.size()];
        contents.toArray(content);
        return content;
    }

    /**
     * Expects the pair layout that parseParameters produces, so the array length must be even. A
     * null value becomes a parameterGroup. No url attribute is written, so resolved URLs are saved
     * as plain text.
     */
    public static void saveParameters(String[] parameters,
        Element container) {

        for (int i = 0; i < parameters.length; i += 2) {
            String name = parameters[i];
            String value = parameters[i + 1];

            Element element;

            if (value == null) {
                element = new Element(PARAMETER_GROUP_ELEMENT);
                container.appendChild(element);
                element.putAttribute(NAME_ATTRIBUTE, name);
            } else {
                element = new Element(PARAMETER_ELEMENT);
                container.appendChild(element);
                element.putAttribute(NAME_ATTRIBUTE, name);
                element.appendChild(new Text(value));
            }
        }
    }

    /**
     * Returns -1 as soon as any unknown name appears, and 0 for an empty list. "mod" maps to META
     * on macOS and to CTRL elsewhere. Example: "mod shift" on a non-Mac system gives CTRL_MASK |
     * SHIFT_MASK.
     */
    public static int parseModifiers(String modifierList, boolean platform) {
        int modifiers = 0;
        String[] names = XMLText.splitList(modifierList);

        for (int i = 0; i < names.length; ++i) {
            String m = names[i];

            if (m.equals("ctrl"))
                modifiers |= InputEvent.CTRL_MASK;
            else if (m.equals("shift"))
                modifiers |= InputEvent.SHIFT_MASK;
            else if (m.equals("alt"))
                modifiers |= InputEvent.ALT_MASK;
            else if (m.equals("meta"))
                modifiers |= InputEvent.META_MASK;
            else if (m.equals("altGr"))
                modifiers |= InputEvent.ALT_GRAPH_MASK;
            else if (m.equals("mod"))
                modifiers |= (SystemUtil.IS_MAC_OS ?
                              InputEvent.META_MASK :
                              InputEvent.CTRL_MASK);
            else
                return -1;
        }

        return modifiers;
    }

    /**
     * Emits names in the fixed order ctrl, shift, alt, meta, altGr, separated by single spaces,
     * and returns "" for 0. It never writes "mod", so "mod" parsed on macOS is written back as
     * "meta".
     */
    public static String formatModifiers(int modifiers) {
        StringBuilder buffer = new StringBuilder();

        if ((modifiers & InputEvent.CTRL_MASK) != 0)
            buffer.append("ctrl");

        if ((modifiers & InputEvent.SHIFT_MASK) != 0) {
            if (buffer.length() > 0)
                buffer.append(' ');
            buffer.append("shift");
        }

        if ((modifiers & InputEvent.ALT_MASK) != 0) {
            if (buffer.length() > 0)
                buffer.append(' ');
            buffer.append("alt");
        }

        if ((modifiers & InputEvent.META_MASK) != 0) {
            if (buffer.length() > 0)
                buffer.append(' ');
            buffer.append("meta");
        }

        if ((modifiers & InputEvent.ALT_GRAPH_MASK) != 0) {
            if (buffer.length() > 0)
                buffer.append(' ');
            buffer.append("altGr");
        }

        return buffer.toString();
    }

    public static final Name EDIT_MENU_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "editMenu");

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

    /**
     * The label is optional here, but sub-menus are parsed with allowEditMenu false and must carry
     * a label, so editMenu is accepted only at the top level. editMenu itself adds no item. A menu
     * with no items yields null without adding a LoadError, and that null makes any parent menu
     * fail too.
     */
    public static BindingSpec.Menu parseMenu(Element element,
        boolean allowEditMenu, List<LoadError> errors) {

        String label = element.getTokenAttribute(LABEL_ATTRIBUTE, null);

        ArrayList<BindingSpec.MenuItem> items =
            new ArrayList<BindingSpec.MenuItem>();

        Node node = element.getFirstChild();
        while (node != null) {

            if (node.getType() == Node.Type.ELEMENT) {
                // The parameter variable is reused for the child, so later error reports point at
                // the child element.
                element = (Element) node;
                Name elementName = element.getName();
                BindingSpec.MenuItem item = null;

                if (elementName == ITEM_ELEMENT) {
                    item = parseMenuItem(element, errors);
                    if (item == null)
                        return null;

                    items.add(item);
                } else if (elementName == SEPARATOR_ELEMENT)
                    items.add(new BindingSpec.MenuItem());
                else if (elementName == MENU_ELEMENT) {
                    item = parseMenu(element, false, errors);
                    if (item == null)
                        return null;

                    if (((BindingSpec.Menu) item).label == null) {
                        LoadError.add(errors, element,
                            "invalidElement2", "menu",
                            "a label is required in sub-menu");
                        return null;
                    }

                    items.add(item);
                } else if (elementName == EDIT_MENU_ELEMENT && allowEditMenu) {
                    // OK
                } else {
                    LoadError.add(errors, element,
                        "unknownElement", elementName.localPart);
                    return null;
                }
            }

            node = node.getNextSibling();
        }

        int count = items.size();
        if (count == 0)
            return null;

        BindingSpec.MenuItem[] itemArray = new BindingSpec.MenuItem[count];
        items.toArray(itemArray);

        return new BindingSpec.Menu(label, itemArray);
    }

    /**
     * The label and command must be non-empty. An icon is optional, but one that is given must
     * produce an image or the whole item is rejected. The parameter attribute is taken raw and may
     * be null.
     */
    private static BindingSpec.MenuItem parseMenuItem(Element element,
        List<LoadError> errors) {

        String label = element.getTokenAttribute(LABEL_ATTRIBUTE, null);
        if (label == null || label.length() == 0) {
            LoadError.add(errors, element, "missingOrInvalidAttribute", "label");
            return null;
        }

        Image icon = null;

        String iconURI = element.getAnyURIAttribute(ICON_ATTRIBUTE, null);
        if (iconURI != null && iconURI.length() > 0) {
            Location location = null;

            try {
                // A malformed URI leaves location null, which is then reported as an invalid icon
                // attribute.
                location = new Location(iconURI, element.getBaseURL());
            } catch (MalformedURLException e) {
                // Ignore.
            }

            if (location != null) {
                icon = Toolkit.getDefaultToolkit().getImage(location.url);
                if (icon != null) {
                    icon = ImageResource.loadImage(icon);
                }
            }

            if (icon == null) {
                LoadError.add(errors, element, "invalidAttribute", "icon");
                return null;
            }
        }

        String command = element.getTokenAttribute(COMMAND_ATTRIBUTE, null);
        if (command == null || command.length() == 0) {
            LoadError.add(errors, element, "missingOrInvalidAttribute", "command");
            return null;
        }

        String parameter = element.getAttribute(PARAMETER_ATTRIBUTE);

        return new BindingSpec.MenuItem(label, icon, command, parameter);
    }

    /**
     * Replaces labels in place, looking each one up by its current text and keeping it when the
     * dictionary has no entry. Separators are skipped. The label of the menu passed in is not
     * translated; a sub-menu's label is translated as an item of its parent before the recursion.
     */
    public static void translate(BindingSpec.Menu menu,
        Map<String, String> dictionary) {

        BindingSpec.MenuItem[] items = menu.items;

        for (int i = 0; i < items.length; ++i) {
            BindingSpec.MenuItem item = items[i];

            if (item.label != null) {
                String translated = dictionary.get(item.label);
                if (translated != null)
                    item.label = translated;
            }
            
            if (item instanceof BindingSpec.Menu)
                translate((BindingSpec.Menu) item, dictionary);
        }
    }

    /**
     * PREPEND and APPEND put the editMenu marker first or last in this menu. Nested menus are
     * saved with SKIP, so the marker appears only at the top level, matching what parseMenu
     * accepts.
     */
    public static void saveMenu(BindingSpec.Menu menu,
        CommandMenu.EditMenuOption editMenuOption, Element container) {

        Element menuElement = new Element(MENU_ELEMENT);
        container.appendChild(menuElement);

        if (menu.label != null)
            menuElement.putAttribute(LABEL_ATTRIBUTE, menu.label);

        if (editMenuOption == CommandMenu.EditMenuOption.PREPEND) // top menu
            menuElement.appendChild(new Element(EDIT_MENU_ELEMENT));

        BindingSpec.MenuItem[] items = menu.items;

        for (int i = 0; i < items.length; ++i) {
            BindingSpec.MenuItem item = items[i];

            if (item instanceof BindingSpec.Menu)
                saveMenu((BindingSpec.Menu) item,
                         CommandMenu.EditMenuOption.SKIP, menuElement);
            else if (item.label == null)
                menuElement.appendChild(new Element(SEPARATOR_ELEMENT));
            else
                saveMenuItem(item, menuElement);
        }

        if (editMenuOption == CommandMenu.EditMenuOption.APPEND) // top menu
            menuElement.appendChild(new Element(EDIT_MENU_ELEMENT));
    }

    /**
     * Writes the label, the command and any parameter. The icon is not saved.
     */
    public static void saveMenuItem(BindingSpec.MenuItem item,
        Element container) {

        Element scratch;

        scratch = new Element(ITEM_ELEMENT);
        container.appendChild(scratch);

        scratch.putAttribute(LABEL_ATTRIBUTE, item.label);
        scratch.putAttribute(COMMAND_ATTRIBUTE, item.commandName);

        if (item.commandParameter != null)
            scratch.putAttribute(PARAMETER_ATTRIBUTE, item.commandParameter);
    }

    public static final Name COMMAND_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "command");

    public static final void saveCommand(String name, String parameter,
        Element container) {

        Element scratch;

        scratch = new Element(COMMAND_ELEMENT);
        container.appendChild(scratch);

        scratch.putAttribute(NAME_ATTRIBUTE, name);

        if (parameter != null)
            scratch.putAttribute(PARAMETER_ATTRIBUTE, parameter);
    }

    /**
     * Works on a copy, so the source-tracking properties listed in SOURCE_PROPERTIES are removed
     * only from the returned element.
     */
    public static Element copyTemplateElement(Element element) {
        element = (Element) element.copy();

        element.removeProperties(SOURCE_PROPERTIES, true);

        return element;
    }

    /**
     * These properties hold where an element was read from: its source URL, its line and column,
     * and the prefixes it declared.
     */
    private static final Name[] SOURCE_PROPERTIES = {
        com.obdelio.xml.doc.Constants.SOURCE_URL_PROPERTY,
        com.obdelio.xml.doc.Constants.LINE_COLUMN_PROPERTY,
        com.obdelio.xml.doc.Constants.DECLARED_PREFIXES_PROPERTY
    };
}
