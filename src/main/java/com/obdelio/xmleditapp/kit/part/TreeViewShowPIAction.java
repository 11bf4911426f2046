/*
 * Tree-view configuration action registered under the name treeViewShowPI; behavior inherited.
 */
package com.obdelio.xmleditapp.kit.part;

public class TreeViewShowPIAction extends ConfigureTreeViewAction
{
	public TreeViewShowPIAction()
	{
		super("treeViewShowPI");
	}
}
