/*
 * A PLAIN STAND-IN for GraphicUtil of the XSL-FO converter com.obdelio.fo (a whole renderer that
 * no registry serves), written from this project's callers.
 */
package com.obdelio.fo.graphic;

import java.util.Locale;

public final class GraphicUtil {
    private GraphicUtil() {
    }

    /** The file suffix of a MIME type: "image/png" gives ".png", "image/svg+xml" ".svg". */
    public static String formatToSuffix(String format) {
        String subtype = format.substring(format.indexOf('/') + 1).toLowerCase(Locale.ROOT);
        int plus = subtype.indexOf('+');
        if (plus >= 0) {
            subtype = subtype.substring(0, plus);
        }
        if (subtype.equals("jpeg")) {
            subtype = "jpg";
        }
        return '.' + subtype;
    }
}
