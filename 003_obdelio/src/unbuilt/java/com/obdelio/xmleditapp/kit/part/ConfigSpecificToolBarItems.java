/*
 * Adds tool bar buttons defined by the active document's configuration after the buttons the base
 * class puts in a tool bar, and swaps them when that configuration changes. initToolBar records
 * where the configuration-specific range starts, and puts a dotted Placeholder in a bar that would
 * otherwise be empty. activeEditorChanged compares the active document's configuration with
 * installedConfig and calls uninstallConfigSpecificButtons and installConfigSpecificButtons as
 * needed. Each ToolBarInfo button spec becomes a tool component, an action button, a drop-down
 * menu button or a separator. The created actions and tools are kept in arrays that
 * editingContextChanged refreshes.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xmledit.gadget.BindingBase;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmleditapp.config.BindingInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.ToolBarInfo;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.AppToolBarItems;
import com.obdelio.xmleditapp.kit.EditAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.part.toolbar.GroupedButtonBorder;
import com.obdelio.xmleditapp.kit.part.toolbar.ToolBarTool;
import com.obdelio.xmleditapp.kit.part.toolbar.ToolPosition;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * Part implementing configuration-specific tool bar buttons. Extends (and
 * subsumes) {@link AppToolBarItems}.
 *
 * <p>Configurations may define extra buttons in tool bars to provide
 * one-click access to actions which are specific to these configurations.
 */
public class ConfigSpecificToolBarItems extends AppToolBarItems
{
    /**
     * Index in the tool bar of the first configuration-specific component; everything from here to
     * the end belongs to this part and is removed on uninstall. Zero means the base class added
     * nothing, so the Placeholder occupies slot 0 while no configuration buttons are shown.
     */
    protected int firstConfigSpecificButton;
    /**
     * Configuration whose buttons are currently shown, or null; activeEditorChanged compares it by
     * identity, not with equals.
     */
    protected Configuration installedConfig;
    /**
     * Selects which button set of the configuration's "toolBar" entry is installed; null until
     * setSpecificationName is called.
     */
    protected String specName;

    /**
     * Actions of the installed command buttons, or null when nothing is installed. Actions of
     * drop-down menus are not kept here; they are refreshed when their menu button is pressed.
     */
    protected AppAction[] configSpecificActions;
    // ToolBarTool-based buttons update their own state.
    protected ToolBarTool[] configSpecificTools;

    public ConfigSpecificToolBarItems()
    {
    }

    /**
     * Must run after the base class has filled the bar, so that the recorded count covers its
     * buttons and later installs append after them.
     */
    public void initToolBar(JToolBar bar)
    {
        super.initToolBar(bar);

        firstConfigSpecificButton = bar.getComponentCount();

        boolean vertical = (bar.getOrientation() == SwingConstants.VERTICAL);

        // A Placeholder gives an empty bar a non-zero preferred size; install removes index 0 when
        // real buttons replace it.
        if (firstConfigSpecificButton == 0)
        {
            // Replaced by the buttons added in installConfigSpecificButtons().
            bar.add(new Placeholder(vertical));
        }
    }
    
    /**
     * Called when this toolbar is used by a DocumentView.
     *
     * @param specName The specification name the DocumentView wants to be
     * connected to.
     */
    public void setSpecificationName(String specName)
    {
        this.specName = specName;
    }
    
    /**
     * Returns the specification name set by setSpecificationName().
     */
    public String getSpecificationName()
    {
        return specName;
    }

    /**
     * Buttons are rebuilt only when the configuration object differs from the installed one, so
     * switching between documents that share a configuration keeps the same buttons. In every case
     * the enabled state is refreshed and the bar is laid out again.
     */
    public void activeEditorChanged()
    {
        OpenedDocument activeDocument = app.getActiveOpenedDocument();

        if (activeDocument == null)
        {
            if (this.installedConfig != null)
            {
                // A null configSpecificActions means install added nothing (no "toolBar" entry, no
                // specs for specName, or an empty spec list), so there is nothing to remove.
                if (this.configSpecificActions != null)
                {
                    uninstallConfigSpecificButtons();
                }

                this.installedConfig = null;
            }
        }
        else
        {
            Configuration config = activeDocument.getConfiguration();

            if (config != this.installedConfig)
            {
                if (this.installedConfig != null)
                {
                    if (this.configSpecificActions != null)
                    {
                        uninstallConfigSpecificButtons();
                    }

                    this.installedConfig = null;
                }

                // A document without a configuration leaves installedConfig null and shows no
                // configuration buttons.
                if (config != null)
                {
                    this.installedConfig = config;
                    installConfigSpecificButtons(config);
                }
            }
        }

        // Update Action / ToolBarTool state.
        editingContextChanged();
        
        // Needed because components may have been added to or removed from a bar that is already
        // displayed.
        toolBar.revalidate();
        toolBar.repaint();
    }

    /**
     * Removes from the last component down to firstConfigSpecificButton; going backwards keeps the
     * indexes of the components still to be removed valid. The separator that install added sits
     * at firstConfigSpecificButton, so it goes too, and an empty bar gets its Placeholder back.
     */
    protected void uninstallConfigSpecificButtons()
    {
        for (int i = toolBar.getComponentCount()-1;
             i >= firstConfigSpecificButton; --i)
        {
            toolBar.remove(i);
        }

        this.configSpecificActions = null;
        this.configSpecificTools = null;

        if (firstConfigSpecificButton == 0)
        {
            boolean vertical =
                (toolBar.getOrientation() == SwingConstants.VERTICAL);
            toolBar.add(new Placeholder(vertical));
        }
    }

    /**
     * If the configuration has no "toolBar" entry or no specs for specName, nothing is added and
     * both arrays stay null.
     */
    protected void installConfigSpecificButtons(Configuration config)
    {
        ToolBarInfo toolBarInfo = (ToolBarInfo)
            config.get("toolBar");

        if (toolBarInfo != null)
        {
            ToolBarInfo.ButtonSpec[] specs =
                toolBarInfo.getButtonSpecs(specName);

            if (specs != null)
                installConfigSpecificButtons(specs, config);
        }
    }

    /**
     * The tests run in a fixed order: tool first, then commandName, then menu, and a spec with
     * none of these becomes a separator. When a spec has several set, the first match wins. The
     * range is opened either by removing the Placeholder at index 0 or by a separator after the
     * base buttons.
     */
    protected void installConfigSpecificButtons(ToolBarInfo.ButtonSpec[] specs,
        Configuration config)
    {
        // Returning here leaves the Placeholder in place and the arrays null, which
        // activeEditorChanged relies on to skip uninstalling.
        if (specs.length == 0)
            return;

        if (firstConfigSpecificButton == 0)
        {
            toolBar.remove(0); // Placeholder.
        }
        else
            toolBar.addSeparator();

        String configId = ConfigSpecificMenuItems.configId(config);

        // The lists are copied into the fields at the end. The counter array lets actionId advance
        // one shared number, so ids within one install get the suffixes 0, 1, 2 and so on.
        ArrayList actions = new ArrayList();
        ArrayList tools = new ArrayList();
        // Passed to initTool() and createAction().
        int[] counter = new int[1];

        int count = specs.length;

        for (int i = 0; i < count; ++i)
        {
            ToolBarInfo.ButtonSpec spec = specs[i];

            if (spec.tool != null)
            {
                // The position goes to the tool, which applies it itself; an ungrouped spec passes
                // null.
                ToolPosition position = toolPosition(specs, count, spec, i);

                ToolBarTool code = initTool(spec, config, position,
                                            configId, counter);

                // A spec.tool that is not both a ToolBarTool and a Component yields null and adds
                // nothing to the bar.
                if (code != null)
                {
                    tools.add(code);

                    Component component = (Component) code;
                    toolBar.add(component);

                    // Buttons get the common tool bar styling; any other component is only kept
                    // out of focus traversal.
                    if (component instanceof AbstractButton)
                    {
                        DialogUtil.configureToolBarButton(
                            (AbstractButton) component);
                    }
                    else
                        component.setFocusable(false);
                }
            }
            else if (spec.commandName != null)
            {
                AppAction action = createAction(spec, configId, config, counter);
                actions.add(action);

                // JToolBar.add(Action) builds the button from the icon and tooltip that
                // createAction stored in the action.
                JButton button = toolBar.add(action);
                
                ToolPosition position = toolPosition(specs, count, spec, i);             
                if (position != null)
                    button.setBorder(new GroupedButtonBorder(position));

                DialogUtil.configureToolBarButton(button);
            }
            else if (spec.menu != null)
            {
                final JButton menuButton = new JButton(spec.icon);
                if (spec.toolTip != null)
                    menuButton.setToolTipText(spec.toolTip);

                ToolPosition position = toolPosition(specs, count, spec, i);           
                if (position != null)
                    menuButton.setBorder(new GroupedButtonBorder(position));
                    
                DialogUtil.configureToolBarButton(menuButton);

                toolBar.add(menuButton);

                ToolBarInfo.MenuItemSpec[] menu = spec.menu;
                int l = menu.length;
                // Parallel to the menu items, with null at separator positions, which the mouse
                // listener skips.
                final AppAction[] menuActions = new AppAction[l];
                final JPopupMenu popupMenu = new JPopupMenu();

                for (int j = 0; j < l; ++j)
                {
                    ToolBarInfo.MenuItemSpec item = menu[j];

                    if (item.commandName == null)
                    {
                        menuActions[j] = null;
                        popupMenu.addSeparator();
                    }
                    else
                    {
                        AppAction action =
                            createAction(item, configId, counter);

                        menuActions[j] = action;

                        popupMenu.add(action);
                    }
                }

                // Opens on mouse press, just below the button (y = its height). The enabled state
                // of each item is refreshed first, because these actions are not in
                // configSpecificActions and editingContextChanged never reaches them.
                menuButton.addMouseListener(new MouseAdapter() {
                        public void mousePressed(MouseEvent e)
                        {
                            for (AppAction action : menuActions)
                            {
                                if (action != null)
                                    action.updateEnabled();
                            }

                            popupMenu.show(menuButton,
                                           0, menuButton.getHeight());
                        }
                    });
            }
            else
                toolBar.addSeparator();
        }

        // Only set after every spec is handled; editingContextChanged and activeEditorChanged use
        // these fields to tell whether buttons are installed.
        this.configSpecificActions = new AppAction[actions.size()];
        actions.toArray(this.configSpecificActions);

        this.configSpecificTools = new ToolBarTool[tools.size()];
        tools.toArray(this.configSpecificTools);
    }

    /**
     * Chooses the grouped-border position from whether the neighbours are also grouped. Example:
     * with group flags false, true, true, true, false, indexes 1 to 3 get START, MIDDLE and END. A
     * grouped spec between ungrouped ones gets OTHER. An ungrouped spec returns null, and callers
     * keep the default border.
     */
    protected static final ToolPosition toolPosition(ToolBarInfo.ButtonSpec[] specs,
        int count, ToolBarInfo.ButtonSpec spec, int i)
    {
        if (!spec.group)
            return null;    // default position

        // The first and last index count as group edges, so specs[i-1] and specs[i+1] are only
        // read inside the array.
        boolean start = (i==0 ? true : (!specs[i-1].group));
        boolean end = (i+1==count ? true : (!specs[i+1].group));

        ToolPosition position;

        if (start)
        {
            if (end)
                position = ToolPosition.OTHER;
            else
                position = ToolPosition.START;
        }
        else
        {
            if (end)
                position = ToolPosition.END;
            else
                position = ToolPosition.MIDDLE;
        }

        return position;
    }

    /**
     * A tool that is already initialized (getApp() non-null) is returned as it is, with no new id
     * and no counter increment.
     */
    protected ToolBarTool initTool(ToolBarInfo.ButtonSpec spec, Configuration config,
        ToolPosition position, String configId, int[] counter)
    {
        Object obj = spec.tool;

        if (obj instanceof ToolBarTool && obj instanceof Component)
        {
            ToolBarTool code = (ToolBarTool) obj;

            if (code.getApp() == null)
            {
                code.initApp(app, actionId(configId, counter));
                code.initTool(spec, config, position);
            }

            return code;
        }
        else
            return null;
    }

    /**
     * Builds the part's id, then a dot, configId, a dot and the counter, and post-increments the
     * counter. Example: a counter of 2 gives the suffix "2" and leaves 3.
     */
    protected String actionId(String configId, int[] counter)
    {
        StringBuilder buffer = new StringBuilder(this.id);
        buffer.append('.');
        buffer.append(configId);
        buffer.append('.');
        buffer.append(Integer.toString(counter[0]++));

        return buffer.toString();
    }

    /**
     * The command is wrapped in an EditAction. If the command it resolves to is itself an
     * AppAction, that object is used instead, with its own icon, falling back to spec.icon when it
     * has none. SMALL_ICON is set even when the icon is null.
     */
    protected AppAction createAction(ToolBarInfo.ButtonSpec spec,
        String configId, Configuration config, int[] counter)
    {
        AppAction action = new EditAction(
            spec.commandName, spec.commandParameter, true);
        Command command = ((EditAction) action).getCommand();
        Icon icon;

        if (command instanceof AppAction)
        {
            action = (AppAction) command;

            if (action.getApp() == null)
                action.initApp(app, actionId(configId, counter));

            icon = action.getIcon();

            if (icon == null)
                icon = spec.icon;
        }
        else
        {
            action.initApp(app, actionId(configId, counter));
            icon = spec.icon;
        }

        action.putValue(Action.SMALL_ICON, icon);

        if (spec.toolTip != null)
        {
            String toolTip = spec.toolTip;

            // The configuration's "binding" entry is searched first and the application's bindings
            // only if it has none, so a configuration binding overrides the global one in the
            // tooltip.
            BindingBase binding = null;
            BindingInfo bindingInfo = (BindingInfo)
                config.get("binding");

            if (bindingInfo != null)
            {
                binding = bindingInfo.getBindingSpec(
                    spec.commandName, spec.commandParameter);
            }

            if (binding == null)
            {
                binding = app.getBinding(
                    spec.commandName, spec.commandParameter);
            }

            // Only key bindings are shown, as the tooltip followed by the trigger in brackets;
            // other bindings leave the tooltip unchanged.
            if (binding != null && binding.isKeyBinding())
            {
                StringBuilder buffer = new StringBuilder(toolTip);
                buffer.append(" [");
                buffer.append(binding.triggerToString());
                buffer.append(']');

                toolTip = buffer.toString();
            }

            action.putValue(Action.SHORT_DESCRIPTION, toolTip);
        }

        return action;
    }

    /**
     * Resolves the action the same way as the button variant, but sets the item label as NAME,
     * sets no tooltip, and puts the icon only when it is non-null.
     */
    protected AppAction createAction(ToolBarInfo.MenuItemSpec spec,
        String configId, int[] counter)
    {
        AppAction action = new EditAction(
            spec.commandName, spec.commandParameter, true);
        Command command = ((EditAction) action).getCommand();
        Icon icon;

        if (command instanceof AppAction)
        {
            action = (AppAction) command;

            if (action.getApp() == null)
                action.initApp(app, actionId(configId, counter));

            icon = action.getIcon();

            if (icon == null)
                icon = spec.icon;
        }
        else
        {
            action.initApp(app, actionId(configId, counter));
            icon = spec.icon;
        }

        action.putValue(Action.NAME, spec.label);

        if (icon != null)
            action.putValue(Action.SMALL_ICON, icon);

        return action;
    }

    public void editingContextChanged()
    {
        // Both arrays are null while no configuration buttons are installed, so this is then a
        // no-op.
        if (this.configSpecificActions != null)
        {
            for (AppAction action : this.configSpecificActions)
                action.updateEnabled();
        }

        if (this.configSpecificTools != null)
        {
            for (ToolBarTool code : this.configSpecificTools)
                code.editingContextChanged();
        }
    }

    public boolean isEditingContextSensitive()
    {
        return true;
    }

    /**
     * Dots (or a sequence of slots, if you prefer).
     */
    protected static final class Placeholder extends Component
    {
        private boolean vertical;

        public Placeholder(boolean vertical)
        {
            this.vertical = vertical;
        }

        public boolean isFocusable()
        {
            return false;
        }

        public Dimension getMinimumSize()
        {
            // Equal to the preferred size, so the layout cannot shrink the dots away.
            return getPreferredSize();
        }

        /**
         * Along the bar the size is 2*1 + 2*1 + 3*3 = 13 pixels: two margins, two gaps and three
         * slots. Across the bar it is 19 pixels.
         */
        public Dimension getPreferredSize()
        {
            if (vertical)
            {
                return new Dimension(
                        19,
                        2*MARGIN + 2*GAP + 3*MINOR_SIZE);
            }
            else
            {
                return new Dimension(
                    2*MARGIN + 2*GAP + 3*MINOR_SIZE,
                    19);
            }
        }

        /**
         * Draws three raised rectangles of 3 by 5 pixels in the background colour. They are
         * centred across the bar and start 1 pixel in, each 4 pixels (gap plus slot) after the
         * last.
         */
        public void paint(Graphics g)
        {
            int w = getWidth();
            int h = getHeight();

            g.setColor(getBackground());

            if (vertical)
            {
                int x = (w - MAJOR_SIZE) / 2;
                int y = MARGIN;

                for (int i = 0; i < 3; ++i)
                {
                    g.fill3DRect(x, y, MAJOR_SIZE, MINOR_SIZE, true);
                    y += (GAP + MINOR_SIZE);
                }
            }
            else
            {
                int x = MARGIN;
                int y = (h - MAJOR_SIZE) / 2;

                for (int i = 0; i < 3; ++i)
                {
                    g.fill3DRect(x, y, MINOR_SIZE, MAJOR_SIZE, true);
                    x += (GAP + MINOR_SIZE);
                }
            }
        }

        private static final int MARGIN = 1;
        private static final int GAP = 1;
        private static final int MAJOR_SIZE = 5;
        private static final int MINOR_SIZE = 3;
    }
}
