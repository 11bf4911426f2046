/*
 * Builds a tooltip that names the command to repeat, taken from the last entry of the active
 * document view's command history. Without an active view, a history or a described last command,
 * the plain short description is returned.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmledit.edit.CommandHistory;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.EditAction;

import javax.swing.Action;

public class RepeatAction extends EditAction
{
    public RepeatAction() {
        super("repeat", null, true);
    }

    // Override AppAction
    //--------------------------------------------------------------

    public String getToolTip() {
        String toolTip = (String)getValue(Action.SHORT_DESCRIPTION);

        if (app != null) {
            DocumentView docView = app.getActiveDocumentView();

            if (docView != null) {
                CommandHistory history = docView.getCommandHistory();

                if (history != null) {
                    String commandDescription = null;
                    // The last command sits at getCommandCount()-1; an empty history gives -1 and
                    // leaves the description null.
                    int i = history.getCommandCount()-1;

                    if (i >= 0) {
                        commandDescription =
                            history.getCommand(i).getDescription();
                    }

                    if (commandDescription != null) {
                        String keyStroke = null;

                        if (toolTip != null) {
                            // Keeps the key stroke suffix of the original tooltip: for a tooltip
                            // ending in " [Ctrl+Y]", the text from the last " [" on is appended to
                            // the new message, and k > 0 ignores a tooltip that starts with " [".
                            int k = toolTip.lastIndexOf(" [");

                            if (k > 0) {
                                keyStroke = toolTip.substring(k);
                            }
                        }

                        toolTip = Msg.msg("repeatAction", commandDescription);

                        if (keyStroke != null) {
                            toolTip += keyStroke;
                        }
                    }
                }
            }
        }

        return toolTip;
    }
}
