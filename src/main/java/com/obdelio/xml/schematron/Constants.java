package com.obdelio.xml.schematron;

import com.obdelio.xml.name.Namespace;

/**
 * Namespaces and element names of Schematron schemas.
 */
interface Constants
{
    /**
     * The namespace of ISO Schematron.
     */
    public static final Namespace ISO_NAMESPACE = Namespace.SCHEMATRON;

    /**
     * The namespace of Schematron 1.5, also accepted by the loader.
     */
    public static final Namespace OLD_NAMESPACE = 
        Namespace.get("http://www.ascc.net/xml/schematron");

    // Local names of the Schematron elements.

    public static final String SCHEMA = "schema";
    public static final String NS = "ns";
    public static final String LET = "let";
    public static final String PHASE = "phase";
    public static final String ACTIVE = "active";
    public static final String PATTERN = "pattern";
    public static final String PARAM = "param";
    public static final String RULE = "rule";
    public static final String EXTENDS = "extends";
    public static final String ASSERT = "assert";
    public static final String REPORT = "report";
    public static final String NAME = "name";
    public static final String VALUE_OF = "value-of";
    public static final String KEY = "key";
    public static final String INCLUDE = "include";
    public static final String DIAGNOSTICS = "diagnostics";
    public static final String DIAGNOSTIC = "diagnostic";
}
