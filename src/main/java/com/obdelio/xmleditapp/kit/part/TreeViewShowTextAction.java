/*
 * Tree-view configuration action registered under the name treeViewShowText; behavior inherited.
 */
package com.obdelio.xmleditapp.kit.part;

public class TreeViewShowTextAction extends ConfigureTreeViewAction
{
	public TreeViewShowTextAction()
	{
		super("treeViewShowText");
	}
}
