/*
 * A small replacement for Supportedlock of the WebDAV client com.obdelio.davclient, written from
 * this project's callers: the value of the DAV:supportedlock property, i.e. which scopes of write
 * lock the resource accepts.
 */
package com.obdelio.davclient;

public final class Supportedlock {
    public final boolean shared;
    public final boolean exclusive;

    public Supportedlock(boolean shared, boolean exclusive) {
        this.shared = shared;
        this.exclusive = exclusive;
    }
}
