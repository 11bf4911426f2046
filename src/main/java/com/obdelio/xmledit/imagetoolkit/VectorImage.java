package com.obdelio.xmledit.imagetoolkit;

import java.awt.geom.Rectangle2D;

/**
 * An image represented by graphics primitives. 
 */
public interface VectorImage
{
    /**
     * The extent covered by the primitives; this interface fixes no unit.
     */
    Rectangle2D getBoundingBox();
}
