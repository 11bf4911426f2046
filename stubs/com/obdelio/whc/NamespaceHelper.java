/*
 * A small replacement for the web help compiler's NamespaceHelper, written from this project's
 * callers (the XHTML writer SaveDocument): the same as the ebook compiler's replacement.
 */
package com.obdelio.whc;

/**
 * The namespace prefixes in scope while an XHTML page is written.
 */
public class NamespaceHelper extends com.obdelio.ebookc.process.NamespaceHelper {
}
