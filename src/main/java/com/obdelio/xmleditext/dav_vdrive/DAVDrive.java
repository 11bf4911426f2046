/*
 * Implements a virtual drive on a WebDAV server. It turns the drive's generic paths and property
 * names into WebDAV paths and QNames, sends the matching request through a DAVClient, and maps the
 * results back to generic form and any DAVException to an IOException. doConnect must run first,
 * because it creates davClient and sets rootDAVPath, which every other operation uses.
 * doDisconnect clears both but keeps the client's locks in allLocks, so the next connect can
 * restore them. Generic paths are relative to the server's top collection, so "/" maps to
 * rootDAVPath, and non-ASCII characters in paths and lock owners use a per-drive encoding that
 * falls back to a default shared by all drives.
 */
package com.obdelio.xmleditext.dav_vdrive;

import com.obdelio.davclient.ByteContent;
import com.obdelio.davclient.Constants;
import com.obdelio.davclient.DAVClient;
import com.obdelio.davclient.DAVException;
import com.obdelio.davclient.Lock;
import com.obdelio.davclient.Resourcetype;
import com.obdelio.davclient.Supportedlock;
import com.obdelio.util.StringList;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.XMLText;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.Property;
import com.obdelio.xmleditapp.vdrive.PropertyList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.namespace.QName;

/**
 * VirtualDrive for accessing a WebDAV server via the HTTP protocol.
 */
public final class DAVDrive extends Drive {
    /**
     * Guards defaultURIEncoding, which all instances share and which any drive's uriEncoding() can
     * read.
     */
    private static final Object settingsLock = new Object();

    /**
     * Stays null until set explicitly or first read; getDefaultURIEncoding then fills it in.
     */
    private static String defaultURIEncoding;

    /**
     * Sets the default encoding of URIs for the all DAVDrive's.
     *
     * @param encoding "UTF-8", "ISO-8859-1" or null.
     */
    public static void setDefaultURIEncoding(String encoding) {
        synchronized (settingsLock) {
            // Only the exact string "ISO-8859-1" selects Latin-1; null and every other value,
            // including "iso-8859-1" in lower case, select UTF-8.
            if ("ISO-8859-1".equals(encoding)) {
                defaultURIEncoding = "ISO-8859-1";
            } else {
                defaultURIEncoding = "UTF-8";
            }
        }
    }

    /**
     * Returns the default encoding of URIs of the all DAVDrive's.
     *
     * @return ISO-8859-1 or UTF-8.
     */
    public static String getDefaultURIEncoding() {
        synchronized (settingsLock) {
            // The system property is read only while the value is still null, so after
            // setDefaultURIEncoding or a first read it is never consulted again.
            if (defaultURIEncoding == null) {
                final boolean useISO88591 =
                    System.getProperty("XXE_DAV_URI_ENCODING_USES_8859_1") != null;
                defaultURIEncoding = (useISO88591) ? "ISO-8859-1" : "UTF-8";
            }

            return defaultURIEncoding;
        }
    }

    /**
     * Asks for resourcetype alone, which is enough to test existence and whether a resource is a
     * collection; isCollection relies on it coming first.
     */
    private static final QName[] RESOURCETYPE_PROPS = new QName[] {
        Constants.RESOURCETYPE_PROP
    };

    /**
     * Resourcetype is requested together with supportedlock because doLock treats its presence in
     * the response as proof that the resource exists.
     */
    private static final QName[] SUPPORTEDLOCK_PROPS = new QName[] {
        Constants.RESOURCETYPE_PROP, Constants.SUPPORTEDLOCK_PROP
    };

    /**
     * null means "follow the default"; uriEncoding() resolves it on each call, so later changes to
     * the default still reach this drive.
     */
    private String uriEncoding;
    private DAVClient davClient;
    private String rootDAVPath;
    /**
     * Holds the client's locks between doDisconnect and the next doConnect, which hands them to
     * the new client and resets this to null.
     */
    private Lock allLocks[];

    public DAVDrive() {
    }

    // Encoding of URI's.//////////////////////////////////////////////////

    /**
     * Sets the encoding to be used for converting paths and resource names
     * to URI's, and URI's back to paths and resource names. This is the
     * encoding to be applied to the non-ASCII characters present in a path
     * or a resource name.
     *
     * @param encoding "UTF-8", "ISO-8859-1" or null (use the default
     * encoding, see DAVDrive.setDefaultURIEncoding()).
     */
    public synchronized void setURIEncoding(String encoding) {
        // Unlike setDefaultURIEncoding, null is kept so the drive keeps tracking the default; any
        // string other than "ISO-8859-1" becomes "UTF-8".
        if ("ISO-8859-1".equals(encoding)) {
            uriEncoding = "ISO-8859-1";
        } else if (encoding == null) {
            uriEncoding = null;
        } else {
            uriEncoding = "UTF-8";
        }
    }

    /**
     * Returns the encoding to be used for converting paths and resource names
     * to URI's, and URI's back to paths and resource names.
     *
     * @return null if the default encoding is used.
     * @see DAVDrive.setURIEncoding(String).
     */
    public synchronized String getURIEncoding() {
        // Yes, it can be null.
        return uriEncoding;
    }

    /**
     * Takes this drive's monitor and then, through getDefaultURIEncoding, the static settingsLock.
     */
    private synchronized String uriEncoding() {
        return (uriEncoding == null) ? getDefaultURIEncoding() : uriEncoding;
    }

    /**
     * Builds the client from the URI's scheme, host, port and path, and applies trace and
     * simple-reference options taken from system properties. It then restores saved locks and asks
     * the server for its top collection, which becomes rootDAVPath and the base of rootURI. With a
     * top collection of "/dav/", a request for "/dav/docs/a.xml" returns "/docs/a.xml", while
     * "/other/" or even "/dav" (no trailing '/') fails the prefix test and returns "/".
     */
    protected String doConnect(URI uri, int timeout) throws IOException {
        final String scheme = uri.getScheme();
        final String host = checkHost(uri);
        final int port = uri.getPort();
        final String path = uri.getPath();

        try {
            // A DAVException here is reported with the davNotSupported message, and no client is
            // kept.
            davClient = new DAVClient(scheme, host, port, path, uriEncoding());
        } catch (DAVException e) {
            throw new IOException(
                Msg.msg("davNotSupported", uri, ThrowableUtil.reason(e)));
        }
        davClient.setTimeout(timeout);

        final boolean useSimpleRefs =
            System.getProperty("XXE_DAV_USE_SIMPLE_REFS") != null;
        davClient.setUseSimpleRefs(useSimpleRefs);

        final boolean trace = System.getProperty("XXE_DAV_TRACE") != null;
        davClient.setTrace(trace);

        // Restored before any other request, so the new client starts with the lock state of the
        // previous connection.
        if (allLocks != null) {
            davClient.putAllLocks(allLocks);
            allLocks = null;
        }

        rootDAVPath = davClient.getTopCollectionPath();
        // fromDAVPath and toDAVPath both depend on this trailing '/', when slicing and when
        // appending paths.
        assert rootDAVPath.endsWith("/");

        // The root URI keeps the scheme, raw user info, host and port of the requested URI, swaps
        // its path for the quoted top collection path and drops query and fragment.
        final String rootURIString = URIComponent.joinQuotedComponents(
            scheme, uri.getRawUserInfo(),
            null,
            host, port, URIComponent.quoteFullPath(rootDAVPath),
            null, null);

        try {
            rootURI.set(new URI(rootURIString));
        } catch (URISyntaxException e) {
            throw new IOException(
                "cannot create URI from spec '" + rootURIString + "': " +
                ThrowableUtil.reason(e));
        }

        if (!path.startsWith(rootDAVPath)) {
            // Redirect to the root collection.
            return fromDAVPath(rootDAVPath);
        } else {
            // Already in the root collection.
            return fromDAVPath(path);
        }
    }

    // GENERIC -> WebDAV //////////////////////////////////////////////////

    /**
     * @return "/c1/c2/foo.xml" for example, or "/" if davPath == rootDAVPath.
     */
    private String fromDAVPath(String davPath) {
        assert davPath.startsWith(rootDAVPath);

        // With rootDAVPath "/dav/", "/dav/c1/foo.xml" gives "/c1/foo.xml", and "/dav/c1/" gives
        // "/c1/", which is then trimmed to "/c1"; a davPath outside rootDAVPath breaks the
        // assertion.
        if (rootDAVPath.equals(davPath)) {
            return "/";
        } else {
            // -1 keeps the leading '/'.
            String path = davPath.substring(rootDAVPath.length() - 1);

            if (path.endsWith("/")) {
                // A directory path.
                // '/'-terminated paths are not allowed.
                path = path.substring(0, path.length() - 1);
            } // else path is a file path.

            return path;
        }
    }

    /**
     * Does nothing when not connected; otherwise the client's locks are saved before the client is
     * dropped.
     */
    protected void doDisconnect() throws IOException {
        if (davClient != null) {
            allLocks = davClient.getAllLocks();
            davClient = null;

            rootDAVPath = null;
        }
    }

    /**
     * Without a connection only the base value 4 is returned; the extra bits are added only when
     * the server's top collection lists the feature "2".
     */
    public synchronized int getCapabilities() {
        int capabilities = 4;

        if (davClient != null) {
            final String[] topCollectionFeatures =
                davClient.getTopCollectionFeatures();

            if (topCollectionFeatures != null &&
                StringList.contains(topCollectionFeatures, "2")) {
                // Lock-related capabilities.
                capabilities |= 0x1f8;
            }
        }

        return capabilities;
    }

    // PROPFIND ///////////////////////////////////////////////////////////

    protected PropertyList[] doGetProperties(String path, String[] names,
                                             boolean deep)
        throws IOException {

        // Stays null when the resource is not found, because throwIOExceptionUnlessNotFound
        // returns normally in that case.
        com.obdelio.davclient.PropertyList[] davPropertyLists = null;

        final String davPath = toDAVPath(path, false);
        final QName[] qnames = toQNames(names);

        try {
            // Depth 1 when deep is true, so members are listed with the resource; depth 0
            // otherwise.
            davPropertyLists = davClient.propfind(
                davPath, qnames, (deep) ? 1 : 0, true);
        } catch (DAVException e) {
            throwIOExceptionUnlessNotFound(e);
        }

        if (davPropertyLists == null) {
            // Not found.
            return PropertyList.NO_PROPERTY_LISTS;
        }

        // Sort of identity test.
        boolean found = false;

        final int count = davPropertyLists.length;
        final PropertyList[] genericPropertyLists = new PropertyList[count];

        for (int i = 0; i < count; ++i) {
            final com.obdelio.davclient.PropertyList davPropertyList =
                davPropertyLists[i];

            final String genericPath = fromDAVPath(davPropertyList.resource);

            if (!found && path.equals(genericPath)) {
                found = true;
            }

            genericPropertyLists[i] = new PropertyList(
                genericPath, fromDAVProps(davPropertyList.properties));
        }

        // All entries are converted first, but the whole result is rejected if none of them has
        // the requested path itself.
        if (!found) {
            throw new IOException(Msg.msg("subjectNotListed", path));
        }

        return genericPropertyLists;
    }

    /**
     * @param names parameter of getProperties() (generic names).
     */
    private static QName[] toQNames(String[] names)
        throws IOException {

        // Fails on the first name that cannot be converted and reports that name; an empty array
        // gives an empty result.
        final int count = names.length;
        final QName[] qnames = new QName[count];

        for (int i = 0; i < count; ++i) {
            qnames[i] = toQName(names[i]);

            if (qnames[i] == null) {
                throw new IOException(
                    Msg.msg("cannotConvertToQName", names[i]));
            }
        }

        return qnames;
    }

    /**
     * Five generic names map to fixed DAV properties, and any other name is parsed as "local",
     * "{uri}local" or "xml:local". For example, "{ns}author" gives QName("ns", "author"),
     * "{}author" and "author" give a QName with no namespace, and "xml:lang" gives the XML
     * namespace. "", "{ns}", "{ }x" and names that fail the XML name checks give null.
     */
    private static QName toQName(String genericName) {
        // These are the generic names for DAV properties with the same
        // signification.

        if ("IS_DIRECTORY".equals(genericName)) {
            return Constants.RESOURCETYPE_PROP;
        }
        if ("LENGTH".equals(genericName)) {
            return Constants.GETCONTENTLENGTH_PROP;
        }
        if ("LOCKS".equals(genericName)) {
            return Constants.LOCKDISCOVERY_PROP;
        }
        if ("LAST_MODIFIED".equals(genericName)) {
            return Constants.GETLASTMODIFIED_PROP;
        }
        if ("CONTENT_TYPE".equals(genericName)) {
            return Constants.GETCONTENTTYPE_PROP;
        }

        // The name is either
        // -NCName (foo)
        // - {ns-uri}NCName ({ns-uri}foo)
        // - xml:NCName (xml:foo)

        final int length = genericName.length();

        if (length == 0) {
            return null;
        }

        int k;

        // lastIndexOf makes the last '}' end the namespace, so any earlier '}' stays inside the
        // URI; a leading '{' with no '}' skips this branch and falls to the checks below.
        if (genericName.charAt(0) == '{' &&
            (k = genericName.lastIndexOf('}')) > 0) {

            if (k+1 == length) {
                // {ns-uri}.
                return null;
            }

            final String uri = genericName.substring(1, k);
            final String localName = genericName.substring(k+1);

            // An empty namespace checks the local part with isName, as the plain-name case at the
            // end does, while a real namespace requires an NCName.
            if (uri.length() == 0) {
                // Interpret "{}foo" as "foo".

                if (!XMLText.isName(localName)) {
                    return null;
                } else {
                    return new QName(localName);
                }
            } else if (uri.trim().length() == 0) {
                return null;
            } else {
                if (!XMLText.isNCName(localName)) {
                    return null;
                } else {
                    return new QName(uri, localName);
                }
            }
        }

        if (genericName.startsWith("xml:")) {
            final String localName = genericName.substring(4);

            if (!XMLText.isNCName(localName)) {
                return null;
            } else {
                return new QName("http://www.w3.org/XML/1998/namespace",
                                 localName);
            }
        }

        if (!XMLText.isName(genericName)) {
            return null;
        } else {
            return new QName(genericName);
        }
    }

    /**
     * @param path generic path.
     * @return WebDAV path.
     */
    private String toDAVPath(String path /* generic */, boolean isDirectory) {
        // "/" maps to rootDAVPath whatever isDirectory is. For other paths the leading '/' is
        // dropped before appending, so with "/dav/" the path "/c1/foo.xml" becomes
        // "/dav/c1/foo.xml", or "/dav/c1/foo.xml/" when isDirectory is true.
        if ("/".equals(path)) {
            return rootDAVPath;
        } else {
            final StringBuilder buffer = new StringBuilder(rootDAVPath);

            // Generic path begins by '/'.
            buffer.append(path.substring(1));

            if (isDirectory) {
                // WebDAV path of a directory must end with '/'.
                buffer.append('/');
            }

            return buffer.toString();
        }
    }

    private static void throwIOExceptionUnlessNotFound(DAVException e)
        throws IOException {

        boolean throwException;

        // Only a single error with status 404 and no property counts as "not found" and returns
        // normally; several errors, another status, or a 404 tied to a property raise an
        // IOException.
        if (e.errors.length == 1) {
            DAVException.Error error = e.errors[0];
            if (error.statusCode == 404 && error.property == null) {
                throwException = false;
            } else {
                throwException = true;
            }
        } else {
            throwException = true;
        }

        if (throwException) {
            throw new IOException(ThrowableUtil.reason(e));
        }
    }

    /**
     * Keeps the order and count of the input. Resourcetype becomes an IS_DIRECTORY Boolean,
     * lockdiscovery becomes LOCKS holding LockImpl wrappers (null if the value is null), and the
     * three other well-known properties keep their values under generic names. Any other property
     * keeps its value under the name from fromQName.
     */
    private Property[] fromDAVProps(
        com.obdelio.davclient.Property[] davProperties) {
        final int count = davProperties.length;
        final Property[] properties = new Property[count];

        for (int i = 0; i < count; ++i) {
            final com.obdelio.davclient.Property davProperty =
                davProperties[i];

            String name;
            Object value;

            if (Constants.RESOURCETYPE_PROP.equals(davProperty.name)) {
                name = "IS_DIRECTORY";
                value = (((Resourcetype) davProperty.value).isCollection) ?
                    Boolean.TRUE : Boolean.FALSE;
            } else if (Constants.GETCONTENTLENGTH_PROP.equals(
                           davProperty.name)) {
                name = "LENGTH";
                value = davProperty.value;
            } else if (Constants.GETLASTMODIFIED_PROP.equals(davProperty.name)) {
                name = "LAST_MODIFIED";
                value = davProperty.value;
            } else if (Constants.GETCONTENTTYPE_PROP.equals(davProperty.name)) {
                name = "CONTENT_TYPE";
                value = davProperty.value;
            } else if (Constants.LOCKDISCOVERY_PROP.equals(davProperty.name)) {
                name = "LOCKS";

                Lock[] davLocks = (Lock[]) davProperty.value;
                com.obdelio.xmleditapp.vdrive.Lock[] locks = null;

                if (davLocks != null) {
                    final int nlocks = davLocks.length;
                    locks = new com.obdelio.xmleditapp.vdrive.Lock[nlocks];

                    for (int j = 0; j < nlocks; ++j) {
                        locks[j] = new LockImpl(davLocks[j]);
                    }
                }

                value = locks; // Lock[]
            } else {
                name = fromQName(davProperty.name );
                value = davProperty.value;
            }

            properties[i] = new Property(name, value);
        }

        return properties;
    }

    /**
     * Produces names that toQName accepts back: the empty namespace gives "foo", the XML namespace
     * gives "xml:foo", and any other gives "{uri}foo".
     */
    private static String fromQName(QName qname) {
        final String uri = qname.getNamespaceURI();
        final String localName = qname.getLocalPart();

        if ("".equals(uri)) {
            return localName;
        } else if ("http://www.w3.org/XML/1998/namespace".equals(uri)) {
            return "xml:" + localName;
        } else {
            final StringBuilder buffer = new StringBuilder();
            buffer.append('{');
            buffer.append(uri);
            buffer.append('}');
            buffer.append(localName);
            return buffer.toString();
        }
    }

    /**
     * Existence is checked first, so a missing path raises doesNotExist before any PROPPATCH; an
     * empty property array still costs that PROPFIND, then returns without further requests.
     */
    protected void doSetProperties(String path, Property[] properties)
        throws IOException {

        final String davPath = toDAVPath(path);
        if (davPath == null) {
            throw new IOException(Msg.msg("doesNotExist", path));
        }

        final int count = properties.length;
        if (count == 0) {
            return;
        }

        final com.obdelio.davclient.Property[] davProperties =
            new com.obdelio.davclient.Property[count];

        for (int i = 0; i < count; ++i) {
            final Property property = properties[i];

            // Names pass through the same toQName mapping as in getProperties, so for example
            // "LAST_MODIFIED" here targets getlastmodified.
            davProperties[i] = new com.obdelio.davclient.Property(
                toQName(property.name), property.value);
        }

        try {
            davClient.proppatch(davPath, davProperties, true);
        } catch (DAVException e) {
            throw new IOException(ThrowableUtil.reason(e));
        }
    }

    // PROPFIND + CREATE //////////////////////////////////////////////////

    /**
     * @return The WebDAV path corresponding to path. null if it cannot be
     * found.
     */
    private String toDAVPath(String path /* generic */)
        throws IOException {

        // Unlike the two-argument form, the result is the resource href taken from the server's
        // PROPFIND response rather than the locally built path; null means not found.
        String davPath = null;

        try {
            final com.obdelio.davclient.PropertyList[]
                davPropertyLists = davClient.propfind(
                    toDAVPath(path, false /* don't add an '/' */),
                    RESOURCETYPE_PROPS, 0, true);

            if (davPropertyLists != null && davPropertyLists.length > 0) {
                davPath = davPropertyLists[0].resource;
            } else {
                // Resource not found: davPath == null.
            }
        } catch (DAVException e) {
            throwIOExceptionUnlessNotFound(e);
            // IOException not thrown: resource not found: davPath == null.
        }

        return davPath;
    }

    /**
     * Returns false only when the path is already a collection; a missing path or an existing
     * non-collection both lead to a MKCOL with a trailing '/', and its failure becomes an
     * IOException.
     */
    protected boolean doMkdir(String path) throws IOException {
        final Boolean isCollection = isCollection(path);
        if (isCollection == Boolean.TRUE) {
            // Already exists and is a directory.
            return false;
        } // else either it already exists and is not a directory (whatever
          // that means) or it does not exist yet.

        try {
            davClient.mkcol(toDAVPath(path, true /* add an '/' */));
            return true;
        } catch (DAVException e) {
            throw new IOException(ThrowableUtil.reason(e));
        }
    }

    /**
     * @return TRUE/FALSE. null if the path does not exist.
     */
    private Boolean isCollection(String path)
        throws IOException {

        // Stays null when the resource is not found, when no properties come back, or when the
        // first property is not resourcetype.
        Boolean isCollection = null;

        try {
            final String davPath =
                toDAVPath(path, false /* don't add an '/' */);

            final com.obdelio.davclient.PropertyList[]
                davPropertyLists = davClient.propfind(
                    davPath, RESOURCETYPE_PROPS, 0, true);

            if (davPropertyLists != null && davPropertyLists.length > 0) {
                final com.obdelio.davclient.PropertyList davPropertyList =
                    davPropertyLists[0];

                final com.obdelio.davclient.Property[]
                    davProperties = davPropertyList.properties;

                if (davProperties.length > 0) {
                    // Only the first property is inspected, because RESOURCETYPE_PROPS asks for
                    // resourcetype alone.
                    final com.obdelio.davclient.Property davProperty =
                        davProperties[0]; // D:resourcetype

                    if (Constants.RESOURCETYPE_PROP.equals(davProperty.name)) {
                        isCollection = (((Resourcetype)
                                         davProperty.value).isCollection) ?
                            Boolean.TRUE : Boolean.FALSE;
                    }
                }
            }
        } catch (DAVException e) {
            throwIOExceptionUnlessNotFound(e);
            // Not found: isCollection == null.
        }

        return isCollection;
    }

    // DELETE /////////////////////////////////////////////////////////////

    protected boolean doDelete(String path) throws IOException {
        // Resolved through the server's href, so a missing path returns false without sending
        // DELETE.
        final String davPath = toDAVPath(path);
        if (davPath == null) {
            // Path not found. Don't try to delete.
            return false;
        }

        try {
            davClient.delete(davPath);
            return true;
        } catch (DAVException e) {
            throw new IOException(ThrowableUtil.reason(e));
        }
    }

    // COPY ///////////////////////////////////////////////////////////////

    protected void doCopy(String fromPath, String toPath,
                          boolean overwrite, boolean deep)
        throws IOException {

        // Whether the source is a collection decides the trailing '/' on both paths: with
        // rootDAVPath "/dav/", copying the collection "/a" to "/b" sends "/dav/a/" and "/dav/b/".
        final Boolean isCollection = isCollection(fromPath);
        if (isCollection == null) {
            throw new IOException(Msg.msg("doesNotExist", fromPath));
        }

        try {
            davClient.copy(
                toDAVPath(fromPath, isCollection.booleanValue()),
                toDAVPath(toPath, isCollection.booleanValue()),
                overwrite, deep);
        } catch (DAVException e) {
            throw new IOException(ThrowableUtil.reason(e));
        }
    }

    // MOVE ///////////////////////////////////////////////////////////////

    protected void doMove(String fromPath, String toPath, boolean overwrite)
        throws IOException {

        // As in doCopy, a collection source adds '/' to both paths, and a missing source raises
        // doesNotExist before any MOVE.
        final Boolean isCollection = isCollection(fromPath);
        if (isCollection == null) {
            throw new IOException(Msg.msg("doesNotExist", fromPath));
        }

        try {
            davClient.move(
                toDAVPath(fromPath, isCollection.booleanValue()),
                toDAVPath(toPath, isCollection.booleanValue()), overwrite);
        } catch (DAVException e) {
            throw new IOException(ThrowableUtil.reason(e));
        }
    }

    // GET ////////////////////////////////////////////////////////////////

    protected InputStream doOpenInputStream(String path) throws IOException {
        // A missing path and a collection are both reported as notAFile.
        final Boolean isCollection = isCollection(path);
        if (isCollection == null || isCollection == Boolean.TRUE) {
            throw new IOException(Msg.msg("notAFile", path));
        }

        try {
            return davClient.get(
                toDAVPath(path, false /* no '/' */)).openContent();
        } catch (DAVException e) {
            throw new IOException(ThrowableUtil.reason(e));
        }
    }

    // CREATE /////////////////////////////////////////////////////////////

    protected OutputStream doOpenOutputStream(String path, String type)
        throws IOException {

        // Only an existing collection is refused; a missing path or an existing file gets a
        // buffer, and nothing reaches the server until that buffer is closed.
        final Boolean isCollection = isCollection(path);

        if (isCollection == Boolean.TRUE) {
            throw new IOException(Msg.msg("isADirectory", path));
        } else {
            // The following code will not detect if another process,
            // right now, creates a directory with the same path. But it's
            // rather unlikely to happen => ignore.
            return new OutputStreamImpl(
                toDAVPath(path, false /* no '/' */), type);
        }
    }

    /**
     * Buffers every written byte in memory and sends them in one PUT with the given content type
     * when closed; if close is never called, nothing is stored.
     */
    private final class OutputStreamImpl extends ByteArrayOutputStream {
        private final String davPath;
        private final String contentType;

        public OutputStreamImpl(String davPath, String contentType) {
            this.davPath = davPath;
            this.contentType = contentType;
        }

        public void close() throws IOException {
            super.close();

            // toByteArray still works here because closing a ByteArrayOutputStream has no effect
            // on its buffer.
            final byte[] createdBytes = toByteArray();
            // Convenient but not scalable at all.

            try {
                davClient.put(davPath,
                              new ByteContent(createdBytes, contentType));
            } catch (DAVException e) {
                throw new IOException(ThrowableUtil.reason(e));
            }
        }
    }

    // LOCK ///////////////////////////////////////////////////////////////

    protected com.obdelio.xmleditapp.vdrive.Lock doLock(
        String path, boolean shared, boolean deep, int timeout, String owner)
        throws IOException {

        // davPath is set only when the response contains resourcetype, which serves as the
        // existence test.
        String davPath = null;
        Supportedlock supportedlock = null;

        try {
            final com.obdelio.davclient.PropertyList[]
                davPropertyLists = davClient.propfind(
                    toDAVPath(path, false /* don't add an '/' */),
                    SUPPORTEDLOCK_PROPS, 0, true);

            if (davPropertyLists != null && davPropertyLists.length > 0) {
                final com.obdelio.davclient.Property[]
                    davProperties = davPropertyLists[0].properties;

                for (com.obdelio.davclient.Property davProperty : davProperties) {
                    if (Constants.RESOURCETYPE_PROP.equals(davProperty.name)) {
                        davPath = davPropertyLists[0].resource;
                    } else if (Constants.SUPPORTEDLOCK_PROP.equals(
                                   davProperty.name)) {
                        supportedlock = (Supportedlock) davProperty.value;
                    }
                }
            }
        } catch (DAVException e) {
            throwIOExceptionUnlessNotFound(e);
        }

        // The lock kind follows what the server supports. Shared support alone forces shared,
        // exclusive support alone forces exclusive, both keep the request, and neither returns
        // null. For example, asking for an exclusive lock on a server that lists only shared locks
        // yields a shared one.
        if (davPath == null) {
            throw new IOException(Msg.msg("doesNotExist", path));
        } else if (supportedlock == null) {
            return null;
        } else if (supportedlock.shared) {
            if (!supportedlock.exclusive) {
                shared = true;
            }
        } else if (supportedlock.exclusive) {
            shared = false;
        } else {
            return null;
        }

        // Encoded with this drive's URI encoding; LockImpl.getOwner decodes the owner with the
        // encoding in force when it is called.
        if (owner != null) {
            owner = URIComponent.encode(owner, uriEncoding());
        }

        Lock davLock;

        try {
            davLock = davClient.lock(davPath, shared, deep, timeout, owner);
        } catch (DAVException e) {
            throw new IOException(ThrowableUtil.reason(e));
        }

        // A null from the client is passed on as null rather than wrapped.
        return (davLock == null) ? null : new LockImpl(davLock);
    }

    /**
     * Wraps a client lock in the drive's Lock interface; doUnlock needs this exact type to get the
     * client lock back, so it refuses locks of any other class.
     */
    private final class LockImpl
        implements com.obdelio.xmleditapp.vdrive.Lock {

        public final Lock davLock;

        public LockImpl(Lock davLock) {
            this.davLock = davLock;
        }

        public boolean isShared() {
            return davLock.isShared;
        }

        public boolean isDeep() {
            return davLock.isDeep;
        }

        public String getOwner() {
            String owner = davLock.owner;
            if (owner != null) {
                // Decodes with the encoding in force now, which mirrors doLock only if the drive's
                // encoding has not changed since the lock was taken.
                owner = URIComponent.decode(owner, uriEncoding());
            }
            return owner;
        }

        public int getTimeout() {
            return davLock.getTimeout();
        }

        public String toString() {
            return davLock.toString();
        }
    }

    // REFRESH LOCK ///////////////////////////////////////////////////////

    protected com.obdelio.xmleditapp.vdrive.Lock doRelock(String path, int timeout)
        throws IOException {

        // Refresh targets the server's href for the path; a missing path raises doesNotExist
        // before relock is called.
        String davPath = toDAVPath(path);
        if (davPath == null) {
            throw new IOException(Msg.msg("doesNotExist", path));
        }

        Lock davLock = null;

        try {
            davLock = davClient.relock(davPath, timeout);
        } catch (DAVException e) {
            throw new IOException(ThrowableUtil.reason(e));
        }

        return (davLock == null) ? null : new LockImpl(davLock);
    }

    // UNLOCK /////////////////////////////////////////////////////////////

    protected com.obdelio.xmleditapp.vdrive.Lock doUnlock(
        String path, com.obdelio.xmleditapp.vdrive.Lock lock)
        throws IOException {

        String davPath = toDAVPath(path);
        if (davPath == null) {
            throw new IOException(Msg.msg("doesNotExist", path));
        }

        Lock davLock = null;

        // A given lock must be a LockImpl whose resource equals the resolved href, and it is
        // handed to the client with putLock before the unlock; a null lock makes the client unlock
        // by path.
        if (lock != null) {
            if (!(lock instanceof LockImpl)) {
                throw new IOException(Msg.msg("unsupportedLock",
                    lock.getClass().getName()));
            }

            davLock = ((LockImpl) lock).davLock;

            // The comparison is on exact strings, using the href returned by PROPFIND, so a lock's
            // resource written in any other form is rejected.
            if (!davPath.equals(davLock.resource)) {
                throw new IOException(
                    Msg.msg("unexpectedLock", davPath, davLock.resource));
            }

            davClient.putLock(davLock);
        }

        Lock unlockedDAVLock;

        try {
            if (davLock != null) {
                unlockedDAVLock = davClient.unlock(davLock);
            } else {
                unlockedDAVLock = davClient.unlock(davPath);
            }
        } catch (DAVException e) {
            throw new IOException(ThrowableUtil.reason(e));
        }

        return (unlockedDAVLock == null) ?
            null : new LockImpl(unlockedDAVLock);
    }
}
