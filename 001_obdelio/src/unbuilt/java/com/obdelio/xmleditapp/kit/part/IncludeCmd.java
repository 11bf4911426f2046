package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmledit.cmd.include.Include;
import com.obdelio.xmledit.cmd.include.InclusionChoice;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.App;

/**
 * Include command.
 *
 * <p>
 * This class overrides method chooseInclusion with an
 * implementation that invokes IncludePane#prepare of the 
 * AppPane added as "includePane".
 *
 * @see #execute
 * @see IncludePane#prepare
 */
public class IncludeCmd extends Include
{
    private App app;
    private String pendingParameter = null;

    public Object execute(DocumentView editor, String parameter, 
			  int x, int y)
    {
	// The App and parameter are kept in fields because chooseInclusion, called from super.execute,
	// gets only the editor.
	app = App.getApp(editor);
	if (app == null) {
	    return EXECUTION_FAILED;
	}        

	pendingParameter = parameter;
	return super.execute(editor, parameter, x, y);
    }
    
    protected InclusionChoice chooseInclusion(DocumentView editor)
    {
	// Shows the include pane and passes the parameter on, then returns null; the inclusion is made
	// later from that pane.
	IncludePane panel = (IncludePane) 
	    app.ensurePartIsVisible("includePane");
	panel.prepare(pendingParameter);
	
	app = null;
	pendingParameter = null;
	return null;
    }
    
    /**
     * Left empty so the superclass does not reset state while the include pane still needs it;
     * doResetCommand does the real reset.
     */
    protected void resetCommand()
    {
	// Deliberately does nothing; use doResetCommand to reset.
    }

    public void doResetCommand()
    {
	super.resetCommand();	
    }
}
