/*
 * Shows, hides or queries the XML tags of a tag view by changing the show-tags level on its
 * TagViewFactory. prepare parses the option string into an operation and an optional "[all]" flag.
 * It rejects views whose factory is not a TagViewFactory with a style sheet. doExecute must follow
 * a successful prepare: it computes the new level, reapplies style defaults and then scrolls the
 * selection back into view. It returns whether tags end up shown.
 */
package com.obdelio.xmleditapp.cmd.select;

import com.obdelio.util.Preferences;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.tagview.TagViewFactory;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ViewFactory;

import javax.swing.SwingUtilities;

/**
 * Show/hide XML tags in {@link com.obdelio.xmledit.tagview.TagView TagView}.
 */
public final class ShowTags extends RecordableCommand {
    /** Supported operations. */
    private enum Op { TOGGLE, ON, OFF, IS_ON };

    /**
     * Set by prepare and read by doExecute; it stays null whenever prepare returns false.
     */
    private Op op;
    /**
     * TRUE only when the options start with "[all]"; null otherwise, so doExecute falls back to
     * the "showTableTags" preference.
     */
    private Boolean allTags;

    public ShowTags() {
    }

    public boolean prepare(DocumentView view,
                           String options,
                           int x, int y) {
        // Reset first so that a rejected prepare leaves no state from an earlier call.
        allTags = null;
        op = null;

        ViewFactory factory = view.getViewFactory();
        if (factory instanceof TagViewFactory == false) {
            return false;
        }

        TagViewFactory tagFactory = (TagViewFactory) factory;

        if (tagFactory.getStyleSheet() == null) {
            return false;
        }

        if (options == null) {
            return false;
        }

        int i = 0;

        // "[all]" is 5 characters long, so the keyword search starts just after it.
        if (options.startsWith("[all]")) {
            allTags = Boolean.TRUE;
            i = 5;
        }

        // Keywords are found by substring search and the first hit in this order wins; e.g.
        // "[all]on" gives allTags TRUE and op ON.
        if (options.indexOf("toggle", i) >= 0) {
            op = Op.TOGGLE;
        } else if (options.indexOf("on", i) >= 0) {
            op = Op.ON;
        } else if (options.indexOf("off", i) >= 0) {
            op = Op.OFF;
        } else if (options.indexOf("isOn", i) >= 0) {
            op = Op.IS_ON;
        } else {
            return false;
        }

        return true;
    }

    protected Object doExecute(final DocumentView docView,
                               String params,
                               int x, int y) {
        TagViewFactory factory = (TagViewFactory) docView.getViewFactory();

        int showTags = factory.getShowTags();
        if (allTags == null) {
            // Resolved on every execution without a prefix, so a changed preference takes effect
            // the next time the command runs.
            allTags = Preferences.getPreferences().
                getBoolean("showTableTags", false) ? Boolean.TRUE : Boolean.FALSE;
        }

        int newShowTags = showTags;

        switch (op) {
        case TOGGLE:
            // Toggling from 0 yields 99, or 99 | 0x1c = 127 when allTags is true; any nonzero
            // level toggles to 0.
            if (showTags == 0) {
                newShowTags = 99;
                if (allTags.booleanValue()) {
                    newShowTags |= 0x1c;
                }
            } else {
                newShowTags = 0;
            }
            break;

        case ON:
            newShowTags = 99;
            if (allTags.booleanValue()) {
                newShowTags |= 0x1c;
            }
            break;

        case OFF:
            newShowTags = 0;
            break;

        case IS_ON:
            break;
        }

        // IS_ON never changes the level, so only ON, OFF and TOGGLE can trigger the restyle and
        // the selection scroll.
        if (newShowTags != showTags) {
            factory.setShowTags(newShowTags);
            factory.applyStyleDefaults();

            // Deferred until the pending GUI events have been processed.
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        docView.makeSelectionVisible();
                    }
                });
        }

        return (newShowTags != 0) ? Boolean.TRUE : Boolean.FALSE;
    }
}
