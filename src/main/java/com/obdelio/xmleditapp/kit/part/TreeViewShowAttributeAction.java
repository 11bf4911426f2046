/*
 * Tree-view configuration action registered under the name treeViewShowAttribute; behavior
 * inherited.
 */
package com.obdelio.xmleditapp.kit.part;

public class TreeViewShowAttributeAction extends ConfigureTreeViewAction
{
	public TreeViewShowAttributeAction()
	{
		super("treeViewShowAttribute");
	}
}
