/*
 * A small replacement for the DITA converter's convert API (ResourceCopier), written from this
 * project's callers, over java.net and java.nio.
 */
package com.obdelio.ditac.convert;

import com.obdelio.ditac.preprocess.ResourceHandler;
import com.obdelio.util.Console;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Resource handler copying the resources referenced by the topics to a directory, given as its
 * parameters ("res": relative to the output directory, or absolute). The references are changed
 * to point to the copies. Subclasses may refuse resources, change their extensions or copy them
 * differently.
 */
public class ResourceCopier implements ResourceHandler {
    /**
     * The directory receiving the copies; null: nothing is copied.
     */
    protected String resourcePath;

    // URL of a resource -> href of its copy.
    private final Map<String, String> copies = new HashMap<String, String>();
    private final Set<File> targets = new HashSet<File>();

    public ResourceCopier() {
    }

    public void parseParameters(String spec) {
        spec = spec.trim();
        resourcePath = (spec.length() == 0) ? null : spec;
    }

    public String handleResource(URL url, String attName, boolean isImage, File outDir,
                                 Console console) throws Exception {
        if (resourcePath == null) {
            return null;
        }
        String done = copies.get(url.toExternalForm());
        if (done != null) {
            return done;
        }

        File dir = new File(resourcePath);
        if (!dir.isAbsolute()) {
            dir = new File(outDir, resourcePath);
        }
        String dirName = dir.getPath();
        if (!checkResource(url, dirName, false)) {
            return null;
        }

        String path = url.getPath();
        String name = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1),
                                        StandardCharsets.UTF_8);
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String ext = (dot > 0) ? name.substring(dot + 1) : null;
        if (base.length() == 0) {
            base = "resource";
        }

        String ext2 = checkExtension(ext, attName, isImage);
        String suffix = (ext2 == null || ext2.length() == 0) ? "" : "." + ext2;
        File target = new File(dir, base + suffix);
        // Two resources having the same name do not overwrite each other.
        for (int i = 2; targets.contains(target); ++i) {
            target = new File(dir, base + "-" + i + suffix);
        }

        Files.createDirectories(dir.toPath());
        // The temporary file has the final extension, which a converter may need.
        File tmp = File.createTempFile("__RC", (suffix.length() == 0) ? ".tmp" : suffix, dir);
        try {
            copyResource(url, dirName, false, tmp, console);
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            tmp.delete();
        }
        targets.add(target);

        String href;
        File absOut = outDir.getAbsoluteFile();
        if (target.getAbsoluteFile().toPath().startsWith(absOut.toPath())) {
            href = absOut.toPath().relativize(target.getAbsoluteFile().toPath()).toString()
                .replace(File.separatorChar, '/');
        } else {
            href = target.toURI().toString();
        }
        copies.put(url.toExternalForm(), href);
        return href;
    }

    /**
     * Tests whether the resource at <code>url</code> is to be copied to directory
     * <code>dirName</code> (<code>isDTD</code> would tell a DTD; the preprocessor only passes
     * the resources of the topics). By default only local resources are copied; remote ones stay
     * referenced by their URL.
     */
    protected boolean checkResource(URL url, String dirName, boolean isDTD) {
        String protocol = url.getProtocol();
        return "file".equals(protocol) || "jar".equals(protocol);
    }

    /**
     * Returns the extension of the copy of a resource having extension <code>ext</code> (null
     * when it has none), referenced by attribute <code>attName</code>. By default, unchanged.
     */
    protected String checkExtension(String ext, String attName, boolean isImage) {
        return ext;
    }

    /**
     * Copies the resource at <code>srcResource</code> to the file <code>tmp</code>.
     */
    protected void copyResource(URL srcResource, String dirName, boolean isDTD, File tmp,
                                Console console) throws Exception {
        if (console != null) {
            console.showMessage("Copying \"" + srcResource + "\" to \"" + dirName + "\"...",
                                Console.MessageType.VERBOSE);
        }
        try (InputStream in = srcResource.openStream()) {
            Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
