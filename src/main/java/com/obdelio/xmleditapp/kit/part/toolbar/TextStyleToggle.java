package com.obdelio.xmleditapp.kit.part.toolbar;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.edit.ToggleTextStyle;
import com.obdelio.xmleditapp.cmd.edit.ToggleTextStyle.TextStyle;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.ToolBarInfo.ButtonSpec;
import com.obdelio.xmleditapp.kit.App;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.Icon;

/**
 * A toggle button for toggling a text style, optionally combined with a
 * menu button allowing to choose among several text styles.
 *
 * @see ToggleTextStyle
 */
public final class TextStyleToggle extends ComboToggle
    implements TextStyleTool
{
    /**
     * Delegate implementation.
     */
    private TextStyleMenuImpl impl;

    /**
     * If true, the toggle button reflects the menu item whose text style
     * is found at the selection.
     * @see #setToggleShowsActiveTextStyle
     * @see #getToggleShowsActiveTextStyle
     */
    private boolean toggleShowsActiveTextStyle;

    /**
     * The toggle displayes a label if true or an icon otherwise.
     * @see #setToggleShowsLabel
     * @see #getToggleShowsLabel
     */
    private boolean toggleShowsLabel;

    /**
     * Valid iff toggleShowsLabel is false.
     */
    private Icon defaultIcon;

    /**
     * Menu item that is currently reflected by this TextStyleToggle.
     */
    public int current;

    /**
     * The text styles of all the menu items, sorted.
     */
    private TextStyle[] textStyles;

    private String helpId;
    private String id;

    // Constructors.
    // ----------------------------------------

    /**
     * Constructs a new TextStyleToggle with a menu that pops up at left.
     * @see #setToggleShowsActiveTextStyle
     * @see #setToggleShowsLabel
     */
    public TextStyleToggle()
    {
        impl = new TextStyleMenuImpl(this);
        // Toggles default to a popup aligned to the right edge of the menu button.
        impl.popupAtLeft = true;
    }

    // ----------------------------------------

    /**
     * {@inheritDoc}
     */
    public TextStyleToggle copyTool()
    {
        TextStyleToggle tool = new TextStyleToggle();
        tool.setToggleShowsActiveTextStyle(getToggleShowsActiveTextStyle());
        tool.setToggleShowsLabel(getToggleShowsLabel());
        tool.setCustomizationId(getCustomizationId());
        return tool;
    }

    /**
     * @param toggleShowsActiveTextStyle if true, the toggle reflects the
     * menu item whose text style is found at the selection.
     * @see #getToggleShowsActiveTextStyle
     */
    public void setToggleShowsActiveTextStyle(boolean toggleShowsActiveTextStyle)
    {
        this.toggleShowsActiveTextStyle = toggleShowsActiveTextStyle;
    }

    /**
     * @return true iff the toggle reflects the active text style.
     * @see #setToggleShowsActiveTextStyle
     */
    public boolean getToggleShowsActiveTextStyle()
    {
        return toggleShowsActiveTextStyle;
    }

    /**
     * Control whether or not the toggle displayes a label.
     * @param toggleShowsLabel true means that the toggle displayes the
     * label of its current menu item; false means that the toggle displayes
     * an icon.
     * @see #getToggleShowsLabel
     */
    public void setToggleShowsLabel(boolean toggleShowsLabel)
    {
        this.toggleShowsLabel = toggleShowsLabel;
    }

    /**
     * @return Whether or not the toggle displayes a label.
     * @see #setToggleShowsLabel
     */
    public boolean getToggleShowsLabel()
    {
        return toggleShowsLabel;
    } 

    /**
     * Set this TextStyleToggle's (optional) identifier.
     * This identifier is used to identify the menu when storing its
     * customized form. If null, the menu cannot be customized.
     * @see #getCustomizationId
     */
    public void setCustomizationId(String customizationId)
    {
        impl.customizationId = customizationId;
    }

    /**
     * @return TextStyleToggle's identifier.
     * @see #setCustomizationId
     */
    public String getCustomizationId()
    {
        return impl.customizationId;
    }

    // ----------------------------------------

    /**
     * {@inheritDoc}
     */
    public void initTool(ButtonSpec buttonSpec,
                         Configuration context,
                         ToolPosition position)
    {
        buttonSpec = impl.initItems(buttonSpec, context);

        textStyles = createTextStyles(impl.items);

        // A menu button is shown for several items, or for one item that can still be customized.
        boolean menu = (impl.items.length > 1) || (impl.customizationId != null);

        initMenuButton(menu, position);

        if (menu) {
            impl.initMenu(buttonSpec, menuButton);
            if (toggleShowsLabel) {
                adjustToggleButtonSize();
            }
        } else {
            // With a single non-customizable item there is nothing to switch between, so both
            // display options are turned off.
            toggleShowsActiveTextStyle = false;
            toggleShowsLabel = false;
        }

        if (!toggleShowsLabel) {
            defaultIcon = buttonSpec.icon;
            DialogUtil.setIconic(toggleButton);
        }

        toggleButton.addActionListener(impl);

        current = 0;
        reconfigureToggleButton();
    }

    private static TextStyle[] createTextStyles(TextStyleItem[] items)
    {
        int n = items.length;
        TextStyle[] textStyles = new TextStyle[n];
        for (int i = 0; i < n; ++i) {
            textStyles[i] = items[i].textStyle;
        }
        // Sorted once so that the selection lookup gets a fixed order of styles.
        if (items.length > 1) {
            Arrays.sort(textStyles);
        }
        return textStyles;
    }

    /**
     * Measures the button with every item's icon and label and keeps the largest size, so
     * switching the current item does not resize the toolbar.
     */
    private void adjustToggleButtonSize()
    {
        Dimension maxSize = new Dimension();
        for (TextStyleItem item : impl.items) {
            if (item.icon != null) {
                toggleButton.setIcon(item.icon);
            }

            toggleButton.setText(item.label);

            Dimension size = toggleButton.getPreferredSize();
            if (size.width > maxSize.width) {
                maxSize.width = size.width;
            }
            if (size.height > maxSize.height) {
                maxSize.height = size.height;
            }
        }

        if (maxSize.width > 0 && maxSize.height > 0) {
            toggleButton.setPreferredSize(maxSize);
        }
    }

    private void reconfigureToggleButton()
    {
        TextStyleItem item = impl.items[current];

        if (!toggleShowsLabel) {
            // Use icon appropriate for this button or failing that
            // the default icon.
            Icon icon = item.icon;
            if (icon == null) {
                icon = defaultIcon;
            }

            toggleButton.setIcon(icon);
        } else {
            if (item.icon != null) {
                toggleButton.setIcon(item.icon);
            }
            if (item.label != null) {
                toggleButton.setText(item.label);
            }
        }

        toggleButton.setToolTipText(item.toolTip);
        // The action command is the current index, which the shared actionPerformed maps back to
        // an item.
        toggleButton.setActionCommand(Integer.toString(current));
    }

    // ----------------------------------------

    /**
     * {@inheritDoc}
     */
    public void toggleActionFailed(ActionEvent e)
    {
        // Failures from menu items need nothing here, since the popup recomputes its state each
        // time it opens.
        if (e.getSource() == toggleButton) {
            // Align button toggle state with reality ;-)
            editingContextChanged();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void menuCustomized()
    {
        // impl.items have been reset.
        textStyles = createTextStyles(impl.items);

        if (toggleShowsLabel) {
            adjustToggleButtonSize();
            // Because size changes.
            revalidate();
        }

        // Item indexes may have changed, so the first item becomes current again.
        current = 0;
        reconfigureToggleButton();
        editingContextChanged();
    }

    // ----------------------------------------

    /**
     * {@inheritDoc}
     */
    public void setHelpId(String helpId)
    {
        this.helpId = helpId;
    }

    /**
     * {@inheritDoc}
     */
    public String getHelpId()
    {
        return helpId;
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean isEditingContextSensitive()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public void initApp(App app, String id)
    {
        impl.app = app;
        this.id = id;
    }

    /**
     * {@inheritDoc}
     */
    public App getApp()
    {
        return impl.app;
    }

    /**
     * {@inheritDoc}
     */
    public String getId()
    {
        return id;
    }

    /**
     * {@inheritDoc}
     */
    public void applyPreferences()
    {
    }

    /**
     * {@inheritDoc}
     */
    public void flushPreferences()
    {
    }

    /**
     * {@inheritDoc}
     */
    public void saveStateChanged()
    {
    }

    /**
     * {@inheritDoc}
     */
    public void undoStateChanged()
    {
        // Nothing to do ...
    }

    /**
     * {@inheritDoc}
     */
    public void editingContextChanged()
    {
        boolean selected = false;
        boolean enabled = false;

        boolean menu = false;
        String toolTip = null;

        if (toggleShowsActiveTextStyle) {
            // The active item is the complete *menu*.

            int oldCurrent = current;

            // Falls back to item 0 when no style, or no item with that style, is found at the
            // selection.
            current = 0;

            DocumentView view = impl.updateSelectionInfo(textStyles);
            if (view != null) {
                TextStyle textStyle = impl.selectionInfo.targetStyle;
                if (textStyle != null) {
                    selected = true;

                    // Find menu item, if menu has more than one item.
                    TextStyleItem[] items = impl.items;
                    int n = items.length;
                    if (n > 1) {
                        for (int i = 0; i < n; ++i) {
                            // Styles are compared by identity, as TextStyle.fromString results
                            // are.
                            if (items[i].textStyle == textStyle) {
                                current = i;
                                break;
                            }
                        }
                    }
                }

                enabled = ToggleTextStyle.execute(true,
                                                  view,
                                                  impl.items[current].textStyle,
                                                  impl.selectionInfo);
            }

            // The button is reconfigured only when the current item changes, which avoids needless
            // repaints.
            if (current != oldCurrent) {
                reconfigureToggleButton();
            }
        } else {
            // The active item is the (main) *button*.

            DocumentView view = impl.updateSelectionInfo(textStyles);
            if (view != null) {
                int itemIndex = -1;

                TextStyle textStyle = impl.selectionInfo.targetStyle;
                if (textStyle != null) {
                    // Find menu item.
                    TextStyleItem[] items = impl.items;

                    int n = items.length;
                    for (int i = 0; i < n; ++i) {
                        if (items[i].textStyle == textStyle) {
                            itemIndex = i;
                            break;
                        }
                    }
                }

                // The button shows only the first item's style; when another item's style is
                // found, the menu button is highlighted and its tooltip names that item.
                if (itemIndex == 0) {
                    selected = true;
                } else if (itemIndex > 0) {
                    menu = true;
                    toolTip = impl.items[itemIndex].toolTip;
                }

                enabled = ToggleTextStyle.execute(true,
                                                  view,
                                                  impl.items[0].textStyle,
                                                  impl.selectionInfo);
            }
        }

        toggleButton.setSelected(selected);
        toggleButton.setEnabled(enabled);

        if (menuButton != null) {
            menuButton.setSelected(menu);
            menuButton.setToolTipText(toolTip);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void activeEditorChanged()
    {
        // Nothing to do ...
    }

    /**
     * {@inheritDoc}
     */
    public void validityStateChanged()
    {
        // Nothing to do ...
    }

    /**
     * {@inheritDoc}
     */
    public void namespacePrefixesChanged()
    {
        // Nothing to do ...
    }

    /**
     * {@inheritDoc}
     */
    public void destroyApp()
    {
    }

    // ----------------------------------------
}
