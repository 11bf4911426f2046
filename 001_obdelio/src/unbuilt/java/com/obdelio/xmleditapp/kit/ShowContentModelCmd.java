/*
 * Builds a content-model window that follows the focused app: createFrame finds the app owning the
 * given view and that app's list, and the frame's refresh picks the focused app's active document
 * view from that list.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.xmledit.cmd.validate.ShowContentModel;
import com.obdelio.xmledit.cmd.validate.ShowContentModelFrame;
import com.obdelio.xmledit.view.DocumentView;

import java.util.List;

public final class ShowContentModelCmd extends ShowContentModel
{
    private static final class ShowContentModelFrameEx 
        extends ShowContentModelFrame
    {
        private List<App> appList;
            
        public ShowContentModelFrameEx(List<App> appList)
        {
            // The superclass flag is true only when an app list was found.
            super(appList != null);
            this.appList = appList;
        }

        @Override
        protected void refresh()
        {
            DocumentView view = null;
            
            if (appList != null) {
                App focus = AppList.getFocusedApp(appList);
                if (focus != null) {
                    view = focus.getActiveDocumentView();
                }
            }
            
            // With no list, focused app or active view, or when the view's model can't be shown,
            // refresh leaves the window unchanged.
            if (view != null && canShowContentModel(view)) {
                showContentModel(view);
            }            
        }
    }
    
    public ShowContentModelCmd()
    {
    }
    
    protected ShowContentModelFrame createFrame(DocumentView view)
    {
        List<App> appList = null;
        
        App app = App.getApp(view);
        
        // If no app owns the view, appList stays null.
        if (app != null) {
            appList = AppList.getAppList(app);
        }
        
        return new ShowContentModelFrameEx(appList);
    }
}
