package com.obdelio.xmledit.dialog;

/**
 * Checks an item.
 */
public interface ItemChecker
{
    /**
     * Checks the specified item.
     *
     * @return <code>true</code> if the specified item is accepted. 
     */
    boolean checkItem(String item);
}
