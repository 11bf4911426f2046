package com.obdelio.xmledit.dialog;

import com.obdelio.util.Localizer;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

/**
 * @exclude
 */
final class Msg
{
    /**
     * A single Localizer, tied to this class, serves every message of the package.
     */
    private static Localizer localizer = new Localizer(
	com.obdelio.xmledit.dialog.Msg.class);

    public static String msg(String id) 
    {
	return localizer.msg(id);
    }
	
    /**
     * These overloads only pass zero to five arguments through to the Localizer, which inserts
     * them into the looked-up message.
     */
    public static String msg(String id, Object arg0) 
    {
	return localizer.msg(id, arg0);
    }
	
    public static String msg(String id, Object arg0, Object arg1) 
    {
	return localizer.msg(id, arg0, arg1);
    }
	
    public static String msg(String id, Object arg0, Object arg1, Object arg2) 
    {
	return localizer.msg(id, arg0, arg1, arg2);
    }
	
    public static String msg(String id, Object arg0, Object arg1, Object arg2,
	Object arg3) 
    {
	return localizer.msg(id, arg0, arg1, arg2, arg3);
    }
	
    public static String msg(String id, Object arg0, Object arg1, Object arg2,
	Object arg3, Object arg4) 
    {
	return localizer.msg(id, arg0, arg1, arg2, arg3, arg4);
    }

    /**
     * Looks up the message identified by <var>id</var> and returns it 
     * as a button label. Also see 
     * {@link DialogUtil#buttonLabel DialogUtil.buttonLabel}.
     */
    public static String buttonLabel(String id)
    {
	// The message text itself is turned into a button label by DialogUtil.
	return DialogUtil.buttonLabel(msg(id));
    }

    /**
     * Looks up the message identified by <var>id</var> and uses it 
     * to set the mnemonic of <var>button</var>.
     */
    public static void setMnemonic(AbstractButton button, String id)
    {
	DialogUtil.setMnemonic(button, msg(id));
    }

    /**
     * Looks up the message identified by <var>id</var> and uses it 
     * to set the displayed mnemonic of <var>label</var>.
     */
    public static void setDisplayedMnemonic(JLabel label, String id)
    {
	DialogUtil.setDisplayedMnemonic(label, msg(id));
    }
}
