/*
 * A small replacement for the DITA converter's preprocess API (ResourceHandler), written from
 * this project's callers.
 */
package com.obdelio.ditac.preprocess;

import com.obdelio.util.Console;

import java.io.File;
import java.net.URL;

/**
 * Handles the resources (images, objects) referenced by the preprocessed topics. An
 * implementation has a public no-argument constructor and is configured by parseParameters.
 */
public interface ResourceHandler {
    /**
     * Configures this handler; throws IllegalArgumentException when the parameters are invalid.
     */
    void parseParameters(String parameters);

    /**
     * Handles the resource at <code>url</code>, referenced by attribute <code>attName</code>
     * (<code>isImage</code> when it is the href of an image). <code>outDir</code> is the
     * directory of the output files. Returns the new href of the resource, relative to
     * <code>outDir</code>, or null to keep the reference unchanged.
     */
    String handleResource(URL url, String attName, boolean isImage, File outDir,
                          Console console) throws Exception;
}
