/*
 * A small replacement for PNGOptions of Sun's Jimi image library (com.sun.jimi.core.options),
 * written from this project's callers, doing the work over javax.imageio: the PNG compression.
 */
package com.sun.jimi.core.options;

import javax.imageio.ImageWriteParam;

public class PNGOptions extends FormatOptionSet {
    private int compressionType = 1;

    /** 0: none, 1: default, 2: fast, 3: max. */
    public void setCompressionType(int compressionType) {
        this.compressionType = compressionType;
    }

    @Override
    public void apply(ImageWriteParam param) {
        // The JDK's PNG writer deflates at level 9 * (1 - quality).
        switch (compressionType) {
        case 0:
            setQuality(param, 1f);
            break;
        case 2:
            setQuality(param, 8f / 9f);
            break;
        case 3:
            setQuality(param, 0f);
            break;
        default:
            break;
        }
    }
}
