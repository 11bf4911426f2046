/*
 * Base model for every ribbon item: a `type` and an optional `name`, which also serves as its
 * merge key. Plain actions, tools and spacers use this class directly. `Type.toString` gives the
 * XML element names, which the default `list` prints for each item, one indented line per item.
 */
package com.obdelio.xmleditapp.xkit.gui;

import com.obdelio.xmleditapp.config.MergeItem;

import java.io.PrintWriter;

import org.xml.sax.Attributes;

// Plain action, tool and spacer items; also base class for:

// - RibbonSeparator
// - RibbonButton
// - RibbonSpan
// - RibbonDiv

class RibbonItem extends GUIItemSpec implements MergeItem
{
    public static enum Type
    {
        SEPARATOR,
        ACTION,
        TOOL,
        SPACER,
        BUTTON,
        SPAN,
        DIV,
        RIBBON_ITEMS;

        public String toString()
        {
            switch (this) {
            case SEPARATOR:
                return "separator";
            case ACTION:
                return "action";
            case TOOL:
                return "tool";
            case SPACER:
                return "spacer";
            case BUTTON:
                return "button";
            case SPAN:
                return "span";
            case DIV:
                return "div";
            case RIBBON_ITEMS:
                return "ribbonItems";
            }

            // The switch covers every constant, so this return is there only because the language
            // requires one after the switch.
            return "???";
        }
    }

    /**
     * Shared zero-length starting array. Containers reassign their `items` instead of writing into
     * it, so the sharing is harmless.
     */
    public static final RibbonItem [] EMPTY_LIST = new RibbonItem[0];

    public final Type type;
    public String name; // nullable

    public RibbonItem(Type type, String name)
    {
        this.type = type;
        this.name = name;
    }

    public String getMergeItemName()
    {
        return name;
    }

    /**
     * Leaf items have no children, so start and end events are ignored.
     */
    public void startElement(
        String localName, Attributes atts, GUISpec guiSpec)
    {
        // Ignored.
    }

    public void endElement(
        String localName, char [] buf, int len, GUISpec guiSpec)
    {
        // Ignored.
    }

    public void list(PrintWriter out)
    {
        list(0, out);
    }

    protected void list(int level, PrintWriter out)
    {
        nesting(level, out);
        out.print(type);
        if (name != null) {
            out.print(' ');
            out.print(name);
        }
        out.println();
    }

    protected static void nesting(int level, PrintWriter out)
    {
        // Writes one space per level. A level of zero or less writes nothing.
        while (level > 0) {
            out.print(' ');
            --level;
        }
    }
}
