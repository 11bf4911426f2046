/*
 * Builds a small zip in a temporary folder, opens it through a jar: URI with Drives.get, and
 * checks the drive's answers. These cover the path split off the URI, the root URI, listings, file
 * and directory tests, the read-only property, reading an entry, and refusing mkdir. The drive is
 * released in finally, and a jar URI without the separator is then checked to be rejected.
 */
package com.obdelio.xmleditapp.vdrive.jar;

import static org.junit.Assert.*;

import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.DriveFactories;
import com.obdelio.xmleditapp.vdrive.Drives;
import com.obdelio.xmleditapp.vdrive.PropertyList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jar drive, built into DriveFactories: a "jar:" URI opens the read-only contents of an
 * archive.
 */
public class JarDriveTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File archive() throws IOException
    {
        File file = tmp.newFile("docs.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // No entry for doc/ nor doc/img/: the drive makes these directories itself.
            for (String name : new String[] { "readme.txt", "doc/a.xml", "doc/img/b.png" }) {
                out.putNextEntry(new ZipEntry(name));
                // Each file entry holds its own name in angle brackets, so the text read back
                // shows which entry was opened.
                out.write(("<" + name + ">").getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
            // empty/ is an explicit directory entry with no files under it.
            out.putNextEntry(new ZipEntry("empty/"));
            out.closeEntry();
        }
        return file;
    }

    /**
     * Reduces listing results to their path strings, so that arrays can be compared.
     */
    private static String[] paths(PropertyList[] lists)
    {
        String[] paths = new String[lists.length];
        for (int i = 0; i < lists.length; ++i) {
            paths[i] = lists[i].path;
        }
        return paths;
    }

    @Test
    public void listsAndReadsAnArchive() throws Exception
    {
        // The jar scheme is already served by a JarDriveFactory without any registration in the
        // test.
        assertTrue(DriveFactories.get("jar") instanceof JarDriveFactory);

        File zip = archive();
        URI uri = new URI("jar:" + zip.toURI() + "!/doc/a.xml");
        // Drives.get fills this one-slot array with the absolute path inside the archive, taken
        // from the part after !/.
        String[] path = new String[1];
        Drive drive = Drives.get(uri, path);
        try {
            assertEquals("/doc/a.xml", path[0]);
            assertTrue(drive.getRootURI().toString().endsWith("docs.zip!/"));

            // A directory, then its children, sorted.
            assertArrayEquals(new String[] { "/", "/doc", "/empty", "/readme.txt" },
                              paths(drive.getProperties("/", null, true)));
            // Only direct children are listed: doc/img/b.png appears in neither listing, only its
            // /doc/img directory under /doc.
            assertArrayEquals(new String[] { "/doc", "/doc/a.xml", "/doc/img" },
                              paths(drive.getProperties("/doc", null, true)));
            assertTrue(drive.isDirectory("/doc/img"));
            assertTrue(drive.isFile("/doc/img/b.png"));
            assertTrue(drive.isDirectory("/empty"));
            assertFalse(drive.exists("/doc/missing.xml"));
            // Entries of the archive report IS_READ_ONLY as Boolean.TRUE.
            assertEquals(Boolean.TRUE, drive.getProperty("/readme.txt", "IS_READ_ONLY"));

            try (InputStream in = drive.openInputStream("/doc/a.xml")) {
                assertEquals("<doc/a.xml>",
                             new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }

            // Read-only.
            try {
                // Calls that write, such as mkdir, throw IOException.
                drive.mkdir("/new");
                fail();
            } catch (IOException expected) {
            }
        } finally {
            Drives.release(drive);
        }

        // A jar URI without "!/" designates no archive contents.
        try {
            Drives.get(new URI("jar:" + zip.toURI()), path);
            fail();
        } catch (IOException expected) {
            // The error message gives the expected form, jar:URL!/path.
            assertTrue(expected.getMessage(), expected.getMessage().contains("jar:URL!/path"));
        }
    }
}
