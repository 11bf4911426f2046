/*
 * Starts JavaHelp context-sensitive help. The first run builds a help-after-tracking delegate from
 * the shared help broker. Every later run fires that delegate, so the user can pick a component
 * and see help for it.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.xmleditapp.app.HelpSupport;
import com.obdelio.xmleditapp.kit.AppAction;

import java.awt.event.ActionEvent;

import javax.help.CSH;
import javax.help.HelpBroker;

public class ContextualHelpAction extends AppAction {
    private boolean initialized;
    private CSH.DisplayHelpAfterTracking delegate;

    public ContextualHelpAction() {
        super();
    }

    public void doIt() {
        // Setup happens only once: if no broker existed then, delegate stays null and later runs
        // do nothing, even after a broker appears.
        if (!initialized) {
            initialized = true;

            HelpBroker broker = HelpSupport.getHelpBroker();
            if (broker != null) {
                HelpSupport.addConfigHelp();

                delegate = new CSH.DisplayHelpAfterTracking(broker);
            }
        }

        if (delegate != null) {
            // The dialog parent is given as the event source the delegate tracks from.
            ActionEvent e = new ActionEvent(app.getDialogParent(), 
                                            ActionEvent.ACTION_PERFORMED,
                                            null);
            delegate.actionPerformed(e);
        }
    }

    public void updateEnabled() {
	setEnabled(HelpSupport.getHelpBroker() != null);
    }
}
