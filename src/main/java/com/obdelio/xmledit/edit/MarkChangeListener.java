package com.obdelio.xmledit.edit;

/**
 * {@link Mark} change listener.
*/
public interface MarkChangeListener {
    /**
     * This method is called when the state of one or several {@link Mark}s
     * has changed.
    */
    public void markChanged(MarkChangeEvent event);
}
