package com.obdelio.xmleditapp.app;

/**
 * Finds the previous occurrence of the text last searched for using the
 * SearchReplaceTool.
 */
public class FindPreviousAction
    extends AppAction
{
    public FindPreviousAction(App app)
    {
	super(app);
    }

    public void doIt()
    {
	SearchReplaceTool tool = (SearchReplaceTool)
	    app.getTool(2);

	// true searches backward, from the current position.
	tool.findAgain(true);
    }

    public void updateEnabled()
    {
	setEnabled(app.getActiveDocumentView() != null);
    }
}
