/*
 * Tests ScanFiles in two ways. scanFiles walks an installation's addon folder and fills an app
 * specs map, and installDir finds the installation folder from the class path. The first test
 * builds a tree of configurations, a catalog, a GUI customization, jars with and without service
 * entries and a folder marked as removed, then checks each specs key after a single scanFiles
 * call. The second test changes java.class.path and restores it in finally, because installDir
 * reads that property.
 */
package com.obdelio.xmleditapp.app;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScanFilesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a jar with one service file naming the provider or, when service is null, with only
     * an empty x.txt entry: a valid jar that declares no service.
     */
    private static void jar(File file, String service, String provider) 
        throws Exception {
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
            if (service != null) {
                out.putNextEntry(new ZipEntry("META-INF/services/" + service));
                out.write((provider + "\n").getBytes("UTF-8"));
                out.closeEntry();
            } else {
                out.putNextEntry(new ZipEntry("x.txt"));
                out.closeEntry();
            }
        }
    }

    @Test
    public void addonDirectoryIsScannedIntoAppSpecs() throws Exception {
        File install = tmp.newFolder("install");
        File addon = new File(install, "addon");
        File sub = new File(addon, "sub");
        sub.mkdirs();
        new File(addon, "b.xxe").createNewFile();
        new File(sub, "a.xxe").createNewFile();
        new File(sub, "catalog.xml").createNewFile();
        new File(addon, "customize.xxe_gui").createNewFile();
        new File(addon, "notes.txt").createNewFile();
        jar(new File(addon, "plain.jar"), null, null);
        // This jar, one folder down, declares a provider for the drive factory service; its class
        // name only needs to appear in the specs.
        jar(new File(sub, "webdav_vdrive.jar"), 
            "com.obdelio.xmleditapp.vdrive.DriveFactory", "x.DavDriveFactory");
        // This jar declares no service; the assertions below expect a start error that names it
        // and SpellCheckerFactory, and no spell checker plugin names.
        jar(new File(addon, "bad_spellchecker.jar"), null, null);
        File removed = new File(addon, "old");
        removed.mkdirs();
        // This marker file marks the folder old as a removed add-on.
        new File(removed, "__REMOVED_XXE_ADDON__").createNewFile();

        Map<String, Object> specs = new HashMap<String, Object>();
        // The scan reads install/addon, and every result is put into specs under a fixed key.
        new ScanFiles().scanFiles(install, null, false, specs);

        // Configurations are sorted by base name across the add-on tree.
        URL[] configs = (URL[]) specs.get("configurationURLs");
        // Only the two .xxe files count as configurations: a.xxe comes first although it sits
        // deeper in the tree.
        assertEquals(2, configs.length);
        assertTrue(configs[0].getPath().endsWith("/sub/a.xxe"));
        assertTrue(configs[1].getPath().endsWith("/addon/b.xxe"));

        // catalog.xml counts as an XML catalog and customize.xxe_gui as a GUI customization;
        // notes.txt is not listed under any key checked here.
        assertEquals(1, ((URL[]) specs.get("xmlCatalogURLs")).length);
        assertEquals(1, ((URL[]) specs.get("guiCustomizationURLs")).length);
        // All three jars are on the jar list, including the one that produced a start error.
        assertEquals(3, ((URL[]) specs.get("jarURLs")).length);
        assertArrayEquals(new String[] { "x.DavDriveFactory" },
                          (String[]) specs.get("drivePluginClassNames"));
        // When no plugin of a kind is found, the key is absent rather than mapped to an empty
        // array.
        assertNull(specs.get("spellCheckerPluginClassNames"));

        String[] errors = (String[]) specs.get("startErrors");
        assertEquals(1, errors.length);
        assertTrue(errors[0], errors[0].contains("bad_spellchecker.jar"));
        assertTrue(errors[0], errors[0].contains("SpellCheckerFactory"));

        // A directory marked as removed is deleted instead of being scanned.
        assertFalse(removed.exists());
    }

    @Test
    public void installDirectoryComesFromTheClassPath() throws Exception {
        // The property is saved so that finally can restore it for the other tests in this JVM.
        String saved = System.getProperty("java.class.path");
        try {
            File install = tmp.newFolder("inst");
            File classDir = new File(install, "class");
            classDir.mkdir();
            File bin = new File(install, "bin");
            bin.mkdir();
            File jar = new File(bin, "xxe.jar");
            jar.createNewFile();

            // The first entry does not exist; the second is a folder named class, whose parent is
            // expected as the installation folder.
            System.setProperty("java.class.path", "/no/such.jar" + 
                File.pathSeparator + classDir.getPath());
            // Both sides are canonical files, so the comparison does not depend on how the
            // temporary path is spelled.
            assertEquals(install.getCanonicalFile(), ScanFiles.installDir());

            System.setProperty("java.class.path", jar.getPath());
            // A jar named xxe.jar in bin also gives the parent of bin.
            assertEquals(install.getCanonicalFile(), ScanFiles.installDir());

            // Only a file named exactly xxe.jar counts.
            File other = new File(bin, "fooxxe.jar");
            other.createNewFile();
            System.setProperty("java.class.path", other.getPath());
            assertNull(ScanFiles.installDir());
        } finally {
            // Restored even when an assertion fails, since other tests build class loaders from
            // this property.
            System.setProperty("java.class.path", saved);
        }
    }
}
