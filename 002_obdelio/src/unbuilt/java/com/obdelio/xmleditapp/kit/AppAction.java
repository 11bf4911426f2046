package com.obdelio.xmleditapp.kit;

import com.obdelio.guiutil.DialogUtil;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * An abstract class extending AbstractAction and implementing AppPart. Each
 * concrete subclass is supposed to implement doIt(), which gets invoked when
 * the action is performed (note that there's no need to implement
 * actionPerformed()), and updateEnabled().
 */
abstract public class AppAction extends AbstractAction implements AppPart {
    /** No mnemonic.*/
    public static final char NO_MNEMONIC = '\0';

    protected App app;
    protected String id;

    /**
     * Performs this action.
     */
    public abstract void doIt();

    /**
     * Invokes doIt().
     *
     * @param evt an action event.
     */
    public void actionPerformed(ActionEvent evt) {
	// doIt() is not passed the event, so a subclass that needs it, for example to call
	// wasShiftClick(), must override actionPerformed() itself.
	doIt();
    }

    /**
     * Tells whether this action was invoked by clicking mouse button 1
     * while holding Shift.
     *
     * @param evt a non-null action event.
     * @return true if both the Shift modifier and the mouse button 1 modifier
     * are set.
     */
    public static final boolean wasShiftClick(ActionEvent evt) {
	final int modifiers = evt.getModifiers();
	// Both the old-style BUTTON1_MASK and the extended BUTTON1_DOWN_MASK are tested, so either
	// form of modifiers counts. Shift pressed during keyboard activation sets no button bit and
	// yields false.
	return ((modifiers & ActionEvent.SHIFT_MASK) != 0)
	    && ((modifiers & (InputEvent.BUTTON1_MASK |
			      InputEvent.BUTTON1_DOWN_MASK)) != 0);
    }

    /**
     * Set the label of this action.
     *
     * @param label a label.
     */
    public void setLabel(String label) {
	putValue(NAME, label);
    }

    /**
     * Get the label of this action.
     *
     * @return the label.
     */
    public String getLabel() {
	return (String) getValue(NAME);
    }

    /**
     * Get DialogUtil.dialogTitle(getLabel()).
     */
    protected String getDialogTitle() {
	return DialogUtil.dialogTitle(getLabel());
    }

    /**
     * Set the mnemonic of this action.
     *
     * @param mnemonic a char. Automatically converted to upper-case. NO_MNEMONIC
     * to disable mnemonics.
     */
    public void setMnemonic(char mnemonic) {
	Integer mnemonicKeyValue = null;

	if (mnemonic != NO_MNEMONIC) {
	    // Upper-casing makes 'a' and 'A' store the same value, which matches the Swing key code
	    // for that letter.
	    mnemonic = Character.toUpperCase(mnemonic);
	    mnemonicKeyValue = new Integer(mnemonic);
	}

	// Storing null removes the mnemonic entirely; getMnemonic() maps that null back to
	// NO_MNEMONIC.
	putValue(MNEMONIC_KEY, mnemonicKeyValue);
    }

    /**
     * Get the mnemonic of this action.
     *
     * @return a char. NO_MNEMONIC if mnemonics are disabled for this action.
     */
    public char getMnemonic() {
	char mnemonic;

	Integer mnemonicKeyValue = (Integer) getValue(MNEMONIC_KEY);

	if (mnemonicKeyValue == null) {
	    mnemonic = NO_MNEMONIC;
	} else {
	    // The value is narrowed from int to char. A value put under MNEMONIC_KEY by other code
	    // must be an Integer, or the cast above throws ClassCastException.
	    mnemonic = (char) mnemonicKeyValue.intValue();
	}

	return mnemonic;
    }

    /**
     * Set the icon of this action.
     *
     * @param icon an icon.
     */
    public void setIcon(Icon icon) {
	putValue(SMALL_ICON, icon);
    }

    /**
     * Get the icon of this action.
     *
     * @return the icon.
     */
    public Icon getIcon() {
	return (Icon) getValue(SMALL_ICON);
    }

    /**
     * Set the accelerator of this action.
     *
     * @param keyStroke a KeyStroke. Use null to disable accelerators.
     */
    public void setAccelerator(KeyStroke keyStroke) {
	putValue(ACCELERATOR_KEY, keyStroke);
    }

    /**
     * Get the accelerator of this action.
     *
     * @return a KeyStroke. null if no accelerator is defined for this action.
     */
    public KeyStroke getAccelerator() {
	return (KeyStroke) getValue(ACCELERATOR_KEY);
    }

    /**
     * Set the tool tip of this action.
     *
     * @param text a tool tip.
     */
    public void setToolTip(String text) {
	putValue(SHORT_DESCRIPTION, text);
    }

    /**
     * Get the tool tip of this action.
     *
     * @return the tool tip.
     */
    public String getToolTip() {
	return (String) getValue(SHORT_DESCRIPTION);
    }

    //////////////////////////////////////////////////////////////////////////
    // AppPart implementation
    //////////////////////////////////////////////////////////////////////////

    /**
     * Stores the specified app and id.
     */
    public void initApp(App app, String id) {
	// Repeated calls are not rejected: the last app and id win.
	this.app = app;
	this.id = id;
    }

    public App getApp() {
	return app;
    }

    public String getId() {
	return id;
    }

    public void applyPreferences() {
    }

    public void flushPreferences() {
    }

    public void namespacePrefixesChanged() {
    }

    public void saveStateChanged() {
    }

    public void validityStateChanged() {
    }

    public void undoStateChanged() {
    }

    public boolean isEditingContextSensitive() {
	return false;
    }

    public void editingContextChanged() {
	// Both notifications default to updateEnabled(), so a typical subclass only has to implement
	// doIt() and updateEnabled().
	updateEnabled();
    }

    public void activeEditorChanged() {
	updateEnabled();
    }

    /**
     * Update the enabled state of this action.
     *
     * @see #isEditingContextSensitive
     * @see #editingContextChanged
     * @see #activeEditorChanged
     */
    public abstract void updateEnabled();

    /**
     * Does nothing.
     */
    public void destroyApp() {
    }
}
