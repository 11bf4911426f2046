package com.obdelio.xml.doc;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

/**
 * Names of the standard properties of Nodes. All property names are in
 * namespace {@link #PROPERTY_NAMESPACE} and are compared by identity.
 *
 * @see Node#putProperty
 */
public interface Constants
{
    /**
     * The namespace of property names.
     */
    public static final Namespace PROPERTY_NAMESPACE = 
        Namespace.get("http://www.obdelio.com/xmleditor/namespace/property");

    /**
     * Special property having values Boolean.TRUE and Boolean.FALSE,
     * inherited by descendants: a Node which is read-only, or which is
     * contained in a read-only Node, cannot be edited.
     *
     * @see Node#isEditable
     */
    public static final Name READ_ONLY_PROPERTY =
        Name.get(PROPERTY_NAMESPACE, "readOnly");

    /**
     * The URL (java.net.URL) of the document which initially contained a
     * Node. Generally set on the Document and on the root nodes of
     * inclusions.
     *
     * @see Node#getSourceURL
     */
    public static final Name SOURCE_URL_PROPERTY =
        Name.get(PROPERTY_NAMESPACE, "sourceURL");

    /**
     * The {@link Inclusion} a Node comes from. Set on the top-level nodes of
     * an inclusion.
     *
     * @see Node#getInclusion
     */
    public static final Name INCLUSION_PROPERTY =
        Name.get(PROPERTY_NAMESPACE, "inclusion");

    /**
     * The XInclusion schemes used to load a Document.
     */
    public static final Name XINCLUSION_SCHEMES_PROPERTY =
        Name.get(PROPERTY_NAMESPACE, "xinclusionSchemes");

    /**
     * The document type (grammar) associated with a Document.
     */
    public static final Name DOCUMENT_TYPE_PROPERTY =
        Name.get(PROPERTY_NAMESPACE, "documentType");

    /**
     * The name of the configuration associated with a Document.
     */
    public static final Name CONFIGURATION_NAME_PROPERTY =
        Name.get(PROPERTY_NAMESPACE, "configurationName");

    /**
     * The NamespacePrefixMap used to format the names of a Document, for
     * example a PrefixPreferences.
     */
    public static final Name NAMESPACE_PREFIX_MAP_PROPERTY =
        Name.get(PROPERTY_NAMESPACE, "namespacePrefixMap");

    /**
     * The namespace declarations (PrefixEntry[]) found on an Element.
     */
    public static final Name DECLARED_PREFIXES_PROPERTY =
        Name.get(PROPERTY_NAMESPACE, "declaredPrefixes");

    /**
     * The resources (images, etc) referenced by a Document.
     */
    public static final Name DOCUMENT_RESOURCES_PROPERTY =
        Name.get(PROPERTY_NAMESPACE, "documentResources");

    /**
     * The elements of a Document in which white space is preserved.
     */
    public static final Name PRESERVE_SPACE_ELEMENTS_PROPERTY =
        Name.get(PROPERTY_NAMESPACE, "preserveSpaceElements");

    /**
     * The line and column (int[2]) of a Node in its source file.
     */
    public static final Name LINE_COLUMN_PROPERTY =
        Name.get(PROPERTY_NAMESPACE, "lineColumn");

    /**
     * The entities declared in the DTD of a Document.
     */
    public static final Name ENTITIES_PROPERTY =
        Name.get(PROPERTY_NAMESPACE, "entities");

    /**
     * The XML declaration of the file a Document has been loaded from.
     */
    public static final Name XML_DECLARATION_PROPERTY =
        Name.get(PROPERTY_NAMESPACE, "xmlDeclaration");
}
