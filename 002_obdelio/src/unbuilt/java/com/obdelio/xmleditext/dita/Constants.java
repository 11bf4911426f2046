/*
 * Names of the DITA attributes and elements the editing code reads or writes, all in no namespace,
 * plus the special attribute value "-dita-use-conref-target".
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

/* package */ interface Constants
{
    Name
        DITA_NAME         = Name.get(Namespace.NONE, "dita"),
        ID_NAME           = Name.get(Namespace.NONE, "id"),
        HREF_NAME         = Name.get(Namespace.NONE, "href"),
        KEYREF_NAME       = Name.get(Namespace.NONE, "keyref"),
        CONREF_NAME       = Name.get(Namespace.NONE, "conref"),
        CONKEYREF_NAME    = Name.get(Namespace.NONE, "conkeyref"),
        CONREFEND_NAME    = Name.get(Namespace.NONE, "conrefend"),
        CONACTION_NAME    = Name.get(Namespace.NONE, "conaction"),
        DOMAINS_NAME      = Name.get(Namespace.NONE, "domains"),
        CLASS_NAME        = Name.get(Namespace.NONE, "class"),
        SCOPE_NAME        = Name.get(Namespace.NONE, "scope"),
        FORMAT_NAME       = Name.get(Namespace.NONE, "format"),
        XTRF_NAME         = Name.get(Namespace.NONE, "xtrf"),
        XTRC_NAME         = Name.get(Namespace.NONE, "xtrc");

    /**
     * A value that, by DITA convention, takes an attribute's value from the conref target;
     * lookupLocktitle treats it as deciding nothing.
     */
    String
        USE_CONREF_TARGET_VALUE = "-dita-use-conref-target";
}
