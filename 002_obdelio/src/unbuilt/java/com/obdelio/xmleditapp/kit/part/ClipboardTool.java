package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppTool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * Class ClipboardTool button shows a dialog displaying the current clipboard
 * contents. See class {@link ClipboardContentTool}. The toolbar button
 * offers direct access to this tool.
 *
 */
public class ClipboardTool extends JButton 
    implements AppTool, ActionListener {

    private String helpId;
    private App app;
    private String id;

    /**
     * Sets the icon and tooltip once at construction; a click always opens the clipboard content
     * dialog, with this button as its parent.
     */
    public ClipboardTool() {
	ImageIcon icon = 
	    new ImageIcon(ClipboardTool.class.getResource("clipboardTool.png"));
	setIcon(icon);

	DialogUtil.configureToolBarButton(this);

	setToolTipText(Msg.msg("viewClipboardContent"));

	addActionListener(this);
    }

    // Ignored.
    public void activeEditorChanged() {}

    public void editingContextChanged() {}
    /**
     * Returning false means this tool does not need editingContextChanged calls; its button does
     * not depend on the editing context.
     */
    public boolean isEditingContextSensitive() {
	return false;
    }

    public void undoStateChanged() {}
    public void saveStateChanged() {}
    public void validityStateChanged() {}

    public void actionPerformed(ActionEvent e) {
	ClipboardContentTool.showClipboardContent(this);
    }

    public void namespacePrefixesChanged() {}

    public void setHelpId(String helpId) {
	this.helpId = helpId;
    }

    public String getHelpId() {
	return helpId;
    }

    /**
     * Initializes this <code>AppTool</code> with the specified
     * <code>App</code> and ID.
     */
    public void initApp(App app, String id) {
	// Stores the values only; getApp and getId return null until this has been called.
	this.app = app;
	this.id = id;
    }

    /**
     * Gets the <code>App</code> instance on which
     * <code>initApp(<var>app</var>)</code> was called before or
     * <code>null</code> if <code>initApp(<var>app</var>)</code> has not been
     * called yet.
     */
    public App getApp() {
	return app;
    }

    public String getId() {
	return id;
    }

    // Ignored.
    public void applyPreferences() {}
    public void flushPreferences() {}

    /**
     * Nothing to release: the button keeps no listeners or resources besides its own action
     * listener.
     */
    public void destroyApp() {}
}
