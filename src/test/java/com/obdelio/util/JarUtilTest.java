/*
 * Builds a small jar in a temporary folder and checks that JarUtil.getServiceProviders reads its
 * META-INF/services entries into a map from service name to provider class names. It also checks
 * that a jar that does not exist raises an IOException.
 */
package com.obdelio.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsServiceProviders() throws Exception {
        File jar = new File(tmp.getRoot(), "plugin.jar");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar));
        out.putNextEntry(new ZipEntry("META-INF/services/com.x.Drive"));
        // The entry has a comment line, a blank line, leading spaces, a trailing comment and a
        // repeated name. The expected array shows that comments and blanks are dropped, names are
        // trimmed, and the duplicate is kept once in first-seen order.
        out.write("# providers\ncom.x.FtpDrive\n\n  com.x.DavDrive # second\ncom.x.FtpDrive\n"
                  .getBytes("UTF-8"));
        out.putNextEntry(new ZipEntry("META-INF/services/com.x.Empty"));
        out.write("# none\n".getBytes("UTF-8"));
        out.putNextEntry(new ZipEntry("META-INF/services/sub/com.x.Other"));
        out.write("com.x.Nested\n".getBytes("UTF-8"));
        out.putNextEntry(new ZipEntry("com/x/FtpDrive.class"));
        out.close();

        Map<String, String[]> providers = JarUtil.getServiceProviders(FileUtil.fileToURL(jar));
        // Only com.x.Drive is expected, so neither the comment-only com.x.Empty entry nor the
        // entry under services/sub may produce a key.
        assertEquals(1, providers.size());
        assertArrayEquals(new String[] {"com.x.FtpDrive", "com.x.DavDrive"},
                          providers.get("com.x.Drive"));

        // The jar file is never created, so the call must fail with an IOException rather than
        // return an empty map.
        try {
            JarUtil.getServiceProviders(FileUtil.fileToURL(new File(tmp.getRoot(), "no.jar")));
            fail();
        } catch (IOException expected) {
        }
    }
}
