/*
 * Implements a small in-process WebDAV server on the JDK's com.sun.net.httpserver. Every request
 * goes through the synchronized handle method, which maps the path under /dav onto a file under
 * root and dispatches on the HTTP method. PROPFIND and LOCK build their XML bodies with response
 * and lockdiscovery, and every reply is written by send, which also closes the exchange. The lock
 * fields are shared across requests and are read and changed only under handle's lock.
 */
package com.obdelio.xmleditext.dav_vdrive;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Test helper: a WebDAV server on 127.0.0.1 (ephemeral port) serving folder root as the
 * collection /dav/. It answers OPTIONS, PROPFIND (depth 0 and 1, always the same properties),
 * GET, PUT, MKCOL, DELETE and one exclusive LOCK at a time (UNLOCK; a PUT to the locked file must
 * send its token). With requireAuth, every request gets 401.
 */
final class TinyDAVServer {
    /**
     * URL prefix of the served collection; /dav/ maps onto root.
     */
    private static final String PREFIX = "/dav";

    private final HttpServer server;
    private final Path root;
    private final boolean requireAuth;
    /**
     * Locked file's path relative to root, in the same form as name in handle; null when nothing
     * is locked.
     */
    private String lockedPath;
    /**
     * Token of the current lock, without angle brackets; null when unlocked.
     */
    private String lockToken;
    /**
     * Makes each token unique: the first lock gets "opaquelocktoken:tiny-1", the second
     * "...tiny-2". It is never reset, so tokens do not repeat within a server.
     */
    private int lockCount;

    TinyDAVServer(Path root, boolean requireAuth) throws IOException {
        this.root = root;
        this.requireAuth = requireAuth;
        // Port 0 lets the system pick a free port, which uri reads back; backlog 0 uses the system
        // default.
        server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    URI uri(String path) {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        // Read before any reply so that PUT and LOCK can use it; the other methods ignore it.
        byte[] body = ex.getRequestBody().readAllBytes();

        if (requireAuth) {
            ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"dav\"");
            send(ex, 401, null);
            return;
        }
        // Appending "/" to both sides accepts /dav itself and anything under /dav/, but rejects a
        // path such as /davx.
        if (!(path + "/").startsWith(PREFIX + "/")) {
            send(ex, 404, null);
            return;
        }
        // Strips the prefix and any leading or trailing slashes: /dav/docs/sub/ becomes
        // "docs/sub", and /dav/ becomes "", which resolves to root.
        String name = path.substring(PREFIX.length()).replaceAll("^/+|/+$", "");
        Path file = root.resolve(name).normalize();
        // After normalize, a path that climbs out of root through ".." fails startsWith(root) and
        // counts as missing.
        boolean exists = file.startsWith(root) && Files.exists(file);

        switch (method) {
        case "OPTIONS":
            ex.getResponseHeaders().add("DAV", "1, 2");
            send(ex, 200, null);
            break;
        case "PROPFIND":
            if (!exists) {
                send(ex, 404, null);
                break;
            }
            StringBuilder xml = new StringBuilder(
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><D:multistatus xmlns:D=\"DAV:\">");
            response(xml, file);
            // Members are added only for a directory requested with a Depth header of exactly "1";
            // any other depth lists the resource alone.
            if (Files.isDirectory(file) && "1".equals(ex.getRequestHeaders().getFirst("Depth"))) {
                try (Stream<Path> members = Files.list(file)) {
                    // Sorting gives listings a fixed order, so a.xml comes before sub.
                    for (Path member : (Iterable<Path>) members.sorted()::iterator) {
                        response(xml, member);
                    }
                }
            }
            xml.append("</D:multistatus>");
            send(ex, 207, xml.toString());
            break;
        case "GET":
            if (!exists || Files.isDirectory(file)) {
                send(ex, 404, null);
            } else {
                // The body length is the file size, sent as a fixed Content-Length.
                ex.sendResponseHeaders(200, Files.size(file));
                try (OutputStream out = ex.getResponseBody()) {
                    Files.copy(file, out);
                }
            }
            break;
        case "PUT":
            String ifHeader = ex.getRequestHeaders().getFirst("If");
            // Only a PUT to the locked file needs the token, and it may appear anywhere in the If
            // header.
            if (name.equals(lockedPath) && (ifHeader == null || !ifHeader.contains(lockToken))) {
                send(ex, 423, null);
            } else {
                Files.write(file, body);
                // 204 when an existing file is overwritten, 201 when a new one is created.
                send(ex, exists ? 204 : 201, null);
            }
            break;
        case "MKCOL":
            if (exists) {
                send(ex, 405, null);
            } else if (!Files.isDirectory(file.getParent())) {
                send(ex, 409, null);
            } else {
                Files.createDirectory(file);
                send(ex, 201, null);
            }
            break;
        case "DELETE":
            if (!exists) {
                send(ex, 404, null);
            } else {
                try (Stream<Path> all = Files.walk(file)) {
                    // Reverse order of the walk visits children before their parent, so each
                    // directory is empty by the time it is deleted.
                    for (Path p : (Iterable<Path>) all.sorted(Comparator.reverseOrder())::iterator) {
                        Files.delete(p);
                    }
                }
                send(ex, 204, null);
            }
            break;
        case "LOCK":
            // Only one lock at a time: a second LOCK gets 423, and a missing file gets 404.
            if (!exists || lockedPath != null) {
                send(ex, exists ? 423 : 404, null);
                break;
            }
            lockedPath = name;
            lockToken = "opaquelocktoken:tiny-" + (++lockCount);
            String info = new String(body, StandardCharsets.UTF_8);
            int start = info.indexOf("<D:owner>");
            // Takes the text between the first "<D:owner>" and the next "</D:owner>"; 9 is the
            // length of "<D:owner>". A body without that exact tag gives a null owner.
            String owner = (start < 0) ? null
                : info.substring(start + 9, info.indexOf("</D:owner>"));
            ex.getResponseHeaders().add("Lock-Token", "<" + lockToken + ">");
            send(ex, 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?><D:prop xmlns:D=\"DAV:\">"
                 + lockdiscovery(owner) + "</D:prop>");
            break;
        case "UNLOCK":
            // The Lock-Token header must equal the current token wrapped in angle brackets.
            if (lockToken != null && ("<" + lockToken + ">").equals(
                    ex.getRequestHeaders().getFirst("Lock-Token"))) {
                lockedPath = null;
                lockToken = null;
                send(ex, 204, null);
            } else {
                // Wrong or missing token, or no lock held: 409, and any lock stays in place.
                send(ex, 409, null);
            }
            break;
        default:
            send(ex, 405, null);
        }
    }

    private void response(StringBuilder xml, Path file) throws IOException {
        // Path relative to root; empty for root itself.
        String name = root.relativize(file).toString();
        boolean dir = Files.isDirectory(file);
        // Collections other than root get a trailing slash: "docs/sub" gives /dav/docs/sub/, and
        // root gives /dav/ because its name is empty.
        String href = PREFIX + "/" + name + ((dir && name.length() > 0) ? "/" : "");
        xml.append("<D:response><D:href>").append(URI.create(href).toASCIIString())
            .append("</D:href><D:propstat><D:prop><D:resourcetype>")
            .append(dir ? "<D:collection/>" : "").append("</D:resourcetype>");
        // Only files report getcontentlength.
        if (!dir) {
            xml.append("<D:getcontentlength>").append(Files.size(file))
                .append("</D:getcontentlength>");
        }
        // The last-modified time is written in RFC 1123 form at UTC, the form HTTP uses for dates.
        xml.append("<D:getlastmodified>")
            .append(DateTimeFormatter.RFC_1123_DATE_TIME.format(
                Files.getLastModifiedTime(file).toInstant().atOffset(ZoneOffset.UTC)))
            .append("</D:getlastmodified><D:supportedlock><D:lockentry><D:lockscope>"
                    + "<D:exclusive/></D:lockscope><D:locktype><D:write/></D:locktype>"
                    + "</D:lockentry></D:supportedlock>")
            .append(name.equals(lockedPath) ? lockdiscovery(null) : "<D:lockdiscovery/>")
            .append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>");
    }

    /**
     * Builds the activelock for the current lockToken. The owner is left out when it is null or
     * empty, and the timeout is always Second-600 whatever the client asked for.
     */
    private String lockdiscovery(String owner) {
        return "<D:lockdiscovery><D:activelock><D:locktype><D:write/></D:locktype>"
            + "<D:lockscope><D:exclusive/></D:lockscope><D:depth>0</D:depth>"
            + ((owner == null || owner.isEmpty()) ? "" : "<D:owner>" + owner + "</D:owner>")
            + "<D:timeout>Second-600</D:timeout><D:locktoken><D:href>" + lockToken
            + "</D:href></D:locktoken></D:activelock></D:lockdiscovery>";
    }

    /**
     * Writes the reply and closes the exchange; a null xml sends a status with no body.
     */
    private static void send(HttpExchange ex, int status, String xml) throws IOException {
        if (xml == null) {
            // A length of -1 tells HttpServer that no body follows.
            ex.sendResponseHeaders(status, -1);
        } else {
            byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "text/xml; charset=\"utf-8\"");
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        // Closing here ends the exchange, so no branch of handle has to close it itself.
        ex.close();
    }
}
