package com.obdelio.xmledit.view;

/**
* 	<code>TextNodeViewText2</code> is an optional extension of
*	<code>TextNodeViewText</code>, for views where not every
*	gadget location can be mapped to a text offset.
*
*	@see TextNodeViewText
*/
public interface TextNodeViewText2 extends TextNodeViewText
{
    /**
    *	Return true if the gadget location identified by x, y can be
    * 	mapped to a model location.
    */
    boolean canMapGadgetToModel(int x, int y);
}
