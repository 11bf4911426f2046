/*
 * Adds tool bar buttons that depend on the configuration of the active document, on top of the
 * fixed buttons laid down by the superclass. activeEditorChanged compares the active document's
 * configuration with installedConfig. On a change it strips the old buttons, reads the new ones
 * from the configuration's "toolBar" entry for specName, and builds them through createAction. The
 * first config-specific index and configSpecificActions tie install, uninstall and enable-state
 * refresh together. When the bar starts empty, a Placeholder keeps space at index 0 whenever no
 * config-specific buttons are shown.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.ToolBarInfo;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.AppToolBarItems;
import com.obdelio.xmleditapp.kit.EditAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

public class ConfigSpecificToolBarItems extends AppToolBarItems {
    /**
     * Index of the first config specific tool bar button.
     * (Default: the number of components present in the tool bar).
     */
    protected int firstConfigSpecificButton;

    protected Configuration installedConfig;
    protected AppAction[] configSpecificActions;

    protected String specName;

    public ConfigSpecificToolBarItems()
    {
    }

    public void initToolBar(JToolBar toolBar)
    {
        super.initToolBar(toolBar);

        // Everything from this index to the end of the bar belongs to the current configuration;
        // when the superclass added nothing it is 0 and the Placeholder below occupies that slot.
        firstConfigSpecificButton = toolBar.getComponentCount();

        if (firstConfigSpecificButton == 0) {
            // Reserve some space to display placeholder toolBar buttons.

            Component c = new Placeholder(toolBar.getOrientation() == 
                                          SwingConstants.VERTICAL);
            toolBar.add(c);
        }
    }

    public void setSpecificationName(String specName)
    {
        this.specName = specName;
    }

    public String getSpecificationName()
    {
        return specName;
    }

    //
    // active document/editor change handling
    //

    public void activeEditorChanged()
    {
        OpenedDocument openedDocument = app.getActiveOpenedDocument();

        if (openedDocument == null) {
            if (installedConfig != null) {
                if (configSpecificActions != null) {
                    uninstallConfigSpecificButtons();
                }
                installedConfig = null;
            }
        } else {
            Configuration config = openedDocument.getConfiguration();

            // Configurations are compared by reference, so only a different Configuration object
            // triggers a rebuild.
            if (config != installedConfig) {
                if (installedConfig != null) {
                    if (configSpecificActions != null) {
                        uninstallConfigSpecificButtons();
                    }
                    installedConfig = null;
                }

                if (config != null) {
                    installConfigSpecificButtons(config);
                    installedConfig = config;
                }
            }
        }

        // Run even when nothing was reinstalled, so the enabled state of the remaining buttons
        // follows the new editor.
        editingContextChanged();

        // Components may have been added or removed above, so the bar must lay itself out and
        // paint again.
        toolBar.revalidate();
        toolBar.repaint();
    }

    protected void uninstallConfigSpecificButtons()
    {
        // Removes from the last index down to firstConfigSpecificButton, so the indices still to
        // be removed do not shift; the separator added before the buttons is removed too.
        for (int i = toolBar.getComponentCount() - 1;
             i >= firstConfigSpecificButton; --i) {
            toolBar.remove(i);
        }

        configSpecificActions = null;

        // Restores the placeholder that installConfigSpecificButtons took out of an otherwise
        // empty bar.
        if (firstConfigSpecificButton == 0) {
            Component c = new Placeholder(toolBar.getOrientation() == 
                                          SwingConstants.VERTICAL);
            toolBar.add(c);
        }
    }

    protected void installConfigSpecificButtons(Configuration config)
    {
        ToolBarInfo tbarInfo = (ToolBarInfo) config.get("toolBar");
        if (tbarInfo == null) {
            return;
        }

        ToolBarInfo.ButtonSpec[] buttons = tbarInfo.getButtonSpecs(specName);
        if (buttons == null) {
            return;
        }

        String configId = ConfigSpecificMenuItems.configId(config);
        installConfigSpecificButtons(buttons, configId);
    }

    protected void installConfigSpecificButtons(ToolBarInfo.ButtonSpec[] buttons,
                                                String configId)
    {
        // An empty list leaves the bar and configSpecificActions untouched, so the placeholder
        // stays and no uninstall will run later.
        if (buttons.length == 0) {
            return;
        }

        // On an empty bar the placeholder at index 0 is replaced by the buttons; otherwise a
        // separator divides them from the superclass buttons.
        if (firstConfigSpecificButton == 0) {
            toolBar.remove(0);
        } else {
            toolBar.addSeparator();
        }

        ArrayList<AppAction> tmpActions = new ArrayList<AppAction>();
        // A one-element array serves as a counter that actionId can advance, so every action built
        // in this call gets a distinct suffix 0, 1, 2, and so on, across both buttons and menu
        // items.
        int[] count = new int[1];

        for (int i = 0; i < buttons.length; ++i) {
            ToolBarInfo.ButtonSpec button = buttons[i];

            // A spec with a command becomes an action button, a spec with a menu becomes a
            // drop-down button, and a spec with neither becomes a separator.
            if (button.commandName != null) {
                AppAction a = createAction(button, configId, count);
                tmpActions.add(a);

                AbstractButton b = toolBar.add(a);
                DialogUtil.configureToolBarButton(b);
            } else if (button.menu != null) {
                final JButton b = new JButton(button.icon);

                if (button.toolTip != null) {
                    b.setToolTipText(button.toolTip);
                }

                DialogUtil.configureToolBarButton(b);
                toolBar.add(b);

                // --

                ToolBarInfo.MenuItemSpec[] menu = button.menu;

                final AppAction[] menuActions = new AppAction[menu.length];
                final JPopupMenu publicMenu   /* must be 'final' */ 
                                              = new JPopupMenu();

                for (int j = 0; j < menuActions.length; ++j) {
                    ToolBarInfo.MenuItemSpec mi = menu[j];

                    // A menu item without a command becomes a separator; its slot stays null and
                    // the mouse listener skips it.
                    if (mi.commandName == null) {
                        menuActions[j] = null;
                        publicMenu.addSeparator();
                    } else {
                        AppAction a = createAction(mi, configId, count);

                        menuActions[j] = a;
                        publicMenu.add(a);
                    }
                }

                // --

                b.addMouseListener(new MouseAdapter() {
                    // Menu actions are not in configSpecificActions, so their enabled state is
                    // refreshed only here, just before the popup opens below the button.
                    public void mousePressed(MouseEvent e)
                    {
                        for (int i = 0; i < menuActions.length; ++i) {
                            if (menuActions[i] != null) {
                                menuActions[i].updateEnabled();
                            }
                        }
                        publicMenu.show(b, 0, b.getHeight());
                    }
                });
            } else {
                toolBar.addSeparator();
            }
        }

        // Holds only the direct button actions; the array can be empty but non-null when every
        // spec was a menu or a separator, which still lets uninstall run.
        configSpecificActions = new AppAction[tmpActions.size()];
        tmpActions.toArray(configSpecificActions);
    }

    protected AppAction createAction(ToolBarInfo.ButtonSpec buttonSpec,
                                     String configId, int[] count)
    {
        // The EditAction wraps the named command; if that command is itself an AppAction, it
        // replaces the wrapper, and its own icon takes priority over the spec's icon.
        AppAction action = new EditAction(buttonSpec.commandName,
                                          buttonSpec.commandParameter,
                                          true);

        Icon icon;
        Command command = ((EditAction) action).getCommand();
 
        if (command instanceof AppAction) {
            // Enhanced and very convenient AppAction.

            action = (AppAction) command;

            // A command already tied to an app keeps its existing id and does not consume a
            // counter value.
            if (action.getApp() == null) {
                action.initApp(app, actionId(configId, count));
            }

            icon = action.getIcon();

            if (icon == null) {
                icon = buttonSpec.icon;
            }
        } else {
            // Plain old Command. 

            action.initApp(app, actionId(configId, count));
            icon = buttonSpec.icon;
        }

        // Stored even when null; unlike the menu-item variant, no NAME is set, and the tool tip
        // becomes the short description.
        action.putValue(AppAction.SMALL_ICON, icon);
        
        if (buttonSpec.toolTip != null) {
            action.putValue(AppAction.SHORT_DESCRIPTION, buttonSpec.toolTip);
        }

        return action;
    }

    protected String actionId(String configId, int[] count)
    {
        // Builds id, a dot, configId, a dot and the counter; with count[0] at 2 the suffix is "2"
        // and the counter moves to 3.
        StringBuilder buf = new StringBuilder(id);
        buf.append('.');
        buf.append(configId);
        buf.append('.');
        buf.append(Integer.toString(count[0]++));

        return buf.toString();
    }

    protected AppAction createAction(ToolBarInfo.MenuItemSpec menuItemSpec,
                                     String configId, int[] count)
    {
        AppAction action = new EditAction(menuItemSpec.commandName,
                                          menuItemSpec.commandParameter,
                                          true);

        Icon icon;
        Command command = ((EditAction) action).getCommand();

        if (command instanceof AppAction) {
            // Enhanced and very convenient AppAction.

            action = (AppAction) command;

            if (action.getApp() == null) {
                action.initApp(app, actionId(configId, count));
            }

            icon = action.getIcon();

            if (icon == null) {
                icon = menuItemSpec.icon;
            }
        } else {
            // Plain old Command.

            action.initApp(app, actionId(configId, count));
            icon = menuItemSpec.icon;
        }

        // Menu items show their label; the icon is set only when one was found.
        action.putValue(AppAction.NAME, menuItemSpec.label);
        if (icon != null) {
            action.putValue(AppAction.SMALL_ICON, icon);
        }

        return action;
    }

    //
    // editing context change handling
    //

    public void editingContextChanged()
    {
        // Only the top-level button actions are refreshed here; drop-down menu actions wait until
        // their popup opens.
        if (configSpecificActions != null) {
            for (int i = 0; i < configSpecificActions.length; ++i) {
                configSpecificActions[i].updateEnabled();
            }
        }
    }

    public boolean isEditingContextSensitive()
    {
        return true;
    }

    //
    // 
    //

    /**
     * Draws three small raised bars in an otherwise empty tool bar.
     */
    protected static final class Placeholder extends Component
    {
        private boolean vertical;

        private static final int MARGIN = 1;
        private static final int GAP = 1;
        private static final int MAJOR_SIZE = 5;
        private static final int MINOR_SIZE = 3;

        public Placeholder(boolean vertical)
        {
            this.vertical = vertical;
        }

        /**
         * Not focusable, so keyboard traversal skips it.
         */
        public boolean isFocusable()
        {
            return false;
        }

        public Dimension getMinimumSize()
        {
            return getPreferredSize();
        }

        /**
         * The bar's thickness is 19 pixels and its length along the bar is 13 pixels, oriented to
         * match the tool bar.
         */
        public Dimension getPreferredSize()
        {
            if (vertical) {
                int width = 19;
                int height = 13;
                return new Dimension(width, height);
            } else {
                int width = 13;
                int height = 19;
                return new Dimension(width, height);
            }
        }

        public void paint(Graphics g)
        {
            int width = getWidth();
            int height = getHeight();

            g.setColor(getBackground());

            if (vertical) {
                // Vertical case: with width 19, x = (19-5)/2 = 7, and three 5x3 bars start at y =
                // 1, 5 and 9, so the last bar ends at 12 within the 13-pixel height.
                int x = (width - MAJOR_SIZE)/2;
                int y = MARGIN;

                // Loops MINOR_SIZE times, which draws three bars.
                for (int i = 0; i < MINOR_SIZE; ++i) {
                    g.fill3DRect(x, y, MAJOR_SIZE, MINOR_SIZE, true);
                    y += MINOR_SIZE + GAP;
                }
            } else {
                // Horizontal case: three 3x5 bars start at x = 1, 5 and 9, centred vertically at y
                // = (19-5)/2 = 7.
                int x = MARGIN;
                int y = (height - MAJOR_SIZE)/2;

                for (int i = 0; i < MINOR_SIZE; ++i) {
                    g.fill3DRect(x, y, MINOR_SIZE, MAJOR_SIZE, true);
                    x += MINOR_SIZE + GAP;
                }
            }
        }
    }
}
