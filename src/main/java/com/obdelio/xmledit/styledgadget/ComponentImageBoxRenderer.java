package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.ComponentImageRenderer;

/**
 * Image renderer for a ComponentImageBox.
 */
public interface ComponentImageBoxRenderer extends ComponentImageRenderer {
    /**
     * Returns the offset of the first baseline of specified box
     * or -1 if there aren't any.
     */
    int getFirstBaseLine(ComponentImageBox box);
    
    /**
     * Returns the offset of the last baseline of specified box
     * or -1 if there aren't any.
     */
    int getLastBaseLine(ComponentImageBox box);
}
