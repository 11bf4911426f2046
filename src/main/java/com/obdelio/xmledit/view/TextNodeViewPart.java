/*
 * Lets a part of a node view reach its TextNodeView.
 */
package com.obdelio.xmledit.view;

public interface TextNodeViewPart extends NodeViewPart
{
    TextNodeView getTextNodeView();
}
