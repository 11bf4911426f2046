/*
 * A small replacement for Constants of the WebDAV client com.obdelio.davclient, written from this
 * project's callers: the names of the WebDAV properties they ask for.
 */
package com.obdelio.davclient;

import javax.xml.namespace.QName;

public final class Constants {
    /** The WebDAV namespace, "DAV:". */
    public static final String DAV_NS = "DAV:";

    public static final QName RESOURCETYPE_PROP = new QName(DAV_NS, "resourcetype");
    public static final QName GETCONTENTLENGTH_PROP = new QName(DAV_NS, "getcontentlength");
    public static final QName GETLASTMODIFIED_PROP = new QName(DAV_NS, "getlastmodified");
    public static final QName GETCONTENTTYPE_PROP = new QName(DAV_NS, "getcontenttype");
    public static final QName LOCKDISCOVERY_PROP = new QName(DAV_NS, "lockdiscovery");
    public static final QName SUPPORTEDLOCK_PROP = new QName(DAV_NS, "supportedlock");

    private Constants() {
    }
}
