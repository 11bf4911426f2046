/*
 * Builds and runs the popup menu of text-style items behind a toolbar menu button, and lets the
 * user customize that menu. initItems turns a ButtonSpec, possibly overridden by a system property
 * holding a customized menu, into TextStyleItem entries. initMenu then fills a popup with
 * check-box items whose action commands are item indexes, and hooks a mouse listener onto the
 * button. On each press every check box is refreshed from the current selection through
 * updateSelectionInfo and ToggleTextStyle.execute. A click runs the same command with false as its
 * first argument. Customization rewrites the menu, its system property and the active editor's
 * configuration.
 */
package com.obdelio.xmleditapp.kit.part.toolbar;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.edit.ToggleTextStyle;
import com.obdelio.xmleditapp.cmd.edit.ToggleTextStyle.SelectionInfo;
import com.obdelio.xmleditapp.cmd.edit.ToggleTextStyle.TextStyle;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.PropertyInfo;
import com.obdelio.xmleditapp.config.ToolBarInfo.ButtonSpec;
import com.obdelio.xmleditapp.config.ToolBarInfo.MenuItemSpec;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.Editor;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

final class TextStyleMenuImpl implements ActionListener
{
    /**
     * Receives callbacks: toggleActionFailed when a toggle does not succeed, menuCustomized after
     * the items are rebuilt.
     */
    public final TextStyleTool tool;
    /**
     * When true the popup's right edge is aligned with the button's right edge instead of starting
     * at its left edge.
     */
    public boolean popupAtLeft; // Defaults to false (which means popup at Right).

    /**
     * Null disables customization; initItems also forces it to null when the button spec has no
     * menu.
     */
    public String customizationId;
    /**
     * Built as "<configuration name>.<customizationId>", it is both the system property key and
     * the key inside the configuration's "property" element.
     */
    private String customizationPropName;
    /**
     * Kept unmodified as the default menu, for the editor and for resetting a customization that
     * matches it.
     */
    private ButtonSpec stockButtonSpec;

    /**
     * One entry per non-separator menu entry, in menu order, so the i-th check box in the popup
     * corresponds to items[i].
     */
    public TextStyleItem[] items;

    /**
     * Shared result holder: every updateSelectionInfo call clears and refills it, and
     * TextStyleToggle reads its targetStyle afterwards.
     */
    public SelectionInfo selectionInfo;
    public App app;
    

    private JButton menuButton;
    private JPopupMenu popupMenu;

    /**
     * One-element array reused by updateSelectionInfo(TextStyle) so a single-style lookup does not
     * allocate.
     */
    private TextStyle[] singleStyle;

    public TextStyleMenuImpl(TextStyleTool tool)
    {
        this.tool = tool;
        singleStyle = new TextStyle[1];
        selectionInfo = new SelectionInfo();
    }

    /**
     * Init items.
     */
    public ButtonSpec initItems(ButtonSpec buttonSpec,
                                Configuration context)
    {
        // Must run before initMenu, because addMenuItem indexes the items built here.
        if (buttonSpec.menu == null) {
            // One item menu => don't allow customization.
            customizationId = null;
        }

        if (customizationId != null) {
            StringBuilder propertyName = new StringBuilder(context.getName());
            propertyName.append('.');
            propertyName.append(customizationId);
            customizationPropName = propertyName.toString();

            stockButtonSpec = buttonSpec;

            // The property replaces the stock menu only if it parses to at least one non-separator
            // entry.
            MenuItemSpec[] customMenu = toMenuSpec(customizationPropName);
            if (customMenu != null) {
                // The copy keeps stockButtonSpec holding the stock menu.
                buttonSpec = buttonSpec.copy();
                buttonSpec.menu = customMenu;
            }
        }

        this.items = createItems(buttonSpec);
        return buttonSpec;
    }

    /**
     * Parses a customized menu: non-blank lines are paired as label then command parameter, blank
     * lines are skipped, and a pair where either line is "-" becomes a separator spec with null
     * label. For example "Bold\nb\n-\n-\nItalic\ni" gives Bold, separator, Italic. A trailing
     * unpaired line is dropped.
     */
    private static MenuItemSpec[] toMenuSpec(String propertyName)
    {
        String customMenu = System.getProperty(propertyName);
        if (customMenu != null) {
            String[] lines = StringUtil.split(customMenu, '\n');
            int n = lines.length;
            // Each spec consumes two non-blank lines, so n / 2 is an upper bound; blank lines can
            // only lower the count, hence the trim below.
            MenuItemSpec[] menu = new MenuItemSpec[n / 2];
            int m = 0;
            int k = 0;

            String attrValue = null;

            for (int i = 0; i < n; ++i) {
                String line = lines[i].trim();
                if (line.length() == 0) {
                } else if (attrValue == null) {
                    attrValue = line;
                } else {
                    MenuItemSpec spec = new MenuItemSpec();
                    if (!"-".equals(attrValue) &&
                        !"-".equals(line)) {
                        spec.label = attrValue;
                        spec.commandParameter = line;

                        // Non-separator item.
                        ++k;
                    }

                    attrValue = null;

                    menu[m++] = spec;
                }
            }

            // A property that is empty or holds only separators counts as no customization.
            if (k == 0) {
                return null;
            }

            if (m != menu.length) {
                menu = ArrayUtil.trimToSize(menu, m);
            }
            return menu;
        }

        return null;
    }

    /**
     * Separator specs, those with a null label, produce no item, so item indexes skip them. A
     * missing or unrecognized command parameter falls back to the "UNKNOWN" style. The tooltip is
     * derived from the label.
     */
    private static TextStyleItem[] createItems(ButtonSpec buttonSpec)
    {
        TextStyleItem[] items;

        if (buttonSpec.menu != null) {
            items = new TextStyleItem[buttonSpec.menu.length];
            int i = 0;

            for (MenuItemSpec itemSpec : buttonSpec.menu) {
                if (itemSpec.label != null) {
                    TextStyleItem item = new TextStyleItem();

                    if (itemSpec.commandParameter != null) {
                        item.textStyle = TextStyle.fromString(itemSpec.commandParameter);
                    }

                    if (item.textStyle == null) {
                        item.textStyle = TextStyle.fromString("UNKNOWN");
                    }

                    item.icon = itemSpec.icon;
                    item.label = itemSpec.label;

                    if (item.label == null) {
                        item.label = item.textStyle.toString();
                    }

                    item.toolTip = ToggleTextStyle.getLabel(item.label);

                    items[i++] = item;
                }
            }

            if (i != items.length) {
                items = ArrayUtil.trimToSize(items, i);
            }
        } else {
            items = new TextStyleItem[1];

            TextStyleItem item = new TextStyleItem();
            if (buttonSpec.commandParameter != null) {
                item.textStyle =
                    TextStyle.fromString(buttonSpec.commandParameter);
            }

            if (item.textStyle == null) {
                item.textStyle = TextStyle.fromString("UNKNOWN");
            }

            item.icon = buttonSpec.icon;
            item.label = buttonSpec.toolTip; // Sic

            if (item.label == null) {
                item.label = item.textStyle.toString();
            }

            item.toolTip = ToggleTextStyle.getLabel(item.label);

            items[0] = item;
        }
        return items;
    }

    /**
     * Init menu.
     */
    public void initMenu(ButtonSpec buttonSpec,
                         JButton menuButton)
    {
        // Must follow initItems, since resetMenu reads items through addMenuItem.
        this.menuButton = menuButton;
        popupMenu = new JPopupMenu();
        resetMenu(buttonSpec);
    }

    /**
     * Rebuilds the popup from scratch. It walks the spec in the same order as createItems, so the
     * running itemIndex matches the items array exactly.
     */
    private void resetMenu(ButtonSpec buttonSpec)
    {
        popupMenu.removeAll();

        if (buttonSpec.menu != null) {
            int itemIndex = 0;
            for (MenuItemSpec itemSpec : buttonSpec.menu) {
                if (itemSpec.label == null) {
                    popupMenu.addSeparator();
                } else {
                    addMenuItem(itemIndex++, popupMenu);
                }
            }
        } else {
            addMenuItem(0, popupMenu);
        }

        // The customize entry is placed last, after a separator; toMenuSpec(JPopupMenu, ...)
        // relies on these two trailing components.
        if (customizationId != null) {
            addCustomizeMenuItem(popupMenu);
        }

        // Connect menu button & popup.
        // ----------------------------------------

        for (MouseListener listener : menuButton.getMouseListeners()) {
            // Replacing the old listener avoids showing the popup twice after a reset. The new
            // ShowPopupMenu also recomputes the popup width for the rebuilt menu.
            if (listener instanceof ShowPopupMenu) {
                // Did we "forget" to remove this listener?
                menuButton.removeMouseListener(listener);
                break;
            }
        }

        menuButton.addMouseListener(new ShowPopupMenu());
    }

    private void addMenuItem(int itemIndex,
                             JPopupMenu popupMenu)
    {
        JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem();

        TextStyleItem item = items[itemIndex];
        if (item.icon != null) {
            menuItem.setIcon(item.icon);
        }
        menuItem.setText(item.label);

        menuItem.addActionListener(this);

        // Parsed back into an index by actionPerformed.
        menuItem.setActionCommand(Integer.toString(itemIndex));

        popupMenu.add(menuItem);
    }

    private void addCustomizeMenuItem(JPopupMenu popupMenu)
    {
        popupMenu.addSeparator();

        JMenuItem menuItem = new JMenuItem(Msg.msg("TSMI.customize"));

        Font font = menuItem.getFont();
        // Slightly smaller font.
        font = AWTUtil.pxDeriveFont(font, Font.PLAIN, -1);
        menuItem.setFont(font);

        menuItem.addActionListener(this);

        // Matched before any integer parsing in actionPerformed.
        menuItem.setActionCommand("customize");

        popupMenu.add(menuItem);
    }

    // Show menu upon menu button click.
    // ----------------------------------------

    private final class ShowPopupMenu extends MouseAdapter
    {
        /**
         * Captured once, after the menu has been filled, and only when popupAtLeft is set;
         * otherwise it is 0 and unused.
         */
        private final int popupMenuWidth;

        public ShowPopupMenu()
        {
            if (popupAtLeft) {
                Dimension size = popupMenu.getPreferredSize();
                popupMenuWidth = size.width;
            } else {
                popupMenuWidth = 0;
            }
        }

        public void mousePressed(MouseEvent e)
        {
            // Counts only check boxes, so separators and the plain JMenuItem for customize do not
            // shift the mapping to items.
            int itemIndex = 0;

            int n = popupMenu.getComponentCount();
            for (int i = 0; i < n; ++i) {
                Component c = popupMenu.getComponent(i);
                if (c instanceof JCheckBoxMenuItem) {
                    JCheckBoxMenuItem menuItem = (JCheckBoxMenuItem) c;
                    updateMenuItem(menuItem, items[itemIndex].textStyle);
                    ++itemIndex;
                }
            }

            // Example: a 30 px button and a 120 px popup with popupAtLeft give x = -90, so the
            // popup extends leftwards below the button.
            popupMenu.show(menuButton,
                           popupAtLeft ? menuButton.getWidth() - popupMenuWidth : 0,
                           menuButton.getHeight());
        }
    }

    private void updateMenuItem(JCheckBoxMenuItem menuItem,
                                TextStyle textStyle)
    {
        // Without an active view or a successful lookup, the item stays unselected and disabled.
        boolean selected = false;
        boolean enabled = false;

        DocumentView view = updateSelectionInfo(textStyle);
        if (view != null) {
            selected = (selectionInfo.targetElement != null);
            // Called with true here only to decide enablement; actionPerformed passes false when
            // the user actually clicks.
            enabled = ToggleTextStyle.execute(true,
                                              view,
                                              textStyle,
                                              selectionInfo);
        }

        menuItem.setEnabled(enabled);
        menuItem.setSelected(selected);
    }

    // Execute command upon menu item click.
    // ----------------------------------------

    public void actionPerformed(ActionEvent e)
    {
        String actionCommand = e.getActionCommand();

        if ("customize".equals(actionCommand)) {
            customize();
            return;
        }

        // Also handles the toggle button, which TextStyleToggle registers with this listener using
        // its current index as command. Non-numeric or out-of-range commands are ignored.
        int itemIndex = -1;
        if (actionCommand != null) {
            try {
                itemIndex = Integer.parseInt(actionCommand);
            } catch (NumberFormatException ex) {
                itemIndex = -1;
            }
        }

        if (0 <= itemIndex && itemIndex < items.length) {
            TextStyle textStyle = items[itemIndex].textStyle;

            DocumentView view = updateSelectionInfo(textStyle);
            if (view != null) {
                // On failure the tool gets the event so it can resync the toggle button's state.
                if (!ToggleTextStyle.execute(false,
                                             view,
                                             textStyle,
                                             selectionInfo)) {
                    // Just in case ...
                    tool.toggleActionFailed(e);
                }
            }
        }
    }

    // Utils.
    // ----------------------------------------

    public DocumentView updateSelectionInfo(TextStyle textStyle)
    {
        singleStyle[0] = textStyle;
        return updateSelectionInfo(singleStyle);
    }

    /**
     * Clears selectionInfo first, so stale results never survive. Returns the view only if there
     * is an active view with a mark manager and the lookup succeeds for one of the given styles,
     * otherwise null.
     */
    public DocumentView updateSelectionInfo(TextStyle[] textStyles)
    {
        DocumentView view = null;
        selectionInfo.clear();

        DocumentView xmlView = app.checkActiveDocumentView();
        if (xmlView != null) {
            MarkManager markManager = xmlView.getMarkManager();
            if (markManager != null && selectionInfo.lookup(markManager, textStyles)) {
                view = xmlView;
            }
        }
        return view;
    }

    // Customization.
    // ----------------------------------------

    private void customize()
    {
        // Snapshot of the menu as currently shown; the stock menu is passed to the editor as its
        // default.
        MenuItemSpec[] menuSpec = toMenuSpec(popupMenu, items);

        TextStyleListEditor editor =
            new TextStyleListEditor(app.getHostComponent());

        Document document = null;
        DocumentView view = app.checkActiveDocumentView();
        if (view != null) {
            document = view.getDocument();
        }

        if (document == null) {
            // May happen ?
            return;
        }

        MenuItemSpec[] editedMenuSpec = editor.edit(menuSpec,
                                                    stockButtonSpec.menu,
                                                    document);

        // Cancelling (null) or returning an equivalent menu changes nothing.
        if (editedMenuSpec != null && !sameMenuSpec(menuSpec, editedMenuSpec)) {
            customizeMenu(editedMenuSpec);
        }
    }

    private static MenuItemSpec[] toMenuSpec(JPopupMenu popupMenu,
                                             TextStyleItem[] items)
    {
        // Don't consider trailing separator + "Customize..." menu item.
        int n = popupMenu.getComponentCount() - 2;

        MenuItemSpec[] menuSpec = new MenuItemSpec[n];

        int itemIndex = 0;
        for (int i = 0; i < n; ++i) {
            Component c = popupMenu.getComponent(i);

            MenuItemSpec spec = new MenuItemSpec();
            menuSpec[i] = spec;

            if (c instanceof JCheckBoxMenuItem) {
                TextStyleItem item = items[itemIndex++];
                spec.label = item.label;
                // Taken from the parsed style, so an unrecognized parameter comes back as the
                // UNKNOWN style's name.
                spec.commandParameter = item.textStyle.toString();
            }
        }

        return menuSpec;
    }

    /**
     * @return true iff the specified menus have the same value.
     */
    private static boolean sameMenuSpec(MenuItemSpec[] menuSpec1,
                                        MenuItemSpec[] menuSpec2)
    {
        // Compares position by position; two separators match because both of their fields are
        // null.
        int n = menuSpec1.length;
        if (menuSpec2.length != n) {
            return false;
        }

        for (int i = 0; i < n; ++i) {
            MenuItemSpec spec1 = menuSpec1[i];
            MenuItemSpec spec2 = menuSpec2[i];

            // Differences in XML attribute quoting are not significant.

            if (!ObjectUtil.equals(spec1.label, spec2.label)) {
                return false;
            }

            String str1 = spec1.commandParameter;
            if (str1 != null) {
                str1 = normalizeAttrQuotes(str1);
            }

            String str2 = spec2.commandParameter;
            if (str2 != null) {
                str2 = normalizeAttrQuotes(str2);
            }

            if (!ObjectUtil.equals(str1, str2)) {
                return false;
            }
        }

        return true;
    }

    private static String normalizeAttrQuotes(String s)
    {
        // Only strings ending in "']" that contain "='" are rewritten. For example
        // span[@class='x'] becomes span[@class="x"]: the character after the first "='" equals
        // sign and the one before the final ']' become double quotes.
        if (s.endsWith("']")) {
            int equ = s.indexOf("='");
            if (equ >= 0) {
                char[] buf = s.toCharArray();
                // Sic: replace quote following equals.
                buf[equ + 1] = '"';
                buf[buf.length - 2] = '"';
                s = new String(buf);
            }
        }

        return s;
    }

    private void customizeMenu(MenuItemSpec[] menuSpec)
    {
        // Menu that has the same content as the default (stockMenuSpec) is
        // reset to default (stockMenuSpec).
        boolean useDefault = sameMenuSpec(menuSpec, stockButtonSpec.menu);
        // A menu equal to the stock one reuses the stock array, and its property is removed below.
        if (useDefault) {
            menuSpec = stockButtonSpec.menu;
        }

        ButtonSpec buttonSpec = stockButtonSpec.copy();
        buttonSpec.menu = menuSpec;

        // Items must be rebuilt before resetMenu, which indexes them.
        this.items = createItems(buttonSpec);

        resetMenu(buttonSpec);

        // Lets the tool re-sort its style list, reset to item 0 and refresh its state.
        tool.menuCustomized();

        // Update likely existing customization property.
        // ----------------------------------------

        String customMenu;

        if (useDefault) {
            // Remove property.
            customMenu = null;
            System.clearProperty(customizationPropName);
        } else {
            StringBuilder customMenuSb = new StringBuilder();

            int n = menuSpec.length;
            for (int i = 0; i < n; ++i) {
                MenuItemSpec spec = menuSpec[i];

                if (i > 0) {
                    customMenuSb.append('\n');
                }

                if (spec.label == null || spec.commandParameter == null) {
                    // Separator item.
                    customMenuSb.append("-\n-");
                } else {
                    customMenuSb.append(spec.label);
                    customMenuSb.append('\n');
                    customMenuSb.append(spec.commandParameter);
                }
            }

            customMenu = customMenuSb.toString();
            // Later initItems calls in this JVM then read the customized menu directly from the
            // system property.
            System.setProperty(customizationPropName, customMenu);
        }

        storeCustomizationProperty(customMenu);
    }

    /**
     * Writes or removes the entry in the "property" element of the active editor's configuration,
     * then hands that configuration to the app for storage. Throws IllegalStateException when
     * there is no active editor or it has no configuration.
     */
    private void storeCustomizationProperty(String customMenu)
    {
        Configuration config = null;

        // The property is stored in the configuration of the active editor.

        Editor activeEditor = app.checkActiveEditor();
        if (activeEditor != null) {
            config = activeEditor.getOpenedDocument().getConfiguration();
        }

        if (config == null) {
            throw new IllegalStateException("no usable active configuration");
        }

        PropertyInfo property = (PropertyInfo) config.get("property");

        if (customMenu == null) {
            if (property != null) {
                property.remove(customizationPropName);
                if (property.size() == 0) {
                    // An emptied "property" element is removed entirely rather than kept empty.
                    config.remove("property");
                }
            }
        } else {
            if (property == null) {
                property = (PropertyInfo) config.add("property");
            }

            property.put(customizationPropName, customMenu);
        }

        app.storeCustomizedConfiguration(config);
    }
}
