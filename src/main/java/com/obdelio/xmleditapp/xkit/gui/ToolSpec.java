/*
 * Describes a tool, a part created by reflection from a class name and stored in guiSpec.toolSet,
 * with an optional helpId attribute. PartSpec handles the parsing and storage; this class adds
 * helpId and createTool, which instantiates the class, sets its bean properties, registers it
 * through addPart and then attaches the help id to both the tool and the app.
 */
package com.obdelio.xmleditapp.xkit.gui;

import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppTool;

import java.awt.Component;
import java.io.PrintWriter;
import java.util.Map;

import org.xml.sax.Attributes;

class ToolSpec extends PartSpec {
    public String helpId;

    public ToolSpec() {
        super("tool");
    }

    protected ToolSpec(String elementLocalName) {
        super(elementLocalName);
    }

    protected Map<String,GUIItemSpec> getPartSet(GUISpec guiSpec) {
        return guiSpec.toolSet;
    }

    public void startElement(String elementLocalName, Attributes attributes,
                             GUISpec guiSpec) {
        // systemId is tested before super.startElement runs, so helpId is read only from the first
        // tool element and never from a child element.
        boolean doHelpId =
            ("tool".equals(elementLocalName) && systemId == null);

        super.startElement(elementLocalName, attributes, guiSpec);
        
        if (doHelpId) {
            helpId = getNMTOKEN(attributes, "helpId", null);
        }
    }

    protected void doListAttributes(PrintWriter out) {
        if (helpId != null) {
            out.print(" helpId=");
            out.print(helpId);
        }
    }
    
    public AppTool createTool(GUISpec guiSpec, App app) {
        AppTool tool;
        try {
            // Any failure, including a class that is not an AppTool, is reported and yields null.
            tool = (AppTool)Class.forName(className).newInstance();
        } catch (Throwable e) {
            cannotInstantiate(className, e, guiSpec);
            return null;
        }
        
        setBeanProperties(tool, guiSpec);

        // When addPart refuses the tool, null is returned and no help id is attached.
        if (! addPart(tool, name, guiSpec, app)) {
            return null;
        }

        if (helpId != null) {
            tool.setHelpId(helpId);
            app.setHelpId((Component)tool, helpId);
        }

        return tool;
    }
}
