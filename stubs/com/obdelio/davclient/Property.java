/*
 * A small replacement for Property of the WebDAV client com.obdelio.davclient, written from this
 * project's callers: one WebDAV property. Values read by DAVClient.propfind are a Resourcetype
 * (resourcetype), a Long (getcontentlength), a Date (getlastmodified), a Lock[] (lockdiscovery),
 * a Supportedlock (supportedlock), or the text of the property for any other one.
 */
package com.obdelio.davclient;

import javax.xml.namespace.QName;

public final class Property {
    public final QName name;
    public final Object value;

    public Property(QName name, Object value) {
        this.name = name;
        this.value = value;
    }
}
