package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.link.AddLink;
import com.obdelio.xmleditapp.cmd.link.AnchorChoice;
import com.obdelio.xmleditapp.kit.App;

/**
 * Variant of AddLink which lets the LinkPane choose the anchor
 * instead of returning one directly.
 */
public class AddLinkCmd extends AddLink {
    private App app;

    public AddLinkCmd() {
        // Nop.
    }

    /**
     * Must be called before chooseAnchor; LinkPane.initApp does it.
     */
    public void initApp(App app) {
        this.app = app;
    }

    public App getApp() {
        return app;
    }

    /**
     * No anchor is returned here. The link pane is shown and prepared instead, and the user's
     * choice later reaches LinkPane.anchorSelected, which executes the command with it.
     */
    protected AnchorChoice chooseAnchor(DocumentView view) {
        LinkPane linkPane = (LinkPane) app.ensurePartIsVisible("linkPane");

        linkContext.linkType = linkType;

        linkPane.prepare(selectedLinkType != null);
        return null;
    }

    // Called by LinkPane.
    public void reportLinkTypeNotAllowed(DocumentView view) {
        super.reportLinkTypeNotAllowed(view);
    }

    // Called by LinkPane.
    public void resetCommand() {
        super.resetCommand();
    }
}
