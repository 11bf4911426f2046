/*
 * Names shared by the DITA conref code, each obtained through Name.get, plus the attribute value
 * that asks for the target's own value.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.xml.name.Name;

interface Constants
{
    public static final Name DITA_NAME = Name.get("dita");
    public static final Name ID_NAME = Name.get("id");
    public static final Name HREF_NAME = Name.get("href");
    public static final Name CONREF_NAME = Name.get("conref");
    public static final Name DOMAINS_NAME = Name.get("domains");
    public static final Name CLASS_NAME = Name.get("class");
    public static final Name SCOPE_NAME = Name.get("scope");
    public static final Name FORMAT_NAME = Name.get("format");

    public static final Name XTRF_NAME = Name.get("xtrf");
    public static final Name XTRC_NAME = Name.get("xtrc");

    /**
     * Conref drops source attributes holding this value, so the conref target's attribute of the
     * same name is copied instead.
     */
    public static final String USE_CONREF_TARGET_VALUE = "-dita-use-conref-target";
}
