package com.obdelio.toxml.process;

import com.obdelio.xml.name.Name;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The content model of the HTML elements, after the XHTML 1.0 Transitional DTD. Elements are
 * known by their local names, whatever their namespaces.
 */
public final class HTMLElements
{
    /**
     * Only the static lookups are used, so the class is never instantiated.
     */
    private HTMLElements() {}

    // Parameter entities of the DTD, as lists of element names.

    private static final String HEADING = "h1 h2 h3 h4 h5 h6";
    private static final String LISTS = "ul ol dl menu dir";
    private static final String BLOCKTEXT =
        "pre hr blockquote address center noframes";
    /**
     * The parts are joined with spaces because names() splits on whitespace. A missing space would
     * merge two names, such as "h6div".
     */
    private static final String BLOCK =
        "p " + HEADING + " div " + LISTS + " " + BLOCKTEXT +
        " isindex fieldset table";

    private static final String SPECIAL_BASIC = "br span bdo";
    private static final String SPECIAL =
        SPECIAL_BASIC + " object applet img map iframe";
    private static final String FONTSTYLE_BASIC = "tt i b u s strike";
    private static final String FONTSTYLE =
        FONTSTYLE_BASIC + " big small font basefont";
    private static final String PHRASE_BASIC =
        "em strong dfn code q samp kbd var cite abbr acronym";
    private static final String PHRASE = PHRASE_BASIC + " sub sup";
    private static final String INLINE_FORMS =
        "input select textarea label button";
    private static final String MISC_INLINE = "ins del script";
    private static final String MISC = "noscript " + MISC_INLINE;

    // %Inline; without #PCDATA.
    private static final String INLINE =
        "a " + SPECIAL + " " + FONTSTYLE + " " + PHRASE + " " +
        INLINE_FORMS + " " + MISC_INLINE;

    // %Flow; without #PCDATA.
    private static final String FLOW =
        BLOCK + " form " + INLINE + " noscript";

    // Element name -> names of the child elements it may contain. An element absent from this
    // table has no child elements (EMPTY, or text only).
    private static final HashMap<String,Set<String>> CONTENT =
        new HashMap<String,Set<String>>();

    // Elements containing %Flow;, that is, a mix of blocks and inlines, and which are not
    // themselves inlines.
    private static final Set<String> FLOW_ELEMENTS = names(
        "body div li dd td th blockquote center noscript noframes " +
        "fieldset form");

    /**
     * noscript is not in INLINE, so isInline is false for it, although FLOW lists it.
     */
    private static final Set<String> INLINE_ELEMENTS = names(INLINE);

    static {
        content("html", "head body");
        content("head", "title base script style meta link object isindex");
        content("body div li dd td th blockquote center ins del noscript " +
                "noframes iframe", FLOW);
        content("p dt caption legend span bdo " + HEADING + " " + PHRASE +
                " " + FONTSTYLE, INLINE);
        // Only a direct a child is refused. mayContain checks one level, so an a nested deeper
        // inside another a is not detected.
        content("a", without(INLINE, "a"));
        content("label", without(INLINE, "label"));
        content("address", INLINE + " p");
        // The _BASIC lists exist for pre, which excludes img, object, big, small, sub, sup and the
        // like.
        content("pre",
                "a " + SPECIAL_BASIC + " " + FONTSTYLE_BASIC + " " +
                PHRASE_BASIC + " " + INLINE_FORMS + " " + MISC_INLINE);
        content("ul ol menu dir", "li");
        content("dl", "dt dd");
        content("object applet", "param " + FLOW);
        content("map", BLOCK + " form " + MISC + " area");
        content("form", without(FLOW, "form"));
        content("fieldset", "legend " + FLOW);
        content("button",
                "p " + HEADING + " div " + LISTS + " " + BLOCKTEXT +
                " table br span bdo object applet img map " + FONTSTYLE +
                " " + PHRASE + " " + MISC);
        content("select", "optgroup option");
        content("optgroup", "option");
        content("table", "caption col colgroup thead tfoot tbody tr");
        content("thead tfoot tbody", "tr");
        content("colgroup", "col");
        content("tr", "th td");
    }

    private static Set<String> names(String list)
    {
        HashSet<String> set = new HashSet<String>();
        // The trim is needed because " a b".split("\\s+") would start with an empty name.
        for (String name : list.trim().split("\\s+")) {
            set.add(name);
        }
        return set;
    }

    private static String without(String list, String name)
    {
        Set<String> set = names(list);
        set.remove(name);
        // The order of names does not matter, because the result is split again by names().
        return String.join(" ", set);
    }

    private static void content(String parents, String children)
    {
        // All parents in one call share this set, so it must not be modified. A parent named in
        // two calls keeps the later set.
        Set<String> set = names(children);
        for (String parent : names(parents)) {
            CONTENT.put(parent, set);
        }
    }

    /**
     * Returns true if element <code>parent</code> may contain element <code>child</code>.
     */
    public static boolean mayContain(Name parent, Name child)
    {
        // The lookup uses the local name only and is case-sensitive, so "P" matches nothing. An
        // element that is not in the table may contain no child.
        Set<String> children = CONTENT.get(parent.localPart);
        return children != null && children.contains(child.localPart);
    }

    /**
     * Returns true if the content of the element is a mix of text, inlines and blocks (%Flow;).
     * Inlines which may contain blocks (e.g. ins, object) are not counted.
     */
    public static boolean isFlow(Name name)
    {
        return FLOW_ELEMENTS.contains(name.localPart);
    }

    /**
     * Returns true if the element may appear among text in a paragraph (%Inline;).
     */
    public static boolean isInline(Name name)
    {
        return INLINE_ELEMENTS.contains(name.localPart);
    }
}
