/*
 * Builds the main tool bar: a fixed row of icon buttons from application actions in ACTION_NAMES
 * order, then a trailing group that depends on the active document's configuration. editorChanged
 * must be called when the active document changes. It removes the old trailing group and appends
 * the one described by the new configuration's "toolBar" entry. editingContextChanged refreshes
 * the enabled state of the trailing command buttons and can also be called on its own. The static
 * configure methods give buttons an icon-only, unfocusable look.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.util.PlatformUtil;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.ToolBarInfo;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

public class AppToolBar extends JToolBar
{
    private App app;

    /**
     * Configuration whose buttons are currently appended, or null. It is compared by identity in
     * editorChanged, so buttons are rebuilt only when the configuration object changes.
     */
    private Configuration installedConfig = null;
    /**
     * Component index where the trailing group starts, at its leading separator, or -1 when no
     * group is installed; every component from here to the end belongs to that group.
     */
    private int firstConfigSpecificButton = -1;
    /**
     * Actions of the trailing command buttons, refreshed by editingContextChanged; the actions
     * inside popup menus are not kept here.
     */
    private EditAction[] configSpecificActions = null;

    private static final EditAction[] NO_EDIT_ACTIONS = new EditAction[0];

    /**
     * Order of the fixed buttons; each null entry becomes a separator.
     */
    private static final String[] ACTION_NAMES =
        {"new",
         "open",
         "save",
         "saveAll",
         "toggleUseURLChooser",
         null,
         "undo",
         "redo", 
         "repeat",
         "commandHistory",
         null,
          "cut",
          "copy",
          "pasteBefore",
          "paste",
          "pasteAfter",
          "delete",
         null,
         "split",
         "join",
         null,
         "bothViews",
         "tileVertical",
         "tileHorizontal",
         "cascade",
         "stack",
        };

    public AppToolBar(App app)
    {
        this.app = app;
        Help.setHelpId(this, "toolBar");

        AppPreferences preferences = app.getPreferences();

        for(int i = 0; i < ACTION_NAMES.length; ++i)
        {
            String name = ACTION_NAMES[i];
            if(name == null)
            {
                addSeparator();
            }
            else
            {
                AppAction action = app.getAction(name);
                AbstractButton button;

                if(action instanceof ToggleOptionAction)
                {
                    ToggleOptionAction option = (ToggleOptionAction) action;
                    JToggleButton toggle = new JToggleButton(option);
                    button = toggle;

                    // The optional selected-state icon is looked up beside AppMenuBar by name, for
                    // example "toggleUseURLChooser_selected.gif". Only when it exists is
                    // content-area painting turned off, so the icon change alone shows the state.
                    URL url = AppMenuBar.class.getResource(name + "_selected.gif");
                    if(url != null)
                    {
                        toggle.setSelectedIcon(new ImageIcon(url));
                        toggle.setContentAreaFilled(false);
                    }

                    // The initial state is the stored preference for the option, or its default
                    // when none is stored.
                    toggle.setSelected(
                        preferences.getBoolean(
                            option.getOption(), option.getDefaultValue()));
                }
                else
                {
                    button = new JButton(action);
                }

                add(button);
            }
        }

        // Runs after every button is added because it only restyles components already on the bar.
        configureToolBar(this);
    }

    public static void configureToolBar(JToolBar toolBar)
    {
        toolBar.setFocusable(false);
        toolBar.setFloatable(false);
        toolBar.setRollover(true);

        if(!PlatformUtil.IS_MAC_OS)
            toolBar.setMargin(new Insets(0, 0, 0, 0));

        for(int i = 0, n = toolBar.getComponentCount(); i < n; ++i)
        {
            Component component = toolBar.getComponentAtIndex(i);
            if(component instanceof AbstractButton)
                configureToolBarButton((AbstractButton) component);
        }
    }

    public static void configureToolBarButton(AbstractButton button)
    {
        button.setFocusable(false);

        // Icon only: no text, no mnemonic.
        button.setText(null);

        button.setMnemonic(0);

        if(!PlatformUtil.IS_MAC_OS)
            button.setMargin(new Insets(0, 0, 0, 0));
    }

    /**
     * Swaps the trailing buttons only when the active document's configuration differs from the
     * installed one; with no active document the group is just removed. In every case enabled
     * states are refreshed and the bar is laid out and painted again, because adding or removing
     * components does not update the display by itself.
     */
    public void editorChanged()
    {
        OpenedDocument document = app.getActiveOpenedDocument();

        if(document == null)
        {
            if(installedConfig != null)
            {
                // A configuration without a "toolBar" entry is still recorded as installed but
                // leaves the index at -1, so there is nothing to remove.
                if(firstConfigSpecificButton >= 0)
                    uninstallConfigSpecificButtons();

                installedConfig = null;
            }
        }
        else
        {
            Configuration config = document.getConfiguration();

            if(config != installedConfig)
            {
                if(installedConfig != null)
                {
                    if(firstConfigSpecificButton >= 0)
                        uninstallConfigSpecificButtons();

                    installedConfig = null;
                }

                // A document without a configuration leaves installedConfig null, so the next
                // configured document installs its buttons.
                if(config != null)
                {
                    ToolBarInfo toolBarInfo =
                        (ToolBarInfo) config.get("toolBar");

                    if(toolBarInfo != null)
                    {
                        installConfigSpecificButtons(
                            toolBarInfo.getButtonSpecs());
                    }

                    installedConfig = config;
                }
            }
        }

        editingContextChanged();

        revalidate();
        repaint();
    }    

    /**
     * Removes from the last component backwards so that lower indices stay valid while removing;
     * the leading separator at firstConfigSpecificButton goes too.
     */
    private void uninstallConfigSpecificButtons()
    {
        for(int i = getComponentCount() - 1; 
            i >= firstConfigSpecificButton; --i)
            remove(i);

        firstConfigSpecificButton = -1;
        configSpecificActions = null;
    }
    
    /**
     * Appends a separator, then one item per spec: a command button when commandName is set, a
     * popup button when menu is set, otherwise another separator. The component count is recorded
     * first, so uninstall knows where to start.
     */
    private void installConfigSpecificButtons(ToolBarInfo.ButtonSpec[] buttonSpecs)
    {
        firstConfigSpecificButton = getComponentCount();

        ArrayList actions = new ArrayList();

        Insets zeroInsets = new Insets(0, 0, 0, 0);

        addSeparator();

        for(int i = 0; i < buttonSpecs.length; ++i)
        {
            ToolBarInfo.ButtonSpec spec = buttonSpecs[i];

            if(spec.commandName != null)
            {
                Command command = Commands.getCommand(spec.commandName);
                // A spec naming an unknown command adds nothing, not even a placeholder.
                if(command != null)
                {
                    EditAction action = new EditAction(
                        app, command, spec.commandParameter, true);
                    actions.add(action);
                    action.putValue(Action.SMALL_ICON, spec.icon);
                    if(spec.toolTip != null)
                        action.putValue(Action.SHORT_DESCRIPTION, spec.toolTip);

                    // JToolBar.add(Action) creates the button; it is styled here because
                    // configureToolBar only ran on the fixed buttons.
                    JButton button = add(action);
                    button.setFocusable(false);
                    if(!PlatformUtil.IS_MAC_OS)
                   button.setMargin(zeroInsets);
                }
            }
            else if(spec.menu != null)
            {
                JButton button = new JButton(spec.icon);
                if(spec.toolTip != null)
                    button.setToolTipText(spec.toolTip);

                button.setFocusable(false);
                if(!PlatformUtil.IS_MAC_OS)
                    button.setMargin(zeroInsets);

                add(button);

                {
                    ToolBarInfo.MenuItemSpec[] menuSpec = spec.menu;
                    // Parallel to the menu specs: index j holds item j's action, or null for
                    // separators and unknown commands so the refresh loop can skip them.
                    final EditAction[] actions2 = new EditAction[menuSpec.length];
                    final JPopupMenu popupMenu = new JPopupMenu();

                    for(int j = 0; j < actions2.length; ++j)
                    {
                        ToolBarInfo.MenuItemSpec menuItemSpec = menuSpec[j];

                        if(menuItemSpec.commandName == null)
                        {
                            actions2[j] = null; // Not an EditAction.
                            popupMenu.addSeparator();
                        }
                        else
                        {
                            Command command = Commands.getCommand(
                                menuItemSpec.commandName);

                            if(command == null)
                            {
                                actions2[j] = null; // Not an EditAction.
                                // An unknown command still shows its label, disabled, so the menu
                                // keeps its layout.
                                JMenuItem item = popupMenu.add(menuItemSpec.label);
                                item.setEnabled(false);
                            }
                            else
                            {
                                actions2[j] = new EditAction(
                                    app, command, menuItemSpec.commandParameter, 
                                    true);

                                actions2[j].putValue(Action.NAME, menuItemSpec.label);

                                popupMenu.add(actions2[j]);
                            }
                        }
                    }

                    // The popup opens on mouse press, not through an action listener. Item states
                    // are refreshed just before showing, since these actions are not in
                    // configSpecificActions. The popup appears just below the button, at x 0 and y
                    // equal to the button's height.
                    button.addMouseListener(new MouseAdapter()
                    {
                        public void mousePressed(MouseEvent e)
                        {
                            for(int k = 0; k < actions2.length; ++k)
                            {
                                if(actions2[k] != null)
                                   actions2[k].updateEnabled();
                            }

                            popupMenu.show(button, 0, button.getHeight());
                        }
                    });
                }
            }
            else
            {
                addSeparator();
            }
        }

        // The typed empty array makes toArray return an EditAction[]; with no command buttons the
        // result is empty rather than null.
        configSpecificActions = (EditAction[]) 
            actions.toArray(NO_EDIT_ACTIONS);
    }

    /**
     * Does nothing unless a trailing group with command buttons is installed.
     */
    public void editingContextChanged()
    {
        if(configSpecificActions != null)
        {
            for(int i = 0; i < configSpecificActions.length; ++i)
            {
                EditAction action = configSpecificActions[i];
                action.updateEnabled();
            }
        }
    }
}
