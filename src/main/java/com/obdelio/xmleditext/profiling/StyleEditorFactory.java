/*
 * Supplies a StyleEditor as the attribute editor. The Dialog and Frame overloads both go to one
 * private builder and ignore the data type. The builder creates the editor for the element, titles
 * it with the attribute's prompt and ties it to the "profiling_cssStyleEditor" help topic.
 */
package com.obdelio.xmleditext.profiling;

import com.obdelio.xmleditapp.profiling.*;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xmledit.cmd.attribute.EditAttribute;
import com.obdelio.xmledit.cmd.attribute.SetAttribute;

import java.awt.Component;

public final class StyleEditorFactory implements SetAttribute.EditorFactory
{
    public SetAttribute.Editor
        createEditor(java.awt.Dialog parentWindow, Element elem,
                     Name attrName, DataType attrType)
    {
        return createEditor((Component) parentWindow, elem, attrName);
    }

    public SetAttribute.Editor
        createEditor(java.awt.Frame parentWindow, Element elem,
                     Name attrName, DataType attrType)
    {
        return createEditor((Component) parentWindow, elem, attrName);
    }

    private static SetAttribute.Editor
        createEditor(Component parentWindow, Element elem, Name attrName)
    {
        String title = EditAttribute.prompt(elem, attrName);

        StyleEditor editor = new StyleEditor(
            parentWindow, DialogUtil.dialogTitle(title), elem);
        editor.setHelpId("profiling_cssStyleEditor");
        return editor;
    }
}
