/*
 * Records how CSS properties behave on XHTML elements for the paste engine: whether a property is
 * inherited, and which display types it applies to. A static block turns two flat tables into
 * identity maps keyed by Name objects from Name.get. The first table holds pairs of element name
 * and display value. The second holds triples of property name, inherited flag and display list.
 * isInherited reads one map, while appliesTo joins the other two by looking up the property's
 * display list and the element's display value and testing membership. The tables are built once
 * at class load and only read afterwards.
 */
package com.obdelio.xmleditext.paste_from_word.engine;

import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

import java.util.IdentityHashMap;

/**
 * Useful stuff about CSS properties.
 */
public final class CSSProperties
{
    /**
     * No instances; every member is a static lookup.
     */
    private CSSProperties()
    {
    }

    // Elements ----------------------------------------------------------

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
    
    /**
     * Flat triples: property local name, whether it is inherited, and a comma-separated list of
     * the display values it is limited to, or null when it applies to every element. Entries must
     * use the Boolean.TRUE and Boolean.FALSE constants, because the static block compares them by
     * reference. The entry count must stay a whole multiple of three, or the loop reads past the
     * end and class initialization fails.
     */
    private static final Object[] PROPERTY_INFO = {
        "azimuth",                   Boolean.TRUE,  null,
        "background-attachment",     Boolean.FALSE, null,
        "background-color",          Boolean.FALSE, null,
        "background-image",          Boolean.FALSE, null,
        "background-position",       Boolean.FALSE, null,
        "background-repeat",         Boolean.FALSE, null,
        "background",                Boolean.FALSE, null,
        "border-collapse",           Boolean.TRUE,  "table,inline-table",
        "border-color",              Boolean.FALSE, null,
        "border-spacing",            Boolean.TRUE,  "table,inline-table",
        "border-style",              Boolean.FALSE, null,
        "border-top",                Boolean.FALSE, null,
        "border-right",              Boolean.FALSE, null,
        "border-bottom",             Boolean.FALSE, null,
        "border-left",               Boolean.FALSE, null,
        "border-top-color",          Boolean.FALSE, null,
        "border-right-color",        Boolean.FALSE, null,
        "border-bottom-color",       Boolean.FALSE, null,
        "border-left-color",         Boolean.FALSE, null,
        "border-top-style",          Boolean.FALSE, null,
        "border-right-style",        Boolean.FALSE, null,
        "border-bottom-style",       Boolean.FALSE, null,
        "border-left-style",         Boolean.FALSE, null,
        "border-top-width",          Boolean.FALSE, null,
        "border-right-width",        Boolean.FALSE, null,
        "border-bottom-width",       Boolean.FALSE, null,
        "border-left-width",         Boolean.FALSE, null,
        "border-width",              Boolean.FALSE, null,
        "border",                    Boolean.FALSE, null,
        "bottom",                    Boolean.FALSE, null,        
        "caption-side",              Boolean.TRUE,  "table-caption",
        "clear",                     Boolean.FALSE, "block,table",
        "clip",                      Boolean.FALSE, null,
        "color",                     Boolean.TRUE,  null,
        "content",                   Boolean.FALSE, null,
        "counter-increment",         Boolean.FALSE, null,
        "counter-reset",             Boolean.FALSE, null,
        "cue-after",                 Boolean.FALSE, null,
        "cue-before",                Boolean.FALSE, null,
        "cue",                       Boolean.FALSE, null,
        "cursor",                    Boolean.TRUE,  null,
        "direction",                 Boolean.TRUE,  null,
        "display",                   Boolean.FALSE, null,
        "elevation",                 Boolean.TRUE,  null,
        "empty-cells",               Boolean.TRUE,  "table-cell",
        "float",                     Boolean.FALSE, null,
        "font-family",               Boolean.TRUE,  null,
        "font-size",                 Boolean.TRUE,  null,
        "font-style",                Boolean.TRUE,  null,
        "font-variant",              Boolean.TRUE,  null,
        "font-weight",               Boolean.TRUE,  null,
        "font",                      Boolean.TRUE,  null,
        "height",                    Boolean.FALSE, null,
        "left",                      Boolean.FALSE, null,
        "letter-spacing",            Boolean.TRUE,  null,
        "line-height",               Boolean.TRUE,  null,
        "list-style-image",          Boolean.TRUE,  "list-item,block",
        "list-style-position",       Boolean.TRUE,  "list-item,block",
        "list-style-type",           Boolean.TRUE,  "list-item,block",
        "list-style",                Boolean.TRUE,  "list-item,block",
        "margin-right",              Boolean.FALSE, null,
        "margin-left",               Boolean.FALSE, null,
        "margin-top",                Boolean.FALSE, null,
        "margin",                    Boolean.FALSE, null,
        "max-height",                Boolean.FALSE, null,
        "max-width",                 Boolean.FALSE, null,
        "min-height",                Boolean.FALSE, null,
        "min-width",                 Boolean.FALSE, null,
        "orphans",                   Boolean.TRUE,  "block,table-cell",
        "outline-color",             Boolean.FALSE, null,
        "outline-style",             Boolean.FALSE, null,
        "outline-width",             Boolean.FALSE, null,
        "outline",                   Boolean.FALSE, null,
        "overflow",                  Boolean.FALSE, "block,table-cell",
        "padding-top",               Boolean.FALSE, null,
        "padding-right",             Boolean.FALSE, null,
        "padding-bottom",            Boolean.FALSE, null,
        "padding-left",              Boolean.FALSE, null,
        "padding",                   Boolean.FALSE, null,
        "page-break-after",          Boolean.FALSE, null,
        "page-break-before",         Boolean.FALSE, null,
        "page-break-inside",         Boolean.FALSE, null,
        "pause-after",               Boolean.FALSE, null,
        "pause-before",              Boolean.FALSE, null,
        "pause",                     Boolean.FALSE, null,
        "pitch-range",               Boolean.TRUE,  null,
        "pitch",                     Boolean.TRUE,  null,
        "play-during",               Boolean.FALSE, null,
        "position",                  Boolean.FALSE, null,
        "quotes",                    Boolean.TRUE,  null,
        "richness",                  Boolean.TRUE,  null,
        "right",                     Boolean.FALSE, null,
        "speak-header",              Boolean.TRUE,  null,
        "speak-numeral",             Boolean.TRUE,  null,
        "speak-punctuation",         Boolean.TRUE,  null,
        "speak",                     Boolean.TRUE,  null,
        "speech-rate",               Boolean.TRUE,  null,
        "stress",                    Boolean.TRUE,  null,
        "table-layout",              Boolean.FALSE, "table,inline-table",
        "text-align",                Boolean.TRUE,  "block,table-cell",
        "text-decoration",           Boolean.FALSE, null,
        "text-indent",               Boolean.TRUE,  "list-item,block,table-cell",
        "text-transform",            Boolean.TRUE,  null,
        "top",                       Boolean.FALSE, null,
        "unicode-bidi",              Boolean.FALSE, null,
        "vertical-align",            Boolean.FALSE, "inline,table-cell",
        "visibility",                Boolean.TRUE,  null,
        "voice-family",              Boolean.TRUE,  null,
        "volume",                    Boolean.TRUE,  null,
        "white-space",               Boolean.TRUE,  null,
        "widows",                    Boolean.TRUE,  "block,table-cell",
        "width",                     Boolean.FALSE, null,
        "word-spacing",              Boolean.TRUE,  null,
        "z-index",                   Boolean.FALSE, null,
    };
    
    /**
     * Keyed by the XHTML element Name built from LOCAL_NAME_TO_DISPLAY. Identity lookup means a
     * caller's Name matches only if it is the very instance Name.get returned here. Elements
     * absent from the table, including any in other namespaces, get no entry.
     */
    private static final IdentityHashMap<Name, String> NAME_TO_DISPLAY; // (Name -> String)
    /**
     * Maps a property Name in the style namespace to the display values the property is limited
     * to.
     */
    private static final IdentityHashMap<Name, String[]> NAME_TO_DISPLAYS; // (Name -> String[])
    /**
     * Used as a set: each inherited property maps to itself, and only containsKey is ever called
     * on it.
     */
    private static final IdentityHashMap<Name, Name> INHERITED_PROPERTIES; // (Name -> Name)

    static {
        // This block has to stay below the two tables, since Java runs static initializers in
        // textual order and rejects reading a field before its declaration.
        NAME_TO_DISPLAY = new IdentityHashMap<>();
        NAME_TO_DISPLAYS = new IdentityHashMap<>();
        INHERITED_PROPERTIES = new IdentityHashMap<>();

        int length = LOCAL_NAME_TO_DISPLAY.length; // even
        // Steps two at a time; an odd table length would make i+1 run past the end during class
        // loading.
        for (int i = 0; i < length; i += 2) {
            // Element names are placed in the XHTML namespace, so appliesTo recognizes only XHTML
            // elements; for example, p gives block, li gives list-item and head gives none.
            Name name = Name.get(Namespace.XHTML, LOCAL_NAME_TO_DISPLAY[i]);
            NAME_TO_DISPLAY.put(name, LOCAL_NAME_TO_DISPLAY[i+1]);
        }

        length = PROPERTY_INFO.length; // multiple of 3
        for (int i = 0; i < length; i += 3) {
            // Property names go into Constants.STYLE_NAMESPACE, the same namespace CSSUtil uses
            // for its style attributes.
            Name name = Name.get(Constants.STYLE_NAMESPACE, (String) PROPERTY_INFO[i]);
            // Reference comparison: true only when the table holds the Boolean.TRUE constant
            // itself.
            boolean inherited = ((Boolean) PROPERTY_INFO[i+1] == Boolean.TRUE);
            String displays = ((String) PROPERTY_INFO[i+2]);
            String[] appliesTo;
            // A null column is stored as StringUtil.EMPTY_LIST instead of being split. Other
            // columns are split at each comma, so "table,inline-table" yields two display values.
            if (displays == null) {
                appliesTo = StringUtil.EMPTY_LIST;
            } else {
                appliesTo = StringUtil.split(displays, ',');
            }
            
            NAME_TO_DISPLAYS.put(name, appliesTo);
            
            // Non-inherited properties are left out, so isInherited answers false for them and for
            // any name not in the table.
            if (inherited) {
                INHERITED_PROPERTIES.put(name, name);
            }
        }
    }

    /**
     * True only for properties flagged TRUE, such as color or font-size. margin, border, and any
     * unknown name or name outside the style namespace give false.
     */
    public static boolean isInherited(Name name)
    {
        return INHERITED_PROPERTIES.containsKey(name);
    }

    /**
     * Answers whether property name may be set on element elementName. Example: text-align is
     * limited to block and table-cell, so it applies on p (block). It does not apply on span,
     * which is absent from the element table and so counts as inline. A property missing from the
     * table, or one with no display limits, applies to every element.
     */
    public static boolean appliesTo(Name name, Name elementName)
    {
        String[] displays = NAME_TO_DISPLAYS.get(name);
        // Null covers property names missing from PROPERTY_INFO, so unknown properties are never
        // filtered out.
        if (displays == null || displays.length == 0) {
            return true;
        } else {
            String display = NAME_TO_DISPLAY.get(elementName);
            if (display == null) {
                // Default is to apply to xxx { display: inline; }
                display = "inline";
            }
            // Exact string match of the element's display value against the property's list. head,
            // mapped to none, matches no restricted property.
            return StringList.contains(displays, display);
        }
    }
}
