/*
 * A small replacement for JPGOptions of Sun's Jimi image library (com.sun.jimi.core.options),
 * written from this project's callers, doing the work over javax.imageio: the JPEG quality.
 */
package com.sun.jimi.core.options;

import javax.imageio.ImageWriteParam;

public class JPGOptions extends FormatOptionSet {
    private int quality = -1;

    /** 0 (smallest file) to 100 (best image); not set: the writer's default. */
    public void setQuality(int quality) {
        this.quality = quality;
    }

    @Override
    public void apply(ImageWriteParam param) {
        if (quality >= 0) {
            setQuality(param, quality / 100f);
        }
    }
}
