/*
 * Runs the WebDAV drive end to end against a TinyDAVServer serving a temporary folder. Each test
 * registers a fresh DAVDriveFactory, starts a server where needed and gets a Drive from Drives by
 * URL. It then checks listing, reading, writing, directory creation, locking, deletion and opening
 * a URL through the drive's stream handler. The other tests cover a missing file, a server that
 * answers 401 to every request and an unknown URL scheme. tearDown stops whichever server a test
 * started.
 */
package com.obdelio.xmleditext.dav_vdrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obdelio.util.Preferences;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.DriveFactories;
import com.obdelio.xmleditapp.vdrive.Drives;
import com.obdelio.xmleditapp.vdrive.Lock;
import com.obdelio.xmleditapp.vdrive.Property;
import com.obdelio.xmleditapp.vdrive.PropertyList;
import com.obdelio.xmleditapp.vdrive.URLStreamHandlerImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The WebDAV drive as the editor uses it: its factory registered in DriveFactories, the drive
 * obtained from Drives by URL, against a WebDAV server serving a temporary folder.
 */
public class DAVDriveTest {
    private Path dir;
    private TinyDAVServer server;
    private DAVDriveFactory factory;

    @Before
    public void setUp() throws IOException {
        // Fixture tree: docs/a.xml (five bytes) and the empty folder docs/sub, served as
        // /dav/docs/.
        dir = Files.createTempDirectory("davdrive");
        Files.createDirectories(dir.resolve("docs/sub"));
        Files.write(dir.resolve("docs/a.xml"), "<a/>\n".getBytes(StandardCharsets.UTF_8));

        factory = new DAVDriveFactory();
        // Registering makes this factory available to Drives.get; its preferences are set right
        // after.
        DriveFactories.register(factory);
        factory.setPreferences(new Preferences());
    }

    @After
    public void tearDown() {
        // unsupportedScheme starts no server, hence the null check.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void job() throws IOException {
        server = new TinyDAVServer(dir, false);

        // Connect: the drive's root is the top WebDAV collection above the URL.
        String[] path = new String[1];
        // Drives.get writes the path within the drive into path[0]. The root is the /dav/
        // collection, so /dav/docs/a.xml gives /docs/a.xml.
        Drive drive = Drives.get(server.uri("/dav/docs/a.xml"), path);
        assertEquals(server.uri("/dav/"), drive.getRootURI());
        assertEquals("/docs/a.xml", path[0]);
        // A second URL under the same root returns the same Drive instance, and the collection's
        // trailing slash is dropped from its path.
        assertSame(drive, Drives.get(server.uri("/dav/docs/sub/"), path));
        assertEquals("/docs/sub", path[0]);
        // Two gets were made, so two releases balance them: this one and the one at the end of the
        // test.
        Drives.release(drive);

        // List a collection.
        PropertyList[] list = drive.getProperties("/docs", Property.LONG_LISTING, true);
        assertEquals(3, list.length);
        assertEquals("/docs", list[0].path);
        assertTrue(list[0].isDirectory());
        assertEquals("/docs/a.xml", list[1].path);
        assertTrue(list[1].isFile());
        // Five bytes: "<a/>" plus the newline.
        assertEquals(5L, list[1].getLength());
        assertTrue(list[1].getLastModified() > 0L);
        assertEquals("/docs/sub", list[2].path);
        assertTrue(list[2].isDirectory());

        // Read a file.
        assertEquals("<a/>\n", read(drive.openInputStream("/docs/a.xml")));

        // Write a file.
        try (OutputStream out = drive.openOutputStream("/docs/b.xml", "text/xml")) {
            out.write("<b/>".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("<b/>", new String(Files.readAllBytes(dir.resolve("docs/b.xml")),
                                        StandardCharsets.UTF_8));

        // Make directories: an existing one is not made again.
        assertTrue(drive.mkdir("/docs/new"));
        // The server answers 405 to MKCOL on an existing path, and mkdir reports that as false.
        assertFalse(drive.mkdir("/docs/new"));
        // The server answers 409 to MKCOL when the parent is not a directory, so mkdirs must
        // create x before y.
        assertTrue(drive.mkdirs("/x/y"));
        assertTrue(Files.isDirectory(dir.resolve("x/y")));

        // Lock: the drive sends the lock token with the writes to the locked file.
        assertTrue((drive.getCapabilities() & Drive.LOCK_FILE) != 0);
        // The server echoes the owner from the request body and always reports a Second-600
        // timeout, which matches the 600 asked for here.
        Lock lock = drive.lock("/docs/b.xml", false, false, 600, "tester");
        assertEquals("tester", lock.getOwner());
        assertFalse(lock.isShared());
        assertEquals(600, lock.getTimeout());
        Lock[] locks = drive.getProperties("/docs/b.xml", new String[] {Property.LOCKS})
            .getLocks();
        assertEquals(1, locks.length);
        // The server refuses a PUT to the locked file with 423 unless the If header carries the
        // token, so this write succeeds only if the drive sends it.
        try (OutputStream out = drive.openOutputStream("/docs/b.xml", null)) {
            out.write("<c/>".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("<c/>", read(drive.openInputStream("/docs/b.xml")));
        assertNotNull(drive.unlock("/docs/b.xml", lock));
        // After UNLOCK the server reports an empty lockdiscovery, so no lock is listed.
        assertEquals(0, drive.getProperties("/docs/b.xml", new String[] {Property.LOCKS})
                     .getLocks().length);

        // Delete: a missing file is not deleted.
        assertTrue(drive.delete("/docs/b.xml"));
        assertFalse(Files.exists(dir.resolve("docs/b.xml")));
        // The file is gone, so the server answers 404 and delete returns false.
        assertFalse(drive.delete("/docs/b.xml"));

        // A URL of the drive opened through the drive's URL handler.
        URL url = new URL(null, server.uri("/dav/docs/a.xml").toString(),
                          new URLStreamHandlerImpl("http", factory));
        assertEquals("<a/>\n", read(url.openStream()));

        Drives.release(drive);
    }

    @Test
    public void notFound() throws IOException {
        server = new TinyDAVServer(dir, false);
        // A null path array is passed because the path within the drive is not needed here.
        Drive drive = Drives.get(server.uri("/dav/"), null);
        try {
            assertFalse(drive.exists("/missing.xml"));
            // A missing path yields the shared empty array instead of an exception.
            assertArrayEquals(PropertyList.NO_PROPERTY_LISTS,
                              drive.getProperties("/missing", null, true));
            try {
                drive.openInputStream("/missing.xml");
                fail("read a missing file");
            } catch (IOException expected) {
                // The message is expected to name the missing path; it is also shown if the check
                // fails.
                assertTrue(expected.getMessage(), expected.getMessage().contains("/missing.xml"));
            }
        } finally {
            Drives.release(drive);
        }
    }

    @Test
    public void unauthorized() throws IOException {
        // The server answers 401 to every request, so connecting fails and there is no drive to
        // release.
        server = new TinyDAVServer(dir, true);
        try {
            Drives.get(server.uri("/dav/docs/"), null);
            fail("connected without credentials");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("401"));
        }
    }

    @Test
    public void unsupportedScheme() {
        try {
            // No registered factory handles the scheme "nosuch", so no server is needed.
            Drives.get(URI.create("nosuch://host/a.xml"), null);
            fail("no drive has the scheme nosuch");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("nosuch"));
        }
    }

    /**
     * Reads the stream fully as UTF-8 and closes it, even if reading fails.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
