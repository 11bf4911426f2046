package com.obdelio.xmleditapp.kit;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.SystemUtil;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

/**
 * AppAction is a base class for all actions.
 *
 */
public abstract class AppAction extends AbstractAction implements AppPart
{
    // Key
    public static final String SELECTED_ICON_KEY = "XXE_SELECTED_ICON_KEY";
    // Key
    public static final String UNSELECTED_ICON_KEY = "XXE_UNSELECTED_ICON_KEY";

    /**
     * A possible mnemonic value.
     * @see #setMnemonic(char)
     */
    public static final char NO_MNEMONIC = '\0';

    /**
     * Set by initApp; null until then.
     */
    protected App app;
    protected String id;

    // Lazily loaded resources.
    private static ImageIcon toggleOnIcon;
    private static ImageIcon toggleOffIcon;
 
    public AppAction()
    {
    }

    // ----------------------------------------------------------------------
    // Public utilities
    // ----------------------------------------------------------------------

    public void actionPerformed(ActionEvent event)
    {
        doIt();
    }

    /**
     * Shift plus button 1. On Mac OS the button check is waived, so any click with Shift counts.
     */
    public static final boolean wasShiftClick(ActionEvent event)
    {
        int modifiers = event.getModifiers();

        // Not button3.
        return (((modifiers & ActionEvent.SHIFT_MASK) != 0) &&
                (((modifiers & (InputEvent.BUTTON1_MASK |
                                InputEvent.BUTTON1_DOWN_MASK)) != 0) ||
                 SystemUtil.IS_MAC_OS));
    }

    /**
     * Same rule as wasShiftClick but for Ctrl.
     */
    public static final boolean wasCtrlClick(ActionEvent event)
    {
        int modifiers = event.getModifiers();

        // Not button3.
        return (((modifiers & ActionEvent.CTRL_MASK) != 0) &&
                (((modifiers & (InputEvent.BUTTON1_MASK |
                                InputEvent.BUTTON1_DOWN_MASK)) != 0) ||
                 SystemUtil.IS_MAC_OS));
    }

    /**
     * Always false on Mac OS; elsewhere the test is on button 3.
     */
    public static final boolean wasRightClick(ActionEvent event)
    {
        if (SystemUtil.IS_MAC_OS) {
            return false;
        }

        return ((event.getModifiers() & (InputEvent.BUTTON3_MASK | 
                                         InputEvent.BUTTON3_DOWN_MASK)) != 0);
    }

    /**
     * Invoked by overload of AbstractAction.actionPerformed.
     */
    public abstract void doIt();

    /**
     * Enables or disables both the containing action and its associated
     * "GUI Widgets" (toolbar button, menu item, etc.).
     */
    public abstract void updateEnabled();

    // Utilities for settings such the usual properties as Name, etc. ------
    // ---------------------------------------------------------------------

    /**
     * Sets Action.NAME to specified value.
     */
    public void setLabel(String label)
    {
        putValue(Action.NAME, label);
    }

    /**
     * Returns value of Action.NAME.
     */
    public String getLabel()
    {
        return (String) getValue(Action.NAME);
    }

    /**
     * Returns DialogUtil.dialogTitle(getLabel()).
     */
    public String getDialogTitle()
    {
        String label = getLabel();
        return (label == null ? null : DialogUtil.dialogTitle(label));
    }

    /**
     * Sets Action.MNEMONIC_KEY to specified value.
     */
    public void setMnemonic(char mnemonic)
    {
        Integer keyCode;

        // NO_MNEMONIC removes the mnemonic by storing null.
        if (mnemonic == NO_MNEMONIC) {
            keyCode = null;
        } else {
            // Upper-cased because Swing mnemonics are key codes, and letter key codes match
            // upper-case chars: 'f' is stored as 'F' (70).
            keyCode = new Integer(Character.toUpperCase(mnemonic));
        }

        putValue(Action.MNEMONIC_KEY, keyCode);
    }

    /**
     * Returns value of Action.MNEMONIC_KEY.
     */
    public char getMnemonic()
    {
        Integer keyCode = (Integer) getValue(Action.MNEMONIC_KEY);
        if (keyCode == null) {
            return NO_MNEMONIC;
        }

        // Returns the upper-case form, so setMnemonic('f') then getMnemonic() gives 'F'.
        return (char) keyCode.intValue();
    }

    /**
     * Sets Action.SWING_DISPLAYED_MNEMONIC_INDEX_KEY to specified value.
     */
    public void setMnemonicIndex(int i)
    {
        // A negative index clears the key; getMnemonicIndex() then gives -1.
        Integer index = (i < 0 ? null : new Integer(i));
        putValue(Action.DISPLAYED_MNEMONIC_INDEX_KEY, index);
    }

    /**
     * Returns value of Action.SWING_DISPLAYED_MNEMONIC_INDEX_KEY.
     */
    public int getMnemonicIndex()
    {
        Integer index = (Integer) getValue(Action.DISPLAYED_MNEMONIC_INDEX_KEY);
        return (index != null ? index.intValue() : -1);
    }

    /**
     * Sets Action.SMALL_ICON to specified value.
     */
    public void setIcon(Icon icon)
    {
        putValue(Action.SMALL_ICON, icon);
    }

    /**
     * Returns value of Action.SMALL_ICON.
     */
    public Icon getIcon()
    {
        return (Icon) getValue(Action.SMALL_ICON);
    }
    
    /**
     * Sets Action.ACCELERATOR_KEY to specified value.
     */
    public void setAccelerator(KeyStroke ks)
    {
        putValue(Action.ACCELERATOR_KEY, ks);
    }

    /**
     * Returns value of Action.ACCELERATOR_KEY.
     */
    public KeyStroke getAccelerator()
    {
        return (KeyStroke) getValue(Action.ACCELERATOR_KEY);
    }

    /**
     * Sets Action.SHORT_DESCRIPTION to specified value.
     */
    public void setToolTip(String tip)
    {
        putValue(Action.SHORT_DESCRIPTION, tip);
    }

    /**
     * Returns value of Action.SHORT_DESCRIPTION.
     */
    public String getToolTip()
    {
        return (String) getValue(Action.SHORT_DESCRIPTION);
    }

    /**
     * Sets both Action.SWING_SELECTED_KEY and Action.SMALL_ICON to
     * specified values.
     * @see #setSelectedIcon(Icon)
     * @see #setUnselectedIcon(Icon)
     */
    public void setSelected(boolean selected) 
    {
        // One small inconvenience of this method is that calling it 
        // triggers the corresponding PropertyChangeEvent twice: first
        // with property == Action.SWING_SELECTED_KEY then with property
        // == Action.SMALL_ICON (and vice versa). But programmer can deal
        // with these events w/o side effects.
        
        Boolean value;
        Icon icon;

        if (selected) {
            value = Boolean.TRUE;

            // The default toggle icons are used when no icon was set for this state.
            icon = (Icon) getValue(SELECTED_ICON_KEY);
            if (icon == null) {
                icon = getToggleOnIcon();
            }
        } else {
            value = Boolean.FALSE;

            icon = (Icon) getValue(UNSELECTED_ICON_KEY);
            if (icon == null) {
                icon = getToggleOffIcon();
            }
        }

        // Two property change events are fired, one per key.
        putValue(Action.SELECTED_KEY, value);
        putValue(Action.SMALL_ICON, icon);
    }

    /**
     * Loaded once on first use and shared by all actions.
     */
    private static Icon getToggleOnIcon()
    {
        // Not I18N.
        if (toggleOnIcon == null) {
            toggleOnIcon = new ImageIcon(AppAction.class.getResource("toggleOn.png"));
        }

        return toggleOnIcon;
    }

    private static Icon getToggleOffIcon()
    {
        // Not I18N.
        if (toggleOffIcon == null) {
            toggleOffIcon = new ImageIcon(AppAction.class.getResource("toggleOff.png"));
        }

        return toggleOffIcon;
    }

    /**
     * Returns value of Action.SWING_SELECTED_KEY.
     */
    public boolean isSelected()
    {
        // Unset means not selected.
        Boolean selected = (Boolean) getValue(Action.SELECTED_KEY);
        return (selected == null ? false : selected.booleanValue());
    }

    /**
     * Sets the icon you want getIcon() to return when isSelected()
     * returns true. What you want is that the icon readily describes
     * the impact of clicking the widget (the previous state is not
     * interesting anymore).
     */
    public void setSelectedIcon(Icon icon)
    {
        putValue(SELECTED_ICON_KEY, icon);
    }

    /**
     * @see #setSelectedIcon(Icon)
     */
    public Icon getSelectedIcon()
    {
        return (Icon) getValue(SELECTED_ICON_KEY);        
    }

    /**
     * Sets the icon you want getIcon() to return when isSelected()
     * returns false. What you want is that the icon readily describes
     * the impact of clicking the widget (the previous state is not
     * interesting anymore).
     */
    public void setUnselectedIcon(Icon icon)
    {
        putValue(UNSELECTED_ICON_KEY, icon);
    }

    /**
     * @see #setUnselectedIcon(Icon)
     */
    public Icon getUnselectedIcon()
    {
        return (Icon) getValue(UNSELECTED_ICON_KEY);            
    }

    /**
     * Sets the disabled and disabled-selected icons of the specified button
     * from the icon and the selected icon of this action.
     *
     * @see com.obdelio.guiutil.IconResource#setDisabledIcon
     */
    public void setDisabledIcons(AbstractButton button)
    {
        IconResource.setDisabledIcon(button, getIcon());
        IconResource.setDisabledSelectedIcon(button, getSelectedIcon());
    }

    // ----------------------------------------------------------------------
    // AppPart implementation
    // ----------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public void initApp(App app, String id)
    {
        this.app = app;
        this.id = id;
    }

    /**
     * {@inheritDoc}
     */
    public App getApp()
    {
        return app;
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
    public void destroyApp()
    {
    }

    // ----------------------------------------------------------------------
    // --> AppPartEventListener
    // ----------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public void namespacePrefixesChanged()
    {
        // Noop.
    }

    /**
     * {@inheritDoc}
     */
    public void saveStateChanged()
    {
        // Noop.
    }

    /**
     * {@inheritDoc}
     */
    public void validityStateChanged()
    {
        // Noop.
    }

    /**
     * {@inheritDoc}
     */
    public void undoStateChanged()
    {
        // Noop.
    }

    /**
     * {@inheritDoc}
     */
    public boolean isEditingContextSensitive()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void editingContextChanged()
    {
        // By default a context change only re-evaluates enabled state.
        updateEnabled();
    }

    /**
     * {@inheritDoc}
     */
    public void activeEditorChanged()
    {
        updateEnabled();
    }

    // <-- AppPartEventListener
}
