package com.obdelio.xmledit.gadget;

/**
 * A Gadget which can be collapsed out of the layout, so that it takes no
 * screen space, or expanded back into the layout.
 */
public interface 
CollapsibleGadget
{
    /**
     * Checks if gadget can be collapsed.
     *
     * @return <tt>true</tt> if gadget can be collapsed, <tt>false</tt>
     * otherwise.
     */
    public boolean
    isCollapsible();

    /**
     * Changes the collapsed state of this gadget.
     *
     * @param collapsed <tt>true</tt> to collapse gadget, <tt>false</tt> to
     * expand gadget.
     */
    public void
    setCollapsed(boolean collapsed);

    /**
     * Checks if gadget is collapsed.
     *
     * @return <tt>true</tt> if gadget is collapsed, <tt>false</tt>
     * otherwise.
     */
    public boolean
    isCollapsed();
}
