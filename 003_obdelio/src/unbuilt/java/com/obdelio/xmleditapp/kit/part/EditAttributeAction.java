/*
 * Shows the attribute-editing pane and places keyboard focus in it. Depending on the
 * "autoSelectAttribute" preference, it asks the pane to pick an attribute and, if one is picked,
 * selects that attribute's value text; otherwise focus goes to the name field. The action is
 * enabled only while a document view is active.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmleditapp.kit.AppAction;

import javax.swing.JTextField;

public final class EditAttributeAction extends AppAction
{
    public void doIt()
    {
        EditAttributePane attributePane = 
            (EditAttributePane)app.ensurePartIsVisible("editAttributePane");

        boolean selected = false;

        String when = app.getPreferences().getString(
            "autoSelectAttribute", "placeholder");

        // The value "never" disables auto-selection. "required" passes true, and any other value,
        // including the default "placeholder", passes false.
        if (! "never".equals(when)) {
            selected = attributePane.autoSelectAttribute(
                "required".equals(when));

            if (selected) {
                JTextField tf = attributePane.getValueTextField();
                tf.selectAll();
                tf.requestFocus();
            }
        }

        if (! selected) {
            // No attribute was auto-selected: focus the name field instead.
            attributePane.getNameTextField().requestFocus();
        }
    }

    public void updateEnabled()
    {
        setEnabled(app.checkActiveDocumentView() != null);
    }
}
