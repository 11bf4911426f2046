package com.obdelio.xmledit.styledgadget;

/**
 * Interface implemented by Gadget's which look like text line containers.
 */
public interface TextLines
{
    /**
     * A negative value means there is no base line, as TextLineContainerBox returns.
     */
    int getFirstBaseLine(); 
    int getLastBaseLine(); 
}
