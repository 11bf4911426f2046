/*
 * Drives the spreadsheet command's toggleAutoRecalc and isAutoRecalc operations on the active
 * document view. updateEnabled enables the action only when toggleAutoRecalc can be prepared on
 * that view. It also swaps the icon between the plain and checked images to show the current
 * state.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.awtutil.ImageResource;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Image;

import javax.swing.ImageIcon;

/// The action that toggles watching document changes and automatically
/// recalculating the spreadsheets that depend on these changes.

public class ToggleAutoRecalcAction extends AppAction
{
    private Command command;

    private ImageIcon autoRecalcOffIcon;
    private ImageIcon autoRecalcOnIcon;

    /// Constructor.

    public ToggleAutoRecalcAction(App app) {
        super(app);

        // The command is looked up once by name and shared by every call below.
        this.command = Commands.getCommand("spreadsheet");

        Image image = ImageResource.get(App.class, "toggleAutoRecalc.gif");
        this.autoRecalcOffIcon = new ImageIcon(image);

        image = ImageResource.get(App.class, "toggleAutoRecalc_checked.gif");
        this.autoRecalcOnIcon = new ImageIcon(image);
    }

    /// Implements AppAction.doIt.

    public void doIt() {
        DocumentView view = app.getActiveDocumentView();
        if (view != null) {
            // prepareCommand is asked first, so nothing is executed when the view cannot take the
            // toggle; the same -1, -1 arguments go to both calls.
            if (command.prepareCommand(view, "toggleAutoRecalc", -1, -1)) {
                command.executeCommand(view, "toggleAutoRecalc", -1, -1);
            }
        }
    }

    /// Implements AppAction.updateEnabled.

    public void updateEnabled() {
        boolean en = false;

        DocumentView view = app.getActiveDocumentView();
        if (view != null) {
            en = command.prepareCommand(view, "toggleAutoRecalc", -1, -1);
        }

        setEnabled(en);
        updateIcon(view);
    }

    private void updateIcon(DocumentView view) {
        ImageIcon icon = autoRecalcOffIcon;

        // The checked icon is used only when the query can be prepared and returns Boolean true;
        // with no view or a failed prepare, the plain icon stays.
        if (view != null &&
            command.prepareCommand(view, "isAutoRecalc", -1, -1)) {
            Object result = command.executeCommand(view, "isAutoRecalc", -1, -1);
            if (((Boolean) result).booleanValue()) {
                icon = autoRecalcOnIcon;
            }
        }

        // putValue is skipped when the icon is already set, so repeated updates leave the action's
        // properties untouched.
        if (getValue(SMALL_ICON) != icon) {
            putValue(SMALL_ICON, icon);
        }
    }
}
