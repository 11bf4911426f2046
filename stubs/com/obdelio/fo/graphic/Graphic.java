/*
 * A PLAIN STAND-IN for Graphic of the XSL-FO converter com.obdelio.fo (a whole renderer that no
 * registry serves), written from this project's callers: an image used by a document.
 */
package com.obdelio.fo.graphic;

public interface Graphic {
    /** The image's URL, possibly a "data:" URL. */
    String getLocation();
}
