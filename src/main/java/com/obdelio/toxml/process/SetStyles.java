/*
 * Turns the CSS styling of an element tree into style-namespace attributes when a subclass calls
 * processAttributes on a root element. A first pre-order pass handles each element before its
 * children. For each element it moves the class attribute, copies inherited properties from the
 * parent, then writes matching selector properties, inline styles and list-block properties. It
 * then converts font sizes, line heights, lengths, colors and border spacing, and resolves
 * "inherit" from the parent. Because parents come first, a child inherits values already converted
 * to points. A second pass then removes style attributes that do not apply to each element's name,
 * so inherited values still reach descendants through elements that drop them.
 */
package com.obdelio.toxml.process;

import com.obdelio.util.Console;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cssparser.FormatUtil;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

/**
   SetStyles adds style attributes (in the style namespace) to elements,
   computing lengths and colors where possible, and deletes the style
   attributes which do not apply to an element.
**/
public abstract class SetStyles extends EditStep
{
    /**
     * The unnamespaced class attribute, moved to Constants.STYLE_CLASS_ATTR on every element that
     * has it.
     */
    private final static Name CLASS_ATTR = Name.get("class");
    /**
     * Holds a list whose three tokens are read as id, level and type to look up list-block
     * properties.
     */
    private final static Name MSO_LIST_ATTR =
        Name.get(Constants.STYLE_NAMESPACE, "mso-list");
    /**
     * Handled apart from other lengths because its value may hold one or two lengths.
     */
    private final static Name BORDER_SPACING_ATTR =
        Name.get(Constants.STYLE_NAMESPACE, "border-spacing");

    /**
     * Local names in the style namespace whose values are converted to points by computeLength.
     */
    private final static String[] LENGTH_PROP_LOCAL_NAMES = {
        "margin-top", "margin-right", "margin-bottom", "margin-left",
        "padding-top", "padding-right", "padding-bottom", "padding-left",
        "border-top-width", "border-right-width",
        "border-bottom-width", "border-left-width",
        "top", "right", "bottom", "left",
        "width", "min-width", "max-width",
        "height", "min-height", "max-height",
        "background-position",
        "text-indent"
    };

    /**
     * Local names in the style namespace whose values are normalized by CSSUtil.parseColor.
     */
    private final static String[] COLOR_PROP_LOCAL_NAMES = {
        "color", "border-top-color", "border-right-color",
        "border-bottom-color", "border-left-color",
        "background-color"
    };

    /**
     * Used as sets keyed by reference, so a lookup matches only a Name that is the same object
     * Name.get returned here.
     */
    private final static IdentityHashMap<Name, Name> LENGTH_PROP_NAMES;
    private final static IdentityHashMap<Name, Name> COLOR_PROP_NAMES;

    static {
        LENGTH_PROP_NAMES = new IdentityHashMap<Name, Name>();
        for (String s : LENGTH_PROP_LOCAL_NAMES) {
            Name name = Name.get(Constants.STYLE_NAMESPACE, s);
            LENGTH_PROP_NAMES.put(name, name);
        }

        COLOR_PROP_NAMES = new IdentityHashMap<Name, Name>();
        for (String s : COLOR_PROP_LOCAL_NAMES) {
            Name name = Name.get(Constants.STYLE_NAMESPACE, s);
            COLOR_PROP_NAMES.put(name, name);
        }
    }

    /**
     * One InlineStyles instance and one scratch list serve the whole tree. The removal pass runs
     * only after the first pass has finished every element.
     */
    protected void processAttributes(Element element,
                                     Styles styles, Console console)
    {
        InlineStyles inlineStyles = new InlineStyles();
        ArrayList<Object> list = new ArrayList<Object>();

        processAttributes1(element, styles, inlineStyles, list, console);
        processAttributes2(element, list);
    }

    /**
     * Recursion depth equals the element depth of the tree.
     */
    private static final void processAttributes1(Element element,
                                                 Styles styles,
                                                 InlineStyles inlineStyles,
                                                 List<Object> list2,
                                                 Console console)
    {
        // removeAttribute returns the removed value, and null means the element had no class
        // attribute.
        String value = element.removeAttribute(CLASS_ATTR);
        if (value != null) {
            element.putAttribute(Constants.STYLE_CLASS_ATTR, value);
        }

        // Styles are added and computed before the children are visited, which is what lets
        // children inherit converted values.
        addStyleAttributes(element, styles, inlineStyles, console);
        computeStyleAttributes(element, list2);

        for (Node child = element.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                processAttributes1((Element) child, styles, inlineStyles,
                                   list2, console);
            }
        }
    }

    private static final void addStyleAttributes(Element element,
                                                 Styles styles,
                                                 InlineStyles inlineStyles,
                                                 Console console)
    {
        // The root element has no parent and inherits nothing.
        Element parent = element.getParentElement();
        if (parent != null) {
            Iterator it = parent.getAttributes(false);
            while (it.hasNext()) {
                Attribute attribute = (Attribute) it.next();
                Name attributeName = attribute.name;

                // The parent has already been fully processed, so inherited properties arrive in
                // their converted form, for example "12pt" rather than a relative size.
                if (attributeName.namespace == Constants.STYLE_NAMESPACE
                    && CSSProperties.isInherited(attributeName)) {
                    element.putAttribute(attributeName, attribute.value);
                }
            }
        }

        // Selectors are tried in array order, and index i also picks that selector's properties.
        // Properties of later matches are written after earlier ones and after inherited values.
        Styles.Selector[] selectors = styles.getSelectors();
        for (int i = 0, n = selectors.length; i < n; ++i) {
            Styles.Selector selector = selectors[i];
            if (selector.matches(element)) {
                Styles.Property[] properties =
                    styles.getSelectorProperties(i);
                for (Styles.Property property : properties) {
                    element.putAttribute(property.name, property.value);
                }
            }
        }

        // Inline styles are applied after inherited and selector values, so on the same name they
        // are written last.
        inlineStyles.process(element, console);

        String msoList = null;

        Iterator it = element.getAttributes(false);
        while (it.hasNext()) {
            Attribute attribute = (Attribute) it.next();
            // The first mso-list attribute found is used; the comparison is by reference.
            if (attribute.name == MSO_LIST_ATTR) {
                msoList = attribute.value;
                break;
            }
        }

        if (msoList != null) {
            String[] list = XMLText.splitList(msoList);
            // Any token count other than three skips the list-block lookup entirely.
            if (list.length == 3) {
                String id = list[0];
                String level = list[1];
                String type = list[2];

                // Lookups go from most to least specific: id, level and type, then id and level,
                // then id only. The hasAttribute checks mean a value already present wins over the
                // lookup.
                Styles.Property[] properties =
                    styles.getListBlockProperties(id, level, type);
                if (properties != null) {
                    for (Styles.Property property : properties) {
                        if (!element.hasAttribute(property.name)) {
                            element.putAttribute(property.name, property.value);
                        }
                    }
                }

                properties = styles.getListBlockProperties(id, level, null);
                if (properties != null) {
                    for (Styles.Property property : properties) {
                        if (!element.hasAttribute(property.name)) {
                            element.putAttribute(property.name, property.value);
                        }
                    }
                }

                properties = styles.getListBlockProperties(id, null, null);
                if (properties != null) {
                    for (Styles.Property property : properties) {
                        if (!element.hasAttribute(property.name)) {
                            element.putAttribute(property.name, property.value);
                        }
                    }
                }
            }
        }
    }

    /**
     * Font size, line height and vertical alignment are rewritten on the element directly, before
     * the loop. Later parsing that receives the element therefore sees them already in points.
     */
    private static final void computeStyleAttributes(Element element,
                                                     List<Object> list)
    {
        String value;

        value = element.getAttribute(CSSUtil.FONT_SIZE_ATTR);
        if (value != null) {
            // With "inherit" the parent's value is copied; without a parent or a parent value,
            // "inherit" stays as it is.
            if ("inherit".equals(value)) {
                inheritAttribute(element, CSSUtil.FONT_SIZE_ATTR);
            } else if (!value.endsWith("pt")) {
                double dvalue = CSSUtil.parseFontSize(value, element);
                if (!Double.isNaN(dvalue)) {
                    value = FormatUtil.toString(dvalue) + "pt";
                    element.putAttribute(CSSUtil.FONT_SIZE_ATTR, value);
                }
            }
        }

        value = element.getAttribute(CSSUtil.LINE_HEIGHT_ATTR);
        if (value != null) {
            if ("inherit".equals(value)) {
                inheritAttribute(element, CSSUtil.LINE_HEIGHT_ATTR);
            } else if (!value.endsWith("pt")) {
                double dvalue = CSSUtil.parseLineHeight(value, element);
                if (!Double.isNaN(dvalue)) {
                    value = FormatUtil.toString(dvalue) + "pt";
                    element.putAttribute(CSSUtil.LINE_HEIGHT_ATTR, value);
                }
            }
        }

        value = element.getAttribute(CSSUtil.VERTICAL_ALIGN_ATTR);
        if (value != null) {
            if ("inherit".equals(value)) {
                inheritAttribute(element, CSSUtil.VERTICAL_ALIGN_ATTR);
            } else if (!value.endsWith("pt")) {
                double dvalue = CSSUtil.parseVerticalAlign(value, element);
                if (!Double.isNaN(dvalue)) {
                    value = FormatUtil.toString(dvalue) + "pt";
                    element.putAttribute(CSSUtil.VERTICAL_ALIGN_ATTR, value);
                }
            }
        }

        // Changes are collected as Name/value pairs and written only after iteration ends, so
        // attributes are not changed while being iterated.
        list.clear();

        Iterator it = element.getAttributes(false);
        while (it.hasNext()) {
            Attribute attribute = (Attribute) it.next();
            Name attributeName = attribute.name;

            if (attributeName.namespace == Constants.STYLE_NAMESPACE) {
                if (LENGTH_PROP_NAMES.containsKey(attributeName)) {
                    computeLength(attributeName, attribute.value,
                                  element, list);
                } else if (COLOR_PROP_NAMES.containsKey(attributeName)) {
                    computeColor(attributeName, attribute.value,
                                 element, list);
                } else if (attributeName == BORDER_SPACING_ATTR) {
                    computeBorderSpacing(attributeName, attribute.value,
                                         element, list);
                } else {
                    // Any other style property changes only when its value is "inherit".
                    inheritAttribute(attributeName, attribute.value,
                                     element, list);
                }
            }
        }

        // Entries alternate: index i holds the Name and i + 1 its new value.
        for (int i = 0, n = list.size(); i < n; i += 2) {
            Name attributeName = (Name) list.get(i + 0);
            value  = (String) list.get(i + 1);

            element.putAttribute(attributeName, value);
        }
    }

    /**
     * Unlike the four-argument overload, this writes to the element at once and does not check the
     * value.
     */
    private static final void inheritAttribute(Element element, Name attributeName)
    {
        Element parent = element.getParentElement();
        if (parent != null) {
            String value = parent.getAttribute(attributeName);
            if (value != null) {
                element.putAttribute(attributeName, value);
            }
        }
    }

    private static final void computeLength(Name attributeName, String value,
                                            Element element, List<Object> list)
    {
        // With "inherit" the parent's value is queued, and nothing is queued when the parent lacks
        // it.
        if ("inherit".equals(value)) {
            inheritAttribute(attributeName, value, element, list);
        } else if (!value.endsWith("pt")) {
            double dvalue = CSSUtil.parseLength(value, element);
            if (!Double.isNaN(dvalue)) {
                list.add(attributeName);
                list.add(FormatUtil.toString(dvalue) + "pt");
            }
        }
    }

    /**
     * A null result from parseColor means the color was not recognized, and the original value is
     * left on the element.
     */
    private static final void computeColor(Name attributeName, String value,
                                           Element element, List<Object> list)
    {
        if ("inherit".equals(value)) {
            inheritAttribute(attributeName, value, element, list);
        } else {
            String color = CSSUtil.parseColor(value);
            if (color != null) {
                list.add(attributeName);
                list.add(color);
            }
        }
    }

    private static final void
        computeBorderSpacing(Name attributeName, String value,
                             Element element, List<Object> list)
    {
        if ("inherit".equals(value)) {
            inheritAttribute(attributeName, value, element, list);
        } else {
            // One token is doubled, so "a" becomes "a a"; two tokens are kept. Any other count
            // leaves the attribute unchanged.
            String[] values = XMLText.splitList(value);
            switch (values.length) {
            case 1:
                values = new String[] { values[0], values[0] };
                break;
            case 2:
                break;
            default:
                return;
            }

            String value0 = values[0];
            // Each half converts on its own; a half that is unparseable or already in points is
            // kept unchanged in the joined result.
            if (!value0.endsWith("pt")) {
                double dvalue = CSSUtil.parseLength(value0, element);
                if (!Double.isNaN(dvalue)) {
                    values[0] = FormatUtil.toString(dvalue) + "pt";
                }
            }

            String value1 = values[1];
            if (!value1.endsWith("pt")) {
                double dvalue = CSSUtil.parseLength(value1, element);
                if (!Double.isNaN(dvalue)) {
                    values[1] = FormatUtil.toString(dvalue) + "pt";
                }
            }

            list.add(attributeName);
            list.add(values[0] + ' ' + values[1]);
        }
    }

    /**
     * Nothing is queued unless the value is exactly "inherit".
     */
    private static final void inheritAttribute(Name attributeName, String value,
                                               Element element, List<Object> list)
    {
        if ("inherit".equals(value)) {
            Element parent = element.getParentElement();
            if (parent != null) {
                value = parent.getAttribute(attributeName);
                if (value != null) {
                    list.add(attributeName);
                    list.add(value);
                }
            }
        }
    }

    /**
     * Names are collected first and removed afterwards so attributes are not removed during
     * iteration. The removal loop finishes before the children are visited, so clearing the shared
     * list in the child call loses nothing.
     */
    private static final void processAttributes2(Element element,
                                                 List<Object> list)
    {
        list.clear();

        Name elementName = element.getName();

        Iterator it = element.getAttributes(false);
        while (it.hasNext()) {
            Attribute attribute = (Attribute) it.next();
            Name attributeName = attribute.name;

            // Only style-namespace attributes are considered, tested against the element's own
            // name.
            if (attributeName.namespace == Constants.STYLE_NAMESPACE
                && !CSSProperties.appliesTo(attributeName, elementName)) {
                list.add(attributeName);
            }
        }

        for (int i = 0, n = list.size(); i < n; ++i) {
            Name attributeName = (Name) list.get(i);
            element.removeAttribute(attributeName);
        }

        for (Node child = element.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                processAttributes2((Element) child, list);
            }
        }
    }
}
