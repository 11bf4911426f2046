package com.obdelio.xmleditext.ftp_vdrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obdelio.util.Preferences;
import com.obdelio.xmleditapp.vdrive.DriveFactories;
import com.obdelio.xmleditapp.vdrive.Drives;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.junit.Before;
import org.junit.Test;

/**
 * The FTP drive as the editor uses it: its factory registered in DriveFactories, the drive
 * obtained from Drives by URI. Its FTP library runs only under a licence that it can verify; the
 * add-on's licence details are refused, and the drive reports that as its connection error.
 */
public class FTPDriveTest {
    private static final String KEYS = "sftpPublicKeys.entries";

    private FTPDriveFactory factory;

    @Before
    public void setUp() {
        factory = new FTPDriveFactory();
        DriveFactories.register(factory);
        Preferences prefs = new Preferences();
        prefs.putStrings(KEYS, new String[] {"localhost:2222:me:/keys/id_rsa:"});
        factory.setPreferences(prefs);
    }

    @Test
    public void licenceRefused() {
        assertRefused("sftp://me:secret@localhost/docs/a.xml",
                      "SFTP connection to localhost refused");
        assertRefused("ftp://me@localhost:2121/docs/", "FTP connection to localhost:2121 refused");

        // No user name, no key entry for the server and no one to ask: the drive's own error.
        try {
            Drives.get(URI.create("ftps://localhost/docs/a.xml"), null);
            fail("connected without a user name");
        } catch (IOException expected) {
            assertEquals(Msg.msg("loginInfoRequired"), expected.getMessage());
        }
    }

    @Test
    public void privateKeyEntries() {
        // The sheet's edits reach the drive once applied: the key entry supplies the user name.
        FTPDriveOptions sheet = (FTPDriveOptions) factory.getPreferencesSheet();
        sheet.getPane();
        Preferences stored = factory.getPreferences();
        sheet.fillPane(stored);
        Preferences edited = new Preferences();
        sheet.validatePane(edited);
        assertArrayEquals(stored.getStrings(KEYS, null), edited.getStrings(KEYS, null));
        edited.putStrings(KEYS, new String[] {"localhost:2223:me:/keys/id_rsa:",
                                              "bad entry"});
        sheet.applyPreferences(edited);

        assertRefused("sftp://localhost:2223/docs/", "SFTP connection to localhost:2223 refused");
        try {
            Drives.get(URI.create("sftp://localhost:2222/docs/"), null);
            fail("connected without a user name");
        } catch (IOException expected) {
            assertEquals(Msg.msg("loginInfoRequired"), expected.getMessage());
        }
    }

    @Test
    public void entrySpecs() {
        SFTPPublicKeys.Entry entry = new SFTPPublicKeys.Entry(
            "h:1", 0, "a:b", new File("C:/keys/id"), "p:w");
        String spec = entry.format();
        assertEquals(5, spec.split(":", -1).length);
        SFTPPublicKeys.Entry parsed = SFTPPublicKeys.Entry.parse(spec);
        assertEquals("h:1", parsed.host);
        assertEquals(-1, parsed.port);
        assertEquals("a:b", parsed.userName);
        assertEquals(new File("C:/keys/id"), parsed.privateKeyFile);
        assertEquals("p:w", parsed.privateKeyPassword);

        assertEquals(22, SFTPPublicKeys.Entry.parse("h:22:u:/k:").port);
        assertNull(SFTPPublicKeys.Entry.parse("h:22:u:/k:").privateKeyPassword);
        assertNull(SFTPPublicKeys.Entry.parse("h:x:u:/k:"));
        assertNull(SFTPPublicKeys.Entry.parse(":22:u:/k:"));
        assertNull(SFTPPublicKeys.Entry.parse("h:22::/k:"));
        assertNull(SFTPPublicKeys.Entry.parse("h:22:u::"));
        assertNull(SFTPPublicKeys.Entry.parse("h:22:u:/k"));
        assertNull(SFTPPublicKeys.Entry.parse("h:22:u:/k:not hex"));

        SFTPPublicKeys keys = new SFTPPublicKeys(new SFTPPublicKeys.Entry[] {
            SFTPPublicKeys.Entry.parse("b::u:/k:"), SFTPPublicKeys.Entry.parse("a:22:u:/k:"),
            SFTPPublicKeys.Entry.parse("a:21:v:/k:")});
        assertEquals("u", keys.getEntry("b", 0).userName);
        assertEquals("v", keys.getEntry("a", 21).userName);
        assertNull(keys.getEntry("a", -1));
        assertEquals("[a:21, a:22, b]", java.util.Arrays.toString(keys.getEntries()));
    }

    private static void assertRefused(String uri, String start) {
        try {
            Drives.get(URI.create(uri), null);
            fail("connected to " + uri);
        } catch (IOException expected) {
            String message = expected.getMessage();
            assertTrue(message, message.startsWith(start));
            assertTrue(message, message.contains("\"EXAMPLE_LICENSEE\" cannot be verified"));
        }
    }
}
