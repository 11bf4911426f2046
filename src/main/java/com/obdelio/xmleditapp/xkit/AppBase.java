package com.obdelio.xmleditapp.xkit;

import com.obdelio.guiutil.Tab;
import com.obdelio.guiutil.TabbedSplitPane;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPart;
import com.obdelio.xmleditapp.kit.InitErrors;
import com.obdelio.xmleditapp.xkit.gui.GUISpec;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.swing.RootPaneContainer;

/**
 * Base of the applications whose menus, toolbars and side panes are
 * described by a GUI specification (an <tt>.xxe_gui</tt> file).
 * <p>The GUI specification is laid out in the host component around the
 * pane which contains the opened documents. This pane is created by
 * {@link #createOpenedDocumentPane}, which is implemented by derived classes.
 */
public abstract class AppBase extends App {
    /**
     * The component containing the editors of the opened documents.
     * Created by {@link #initGUI}.
     */
    protected Container openedDocumentPane;

    /**
     * Describes the laid out GUI (title, icon, default size, side panes).
     * Created by {@link #realizeGUISpec}.
     */
    protected GUISpec.LayoutInfo guiLayoutInfo;

    protected AppBase(Map<String, Object> appSpecs) {
        super(appSpecs);
    }

    // -----------------------------------------------------------------------
    // initGUI
    // -----------------------------------------------------------------------

    /**
     * Returns the location of the GUI specification used when the app specs
     * do not specify one (key <tt>guiSpecLocation</tt>). Such location 
     * typically starts with <tt>xxe-gui:</tt>.
     */
    protected abstract String getDefaultGUISpecLocation();

    /**
     * Creates the component which will contain the editors of the opened
     * documents.
     */
    protected abstract Container createOpenedDocumentPane();

    protected void initGUI(InitErrors errors) {
        openedDocumentPane = createOpenedDocumentPane();

        realizeGUISpec(errors);
    }

    /**
     * Loads the GUI specification, merges the GUI customizations into it and
     * lays out the result in the host component.
     * <p>A specification which cannot be loaded is reported in 
     * <code>errors</code> and replaced by an empty one, so that the opened
     * document pane is always laid out.
     */
    protected void realizeGUISpec(InitErrors errors) {
        GUISpec spec = loadGUISpec(errors);

        guiLayoutInfo = new GUISpec.LayoutInfo();
        addErrors(spec.layout(hostComponent, openedDocumentPane, this,
                              guiLayoutInfo), errors);

        if (guiLayoutInfo.label != null) {
            setTitle(guiLayoutInfo.label);
        }
        if (guiLayoutInfo.icon != null) {
            setIcon(guiLayoutInfo.icon);
        }

        guiLayoutInfo.applyLayoutPreferences(preferences);
    }

    protected GUISpec loadGUISpec(InitErrors errors) {
        GUISpec spec = new GUISpec();

        String location = (String) appSpecs.get(guiSpecLocationKey);
        if (location == null) {
            location = getDefaultGUISpecLocation();
        }

        URL url = resolveGUISpecLocation(location);
        if (url == null) {
            errors.add(location, Msg.msg("cannotFindGUISpec", location));
            return spec;
        }

        GUISpec.Error[] loadErrors = spec.load(url);
        if (loadErrors.length == 0) {
            URL[] customizations = 
                (URL[]) appSpecs.get(guiCustomizationURLsKey);
            if (customizations != null) {
                for (URL customization : customizations) {
                    loadErrors = spec.merge(customization);
                    if (loadErrors.length > 0) {
                        break;
                    }
                }
            }
        }

        if (loadErrors.length > 0) {
            addErrors(loadErrors, errors);
            // Fall back to an empty GUI specification.
            spec = new GUISpec();
        }

        return spec;
    }

    /**
     * Resolves specified location using the XML catalogs. A location
     * starting with <tt>xxe-gui:</tt> which is not found in the XML catalogs
     * is looked up in the <tt>gui/</tt> directory of the class path; 
     * <tt>xxe-gui:</tt> is then rewritten to this directory in the XML
     * catalogs, so that the <tt>xxe-gui:</tt> locations found in the
     * specification (e.g. included files) are resolved too.
     *
     * @return the URL of the GUI specification or null if it cannot be found
     */
    protected URL resolveGUISpecLocation(String location) {
        final String scheme = "xxe-gui:";

        String resolved = XMLCatalogs.resolveURI(location);
        if (resolved == null && location.startsWith(scheme)) {
            String path = location.substring(scheme.length());
            URL bundled = AppBase.class.getResource("/gui/" + path);
            if (bundled != null) {
                String s = bundled.toExternalForm();
                XMLCatalogs.addRewriteURIEntry(
                    scheme, s.substring(0, s.length() - path.length()));
            }
            return bundled;
        }

        try {
            return XMLCatalogs.resolveURI(location, getDocumentBaseURL());
        } catch (MalformedURLException ignored) {
            return null;
        }
    }

    protected static final void addErrors(GUISpec.Error[] specErrors,
                                          InitErrors errors) {
        for (GUISpec.Error error : specErrors) {
            Object location = (error.systemId != null) ?
                error.systemId : InitErrors.UNKNOWN_ERROR_LOCATION;
            errors.add(location, error.getMessageWithLocation());
        }
    }

    // -----------------------------------------------------------------------
    // Side panes
    // -----------------------------------------------------------------------

    private int addedTabCount;

    /**
     * Adds a tab to a side pane. A tab showing a part (navigation, browse
     * files, compare pane, ...) makes this part one of the parts of this
     * application until the tab is removed.
     *
     * @see GUISpec.LayoutInfo#addTab
     */
    public boolean addTab(Tab tab, Tab tabsPane, boolean consider_tabsPane) {
        if (tab.getComponent() instanceof AppPart) {
            putPart((AppPart) tab.getComponent(), "tab" + (++addedTabCount));
        }
        return guiLayoutInfo.addTab(tab, tabsPane, consider_tabsPane);
    }

    /**
     * Removes a tab from the side pane containing it, if any.
     */
    public boolean removeTab(Tab tab) {
        boolean removed = guiLayoutInfo.removeTab(tab);
        if (tab.getComponent() instanceof AppPart) {
            String id = ((AppPart) tab.getComponent()).getId();
            if (id != null) {
                removePart(id);
            }
        }
        return removed;
    }

    /**
     * If specified part is contained in a tab of a side pane, selects this
     * tab.
     */
    public void ensurePartIsVisible(AppPart part) {
        if (guiLayoutInfo == null) {
            return;
        }

        Component[] panes = { 
            guiLayoutInfo.leftPanes, guiLayoutInfo.rightPanes 
        };
        for (Component pane : panes) {
            if (pane instanceof TabbedSplitPane) {
                TabbedSplitPane tabs = (TabbedSplitPane) pane;

                for (Tab tab : tabs.getAllTabs()) {
                    if (tab.getComponent() == part) {
                        if (!tab.isSelected()) {
                            tabs.selectTab(tab);
                        }
                        return;
                    }
                }
            }
        }
    }

    // -----------------------------------------------------------------------
    // StatusWindow, wait cursor
    // -----------------------------------------------------------------------

    /**
     * The status component of the status window part, if any;
     * null otherwise.
     */
    public Component getStatusComponent() {
        return (statusWindow != null) ? statusWindow.getStatusComponent() : null;
    }

    public void waitCursor(boolean on) {
        if (!(hostComponent instanceof RootPaneContainer)) {
            return;
        }

        Component glassPane = ((RootPaneContainer) hostComponent).getGlassPane();
        if (on) {
            glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            glassPane.setVisible(true);
        } else {
            glassPane.setVisible(false);
            glassPane.setCursor(null);
        }
    }

    // -----------------------------------------------------------------------
    // Preferences
    // -----------------------------------------------------------------------

    public void flushPreferences() {
        if (guiLayoutInfo != null) {
            guiLayoutInfo.saveLayoutPreferences(preferences);
        }

        super.flushPreferences();
    }
}
