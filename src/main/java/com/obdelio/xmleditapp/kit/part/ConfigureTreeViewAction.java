/*
 * Toggles an option, then reapplies style preferences to every open editor so the new setting
 * shows at once.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.ToggleOptionAction;

public abstract class ConfigureTreeViewAction extends ToggleOptionAction {
    protected ConfigureTreeViewAction(String id) {
        super(id, true);
    }

    public void doIt() {
        super.doIt();

        Editor[] editors = app.getEditors();
        for (int i = 0; i < editors.length; ++i) {
            editors[i].applyStylePreferences(false, false, false);
        }
    }
}
