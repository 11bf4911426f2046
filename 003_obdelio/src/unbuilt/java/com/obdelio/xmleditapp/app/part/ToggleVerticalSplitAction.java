/*
 * Toggles the "verticalSplit" option (initially false) and, for an Application, applies the new
 * selected state to its opened-document tabs.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.xmleditapp.app.Application;
import com.obdelio.xmleditapp.kit.ToggleOptionAction;

public class ToggleVerticalSplitAction extends ToggleOptionAction {
    public ToggleVerticalSplitAction() {
        super("verticalSplit", false);
    }

    public void doIt() {
        super.doIt();
        
        if (app instanceof Application) {
            ((Application) app).getOpenedDocumentTabs().setVerticalSplit(isSelected());
        }
    }
}
