/*
 * Exercises URLUtil on file, jar and http URLs. It covers building URLs from strings and paths,
 * converting between URLs, URIs and files, and navigating to parents and roots. It also covers
 * relative paths, editing names, extensions and fragments, making labels, and loading content.
 * File and jar cases work in a temporary folder; the http case starts a local server on a free
 * port.
 */
package com.obdelio.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class URLUtilTest {
    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards, so tests share no
     * files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void createURLResolvesAndQuotes() throws MalformedURLException {
        URL base = new URL("file:/a/b/c.xml");
        // "../d e/é.xml" resolves against /a/b/, the directory of base, giving /a/d e/é.xml; the
        // space becomes %20 and é becomes its UTF-8 bytes %C3%A9.
        assertEquals("file:/a/d%20e/%C3%A9.xml",
                     URLUtil.createURL(base, "../d e/\u00e9.xml").toExternalForm());
        // An existing escape is kept as is rather than quoted again into %2520.
        assertEquals("file:/a/b/x%20y.xml",
                     URLUtil.createURL(base, "x%20y.xml").toExternalForm());
        // A fragment-only reference keeps the whole base URL and only adds the fragment.
        assertEquals("file:/a/b/c.xml#f",
                     URLUtil.createURL(base, "#f").toExternalForm());
        assertEquals("http://h/x", URLUtil.createURL(null, "http://h/x").toExternalForm());

        // Without a base, both a relative reference and an unknown scheme raise
        // MalformedURLException.
        try {
            URLUtil.createURL("relative.xml");
            fail();
        } catch (MalformedURLException expected) {
        }
        try {
            URLUtil.createURL("nosuchprotocol:x");
            fail();
        } catch (MalformedURLException expected) {
        }
    }

    @Test
    public void urlOrFileAndBack() throws IOException {
        // The names contain spaces and accented letters, so both the quoting into a URL and the
        // unquoting back to a File are exercised.
        File dir = tmp.newFolder("d i\u00e9");
        File file = new File(dir, "f \u00e9\u00e8.xml");
        Files.write(file.toPath(), new byte[0]);

        URL url = URLUtil.urlOrFile(file.getPath());
        assertTrue(URLUtil.isFileURL(url));
        // Only the tail is compared because the absolute temporary path differs between machines.
        assertTrue(url.toExternalForm(), url.toExternalForm().endsWith("/d%20i%C3%A9/f%20%C3%A9%C3%A8.xml"));
        assertEquals(file.getAbsoluteFile(), URLUtil.urlToFile(url));
        // urlToFile ignores a fragment.
        assertEquals(file.getAbsoluteFile(), URLUtil.urlToFile(URLUtil.setFragment(url, "x")));

        // Directories are accepted only when allowed; they end with '/'.
        assertNull(URLUtil.urlOrFile(dir.getPath(), false));
        // Surrounding spaces are trimmed, and the third argument set to true lets a directory
        // through.
        URL dirURL = URLUtil.urlOrFile(" " + dir.getPath() + " ", false, true);
        assertTrue(dirURL.toExternalForm().endsWith("/"));
        assertEquals(dir.getAbsoluteFile(), URLUtil.urlToFile(dirURL));

        File missing = new File(dir, "missing.xml");
        // With the second argument true, a missing file yields null; with false, the next
        // assertion shows a URL is built anyway.
        assertNull(URLUtil.urlOrFile(missing.getPath(), true));
        assertEquals(missing.getAbsoluteFile(),
                     URLUtil.urlToFile(URLUtil.urlOrFile(missing.getPath(), false)));

        // A string that already parses as an absolute URL is returned as that URL instead of being
        // taken as a file path.
        assertEquals("http://h/x.xml", URLUtil.urlOrFile("http://h/x.xml").toExternalForm());
        assertEquals("http://h/a/y.xml",
                     URLUtil.urlOrFile("y.xml", false, false, new URL("http://h/a/x.xml"))
                     .toExternalForm());
        assertNull(URLUtil.urlOrFile("  "));

        // Only file URLs map to a File, and a jar URL wrapping a file is not a file URL.
        assertNull(URLUtil.urlToFile(new URL("http://h/x.xml")));
        assertFalse(URLUtil.isFileURL(new URL("jar:file:/x.jar!/a")));
    }

    @Test
    public void urlToURIQuotesIllegalChars() throws MalformedURLException {
        // java.net.URL accepts the raw space and é; urlToURI percent-encodes them in both path and
        // fragment.
        assertEquals("file:/a%20b/%C3%A9#x%20y",
                     URLUtil.urlToURI(new URL("file:/a b/\u00e9#x y")).toString());
        assertEquals("http://h/a%20b", URLUtil.urlToURI(new URL("http://h/a%20b")).toString());
        // The brackets of the IPv6 host are kept, while brackets in the path become %5B and %5D.
        assertEquals("http://[::1]:8080/a%5B1%5D.xml",
                     URLUtil.urlToURI(new URL("http://[::1]:8080/a[1].xml")).toString());
        // "%zz" is not a valid escape, and the conversion returns null instead of throwing.
        assertNull(URLUtil.urlToURI(new URL("http://h/bad%zz")));
    }

    @Test
    public void parentAndRoot() throws MalformedURLException {
        // The parent is the directory holding the last segment, ending in '/'; for a URL already
        // ending in '/' it is the directory above.
        assertEquals("file:/a/", URLUtil.getParent(new URL("file:/a/b.xml")).toExternalForm());
        assertEquals("file:/a/", URLUtil.getParent(new URL("file:/a/b/")).toExternalForm());
        // The root of a file URL has no parent, and neither does an http URL with no path.
        assertNull(URLUtil.getParent(new URL("file:/")));
        // Query and fragment are dropped first, so the '/' inside "q=/x" is not treated as a path
        // separator.
        assertEquals("http://h:8080/",
                     URLUtil.getParent(new URL("http://h:8080/a?q=/x#f")).toExternalForm());
        assertNull(URLUtil.getParent(new URL("http://h")));
        // For jar URLs only the part after "!/" is navigated, so the archive root "!/" has no
        // parent.
        assertEquals("jar:file:/x.jar!/a/",
                     URLUtil.getParent(new URL("jar:file:/x.jar!/a/b.xml")).toExternalForm());
        assertEquals("jar:file:/x.jar!/",
                     URLUtil.getParent(new URL("jar:file:/x.jar!/a.xml")).toExternalForm());
        assertNull(URLUtil.getParent(new URL("jar:file:/x.jar!/")));

        // getRoot keeps scheme, host and port with path "/"; a drive segment such as "C:" belongs
        // to the root of a file URL; a jar URL's root is its "!/".
        assertEquals("http://h:8080/", URLUtil.getRoot(new URL("http://h:8080/a/b")).toExternalForm());
        assertEquals("file:/C:/", URLUtil.getRoot(new URL("file:/C:/a/b")).toExternalForm());
        assertEquals("jar:file:/x.jar!/",
                     URLUtil.getRoot(new URL("jar:file:/x.jar!/a/b")).toExternalForm());
    }

    @Test
    public void sameRootAndAncestor() throws MalformedURLException {
        // Host case and an explicit default port 80 do not matter; scheme, host, drive letter
        // (compared without case) and archive must match.
        assertTrue(URLUtil.sameRoot(new URL("http://H/a"), new URL("http://h:80/b")));
        assertFalse(URLUtil.sameRoot(new URL("http://h/a"), new URL("http://g/a")));
        assertFalse(URLUtil.sameRoot(new URL("http://h/a"), new URL("https://h/a")));
        assertFalse(URLUtil.sameRoot(new URL("file:/C:/a"), new URL("file:/D:/a")));
        assertTrue(URLUtil.sameRoot(new URL("file:/c:/a"), new URL("file:/C:/b")));
        assertTrue(URLUtil.sameRoot(new URL("jar:file:/x.jar!/a"), new URL("jar:file:/x.jar!/b/c")));
        assertFalse(URLUtil.sameRoot(new URL("jar:file:/x.jar!/a"), new URL("jar:file:/y.jar!/a")));

        // dir has no trailing slash, yet it still counts as directory b when testing ancestry.
        URL dir = new URL("file:/a/b");
        assertTrue(URLUtil.isAncestorOf(dir, new URL("file:/a/b/c/d.xml")));
        assertTrue(URLUtil.isAncestorOf(new URL("file:/a/b/"), new URL("file:/a/b/d.xml")));
        // Segments are compared whole, so /a/b is not an ancestor of /a/bc/. A URL is not its own
        // ancestor, and an http URL is not a descendant of a file URL.
        assertFalse(URLUtil.isAncestorOf(dir, new URL("file:/a/bc/d.xml")));
        assertFalse(URLUtil.isAncestorOf(new URL("file:/a/b/"), new URL("file:/a/b/")));
        assertFalse(URLUtil.isAncestorOf(dir, new URL("http://h/a/b/d.xml")));
    }

    @Test
    public void relativePath() throws MalformedURLException {
        URL base = new URL("file:/a/d/e.xml");
        // Paths are computed from /a/d/, the directory of base; reaching /a/b/c.xml takes one
        // "../", and the fragment is kept.
        assertEquals("../b/c.xml#f", URLUtil.getRawRelativePath(new URL("file:/a/b/c.xml#f"), base));
        assertEquals("x%20y.xml?q", URLUtil.getRawRelativePath(new URL("file:/a/d/x%20y.xml?q"), base));
        // When the URL equals the base, the result is its last segment, not an empty string.
        assertEquals("e.xml", URLUtil.getRawRelativePath(base, base));
        assertEquals("f/g/", URLUtil.getRawRelativePath(new URL("file:/a/d/f/g/"), base));
        // The base's own directory becomes "./".
        assertEquals("./", URLUtil.getRawRelativePath(new URL("file:/a/d/"), base));
        // Going from /a/d/ to the root takes two "../".
        assertEquals("../../z.xml", URLUtil.getRawRelativePath(new URL("file:/z.xml"), base));
        // A base ending in '/' is itself the directory paths are computed from.
        assertEquals("c.xml", URLUtil.getRawRelativePath(new URL("file:/a/b/c.xml"), new URL("file:/a/b/")));
        assertEquals("../x.xml",
                     URLUtil.getRawRelativePath(new URL("jar:file:/x.jar!/a/x.xml"),
                                                new URL("jar:file:/x.jar!/a/b/y.xml")));
        // Different hosts have no relative path, so the absolute external form is returned.
        assertEquals("http://g/a/c.xml",
                     URLUtil.getRawRelativePath(new URL("http://g/a/c.xml"), new URL("http://h/a/b.xml")));

        // Resolving the relative path against the base gives back the URL.
        URL url = new URL("file:/a/b/c.xml#f");
        // Resolving with java.net.URL's own relative resolution must give back the original URL.
        assertEquals(url, new URL(base, URLUtil.getRawRelativePath(url, base)));
    }

    @Test
    public void partsOfURL() throws MalformedURLException {
        URL url = new URL("http://h/a/b%20c.tar.gz?q#f%20g");
        // The base name is the last segment without query or fragment; the plain getters decode
        // escapes and the raw getters keep them.
        assertEquals("b c.tar.gz", URLUtil.getBaseName(url));
        assertEquals("b%20c.tar.gz", URLUtil.getRawBaseName(url));
        // The extension is the text after the last dot, so "tar.gz" yields "gz".
        assertEquals("gz", URLUtil.getExtension(url));
        assertEquals("gz", URLUtil.getRawExtension(url));
        assertNull(URLUtil.getBaseName(new URL("http://h/a/")));
        // A dot in a directory name does not count, so "b" has no extension.
        assertNull(URLUtil.getExtension(new URL("http://h/a.d/b")));
        assertEquals("f g", URLUtil.getFragment(url));
        assertNull(URLUtil.getFragment(new URL("http://h/a")));

        // Only the part after the last dot is replaced, and query and fragment are kept; a null
        // extension also removes the dot, leaving "b%20c.tar".
        assertEquals("http://h/a/b%20c.tar.zip?q#f%20g",
                     URLUtil.setExtension(url, "zip").toExternalForm());
        assertEquals("http://h/a/b%20c.tar?q#f%20g",
                     URLUtil.setRawExtension(url, null).toExternalForm());
        assertEquals("http://h/a/b%20c.tar.gz?q",
                     URLUtil.setFragment(url, null).toExternalForm());
        // setFragment quotes the space and a null fragment drops "#" entirely; setRawFragment does
        // the same on a jar URL.
        assertEquals("http://h/a/b%20c.tar.gz?q#x%20y",
                     URLUtil.setFragment(url, "x y").toExternalForm());
        assertEquals("jar:file:/x.jar!/a.xml",
                     URLUtil.setRawFragment(new URL("jar:file:/x.jar!/a.xml#z"), null).toExternalForm());
    }

    @Test
    public void labels() throws MalformedURLException {
        File file = new File(tmp.getRoot(), "a b.xml");
        URL fileURL = URLUtil.urlOrFile(file.getPath());
        // A file URL is labelled with its absolute platform path, with a fragment appended after
        // '#'.
        assertEquals(file.getAbsolutePath(), URLUtil.toLabel(fileURL));
        assertEquals(file.getAbsolutePath() + "#x", URLUtil.toLabel(URLUtil.setFragment(fileURL, "x")));

        URL url = new URL("http://host/a%20b/%C3%A9.xml");
        // For other URLs the label decodes the non-ASCII escape back to é but keeps %20.
        assertEquals("http://host/a%20b/\u00e9.xml", URLUtil.toLabel(url));
        assertEquals("http://host/a%20b/\u00e9.xml", URLUtil.toDisplayForm(url));

        URL longURL = new URL("http://host/a/bbbb/cccc/dddd/e.xml");
        assertEquals("http://host/.../e.xml", URLUtil.toShortDisplayForm(longURL, 25));
        assertEquals("http://host/.../dddd/e.xml", URLUtil.toShortLabel(longURL, 26));
        assertEquals(longURL.toExternalForm(), URLUtil.toShortLabel(longURL, 100));
        // With no middle segment to drop, the URL comes back whole even though it exceeds the
        // limit of 5.
        assertEquals("http://host/e.xml", URLUtil.toShortLabel(new URL("http://host/e.xml"), 5));

        // File labels use the platform path, so this case runs only where the separator is '/'.
        // "/home/" (6) plus ".../" (4) plus "march/" (6) plus "summary.xml" (11) is 27 and fits
        // within 30; adding "reports/" would make 35.
        if (File.separatorChar == '/') {
            assertEquals("/home/.../march/summary.xml",
                         URLUtil.toShortLabel(new URL("file:/home/john/docs/2024/reports/march/summary.xml"), 30));
        }
    }

    @Test
    public void loadingFromFilesAndJars() throws IOException {
        File file = tmp.newFile("t.txt");
        // Each é takes two bytes in UTF-8, so "été" is 5 bytes.
        Files.write(file.toPath(), "\u00e9t\u00e9".getBytes(StandardCharsets.UTF_8));
        URL url = URLUtil.urlOrFile(file.getPath());

        assertEquals("\u00e9t\u00e9", URLUtil.loadString(url));
        // Decoding those bytes as ISO-8859-1 turns each é into two characters.
        assertEquals("\u00c3\u00a9t\u00c3\u00a9", URLUtil.loadString(url, "ISO-8859-1"));
        assertEquals(5, URLUtil.loadBytes(url).length);
        assertTrue(URLUtil.exists(url));
        assertEquals(file.lastModified(), URLUtil.lastModified(url));

        // A missing file gives false for exists, 0 for lastModified, and an IOException when
        // opened.
        URL missing = URLUtil.urlOrFile(new File(tmp.getRoot(), "missing").getPath());
        assertFalse(URLUtil.exists(missing));
        assertEquals(0, URLUtil.lastModified(missing));
        try {
            URLUtil.openStreamNoCache(missing).close();
            fail();
        } catch (IOException expected) {
        }

        File jar = tmp.newFile("z.jar");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
            zip.putNextEntry(new ZipEntry("d/e.txt"));
            zip.write("in jar".getBytes(StandardCharsets.US_ASCII));
            zip.closeEntry();
        }
        // Wrapping the file URL in "jar:...!/" lets entry names resolve against the archive root.
        URL jarURL = new URL("jar:" + URLUtil.urlOrFile(jar.getPath()) + "!/");
        URL entryURL = URLUtil.createURL(jarURL, "d/e.txt");
        assertEquals("in jar", URLUtil.loadString(entryURL, "US-ASCII", 1000));
        assertTrue(URLUtil.exists(entryURL));
        assertFalse(URLUtil.exists(URLUtil.createURL(jarURL, "d/none.txt")));
        // getParent of an entry moves up inside the archive.
        assertEquals("jar:" + URLUtil.urlOrFile(jar.getPath()) + "!/d/",
                     URLUtil.getParent(entryURL).toExternalForm());
    }

    @Test
    public void http() throws IOException {
        // Port 0 lets the system pick a free port, which getAddress then reports.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body is é as one ISO-8859-1 byte, and the header names that charset in quotes,
            // so loadString must take the charset from the header to get é back.
            byte[] body = "\u00e9".getBytes(StandardCharsets.ISO_8859_1);
            boolean found = exchange.getRequestURI().getPath().equals("/ok.txt");
            exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=\"ISO-8859-1\"");
            exchange.getResponseHeaders().add("Last-Modified", "Tue, 01 Oct 2024 10:00:00 GMT");
            if ("HEAD".equals(exchange.getRequestMethod())) {
                // Only /ok.txt answers 200; a HEAD request gets headers only, since a length of -1
                // means no body.
                exchange.sendResponseHeaders(found ? 200 : 404, -1);
            } else {
                exchange.sendResponseHeaders(found ? 200 : 404, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        try {
            String root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            URL ok = new URL(root + "ok.txt");
            URL missing = new URL(root + "missing.txt");

            assertTrue(URLUtil.exists(ok));
            assertFalse(URLUtil.exists(missing));
            assertEquals("\u00e9", URLUtil.loadString(ok));
            // The expected value is the Last-Modified header in milliseconds since the epoch; a
            // 404 gives 0.
            assertEquals(1727776800000L, URLUtil.lastModified(ok));
            assertEquals(0, URLUtil.lastModified(missing));

            try {
                // checkHTTPConnection turns the 404 status into an IOException whose message
                // includes the code.
                URLUtil.checkHTTPConnection(URLUtil.openConnectionNoCache(missing));
                fail();
            } catch (IOException expected) {
                assertTrue(expected.getMessage().contains("404"));
            }
        } finally {
            // Stopping in finally releases the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void contentType() {
        // The media type is trimmed, lowercased and stripped of parameters. The charset parameter
        // is found whatever its case or position, its quotes are removed, its value keeps its
        // case, and null means there is none.
        assertEquals("text/html", URLUtil.contentTypeToMedia(" Text/HTML ; charset=UTF-8"));
        assertEquals("text/xml", URLUtil.contentTypeToMedia("text/xml"));
        assertEquals("UTF-8", URLUtil.contentTypeToCharset("text/html; Charset=\"UTF-8\""));
        assertEquals("utf-8", URLUtil.contentTypeToCharset("text/html;q=1; charset=utf-8"));
        assertNull(URLUtil.contentTypeToCharset("text/html"));
    }
}
