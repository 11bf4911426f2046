package com.obdelio.xmleditext.profiling;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xmledit.cmd.attribute.EditAttribute;
import com.obdelio.xmledit.cmd.attribute.SetAttribute;
import com.obdelio.xmleditapp.app.part.StyleEditor;

import java.awt.Component;

/**
 * Makes attribute editing open a CSS style editor, titled with the attribute prompt and resolving
 * relative URLs against the element's base URL.
 */
public final class StyleEditorFactory implements SetAttribute.EditorFactory
{
    public SetAttribute.Editor
        createEditor(Component parentWindow, Element elem,
                     Name attrName, DataType attrType)
    {
        String title = EditAttribute.prompt(elem, attrName);

        StyleEditor editor = new StyleEditor(
            parentWindow, DialogUtil.dialogTitle(title), true,
            elem.getBaseURL(), elem);
        editor.setHelpId("profiling_cssStyleEditor");
        return editor;
    }
}
