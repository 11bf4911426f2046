/*
 * Applet application that forces four preferences, registers two edit-menu commands and adds drag
 * and drop bindings. It points at its own GUI spec and opens each document as a
 * ScratchOpenedDocument in a DnDEditor.
 */
package com.obdelio.xmleditapp.applet;

import com.obdelio.util.SystemUtil;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.view.BindingSpec;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.util.Map;

public class Editor1App extends AppBase
{
    public Editor1App(Map<String, Object> properties)
    {
        super(properties);
    }

    public Editor1App()
    {
    }

    protected String getForcedPreferences()
    {
        // Four key/value pairs separated by spaces. AppBase.createPreferences applies them, and
        // savePreferences reverts any that still hold these values.
        return "treeViewShowText true treeViewShowAttribute true " +
            "treeViewShowPI true treeViewShowComment true " +
            "copyDocumentTemplate false " + 
            "linkCheckerMode local";
    }

    protected void registerCommands()
    {
        // The base commands are registered first, then the two menu commands.
        super.registerCommands();

        Commands.register("plainEditMenu", 
                          "com.obdelio.xmledit.cmd.edit.EditMenu");

        Commands.register("editMenu", 
                          "com.obdelio.xmleditapp.cmd.autospell.AutoSpellOrEditMenu");
    }

    protected BindingSpec[] getAdditionalBindingSpecs()
    {
        int doubleTap = SystemUtil.IS_MAC_OS ? 4 : 2;

        // The drop binding passes "%{value}" as its parameter; drag passes none.
        BindingSpec[] bindings = {
            new BindingSpec("drag", "drag", null),
            new BindingSpec("drop", "drop", "%{value}")
        };
        return bindings;
    }

    protected String getDefaultGUISpecLocation()
    {
        return "xxe-gui:applet/Editor1.xxe_gui";
    }

    public OpenedDocument createOpenedDocument()
    {
        return new ScratchOpenedDocument(this);
    }

    public Editor createEditor()
    {
        return new DnDEditor(this);
    }
}
