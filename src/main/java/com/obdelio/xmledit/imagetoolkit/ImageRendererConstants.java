package com.obdelio.xmledit.imagetoolkit;

/**
 * Constants used by ImageRenderers.
 * 
 */
public interface ImageRendererConstants
{
    /** 
     * One of the allowed sizeType's. Used for specifying a "size" 
     * (the width or the height of the rectangle where the image must
     * be rendered) in the absence of such a size.
     */
    int SIZE_TYPE_NONE = -1;

    /** One of the allowed sizeType's. Used for specifying a "size" in PX. */
    int SIZE_TYPE_PX = 0;

    /** 
     * One of the allowed sizeType's. Used for specifying a "size" in % 
     * (relative to the original dimensions of the image).
     */
    int SIZE_TYPE_PERCENT = 1;

    /** 
     * One of the allowed sizeType's. Used for specifying a "size" in PX.
     * However, when both width and height are specified this way
     * and keepAspectRatio=true, Image "fits in"
     * and does not necessarily have size "size". 
     */
    int SIZE_TYPE_FIT = 2;

    /** 
     * One of the allowed sizeType's. Used for specifying a maximum "size"
     * in PX: the original size of the image is used when it is smaller.
     */
    int SIZE_TYPE_MAX = 3;
}
