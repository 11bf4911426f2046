/*
 * Models a tool element of a GUI specification. Parsing keeps an optional helpId. createTool then
 * loads the named class, applies bean properties, registers the instance through addPart and binds
 * it to its help id.
 */
package com.obdelio.xmleditapp.kit.gui;

import com.obdelio.xmleditapp.kit.AppTool;

import java.awt.Component;
import java.io.PrintWriter;
import java.util.Map;

import org.xml.sax.Attributes;

class ToolSpec extends PartSpec 
{
    public String helpId;

    public ToolSpec() {
	super("tool");
    }

    protected ToolSpec(String elementName) {
	super(elementName);
    }

    @Override 
    protected Map<String, GUIItemSpec> getPartSet(GUISpec spec) {
	return spec.toolSet;
    }

    @Override
    public void startElement(String elementName, 
	Attributes attrs, GUISpec spec) 
    {
	// Computed before the superclass call, so the test sees systemId as it was on entry; helpId is
	// read only for a plain tool element.
	boolean tool = "tool".equals(elementName) && systemId == null;
	super.startElement(elementName, attrs, spec);

	if (tool) {
	    helpId = getNMTOKEN(attrs, "helpId", null);
	}
    }

    @Override 
    protected void doListAttributes(PrintWriter out) {
	if (helpId != null) {
	    out.print(" helpId="); out.print(helpId);
	}
    }

    public AppTool createTool(GUISpec spec) {
	AppTool tool = null;

	// Any Throwable from loading or instantiating the class is reported and yields null, with no
	// bean properties set.
	try {
	    tool = (AppTool) 
		Class.forName(className).newInstance();
	} catch (Throwable t) {
	    cannotInstantiate(className, t, spec);
	    return null;
	}

	setBeanProperties(tool, spec);

	if (!addPart(tool, name, spec)) {
	    return null;
	}

	if (helpId != null) {
	    // The cast requires the tool class to also be an AWT Component; otherwise this throws
	    // ClassCastException.
	    spec.app.setHelpId((Component) tool, helpId);
	}

	return tool;
    }
}
