/*
 * A toolbar button that opens a dialog showing the clipboard content. The static
 * showClipboardContent holds the opening logic; it takes any AppTool, so other tools can open the
 * same dialog through their own App. Apart from storing app, id and the help id, the AppTool
 * callbacks do nothing here.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppTool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public final class ClipboardTool extends JButton
    implements AppTool, ActionListener
{
    /**
     * <init>
     */
    public ClipboardTool() 
    {
        // The icon is loaded as a resource next to this class.
        setIcon(new ImageIcon(
                    ClipboardTool.class.getResource("clipboardTool.png")));

        DialogUtil.configureToolBarButton(this);
        setToolTipText(Msg.msg("viewClipboardContent"));
        
        // The button listens to its own clicks; no App is needed until showClipboardContent runs.
        addActionListener(this);
    }

    // From ActionListener

    public void actionPerformed(ActionEvent event) {
        showClipboardContent(this);
    }

    /**
     * tool must already have had initApp called, since getApp supplies both the dialog parent and
     * the wait cursor.
     */
    public static void showClipboardContent(AppTool tool) 
    {
        App app = tool.getApp();
        app.waitCursor(true);
        
        ClipboardViewer clv;
        
        // The wait cursor covers only the construction of the dialog, which reads the clipboard;
        // finally restores the cursor even if construction throws, and in that case the exception
        // propagates and no dialog is shown.
        try {
            clv = new ClipboardViewer(app.getDialogParent());
        } finally {
            app.waitCursor(false);
        }
        
        // The dialog is shown only after the normal cursor is back.
        clv.showContent();
    }    

    /**
     * setHelpId
     */
    private String helpId;
    
    public void setHelpId(String helpId) {
	this.helpId = helpId;
    }
    
    public String getHelpId() {
	return helpId;
    }

    /**
     * initApp
     */
    private App app;
    private String id;

    public void initApp(App app, String id) {
	this.app = app;
        this.id = id;
    }

    /**
     * getApp
     */
    public App getApp() {
        return app;
    }

    /**
     * getId
     */
    public String getId() {
        return id;
    }

    /**
     * applyPreferences
     */
    public void applyPreferences() {
    }

    public void flushPreferences() {
    }

    /**
     * saveStateChanged
     */
    public void saveStateChanged() {
    }

    /**
     * validityStateChanged
     */
    public void validityStateChanged() {
    }

    /**
     * activeEditorChanged
     */
    public void activeEditorChanged() {
    }

    /**
     * namespacePrefixesChanged
     */
    public void namespacePrefixesChanged() {
    }

    /**
     * undoStateChanged
     */
    public void undoStateChanged() {
    }

    /**
     * editingContextChanged
     */
    public void editingContextChanged() {
    }

    /**
     * isEditingContextSensitive
     */
    public boolean isEditingContextSensitive() {
        return false;
    }

    /**
     * destroyApp
     */
    public void destroyApp() {
    }
}
