/*
 * Builds the in-memory form of one schema document. init reads the schema element's defaults and
 * then walks its children, parsing each top-level declaration into its own Info object and filing
 * it by name in the matching Hashtable, each keyed by the component's Name. Duplicate names are
 * reported, and the later declaration replaces the earlier one in its table. RedefineInfo, for
 * one, reads and rewrites these tables and the target namespace.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.name.PrefixEntry;

import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

final class SchemaInfo extends Info {
    public Namespace targetNamespace;
    /**
     * True when the constructor received a namespace other than NONE and no targetNamespace
     * attribute replaced it.
     */
    public boolean inheritsTargetNamespace;
    public boolean attributeFormQualified = false;
    public boolean elementFormQualified = false;
    /**
     * For both block and final defaults, 0 stands for the empty set, which is also the value used
     * when the attribute is absent.
     */
    public int blockDefault = 0; //DERIVATION
    public int finalDefault = 0; //DERIVATION

    // -> TypeInfo
    public Hashtable typeInfo = new Hashtable();

    // -> ElementInfo
    public Hashtable elementInfo = new Hashtable();

    // -> AttributeInfo
    public Hashtable attributeInfo = new Hashtable();

    // -> GroupInfo
    public Hashtable groupInfo = new Hashtable();

    // -> AttributeGroupInfo
    public Hashtable attributeGroupInfo = new Hashtable();

    // -> NotationInfo
    public Hashtable notationInfo = new Hashtable();

    /**
     * Prefix preferences collected from the schema element during init; null until then.
     */
    public PrefixEntry[] preferredPrefixes = null;
    /**
     * Holds the element's source URL, or is empty when the element has none; null until init runs.
     */
    public URL[] sourceURLs = null;

    // The namespaces imported by this schema.
    public ArrayList<Namespace> importedNamespaces = new ArrayList<Namespace>();

    /**
     * The namespace given here is only a starting point: a targetNamespace attribute on the schema
     * element replaces it in init and clears inheritsTargetNamespace.
     */
    public SchemaInfo(Namespace targetNamespace) {
        super(null);
        this.targetNamespace = targetNamespace;
        this.inheritsTargetNamespace = (targetNamespace != Namespace.NONE);
    }

    public void init(Element peer, SchemaInfo schemaInfo, LoadContext loadContext,
            SchemaErrors errors, SchemaErrors loadErrors) {

        super.init(peer, schemaInfo, loadContext, errors, loadErrors);

        // Attributes and prefixes are read before the child loop, so the schema-wide defaults are
        // already set when children are parsed.
        preferredPrefixes = loadPreferredPrefixes(peer);

        URL location = peer.getSourceURL();
        if (location != null) {
            sourceURLs = new URL[] { location };
        } else {
            sourceURLs = new URL[0];
        }

        String str;

        // TARGET_NAMESPACE is optional
        if ((str = getNamespaceURIAttribute(peer, _TARGET_NAMESPACE, null)) != null) {
            // Example: a schema constructed with namespace A whose element declares B ends up with
            // B and inheritsTargetNamespace false.
            this.targetNamespace = Namespace.get(str);
            this.inheritsTargetNamespace = false;
        }

        elementFormQualified = getFormAttribute(peer, _ELEMENT_FORM_DEFAULT,
                false); // unqualified

        attributeFormQualified = getFormAttribute(peer, _ATTRIBUTE_FORM_DEFAULT,
                false); // unqualified

        blockDefault = getBlockAttribute(peer, _BLOCK_DEFAULT,
                0); // empty block

        finalDefault = getFinalAttribute(peer, _FINAL_DEFAULT,
                0); // empty final

        // Only element children are considered, and elements not matched by any branch below are
        // ignored.
        for (Node node = peer.getFirstChild(); node != null; node = node.getNextSibling()) {
            // 4: element node
            if (node.getType() != Node.Type.ELEMENT) {
                continue;
            }

            Element child = (Element) node;
            Name childName = child.getName();

            if (childName == XSD_ELEMENT) {
                ElementInfo childInfo = new ElementInfo(this);
                childInfo.init(child, schemaInfo, loadContext, errors, loadErrors);

                // childInfo.name: mandatory
                if (childInfo.name != null) {
                    // Hashtable.put returns the entry it replaced, so a second element named foo
                    // is reported as a duplicate and the table keeps the second one; a child whose
                    // name failed to parse is not stored at all.
                    if (elementInfo.put(childInfo.name, childInfo) != null) {
                        errors.append(childInfo, "sch-props-correct.2", "duplicateElement",
                                childInfo.name.format(false, childInfo));
                    }
                }
            } else
                if (childName == XSD_ATTRIBUTE) {
                AttributeInfo childInfo = new AttributeInfo(this);
                childInfo.init(child, schemaInfo, loadContext, errors, loadErrors);

                // childInfo.name: mandatory
                if (childInfo.name != null) {
                    if (attributeInfo.put(childInfo.name, childInfo) != null) {
                        errors.append(childInfo, "sch-props-correct.2", "duplicateAttribute",
                                childInfo.name.format(false, childInfo));
                    }
                }
            } else
                if (childName == XSD_SIMPLE_TYPE) {
                SimpleTypeInfo childInfo = new SimpleTypeInfo(this);
                childInfo.init(child, schemaInfo, loadContext, errors, loadErrors);

                // childInfo.name: mandatory
                if (childInfo.name != null) {
                    if (schemaInfo.typeInfo.put(childInfo.name, childInfo) != null) {
                        errors.append(childInfo, "sch-props-correct.2", "duplicateType",
                                childInfo.name.format(false, childInfo));
                    }
                }
            } else
                if (childName == XSD_COMPLEX_TYPE) {
                ComplexTypeInfo childInfo = new ComplexTypeInfo(this);
                childInfo.init(child, schemaInfo, loadContext, errors, loadErrors);

                // childInfo.name: mandatory
                if (childInfo.name != null) {
                    if (typeInfo.put(childInfo.name, childInfo) != null) {
                        errors.append(childInfo, "sch-props-correct.2", "duplicateType",
                                childInfo.name.format(false, childInfo));
                    }
                }
            } else
                if (childName == XSD_GROUP) {
                GroupInfo childInfo = new GroupInfo(this);
                childInfo.init(child, schemaInfo, loadContext, errors, loadErrors);

                // childInfo.name: mandatory
                if (childInfo.name != null) {
                    if (groupInfo.put(childInfo.name, childInfo) != null) {
                        errors.append(childInfo, "sch-props-correct.2", "duplicateGroup",
                                childInfo.name.format(false, childInfo));
                    }
                }
            } else
                if (childName == XSD_ATTRIBUTE_GROUP) {
                AttributeGroupInfo childInfo = new AttributeGroupInfo(this);
                childInfo.init(child, schemaInfo, loadContext, errors, loadErrors);

                // childInfo.name: mandatory
                if (childInfo.name != null) {
                    if (attributeGroupInfo.put(childInfo.name, childInfo) != null) {
                        errors.append(childInfo, "sch-props-correct.2", "duplicateAttributeGroup",
                                childInfo.name.format(false, childInfo));
                    }
                }
            } else
                if (childName == XSD_NOTATION) {
                NotationInfo childInfo = new NotationInfo(this);
                childInfo.init(child, schemaInfo, loadContext, errors, loadErrors);

                // childInfo.name: mandatory
                if (childInfo.name != null) {
                    if (notationInfo.put(childInfo.name, childInfo) != null) {
                        errors.append(childInfo, "sch-props-correct.2", "duplicateNotation",
                                childInfo.name.format(false, childInfo));
                    }
                }
            } else
                if (childName == XSD_INCLUDE) {
                // Include and import children are parsed for their side effects only; no name is
                // recorded for them here.
                IncludeInfo childInfo = new IncludeInfo(this);
                childInfo.init(child, schemaInfo, loadContext, errors, loadErrors);
            } else
                if (childName == XSD_IMPORT) {
                ImportInfo childInfo = new ImportInfo(this);
                childInfo.init(child, schemaInfo, loadContext, errors, loadErrors);
            } else
                if (childName == XSD_REDEFINE) {
                // A redefine child loads and rewrites another schema's tables rather than
                // registering itself here; it is not filed under any name.
                RedefineInfo childInfo = new RedefineInfo(this);
                childInfo.init(child, schemaInfo, loadContext, errors, loadErrors);
            }
        }
    }

    /**
     * Records that this schema imports the specified namespace.
     */
    public void addImportedNamespace(Namespace namespace) {
        // List.contains compares with equals, so each namespace is kept once, in the order it was
        // first added.
        if (!importedNamespaces.contains(namespace)) {
            importedNamespaces.add(namespace);
        }
    }

    /**
     * Collects the prefix preferences declared on the schema element into a fresh
     * PrefixPreferences and returns them all as an array.
     */
    private static PrefixEntry[] loadPreferredPrefixes(Element peer) {
        PrefixPreferences result = new PrefixPreferences();
        Document.collectPrefixPreferences(peer, false, false, result);
        return result.getAll();
    }
}
