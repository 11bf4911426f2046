package com.obdelio.xmledit.view;

/**
   A view part for a document element.
   @see com.obdelio.xmledit.view.ElementView
*/
public interface ElementViewPart extends NodeViewPart
{
    /**
       Returns the view part's parent view.
    */
    public ElementView getElementView();
}
