/*
 * A small replacement for ByteContent of the WebDAV client com.obdelio.davclient, written from this
 * project's callers: a resource's content held in memory, as sent by DAVClient.put and received by
 * DAVClient.get.
 */
package com.obdelio.davclient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class ByteContent {
    final byte[] bytes;
    /** The media type, e.g. "text/xml"; null if not known. */
    final String contentType;

    public ByteContent(byte[] bytes, String contentType) {
        this.bytes = bytes;
        this.contentType = contentType;
    }

    public InputStream openContent() {
        return new ByteArrayInputStream(bytes);
    }
}
