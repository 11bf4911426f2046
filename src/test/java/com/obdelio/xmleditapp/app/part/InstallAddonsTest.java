/*
 * Tests listing and installing add-ons without their dialogs. serve builds a server folder holding
 * a zipped configuration add-on and a list that describes it, then turns the addonServers
 * preference into URLs through InstallAddonsAction.getAddonLocations. list runs a ListAddonsThread
 * on the calling thread and requires no errors; install marks an add-on for adding and runs an
 * InstallAddonsThread in user mode. The last test serves the same folder through a local HTTP
 * server that answers only GET, with the WebDAV drive factory registered.
 */
package com.obdelio.xmleditapp.app.part;

import static org.junit.Assert.*;

import com.obdelio.util.FileUtil;
import com.obdelio.util.Preferences;
import com.obdelio.xmleditapp.vdrive.DriveFactories;
import com.obdelio.xmleditapp.vdrive.URLStreamHandlerFactoryImpl;
import com.obdelio.xmleditext.dav_vdrive.DAVDriveFactory;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Options > Install Add-ons without its dialogs: the add-on list read from the server that the
 * preferences name (here a file: URL), then the chosen add-on installed in the user's add-on
 * folder.
 */
public class InstallAddonsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Declares the prefix a that the add-on descriptors use.
     */
    private static final String ADDON_NS =
        "xmlns:a=\"http://www.obdelio.com/xmleditor/schema/addon\"";

    /**
     * Builds a configuration add-on descriptor; the attribute slot takes the namespace declaration
     * inside the zip and the location in the list.
     */
    private static String addon(String attribute, String version)
    {
        return "<a:addon " + attribute + ">"
            + "<a:category><a:configuration /></a:category>"
            + "<a:name>Notes configuration</a:name><a:version>" + version + "</a:version>"
            + "</a:addon>";
    }

    /** The server: notes_config.zip (a configuration add-on of the given version) and its list. */
    private URL[] serve(String zippedVersion, String listedVersion) throws Exception
    {
        // newFolder fails if the folder already exists, so each test calls serve at most once.
        File server = tmp.newFolder("server");
        try (ZipOutputStream zip = new ZipOutputStream(
                 new FileOutputStream(new File(server, "notes_config.zip")))) {
            // The descriptor and the configuration share the top folder notes_config, which the
            // first test expects to find again under the user folder.
            zip.putNextEntry(new ZipEntry("notes_config/notes_config.xxe_addon"));
            zip.write(addon(ADDON_NS, zippedVersion).getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("notes_config/notes.xxe"));
            zip.write("<configuration name=\"Notes\" xmlns=\"http://www.obdelio.com/xmleditor/schema/configuration\"/>"
                      .getBytes("UTF-8"));
        }
        File list = new File(server, "list.xxe_addon");
        // The list entry names the zip by a location relative to the list file.
        FileUtil.saveString("<a:addons " + ADDON_NS + ">" + addon("location=\"notes_config.zip\"", listedVersion)
                            + "</a:addons>", list, "UTF-8");

        Preferences prefs = new Preferences();
        // The list is named by its file: URI, so getAddonLocations reads it back from the
        // preferences.
        prefs.putStrings("addonServers", new String[] { list.toURI().toString() });
        String[] locations = InstallAddonsAction.getAddonLocations(prefs);
        URL[] urls = new URL[locations.length];
        for (int i = 0; i < locations.length; ++i) {
            urls[i] = new URL(locations[i]);
        }
        return urls;
    }

    private static ListAddonsThread list(File userDir, URL[] servers)
    {
        // run is called directly, not start, so listing is finished before the assertions.
        ListAddonsThread lat = new ListAddonsThread(userDir, null, null, servers, null);
        lat.run();
        assertEquals(0, lat.getErrors().length);
        return lat;
    }

    private static InstallAddonsThread install(File userDir, Addon addon)
    {
        // The add flag is ORed in, so other flags already set on the add-on are kept.
        addon.flags |= Addon.FLAG_ADD;
        InstallAddonsThread iat = new InstallAddonsThread(
            new Addon[] { addon }, InstallAddonsThread.Mode.USER, userDir, null, null);
        iat.run();
        return iat;
    }

    @Test
    public void listedAddonIsInstalledInTheUserFolder() throws Exception
    {
        // The listed and the zipped versions agree, so the install is expected to succeed.
        URL[] servers = serve("1.0", "1.0");
        File userDir = tmp.newFolder("addon");

        ListAddonsThread lat = list(userDir, servers);
        // The user folder is still empty, so nothing counts as installed yet.
        assertEquals(0, lat.getInstalledAddons().length);
        Addon[] available = lat.getAvailableAddons();
        assertEquals(1, available.length);
        assertEquals("Notes configuration", available[0].name);

        InstallAddonsThread iat = install(userDir, available[0]);
        assertEquals(0, iat.getErrors().length);
        assertEquals(1, iat.getAddedTasks().size());
        assertTrue(new File(userDir, "notes_config/notes.xxe").isFile());

        // Installed now, and no longer offered.
        lat = list(userDir, servers);
        // The second listing sees the add-on in the user folder and leaves it out of the available
        // list.
        assertEquals(1, lat.getInstalledAddons().length);
        assertEquals(0, lat.getAvailableAddons().length);
    }

    @Test
    public void zipHoldingAnotherAddonThanTheListedOneIsNotInstalled() throws Exception
    {
        // The list announces version 2.0, while the zip holds 1.0.
        URL[] servers = serve("1.0", "2.0");
        File userDir = tmp.newFolder("addon");

        InstallAddonsThread iat = install(userDir, list(userDir, servers).getAvailableAddons()[0]);
        assertEquals(1, iat.getErrors().length);
        assertTrue(iat.getErrors()[0], iat.getErrors()[0].contains("which is not the expected one"));
        // After the rejection the user folder is left empty.
        assertEquals(0, userDir.list().length);
    }

    @Test
    public void addonIsListedAndReadFromAPlainWebServer() throws Exception
    {
        // Only the files are needed here; the returned file: URLs are not used.
        serve("1.0", "1.0");
        File folder = new File(tmp.getRoot(), "server");
        // A web server which knows GET alone, while the WebDAV drive is registered for http.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The request path is resolved under the server folder; any other method, or a path that
        // is no file, gets 501 with -1, meaning no body.
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (!"GET".equals(exchange.getRequestMethod()) || !file.isFile()) {
                exchange.sendResponseHeaders(501, -1);
            } else {
                // The length is the file's size, so the client reads exactly the file.
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            // Closing the exchange ends the response, including the 501 case that has no body.
            exchange.close();
        });
        server.start();
        // The WebDAV drive factory is registered with fresh preferences while the server knows
        // only GET: listing and downloading must still succeed.
        DAVDriveFactory dav = new DAVDriveFactory();
        dav.setPreferences(new Preferences());
        DriveFactories.register(dav);
        try {
            // The URL as the editor makes it, with its URL handlers.
            URL list = new URL(null, "http://127.0.0.1:" + server.getAddress().getPort()
                               + "/list.xxe_addon",
                               new URLStreamHandlerFactoryImpl().createURLStreamHandler("http"));
            // The list comes from the HTTP server, so the add-on's location is an http URL on the
            // same server.
            Addon[] available = list(tmp.newFolder("addon"), new URL[] { list })
                .getAvailableAddons();
            assertEquals(1, available.length);

            // The zip that InstallAddonsThread downloads (it needs a monitor dialog to show the
            // download), read the way it reads it.
            try (InputStream in = available[0].location.openConnection().getInputStream()) {
                // The bytes read through the add-on's location must equal the zip in the server
                // folder.
                assertArrayEquals(Files.readAllBytes(new File(folder, "notes_config.zip").toPath()),
                                  in.readAllBytes());
            }
        } finally {
            // Stopping in finally releases the server's port even when an assertion fails.
            server.stop(0);
        }
    }
}
