/*
 * Toggles the "verticalSplit" option, which is off by default, and applies the new state to the
 * opened-document tabs when the app is an Application.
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
	    ((Application)app).getOpenedDocumentTabs().setVerticalSplit(selected);
	}
    }
    
}
