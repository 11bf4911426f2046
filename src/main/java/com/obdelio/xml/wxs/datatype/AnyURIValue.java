/*
 * Holds a parsed java.net.URI as a datatype value. parseAnyURI builds it and turns syntax errors
 * into validation errors, while equality, hashing and length all go through the wrapped URI.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.util.ThrowableUtil;

import java.net.URI;
import java.net.URISyntaxException;

public class AnyURIValue extends Value
{
    public static AnyURIValue parseAnyURI(String els)
        throws InvalidDataException
    {
        URI uri;

        try {
            uri = new URI(els);
        } catch (URISyntaxException e) {
            // The URI parser's reason is included in the message, so the user sees why the text
            // failed.
            throw new InvalidDataException(
                "cvc-datatype-valid.1.2.1", 
                Msg.msg("anyURISyntax", els, ThrowableUtil.reason(e))
            );
        }

        return new AnyURIValue(uri);
    }

    private URI uri;

    public AnyURIValue(URI uri) {
        this.uri = uri;
    }

    public URI getURI() {
        return uri;
    }

    public String toString() {
        return uri.toASCIIString();
    }

    public int hashCode() {
        return uri.hashCode();
    }

    public boolean equals(Object obj)
    {
        if (obj != null && obj instanceof AnyURIValue) {
            AnyURIValue other = (AnyURIValue) obj;
            return uri.equals(other.uri);
        } else {
            return false;
        }
    }

    public int length() {
        // Length counts the ASCII form, where non-ASCII characters are percent-encoded first: "é"
        // counts as six characters, "%C3%A9".
        return uri.toASCIIString().length();
    }
}
