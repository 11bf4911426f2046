/*
 * Collects the children of a span element while the GUI spec is parsed. The span's own start tag
 * records its location and name and resets items, then each child action, tool, separator, spacer
 * or button is appended in document order. A nested button becomes the current loader until its
 * own end tag. The span's end tag pops it off the loader stack and reports an empty span. After
 * loading, items feed translation, the indented listing and merging, where only non-container item
 * types are accepted.
 */
package com.obdelio.xmleditapp.xkit.gui;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xmleditapp.config.MergeItem;
import com.obdelio.xmleditapp.config.MergeList;

import java.io.PrintWriter;
import java.util.Map;

import org.xml.sax.Attributes;

final class RibbonSpan extends RibbonItem implements MergeList {
    public RibbonSpan() {
	super(RibbonItem.Type.SPAN, null/*name*/);
    }

    public void startElement(String qName, Attributes attrs, GUISpec gui) {
	if ("span".equals(qName)) {
	    // A null systemId means this object has not yet seen its own span tag, so a second span
	    // start tag is reported as an unknown child instead of restarting the list.
	    if (systemId == null) {
		recordLocation(gui);
		// The name is optional here: a null name is kept, and the listing then prints just "span".
		name = getNMTOKEN(attrs, "name", null);

		items = RibbonItem.EMPTY_LIST;
	    } else {
		unknownChildElement(qName, gui);
	    }
	} else if ("action".equals(qName)) {
	    String name = getNMTOKEN(attrs, "name", null);
	
	    if (name == null) {
		missingOrInvalidAttribute("name", gui);
	    } else {
		RibbonItem i = new RibbonItem(RibbonItem.Type.ACTION, name);
		items = (RibbonItem[]) ArrayUtil.append(items, i);
	    }
	} else if ("tool".equals(qName)) {
	    String name = getNMTOKEN(attrs, "name", null);
	
	    if (name == null) {
		missingOrInvalidAttribute("name", gui);
	    } else {
		RibbonItem i = new RibbonItem(RibbonItem.Type.TOOL, name);
		items = (RibbonItem[]) ArrayUtil.append(items, i);
	    }
	} else if ("separator".equals(qName)) {
	    boolean line = getBoolean(attrs, "line", true);

	    RibbonItem i = new RibbonSeparator(line);
	    items = (RibbonItem[]) ArrayUtil.append(items, i);
	} else if ("spacer".equals(qName)) {
	    RibbonItem i = new RibbonItem(RibbonItem.Type.SPACER, null/*name*/);
	    items = (RibbonItem[]) ArrayUtil.append(items, i);
 	} else if ("button".equals(qName)) {
	    RibbonButton by = new RibbonButton();
	    items = (RibbonItem[]) ArrayUtil.append(items, by);

	    // Pushing the button first makes its nested elements go to it; the same start tag is then
	    // replayed so the button reads its own attributes.
	    gui.pushLoader(by);
	    by.startElement(qName, attrs, gui);
	} else {
	    unknownChildElement(qName, gui);
	}
    }

    public void endElement(String qName, char[] buf, int offset, GUISpec gui) {
	if ("span".equals(qName)) {
	    // The loader is popped only on the span's own end tag, because child tags other than
	    // button are handled inside this object.
	    gui.popLoader();

	    if (items.length == 0) {
		emptyList("span", gui);
	    }
	}
    }

    public void translate(Map<String,String> map) {
	for (RibbonItem i : items) {
	    i.translate(map);
	}
    }

    protected void list(int indent, PrintWriter out) {
	nesting(indent, out);
	out.print("span");
	if (name != null) {
	    out.print(' ');
	    out.print(name);
	}
	out.println();

	indent += 4;

	for (RibbonItem i : items) {
	    i.list(indent, out);
	}
    }

    //--------------------------------------------------------------------
    // MergeList implementation
    //--------------------------------------------------------------------

    public MergeItem[] getMergeItems() {
	return items;
    }

    /**
     * Either the whole list is accepted or nothing changes: the first item of a container type
     * such as SPAN or DIV returns the error message with items untouched, and success returns
     * null.
     */
    public String setMergeItems(MergeItem[] items) {
	RibbonItem[] ritems = (RibbonItem[]) items;
	for (RibbonItem ri : ritems) {
	    switch (ri.type) {
	    case SEPARATOR:
	    case ACTION:
	    case TOOL:
	    case SPACER:
	    case BUTTON:
		break;

	    default:
		return Msg.msg("invalidRibbonMerge", 
			       "span", ri.type);
	    }
	}

	this.items = ritems;
	return null;
    }

    //--------------------------------------------------------------------

    public RibbonItem[] items;
}
