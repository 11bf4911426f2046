/*
 * Loads a ribbon `div` element, a named group that collects actions, tools, separators, spacers,
 * buttons and spans into `items`. Simple children become items straight from their attributes.
 * Buttons and spans are appended first, then pushed as the current loader and given their own
 * start tag, so their nested elements go to them until they pop themselves. Through `MergeList`,
 * the item list can be read and replaced when configurations are merged.
 */
package com.obdelio.xmleditapp.xkit.gui;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xmleditapp.config.MergeItem;
import com.obdelio.xmleditapp.config.MergeList;

import java.io.PrintWriter;
import java.util.Map;

import org.xml.sax.Attributes;

final class RibbonDiv extends RibbonItem implements MergeList
{
    public String label; // nullable
    public RibbonItem [] items;

    public RibbonDiv()
    {
        super(Type.DIV, null);
    }

    public void startElement(
        String localName, Attributes atts, GUISpec guiSpec)
    {
        if ("div".equals(localName)) {
            // A second `div` nested inside this one is not allowed. Only the outer tag records the
            // location and sets the attributes.
            if (systemId == null) {
                recordLocation(guiSpec);

                name = getNMTOKEN(atts, "name", null);
                label = getNonEmptyToken(atts, "label", null);

                items = RibbonItem.EMPTY_LIST;
            } else {
                unknownChildElement(localName, guiSpec);
            }
        } else if ("action".equals(localName)) {
            String actionName = getNMTOKEN(atts, "name", null);
            if (actionName == null) {
                missingOrInvalidAttribute("name", guiSpec);
            } else {
                items = (RibbonItem[]) ArrayUtil.append(
                    items, new RibbonItem(Type.ACTION, actionName));
            }
        } else if ("tool".equals(localName)) {
            String toolName = getNMTOKEN(atts, "name", null);
            if (toolName == null) {
                missingOrInvalidAttribute("name", guiSpec);
            } else {
                items = (RibbonItem[]) ArrayUtil.append(
                    items, new RibbonItem(Type.TOOL, toolName));
            }
        } else if ("separator".equals(localName)) {
            // Separators in a div may turn off their line with `line="false"`. Without the
            // attribute they default to true.
            boolean line = getBoolean(atts, "line", true);
            items = (RibbonItem[]) ArrayUtil.append(
                items, new RibbonSeparator(line));
        } else if ("spacer".equals(localName)) {
            items = (RibbonItem[]) ArrayUtil.append(
                items, new RibbonItem(Type.SPACER, null));
        } else if ("button".equals(localName)) {
            // The button is added to `items` before it has parsed anything, so it stays in the
            // list even if its own checks later report errors.
            RibbonButton button = new RibbonButton();
            items = (RibbonItem[]) ArrayUtil.append(items, button);
            guiSpec.pushLoader(button);
            button.startElement(localName, atts, guiSpec);
        } else if ("span".equals(localName)) {
            RibbonSpan span = new RibbonSpan();
            items = (RibbonItem[]) ArrayUtil.append(items, span);
            guiSpec.pushLoader(span);
            span.startElement(localName, atts, guiSpec);
        } else {
            unknownChildElement(localName, guiSpec);
        }
    }

    public void endElement(
        String localName, char [] buf, int start, GUISpec guiSpec)
    {
        if ("div".equals(localName)) {
            guiSpec.popLoader();

            // Reports a div that ended with no valid children. Children dropped for a missing
            // `name` do not count.
            if (items.length == 0) {
                emptyList("div", guiSpec);
            }
        }
    }

    public void translate(Map<String, String> translations)
    {
        if (label != null) {
            String translation = (String) translations.get(label);
            if (translation != null) {
                label = translation;
            }
        }

        for (RibbonItem item : items) {
            item.translate(translations);
        }
    }

    protected void list(int level, PrintWriter out)
    {
        nesting(level, out);
        out.print("div");
        if (name != null) {
            out.print(' ');
            out.print(name);
        }
        if (label != null) {
            out.print(" label=");
            out.print(label);
        }
        out.println();

        for (RibbonItem item : items) {
            item.list(level+4, out);
        }
    }

    // MergeList

    public MergeItem [] getMergeItems()
    {
        return items;
    }

    /**
     * Checks every incoming item before changing anything. A nested `div` or `ribbonItems` makes
     * the method return the error message and leave `items` as it was. It returns null on success,
     * and an empty array passes.
     */
    public String setMergeItems(MergeItem [] newItems)
    {
        for (MergeItem newItem : newItems) {
            RibbonItem item = (RibbonItem) newItem;
            switch (item.type) {
            case SEPARATOR:
            case ACTION:
            case TOOL:
            case SPACER:
            case BUTTON:
            case SPAN:
                break;
            default:
                return Msg.msg("invalidRibbonMerge", "div", item.type);
            }
        }

        items = (RibbonItem[]) newItems;
        return null;
    }
}
