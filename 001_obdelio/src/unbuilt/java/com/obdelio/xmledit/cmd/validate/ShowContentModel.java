/*
 * Enables the command only when ShowContentModelFrame reports the view can show a content model;
 * on execution it lazily builds one frame, keeps it for later runs, and has it display the view's
 * content model.
 */
package com.obdelio.xmledit.cmd.validate;

import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Command for displaying the content model of the current element.
 */
public class ShowContentModel extends RecordableCommand
{
    @Override
    public boolean prepare(
        DocumentView docView, String data, int modifiers, int repeat)
    {
        return ShowContentModelFrame.canShowContentModel(docView);
    }
    
    @Override
    protected Object doExecute(
        DocumentView docView, String data, int modifiers, int repeat)
    {
        // Only the first execution creates a frame, through the overridable createFrame.
        if(frame == null)
            frame = createFrame(docView);
        
        frame.showContentModel(docView);
        return null;
    }

    protected ShowContentModelFrame createFrame(DocumentView docView)
    {
        return new ShowContentModelFrame(false);
    }
    
    protected ShowContentModelFrame frame;
}
