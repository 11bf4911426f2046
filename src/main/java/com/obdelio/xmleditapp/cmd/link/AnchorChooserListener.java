package com.obdelio.xmleditapp.cmd.link;

import java.util.EventListener;

/**
 * Listener notified by an {@link AnchorChooser}.
 */
public interface AnchorChooserListener extends EventListener
{
    /**
     * Invoked when the user has chosen an anchor or has cancelled
     * (<code>e.choice</code> is null in that case).
     */
    void anchorSelected(AnchorChooserEvent e);
}
