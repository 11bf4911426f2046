/*
 * Opens the help system: a set help ID shows that topic, otherwise the user picks a topic from the
 * host component.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.HelpSystem;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppAction;

public class HelpAction extends AppAction
{
    private String helpId;

    public HelpAction()
    {}

    public void initApp(App app, String name)
    {
        super.initApp(app, name);

        // Enabled only when a help service exists; updateEnabled is empty, so this state is fixed
        // after initApp.
        setEnabled(HelpSystem.getService() != null);
    }

    public void setHelpId(String helpId)
    {
        this.helpId = helpId;
    }

    public String getHelpId()
    {
        return helpId;
    }

    public void updateEnabled()
    {}

    public void doIt()
    {
        if (helpId != null)
            HelpSystem.showHelpTopic(helpId);
        else
            HelpSystem.pickHelpTopic(app.getHostComponent());
    }
}
