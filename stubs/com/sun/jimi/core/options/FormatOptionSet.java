/*
 * A small replacement for FormatOptionSet of Sun's Jimi image library (com.sun.jimi.core.options),
 * written from this project's callers, doing the work over javax.imageio: the options of one
 * output format, applied to the ImageIO write parameters by JimiWriter.
 */
package com.sun.jimi.core.options;

import javax.imageio.ImageWriteParam;

public abstract class FormatOptionSet {
    /** Sets param (of a writer of this set's format) from the options. */
    public abstract void apply(ImageWriteParam param);

    /** Explicit compression with the given ImageIO quality (0 = smallest, 1 = best). */
    static void setQuality(ImageWriteParam param, float quality) {
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        if (param.getCompressionType() == null && param.getCompressionTypes() != null) {
            param.setCompressionType(param.getCompressionTypes()[0]);
        }
        param.setCompressionQuality(quality);
    }
}
