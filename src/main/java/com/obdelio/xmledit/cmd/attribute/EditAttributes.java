/*
 * Command that opens the modal attribute dialog on the selected element. prepare picks the
 * element, using the implicit one only when the argument is exactly [implicitElement], and fails
 * when no element is found. doExecute then shows the dialog.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;

public class EditAttributes
    extends RecordableCommand
{
    /**
     * Static, so it is shared by all instances and decides whether each new dialog gets the help
     * option.
     */
    private static boolean dialogHasHelp;

    public static void setDialogHasHelp(boolean hasHelp)
    {
        dialogHasHelp = hasHelp;
    }

    public static boolean getDialogHasHelp()
    {
        return dialogHasHelp;
    }
    
    private Element element;
    private AttributeEditor attributeEditor = null;

    public EditAttributes()
    {
        super();
    }

    public boolean prepare(DocumentView view, String arguments,
                           int x, int y)
    {
        boolean implicitElement = 
            "[implicitElement]".equals(arguments);

        element = view.getSelectedElement(implicitElement);
        return element != null;
    }
        
    protected Object doExecute(DocumentView view, String arguments, int x, 
                               int y)
    {
        // One AttributeEditor is created lazily and reused for every dialog this command opens.
        if (attributeEditor == null)
            attributeEditor = new AttributeEditor(false);

        EditAttributesDialog dialog = new EditAttributesDialog(
            view.getPanel(),
            Msg.msg("EA.title", element.getName().format(false, element)), 
            dialogHasHelp, attributeEditor);
        // Blocks until the modal dialog closes.
        dialog.edit(element); 

        // No editing record.
        return null;
    }
}
