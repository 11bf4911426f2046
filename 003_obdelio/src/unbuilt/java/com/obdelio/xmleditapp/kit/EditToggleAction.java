/*
 * Editing action that also shows a toggle state. After each run or enable update it runs the same
 * command again with selectedParameter, which queries a value, and it shows as selected when that
 * result's string equals selectedValue.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;

public class EditToggleAction extends EditAction
{
    public final String selectedParameter;

    public final String selectedValue;

    public EditToggleAction(
        String commandName, 
        String parameter,
        String selectedParameter, 
        String selectedValue,
        boolean editingContextSensitive)
    {
        super(commandName, parameter, editingContextSensitive);

        this.selectedParameter = selectedParameter;
        this.selectedValue = selectedValue;
    }

    public void doIt()
    {
        super.doIt();

        // The state is read after the command runs, so it reflects the change the command just
        // made.
        setSelected(getSelectedState());
    }

    public void updateEnabled()
    {
        super.updateEnabled();

        // A disabled action is always shown as not selected.
        setSelected(isEnabled() ? getSelectedState() : false);
    }

    protected boolean getSelectedState()
    {
        DocumentView topDocView = app.getActiveDocumentView();
        if (topDocView == null ||
            !command.prepareCommand(topDocView, selectedParameter, -1, -1)) {
            return false;
        }

        Object result = command.executeCommand(topDocView, 
            selectedParameter, -1, -1);
        if (result == Command.EXECUTION_FAILED) {
            return false;
        }

        // A null result is compared as the string "null"; for example, a Boolean.TRUE result
        // matches a selectedValue of "true".
        String s = (result == null) ? "null" : result.toString();
        return s.equals(selectedValue);
    }
}
