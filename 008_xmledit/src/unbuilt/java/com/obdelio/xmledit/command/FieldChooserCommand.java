/*
 * Base for commands that show a field chooser dialog. A single FieldChooser is created on first
 * use and reused by later calls of this instance. Each selectField call builds a new dialog around
 * it and removes that dialog as the chooser's listener once the selection has returned.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.awtutil.AWTUtil;
import com.obdelio.xmledit.dialog.FieldChooser;
import com.obdelio.xmledit.dialog.FieldChooserDialog;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Base class for commands letting the user choose a field.
 */
public abstract class FieldChooserCommand implements Command
{
    public FieldChooserCommand() {
    }

    protected FieldChooser.Info selectField(
        DocumentView view, String title, Field[] fields, 
        boolean optional, boolean multiple, Element context) {

        if (fieldChooser == null) {
            fieldChooser = new FieldChooser();
        }

        FieldChooserDialog d = new FieldChooserDialog(
            AWTUtil.getFrame(view.getPanel()), title, fieldChooser);

        FieldChooser.Info info = d.selectField(
            fields, optional, multiple, context);
        fieldChooser.removeFieldChooserListener(d);

        return info;
    }

    protected FieldChooser.LabeledItem[][] getSelectableItems(
        Field[] fields, boolean all, Element context) {

        if (fieldChooser == null) {
            fieldChooser = new FieldChooser();
        }
        // Delegates to the static FieldChooser.getSelectableItems; the instance chooser created
        // above is not used for the result.
        return FieldChooser.getSelectableItems(fields, all, context);
    }

    private FieldChooser fieldChooser = null;
}
