/*
 * Holds the no-namespace attribute and element names that the DITA support in this package
 * compares against, each built once through Name.get. ConrefScheme reads the conref, conkeyref,
 * conaction, conrefend and id names from here when it detects and creates inclusions.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

/**
 * Package-private, so only this package can see it, and its fields are implicitly public, static
 * and final.
 */
interface Constants
{
    final static Name DITA_NAME = Name.get(Namespace.NONE, "dita");
    final static Name DITAVALREF_NAME = Name.get(Namespace.NONE, "ditavalref");
    final static Name MAPREF_NAME = Name.get(Namespace.NONE, "mapref");

    final static Name TITLE_NAME = Name.get(Namespace.NONE, "title");

    final static Name CHUNK_NAME = Name.get(Namespace.NONE, "chunk");

    final static Name CLASS_NAME = Name.get(Namespace.NONE, "class");
    final static Name CODEBASEKEYREF_NAME =
        Name.get(Namespace.NONE, "codebasekeyref");

    /**
     * An element that has conref or conkeyref is treated as an inclusion only when this attribute
     * is absent.
     */
    final static Name CONACTION_NAME = Name.get(Namespace.NONE, "conaction");
    final static Name CONKEYREF_NAME = Name.get(Namespace.NONE, "conkeyref");
    final static Name CONREF_NAME = Name.get(Namespace.NONE, "conref");
    /**
     * Written only when a selected sibling range ends on a different element from the one it
     * starts on.
     */
    final static Name CONREFEND_NAME = Name.get(Namespace.NONE, "conrefend");
    /**
     * Unlike its neighbours, this is a String attribute value rather than a Name.
     */
    final static String USE_CONREF_TARGET_VALUE = "-dita-use-conref-target";

    final static Name COPY_TO_NAME = Name.get(Namespace.NONE, "copy-to");
    final static Name DATAKEYREF_NAME = Name.get(Namespace.NONE, "datakeyref");
    final static Name DOMAINS_NAME = Name.get(Namespace.NONE, "domains");

    final static Name FORMAT_NAME = Name.get(Namespace.NONE, "format");
    final static Name HEIGHT_NAME = Name.get(Namespace.NONE, "height");
    final static Name HREF_NAME = Name.get(Namespace.NONE, "href");

    /**
     * ConrefScheme needs an NMTOKEN here for a conref target and a valid Name when collecting ids.
     */
    final static Name ID_NAME = Name.get(Namespace.NONE, "id");

    final static Name KEYREF_NAME = Name.get(Namespace.NONE, "keyref");
    final static Name KEYS_NAME = Name.get(Namespace.NONE, "keys");

    final static Name LOCKTITLE_NAME = Name.get(Namespace.NONE, "locktitle");
    final static Name NAVTITLE_NAME = Name.get(Namespace.NONE, "navtitle");

    final static Name PROCESSING_ROLE_NAME =
        Name.get(Namespace.NONE, "processing-role");

    final static Name SCOPE_NAME = Name.get(Namespace.NONE, "scope");

    final static Name TYPE_NAME = Name.get(Namespace.NONE, "type");

    final static Name WIDTH_NAME = Name.get(Namespace.NONE, "width");

    final static Name XTRC_NAME = Name.get(Namespace.NONE, "xtrc");
    final static Name XTRF_NAME = Name.get(Namespace.NONE, "xtrf");
}
