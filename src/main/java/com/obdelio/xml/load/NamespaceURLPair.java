/*
 * Plain mutable holder pairing a namespace with a URL, with no checks on either field.
 */
package com.obdelio.xml.load;

import com.obdelio.xml.name.Namespace;

import java.net.URL;

public final class NamespaceURLPair {
    public Namespace namespace;
    public URL url;

    public NamespaceURLPair(Namespace namespace, URL url) {
        this.namespace = namespace;
        this.url = url;
    }
}
