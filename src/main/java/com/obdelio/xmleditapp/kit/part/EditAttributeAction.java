/*
 * Shows the attribute editing pane and puts keyboard focus in it, preselecting an attribute value
 * when the autoSelectAttribute preference allows it.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.AppAction;

import javax.swing.JTextField;

public class EditAttributeAction extends AppAction
{
    public EditAttributeAction()
    {}

    @Override
    public void doIt()
    {
        EditAttributePane pane = (EditAttributePane)
            app.ensurePartIsVisible("editAttributePane");

        boolean selected = false;        
        String whichAttributesToSelect = app.getPreferences().getString(
            "autoSelectAttribute", "placeholder");
        // Preference values work as follows: "never" turns auto-selection off, "required" passes
        // true to autoSelectAttribute, and anything else (default "placeholder") passes false.
        if (!"never".equals(whichAttributesToSelect))
        {
            selected = pane.autoSelectAttribute("required".equals(
                whichAttributesToSelect));
            if (selected)
            {
                JTextField valueTextField = pane.getValueTextField();
                valueTextField.selectAll();
                valueTextField.requestFocus();
            }
        }

        // Without an auto-selected attribute, focus goes to the name field instead.
        if (!selected)
            pane.getNameTextField().requestFocus();
    }

    @Override
    public void updateEnabled()
    {
        DocumentView docView = app.getActiveDocumentView();
        setEnabled(docView != null);
    }
}
