package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmledit.cmd.include.Include;
import com.obdelio.xmledit.cmd.include.InclusionChoice;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.App;

/**
 * This command overrides the inherited <code>chooseInclusion</code>
 * method so that it calls {@link IncludePane IncludePane.prepare}
 * to let the end-user interact with the associated "include" AppPane.
 */
public class IncludeCmd extends Include
{
    private App app;
    private String pendingParameter = null; 
    
    public IncludeCmd()
    {
    }

    public void initApp(App app)
    {
        this.app = app;
    }
    
    public App getApp()
    {
        return app;
    }

    /**
     * No inclusion is returned here. The include pane is shown instead and given the parameter
     * saved by execute(), which this method cannot receive otherwise.
     */
    protected InclusionChoice chooseInclusion(DocumentView view)
    {
        IncludePane includePane = 
            (IncludePane) app.ensurePartIsVisible("includePane");
        includePane.prepare(pendingParameter);

        // Cleared so that a later call does not pass on a stale parameter.
        pendingParameter = null;
        return null;
    }
    
    public Object execute(DocumentView view, String parameter, int x, 
                          int y)
    {
        // Saved before super.execute() because chooseInclusion() receives only the view.
        pendingParameter = parameter;
        return super.execute(view, parameter, x, y);
    }

    // ---
    
    /**
     * Disabled invocation of protected method resetCommand().
     * The inherited implementation is invoked by
     * IncludeCmd.doResetCommand().
     */
    protected void resetCommand()
    {
    }
    
    public void doResetCommand()
    {
        super.resetCommand();
    }
}
