/*
 * Carries the MarkManager that raised a context change and whether that change was forced, and
 * initialize() lets one instance be refilled for each notification.
 */
package com.obdelio.xmledit.edit;

/**
 * <p>
The object passed to the {@link ContextChangeListener#contextChanged
ContextChangeListener.contextChanged()} method.
</p>

 */
public class ContextChangeEvent
{
    private MarkManager source;
    private boolean forced;
    
    /**
     * Leaves source null and forced false until initialize() is called.
     */
    public ContextChangeEvent()
    {
    }

    public ContextChangeEvent(MarkManager source, boolean forced)
    {
        initialize(source, forced);
    }

    public void initialize(MarkManager source, boolean forced)
    {
        this.source = source;
        this.forced = forced;
    }
    
    public MarkManager getSource()
    {
        return this.source;
    }
    
    public boolean isForced()
    {
        return this.forced;
    }
}
