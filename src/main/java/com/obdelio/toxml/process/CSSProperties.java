/*
 * Answers two questions about style properties named in the style namespace: whether a property is
 * inherited, and whether it applies to a given XHTML element. A static block turns two flat tables
 * into identity maps keyed by Name.get results, so lookups only succeed with the very Name
 * instances Name.get returns. For appliesTo, the element's display value, inline when unlisted,
 * must appear in the property's list of displays.
 */
package com.obdelio.toxml.process;

import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

import java.util.IdentityHashMap;

public final class CSSProperties {
    // *** Characteristics of CSS properties. ***

    private CSSProperties() {
    }

    // Maps an HTML element's local name which has a default CSS/display
    // property to this default value. Elements not listed here are
    // considered to be inline.
    //
    private static final String[] LOCAL_NAME_TO_DISPLAY = {
        "address", "block",
        "blockquote", "block",
        "body", "block",
        "caption", "table-caption",
        "center", "block",
        "col", "table-column",
        "colgroup", "table-column-group",
        "dd", "block",
        "dir", "block",
        "div", "block",
        "dl", "block",
        "dt", "block",
        "fieldset", "block",
        "form", "block",
        "frame", "block",
        "frameset", "block",
        "h1", "block",
        "h2", "block",
        "h3", "block",
        "h4", "block",
        "h5", "block",
        "h6", "block",
        "head", "none",
        "hr", "block",
        "html", "block",
        "input", "inline-block",
        "li", "list-item",
        "menu", "block",
        "noframes", "block",
        "ol", "block",
        "p", "block",
        "pre", "block",
        "select", "inline-block",
        "table", "table",
        "tbody", "table-row-group",
        "td", "table-cell",
        "tfoot", "table-footer-group",
        "th", "table-cell",
        "thead", "table-header-group",
        "tr", "table-row",
        "ul", "block",
    };

    // *** Characteristics of extended-CSS properties. ***

    // The first word is the property name. The second word, a boolean,
    // is "inherited". The third word, a list of display property values
    // separated by commas, where the property applies (null means
    // everywhere).
    //
    private static final Object[] PROPERTY_INFO = {
        "azimuth", Boolean.TRUE, null,
        "background-attachment", Boolean.FALSE, null,
        "background-color", Boolean.FALSE, null,
        "background-image", Boolean.FALSE, null,
        "background-position", Boolean.FALSE, null,
        "background-repeat", Boolean.FALSE, null,
        "background", Boolean.FALSE, null,
        "border-collapse", Boolean.TRUE, "table,inline-table",
        "border-color", Boolean.FALSE, null,
        "border-spacing", Boolean.TRUE, "table,inline-table",
        "border-style", Boolean.FALSE, null,
        "border-top", Boolean.FALSE, null,
        "border-right", Boolean.FALSE, null,
        "border-bottom", Boolean.FALSE, null,
        "border-left", Boolean.FALSE, null,
        "border-top-color", Boolean.FALSE, null,
        "border-right-color", Boolean.FALSE, null,
        "border-bottom-color", Boolean.FALSE, null,
        "border-left-color", Boolean.FALSE, null,
        "border-top-style", Boolean.FALSE, null,
        "border-right-style", Boolean.FALSE, null,
        "border-bottom-style", Boolean.FALSE, null,
        "border-left-style", Boolean.FALSE, null,
        "border-top-width", Boolean.FALSE, null,
        "border-right-width", Boolean.FALSE, null,
        "border-bottom-width", Boolean.FALSE, null,
        "border-left-width", Boolean.FALSE, null,
        "border-width", Boolean.FALSE, null,
        "border", Boolean.FALSE, null,
        "bottom", Boolean.FALSE, null,
        "caption-side", Boolean.TRUE, "table-caption",
        "clear", Boolean.FALSE, "block,table",
        "clip", Boolean.FALSE, null,
        "color", Boolean.TRUE, null,
        "content", Boolean.FALSE, null,
        "counter-increment", Boolean.FALSE, null,
        "counter-reset", Boolean.FALSE, null,
        "cue-after", Boolean.FALSE, null,
        "cue-before", Boolean.FALSE, null,
        "cue", Boolean.FALSE, null,
        "cursor", Boolean.TRUE, null,
        "direction", Boolean.TRUE, null,
        "display", Boolean.FALSE, null,
        "elevation", Boolean.TRUE, null,
        "empty-cells", Boolean.TRUE, "table-cell",
        "float", Boolean.FALSE, null,
        "font-family", Boolean.TRUE, null,
        "font-size", Boolean.TRUE, null,
        "font-style", Boolean.TRUE, null,
        "font-variant", Boolean.TRUE, null,
        "font-weight", Boolean.TRUE, null,
        "font", Boolean.TRUE, null,
        "height", Boolean.FALSE, null,
        "left", Boolean.FALSE, null,
        "letter-spacing", Boolean.TRUE, null,
        "line-height", Boolean.TRUE, null,
        "list-style-image", Boolean.TRUE, "list-item,block",
        "list-style-position", Boolean.TRUE, "list-item,block",
        "list-style-type", Boolean.TRUE, "list-item,block",
        "list-style", Boolean.TRUE, "list-item,block",
        "margin-right", Boolean.FALSE, null,
        "margin-left", Boolean.FALSE, null,
        "margin-top", Boolean.FALSE, null,
        "margin", Boolean.FALSE, null,
        "max-height", Boolean.FALSE, null,
        "max-width", Boolean.FALSE, null,
        "min-height", Boolean.FALSE, null,
        "min-width", Boolean.FALSE, null,
        "orphans", Boolean.TRUE, "block,table-cell",
        "outline-color", Boolean.FALSE, null,
        "outline-style", Boolean.FALSE, null,
        "outline-width", Boolean.FALSE, null,
        "outline", Boolean.FALSE, null,
        "overflow", Boolean.FALSE, "block,table-cell",
        "padding-top", Boolean.FALSE, null,
        "padding-right", Boolean.FALSE, null,
        "padding-bottom", Boolean.FALSE, null,
        "padding-left", Boolean.FALSE, null,
        "padding", Boolean.FALSE, null,
        "page-break-after", Boolean.FALSE, null,
        "page-break-before", Boolean.FALSE, null,
        "page-break-inside", Boolean.FALSE, null,
        "pause-after", Boolean.FALSE, null,
        "pause-before", Boolean.FALSE, null,
        "pause", Boolean.FALSE, null,
        "pitch-range", Boolean.TRUE, null,
        "pitch", Boolean.TRUE, null,
        "play-during", Boolean.FALSE, null,
        "position", Boolean.FALSE, null,
        "quotes", Boolean.TRUE, null,
        "richness", Boolean.TRUE, null,
        "right", Boolean.FALSE, null,
        "speak-header", Boolean.TRUE, null,
        "speak-numeral", Boolean.TRUE, null,
        "speak-punctuation", Boolean.TRUE, null,
        "speak", Boolean.TRUE, null,
        "speech-rate", Boolean.TRUE, null,
        "stress", Boolean.TRUE, null,
        "table-layout", Boolean.FALSE, "table,inline-table",
        "text-align", Boolean.TRUE, "block,table-cell",
        "text-decoration", Boolean.FALSE, null,
        "text-indent", Boolean.TRUE, "list-item,block,table-cell",
        "text-transform", Boolean.TRUE, null,
        "top", Boolean.FALSE, null,
        "unicode-bidi", Boolean.FALSE, null,
        "vertical-align", Boolean.FALSE, "inline,table-cell",
        "visibility", Boolean.TRUE, null,
        "voice-family", Boolean.TRUE, null,
        "volume", Boolean.TRUE, null,
        "white-space", Boolean.TRUE, null,
        "widows", Boolean.TRUE, "block,table-cell",
        "width", Boolean.FALSE, null,
        "word-spacing", Boolean.TRUE, null,
        "z-index", Boolean.FALSE, null,
    };

    // Maps name of an HTML element to a CSS display property
    // value.
    //
    private static final IdentityHashMap<Name,String> NAME_TO_DISPLAY =
        new IdentityHashMap<Name,String>();

    // Maps name of an extended-CSS property to the display property
    // values where it applies.
    //
    private static final IdentityHashMap<Name,String[]> NAME_TO_DISPLAYS =
        new IdentityHashMap<Name,String[]>();

    // Set (represented by a map) of names of inherited extended-CSS
    // properties.

    private static final IdentityHashMap<Name,Name> INHERITED_PROPERTIES =
        new IdentityHashMap<Name,Name>();

    static {
        // LOCAL_NAME_TO_DISPLAY is read in pairs, so its length must stay even. Each local name
        // becomes an XHTML Name, so "td" maps to "table-cell".
        int count = LOCAL_NAME_TO_DISPLAY.length;

        for (int i = 0; i < count; i += 2) {
            Name elemName = Name.get(
                Namespace.XHTML, LOCAL_NAME_TO_DISPLAY[i]);

            NAME_TO_DISPLAY.put(elemName, LOCAL_NAME_TO_DISPLAY[i+1]);
        }

        // PROPERTY_INFO is read in triples of String, Boolean and String or null, so its length
        // must stay a multiple of three and each slot must keep its type, or the casts below throw
        // ClassCastException.
        count = PROPERTY_INFO.length;

        for (int i = 0; i < count; i += 3) {
            // Property names are in the style namespace, so callers must pass Names from
            // Constants.STYLE_NAMESPACE.
            Name propName = Name.get(
                Constants.STYLE_NAMESPACE, (String) PROPERTY_INFO[i]);

            // == works because the table holds only the Boolean.TRUE and Boolean.FALSE constants.
            boolean inherited =
                ((Boolean) PROPERTY_INFO[i+1] == Boolean.TRUE);

            String rule = (String) PROPERTY_INFO[i+2];

            String[] displays;

            // A null list becomes an empty array, which appliesTo reads as applying to every
            // element; otherwise the list is split at its commas.
            if (rule == null) {
                displays = StringUtil.EMPTY_LIST;
            } else {
                displays = StringUtil.split(rule, ',');
            }

            NAME_TO_DISPLAYS.put(propName, displays);

            // Inherited properties map to themselves; only the keys are used.
            if (inherited) {
                INHERITED_PROPERTIES.put(propName, propName);
            }
        }
    }

    /**
     * True only for properties marked TRUE in the table, such as color or font-size; unknown names
     * give false.
     */
    public static boolean isInherited(Name propName) {
        return INHERITED_PROPERTIES.containsKey(propName);
    }

    // Returns true if specified property applies to specified element.
    //
    public static boolean appliesTo(Name propName, Name elemName) {
        // For text-align, whose displays are block and table-cell, a td gives true, while a span,
        // unlisted and so inline, gives false. vertical-align on a span gives true.
        String[] displays = NAME_TO_DISPLAYS.get(propName);

        // Names outside the table, including those in other namespaces, are treated as applying
        // everywhere.
        if (displays == null) { // unknown property
            return true;
        }
        if (displays.length == 0) { // applies to all elements
            return true;
        }

        // Elements outside the table, including non-XHTML names, count as inline. head is listed
        // as none, which appears in no list, so only properties that apply everywhere apply to it.
        String display = NAME_TO_DISPLAY.get(elemName);

        if (display == null) {
            display = "inline";
        }

        return StringList.contains(displays, display);
    }
}
