/*
 * Builds a one-item menu for editing an inclusion, lazily on the first prepare call, from the
 * application's "editInclusionAction" when that action is also a Command. The command found is
 * cached and reused, and every prepare call reports whether it exists and can be prepared for the
 * given view.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xmledit.cmd.edit.CommandMenu;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.MenuItemSpec;
import com.obdelio.xmledit.gadget.MenuSpec;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Concrete {@link CommandMenu} for inclusion-related editing
 * commands.
 */
public final class InclusionMenuItems extends CommandMenu
{
    public final App app;

    private boolean initialized;
    private Command editInclusionCmd;

    public InclusionMenuItems(App app)
    {
        // menuSpec is initialized in prepare().
        super(null);

        this.app = app;
    }

    @Override
    public boolean prepare(DocumentView docView, String parameter,
        int mouseX, int mouseY)
    {
        if(!initialized) {
            // The flag is set before the lookup, so an absent action is never looked up again on
            // later calls.
            initialized = true;

            String editInclusionLabel = null;
            AppAction editInclusionAction =
                app.getAction("editInclusionAction");

            if(editInclusionAction != null &&
                editInclusionAction instanceof Command) {

                editInclusionLabel =
                    DialogUtil.buttonLabel(editInclusionAction.getLabel());
                editInclusionCmd = (Command) editInclusionAction;
            }

            if(editInclusionLabel != null) {
                menuSpec = new MenuSpec(null, new MenuItemSpec[] {
                    new MenuItemSpec(editInclusionLabel, null, null, null,
                        editInclusionCmd, null)
                });
            }
        }

        // This is false whenever no usable command was found. The menu's own parameter and mouse
        // position are not passed on; null and -1 are used instead.
        return (
            editInclusionCmd != null &&
            editInclusionCmd.prepareCommand(docView, null, -1, -1));
    }
}
