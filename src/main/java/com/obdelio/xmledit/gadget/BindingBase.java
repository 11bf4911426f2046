package com.obdelio.xmledit.gadget;

/**
 * A <i>trigger</i>/<i>action</i> association.
 *
 * @see Binding
 */
public abstract class
BindingBase
{
    /**
     * Creates a BindingBase which associates an array of
     * <tt>UserInput</tt>s with an action which is specific to
     * the derived class.
     *
     * @param userInputs the user input sequence used as a trigger
     */
    protected
    BindingBase(UserInput[] userInputs)
    {
        // The array is kept as given, not copied, so later changes by the caller change this
        // trigger.
        this.userInputs = userInputs;
        this.appEventName = null;
    }

    /**
     * Creates a BindingBase which associates an application event name with an
     * action which is specific to the derived class.
     *
     * @param appEventName application event name used as a trigger
     */
    protected
    BindingBase(String appEventName)
    {
        this.appEventName = appEventName;
        this.userInputs = null;
    }

    /**
     * Validates BindingBase. Called by derived classes's constructors.
     */
    protected void
    check()
        throws IllegalArgumentException
    {
        // A null userInputs marks an app event binding. Only the appEventName constructor leaves
        // it null.
        if (userInputs == null) {
            // AppEvent binding.

            // Invalid or empty app. event name.
            if ((appEventName == null) || (appEventName.length() == 0)) {
                throw new IllegalArgumentException(
"missing or empty app. event name");
            }
        } else {
            // Other bindings.

            // Empty user input sequence.
            if (userInputs.length == 0) {
                throw new IllegalArgumentException(
"empty user input sequence");
            }

            // 508 is the mouse event ID of a keyboard user input.
            if (userInputs[0].getMouseEventId() != UserInput.NOT_A_MOUSE_EVENT) {
                // Mouse binding.

                // Cannot bind to a mouse input a sequence of mouse inputs.
                if (userInputs.length > 1) {
                    throw new IllegalArgumentException(
"cannot bind an action to a sequence of mouse inputs");
                }
            } else {
                // Keyboard binding.

                // Cannot mix mouse and keyboard inputs in the same sequence.
                for (int i = 0; i < userInputs.length; ++i) {
                    if (userInputs[i].getMouseEventId() != UserInput.NOT_A_MOUSE_EVENT) {
                        throw new IllegalArgumentException(
"cannot mix mouse and keyboard inputs in the same sequence");
                    }
                }
            }
        }
    }

    /**
     * Retrieves binding trigger.
     *
     * @return binding trigger. May be <tt>null</tt> if this is an
     * <i>app. event</i> binding (i.e. if <tt>isAppEventBinding</tt> returns
     * <tt>true</tt>). Otherwise, a non-<tt>null</tt> array of non-null
     * <tt>UserInput</tt>s.
     */
    public UserInput[]
    getUserInputs()
    {
        return userInputs;
    }

    /**
     * Retrieves binding trigger.
     *
     * @return binding trigger. May be <tt>null</tt> if this is <i>not</i> an
     * <i>app. event</i> binding. Otherwise, non-<tt>null</tt> <i>app. event</i>
     * name.
     */
    public String
    getAppEventName()
    {
        return appEventName;
    }

    /**
     * Tells if this is an <i>application event</i> binding or not.
     *
     * @return <tt>true</tt> if this is an <i>application event</i>
     * binding, <tt>false</tt> if this is <i>not</i> an <i>application
     * event</i> binding.
     */
    public boolean
    isAppEventBinding()
    {
        return appEventName != null;
    }

    /**
     * Tells if this is a <i>mouse</i> binding or not.
     *
     * @return <tt>true</tt> if this is a <i>mouse</i>
     * binding, <tt>false</tt> if this is <i>not</i> a <i>mouse</i> binding.
     */
    public boolean
    isMouseBinding()
    {
        return userInputs != null && 
            userInputs[0].getMouseEventId() != UserInput.NOT_A_MOUSE_EVENT;
    }

    /**
     * Tells if this is a <i>key</i> binding or not.
     *
     * @return <tt>true</tt> if this is a <i>key</i>
     * binding, <tt>false</tt> if this is <i>not</i> a <i>key</i> binding.
     */
    public boolean
    isKeyBinding()
    {
        return userInputs != null && 
            userInputs[0].getMouseEventId() == UserInput.NOT_A_MOUSE_EVENT;
    }

    /**
     * Retrieves a hash code value for the trigger part of
     * BindingBase.
     *
     * @return a hash code value for the trigger part of
     * BindingBase.
     */
    @Override
    public int
    hashCode()
    {
        // The app event branch relies on check() having rejected a null name. Otherwise this
        // throws.
        return userInputs == null ? 
            appEventName.hashCode() : hashCode(this.userInputs);
    }

    /**
     * Compares BindingBase to an existing object.
     * Only the <i>trigger</i> part of BindingBase is compared.
     */
    @Override
    public boolean
    equals(Object object)
    {
        // Equality covers only the trigger, so two bindings with different commands but the same
        // inputs are equal, and a hashed set keeps only one of them.
        return object == null || !(object instanceof BindingBase) ?
            false : hasSameTrigger((BindingBase) object);
    }

    /**
     * Tells if the trigger part of this BindingBase has the same trigger
     * part as another BindingBase, or not.
     *
     * @param other the other BindingBase
     *
     * @return <tt>true</tt> if this BindingBase has the same trigger
     * part as <i>other</i>, <tt>false</tt> otherwise.
     */
    public boolean
    hasSameTrigger(BindingBase other)
    {
        // An app event binding never equals an input binding, even when the app event name matches
        // the text of the inputs.
        return this.userInputs == null ? 
            (other.appEventName == null ? false : 
             appEventName.equals(other.appEventName)) : 
            (other.userInputs == null ? false : 
             equals(this.userInputs, other.userInputs));
    }

    /**
     * Retrieves a string representation <i>trigger</i> part of this
     * BindingBase.
     *
     * @return a string representation of the <i>trigger</i> part of this
     * BindingBase.
     */
    public String
    triggerToString()
    {
        return userInputs == null ? 
            appEventName : toString(this.userInputs);
    }

    /**
     * Retrieves a hash code value for an array of user inputs.
     *
     * @return hash code value for an array of user inputs.
     */
    public static int
    hashCode(UserInput[] inputs)
    {
        int code = 0;

        if (inputs != null) {
            for (int i = 0; i < inputs.length; ++i) {
                // XOR does not depend on order, so reordered sequences collide, though equals
                // still tells them apart. A key repeated twice cancels to 0. For example, the hash
                // of {A, A} equals the hash of {}.
                code ^= inputs[i].hashCode();
            }
        }

        return code;
    }

    /**
     * Compares two arrays of user inputs for equality.
     *
     * @return <tt>true</tt> if the two arrays of user inputs are equal,
     * <tt>false</tt> otherwise.
     */
    public static boolean
    equals(UserInput[] inputs1, UserInput[] inputs2)
    {
        // Two nulls compare equal, while a null and any array do not.
        if (inputs1 == null) return inputs2 == null;
        else if (inputs2 == null) return false;
        else if (inputs1.length != inputs2.length) return false;

        for (int i = 0; i < inputs1.length; ++i) {
            if (!inputs1[i].equals(inputs2[i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Retrieves a string representation of an array of user inputs.
     *
     * @return a string representation of <i>inputs</i>; an empty string
     * if <i>inputs</i> is <tt>null</tt>.
     */
    public static String
    toString(UserInput[] inputs)
    {
        if (inputs == null) {
            // null and an empty array both give "".
            return "";
        }

        StringBuilder buf = new StringBuilder();

        for (int i = 0; i < inputs.length; ++i) {
            if (i > 0) {
                buf.append(' ');
            }
            // Inputs are separated by single spaces, for example "A B" for a two-key sequence.
            inputs[i].toString(buf);
        }

        return buf.toString();
    }

    protected UserInput[] userInputs;
    protected String appEventName;
}
