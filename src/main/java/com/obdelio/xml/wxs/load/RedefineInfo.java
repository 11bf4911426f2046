/*
 * Handles a redefine element. It loads the referenced schema, parses each simpleType, complexType,
 * group and attributeGroup child, and swaps each one into the loaded schema's tables in place of
 * the component of the same name. The replaced component stays in the table under a fresh unique
 * name, and the redefinition's base or self-reference is pointed at that renamed copy. Each of the
 * four redefine helpers returns false on error, which sets a shared failed flag. Only if the
 * loaded schema has the right target namespace and every helper succeeded is it passed to moveInfo
 * together with the including schema.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;

import java.io.IOException;
import java.net.URL;

import org.xml.sax.SAXException;

final class RedefineInfo extends Info {
    /**
     * Resolved URL of the schema being redefined; it stays null when the attribute is missing or
     * cannot be resolved, and init then reports an error and stops.
     */
    public URL schemaLocation = null;

    public RedefineInfo(Info parent) {
        super(parent);
    }

    public void init(Element peer, SchemaInfo schemaInfo, LoadContext loadContext,
            SchemaErrors errors, SchemaErrors loadErrors) {

        super.init(peer, schemaInfo, loadContext, errors, loadErrors);

        // SCHEMA_LOCATION is mandatory
        schemaLocation = getResolvedURLAttribute(peer, _SCHEMA_LOCATION, getLocation(), null);
        if (schemaLocation == null) {
            // 'src-redefine.1' does not define an error code for this!
            errors.append(this, "x-src-redefine.1", "invalidSchemaLocation");
            // Nothing below runs without a location, so the children of this redefine element are
            // never parsed in that case.
            return;
        }

        // Special case.
        if (loadContext.isSchemaBeingLoaded(schemaLocation)) {
            // When the target schema is already in the middle of being loaded, init returns before
            // loading it again or parsing any children, so such a redefine has no effect.
            return;
        }

        SchemaInfo redefinedSchemaInfo = null;

        try {
            redefinedSchemaInfo = loadSchema(schemaLocation, schemaInfo.targetNamespace, loadContext,
                    errors, loadErrors);
        } catch (IOException | SAXException ex) {
            errors.append(this, "x-src-redefine.1", "cannotLoadSchema", schemaLocation,
                    reason(ex));
            // A load failure is reported with the exception's reason and ends init; no children
            // are parsed.
            return;
        }

        // If we were able to load the redefined schema (as opposed to failing
        // to load this schema), the target namespace of the redefined schema
        // must be same as that of this schema.

        if (redefinedSchemaInfo != null) {
            // Namespaces are compared by reference here, just as Names are throughout this file.
            if (redefinedSchemaInfo.targetNamespace != schemaInfo.targetNamespace) {
                errors.append(this, "src-redefine.2", "unexpectedTargetNamespace", schemaInfo.targetNamespace,
                        schemaLocation, redefinedSchemaInfo.targetNamespace);
                // Clearing the reference keeps the child loop running, so each child is still
                // parsed and reports its own errors, but no component is redefined and nothing is
                // moved.
                redefinedSchemaInfo = null;
            }
        }

        // Set when any single redefinition fails; one failure stops the whole loaded schema from
        // being moved, not just that component.
        boolean failed = false;

        // Only element children count, and elements with any other name are skipped silently.
        for (Node node = peer.getFirstChild(); node != null; node = node.getNextSibling()) {
            // 4: element node
            if (node.getType() != Node.Type.ELEMENT) {
                continue;
            }

            Element child = (Element) node;
            Name childName = child.getName();

            if (childName == XSD_SIMPLE_TYPE) {
                // Each child is parsed with this redefine element as its parent; it is not put
                // into any table here, only the matching helper places it in the loaded schema's
                // table, which is what moveInfo is later given.
                SimpleTypeInfo childInfo = new SimpleTypeInfo(this);
                childInfo.init(child, schemaInfo, loadContext, errors, loadErrors);
                if (redefinedSchemaInfo != null) {
                    if (!redefineSimpleType(redefinedSchemaInfo, childInfo, errors)) {
                        failed = true;
                    }
                }
            } else
                if (childName == XSD_COMPLEX_TYPE) {
                    ComplexTypeInfo childInfo = new ComplexTypeInfo(this);
                    childInfo.init(child, schemaInfo, loadContext, errors, loadErrors);
                    if (redefinedSchemaInfo != null) {
                        if (!redefineComplexType(redefinedSchemaInfo, childInfo, errors)) {
                            failed = true;
                        }
                    }
                } else
                    if (childName == XSD_GROUP) {
                        GroupInfo childInfo = new GroupInfo(this);
                        childInfo.init(child, schemaInfo, loadContext, errors, loadErrors);
                        if (redefinedSchemaInfo != null) {
                            if (!redefineGroup(redefinedSchemaInfo, childInfo, errors)) {
                                failed = true;
                            }
                        }
                    } else
                        if (childName == XSD_ATTRIBUTE_GROUP) {
                            AttributeGroupInfo childInfo = new AttributeGroupInfo(this);
                            childInfo.init(child, schemaInfo, loadContext, errors, loadErrors);
                            if (redefinedSchemaInfo != null) {
                                if (!redefineAttributeGroup(redefinedSchemaInfo, childInfo, errors)) {
                            failed = true;
                        }
                    }
                }
        }

        // moveInfo is reached only when the loaded schema passed the namespace check and no helper
        // returned false.
        if ((redefinedSchemaInfo != null) && !failed) {
            moveInfo(redefinedSchemaInfo, schemaInfo, errors);
        }
    }

    /**
     * Renames the existing simple type and puts the redefinition in its place. Example: redefining
     * type addr while the counter is 3 stores the old TypeInfo as __3__addr, sets the
     * redefinition's base to __3__addr and stores the redefinition under addr. A null name returns
     * false without a message; a missing original, or a redefinition that is not a restriction of
     * itself, returns false after an error and leaves the table untouched.
     */
    private static boolean redefineSimpleType(SchemaInfo redefinedInfo,
            SimpleTypeInfo redefinitionInfo, SchemaErrors errors) {

        Name name = redefinitionInfo.name;
        if (name == null) {
            return false;
        }

        TypeInfo typeInfo = (TypeInfo) redefinedInfo.typeInfo.get(name);
        if (typeInfo == null) {
            errors.append(redefinitionInfo, "src-expredef.1", "missingRedefinedComponent",
                    "simpleType", name.format(false, redefinitionInfo), redefinedInfo.getLocation());
            return false;
        }

        // 2: derivation by restriction
        if ((redefinitionInfo.derivation != Info.RESTRICTION)
                || (redefinitionInfo.base != name)) {
            errors.append(redefinitionInfo, "src-redefine.5", "invalidSimpleTypeRedefinition",
                    name.format(false, redefinitionInfo));
            return false;
        }

        redefinedInfo.typeInfo.remove(name);

        Name redefinedName = redefinedName(name);
        typeInfo.name = redefinedName;
        redefinedInfo.typeInfo.put(redefinedName, typeInfo);

        // Retargeting the base keeps the new type derived from the renamed old one rather than
        // from itself.
        redefinitionInfo.base = redefinedName;
        redefinedInfo.typeInfo.put(name, redefinitionInfo);

        return true;
    }

    /**
     * Same swap as for simple types, but the only shape check is that the base names the type
     * itself, so either a restriction or an extension passes. The original is looked up in the
     * table that also holds simple types, which is why the message names both kinds.
     */
    private static boolean redefineComplexType(SchemaInfo redefinedInfo,
            ComplexTypeInfo redefinitionInfo, SchemaErrors errors) {

        Name name = redefinitionInfo.name;
        if (name == null) {
            return false;
        }

        TypeInfo typeInfo = (TypeInfo) redefinedInfo.typeInfo.get(name);
        if (typeInfo == null) {
            errors.append(redefinitionInfo, "src-expredef.1", "missingRedefinedComponent",
                    "simpleType|complexType", name.format(false, redefinitionInfo), redefinedInfo.getLocation());
            return false;
        }

        if (redefinitionInfo.base != name) {
            errors.append(redefinitionInfo, "src-redefine.5", "invalidComplexTypeRedefinition",
                    name.format(false, redefinitionInfo));
            return false;
        }

        redefinedInfo.typeInfo.remove(name);

        Name redefinedName = redefinedName(name);
        typeInfo.name = redefinedName;
        redefinedInfo.typeInfo.put(redefinedName, typeInfo);

        redefinitionInfo.base = redefinedName;
        redefinedInfo.typeInfo.put(name, redefinitionInfo);

        return true;
    }

    /**
     * Collects, during one search, how many group references point back at the group's own name
     * and the last such reference found.
     */
    private static class GroupSelfReference {
        public int count;
        public GroupInfo groupInfo;
    }

    /**
     * Walks the particles depth-first, descending into nested model groups but not into referenced
     * groups, and counts every particle whose ref equals the given name; a model group with no
     * particles adds nothing.
     */
    private static void findGroupSelfReference(Name name,
            ModelGroupInfo modelGroupInfo, GroupSelfReference result) {

        Info[] particleInfo = modelGroupInfo.particleInfo;
        if (particleInfo == null) {
            return;
        }

        for (int i = 0; i < particleInfo.length; ++i) {
            Info pi = particleInfo[i];

            if (pi instanceof GroupInfo) {
                GroupInfo groupInfo = (GroupInfo) pi;
                if (groupInfo.ref == name) {
                    result.groupInfo = groupInfo;
                    ++result.count;
                }
            } else
                if (pi instanceof ModelGroupInfo) {
                    findGroupSelfReference(name, (ModelGroupInfo) pi, result);
                }
        }
    }

    /**
     * A group redefinition must refer to the original either exactly once or not at all. With one
     * self-reference of minOccurs and maxOccurs 1, the original is renamed (for example __5__g
     * when the counter is 5) and that reference is pointed at the new name. With none, the
     * redefinition simply replaces the original, which must exist. Two or more self-references,
     * other occurrence bounds or a missing original make it return false after an error.
     */
    private static boolean redefineGroup(SchemaInfo redefinedInfo, GroupInfo redefinitionInfo,
            SchemaErrors errors) {

        Name name = redefinitionInfo.name;
        if (name == null) {
            return false;
        }

        GroupInfo groupInfo = (GroupInfo) redefinedInfo.groupInfo.get(name);
        GroupSelfReference selfRef = new GroupSelfReference();

        // ModelGroupInfo can be null in case of fatal error.
        if (redefinitionInfo.modelGroupInfo != null) {
            findGroupSelfReference(name, redefinitionInfo.modelGroupInfo, selfRef);
            if (selfRef.count > 0) {
                if (selfRef.count > 1) {
                    errors.append(redefinitionInfo, "src-redefine.6.1.1", "severalSelfReferences",
                            "group", name.format(false, redefinitionInfo));
                    return false;
                } else
                    if ((selfRef.groupInfo.minOccurs != 1)
                            || (selfRef.groupInfo.maxOccurs != 1)) {
                    errors.append(redefinitionInfo, "src-redefine.6.1.2", "invalidGroupSelfReference",
                            name.format(false, redefinitionInfo));
                    return false;
                } else
                    if (groupInfo == null) {
                    errors.append(redefinitionInfo, "src-expredef.2", "missingRedefinedComponent",
                            "group", name.format(false, redefinitionInfo), redefinedInfo.getLocation());
                    return false;
                }
                // By this point groupInfo is non-null and selfRef.groupInfo holds the single
                // self-reference.
                redefinedInfo.groupInfo.remove(name);

                Name redefinedName = redefinedName(name);
                groupInfo.name = redefinedName;

                redefinedInfo.groupInfo.put(redefinedName, groupInfo);

                selfRef.groupInfo.ref = redefinedName;
            }
        }

        // Checked only when no self-reference was found, since the branch above already returned
        // on a missing original; this also covers a null model group.
        if ((selfRef.count == 0) && (groupInfo == null)) {
            errors.append(redefinitionInfo, "src-redefine.6.2.1", "missingRedefinedComponent", "group",
                    name.format(false, redefinitionInfo), redefinedInfo.getLocation());
            return false;
        }

        // Whether or not the original was renamed, the redefinition now owns the original name.
        redefinedInfo.groupInfo.put(name, redefinitionInfo);
        return true;
    }

    /**
     * Same pattern as for groups, but self-references are counted only among the direct attribute
     * group references, with no occurrence check. One self-reference renames the original and
     * retargets that reference; none means a plain replacement of an original that must exist;
     * more than one is an error.
     */
    private static boolean redefineAttributeGroup(SchemaInfo redefinedInfo,
            AttributeGroupInfo redefinitionInfo, SchemaErrors errors) {

        Name name = redefinitionInfo.name;
        if (name == null) {
            return false;
        }

        AttributeGroupInfo attributeGroupInfo = (AttributeGroupInfo) redefinedInfo.attributeGroupInfo
                .get(name);

        AttributeGroupInfo selfReferenceInfo = null;
        int selfReferenceCount = 0;

        if (redefinitionInfo.attributeGroupInfo != null) {
            AttributeGroupInfo[] agi = redefinitionInfo.attributeGroupInfo;
            for (int i = 0; i < agi.length; ++i) {
                if (agi[i].ref == name) {
                    selfReferenceInfo = agi[i];
                    ++selfReferenceCount;
                }
            }
            if (selfReferenceCount > 0) {
                if (selfReferenceCount > 1) {
                    errors.append(redefinitionInfo, "src-redefine.7.1", "severalSelfReferences",
                            "attributeGroup", name.format(false, redefinitionInfo));
                    return false;
                } else
                    if (attributeGroupInfo == null) {
                    errors.append(redefinitionInfo, "src-expredef.2", "missingRedefinedComponent",
                            "attributeGroup", name.format(false, redefinitionInfo), redefinedInfo.getLocation());
                    return false;
                }
                redefinedInfo.attributeGroupInfo.remove(name);

                Name redefinedName = redefinedName(name);
                attributeGroupInfo.name = redefinedName;

                redefinedInfo.attributeGroupInfo.put(redefinedName, attributeGroupInfo);

                selfReferenceInfo.ref = redefinedName;
            }
        }

        if ((selfReferenceCount == 0) && (attributeGroupInfo == null)) {
            errors.append(redefinitionInfo, "src-redefine.7.2.1", "missingRedefinedComponent",
                    "attributeGroup", name.format(false, redefinitionInfo), redefinedInfo.getLocation());
            return false;
        }

        redefinedInfo.attributeGroupInfo.put(name, redefinitionInfo);
        return true;
    }

    /**
     * Shared by every redefinition in the process and only ever incremented, so each generated
     * name carries a different number.
     */
    private static int redefineCounter = 0;

    // Note:
    // Redefined names are unique.
    private static Name redefinedName(Name name) {
        // Builds __N__ followed by the local part, in the original namespace; for example local
        // part item with the counter at 7 yields __7__item and leaves the counter at 8.
        StringBuffer sb = new StringBuffer();

        sb.append("__");
        sb.append(redefineCounter++);
        sb.append("__");
        sb.append(name.localPart);

        return Name.get(name.namespace, sb.toString());
    }

}
