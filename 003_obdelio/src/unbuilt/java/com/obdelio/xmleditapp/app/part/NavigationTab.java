/*
 * A closeable tab that hosts a NavigationPane and takes its initial label, icon and background
 * from that pane. getLabel and getToolTip return the specification name and label of the pane's
 * document set. Closing the tab asks the application to remove it.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.xmleditapp.app.ApplicationBase;
import com.obdelio.xmleditapp.app.CloseableTab;

class NavigationTab extends CloseableTab
{

   public NavigationTab(NavigationPane pane)
{
   super(pane.getLabel(), pane.getIcon(), pane,
      true, true, false);

   this.background = pane.getBackground();
}

   public NavigationPane getNavigationPane()
{
   // The cast holds because the constructor always passes a NavigationPane as the tab's component.
   return (NavigationPane) component;
}

   // -----------------------------------------------------------------------
   // Tab.
   // -----------------------------------------------------------------------

   public String getLabel()
{
   return getNavigationPane().getDocumentSet().getSpecificationName();
}

   public String getToolTip()
{
   return getNavigationPane().getDocumentSet().getSpecificationLabel();
}

   // -----------------------------------------------------------------------
   // CloseableTab.
   // -----------------------------------------------------------------------

   public void closeAction()
{
   ((ApplicationBase) getNavigationPane().getApp()).removeTab(this);
}
}
