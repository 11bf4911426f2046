/*
 * A PLAIN STAND-IN for GraphicEnv of the XSL-FO converter com.obdelio.fo (a whole renderer that no
 * registry serves), written from this project's callers: what the converter offers to graphic
 * factories while converting.
 */
package com.obdelio.fo.graphic;

import java.io.File;

public interface GraphicEnv {
    void reportWarning(String message);

    /** A new temporary file, deleted by the converter when done; suffix is e.g. ".png". */
    File createTempFile(String suffix) throws Exception;
}
