/*
 * Shows a doc-set pane as a closeable tab whose label, icon, background and tool tip come from the
 * pane. Closing the tab asks the application to remove it.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.xmleditapp.app.ApplicationBase;
import com.obdelio.xmleditapp.app.CloseableTab;

class DocSetTab extends CloseableTab {
    public DocSetTab(DocSetPane docSetPane) {
        super(docSetPane.getLabel(), docSetPane.getIcon(), 
              docSetPane, true, true, false);
        
        // The background is copied once, when the tab is built.
        background = docSetPane.getBackground();
    }

    public DocSetPane getDocSetPane() {
        return (DocSetPane) component;
    }

    public String getLabel() {
        return getDocSetPane().getLabel();
    }

    public String getToolTip() {
        return getDocSetPane().getSpecification().toLabel();
    }

    public void closeAction() {
        ((ApplicationBase) getDocSetPane().getApp()).removeTab(this);
    }
}
