/*
 * Tree-view configuration action registered under the name treeViewShowComment; behavior
 * inherited.
 */
package com.obdelio.xmleditapp.kit.part;

public class TreeViewShowCommentAction extends ConfigureTreeViewAction
{
	public TreeViewShowCommentAction()
	{
		super("treeViewShowComment");
	}
}
