/*
 * A small replacement for DAVClient of the WebDAV client com.obdelio.davclient, written from this
 * project's callers (the WebDAV drive), doing the work over the HTTPClient package of stubs/
 * (HTTPClient.HTTPConnection, whose SSL settings the drive configures) and the JDK's DOM parser
 * for the multistatus responses. Paths given to and returned by this class are unescaped server
 * paths ("/dav/my file.xml"); a collection's path ends with '/'.
 */
package com.obdelio.davclient;

import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.ModuleException;
import HTTPClient.NVPair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public final class DAVClient {
    private static final String DAV = Constants.DAV_NS;
    private static final String XML_TYPE = "text/xml; charset=\"utf-8\"";

    private final HTTPConnection connection;
    private final Charset uriCharset;
    private final String topCollectionPath;
    private final String[] topCollectionFeatures;
    private boolean useSimpleRefs;
    private boolean trace;
    /** Locks held by this client, by token. */
    private final Map<String, Lock> locks = new LinkedHashMap<String, Lock>();

    /**
     * Connects to a WebDAV server and looks for the top collection above path: the highest
     * collection, path's own or an ancestor, that answers PROPFIND. Throws DAVException when
     * none does.
     *
     * @param scheme "http" or "https".
     * @param port -1 for the scheme's default port.
     * @param uriEncoding how non-ASCII characters of paths are escaped: "UTF-8" or
     * "ISO-8859-1"; null means UTF-8.
     */
    public DAVClient(String scheme, String host, int port, String path, String uriEncoding)
        throws IOException, DAVException {
        connection = new HTTPConnection(scheme, host, port);
        uriCharset = Charset.forName((uriEncoding == null) ? "UTF-8" : uriEncoding);

        if (path == null || path.length() == 0) {
            path = "/";
        }

        // The first collection at or above path.
        String dir = path;
        if (!dir.endsWith("/")) {
            Boolean collection = null;
            try {
                collection = isCollection(dir);
            } catch (DAVException e) {
                // E.g. a file not created yet: its parent is tried.
            }
            dir = (collection == Boolean.TRUE) ? dir + '/' : parent(dir);
        }
        DAVException failure = null;
        while (true) {
            try {
                if (isCollection(dir) == Boolean.TRUE) {
                    break;
                }
            } catch (DAVException e) {
                failure = e;
            }
            if (dir.equals("/")) {
                throw (failure != null) ? failure : new DAVException(new DAVException.Error(
                    405, "no WebDAV collection found", path, null));
            }
            dir = parent(dir);
        }

        // Then up as long as the parent is a collection too.
        while (!dir.equals("/")) {
            String up = parent(dir);
            try {
                if (isCollection(up) != Boolean.TRUE) {
                    break;
                }
            } catch (DAVException e) {
                break;
            }
            dir = up;
        }
        topCollectionPath = dir;

        Reply options = request("OPTIONS", dir, null, null);
        String dav = (options.status / 100 == 2) ? options.header("DAV") : null;
        if (dav == null) {
            topCollectionFeatures = null;
        } else {
            String[] features = dav.split(",");
            for (int i = 0; i < features.length; ++i) {
                features[i] = features[i].trim();
            }
            topCollectionFeatures = features;
        }
    }

    /** TRUE/FALSE, or null when the resource has no DAV:resourcetype. */
    private Boolean isCollection(String path) throws IOException, DAVException {
        PropertyList[] lists = propfind(
            path, new QName[] {Constants.RESOURCETYPE_PROP}, 0, true);
        for (Property p : lists[0].properties) {
            if (Constants.RESOURCETYPE_PROP.equals(p.name)) {
                return ((Resourcetype) p.value).isCollection ? Boolean.TRUE : Boolean.FALSE;
            }
        }
        return null;
    }

    private static String parent(String path) {
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        int slash = p.lastIndexOf('/');
        return (slash <= 0) ? "/" : p.substring(0, slash + 1);
    }

    // -----------------------------------------------------------------------
    // Settings
    // -----------------------------------------------------------------------

    /** Connect and read timeout in milliseconds; 0 waits for ever. */
    public void setTimeout(int timeout) {
        connection.setTimeout(timeout);
    }

    /**
     * true: the Destination header and the resource tags of If headers are absolute paths
     * ("/dav/a.xml"); false (the default): absolute URIs ("http://host/dav/a.xml").
     */
    public void setUseSimpleRefs(boolean useSimpleRefs) {
        this.useSimpleRefs = useSimpleRefs;
    }

    /** true: every request and its response status are printed on System.err. */
    public void setTrace(boolean trace) {
        this.trace = trace;
    }

    /** The top collection found by the constructor; ends with '/'. */
    public String getTopCollectionPath() {
        return topCollectionPath;
    }

    /**
     * The compliance classes in the DAV header of the top collection, e.g. {"1", "2"} ("2": locks
     * are supported); null when the server did not send one.
     */
    public String[] getTopCollectionFeatures() {
        return topCollectionFeatures;
    }

    // -----------------------------------------------------------------------
    // Locks held
    // -----------------------------------------------------------------------

    public synchronized Lock[] getAllLocks() {
        return locks.values().toArray(new Lock[locks.size()]);
    }

    public synchronized void putAllLocks(Lock[] allLocks) {
        for (Lock lock : allLocks) {
            putLock(lock);
        }
    }

    /** Makes this client hold lock, so its token is sent when the resource is changed. */
    public synchronized void putLock(Lock lock) {
        locks.put(lock.token, lock);
    }

    private synchronized Lock findLock(String path) {
        for (Lock lock : locks.values()) {
            if (lock.resource.equals(path)) {
                return lock;
            }
        }
        return null;
    }

    /** Forgets the locks of path and of everything below it. */
    private synchronized void dropLocks(String path) {
        for (Iterator<Lock> i = locks.values().iterator(); i.hasNext(); ) {
            String resource = i.next().resource;
            if (resource.equals(path) || (path.endsWith("/") && resource.startsWith(path))) {
                i.remove();
            }
        }
    }

    /**
     * The If header listing the tokens of the held locks that protect the given paths: a lock on
     * the path itself, on a collection inside it, on its parent collection, or a deep lock on an
     * ancestor. Expired locks are left out. null when there is none.
     */
    private synchronized NVPair ifHeader(String... paths) {
        StringBuilder sb = new StringBuilder();
        for (Lock lock : locks.values()) {
            boolean applies = false;
            if (lock.getTimeout() == 0) {
                continue;
            }
            for (String path : paths) {
                String r = lock.resource;
                applies |= r.equals(path)
                    || (path.endsWith("/") && r.startsWith(path))
                    || (r.endsWith("/") && path.startsWith(r)
                        && (lock.isDeep || parent(path).equals(r)));
            }
            if (applies) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append('<').append(ref(lock.resource)).append("> (<")
                    .append(lock.token).append(">)");
            }
        }
        return (sb.length() == 0) ? null : new NVPair("If", sb.toString());
    }

    private String ref(String path) {
        String escaped = escape(path);
        if (useSimpleRefs) {
            return escaped;
        }
        return connection.getProtocol() + "://" + connection.getHost() + ':'
            + connection.getPort() + escaped;
    }

    // -----------------------------------------------------------------------
    // PROPFIND, PROPPATCH
    // -----------------------------------------------------------------------

    /**
     * Lists the given properties of path (depth 0), and of its members too (depth 1), or of all
     * its descendants (any other depth). A 404 status for the resource itself is thrown as a
     * DAVException holding one Error whose property is null.
     *
     * @param ignoreMissing true: a property that a resource does not have (404 in its propstat)
     * is left out; false: it is reported in the DAVException like any other failed property.
     */
    public PropertyList[] propfind(String path, QName[] names, int depth,
                                   boolean ignoreMissing)
        throws IOException, DAVException {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        xml.append("<D:propfind xmlns:D=\"DAV:\">");
        if (names == null || names.length == 0) {
            xml.append("<D:allprop/>");
        } else {
            xml.append("<D:prop>");
            for (int i = 0; i < names.length; ++i) {
                appendStartTag(xml, names[i], i);
                xml.setCharAt(xml.length() - 1, '/');
                xml.append('>');
            }
            xml.append("</D:prop>");
        }
        xml.append("</D:propfind>");

        String depthValue = (depth == 0) ? "0" : (depth == 1) ? "1" : "infinity";
        Reply reply = request("PROPFIND", path, xml.toString().getBytes(StandardCharsets.UTF_8),
                              new NVPair[] {new NVPair("Depth", depthValue),
                                            new NVPair("Content-Type", XML_TYPE)});

        if (reply.status == 301 && !path.endsWith("/")) {
            // "PROPFIND /dav/dir" answered by "Location: .../dav/dir/".
            String location = reply.header("Location");
            if (location != null && location.endsWith(escape(path + '/'))) {
                return propfind(path + '/', names, depth, ignoreMissing);
            }
        }
        if (reply.status != 207) {
            throw reply.error(path);
        }

        List<PropertyList> lists = new ArrayList<PropertyList>();
        List<DAVException.Error> errors = new ArrayList<DAVException.Error>();

        for (Element response : children(parse(reply), DAV, "response")) {
            String resource = hrefToPath(text(child(response, DAV, "href")));
            Element status = child(response, DAV, "status");
            if (status != null && statusCode(status) / 100 != 2) {
                errors.add(new DAVException.Error(
                    statusCode(status), statusReason(status), resource, null));
                continue;
            }

            List<Property> properties = new ArrayList<Property>();
            boolean collection = false;
            for (Element propstat : children(response, DAV, "propstat")) {
                Element st = child(propstat, DAV, "status");
                int code = (st == null) ? 200 : statusCode(st);
                for (Element prop : children(propstat, DAV, "prop")) {
                    for (Element e : children(prop, null, null)) {
                        QName name = qname(e);
                        if (code / 100 == 2) {
                            Object value = propertyValue(name, e, resource);
                            if (value instanceof Resourcetype) {
                                collection |= ((Resourcetype) value).isCollection;
                            }
                            properties.add(new Property(name, value));
                        } else if (!(code == 404 && ignoreMissing)) {
                            errors.add(new DAVException.Error(
                                code, statusReason(st), resource, name));
                        }
                    }
                }
            }
            if (collection && !resource.endsWith("/")) {
                resource += '/';
            }
            lists.add(new PropertyList(resource,
                                       properties.toArray(new Property[properties.size()])));
        }

        if (!errors.isEmpty()) {
            throw new DAVException(errors.toArray(new DAVException.Error[errors.size()]));
        }
        if (lists.isEmpty()) {
            throw new IOException("PROPFIND " + path + ": empty multistatus response");
        }
        return lists.toArray(new PropertyList[lists.size()]);
    }

    /**
     * Sets (set is true) or removes (set is false) properties of path. A Date value is written
     * in the RFC 1123 format, any other value as its string form.
     */
    public void proppatch(String path, Property[] properties, boolean set)
        throws IOException, DAVException {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        xml.append("<D:propertyupdate xmlns:D=\"DAV:\">");
        xml.append(set ? "<D:set>" : "<D:remove>").append("<D:prop>");
        for (int i = 0; i < properties.length; ++i) {
            Property p = properties[i];
            appendStartTag(xml, p.name, i);
            if (set && p.value != null) {
                String text = (p.value instanceof Date)
                    ? DateTimeFormatter.RFC_1123_DATE_TIME.format(
                        ((Date) p.value).toInstant().atZone(ZoneOffset.UTC))
                    : String.valueOf(p.value);
                appendEscaped(xml, text);
            }
            xml.append("</").append(prefixedName(p.name, i)).append('>');
        }
        xml.append("</D:prop>").append(set ? "</D:set>" : "</D:remove>");
        xml.append("</D:propertyupdate>");

        List<NVPair> headers = new ArrayList<NVPair>();
        headers.add(new NVPair("Content-Type", XML_TYPE));
        NVPair ifHeader = ifHeader(path);
        if (ifHeader != null) {
            headers.add(ifHeader);
        }

        Reply reply = request("PROPPATCH", path,
                              xml.toString().getBytes(StandardCharsets.UTF_8),
                              headers.toArray(new NVPair[headers.size()]));
        if (reply.status == 207) {
            throwMultistatusErrors(reply);
        } else if (reply.status / 100 != 2) {
            throw reply.error(path);
        }
    }

    private static String prefixedName(QName name, int i) {
        return name.getNamespaceURI().length() == 0 ? name.getLocalPart()
            : DAV.equals(name.getNamespaceURI()) ? "D:" + name.getLocalPart()
            : "p" + i + ':' + name.getLocalPart();
    }

    /** Appends the start tag of name, declaring its namespace when needed. */
    private static void appendStartTag(StringBuilder xml, QName name, int i) {
        xml.append('<').append(prefixedName(name, i));
        String ns = name.getNamespaceURI();
        if (ns.length() > 0 && !DAV.equals(ns)) {
            xml.append(" xmlns:p").append(i).append("=\"");
            appendEscaped(xml, ns);
            xml.append('"');
        }
        xml.append('>');
    }

    private static void appendEscaped(StringBuilder xml, String text) {
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            switch (c) {
            case '<': xml.append("&lt;"); break;
            case '>': xml.append("&gt;"); break;
            case '&': xml.append("&amp;"); break;
            case '"': xml.append("&quot;"); break;
            default: xml.append(c);
            }
        }
    }

    // -----------------------------------------------------------------------
    // GET, PUT, MKCOL, DELETE, COPY, MOVE
    // -----------------------------------------------------------------------

    public ByteContent get(String path) throws IOException, DAVException {
        Reply reply = request("GET", path, null, null);
        if (reply.status != 200) {
            throw reply.error(path);
        }
        return new ByteContent(reply.data, reply.header("Content-Type"));
    }

    public void put(String path, ByteContent content) throws IOException, DAVException {
        List<NVPair> headers = new ArrayList<NVPair>();
        if (content.contentType != null) {
            headers.add(new NVPair("Content-Type", content.contentType));
        }
        NVPair ifHeader = ifHeader(path);
        if (ifHeader != null) {
            headers.add(ifHeader);
        }
        Reply reply = request("PUT", path, content.bytes,
                              headers.toArray(new NVPair[headers.size()]));
        if (reply.status / 100 != 2) {
            throw reply.error(path);
        }
    }

    /** Creates the collection path, which ends with '/'. */
    public void mkcol(String path) throws IOException, DAVException {
        Reply reply = request("MKCOL", path, null, headers(ifHeader(path)));
        if (reply.status / 100 != 2) {
            throw reply.error(path);
        }
    }

    public void delete(String path) throws IOException, DAVException {
        Reply reply = request("DELETE", path, null, headers(ifHeader(path)));
        if (reply.status == 207) {
            throwMultistatusErrors(reply);
        } else if (reply.status / 100 != 2) {
            throw reply.error(path);
        }
        dropLocks(path);
    }

    /** deep: a collection is copied with all its members (Depth: infinity), else alone. */
    public void copy(String fromPath, String toPath, boolean overwrite, boolean deep)
        throws IOException, DAVException {
        Reply reply = request("COPY", fromPath, null, headers(
            new NVPair("Destination", ref(toPath)),
            new NVPair("Overwrite", overwrite ? "T" : "F"),
            new NVPair("Depth", deep ? "infinity" : "0"),
            ifHeader(toPath)));
        if (reply.status == 207) {
            throwMultistatusErrors(reply);
        } else if (reply.status / 100 != 2) {
            throw reply.error(fromPath);
        }
    }

    public void move(String fromPath, String toPath, boolean overwrite)
        throws IOException, DAVException {
        Reply reply = request("MOVE", fromPath, null, headers(
            new NVPair("Destination", ref(toPath)),
            new NVPair("Overwrite", overwrite ? "T" : "F"),
            ifHeader(fromPath, toPath)));
        if (reply.status == 207) {
            throwMultistatusErrors(reply);
        } else if (reply.status / 100 != 2) {
            throw reply.error(fromPath);
        }
        // The server does not move locks with the resource.
        dropLocks(fromPath);
    }

    private static NVPair[] headers(NVPair... pairs) {
        List<NVPair> list = new ArrayList<NVPair>();
        for (NVPair pair : pairs) {
            if (pair != null) {
                list.add(pair);
            }
        }
        return list.toArray(new NVPair[list.size()]);
    }

    /** A 207 response to DELETE, COPY, MOVE or PROPPATCH: throws its failures, if any. */
    private void throwMultistatusErrors(Reply reply) throws IOException, DAVException {
        List<DAVException.Error> errors = new ArrayList<DAVException.Error>();
        for (Element response : children(parse(reply), DAV, "response")) {
            String resource = hrefToPath(text(child(response, DAV, "href")));
            Element status = child(response, DAV, "status");
            if (status != null && statusCode(status) / 100 != 2) {
                errors.add(new DAVException.Error(
                    statusCode(status), statusReason(status), resource, null));
            }
            for (Element propstat : children(response, DAV, "propstat")) {
                Element st = child(propstat, DAV, "status");
                if (st == null || statusCode(st) / 100 == 2) {
                    continue;
                }
                for (Element prop : children(propstat, DAV, "prop")) {
                    for (Element e : children(prop, null, null)) {
                        errors.add(new DAVException.Error(
                            statusCode(st), statusReason(st), resource, qname(e)));
                    }
                }
            }
        }
        if (!errors.isEmpty()) {
            throw new DAVException(errors.toArray(new DAVException.Error[errors.size()]));
        }
    }

    // -----------------------------------------------------------------------
    // LOCK, UNLOCK
    // -----------------------------------------------------------------------

    /**
     * Takes a write lock on path, which this client then holds.
     *
     * @param deep Depth: infinity, else 0.
     * @param timeout in seconds; 0 or less lets the server choose.
     * @param owner may be null.
     */
    public Lock lock(String path, boolean shared, boolean deep, int timeout, String owner)
        throws IOException, DAVException {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        xml.append("<D:lockinfo xmlns:D=\"DAV:\">");
        xml.append("<D:lockscope>").append(shared ? "<D:shared/>" : "<D:exclusive/>");
        xml.append("</D:lockscope><D:locktype><D:write/></D:locktype>");
        if (owner != null) {
            xml.append("<D:owner>");
            appendEscaped(xml, owner);
            xml.append("</D:owner>");
        }
        xml.append("</D:lockinfo>");

        Reply reply = request("LOCK", path, xml.toString().getBytes(StandardCharsets.UTF_8),
            headers(new NVPair("Content-Type", XML_TYPE),
                    new NVPair("Depth", deep ? "infinity" : "0"),
                    (timeout > 0) ? new NVPair("Timeout", "Second-" + timeout) : null));
        if (reply.status == 207) {
            throwMultistatusErrors(reply);
        }
        if (reply.status != 200 && reply.status != 201) {
            throw reply.error(path);
        }

        String token = reply.header("Lock-Token");
        if (token != null) {
            token = token.trim();
            if (token.startsWith("<") && token.endsWith(">")) {
                token = token.substring(1, token.length() - 1);
            }
        }
        Lock lock = grantedLock(reply, path, token);
        if (lock == null) {
            throw new IOException("LOCK " + path + ": no lock in the response");
        }
        putLock(lock);
        return lock;
    }

    /**
     * Refreshes the lock this client holds on path with a new timeout (seconds; 0 or less lets
     * the server choose). null when no lock is held on path.
     */
    public Lock relock(String path, int timeout) throws IOException, DAVException {
        Lock old = findLock(path);
        if (old == null) {
            return null;
        }
        Reply reply = request("LOCK", path, null, headers(
            new NVPair("If", "(<" + old.token + ">)"),
            (timeout > 0) ? new NVPair("Timeout", "Second-" + timeout) : null));
        if (reply.status != 200) {
            throw reply.error(path);
        }
        Lock lock = grantedLock(reply, old.resource, old.token);
        if (lock == null) {
            lock = new Lock(old.resource, old.isShared, old.isDeep, old.owner, old.token,
                            timeout(reply.header("Timeout")));
        }
        putLock(lock);
        return lock;
    }

    /** Releases lock and returns it. */
    public Lock unlock(Lock lock) throws IOException, DAVException {
        Reply reply = request("UNLOCK", lock.resource, null,
                              headers(new NVPair("Lock-Token", '<' + lock.token + '>')));
        if (reply.status / 100 != 2) {
            throw reply.error(lock.resource);
        }
        synchronized (this) {
            locks.remove(lock.token);
        }
        return lock;
    }

    /** Releases the lock this client holds on path; null when it holds none. */
    public Lock unlock(String path) throws IOException, DAVException {
        Lock lock = findLock(path);
        return (lock == null) ? null : unlock(lock);
    }

    /** The activelock of token (or the first one when token is null) in a LOCK response. */
    private Lock grantedLock(Reply reply, String path, String token)
        throws IOException {
        if (reply.data.length == 0) {
            return null;
        }
        for (Element prop : children(parse(reply), DAV, "lockdiscovery")) {
            for (Lock lock : locks(prop, path)) {
                if (token == null || token.equals(lock.token)) {
                    return lock;
                }
            }
        }
        return null;
    }

    // -----------------------------------------------------------------------
    // Property values
    // -----------------------------------------------------------------------

    private Object propertyValue(QName name, Element e, String resource) {
        if (Constants.RESOURCETYPE_PROP.equals(name)) {
            return new Resourcetype(child(e, DAV, "collection") != null);
        }
        if (Constants.GETCONTENTLENGTH_PROP.equals(name)) {
            try {
                return Long.valueOf(text(e).trim());
            } catch (NumberFormatException x) {
                return null;
            }
        }
        if (Constants.GETLASTMODIFIED_PROP.equals(name)) {
            try {
                return Date.from(ZonedDateTime.parse(
                    text(e).trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant());
            } catch (DateTimeParseException x) {
                return null;
            }
        }
        if (Constants.LOCKDISCOVERY_PROP.equals(name)) {
            List<Lock> list = locks(e, resource);
            return list.toArray(new Lock[list.size()]);
        }
        if (Constants.SUPPORTEDLOCK_PROP.equals(name)) {
            boolean shared = false;
            boolean exclusive = false;
            for (Element entry : children(e, DAV, "lockentry")) {
                Element type = child(entry, DAV, "locktype");
                Element scope = child(entry, DAV, "lockscope");
                if (type != null && child(type, DAV, "write") != null && scope != null) {
                    shared |= child(scope, DAV, "shared") != null;
                    exclusive |= child(scope, DAV, "exclusive") != null;
                }
            }
            return new Supportedlock(shared, exclusive);
        }
        return text(e);
    }

    /** The activelocks inside a DAV:lockdiscovery element. */
    private List<Lock> locks(Element lockdiscovery, String resource) {
        List<Lock> list = new ArrayList<Lock>();
        for (Element active : children(lockdiscovery, DAV, "activelock")) {
            Element token = child(active, DAV, "locktoken");
            if (token == null) {
                continue;
            }
            Element scope = child(active, DAV, "lockscope");
            Element depth = child(active, DAV, "depth");
            Element owner = child(active, DAV, "owner");
            Element timeout = child(active, DAV, "timeout");
            Element root = child(active, DAV, "lockroot");

            String lockResource = resource;
            if (root != null && child(root, DAV, "href") != null) {
                lockResource = hrefToPath(text(child(root, DAV, "href")));
            }
            String ownerText = (owner == null) ? null : text(owner).trim();

            list.add(new Lock(
                lockResource,
                scope != null && child(scope, DAV, "shared") != null,
                depth == null || !text(depth).trim().equals("0"),
                (ownerText == null || ownerText.length() == 0) ? null : ownerText,
                text(child(token, DAV, "href")).trim(),
                timeout((timeout == null) ? null : text(timeout))));
        }
        return list;
    }

    /** "Second-300" gives 300; "Infinite" or nothing gives -1. */
    private static int timeout(String value) {
        if (value != null) {
            value = value.trim();
            if (value.regionMatches(true, 0, "Second-", 0, 7)) {
                try {
                    return (int) Math.min(Integer.MAX_VALUE, Long.parseLong(value.substring(7)));
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        }
        return -1;
    }

    // -----------------------------------------------------------------------
    // XML
    // -----------------------------------------------------------------------

    private static Element parse(Reply reply) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // A server's answer has no business loading other files.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse(new ByteArrayInputStream(reply.data)).getDocumentElement();
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException(reply.method + ' ' + reply.path + ": invalid XML response: "
                                  + e.getMessage());
        }
    }

    /** Child elements of parent with the given name; any element when localName is null. */
    private static List<Element> children(Element parent, String ns, String localName) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null
                    || (localName.equals(n.getLocalName()) && ns.equals(n.getNamespaceURI())))) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static Element child(Element parent, String ns, String localName) {
        List<Element> list = children(parent, ns, localName);
        return list.isEmpty() ? null : list.get(0);
    }

    private static String text(Element e) {
        return (e == null) ? "" : e.getTextContent();
    }

    private static QName qname(Element e) {
        String ns = e.getNamespaceURI();
        return new QName((ns == null) ? "" : ns, e.getLocalName());
    }

    /** "HTTP/1.1 404 Not Found" gives 404. */
    private static int statusCode(Element status) {
        String[] parts = text(status).trim().split("\\s+", 3);
        try {
            return Integer.parseInt(parts[1]);
        } catch (RuntimeException e) {
            return 500;
        }
    }

    private static String statusReason(Element status) {
        if (status == null) {
            return "";
        }
        String[] parts = text(status).trim().split("\\s+", 3);
        return (parts.length > 2) ? parts[2] : "";
    }

    // -----------------------------------------------------------------------
    // Paths
    // -----------------------------------------------------------------------

    /** Percent-escapes path in the URI encoding, keeping '/' and the characters URIs allow. */
    private String escape(String path) {
        StringBuilder sb = new StringBuilder();
        for (byte b : path.getBytes(uriCharset)) {
            int c = b & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || "/-._~!$&'()*+,;=:@".indexOf(c) >= 0) {
                sb.append((char) c);
            } else {
                sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                    .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
            }
        }
        return sb.toString();
    }

    /** The unescaped path of an href, which may be an absolute URI or an absolute path. */
    private String hrefToPath(String href) {
        href = href.trim();
        String raw = href;
        try {
            URI uri = new URI(href);
            if (uri.getRawPath() != null) {
                raw = uri.getRawPath();
            }
        } catch (URISyntaxException e) {
            int scheme = href.indexOf("://");
            if (scheme >= 0) {
                int slash = href.indexOf('/', scheme + 3);
                raw = (slash < 0) ? "/" : href.substring(slash);
            }
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < raw.length(); ++i) {
            char c = raw.charAt(i);
            if (c == '%' && i + 2 < raw.length()
                && Character.digit(raw.charAt(i + 1), 16) >= 0
                && Character.digit(raw.charAt(i + 2), 16) >= 0) {
                bytes.write(Integer.parseInt(raw.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(uriCharset);
                bytes.write(b, 0, b.length);
            }
        }
        return new String(bytes.toByteArray(), uriCharset);
    }

    // -----------------------------------------------------------------------
    // Requests
    // -----------------------------------------------------------------------

    /** A response read in full. */
    private static final class Reply {
        final String method;
        final String path;
        final int status;
        final String reason;
        final byte[] data;
        private final HTTPResponse rsp;

        Reply(String method, String path, HTTPResponse rsp) throws IOException, ModuleException {
            this.method = method;
            this.path = path;
            this.rsp = rsp;
            status = rsp.getStatusCode();
            reason = rsp.getReasonLine();
            data = rsp.getData();
        }

        String header(String name) throws IOException {
            try {
                return rsp.getHeader(name);
            } catch (ModuleException e) {
                throw new IOException(e.getMessage());
            }
        }

        DAVException error(String resource) {
            return new DAVException(new DAVException.Error(status, reason, resource, null));
        }
    }

    private Reply request(String method, String path, byte[] body, NVPair[] headers)
        throws IOException {
        String uri = escape(path);
        if (trace) {
            StringBuilder sb = new StringBuilder();
            sb.append(method).append(' ').append(uri).append('\n');
            if (headers != null) {
                for (NVPair h : headers) {
                    sb.append(h.getName()).append(": ").append(h.getValue()).append('\n');
                }
            }
            if (body != null && !method.equals("PUT")) {
                sb.append(new String(body, StandardCharsets.UTF_8)).append('\n');
            }
            System.err.print(sb);
        }
        try {
            Reply reply = new Reply(method, path, connection.ExtensionMethod(
                method, uri, body, headers));
            if (trace) {
                System.err.println("-> " + reply.status + ' ' + reply.reason);
                if (reply.status == 207) {
                    System.err.println(new String(reply.data, StandardCharsets.UTF_8));
                }
            }
            return reply;
        } catch (ModuleException e) {
            throw new IOException(method + ' ' + path + ": " + e.getMessage());
        }
    }
}
