/*
 * Toolbar button with a fixed clipboard icon and tooltip that opens the clipboard viewer dialog
 * when pressed. The static showClipboardContent is shared with other tools. Each passes itself, so
 * the dialog is anchored to that tool's application host component, and initApp must already have
 * run on it because the method reads getApp. All other application notifications are ignored.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppTool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 *
 * Tool button which displays the content of the clipboard
 * in a {@link ClipboardViewer}.
 *
 */
public final class ClipboardTool extends JButton
    implements AppTool, ActionListener
{
    private String helpId;

    private App app;
    private String id;

    public ClipboardTool()
    {
        // One icon serves as both normal and disabled image, so the button looks the same when
        // disabled.
        IconResource icon = new IconResource(ClipboardTool.class,
            "clipboardTool.png");
        setIcon(icon);
        setDisabledIcon(icon);
        DialogUtil.configureToolBarButton(this);

        setToolTipText(Msg.msg("viewClipboardContent"));

        addActionListener(this);
    }

    public void actionPerformed(ActionEvent ev)
    {
        showClipboardContent(this);
    }

    public static void showClipboardContent(AppTool tool)
    {
        App app = tool.getApp();

        // The wait cursor covers only the viewer's construction and is reset in finally even if
        // construction throws; showContent runs afterwards with the normal cursor.
        app.waitCursor(true);
        ClipboardViewer viewer;
        try
        {
            viewer = new ClipboardViewer(app.getHostComponent());
        }
        finally
        {
            app.waitCursor(false);
        }

        viewer.showContent();
    }

    // ---------------------------------------------------------------------
    // AppTool implementation
    // ---------------------------------------------------------------------

    public void setHelpId(String helpId)
    {
        this.helpId = helpId;
    }

    public String getHelpId()
    {
        return helpId;
    }

    public void initApp(App app, String id)
    {
        this.app = app;
        this.id = id;
    }

    public void destroyApp()
    {    }

    public App getApp()
    {
        return app;
    }

    public String getId()
    {
        return id;
    }

    public void applyPreferences()
    {    }

    public void flushPreferences()
    {    }

    public void namespacePrefixesChanged()
    {    }

    public void saveStateChanged()
    {    }

    public void validityStateChanged()
    {    }

    public void undoStateChanged()
    {    }

    public void editingContextChanged()
    {    }

    public boolean isEditingContextSensitive()
    {
        return false;
    }

    public void activeEditorChanged()
    {    }
}
