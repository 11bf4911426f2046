/*
 * A small replacement for the DITA converter's convert API (Format), written from this project's
 * callers.
 */
package com.obdelio.ditac.convert;

import com.obdelio.ditac.preprocess.Media;

import java.util.Locale;

/**
 * The output formats, known by the extensions of their files.
 */
public enum Format {
    HTML(Media.SCREEN, "html", "htm"),
    XHTML(Media.SCREEN, "xhtml"),
    PDF(Media.PRINT, "pdf"),
    PS(Media.PRINT, "ps"),
    FO(Media.PRINT, "fo"),
    RTF(Media.PRINT, "rtf"),
    ODT(Media.PRINT, "odt"),
    DOCX(Media.PRINT, "docx");

    private final Media media;
    private final String[] extensions;

    Format(Media media, String... extensions) {
        this.media = media;
        this.extensions = extensions;
    }

    /**
     * Returns the format of a file name ("manual.pdf") or of an extension ("pdf"), ignoring
     * case; null when the extension is not known.
     */
    public static Format fromExtension(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).trim().toLowerCase(Locale.ROOT);
        for (Format format : values()) {
            for (String e : format.extensions) {
                if (e.equals(ext)) {
                    return format;
                }
            }
        }
        return null;
    }

    /**
     * The medium this format is meant for.
     */
    public Media toMedia() {
        return media;
    }
}
