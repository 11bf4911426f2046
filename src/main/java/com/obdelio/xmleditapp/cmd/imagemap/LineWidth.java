package com.obdelio.xmleditapp.cmd.imagemap;

/**
 * Width of the outlines drawn around areas in a marked image.
 */
public enum LineWidth {
    /**
     * Constants run from thinnest to thickest, so ordinal() grows with width.
     */
    THIN,
    MEDIUM,
    THICK;
}
