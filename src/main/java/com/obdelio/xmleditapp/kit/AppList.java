/*
 * Groups App instances in one LinkedList that every member stores under PROP_NAME in its
 * properties, so any app in the group can reach the others. The first addApp call on a host
 * creates the list with the host at its head; frameless apps are appended once, compared by
 * identity, and pointed at the same list. getFocusedApp chooses among the members using the
 * current permanent focus owner.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.guiutil.DialogUtil;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.util.LinkedList;
import java.util.List;

/***
 * Manages a list of apps shared through an app property.
 */
public final class AppList
{
    public static final String PROP_NAME = "com.obdelio.xmleditapp.kit.AppList.appList";

    private AppList()
    {}

    /**
     * A null frameless app only ensures the host's list exists; an app already in the list is
     * neither added again nor given the property again.
     */
    public static void addApp(App hostApp, App frameless)
    {
        @SuppressWarnings({"unchecked"})
        List<App> list = (List<App>) hostApp.getProperty(PROP_NAME);

        if (list == null) {
            list = new LinkedList<App>();
            list.add(hostApp);
            hostApp.putProperty(PROP_NAME, list);
        }

        if (frameless != null) {
            int i = indexOfApp(list, frameless);
            if (i < 0) {
                list.add(frameless);
                frameless.putProperty(PROP_NAME, list);
            }
        }
    }

    /***
     * Finds an app by identity, not by equals.
     */
    public static int indexOfApp(List<App> list, App app)
    {
        int n = list.size();
        for (int i = 0; i < n; ++i) {
            if (list.get(i) == app) {
                return i;
            }
        }
        
        return -1;
    }

    public static List<App> getAppList(App app)
    {
        @SuppressWarnings({"unchecked"})
        List<App> list = (List<App>) app.getProperty(PROP_NAME);
        return list;
    }

    /**
     * Removes the app from its shared list, but the app's property still refers to that list.
     */
    public static void removeApp(App app)
    {
        @SuppressWarnings({"unchecked"})
        List<App> list = (List<App>) app.getProperty(PROP_NAME);

        if (list != null) {
            int i = indexOfApp(list, app);
            if (i >= 0) {
                list.remove(i);
            }
        }
    }

    /**
     * Returns null for a null or empty list; otherwise the last app whose host component has the
     * same dialog owner window as the permanent focus owner, or the last app when nothing has
     * focus or none matches.
     */
    public static App getFocusedApp(List<App> list)
    {
        if (list == null) {
            return null;
        }

        int n = list.size();
        if (n == 0) {
            return null;
        }

        // Defaults to the last-in-list app.
        App co = list.get(n - 1);

        Component focusOwner = 
            KeyboardFocusManager.getCurrentKeyboardFocusManager().
            getPermanentFocusOwner();

        if (focusOwner != null) {
            Window window = DialogUtil.getDialogOwner(focusOwner);

            if (window != null) {
                // Pick the app whose host component has the same dialog
                // owner as the focus owner, searching from the end.
                for (int i = n - 1; i >= 0; --i) {
                    App co2 = list.get(i);
                    if (DialogUtil.getDialogOwner(co2.getHostComponent()) == window) {
                        co = co2;
                        break;
                    }
                }
            }
        }
        
        return co;
    }
}
