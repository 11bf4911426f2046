package com.obdelio.xml.name;

public interface NamespaceToPrefixes {
    /**
     * One shared array hands out this value. Modifying it changes what every caller receives.
     */
    public final static String XML_PREFIXES[] = { "xml" };

    /**
     * A namespace can have several prefixes associated with it at any
     * moment (but one prefix can have only one namespace URI
     * associated).
     *
     * @return {@link #XML_PREFIXES} for <code>Namespace.XML</code>,
     * null if none.
     **/
    public String[] namespaceToPrefixes(Namespace namespace);
}
