/*
 * Describes a named toolBarItems part with an optional count, loaded through the inherited part
 * parsing, and instantiates it reflectively into a given JToolBar. createToolBarItems constructs
 * the class, hands it the tool bar, sets bean properties and registers it through addPart.
 */
package com.obdelio.xmleditapp.kit.gui;

import com.obdelio.xmleditapp.kit.AppToolBarItems;

import java.io.PrintWriter;
import java.util.Map;

import javax.swing.JToolBar;

import org.xml.sax.Attributes;

final class ToolBarItemsSpec extends PartSpec {
    /**
     * -1 when the count attribute is absent; ToolBarSpec requires such parts to be last in a tool
     * bar.
     */
    public int count; // [1,Integer.MAX_VALUE]; -1 for unspecified

    public ToolBarItemsSpec() {
	super("toolBarItems");
	count = -1;
    }

    protected Map<String,GUIItemSpec> getPartSet(GUISpec spec) {
	return spec.toolBarItemsSet;
    }

    public void startElement(
	String localName, Attributes attributes, GUISpec spec) {

	// Computed before the super call, which may record the location and so change systemId.
	boolean treeRoot =
	    "toolBarItems".equals(localName) && (systemId == null);

	super.startElement(localName, attributes, spec);

	if (treeRoot) {
	    count = getInt(attributes, "count", 1, Integer.MAX_VALUE, -1);
	}
    }

    protected void doListAttributes(PrintWriter out) {
	if (count > 0) {
	    out.print(" count=");
	    out.print(count);
	}
    }

    // ---

    public AppToolBarItems createToolBarItems(JToolBar toolBar, GUISpec spec) {
	// Instantiate
	AppToolBarItems toolBarItems;

	// Any failure while loading, constructing or initializing the class is reported and yields
	// null.
	try {
	    toolBarItems =
		(AppToolBarItems) Class.forName(className).newInstance();
	    toolBarItems.initToolBar(toolBar);
	} catch (Throwable e) {
	    cannotInstantiate(className, e, spec);
	    return null;
	}

	setBeanProperties(toolBarItems, spec);

	if (!addPart(toolBarItems, name, spec)) {
	    return null;
	}

	return toolBarItems;
    }
}
