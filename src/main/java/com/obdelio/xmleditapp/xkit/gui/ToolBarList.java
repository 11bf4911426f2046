/*
 * Merge list that also receives tool bar references added during parsing.
 */
package com.obdelio.xmleditapp.xkit.gui;

interface ToolBarList extends MergeList
{
	public void addToolBar(ToolBarRef modifiableToolBar);
}
