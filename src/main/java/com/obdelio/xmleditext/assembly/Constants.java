/*
 * Shared qualified names of the assembly vocabulary: element names in the DocBook namespace and
 * attribute names in no namespace. Commands such as EditModule implement this interface so they
 * can use the names unqualified when matching and building elements.
 */
package com.obdelio.xmleditext.assembly;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

/**
 * Names of the DocBook assembly vocabulary. Name.get results are compared with ==, for example in
 * RelationshipEditor and OutputSelector, so names must always be obtained through Name.get.
 */
interface Constants {
    /**
     * Matching against these element names fails for an element with the same local name in
     * another namespace.
     */
    public static final Name RESOURCE_ELEM = Name.get(Namespace.DOCBOOK, "resource");
    public static final Name STRUCTURE_ELEM = Name.get(Namespace.DOCBOOK, "structure");
    public static final Name MODULE_ELEM = Name.get(Namespace.DOCBOOK, "module");
    public static final Name OUTPUT_ELEM = Name.get(Namespace.DOCBOOK, "output");
    public static final Name RESOURCES_ELEM = Name.get(Namespace.DOCBOOK, "resources");
    public static final Name RELATIONSHIPS_ELEM = Name.get(Namespace.DOCBOOK, "relationships");
    public static final Name RELATIONSHIP_ELEM = Name.get(Namespace.DOCBOOK, "relationship");
    public static final Name ASSOCIATION_ELEM = Name.get(Namespace.DOCBOOK, "association");
    public static final Name INSTANCE_ELEM = Name.get(Namespace.DOCBOOK, "instance");
    /**
     * EditModule inserts a new resources element right after the assembly's info child, when there
     * is one.
     */
    public static final Name INFO_ELEM = Name.get(Namespace.DOCBOOK, "info");
    /**
     * EditRelationship inserts a new relationships element before the assembly's transforms child.
     */
    public static final Name TRANSFORMS_ELEM = Name.get(Namespace.DOCBOOK, "transforms");

    /**
     * Attribute names use no namespace, because unprefixed XML attributes have none.
     */
    public static final Name HREF_ATTR = Name.get(Namespace.NONE, "href");
    public static final Name RESOURCEREF_ATTR = Name.get(Namespace.NONE, "resourceref");
    public static final Name CONTENTONLY_ATTR = Name.get(Namespace.NONE, "contentonly");
    public static final Name OMITTITLES_ATTR = Name.get(Namespace.NONE, "omittitles");
    public static final Name RENDERAS_ATTR = Name.get(Namespace.NONE, "renderas");
    public static final Name FORMAT_ATTR = Name.get(Namespace.NONE, "format");
    /**
     * Read only on structure elements; like format, its value may list several
     * whitespace-separated formats.
     */
    public static final Name DEFAULTFORMAT_ATTR = Name.get(Namespace.NONE, "defaultformat");
    public static final Name TYPE_ATTR = Name.get(Namespace.NONE, "type");
    public static final Name LINKEND_ATTR = Name.get(Namespace.NONE, "linkend");
    public static final Name LINKING_ATTR = Name.get(Namespace.NONE, "linking");
}
