/*
 * A small replacement for Resourcetype of the WebDAV client com.obdelio.davclient, written from
 * this project's callers: the value of the DAV:resourcetype property.
 */
package com.obdelio.davclient;

public final class Resourcetype {
    /** True when the resource type holds DAV:collection. */
    public final boolean isCollection;

    public Resourcetype(boolean isCollection) {
        this.isCollection = isCollection;
    }
}
