/*
 * Abstract base for a group of menu items plugged into the app. It keeps the app, the part id and
 * a menu that can be set only once. Every AppPart notification hook is a no-op, so subclasses
 * override only the ones they need. It also provides a placeholder icon that keeps text-only items
 * aligned with items that have icons.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.guiutil.PlaceholderIcon;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JMenu;

public abstract class AppMenuItems implements AppPart {
    protected AppMenuItems() {
    }

    // Menu <=> this

    protected JMenu menu;

    /**
     * Fails on a second call, even with the same menu, because the first menu must stay the owner.
     */
    public void initMenu(JMenu menu) {
        if (this.menu != null) {
            throw new IllegalStateException("menu already set to " + this.menu);
        }

        this.menu = menu;
    }

    public JMenu getMenu() {
        return menu;
    }

    // App <=> this

    protected App app;
    protected String id;
    
    /**
     * Unlike initMenu, this can be called again and overwrites the earlier values.
     */
    @Override
    public void initApp(App app, String id) {
        this.app = app;
        this.id = id;
    }
    
    @Override
    public App getApp() {
        return app;
    }

    @Override
    public String getId() {
        return id;
    }

    // preferences <=> this

    @Override
    public void applyPreferences() {
    }

    @Override
    public void flushPreferences() {
    }

    // misc <=> app

    @Override
    public void namespacePrefixesChanged() {
    }

    @Override
    public void saveStateChanged() {
    }

    @Override
    public void validityStateChanged() {
    }

    @Override
    public void undoStateChanged() {
    }

    @Override
    public void editingContextChanged() {
    }

    /**
     * False by default, so editingContextChanged has nothing to react to unless a subclass opts
     * in.
     */
    @Override
    public boolean isEditingContextSensitive() {
        return false;
    }

    @Override
    public void activeEditorChanged() {
    }

    @Override
    public void destroyApp() {
    }

    // icons <=> non-iconic menu items

    public static final int PLACEHOLDER_ICON_WIDTH = 16;

    /**
     * One shared 16 by 16 instance is given to every non-iconic button and action.
     */
    public static final PlaceholderIcon PLACEHOLDER_ICON =
        new PlaceholderIcon(PLACEHOLDER_ICON_WIDTH,
                            PLACEHOLDER_ICON_WIDTH);

    public static final void setNonIconic(AbstractButton b) {
        b.setIcon(PLACEHOLDER_ICON);
    }

    public static final void setNonIconic(Action a) {
        a.putValue(Action.SMALL_ICON, PLACEHOLDER_ICON);
    }
}
