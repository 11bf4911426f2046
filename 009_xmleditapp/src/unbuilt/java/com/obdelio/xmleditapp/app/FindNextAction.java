package com.obdelio.xmleditapp.app;

/**
 * Finds the next occurrence of the text last searched for using the
 * SearchReplaceTool.
 */
public class FindNextAction
    extends AppAction
{
    public FindNextAction(App app)
    {
	super(app);
    }

    public void doIt()
    {
	// Tool index 2 is cast to SearchReplaceTool; the cast fails if that slot holds a different
	// tool.
	SearchReplaceTool tool = (SearchReplaceTool)
	    app.getTool(2);

	// false searches forward.
	tool.findAgain(false);
    }

    public void updateEnabled()
    {
	setEnabled(app.getActiveDocumentView() != null);
    }
}
