package com.obdelio.xmleditapp.xhtml;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

/**
 * Utility class for grouping buttons. Use this class when the buttons to be
 * grouped may not be consecutive in their container.
 *
 * <p>Furthermore this utility class defines a way to programmatically
 * deselect buttons that are placed inside <code>ButtonGroup</code>s. In
 * general, <code>AbstractButton</code> which are inside
 * <code>ButtonGroup</code> cannot be programmatically deselected
 * (<code>AbstractButton.doClick</code> and
 * <code>AbstractButton.setSelected(false)</code> do not actually deselect
 * any button from its <code>ButtonGroup</code>).
 *
 * <p>When you intend to use this utility class, you must not put the 
 * <code>AbstractButton</code>s you want to group into a 
 * <code>ButtonGroup</code>.
 */
public class ButtonGroupUtil
{
    /**
     * Add an <code>AbstractButton</code> to a group of buttons. Two
     * <code>AbstractButton</code>s which have the same <code>name</code> and
     * <code>namespace</code> arguments are actually members of the same
     * group. When <code>button</code> is currently selected and another
     * button of the group is already selected, <code>button</code> is
     * deselected.
     *
     * @param button button to be added to a button group.
     *
     * @param namespace name space for <code>name</code>. May be 
     * <code>null</code>. <code>(namespace, name)</code> defines the group 
     * that <code>button</code> belongs to.
     *
     * @param name name used for identifying this button's group.
     *
     * @see #removeFromButtonGroup
     */
    public static final void addToButtonGroup(AbstractButton button,
        Object namespace, String name)
    {
        // probe is a shared static key reused for lookups, so these methods are not safe to call
        // from several threads at once.
        probe.namespace = namespace;
        probe.name = name;

        ButtonGroupInfo buttonGroupInfo = 
            (ButtonGroupInfo) buttonGroups.get(probe);

        if (buttonGroupInfo == null)
        {
            buttonGroupInfo = new ButtonGroupInfo(namespace, name);
            // The group info is used as both key and value, so a later lookup through probe
            // returns the stored instance.
            buttonGroups.put(buttonGroupInfo, buttonGroupInfo);
        }

        // A button added while selected is deselected when its group already has a selected
        // button, so the group keeps one selection.
        if (button.isSelected())
        {
            // Keep the current selection of the group, if any.
            AbstractButton selectedButton = null;
            // The hidden deselector starts selected, so a new group already has a selected button:
            // a selected button added to an empty group is deselected too.
            Enumeration e = buttonGroupInfo.buttonGroup.getElements();

            while (e.hasMoreElements())
            {
                AbstractButton b = (AbstractButton) e.nextElement();

                if (b.isSelected())
                {
                    selectedButton = b;
                    break;
                }
            }

            if (selectedButton != null)
                button.setSelected(false);
        }

        buttonGroupInfo.buttonGroup.add(button);

        // The client property lets setSelected find the group from the button alone.
        button.putClientProperty(BUTTON_GROUP_PROPERTY, buttonGroupInfo);
    }

    /**
     * Remove an <code>AbstractButton</code> from its group of buttons.
     *
     * <p>If the group of buttons of <code>button</code> happens to become
     * empty, all internal data in <code>ButtonGroupUtil</code> regarding
     * these buttons is removed.
     *
     * <p>It is not an error to invoke the 
     * <code>removeFromButtonGroup(button, namespace, name)</code> method on
     * a button which does not belong to any group of buttons.
     *
     * @param button button for which data used by <code>ButtonGroupUtil</code>
     * should be removed.
     *
     * @param namespace name space for <code>name</code>. May be 
     * <code>null</code>. <code>(namespace, name)</code> defines the group 
     * that <code>button</code> belongs to.
     *
     * @param name name used for identifying this button's group.
     *
     * @see #addToButtonGroup
     */
    public static final void removeFromButtonGroup(AbstractButton button,
        Object namespace, String name)
    {
        probe.namespace = namespace;
        probe.name = name;

        ButtonGroupInfo buttonGroupInfo = 
            (ButtonGroupInfo) buttonGroups.get(probe);

        if (buttonGroupInfo == null)
            return;

        buttonGroupInfo.buttonGroup.remove(button);

        button.putClientProperty(BUTTON_GROUP_PROPERTY, null);

        // A count of one means only the deselector is left, so the group entry is dropped; probe
        // equals the stored key.
        if (buttonGroupInfo.buttonGroup.getButtonCount() == 1)
        {
            // Only "deselector" remains.
            buttonGroups.remove(probe);
        }
    }

    /**
     * Select or deselect an <code>AbstractButton</code>.
     *
     * <p>When the provided <code>button</code> is a button in a button group
     * and is to be deselected, this method explicitly selects the
     * <code>JRadioButton</code> used internally for deselecting buttons in
     * this group.
     *
     * @param button button to be selected/deselected.
     *
     * @param selected if <code>button</code> is currently in some button group
     * and <code>selected</code> is <code>false</code>, select some internal
     * <code>JRadioButton</code> which will cause all buttons in this group to
     * be deselected.
     *
     * @see #addToButtonGroup
     * @see #removeFromButtonGroup
     */
    public static final void setSelected(AbstractButton button, 
        boolean selected)
    {
        ButtonGroupInfo buttonGroupInfo = (ButtonGroupInfo)
            button.getClientProperty(BUTTON_GROUP_PROPERTY);

        if (buttonGroupInfo == null)
        {
            button.setSelected(selected);
        }
        else
        {
            if (selected)
                button.setSelected(selected);
            else
                buttonGroupInfo.deselector.setSelected(true);
        }
    }

// Private
//--------

    /** Used to hold data used internally by ButtonGroupUtil. */
    private static final class ButtonGroupInfo
    {
        /**
         * Used only for probe, whose fields are set before each lookup; hashCode needs a non-null
         * name.
         */
        public ButtonGroupInfo()
        {
            // NOP
        }

        /** namespace + name identifies a button group. */
        public ButtonGroupInfo(Object namespace, String name)
        {
            this.namespace = namespace;
            this.name = name;

            buttonGroup = new ButtonGroup();
            // The deselector is created selected and never shown; it is the group's "nothing
            // selected" state.
            deselector = new JRadioButton("", true);
            buttonGroup.add(deselector);
        }

        public int hashCode()
        {
            // namespace is hashed by identity to match equals, which compares it with ==; name
            // must not be null.
            return System.identityHashCode(namespace) ^ name.hashCode();
        }

        public boolean equals(Object o)
        {
            if (o != null && o instanceof ButtonGroupInfo)
            {
                ButtonGroupInfo info = (ButtonGroupInfo) o;

                return (namespace == info.namespace &&
                    name.equals(info.name));
            }
            else
            {
                return false;
            }
        }

        /** Name space for "name", compared by identity. */
        public Object namespace;

        /** String used for identifying this button's group. */
        public String name;

        public ButtonGroup buttonGroup;

        /** Button always in "deselector" button group. */
        public JRadioButton deselector;
    }

    private static Hashtable buttonGroups = new Hashtable();

    /** Used to probe "buttonGroups". */
    private static ButtonGroupInfo probe = new ButtonGroupInfo();

    /** 
     * Name of client property used for storing a ButtonGroupInfo instance
     * with each button that has been added to a group of buttons.
     */
    private static final String BUTTON_GROUP_PROPERTY =
        "com.obdelio.xmleditapp.xhtml.BUTTON_GROUP";
}
