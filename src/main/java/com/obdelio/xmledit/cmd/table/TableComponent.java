package com.obdelio.xmledit.cmd.table;

import com.obdelio.xml.doc.Element;

/**
 * A part of a table, linked to its peer element and its parent component.
 */
public abstract class TableComponent
{
    /**
     * Links a component to its peer element; parentComponent is null for a TableBody.
     */
    protected TableComponent(TableComponent parentComponent, 
	Element peerElement)
    {
	this.parentComponent = parentComponent;
	this.peerElement = peerElement;
    }

    public TableComponent getParentComponent()
    {
	return parentComponent;
    }

    public Element getPeerElement()
    {
	return peerElement;
    }
	
    protected TableComponent parentComponent;
    protected Element peerElement;
}
