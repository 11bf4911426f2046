/*
 * A small replacement for PropertyList of the WebDAV client com.obdelio.davclient, written from
 * this project's callers: the properties of one resource found by DAVClient.propfind.
 */
package com.obdelio.davclient;

public final class PropertyList {
    /** The resource's path on the server, unescaped; a collection's path ends with '/'. */
    public final String resource;
    public final Property[] properties;

    public PropertyList(String resource, Property[] properties) {
        this.resource = resource;
        this.properties = properties;
    }
}
