package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmleditapp.kit.ToggleOptionAction;

/**
 * Action associated with the "useURLChooser" ToggleOptionAction.
 */
public class ToggleUseURLChooserAction extends ToggleOptionAction {

    /**
     * Binds this action to the "useURLChooser" option.
     */
    public ToggleUseURLChooserAction() {
        super("useURLChooser", false);
    }
}
