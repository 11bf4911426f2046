/*
 * Editor1App variant that names a GUI spec resource and creates plain OpenedDocument instances in
 * place of scratch documents.
 */
package com.obdelio.xmleditapp.applet;

import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.util.Map;

public class Editor2App extends Editor1App
{
    public Editor2App(Map<String, Object> properties)
    {
        super(properties);
    }

    public Editor2App()
    {
    }

    protected String getDefaultGUISpecResource()
    {
        return "/gui/applet/Editor2.xxe_gui";
    }

    public OpenedDocument createOpenedDocument()
    {
        return new OpenedDocument(this);
    }
}
