/*
 * Builds a fake install out of small zips whose class entries are plain text, then runs
 * DeployTool's main in embed mode. For that run the class path points at bin/xxe.jar and
 * XXE_PREFS_DIR at a temporary folder. Only the single merged xxe.jar in the output directory is
 * then inspected: which entries won, the merged service file, the add-on resources and the
 * specification.
 */
package com.obdelio.xmledittool.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.obdelio.util.FileUtil;

public class DeployToolTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Arguments alternate entry name and content, so their count must be even. Parent directories
     * are created, so the install tree needs no separate setup.
     */
    private static void zip(File file, String... namesAndContents) throws IOException
    {
        file.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (int i = 0; i < namesAndContents.length; i += 2) {
            out.putNextEntry(new ZipEntry(namesAndContents[i]));
            out.write(namesAndContents[i + 1].getBytes("UTF-8"));
            out.closeEntry();
        }
        out.close();
    }

    /**
     * embed mode merges the editor JAR and the add-on JARs into one xxe.jar holding the add-on
     * files and the specification which replaces the scan of the add-on directories.
     */
    @Test
    public void embedMergesEditorAndAddons() throws Exception
    {
        File install = tmp.newFolder("install");
        zip(new File(install, "bin/xxe.jar"),
            "a/App.class", "app",
            "META-INF/services/x.Service", "a.Impl\n");
        File addon = new File(install, "addon/foo");
        // The add-on JAR repeats a/App.class with different content, to show that the editor JAR's
        // entry is kept.
        zip(new File(addon, "foo.jar"),
            "a/App.class", "shadowed",
            "b/Foo.class", "foo",
            "META-INF/services/x.Service", "b.Impl\n");
        // The space in the file name appears unencoded both in the resource path and in
        // configurationURLs.
        FileUtil.saveString("<configuration/>", new File(addon, "my foo.xxe"), "UTF-8");
        File prefs = tmp.newFolder("prefs");
        // The user add-on directory exists but is empty, so the install's foo add-on is the only
        // one present.
        new File(prefs, "addon").mkdir();
        File out = new File(tmp.getRoot(), "out");

        String classPath = System.getProperty("java.class.path");
        // Only java.class.path is put back in the finally block.
        System.setProperty("java.class.path", new File(install, "bin/xxe.jar").getPath());
        System.setProperty("XXE_PREFS_DIR", prefs.getPath());
        try {
            DeployTool.main(new String[] { "embed", out.getPath(), "-quiet" });
        } finally {
            System.setProperty("java.class.path", classPath);
        }

        // The output directory holds nothing but xxe.jar.
        assertEquals(1, out.list().length);
        JarFile jar = new JarFile(new File(out, "xxe.jar"));
        try {
            // The first JAR wins; service files are merged.
            assertEquals("app", load(jar, "a/App.class"));
            assertEquals("foo", load(jar, "b/Foo.class"));
            // Service files are joined in JAR order, the editor's line first, and no trailing
            // newline is left.
            assertEquals("a.Impl\nb.Impl", load(jar, "META-INF/services/x.Service"));
            // Add-on files, but not add-on JARs, are stored as resources.
            assertEquals("<configuration/>", load(jar, "deployxxe/addon1/foo/my foo.xxe"));
            assertNull(jar.getEntry("deployxxe/addon1/foo/foo.jar"));

            Properties spec = new Properties();
            spec.load(jar.getInputStream(jar.getEntry("deployxxe/specification.properties")));
            // The value is a path inside the merged JAR, starting with a slash, not a file URL.
            assertEquals("/deployxxe/addon1/foo/my foo.xxe", spec.getProperty("configurationURLs"));
            assertNotNull(jar.getManifest().getMainAttributes().getValue("Implementation-Version"));
        } finally {
            jar.close();
        }
    }

    private static String load(JarFile jar, String name) throws IOException
    {
        ZipEntry entry = jar.getEntry(name);
        // A missing entry fails with its name as the message instead of a NullPointerException.
        assertTrue(name, entry != null);
        return FileUtil.loadString(jar.getInputStream(entry), "UTF-8");
    }
}
