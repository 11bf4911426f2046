/*
 * Plain data holder, with no logic, for the schema locations detected for a document: wxs pairs,
 * rng URL with name and syntax, rnc encoding, DTD identifiers, and a preserve-space matcher.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.ElementMatcher;
import com.obdelio.xmledit.xmlutil.NamespaceURLPair;

import java.net.URL;

/**
 * A struct describing the schemas detected for a document.
 */
public final class DetectedDocumentType implements RelaxngSyntax {
    public NamespaceURLPair[] wxsLocations;
    public URL rngLocation;
    public String rngName;
    public int rngSyntax;
    public String rncEncoding;
    public URL dtdSystemId;
    public String dtdPublicId;
    public ElementMatcher preserveSpaceElements;
}
