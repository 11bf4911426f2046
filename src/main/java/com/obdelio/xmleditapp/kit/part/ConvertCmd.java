/*
 * Convert command that hands the choice of conversion to the edit pane instead of choosing it
 * itself. execute records the parameter. chooseField then passes it to the edit pane once and
 * clears it, and returns null so no conversion is picked at that point.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmledit.cmd.edit.ChooseFieldCommand;
import com.obdelio.xmledit.cmd.edit.Convert;
import com.obdelio.xmledit.cmd.edit.FieldChoice;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.App;

/**
 * A Convert command which lets the user choose the conversion in the
 * edit pane.
 */
public class ConvertCmd extends Convert
{
    private App app;
    private String pendingParameter = null;

    public ConvertCmd()
    {
        this(false);
    }

    protected ConvertCmd(boolean popup)
    {
        super(popup);
    }

    public void initApp(App app)
    {
        this.app = app;
    }

    public App getApp()
    {
        return app;
    }

    //

    public FieldChoice chooseField(DocumentView view,
                                   ChooseFieldCommand.FieldChoices fieldChoices)
    {
        EditPane editPane = (EditPane) app.ensurePartIsVisible("editPane");
        editPane.prepare(fieldChoices, this, pendingParameter);
        pendingParameter = null;

        return null;
    }

    public Object execute(DocumentView view, String parameter, int x,
                          int y)
    {
        // Kept so that chooseField, if reached from super.execute, can forward it to the edit
        // pane.
        pendingParameter = parameter;
        return super.execute(view, parameter, x, y);
    }
}
