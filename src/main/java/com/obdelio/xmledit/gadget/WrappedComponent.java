package com.obdelio.xmledit.gadget;

/**
   The interface supported by all gadgets wrapping around a native component
   (a JComponent).
*/
public interface WrappedComponent
{
    /**
     * Associates the ComponentWrapper holding the native component this gadget wraps.
     */
    public void setComponentWrapper(ComponentWrapper componentWrapper);
    public ComponentWrapper getComponentWrapper();
}
