package com.obdelio.xmleditapp.kit.gui;

import com.obdelio.xmleditapp.kit.AppTool;

import java.awt.Component;
import java.io.PrintWriter;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * A tool.
 * <p>
 * Corresponds to GUI specification entity type 'tool'.
 */
class ToolSpec extends PartSpec {
    /*
    <!ATTLIST tool
        helpId    NMTOKEN    #IMPLIED
    >
    <!--
    If specified, helpId is added to any tool instance created by this tool.
    -->
    */
    public String helpId;

    /**
     * Creates a &lt;tool/&gt; element.
     */
    public ToolSpec() {
        super("tool");
    }

    /**
     * Creates a &lt;tool/&gt;-like element.
     */
    protected ToolSpec(String tagName) {
        super(tagName);
    }

    /**
     * Retrieves the set of already parsed tool specifications.
     */
    protected Map<String, GUIItemSpec> getPartSet(GUISpec spec) {
        return spec.toolSet;
    }

    public void startElement(String qName, Attributes attributes,
                             GUISpec spec) {
	// The test runs before super.startElement, which may set systemId; helpId is read only from a
	// genuine <tool> element with no systemId, not from tool-like subclasses.
	boolean tool = "tool".equals(qName) && systemId == null;

	super.startElement(qName, attributes, spec);

        if (tool) {
            helpId = getNMTOKEN(attributes, "helpId", null);
        }
    }

    protected void doListAttributes(PrintWriter out) {
        if (helpId != null) {
            out.print(" helpId=");
            out.print(helpId);
        }
    }

    /**
     * Instantiates a tool specification.
     *
     * @return An instance of AppTool, or null.
     */
    public AppTool createTool(GUISpec spec) {
        AppTool tool;
        try {
            // Any failure, including a class that is not an AppTool, is reported through
            // cannotInstantiate and yields null instead of propagating.
            tool = (AppTool) Class.forName(className).newInstance();
        } catch (Throwable t) {
            cannotInstantiate(className, t, spec);
            return null;
        }

        setBeanProperties(tool, spec);

        // A tool that addPart rejects is dropped, so callers must handle null here too.
        if (!addPart(tool, name, spec)) {
            return null;
        }

        if (helpId != null) {
            tool.setHelpId(helpId);
            // The cast assumes every AppTool given a helpId is also an AWT Component.
            spec.app.setHelpId((Component) tool, helpId);
        }

        return tool;
    }
}
