/*
 * Base Swing action that keeps its label, mnemonic, accelerator, icons, tool tip and selection
 * state in the AbstractAction key/value table, and sends actionPerformed to the subclass's doIt.
 * The static helpers read the modifier masks of an ActionEvent to tell shift, control and right
 * clicks apart, with special cases for Mac OS. initApp binds the owning App and id.
 * Editing-context and active-editor changes re-run the subclass's updateEnabled, while the other
 * AppPart callbacks do nothing at this level.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.SystemUtil;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
   Most actions supported by this application kit extend this class.
   
   <p>
   
   Basically, an action is an ActionListener as well as basic metadata
   about this action: label, mnemonic, accelerator, icons and tool tip.
*/
public abstract class AppAction extends AbstractAction
    implements AppPart
{
    /**
     * Extra value keys holding the two icons that setSelected swaps into SMALL_ICON, depending on
     * the new selection state.
     */
    public static final String SELECTED_ICON_KEY = "XXE_SELECTED_ICON_KEY";
    public static final String UNSELECTED_ICON_KEY = "XXE_UNSELECTED_ICON_KEY";

    /**
     * Sentinel meaning no mnemonic: setMnemonic stores null for it, and getMnemonic returns it
     * when no key is stored.
     */
    public static final char NO_MNEMONIC = '\0';
    
    protected App app;
    protected String id;

    public void actionPerformed(ActionEvent e)
    {
	doIt();
    }

    public static final boolean wasShiftClick(ActionEvent e)
    {
	final int SHIFT_MASK = ActionEvent.SHIFT_MASK;
	// Both the old-style and the extended button-1 masks are tested, so either form in the
	// modifiers counts as a left click.
	final int BUTTON1 = InputEvent.BUTTON1_MASK | InputEvent.BUTTON1_DOWN_MASK;
	
	int mod = e.getModifiers();
	// Shift counts only with button 1 down, except on Mac OS where shift alone is enough; for
	// example, SHIFT_MASK alone on another system gives false.
	boolean shift = ((mod & SHIFT_MASK) != 0) && 
	    (((mod & BUTTON1) != 0) || SystemUtil.IS_MAC_OS);
	return shift;
    }

    public static final boolean wasCtrlClick(ActionEvent e)
    {
	final int CTRL_MASK = ActionEvent.CTRL_MASK;
	final int BUTTON1 = InputEvent.BUTTON1_MASK | InputEvent.BUTTON1_DOWN_MASK;
	
	int mod = e.getModifiers();
	// Same rule as wasShiftClick, applied to the control modifier.
	boolean ctrl = ((mod & CTRL_MASK) != 0) && 
	    (((mod & BUTTON1) != 0) || SystemUtil.IS_MAC_OS);
	return ctrl;
    }

    public static final boolean wasRightClick(ActionEvent e)
    {
	// Mac OS never reports a right click through this helper.
	if (SystemUtil.IS_MAC_OS)
	{
	    return false;
	}

	final int META_AND_BUTTON3 = ActionEvent.META_MASK|InputEvent.BUTTON3_DOWN_MASK;
	// The test is != 0 on the combined mask, so either META_MASK or BUTTON3_DOWN_MASK alone makes
	// this true.
	return ((e.getModifiers() & META_AND_BUTTON3) != 0);
    }

    public abstract void doIt();
    public abstract void updateEnabled();

    public void setLabel(String label)
    {
	putValue(NAME, label);
    }

    public String getLabel()
    {
	return (String) getValue(NAME);
    }

    public String getDialogTitle()
    {
	String label = getLabel();
	return label == null ? null : DialogUtil.dialogTitle(label);
    }
    
    public void setMnemonic(char mnemonic)
    {
	Integer key;

	if (mnemonic == NO_MNEMONIC)
	{
	    key = null;
	}
	else
	{	    
	    // Upper-cased so that 'f' and 'F' store the same key value; getMnemonic then returns the
	    // upper-case form.
	    key = new Integer(Character.toUpperCase(mnemonic));
	}

	putValue(MNEMONIC_KEY, key);
    }

    /**
     @return NO_MNEMONIC if no mnemonic.
     */
    public char getMnemonic()
    {
	Integer key = (Integer) getValue(MNEMONIC_KEY);
	return key == null ? NO_MNEMONIC : (char) key.intValue();
    }

    public void setMnemonicIndex(int index)
    {
	Integer key;

	// Any negative index clears the key, and getMnemonicIndex then reports -1.
	if (index < 0)
	{
	    key = null;
	}
	else
	{	    
	    key = new Integer(index);
	}

	putValue(DISPLAYED_MNEMONIC_INDEX_KEY, key);
    }

    public int getMnemonicIndex()
    {
	Integer key = (Integer) getValue(DISPLAYED_MNEMONIC_INDEX_KEY);
	return key == null ? -1 : key.intValue();
    }

    public void setIcon(Icon icon)
    {
	putValue(SMALL_ICON, icon);
    }

    public Icon getIcon()
    {
	return (Icon) getValue(SMALL_ICON);
    }

    public void setAccelerator(KeyStroke accelerator)
    {
	putValue(ACCELERATOR_KEY, accelerator);
    }

    public KeyStroke getAccelerator()
    {
	return (KeyStroke) getValue(ACCELERATOR_KEY);
    }

    public void setToolTip(String toolTip)
    {
	putValue(SHORT_DESCRIPTION, toolTip);
    }

    public String getToolTip()
    {
	return (String) getValue(SHORT_DESCRIPTION);
    }

    public void setSelected(boolean selected)
    {
	Boolean key;
	Icon icon;

	if (selected)
	{
	    key = Boolean.TRUE;
	    // SMALL_ICON is overwritten with the matching icon even when that icon was never set.
	    icon = (Icon) getValue(AppAction.SELECTED_ICON_KEY);
	}
	else
	{
	    key = Boolean.FALSE;
	    icon = (Icon) getValue(AppAction.UNSELECTED_ICON_KEY);
	}

	putValue(SELECTED_KEY, key);
	putValue(SMALL_ICON, icon);
    }

    public boolean isSelected()
    {
	Boolean key = (Boolean) getValue(SELECTED_KEY);
	// A missing value reads as not selected.
	return key == null ? false : key.booleanValue();
    }

    public void setSelectedIcon(Icon icon)
    {
	putValue(SELECTED_ICON_KEY, icon);
    }

    public Icon getSelectedIcon()
    {
	return (Icon) getValue(SELECTED_ICON_KEY);
    }

    public void setUnselectedIcon(Icon icon)
    {
	putValue(UNSELECTED_ICON_KEY, icon);
    }

    public Icon getUnselectedIcon()
    {
	return (Icon) getValue(UNSELECTED_ICON_KEY);
    }

    /**
       Sets disabled, disabled-selected, etc. icons on specified button.
       
       @param button Button whose icons must be set.
       
       @see #setIcon
       @see #setSelectedIcon
       @see com.obdelio.guiutil.IconResource#setDisabledIcon
    */
    public void setDisabledIcons(AbstractButton button)
    {
	// Disabled icons are derived from whatever icons are set when this runs, so call it after
	// setIcon and setSelectedIcon.
	IconResource.setDisabledIcon(button, getIcon());
	IconResource.setDisabledSelectedIcon(button, getSelectedIcon());
    }

    // AppPart ------------------------------------------------------------

    public void initApp(App app, String id)
    {
	this.app = app;
	this.id = id;
    }

    public App getApp()
    {
	return app;
    }
    
    public String getId()
    {
	return id;
    }

    /**
     * The preference and state callbacks below are empty here, so subclasses override only the
     * ones they need.
     */
    public void applyPreferences()
    {
    }    

    public void flushPreferences()
    {
    }    
    
    public void namespacePrefixesChanged()
    {
    }

    public boolean isEditingContextSensitive()
    {
	return false;
    }

    public void editingContextChanged()
    {
	// Both context callbacks re-evaluate enablement through the subclass's updateEnabled.
	updateEnabled();
    }

    public void activeEditorChanged()
    {
	updateEnabled();
    }

    public void saveStateChanged()
    {	
    }

    public void validityStateChanged()
    {	
    }

    public void undoStateChanged()
    {	
    }

    public void destroyApp()
    {	
    }    
}
