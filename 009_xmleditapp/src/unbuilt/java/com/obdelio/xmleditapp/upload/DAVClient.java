package com.obdelio.xmleditapp.upload;

import HTTPClient.AuthorizationInfo;
import HTTPClient.AuthorizationPrompter;
import HTTPClient.CookieModule;
import HTTPClient.DefaultAuthHandler;
import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.HttpOutputStream;
import HTTPClient.ModuleException;
import HTTPClient.NVPair;
import HTTPClient.ProtocolNotSuppException;

import com.jclark.xml.parse.OpenEntity;
import com.obdelio.xmledit.doc.DocumentLoader;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.xmledit.util.URLPathUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xsd.datatype.DateTimeValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

/**
 * A WebDAV (Web Distributed Authoring and Versioning) client.
 *
 * @see DAVProperties
 * @see DAVLock
 */
public class DAVClient implements AuthorizationPrompter {
    // See doc for propfind() (Depth argument).
    public static final int DEPTH_INFINITY = -1;

    // See doc for various methods (timeout arg).
    public static final int TIMEOUT_INFINITE = -1;

    // PROPs that may be explicitly retrieved by a propfind.
    // See DAVProperties.

    /** See {@link DAVProperties#creationdate}. */
    public static final int PROP_CREATIONDATE = 1;

    /** See {@link DAVProperties#displayname}. */
    public static final int PROP_DISPLAYNAME = 2;

    /** See {@link DAVProperties#getcontentlength}. */
    public static final int PROP_GETCONTENTLENGTH = 4;

    /** See {@link DAVProperties#getcontentlanguage}. */
    public static final int PROP_GETCONTENTLANGUAGE = 8;

    /** See {@link DAVProperties#getcontenttype}. */
    public static final int PROP_GETCONTENTTYPE = 16;

    /** See {@link DAVProperties#getetag}. */
    public static final int PROP_GETETAG = 32;

    /** See {@link DAVProperties#getlastmodified}. */
    public static final int PROP_GETLASTMODIFIED = 64;

    /** See {@link DAVProperties#supportedlock}. */
    public static final int PROP_SUPPORTEDLOCK = 128;

    /** See {@link DAVProperties#lockdiscovery}. */
    public static final int PROP_LOCKDISCOVERY = 256;

    private HTTPConnection connection;
    private String lockOwner;
    private DocumentLoader loader;

    private static String defaultLockOwner = null;

    // Date format.

    private static SimpleDateFormat dateFormat1123 = null;
    private static SimpleDateFormat dateFormat850 = null;
    private static SimpleDateFormat dateFormatAsctime = null;

    // HTTP status 2xx and 3xx.

    private static final int STATUS_OK = 200;
    private static final int STATUS_CREATED = 201;
    private static final int STATUS_NO_CONTENT = 204;
    private static final int STATUS_MULTI_STATUS = 207;
    private static final int STATUS_MOVED_PERMANENTLY = 301;

    // HTTP status 4xx and 5xx.

    private static final int STATUS_NOT_FOUND = 404;

    // Namespace and names.

    private static final Namespace DAV = Namespace.get("DAV:");

    private static final Name MULTISTATUS = Name.get(DAV, "multistatus");
    private static final Name RESPONSE = Name.get(DAV, "response");
    private static final Name HREF = Name.get(DAV, "href");
    private static final Name PROPSTAT = Name.get(DAV, "propstat");
    private static final Name PROP = Name.get(DAV, "prop");
    private static final Name STATUS = Name.get(DAV, "status");

    private static final Name CREATIONDATE = Name.get(DAV, "creationdate");
    private static final Name DISPLAYNAME = Name.get(DAV, "displayname");
    private static final Name GETCONTENTLENGTH = Name.get(DAV,
            "getcontentlength");
    private static final Name GETCONTENTTYPE = Name.get(DAV,
            "getcontenttype");
    private static final Name GETCONTENTLANGUAGE = Name.get(DAV,
            "getcontentlanguage");
    private static final Name GETETAG = Name.get(DAV, "getetag");
    private static final Name GETLASTMODIFIED = Name.get(DAV,
            "getlastmodified");
    private static final Name RESOURCETYPE = Name.get(DAV, "resourcetype");
    private static final Name COLLECTION = Name.get(DAV, "collection");
    private static final Name SUPPORTEDLOCK = Name.get(DAV, "supportedlock");
    private static final Name LOCKENTRY = Name.get(DAV, "lockentry");
    private static final Name LOCKSCOPE = Name.get(DAV, "lockscope");
    private static final Name LOCKTYPE = Name.get(DAV, "locktype");
    private static final Name SHARED = Name.get(DAV, "shared");
    private static final Name EXCLUSIVE = Name.get(DAV, "exclusive");
    private static final Name WRITE = Name.get(DAV, "write");
    private static final Name LOCKDISCOVERY = Name.get(DAV, "lockdiscovery");
    private static final Name ACTIVELOCK = Name.get(DAV, "activelock");
    private static final Name DEPTH = Name.get(DAV, "depth");
    private static final Name OWNER = Name.get(DAV, "owner");
    private static final Name TIMEOUT = Name.get(DAV, "timeout");
    private static final Name LOCKTOKEN = Name.get(DAV, "locktoken");

    /**
     * Creates a WebDAV client.
     *
     * @param protocol protocol as defined in HTTPClient package. Values:
     * &quot;HTTP&quot; or &quot;HTTPS&quot;.
     *
     * @param host the DAV server's host name.
     *
     * @param port the DAV server's port.
     */
    public DAVClient(String protocol, String host, int port)
        throws ProtocolNotSuppException {
        this(protocol, host, port, true);
    }

    /**
     * Creates a WebDAV client.
     *
     * @param protocol protocol as defined in HTTPClient package. Values:
     * &quot;HTTP&quot; or &quot;HTTPS&quot;.
     *
     * @param host the DAV server's host name.
     *
     * @param port the DAV server's port.
     *
     * @param interactive if true: this client is registered as the
     * authorization prompter (typically: prompting for password).
     */
    public DAVClient(String protocol, String host, int port,
                     boolean interactive)
        throws ProtocolNotSuppException {
        // Clears the cookie policy handler. This is a static setting in HTTPClient, so it affects
        // every connection in the JVM, not only this client.
        CookieModule.setCookiePolicyHandler(null);

        connection = new HTTPConnection(protocol, host, port);

        NVPair[] defaultHeaders = new NVPair[2];
        defaultHeaders[0] = new NVPair("Host", connection.getHost());
        defaultHeaders[1] = new NVPair(
                "User-Agent", "ObdeLio XML Editor V2.9p1");

        connection.setDefaultHeaders(defaultHeaders);

        // Captured once at construction. A later setDefaultLockOwner call does not change the
        // owner of clients that already exist.
        lockOwner = getDefaultLockOwner();

        // The argument is ignored here: user interaction is always allowed on the connection. The
        // interactive flag only controls whether this object becomes the global authorization
        // prompter.
        setInteractive(true);
        if (interactive) {
            // DefaultAuthHandler holds a single static prompter, so the most recently created
            // interactive DAVClient answers password prompts for all connections.
            DefaultAuthHandler.setAuthorizationPrompter(this);
        }

        // A document loader.

        loader = new DocumentLoader();
        loader.setNamespaceMode(1);
        loader.setAddedProperties(4);
    }

    /**
     * Sets this HTTP connection's interactive property.
     *
     * @param interactive if true: HTTP requests may result in user
     * interaction (typically, for a password)
     */
    public void setInteractive(boolean interactive) {
        connection.setAllowUserInteraction(interactive);
    }

    /**
     * Tells if this HTTP connection's interactive property.
     */
    public boolean isInteractive() {
        return connection.getAllowUserInteraction();
    }

    /**
     * Returns this client's WebDAV server.
     *
     * @return a string like &quot;http://webdav.example.com:80&quot;
     */
    public String getServer() {
        return connection.getProtocol()
            + "://"
            + connection.getHost()
            + ":"
            + connection.getPort();
    }

    /**
     * Determines the default lock owner for this JVM.
     *
     * @param owner default lock owner.
     */
    public static final void setDefaultLockOwner(String owner) {
        defaultLockOwner = owner;
    }

    /**
     * Gets the default lock owner for this JVM.
     *
     * <p>The lock owner is determined in the following way:</p>
     *
     * <ol>
     * <li>If {@link #setDefaultLockOwner} was previously called: returns the
     * lock owner specified in that call.
     * 
     * <li>Otherwise: if system property XXE_DAV_LOCK_OWNER exists: returns
     * its value.
     *
     * <li>Otherwise: value of system property &quot;user.name&quot;, or
     * &quot;user@&quot; followed by the local host name, or
     * &quot;(unknown)&quot; if neither is available.
     * </ol>
     *
     * @return the lock owner, which must be a <a href=
     * "http://www.w3.org/Addressing/URL/url-spec.txt"
     * >URI-reference</a> (rfc1630 or its successors).
     *
     * @see DAVLock#owner
     */
    public static final String getDefaultLockOwner() {
        if (defaultLockOwner != null) {
            return defaultLockOwner;
        }

        String owner = System.getProperty("XXE_DAV_LOCK_OWNER");
        if (owner == null) {
            owner = System.getProperty("user.name");
            if (owner == null) {
                String host = URLUtil.getLocalHostName();
                if (host == null) {
                    owner = "(unknown)";
                } else {
                    owner = "user@" + host;
                }
            }
        }

        // The owner is quoted as URI user-info because lock() sends it inside <owner><href>.
        // getLockToken later compares it against the owner the server reports.
        return URIComponent.quoteUserInfo(owner);
    }

    /**
     * Sets this WebDAV client's lock owner.
     *
     * @param owner lock owner.
     *
     * @see
     * #getDefaultLockOwner
     */
    public void setLockOwner(String owner) {
        lockOwner = owner;
    }

    /**
     * Gets this WebDAV client's lock owner.
     *
     * @see #getDefaultLockOwner
     */
    public String getLockOwner() {
        return lockOwner;
    }

    /**
     * Tells if DAV (Distributed Authoring and Versioning) is enabled on this
     * server below a given directory or file.
     *
     * @param path directory or file to test.
     *
     * @return true if DAV is enabled on this server below the <code>path</code>.
     */
    public boolean isDAVEnabled(String path) {
        // Walks up one collection at a time until OPTIONS succeeds. Any exception, not only a
        // non-200 status, counts as "try the parent". The loop ends when parentPath returns null.
        while (path != null) {
            try {
                return (getDAVLevel(path) > 0);
            } catch (Exception x) {
                // Try the parent directory.
                path = parentPath(path);
            }
        }

        return false;
    }

    /**
     * Always returns a path ending in '/', or null once the root has no parent. A trailing slash
     * is removed first, so "/a/b/" and "/a/b" both give "/a/". The root "/" keeps its slash, so
     * the length check avoids trimming it to an empty string.
     */
    public static final String parentPath(String path) {
        if (path.endsWith("/") && path.length() > 1) {
            path = path.substring(0, path.length() - 1);
        }
        path = URLPathUtil.parent(path);

        if (path != null && !path.endsWith("/")) {
            path = path + '/';
        }

        return path;
    }

    // HTTP Options method.

    public int getDAVLevel(String path)
        throws IOException, ModuleException, DAVException {
        HTTPResponse rsp = connection.Options(escape(path));
        if (rsp.getStatusCode() != STATUS_OK) {
            throw new DAVException(rsp.getStatusCode(), rsp.getReasonLine());
        }

        String dav = rsp.getHeader("DAV");
        if (dav == null) {
            return 0;
        }

        // The DAV header lists compliance classes, for example "1, 2". The check is a plain
        // character search, so any '2' anywhere in the value counts as level 2, and level 2 takes
        // precedence over level 1.
        if (dav.indexOf('2') >= 0) {
            return 2;
        }
        if (dav.indexOf('1') >= 0) {
            return 1;
        }

        return 0;
    }

    //

    private String escape(String path) {
        return URIComponent.encode(path);
    }

    private String unescape(String path) {
        return URIComponent.decodeFromUTF8(path);
    }

    /**
     * Asks the user for a username and password using the default
     * {@link java.net.Authenticator}.
     */
    public NVPair getUsernamePassword(
        AuthorizationInfo authInfo, boolean incorrectPassword) {
        PasswordAuthentication a = Authenticator.requestPasswordAuthentication(
            authInfo.getHost(),
            null, // addr
            authInfo.getPort(),
            connection.getProtocol(),
            authInfo.getRealm(),
            authInfo.getScheme());

        if (a == null) {
            return null;
        } else {
            return new NVPair(a.getUserName(), new String(a.getPassword()));
        }
    }

    // Main DAV methods.

    public DAVProperties getProperties(String path, int propFlags)
        throws IOException, ModuleException, DAVException {
        try {
            // Depth 0 asks for the resource itself only. propfind never returns an empty array,
            // because it throws instead, so props[0] is always present.
            DAVProperties[] props = propfind(path, propFlags, 0);
            return props[0];
        } catch (DAVException x) {
            // Only 404 becomes null. Every other DAV error status is re-thrown to the caller.
            if (x.getStatusCode() == STATUS_NOT_FOUND) {
                return null;
            } else {
                throw x;
            }
        }
    }

    // Faut-il mettre <propname/> si propFlags == 0 ?

    /**
     * Retrieves the properties of the resources located at, or underneath, a
     * WebDAV-enabled URL.
     *
     * @param path URL-path of directory or file to test. Relative to
     * {@link #getServer}. Must be a server absolute path (e.g.
     * &quot;/obdelio/&quot; or &quot;/obdelio/index.html&quot;), and not a
     * full URL (e.g. &quot;http://localhost/obdelio/&quot;).
     *
     * @param properties properties to retrieve.
     *
     * @param depth 0 (work with the <code>path</code> resource only), 1
     * (work with the <code>path</code> resource and its immediate children),
     * -1 (work with the <code>path</code> resource and its entire hierarchy
     * of descendants). Use: {@link #DEPTH_INFINITY} instead of -1 in order to
     * indicate a complete recursive behavior.
     *
     * @return an array of DAVProperties -- one for each resource found.
     */
    public DAVProperties[] propfind(String path, int properties, int depth)
        throws IOException, ModuleException, DAVException {
        String depthValue;
        // Every depth other than 0 and 1, not just DEPTH_INFINITY, is sent as "infinity".
        if (depth == 0) {
            depthValue = "0";
        } else if (depth == 1) {
            depthValue = "1";
        } else {
            depthValue = "infinity";
        }

        NVPair[] headers = new NVPair[2];
        headers[0] = new NVPair("Depth", depthValue);
        headers[1] = new NVPair("Content-Type", "text/xml; charset=\"utf-8\"");

        StringBuffer xml = new StringBuffer();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
        xml.append("<propfind xmlns=\"DAV:\">\n");
        xml.append("  <prop>\n");

        // Always retrieved.
        xml.append("    <resourcetype/>\n");

        if ((properties & PROP_CREATIONDATE) != 0) {
            xml.append("    <creationdate/>\n");
        }
        if ((properties & PROP_DISPLAYNAME) != 0) {
            xml.append("    <displayname/>\n");
        }
        if ((properties & PROP_GETCONTENTLENGTH) != 0) {
            xml.append("    <getcontentlength/>\n");
        }
        if ((properties & PROP_GETCONTENTLANGUAGE) != 0) {
            xml.append("    <getcontentlanguage/>\n");
        }
        if ((properties & PROP_GETCONTENTTYPE) != 0) {
            xml.append("    <getcontenttype/>\n");
        }
        if ((properties & PROP_GETETAG) != 0) {
            xml.append("    <getetag/>\n");
        }
        if ((properties & PROP_GETLASTMODIFIED) != 0) {
            xml.append("    <getlastmodified/>\n");
        }
        if ((properties & PROP_SUPPORTEDLOCK) != 0) {
            xml.append("    <supportedlock/>\n");
        }
        if ((properties & PROP_LOCKDISCOVERY) != 0) {
            xml.append("    <lockdiscovery/>\n");
        }

        xml.append("  </prop>\n");
        xml.append("</propfind>");

        HTTPResponse rsp = connection.ExtensionMethod(
            "PROPFIND", escape(path), xml.toString().getBytes("UTF8"), headers);
        if (rsp.getStatusCode() != STATUS_MULTI_STATUS) {
            // The recursive call happens at most once: after a slash is appended, retryWithSlash
            // returns false for the new path.
            if (retryWithSlash(rsp, path)) {
                return propfind(path + '/', properties, depth);
            } else {
                throw new DAVException(
                    rsp.getStatusCode(), rsp.getReasonLine());
            }
        }

        // parseProperties returns null as soon as any single <response> is malformed, so one bad
        // entry makes the whole PROPFIND fail with an IOException.
        DAVProperties[] props = parseProperties(loadResponse(rsp), path);
        if (props == null || props.length == 0) {
            throw new IOException("invalid response '" + getText(rsp) + "'");
        }

        return props;
    }

    private static final boolean retryWithSlash(
        HTTPResponse rsp, String path)
        throws IOException, ModuleException {
        // A server may answer to e.g. "PROPFIND /foo" with "301 Moved
        // Permanently, Location: http://host/foo/" if "foo" is in fact a
        // directory and not a file.

        if (rsp.getStatusCode() == STATUS_MOVED_PERMANENTLY
            && !path.endsWith("/")) {
            String location = rsp.getHeader("Location");
            // The retry happens only when the redirect target is the same path with a trailing
            // slash. Redirects to anywhere else are reported as errors.
            if (location != null && location.endsWith(path + '/')) {
                return true;
            }
        }

        return false;
    }

    // Helpers

    private Element loadResponse(HTTPResponse rsp)
        throws IOException, ModuleException {
        // The "bytes" file URL serves only as a nominal system ID for the in-memory response.
        // Nothing is read from it.
        URL url = FileUtil.fileToURL("bytes");
        OpenEntity entity = new OpenEntity(
            new ByteArrayInputStream(rsp.getData()),
            url.toExternalForm(),
            url);

        return loader.load(entity).getRootElement();
    }

    /**
     * Used only to build error messages. Any failure to read the body yields null rather than
     * hiding the original error.
     */
    private static final String getText(HTTPResponse rsp) {
        String text = null;
        try {
            text = rsp.getText();
        } catch (Exception x) {
        }
        return text;
    }

    private DAVProperties[] parseProperties(Element element, String basePath) {
        ArrayList props = new ArrayList();
        for (Node node = element.getFirstChild();
             node != null;
             node = node.getNextSibling()) {
            if (node instanceof Element) {
                Element child = (Element) node;
                // Names are compared with ==, which relies on Name.get returning the same instance
                // for equal names.
                if (child.getName() == RESPONSE) {
                    DAVProperties p = parseResponse(child, basePath);
                    if (p == null) {
                        return null;
                    }
                    props.add(p);
                }
            }
        }

        return (DAVProperties[]) props.toArray(
            new DAVProperties[props.size()]);
    }

    private DAVProperties parseResponse(Element element, String basePath) {
        DAVProperties props = new DAVProperties();
        boolean propfound = false;

        for (Node node = element.getFirstChild();
             node != null;
             node = node.getNextSibling()) {
            if (node instanceof Element) {
                Element child = (Element) node;
                Name childName = child.getName();

                if (childName == HREF) {
                    String href = child.getText();
                    if (href != null) {
                        // Hrefs are unescaped before comparison because propfind receives the path
                        // unescaped. A null result here means the href does not contain basePath,
                        // and the whole response is rejected.
                        href = relativize(unescape(href), basePath);
                    }
                    if (href == null) {
                        return null;
                    }

                    props.relativePath = href;

                } else if (childName == PROPSTAT) {
                    if (parsePropstat(child, props)) {
                        propfound = true;
                    }
                }
            }
        }

        // A response counts only if it has an href and at least one propstat with a 200 status
        // that carries resourcetype.
        if (props.relativePath == null || !propfound) {
            return null;
        }

        return props;
    }

    private static final String relativize(String path, String basePath) {
        int index = path.indexOf(basePath);
        if (index < 0) {
            // basePath is not part of <response><href>.
            return null;
        }

        index += basePath.length();
        if (index == path.length()) {
            return "";
        }

        String relPath = path.substring(index);
        if (relPath.startsWith("/")) {
            relPath = relPath.substring(1);
        }
        return relPath;
    }

    private boolean parsePropstat(Element element, DAVProperties props) {
        boolean propfound = false;
        boolean statusfound = false;

        for (Node node = element.getFirstChild();
             node != null;
             node = node.getNextSibling()) {
            if (node instanceof Element) {
                Element child = (Element) node;
                Name childName = child.getName();

                if (childName == PROP) {
                    if (parseProp(child, props)) {
                        // Not all properties listed in <propfind> need to be
                        // present in <response><propstat><prop>.
                        propfound = true;
                    }

                } else if (childName == STATUS) {
                    String status = child.getText();
                    // A propstat is accepted when its status line contains "200" anywhere, as in
                    // "HTTP/1.1 200 OK". Propstats with 404 for properties the server lacks are
                    // ignored.
                    if (status != null && status.indexOf("200") >= 0) {
                        statusfound = true;
                    }
                }
            }
        }

        return (propfound && statusfound);
    }

    private boolean parseProp(Element element, DAVProperties props) {
        boolean propfound = false;

        for (Node node = element.getFirstChild();
             node != null;
             node = node.getNextSibling()) {
            if (node instanceof Element) {
                Element child = (Element) node;
                Name childName = child.getName();

                if (childName == CREATIONDATE) {
                    String text = getText(child);
                    if (text != null) {
                        DateTimeValue date = null;
                        try {
                            date = DateTimeValue.parseDateTime(text);
                        } catch (Exception x) {
                            // Ignore...
                        }
                        if (date != null) {
                            props.creationdate = date.toDate();
                        }
                    }

                } else if (childName == DISPLAYNAME) {
                    String text = getText(child);
                    if (text != null) {
                        props.displayname = text;
                    }

                } else if (childName == GETCONTENTLENGTH) {
                    // Lengths that are missing, non-numeric or negative leave the DAVProperties
                    // default in place.
                    long size = -1L;
                    String text = getText(child);
                    if (text != null) {
                        try {
                            size = Long.parseLong(text.trim());
                        } catch (NumberFormatException x) {
                            // Ignore...
                        }
                    }
                    if (size >= 0L) {
                        props.getcontentlength = size;
                    }

                } else if (childName == GETCONTENTTYPE) {
                    String text = getText(child);
                    if (text != null) {
                        props.getcontenttype = text;
                    }

                } else if (childName == GETCONTENTLANGUAGE) {
                    String text = getText(child);
                    if (text != null) {
                        props.getcontentlanguage = text;
                    }

                } else if (childName == GETETAG) {
                    String text = getText(child);
                    if (text != null) {
                        props.getetag = text;
                    }

                } else if (childName == GETLASTMODIFIED) {
                    String text = getText(child);
                    if (text != null) {
                        Date date = parseHTTPDate(text);
                        if (date != null) {
                            props.getlastmodified = date;
                        }
                    }

                } else if (childName == RESOURCETYPE) {
                    // resourcetype is always requested by propfind().
                    propfound = true;

                    // Only the first child element of resourcetype is examined for collection.
                    Element collection = child.getChildElement(0);
                    if (collection != null && collection.getName() == COLLECTION) {
                        props.isCollection = true;
                    }

                } else if (childName == SUPPORTEDLOCK) {
                    props.supportedlock = parseSupportedlock(child);

                } else if (childName == LOCKDISCOVERY) {
                    props.lockdiscovery = parseLockdiscovery(child);
                }
            }
        }

        return propfound;
    }

    /**
     * Whitespace-only and empty text are treated the same as absent text, and the method returns
     * null for both.
     */
    private static final String getText(Element element) {
        String text = element.getText();
        if (text != null) {
            text = text.trim();
        }

        if (text == null || text.length() == 0) {
            return null;
        } else {
            return text;
        }
    }

    /**
     * Tries the three HTTP date forms in order: RFC 1123, RFC 850 with a two-digit year, then
     * asctime. Each is parsed as GMT. The formatters are lazily created statics shared between
     * calls without synchronization, and SimpleDateFormat is not thread-safe.
     */
    private static final Date parseHTTPDate(String text) {
        if (dateFormat1123 == null) {
            dateFormat1123 = new SimpleDateFormat(
                "EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            dateFormat1123.setTimeZone(new SimpleTimeZone(0, ""));
        }
            
        try {
            return dateFormat1123.parse(text);
        } catch (ParseException x) {
        }

        if (dateFormat850 == null) {
            dateFormat850 = new SimpleDateFormat(
                "EEEE, dd-MMM-yy HH:mm:ss 'GMT'", Locale.US);
            dateFormat850.setTimeZone(new SimpleTimeZone(0, ""));
        }
            
        try {
            return dateFormat850.parse(text);
        } catch (ParseException x) {
        }

        if (dateFormatAsctime == null) {
            dateFormatAsctime = new SimpleDateFormat(
                "EEE MMM d HH:mm:ss yyyy", Locale.US);
            dateFormatAsctime.setTimeZone(new SimpleTimeZone(0, ""));
        }
            
        try {
            return dateFormatAsctime.parse(text);
        } catch (ParseException x) {
            return null;
        }
    }

    private byte[] parseSupportedlock(Element element) {
        // Sized for every child element and then trimmed, because non-lockentry children and
        // entries with no recognized scope or type are dropped.
        byte[] entries = new byte[element.getChildElementCount()];
        int count = 0;

        for (Node node = element.getFirstChild();
             node != null;
             node = node.getNextSibling()) {
            if (node instanceof Element) {
                Element child = (Element) node;
                if (child.getName() == LOCKENTRY) {
                    int flags = parseLockentry(child);
                    if (flags != 0) {
                        // Each entry packs scope and type into one byte. For example, exclusive
                        // write is 0x20 | 0x01 = 0x21. These are the same bits lock() accepts for
                        // lockScope and lockType.
                        entries[count++] = (byte) flags;
                    }
                }
            }
        }

        if (count != entries.length) {
            byte[] temp = new byte[count];
            System.arraycopy(entries, 0, temp, 0, count);
            entries = temp;
        }

        return entries;
    }

    private int parseLockentry(Element element) {
        int flags = 0;

        for (Node node = element.getFirstChild();
             node != null;
             node = node.getNextSibling()) {
            if (node instanceof Element) {
                Element child = (Element) node;
                Name childName = child.getName();

                if (childName == LOCKSCOPE) {
                    Element kid = child.getChildElement(0);
                    if (kid != null) {
                        Name kidName = kid.getName();
                        if (kidName == SHARED) {
                            flags |= 0x10;
                        } else if (kidName == EXCLUSIVE) {
                            flags |= 0x20;
                        }
                    }

                } else if (childName == LOCKTYPE) {
                    Element kid = child.getChildElement(0);
                    if (kid != null && kid.getName() == WRITE) {
                        flags |= 1;
                    }
                }
            }
        }

        return flags;
    }

    //

    /**
     * Retrieves the content of a WebDAV-enabled URL.
     *
     * @param path URL-path of file to get. See {@link #getProperties}
     * @param destFile where to store the retrieved content.
     *
     * @exception HTTPClient.ModuleException if an invalid URL-path is
     * involved.
     */
    public void get(String path, File destFile)
        throws IOException, ModuleException, DAVException {
        // The destination file is created or truncated before the request is sent, so a failed GET
        // leaves it empty.
        FileOutputStream out = new FileOutputStream(destFile);
        try {
            get(path, out);
        } finally {
            out.close();
        }
    }

    /**
     * Retrieves the content of a WebDAV-enabled URL.
     *
     * @param path URL-path of file to get. See {@link #getProperties}
     * @param dst where to store the retrieved content.
     *
     * @exception HTTPClient.ModuleException if an invalid URL-path is
     * involved.
     */
    public void get(
        String path, OutputStream dst)
        throws IOException, ModuleException, DAVException {
        HTTPResponse rsp = connection.Get(escape(path), (String) null);
        if (rsp.getStatusCode() != STATUS_OK) {
            throw new DAVException(rsp.getStatusCode(), rsp.getReasonLine());
        }

        InputStream src = rsp.getInputStream();
        // The response is streamed in 8 KB chunks rather than buffered whole. The byte[] overload
        // below holds the full body in memory.
        byte[] buf = new byte[8192];
        try {
            for (;;) {
                int n = src.read(buf);
                if (n == -1) {
                    break;
                }
                dst.write(buf, 0, n);
            }

            dst.flush();

        } finally {
            src.close();
        }
    }

    /**
     * Retrieves the content of a WebDAV-enabled URL.
     *
     * @param path URL-path of file to get. See {@link #getProperties}
     * @return the content of <code>path</code>.
     *
     * @exception HTTPClient.ModuleException if an invalid URL-path is
     * involved.
     */
    public byte[] get(String path)
        throws IOException, ModuleException, DAVException {
        HTTPResponse rsp = connection.Get(escape(path), (String) null);
        if (rsp.getStatusCode() != STATUS_OK) {
            throw new DAVException(rsp.getStatusCode(), rsp.getReasonLine());
        }

        return rsp.getData();
    }

    /**
     * Uploads/puts a local file to a destination URL.
     *
     * @param srcFile what to upload.
     * @param dstPath URL-path to which to upload. See {@link #getProperties}
     *
     * @return true if the file was created; false if the file was modified.
     *
     * @exception HTTPClient.ModuleException if an invalid URL-path is
     * involved.
     */
    public boolean put(File srcFile, String dstPath)
        throws IOException, ModuleException, DAVException {
        int len = 0;
        FileInputStream in = new FileInputStream(srcFile);
        try {
            // The file length is cast to int, so files larger than Integer.MAX_VALUE bytes give a
            // wrong length, which may be negative.
            return put(in, (int) srcFile.length(), dstPath);
        } finally {
            in.close();
        }
    }

    /**
     * Uploads/puts a content to a destination URL at once.
     *
     * @param src what to upload.
     * @param dstPath URL-path to which to upload. See {@link #getProperties}
     *
     * @return true if the file was created; false if the file was modified.
     *
     * @exception HTTPClient.ModuleException if an invalid URL-path is
     * involved.
     */
    public boolean put(byte[] src, String dstPath)
        throws IOException, ModuleException, DAVException {
        return put(src, dstPath, getLockTokens2(dstPath));
    }

    /**
     * Uploads/puts a content to a destination URL.
     *
     * @param src what to upload.
     * @param srcLen src's length. Specify -1 if unknown a priori.
     * @param dstPath URL-path to which to upload. See {@link #getProperties}
     *
     * @return true if the file was created; false if the file was modified.
     *
     * @exception HTTPClient.ModuleException if an invalid URL-path is
     * involved.
     */
    public boolean put(InputStream src, int srcLen, String dstPath)
        throws IOException, ModuleException, DAVException {
        String[] lockTokens = getLockTokens2(dstPath);
        // With an unknown length, the whole stream is read into memory, because the streaming PUT
        // needs the length up front.
        if (srcLen < 0) {
            return put(loadBytes(src), dstPath, lockTokens);            
        } else {
            return put(src, srcLen, dstPath, lockTokens);
        }
    }

    public static final byte[] loadBytes(InputStream in) throws IOException {
        ByteArrayOutputStream temp = new ByteArrayOutputStream();

        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) >= 0) {
            temp.write(buf, 0, len);
        }

        return temp.toByteArray();
    }

    /**
     * Uploads/puts a content to a destination URL.
     *
     * @param src what to upload.
     * @param dstPath URL-path to which to upload. See {@link #getProperties}
     * @param lockTokens
     *
     * @return true if the file was created; false if the file was modified.
     *
     * @exception HTTPClient.ModuleException if an invalid URL-path is
     * involved.
     */
    public boolean put(byte[] src, String dstPath, String[] lockTokens)
        throws IOException, ModuleException, DAVException {
        NVPair[] headers = addIfHeader(null, lockTokens);

        // 201 means created. 200 and 204 both mean an existing resource was replaced.
        HTTPResponse rsp = connection.Put(escape(dstPath), src, headers);
        trace("PUT", escape(dstPath), src, headers, rsp);
        int status = rsp.getStatusCode();
        if (status != STATUS_CREATED && status != STATUS_NO_CONTENT
            && status != STATUS_OK) {
            throw new DAVException(rsp.getStatusCode(), rsp.getReasonLine());
        }

        return (status == STATUS_CREATED);
    }

    /**
     * Uploads/puts a content to a destination URL.
     *
     * @param src what to upload.
     * @param srcLen src's length.
     * @param dstPath URL-path to which to upload. See {@link #getProperties}
     * @param lockTokens
     *
     * @return true if the file was created; false if the file was modified.
     *
     * @exception HTTPClient.ModuleException if an invalid URL-path is
     * involved.
     */
    public boolean put(
        InputStream src, int srcLen, String dstPath, String[] lockTokens)
        throws IOException, ModuleException, DAVException {
        if (srcLen < 0) {
            throw new IllegalArgumentException("contentLength < 0");
        }
        // HttpOutputStream is sized to srcLen, so the bytes written must equal srcLen exactly.
        HttpOutputStream dst = new HttpOutputStream(srcLen);

        NVPair[] headers = addIfHeader(null, lockTokens);

        // The request is started before the body is written. The response status is read only
        // after dst.close() has finished the body.
        HTTPResponse rsp = connection.Put(escape(dstPath), dst, headers);

        byte[] buf = new byte[8192];
        try {
            for (;;) {
                int n = src.read(buf);
                if (n == -1) {
                    break;
                }
                dst.write(buf, 0, n);
            }
        } finally {
            dst.close();
        }

        trace("PUT", escape(dstPath), null, headers, rsp);
        int status = rsp.getStatusCode();
        if (status != STATUS_CREATED && status != STATUS_NO_CONTENT
            && status != STATUS_OK) {
            throw new DAVException(rsp.getStatusCode(), rsp.getReasonLine());
        }

        return (status == STATUS_CREATED);
    }

    /**
     * Used for MKCOL, which only needs a lock held on the parent collection. The caller passes
     * that parent as srcPath.
     */
    private String[] getLockTokens(String srcPath) {
        return doGetLockTokens(srcPath, null, null, null);
    }

    /**
     * Covers both the target resource and its parent collection, because a lock on either can
     * block a write to the target.
     */
    private String[] getLockTokens2(String dstPath) {
        return doGetLockTokens(
            dstPath, parentPath(dstPath), null, null);
    }

    private String[] getLockTokens4(String srcPath, String dstPath) {
        String srcPath2 = null;
        String srcParentPath = null;
        String dstPath2 = null;
        String dstParentPath = null;

        srcPath2 = srcPath;
        srcParentPath = parentPath(srcPath);

        // A move onto itself needs only the source pair. When both paths share a parent, the
        // parent is queried once, so the same lock token does not appear twice.
        if (!srcPath.equals(dstPath)) {
            dstPath2 = dstPath;
            dstParentPath = parentPath(dstPath);
            if (srcParentPath.equals(dstParentPath)) {
                dstParentPath = null;
            }
        }

        return doGetLockTokens(
            srcPath2, srcParentPath, dstPath2, dstParentPath);
    }

    // Returns (path, lock token) pairs for the paths which have a lock
    // owned by this client; null if there are none.
    private String[] doGetLockTokens(
        String srcPath, String srcParentPath,
        String dstPath, String dstParentPath) {
        String[] lockTokens = null;

        int len = 0;
        if (srcPath != null) {
            len += 2;
        }
        if (srcParentPath != null) {
            len += 2;
        }
        if (dstPath != null) {
            len += 2;
        }
        if (dstParentPath != null) {
            len += 2;
        }

        // Both arrays are sized for the worst case, where every candidate path has a lock, and
        // then trimmed. Each non-null path reserves two slots: a path followed by its lock token.
        // With a source, its parent, a destination and its parent, len is 8.
        if (len == 0) {
            return null;
        } else {
            lockTokens = new String[len];

            len = 0;
            if (srcPath != null) {
                // The token is written before its path is known to qualify. If no token is found,
                // len is not advanced and the next path overwrites this same pair. That keeps the
                // kept pairs contiguous from index 0.
                lockTokens[len + 1] = getLockToken(srcPath);
                if (lockTokens[len + 1] != null) {
                    lockTokens[len] = srcPath;
                    len += 2;
                }
            }
            if (srcParentPath != null) {
                lockTokens[len + 1] = getLockToken(srcParentPath);
                if (lockTokens[len + 1] != null) {
                    lockTokens[len] = srcParentPath;
                    len += 2;
                }
            }
            if (dstPath != null) {
                lockTokens[len + 1] = getLockToken(dstPath);
                if (lockTokens[len + 1] != null) {
                    lockTokens[len] = dstPath;
                    len += 2;
                }
            }
            if (dstParentPath != null) {
                lockTokens[len + 1] = getLockToken(dstParentPath);
                if (lockTokens[len + 1] != null) {
                    lockTokens[len] = dstParentPath;
                    len += 2;
                }
            }

            // Null here means no If header is sent. addIfHeader treats null and empty arrays
            // alike.
            if (len == 0) {
                // PROPFIND failed to retrieve any lock
                // token.
                return null;
            }

            // Trims the array to the filled pairs. With 4 candidates and only the parent locked,
            // the 8-slot array shrinks to 2: {parent, token}.
            if (len != lockTokens.length) {
                String[] temp = new String[len];
                System.arraycopy(lockTokens, 0, temp, 0, len);
                lockTokens = temp;
            }

            return lockTokens;
        }
    }

    /**
     * Returns the token of the first active lock whose owner equals lockOwner exactly, or null.
     * Any failure of the PROPFIND, including 404 or a network error, is swallowed and also yields
     * null. Callers therefore cannot tell "not locked by me" from "server unreachable".
     */
    private String getLockToken(String path) {
        DAVProperties[] props;

        try {
            // PROPFIND on path and only on path.
            props = propfind(path, PROP_LOCKDISCOVERY, 0);
        } catch (Exception ignored) {
            props = null;
        }

        if (props == null || props.length == 0) {
            return null;
        }

        DAVLock[] locks = props[0].lockdiscovery;
        if (locks == null || locks.length == 0) {
            return null;
        }

        for (int i = 0; i < locks.length; ++i) {
            // The owner stored by parseActivelock is unescaped, while lock() sends
            // escape(lockOwner). The two sides match only if the server returns the href exactly
            // as it was sent.
            if (lockOwner.equals(locks[i].owner)) {
                return locks[i].locktoken;
            }
        }

        return null;
    }

    private NVPair[] addIfHeader(NVPair[] headers, String[] lockTokens) {
        if (lockTokens == null || lockTokens.length == 0) {
            return headers;
        } else {
            NVPair ifHeader = new NVPair("If", ifHeaderValue(lockTokens));

            if (headers == null) {
                headers = new NVPair[1];
                headers[0] = ifHeader;
                return headers;
            } else {
                NVPair[] temp = new NVPair[headers.length + 1];
                System.arraycopy(headers, 0, temp, 0, headers.length);
                temp[headers.length] = ifHeader;
                return temp;
            }
        }
    }

    private String ifHeaderValue(String[] lockTokens) {
        StringBuffer buf = new StringBuffer();

        // lockTokens alternates path and token, so the loop advances by 2 and lockTokens[i + 1] is
        // always the token for lockTokens[i].
        for (int i = 0; i < lockTokens.length; i += 2) {
            String path = lockTokens[i];

            boolean twin = false;
            // A path already emitted at an earlier even index is skipped, so each resource appears
            // in the If header only once.
            for (int j = 0; j < i; j += 2) {
                if (lockTokens[j].equals(path)) {
                    // This happens iif dstPath.equals(srcPath) or
                    // parentPath(dstPath).equals(parentPath(srcPath)).
                    twin = true;
                    break;
                }
            }

            if (!twin) {
                // The space is tested against i, not against what has already been emitted. That
                // is harmless because index 0 is never a twin.
                if (i > 0) {
                    buf.append(' ');
                }

                ifHeaderValue(path, lockTokens[i + 1], buf);
            }
        }

        return buf.toString();        
    }

    private String ifHeaderValue(String path, String lockToken) {
        StringBuffer value = new StringBuffer();
        ifHeaderValue(path, lockToken, value);

        return value.toString();
    }

    private void ifHeaderValue(
        String path, String lockToken, StringBuffer value) {
        value.append('<');
        value.append(toAbsoluteURI(escape(path)));
        value.append('>');

        value.append(" (<");
        value.append(lockToken);
        value.append(">)");
    }

    private String toAbsoluteURI(String path) {
        return getServer() + path;
    }

    //

    /**
     * Creates a collection (directory).
     *
     * @param path URL-path of collection. See {@link #getProperties}
     *
     * @exception HTTPClient.ModuleException if an invalid URL-path is
     * involved.
     */
    public void mkcol(String path)
        throws IOException, ModuleException, DAVException {
        String parentPath = parentPath(path);
        String[] lockTokens = getLockTokens(parentPath);
        mkcol(path, lockTokens);
    }

    /**
     * Creates a collection (directory).
     *
     * @param path URL-path of collection. See {@link #getProperties}
     * @param lockTokens
     *
     * @exception HTTPClient.ModuleException if an invalid URL-path is
     * involved.
     */
    public void mkcol(String path, String[] lockTokens)
        throws IOException, ModuleException, DAVException {
        // A collection path always gets a trailing slash, because some servers redirect or reject
        // MKCOL without one.
        if (!path.endsWith("/")) {
            path = path + '/';
        }

        NVPair[] headers = null;
        headers = addIfHeader(headers, lockTokens);

        HTTPResponse rsp = connection.ExtensionMethod(
            "MKCOL", escape(path), (byte[]) null, headers);
        trace("MKCOL", escape(path), (byte[]) null, headers, rsp);

        int status = rsp.getStatusCode();
        if (status != STATUS_CREATED
            && status != STATUS_OK) {
            throw new DAVException(rsp.getStatusCode(), rsp.getReasonLine());
        }
    }

    /**
     * Deletes a file or directory.
     *
     * @param path URL-path of file or directory to delete. See {@link
     * #getProperties}
     */
    public void delete(String path)
        throws IOException, ModuleException, DAVException {
        String[] lockTokens = getLockTokens2(path);
        delete(path, lockTokens);
    }

    /**
     * Deletes a file or directory.
     *
     * @param path URL-path of file or directory to delete. See {@link
     * #getProperties}
     * @param lockTokens
     */
    public void delete(String path, String[] lockTokens)
        throws IOException, ModuleException, DAVException {
        NVPair[] headers = null;
        headers = addIfHeader(headers, lockTokens);

        HTTPResponse rsp = connection.Delete(escape(path), headers);
        int status = rsp.getStatusCode();
        if (status != STATUS_NO_CONTENT
            && status != STATUS_OK) {
            throw new DAVException(rsp.getStatusCode(), rsp.getReasonLine());
        }
    }

    /**
     * Copies/duplicates a file or directory.
     *
     * @param srcPath URL-path of file or directory to copy. See {@link
     * #getProperties}
     * @param dstPath URL-path of destination. See {@link #getProperties}
     * @param overwrite true if existing resource should be overwritten.
     * @param depth 0 (work with the <code>path</code> resource only), -1
     * (work with the <code>path</code> resource and its entire hierarchy of
     * descendants).
     *
     * @return true if a new resource was created; false if an existing
     * resource was overwritten.
     */
    public boolean copy(
        String srcPath, String dstPath, boolean overwrite, int depth)
        throws IOException, ModuleException, DAVException {
        String[] lockTokens = getLockTokens2(dstPath);

        return copy(srcPath, dstPath, overwrite, depth, lockTokens);
    }

    /**
     * Copies/duplicates a file or directory.
     *
     * @param srcPath URL-path of file or directory to copy. See {@link
     * #getProperties}
     * @param dstPath URL-path of destination. See {@link #getProperties}
     * @param overwrite true if existing resource should be overwritten.
     * @param depth 0 (work with the <code>path</code> resource only), -1
     * (work with the <code>path</code> resource and its entire hierarchy of
     * descendants).
     * @param lockTokens
     *
     * @return true if a new resource was created; false if an existing
     * resource was overwritten.
     */
    public boolean copy(
        String srcPath, String dstPath, boolean overwrite, int depth,
        String[] lockTokens)
        throws IOException, ModuleException, DAVException {
        String depthValue;
        if (depth == 0) {
            depthValue = "0";
        } else {
            depthValue = "infinity";
        }

        NVPair[] headers = new NVPair[3];
        // The Destination header must be an absolute URI, so the server prefix is added to the
        // escaped path.
        headers[0] = new NVPair("Destination", toAbsoluteURI(escape(dstPath)));
        headers[1] = new NVPair("Overwrite", overwrite ? "T" : "F");
        headers[2] = new NVPair("Depth", depthValue);

        headers = addIfHeader(headers, lockTokens);

        HTTPResponse rsp = connection.ExtensionMethod(
            "COPY", escape(srcPath),
            (byte[]) null, headers);
        trace("COPY", escape(srcPath), (byte[]) null, headers, rsp);

        int status = rsp.getStatusCode();
        if (status != STATUS_CREATED && status != STATUS_NO_CONTENT
            && status != STATUS_OK) {
            throw new DAVException(rsp.getStatusCode(), rsp.getReasonLine());
        }

        return (status == STATUS_CREATED);
    }

    /**
     * Moves a file or directory.
     *
     * @param srcPath URL-path of file or directory to move. See {@link
     * #getProperties}
     * @param dstPath URL-path of destination. See {@link #getProperties}
     * @param overwrite true if existing resource should be overwritten.
     *
     * @return true if a new resource was created; false if an existing
     * resource was overwritten.
     */
    public boolean move(String srcPath, String dstPath, boolean overwrite)
        throws IOException, ModuleException, DAVException {
        String[] lockTokens = getLockTokens4(srcPath, dstPath);

        return move(srcPath, dstPath, overwrite, lockTokens);
    }

    /**
     * Moves a file or directory.
     *
     * @param srcPath URL-path of file or directory to move. See {@link
     * #getProperties}
     * @param dstPath URL-path of destination. See {@link #getProperties}
     * @param overwrite true if existing resource should be overwritten.
     * @param lockTokens
     *
     * @return true if a new resource was created; false if an existing
     * resource was overwritten.
     */
    public boolean move(
        String srcPath, String dstPath, boolean overwrite,
        String[] lockTokens)
        throws IOException, ModuleException, DAVException {
        NVPair[] headers = new NVPair[2];
        headers[0] = new NVPair(
            "Destination", toAbsoluteURI(escape(dstPath)));
        headers[1] = new NVPair("Overwrite", overwrite ? "T" : "F");
        headers = addIfHeader(headers, lockTokens);

        HTTPResponse rsp = connection.ExtensionMethod(
            "MOVE", escape(srcPath), (byte[]) null, headers);
        trace("MOVE", escape(srcPath), (byte[]) null, headers, rsp);

        int status = rsp.getStatusCode();
        if (status != STATUS_CREATED && status != STATUS_NO_CONTENT
            && status != STATUS_OK) {
            throw new DAVException(rsp.getStatusCode(), rsp.getReasonLine());
        }

        return (status == STATUS_CREATED);
    }

    /**
     * Locks a resource -- typically a file.
     *
     * @param path URL-path of file or directory to lock. See {@link
     * #getProperties}
     *
     * @param lockType 0x01: &quot;write&quot;.
     *
     * @param lockScope 0x20: &quot;exclusive&quot; (only one client can
     * later obtain a write lock) or -- more rarely -- 0x10:
     * &quot;shared&quot; (other clients can later obtain shared write
     * locks).
     *
     * @param depth 0 (work with the <code>path</code> resource only), -1
     * (work with the <code>path</code> resource and its entire hierarchy of
     * descendants).
     *
     * @param timeout the requested timeout in seconds. Use {@link
     * #TIMEOUT_INFINITE} in order to get a server-time-specific
     * &quot;infinite&quot; timeout.
     *
     * @return the new lock.
     */
    public DAVLock lock(
        String path, int lockType, int lockScope, int depth, int timeout)
        throws IOException, ModuleException, DAVException {
        String depthValue;
        if (depth == 0) {
            depthValue = "0";
        } else {
            depthValue = "infinity";
        }

        String timeoutValue;
        // Any negative timeout, not just TIMEOUT_INFINITE, is sent as "Infinite". 300 is sent as
        // "Second-300".
        if (timeout < 0) {
            timeoutValue = "Infinite";
        } else {
            timeoutValue = "Second-" + timeout;
        }

        NVPair[] headers = new NVPair[3];
        headers[0] = new NVPair("Depth", depthValue);
        headers[1] = new NVPair("Timeout", timeoutValue);
        headers[2] = new NVPair("Content-Type", "text/xml; charset=\"utf-8\"");

        StringBuffer xml = new StringBuffer();

        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
        xml.append("<lockinfo xmlns=\"DAV:\">\n");

        xml.append("  <lockscope>");
        // The scope and type bits match those decoded by parseLockentry. 0x10 is shared, 0x20 is
        // exclusive and 0x01 is write. If both scope bits are set, both elements are sent.
        if ((lockScope & 0x10) != 0) {
            xml.append("<shared/>");
        }
        if ((lockScope & 0x20) != 0) {
            xml.append("<exclusive/>");
        }
        xml.append("</lockscope>\n");

        xml.append("  <locktype>");
        if ((lockType & 1) != 0) {
            xml.append("<write/>");
        }
        xml.append("</locktype>\n");

        xml.append("  <owner><href>");
        // The owner is URI-escaped and then XML-escaped, because it travels as an href inside the
        // XML body.
        XMLUtil.escapeXML(escape(lockOwner), xml);
        xml.append("</href></owner>\n");

        xml.append("</lockinfo>");

        HTTPResponse rsp = connection.ExtensionMethod(
            "LOCK", escape(path),
            xml.toString().getBytes("UTF8"), headers);

        if (rsp.getStatusCode() != STATUS_OK) {
            throw new DAVException(rsp.getStatusCode(), rsp.getReasonLine());
        }

        DAVLock[] locks = parseLockdiscoveryProp(loadResponse(rsp));

        if (locks == null || locks.length == 0) {
            throw new IOException("invalid response '" + getText(rsp) + "'");

        } else {
            // Only the first activelock is returned. A resource can carry other shared locks as
            // well.
            return locks[0];
        }
    }

    private DAVLock[] parseLockdiscoveryProp(Element element) {
        for (Node node = element.getFirstChild();
             node != null;
             node = node.getNextSibling()) {
            if (node instanceof Element) {
                Element child = (Element) node;
                if (child.getName() == LOCKDISCOVERY) {
                    return parseLockdiscovery(child);
                }
            }
        }

        return null;
    }

    private DAVLock[] parseLockdiscovery(Element element) {
        ArrayList locks = new ArrayList();
        for (Node node = element.getFirstChild();
             node != null;
             node = node.getNextSibling()) {
            if (node instanceof Element) {
                Element child = (Element) node;
                if (child.getName() == ACTIVELOCK) {
                    DAVLock lock = parseActivelock(child);
                    // One malformed activelock makes the whole lockdiscovery null instead of a
                    // partial list.
                    if (lock == null) {
                        return null;
                    }

                    locks.add(lock);
                }
            }
        }

        return (DAVLock[]) locks.toArray(new DAVLock[locks.size()]);
    }

    private DAVLock parseActivelock(Element element) {
        DAVLock lock = new DAVLock();

        for (Node node = element.getFirstChild();
             node != null;
             node = node.getNextSibling()) {
            if (node instanceof Element) {
                Element child = (Element) node;
                Name childName = child.getName();

                if (childName == LOCKSCOPE) {
                    Element kid = child.getChildElement(0);
                    if (kid == null) {
                        return null;
                    }

                    Name kidName = kid.getName();
                    if (kidName == SHARED) {
                        lock.lockscope = 16;

                    } else if (kidName == EXCLUSIVE) {
                        lock.lockscope = 32;

                    } else {
                        return null;
                    }

                } else if (childName == LOCKTYPE) {
                    // <write> is the only supported locktype.
                    Element kid = child.getChildElement(0);
                    if (kid == null || kid.getName() != WRITE) {
                        return null;
                    }

                    lock.locktype = 1;

                } else if (childName == DEPTH) {
                    String value = getText(child);
                    if (value == null) {
                        return null;
                    }

                    if (value.equalsIgnoreCase("infinity")) {
                        lock.depth = DAVClient.DEPTH_INFINITY;
                    } else {
                        try {
                            lock.depth = Integer.parseInt(value);
                        } catch (NumberFormatException x) {
                            // A depth that cannot be parsed becomes MIN_VALUE, so the check below
                            // rejects it together with depths such as 1.
                            lock.depth = Integer.MIN_VALUE;
                        }
                    }
                    if (lock.depth != 0 && lock.depth != DAVClient.DEPTH_INFINITY) {
                        return null;
                    }

                } else if (childName == OWNER) {
                    Element kid = child.getChildElement(0);
                    if (kid != null && kid.getName() == HREF) {
                        lock.owner = getText(kid);
                        if (lock.owner == null) {
                            return null;
                        } else {
                            lock.owner = unescape(lock.owner);
                        }
                    } else {
                        // A non-href owner falls back to the owner's text. An empty owner becomes
                        // "???", which never equals lockOwner, so such a lock is never treated as
                        // ours.
                        lock.owner = getText(child);
                        if (lock.owner == null) {
                            lock.owner = "???";
                        }
                    }

                } else if (childName == TIMEOUT) {
                    String value = getText(child);
                    if (value == null) {
                        return null;
                    }

                    if (value.equalsIgnoreCase("infinite")) {
                        lock.timeout = DAVClient.TIMEOUT_INFINITE;
                    } else if (value.regionMatches(
                                   /*ignoreCase=*/true, 0, "second-", 0, 7)) {
                        try {
                            // The 7 characters are "Second-". For example, "Second-3600" gives
                            // 3600. Zero, negative or non-numeric values reject the lock.
                            lock.timeout = Integer.parseInt(value.substring(7));
                        } catch (NumberFormatException x) {
                            lock.timeout = Integer.MIN_VALUE;
                        }
                        if (lock.timeout <= 0 && lock.timeout != DAVClient.TIMEOUT_INFINITE) {
                            return null;
                        }
                    } else {
                        return null;
                    }

                } else if (childName == LOCKTOKEN) {
                    Element kid = child.getChildElement(0);
                    if (kid == null) {
                        return null;
                    }

                    if (kid.getName() == HREF) {
                        lock.locktoken = getText(kid);
                        if (lock.locktoken == null) {
                            return null;
                        }
                    } else {
                        return null;
                    }
                }

                // lockroot is ignored.
            }
        }

        if (lock.locktoken == null) {
            // <locktoken><href> is mandatory.
            return null;
        }

        return lock;
    }

    /**
     * Sets a new timeout for a resource that was previously locked by me.
     *
     * @param path URL-path to re-lock. See {@link #getProperties}
     * @param timeout see doc of <code>lock()</code>.
     *
     * @return the updated lock; null if resource was not previously locked
     * by me.
     */
    public DAVLock relock(String path, int timeout)
        throws IOException, ModuleException, DAVException {
        String lockToken = getLockToken(path);
        if (lockToken == null) {
            return null;
        }

        return relock(path, lockToken, timeout);
    }

    /**
     * Sets a new timeout for a resource that was previously locked by me.
     *
     * @param path URL-path to re-lock. See {@link #getProperties}
     * @param lockToken lockToken of a previous #lock request.
     * @param timeout see doc of <code>lock()</code>.
     *
     * @return the updated lock.
     */
    public DAVLock relock(String path, String lockToken, int timeout)
        throws IOException, ModuleException, DAVException {
        String timeoutValue;
        if (timeout < 0) {
            timeoutValue = "Infinite";
        } else {
            timeoutValue = "Second-" + timeout;
        }

        NVPair[] headers = new NVPair[2];
        headers[0] = new NVPair("Timeout", timeoutValue);
        // An existing lock is refreshed by sending LOCK with no body and an If header naming the
        // token. The server then returns the lock with its new timeout.
        headers[1] = new NVPair("If", ifHeaderValue(path, lockToken));

        HTTPResponse rsp = connection.ExtensionMethod(
            "LOCK", escape(path), (byte[]) null, headers);

        if (rsp.getStatusCode() != STATUS_OK) {
            throw new DAVException(rsp.getStatusCode(), rsp.getReasonLine());
        }

        DAVLock[] locks = parseLockdiscoveryProp(loadResponse(rsp));

        // A refresh must return exactly one lock. More than one makes the response invalid.
        if (locks == null || locks.length != 1) {
            throw new IOException("invalid response '" + getText(rsp) + "'");

        } else {
            return locks[0];
        }
    }

    /**
     * Removes the lock set on a resource.
     *
     * @param path URL-path to unlock. See {@link #getProperties}
     *
     * @return true if an existing lock was removed; false if the resource
     * was not previously locked by me.
     */
    public boolean unlock(String path)
        throws IOException, ModuleException, DAVException {
        String lockToken = getLockToken(path);
        if (lockToken == null) {
            return false;
        }

        unlock(path, lockToken);
        return true;
    }

    /**
     * Removes the lock set on a resource.
     *
     * @param path URL-path to unlock. See {@link #getProperties}
     * @param lockToken lockToken of a previous #lock request.
     */
    public void unlock(String path, String lockToken)
        throws IOException, ModuleException, DAVException {
        NVPair[] headers = new NVPair[1];
        // Lock-Token takes the bare token in angle brackets, not the tagged If header form.
        headers[0] = new NVPair("Lock-Token", "<" + lockToken + ">");

        HTTPResponse rsp = connection.ExtensionMethod(
            "UNLOCK", escape(path), (byte[]) null, headers);

        int status = rsp.getStatusCode();
        if (status != STATUS_NO_CONTENT && status != STATUS_OK) {
            throw new DAVException(rsp.getStatusCode(), rsp.getReasonLine());
        }
    }

    private void trace(
        String method, String path, byte[] data, NVPair[] headers,
        HTTPResponse rsp) {}
}
