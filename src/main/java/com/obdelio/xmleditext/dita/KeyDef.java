/*
 * An immutable key definition of key, href and text, whose equality, hash, ordering and string
 * form depend on the key alone. getURL lazily converts href into a cached URL.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.util.URLUtil;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A key definition.
 */
public final class KeyDef implements Comparable<KeyDef> {
    /**
     * An empty array of KeyDef.
     */
    public static final KeyDef[] EMPTY_LIST = new KeyDef[0];

    public final String key;

    public final String href;

    public final String text;

    /**
     * Cache for getURL; it stays null while href is null or malformed.
     */
    private URL url;

    public KeyDef(String key, String href, String text) {
        this.key = key;
        this.href = href;
        this.text = text;
    }

    /**
     * A malformed href yields null and is parsed again on each call.
     */
    public URL getURL() {
        if(url == null && href != null) {
            try {
                url = URLUtil.createURL(href);
            } catch(MalformedURLException e) {
            }
        }

        return url;
    }

    public int hashCode() {
        return key.hashCode();
    }

    /**
     * Two definitions with the same key but different href or text are equal, consistent with
     * hashCode and compareTo; all three throw on a null key.
     */
    public boolean equals(Object object) {
        if(object != null && (object instanceof KeyDef)) {
            return key.equals(((KeyDef) object).key);
        } else {
            return false;
        }
    }

    public String toString() {
        return key;
    }

    public String toDebugString() {
        StringBuilder buffer = new StringBuilder();

        buffer.append("KeyDef[key=");
        buffer.append(key);

        if(href != null) {
            buffer.append(", href=");
            buffer.append(href);
        }

        if(text != null) {
            buffer.append(", text=\"");
            buffer.append(text);
            buffer.append('\"');
        }

        buffer.append(']');

        return buffer.toString();
    }

    // Comparable

    public int compareTo(KeyDef other) {
        return key.compareTo(other.key);
    }
}
