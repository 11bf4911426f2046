package com.obdelio.xmledit.view;

/**
   One part (start-tag or end-tag) of an element view.
   @see com.obdelio.xmledit.view.ElementViewPart
*/
public interface NodeViewPart
{
    /**
       Returns the view part's parent view.
    */
    NodeView getView();
}
