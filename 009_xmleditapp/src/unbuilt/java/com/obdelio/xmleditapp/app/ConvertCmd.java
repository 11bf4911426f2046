/*
 * Extends the Convert command so that a field is chosen either in the inherited chooser dialog or
 * in an edit tool, deciding the mode on each call. The useDialog mode is read lazily from the
 * selectFieldUsingChooser preference, can be forced to the edit tool for one execution by
 * prepareEditTool, and is reset to unset after every selection. executeCommand stores its
 * parameter in pendingParameter before delegating so that selectField can pass it to the edit
 * tool, and that value is also cleared after each selection.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.command.Convert;
import com.obdelio.xmledit.dialog.FieldChooser;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

public class ConvertCmd extends Convert
{
    private App app;
    // -1: read from preferences, 0: use the edit tool, 1: use the dialog.
    private int useDialog = -1;
    /**
     * Parameter of the execution in progress; set by executeCommand, then consumed and cleared by
     * selectField.
     */
    private String pendingParameter = null;

    public ConvertCmd(App app)
    {
        this(app, false);
    }

    protected ConvertCmd(App app, boolean isSelectionCommand)
    {
        super(isSelectionCommand);
        this.app = app;
    }

    protected FieldChooser.Info selectField(DocumentView view,
                                            String parameter,
                                            Field[] fields,
                                            boolean onlyFullyOptional,
                                            boolean useCurrentField,
                                            Element currentElement)
    {
        // The preference is consulted only when no mode has been forced; a false value selects the
        // edit tool.
        if (useDialog < 0)
        {
            useDialog = app.getPreferences().getBoolean("selectFieldUsingChooser", false) ?
                1 : 0;
        }

        if (useDialog > 0)
        {
            // Resetting before delegating means the next selection reads the preference again.
            useDialog = -1;
            pendingParameter = null;
            return super.selectField(view, parameter, fields,
                                     onlyFullyOptional, useCurrentField,
                                     currentElement);
        }
        else
        {
            // Tool 1 is cast to EditTool and given the fields, this command and the pending
            // parameter; null is returned instead of a chooser answer.
            EditTool editTool = (EditTool) app.selectTool(1);
            editTool.prepare(fields, onlyFullyOptional, useCurrentField,
                             currentElement, this, pendingParameter);
            useDialog = -1;
            pendingParameter = null;
            return null;
        }
    }

    public void prepareEditTool(Gadget source,
                                String pathname, int line, int column)
    {
        // Forces the edit tool for this single execution and then restores the unset state, which
        // matters when no field selection happened to reset it.
        useDialog = 0;
        executeCommand(source, pathname, line, column);
        useDialog = -1;
    }

    public Object executeCommand(Gadget source, String parameter,
                                 int id, int modifiers)
    {
        pendingParameter = parameter;
        return super.executeCommand(source, parameter, id, modifiers);
    }

    public void executeCommand(DocumentView view, String parameter,
                               FieldChooser.Info answers)
    {
        super.executeCommand(view, parameter, answers);
    }
}
