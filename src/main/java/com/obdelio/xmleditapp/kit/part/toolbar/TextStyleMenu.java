/*
 * A toolbar button that shows a text style menu. It exposes the tool and application callbacks
 * that the toolbar calls. The menu's state (popup side, customization id, application) lives in a
 * TextStyleMenuImpl created for this button; initTool has that object build the items from the
 * spec and configuration, then takes the icon and tooltip from the resulting spec. Most
 * application notifications are deliberately empty.
 */
package com.obdelio.xmleditapp.kit.part.toolbar;

import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.ToolBarInfo;
import com.obdelio.xmleditapp.kit.App;

import java.awt.event.ActionEvent;

import javax.swing.JButton;

public final class TextStyleMenu extends JButton
    implements TextStyleTool {
    
    /**
     * Holds the popup side, customization id and application that the menu code reads.
     */
    private TextStyleMenuImpl impl;
    private String helpId;
    private String id;

    public TextStyleMenu() {
        super();
        impl = new TextStyleMenuImpl(this);
    }
    
    //////////////////////////////////////////////////////////////////////
    // TextStyleTool
    //////////////////////////////////////////////////////////////////////
    
    @Override
    public TextStyleMenu copyTool() {
        // The copy gets only the popup side and customization id. It has no help id, id,
        // application or items until setHelpId, initApp and initTool are called on it.
        TextStyleMenu copy = new TextStyleMenu();
        copy.setPopupAtLeft(getPopupAtLeft());
        copy.setCustomizationId(getCustomizationId());
        return copy;
    }

    public void setPopupAtLeft(boolean value) {
        impl.popupAtLeft = value;
    }

    public boolean getPopupAtLeft() {
        return impl.popupAtLeft;
    }

    public void setCustomizationId(String id) {
        impl.customizationId = id;
    }

    public String getCustomizationId() {
        return impl.customizationId;
    }    

    @Override
    public void initTool(ToolBarInfo.ButtonSpec spec,
                         Configuration cfg,
                         ToolPosition position) {
        // initItems may return a different spec, and that spec also supplies the icon and tooltip.
        // It must run before initMenu, which uses it.
        spec = impl.initItems(spec, cfg);

        impl.initMenu(spec, this);

        setIcon(spec.icon);
        setToolTipText(spec.toolTip);
    }

    @Override
    public void toggleActionFailed(ActionEvent e) {
        // Ignored.
    }

    @Override
    public void menuCustomized() {
        // Ignored.
    }

    @Override
    public void setHelpId(String value) {
        helpId = value;
    }

    @Override
    public String getHelpId() {
        return helpId;
    }

    //////////////////////////////////////////////////////////////////////
    // App
    //////////////////////////////////////////////////////////////////////

    @Override
    public void initApp(App app, String id) {
        // The application goes into impl, where the menu code can reach it; the id stays in this
        // button.
        impl.app = app;
        this.id = id;
    }

    @Override
    public void destroyApp() {
        // Empty.
    }

    @Override
    public App getApp() {
        return impl.app;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void editingContextChanged() {
        // Empty.
    }

    @Override
    public boolean isEditingContextSensitive() {
        // The button ignores editing context changes, matching the empty editingContextChanged.
        return false;
    }

    @Override
    public void applyPreferences() {
        // Empty.
    }

    @Override
    public void flushPreferences() {
        // Empty.
    }

    @Override
    public void validityStateChanged() {
        // Empty.
    }

    @Override
    public void activeEditorChanged() {
        // Empty.
    }

    @Override
    public void namespacePrefixesChanged() {
        // Empty.
    }

    @Override
    public void saveStateChanged() {
        // Empty.
    }

    @Override
    public void undoStateChanged() {
        // Empty.
    }
}
