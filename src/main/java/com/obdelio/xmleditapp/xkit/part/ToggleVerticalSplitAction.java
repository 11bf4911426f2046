/*
 * Toggles the "verticalSplit" option, false by default, and applies its new state to the
 * opened-document tabs when the app is a MultiDocApp.
 */
package com.obdelio.xmleditapp.xkit.part;

import com.obdelio.xmleditapp.kit.ToggleOptionAction;
import com.obdelio.xmleditapp.xkit.MultiDocApp;

public class ToggleVerticalSplitAction extends ToggleOptionAction
{
    public ToggleVerticalSplitAction()
    {
        super("verticalSplit", false);
    }

    public void doIt()
    {
        super.doIt();
        
        // For other app types only the option itself is toggled.
        if (app instanceof MultiDocApp) {
            ((MultiDocApp) app).getOpenedDocumentTabs().setVerticalSplit(isSelected());
        }
    }
}
