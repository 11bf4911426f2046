/*
 * Holds the trigger of a binding: either a sequence of user inputs or an app event name. check
 * enforces the rules: a non-empty name, or else a non-empty sequence that is either all keyboard
 * inputs or exactly one mouse input. equals and hashCode look only at the trigger, so two bindings
 * with the same trigger but different actions are equal. The static helpers give an
 * order-independent hash, element-wise equality and space-separated text for input arrays.
 */
package com.obdelio.xmledit.gadget;

/**
   Base class for {@link com.obdelio.xmledit.gadget.Binding Binding}.
*/
public abstract class BindingBase
{
    /**
     * Each constructor sets one of these two fields and nulls the other. If userInputs itself is
     * passed as null, both end up null, and check then fails with the app event name message.
     */
    protected UserInput[] userInputs;
    protected String appEventName;

    protected BindingBase(UserInput[] userInputs)
    {
        this.userInputs = userInputs;
        this.appEventName = null;
    }

    protected BindingBase(String appEventName)
    {
        this.appEventName = appEventName;
        userInputs = null;
    }

    protected void check()
        throws IllegalArgumentException
    {
        if (userInputs == null) {
            if (appEventName == null || appEventName.length() == 0) {
                throw new IllegalArgumentException(
                    "missing or empty app. event name");
            }
        } else {
            if (userInputs.length == 0) {
                throw new IllegalArgumentException(
                    "empty user input sequence");
            }

            // Mouse event id 508 marks a keyboard input. A keyboard
            // sequence must contain only keyboard inputs; a mouse
            // input cannot be part of a sequence.

            if (userInputs[0].getMouseEventId() == 508) {
                // The loop starts at index 0, so the first input is checked again. Any later input
                // that is not a keyboard input rejects the whole sequence.
                for (int i = 0; i < userInputs.length; ++i) {
                    if (userInputs[i].getMouseEventId() != 508) 
                    {
                        throw new IllegalArgumentException(
                            "cannot mix mouse and keyboard inputs in the same sequence");
                    }
                }
            } else {
                // A single mouse input is accepted, but two mouse clicks in a row are rejected.
                if (userInputs.length > 1) {
                    throw new IllegalArgumentException(
                        "cannot bind an action to a sequence of mouse inputs");
                }
            }
        }
    }

    public UserInput[] getUserInputs() { return userInputs; }
    public String getAppEventName() { return appEventName; }

    public boolean isAppEventBinding() { return (appEventName != null); }

    public boolean isKeyBinding()
    {
        // Reads userInputs[0], which relies on check having rejected an empty array.
        return (userInputs != null) &&
            (userInputs[0].getMouseEventId() == 508);
    }

    public boolean isMouseBinding()
    {
        return (userInputs != null) &&
            (userInputs[0].getMouseEventId() != 508);
    }

    public int hashCode()
    {
        // An app-event binding hashes as its name does, which agrees with hasSameTrigger comparing
        // names.
        return (userInputs == null) ?
            appEventName.hashCode() : hashCode(userInputs);
    }

    public boolean equals(Object object)
    {
        if (object != null && object instanceof BindingBase) {
            BindingBase other = (BindingBase) object;
            return hasSameTrigger(other);
        } else {
            return false;
        }
    }

    /**
     * Two app-event triggers compare by name, and two input triggers compare element by element. A
     * mixed pair is always different.
     */
    public boolean hasSameTrigger(BindingBase binding)
    {
        if (userInputs == null) {
            if (binding.appEventName == null) {
                return false;
            } else {
                return appEventName.equals(binding.appEventName);
            }
        } else {
            if (binding.userInputs == null) {
                return false;
            } else {
                return equals(userInputs, binding.userInputs);
            }
        }
    }

    public String triggerToString()
    {
        return (userInputs == null) ?
            appEventName : toString(userInputs);
    }

    /**
     * XOR ignores order, so "c-k c-c" and "c-c c-k" hash the same while equals still tells them
     * apart. Two equal inputs cancel out to 0.
     */
    public static int hashCode(UserInput[] userInputs)
    {
        int hash = 0;
        if (userInputs != null) {
            for (int i = 0; i < userInputs.length; ++i) {
                hash ^= userInputs[i].hashCode();
            }
        }
        return hash;
    }

    public static boolean equals(
        UserInput[] userInputs1, UserInput[] userInputs2)
    {
        if (userInputs1 == null) {
            return (userInputs2 == null);
        } else {
            if (userInputs2 == null) {
                return false;
            } else {
                if (userInputs1.length != userInputs2.length) {
                    return false;
                } else {
                    for (int i = 0; i < userInputs1.length; ++i) {
                        if (!userInputs1[i].equals(userInputs2[i])) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        }
    }

    /**
     * Returns "" for null. Otherwise each input writes itself into the shared buffer, separated by
     * single spaces, as in "c-k c-c".
     */
    public static String toString(UserInput[] userInputs)
    {
        if (userInputs == null) {
            return "";
        } else {
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < userInputs.length; ++i) {
                if (i > 0) {
                    buffer.append(' ');
                }
                userInputs[i].toString(buffer);
            }

            return buffer.toString();
        }
    }
}
