/*
 * Saves the arrangement of the active document's editors as that document's window layout, after
 * the user confirms. exec turns each editor's split-pane constraints into a WindowLayoutInfo pane
 * and stores the layout in the document's configuration. saveWindowLayout then compares the layout
 * with the original configuration's one and writes the custom configuration. samePanes, samePane
 * and sameSize decide when two layouts count as equal, so that a layout matching the default is
 * removed rather than stored.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.MultiSplitPane;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.WindowLayoutInfo;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.part.CustomizeConfigAction;

import java.io.IOException;

public class SaveWindowLayoutAction extends CustomizeConfigAction {
    public SaveWindowLayoutAction() {
    }

    protected boolean init() {
        return Alert.confirm(app.getDialogParent(),
                             Msg.msg("SWLA.confirmSaveWindowLayout"));
    }

    protected void exec() {
        Editor activeEditor = app.getActiveEditor();
        if (activeEditor == null) {
            return;
        }

        // Fixed room for five panes, trimmed to the real count at 451.
        WindowLayoutInfo.Pane[] panes = new WindowLayoutInfo.Pane[5];
        int npanes = 0;
        boolean hasCenterPane = false;

        OpenedDocument ovd = activeEditor.getOpenedDocument();

        Editor[] editors = app.getEditors(ovd);
        // Every editor of the document is assumed to share the active editor's MultiSplitPane
        // parent.
        MultiSplitPane parent = (MultiSplitPane) activeEditor.getParent();
        
        for (Editor editor : editors) {
            MultiSplitPane.Constraints c = parent.getConstraints(editor);
            
            WindowLayoutInfo.Position position;

            switch (c.position) {
            case TOP:
                position = WindowLayoutInfo.Position.TOP;
                break;
            case BOTTOM:
                position = WindowLayoutInfo.Position.BOTTOM;
                break;
            case LEFT:
                position = WindowLayoutInfo.Position.LEFT;
                break;
            case RIGHT:
                position = WindowLayoutInfo.Position.RIGHT;
                break;
            // Any position other than the four sides counts as the center.
            default:
                position = WindowLayoutInfo.Position.CENTER;

                hasCenterPane = true;
                break;
            }

            StyleSheetInfo ssi = editor.getStyleSheetInfo();
            String cssName = (ssi == null) ? null : ssi.getLabel();

            WindowLayoutInfo.Pane pane =
                new WindowLayoutInfo.Pane(position, cssName, c.size);
            pane.setStyleSheetInfo(ssi);

            panes[npanes++] = pane;
        }

        // A layout without a center pane is not saved at all.
        if (!hasCenterPane) {
            return;
        }

        panes = ArrayUtil.trimToSize(panes, npanes);
        WindowLayoutInfo windowLayout = new WindowLayoutInfo(panes);

        StyleSheetInfo[] stylesheets = ovd.getStyleSheetInfo();

        boolean removeWindowLayout = false;

        // A single pane showing the document's first style sheet (or no style sheet when the
        // document has none) is the default layout, so the entry is removed instead of stored. The
        // check compares StyleSheetInfo references with ==.
        if (panes.length == 1) {
            StyleSheetInfo ssi = panes[0].getStyleSheetInfo();

            removeWindowLayout =
                (stylesheets == null && ssi == null) ||
                (stylesheets != null && ssi == stylesheets[0]);
        }

        Configuration configuration = ovd.getConfiguration();
        if (configuration == null) {
            // Cannot do anything else.
            return;
        }

        if (removeWindowLayout) {
            configuration.remove("windowLayout");
        } else {
            configuration.replace(windowLayout);
        }
        // Cleared so that the saved layout is the one shown, not both views.
        app.getPreferences().putBoolean("showBothViews", false);

        try {
            saveWindowLayout(windowLayout, stylesheets);
        } catch (IOException x) {
            // Ensure status text is not stuck
            app.showStatus("");

            Alert.showError(app.getDialogParent(),
                            Msg.msg("SWLA.cannotSaveWindowLayout",
                                    ThrowableUtil.reason(x)));
        }
    }

    // Without an original window layout, a single center pane using the
    // first style sheet is assumed.
    private void saveWindowLayout(WindowLayoutInfo windowLayout,
                                  StyleSheetInfo[] stylesheets)
        throws IOException
    {
        // The original configuration is the reference; if its layout equals the new one, the
        // custom entry is removed so the custom file does not repeat the default.
        WindowLayoutInfo info = (WindowLayoutInfo)
            loadOriginalConfiguration().get("windowLayout");

        WindowLayoutInfo.Pane[] panes;

        if (info == null) {
            panes = new WindowLayoutInfo.Pane[1];

            if (stylesheets == null) {
                panes[0] = new WindowLayoutInfo.Pane(
                    WindowLayoutInfo.Position.CENTER, null, 1.0d);
            } else {
                panes[0] = new WindowLayoutInfo.Pane(
                    WindowLayoutInfo.Position.CENTER,
                    stylesheets[0].getLabel(), 1.0d);
                panes[0].setStyleSheetInfo(stylesheets[0]);
            }
        } else {
            panes = info.getPanes();
        }

        boolean sameWindowLayout = samePanes(windowLayout.getPanes(), panes);

        // --------------------

        Configuration configuration = loadCustomConfiguration();

        if (sameWindowLayout) {
            configuration.remove("windowLayout");
        } else {
            configuration.replace(windowLayout);
        }

        app.showStatus(Msg.msg("SWLA.savingWindowLayout"));
        storeCustomConfiguration(configuration);
        app.showStatus(Msg.msg("SWLA.windowLayoutSaved"));
    }

    /**
     * Order-insensitive comparison: the arrays must have the same length and every pane of x must
     * match some pane of y. For example, [TOP 0.30, CENTER] equals [CENTER, TOP 0.305].
     */
    private static final boolean samePanes(WindowLayoutInfo.Pane[] x,
                                           WindowLayoutInfo.Pane[] y) {
        final int npanes = x.length;

        if (npanes != y.length) {
            return false;
        }

        for (int i = 0; i < npanes; i++) {
            boolean found = false;

             for (int j = 0; j < npanes; j++) {
                 if (samePane(x[i], y[j])) {
                     found = true;
                     break;
                 }
             }

             if (!found) {
                 return false;
             }
        }

        return true;
    }

    private static final boolean samePane(WindowLayoutInfo.Pane x,
                                          WindowLayoutInfo.Pane y) {
        WindowLayoutInfo.Position position = x.position;

        // Center sizes are ignored because the center takes whatever space the sides leave.
        return (position == y.position &&
                (position == WindowLayoutInfo.Position.CENTER ||
                 sameSize(x.size, y.size)) &&
                ObjectUtil.equals(x.cssName, y.cssName));
    }

    private static final boolean sameSize(double x, double y) {
        // Sizes within 0.01 are equal: 0.30 and 0.305 match, 0.30 and 0.32 do not.
        return Math.abs(x - y) <= .01d;
    }
}
