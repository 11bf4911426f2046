package com.obdelio.xmleditapp.kit.part.toolbar;

import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.ToolBarInfo;
import com.obdelio.xmleditapp.kit.App;

import java.awt.event.ActionEvent;

import javax.swing.JButton;

/**
 * TextStyleTool implemented as a button which pops up a menu.
 */
public final class TextStyleMenu extends JButton implements TextStyleTool
{
    /**
     * The popupAtLeft, customizationId and app state lives in impl, and the accessors below read
     * and write it there.
     */
    private TextStyleMenuImpl impl;
    private String helpId;
    private String id;

    /**
     * Create a TextStyleMenu.
     */
    public TextStyleMenu()
    {
        // impl is given this button, so it can refer back to it.
        impl = new TextStyleMenuImpl(this);
    }

    // Implementation-defined methods+++
    // -------------------------------------------------------------------------

    /**
     * Set or reset the popupAtLeft configuration option.
     */
    public void setPopupAtLeft(boolean popupAtLeft)
    {
        impl.popupAtLeft = popupAtLeft;
    }

    /**
     * Get the current value of the popupAtLeft configuration option.
     * @see #setPopupAtLeft
     */
    public boolean getPopupAtLeft()
    {
        return impl.popupAtLeft;
    }

    /**
     * Set or reset the customizationId configuration option.
     */
    public void setCustomizationId(String customizationId)
    {
        impl.customizationId = customizationId;
    }

    /**
     * Get the current value of the customizationId configuration option.
     * @see #setCustomizationId
     */
    public String getCustomizationId()
    {
        return impl.customizationId;
    }

    // Tool-defined methods+++
    // -------------------------------------------------------------------------

    /**
     * Initialize the tool.
     */
    public void initTool(
        ToolBarInfo.ButtonSpec spec, Configuration config, ToolPosition position)
    {
        // initItems may return a spec other than the one passed in. From here on the returned spec
        // is used, and initMenu must run after it.
        spec = impl.initItems(spec, config);
        impl.initMenu(spec, this);

        // The icon and tooltip come from the spec returned by initItems, not from the argument.
        setIcon(spec.icon);
        setToolTipText(spec.toolTip);
    }

    /**
     * Notifies this tool that an attempt to toggle the tool failed because
     * the action associated with this tool returned <tt>false</tt>.
     */
    public void toggleActionFailed(ActionEvent triggerEvent)
    {
        // Meaningless.
    }

    /**
     * Notifies this TextStyleTool that the TextStyles associated with this
     * TextStyleTool must be updated.
     */
    public void menuCustomized()
    {
        // Meaningless.
    }

    // Component methods+++
    // -------------------------------------------------------------------------

    /**
     * Implementation defined.
     */
    public void setHelpId(String id)
    {
        helpId = id;
    }

    /**
     * Implementation defined.
     */
    public String getHelpId()
    {
        return helpId;
    }

    /**
     * Initialize the part.
     */
    public void initApp(App app, String id)
    {
        // The app is stored in impl, and getApp() reads it back from there.
        impl.app = app;
        this.id = id;
    }

    /**
     * Get the "owning" App.
     */
    public App getApp()
    {
        return impl.app;
    }

    /**
     * Get the Id of this part.
     */
    public String getId()
    {
        return id;
    }

    /**
     * Called after the editing context has changed for the current active
     * window.
     */
    public void editingContextChanged()
    {
    }

    /**
     * Called to give the part a chance to react to changes to the application's
     * preferences.
     */
    public void applyPreferences()
    {
    }

    /**
     * Called to give the part a chance to flush its preferences.
     */
    public void flushPreferences()
    {
    }

    /**
     * Application-defined event+++
     * -------------------------------------------------------------------------
     */

    /**
     * Notifies this control that the validity state of the current active
     * document has changed.
     */
    public void validityStateChanged()
    {
    }

    /**
     * Indicates whether this control is sensitive to the editing context.
     */
    public boolean isEditingContextSensitive()
    {
        // The tool never declares itself editing-context sensitive, which matches the empty
        // editingContextChanged().
        return false;
    }

    /**
     * Notifies this control that either the active window or the Editor within
     * the active window changed.
     */
    public void activeEditorChanged()
    {
    }

    /**
     * Notifies this control that the namespace prefixes changed.
     */
    public void namespacePrefixesChanged()
    {
    }

    /**
     * Notifies this control that the save state changed.
     */
    public void saveStateChanged()
    {
    }

    /**
     * Notifies this control that the undo state changed.
     */
    public void undoStateChanged()
    {
    }

    // Extension points+++
    // -------------------------------------------------------------------------

    /**
     * Called when this part is about to be destroyed.
     */
    public void destroyApp()
    {
    }
}
