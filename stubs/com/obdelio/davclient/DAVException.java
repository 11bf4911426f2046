/*
 * A small replacement for DAVException of the WebDAV client com.obdelio.davclient, written from
 * this project's callers: a WebDAV request failed, for one or more resources or properties.
 */
package com.obdelio.davclient;

import javax.xml.namespace.QName;

public class DAVException extends Exception {
    /** One failure: an HTTP status for a resource, or for one property of it. */
    public static final class Error {
        public final int statusCode;
        public final String reason;
        public final String resource;
        /** null when the failure is about the whole resource. */
        public final QName property;

        public Error(int statusCode, String reason, String resource, QName property) {
            this.statusCode = statusCode;
            this.reason = reason;
            this.resource = resource;
            this.property = property;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(resource);
            if (property != null) {
                sb.append(", property ").append(property);
            }
            sb.append(": ").append(statusCode);
            if (reason != null && reason.length() > 0) {
                sb.append(' ').append(reason);
            }
            return sb.toString();
        }
    }

    public final Error[] errors;

    public DAVException(Error... errors) {
        super(message(errors));
        this.errors = errors;
    }

    private static String message(Error[] errors) {
        StringBuilder sb = new StringBuilder();
        for (Error e : errors) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(e);
        }
        return sb.toString();
    }
}
