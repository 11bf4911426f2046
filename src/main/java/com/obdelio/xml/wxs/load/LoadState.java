/*
 * Holds the working state for compiling a SchemaInfo's parsed components into a WXSchema. getType,
 * getElementDeclaration and getAttributeDeclaration first check the schema under construction,
 * then convert the matching Info on demand and cache the result in the schema, so components are
 * built in whatever order references reach them. A name that is missing or fails to convert is
 * recorded once in badComponents, so later lookups return null without repeating the message. Type
 * conversion is bracketed by circularComponents to catch self-reaching definitions, and
 * substitution groups, including transitive members, are computed once in the constructor.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.wxs.validate.AttributeDeclaration;
import com.obdelio.xml.wxs.validate.ElementDeclaration;
import com.obdelio.xml.wxs.validate.SimpleType;
import com.obdelio.xml.wxs.validate.Type;
import com.obdelio.xml.wxs.validate.WXSchema;
import com.obdelio.xml.wxs.validate.WXSchemaForWXSchema;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class LoadState
{
    /**
     * Problem codes for addBadComponent, which compares them with ==, so only these String
     * constants (or identical interned literals) match. Missing components become warnings,
     * invalid ones are marked silently, and any other code, such as circular, becomes an error.
     */
    public static final String MISSING_COMPONENT = "missingComponent";
    public static final String CIRCULAR_COMPONENT = "circularComponent";
    public static final String INVALID_COMPONENT = "invalidComponent";

    public LoadState(SchemaInfo schemaInfo)
    {
        this.schemaInfo = schemaInfo;

        if (schemaInfo.targetNamespace == Namespace.XSD)
        {
            // Use a hardcoded XML Schema for Schemas as the XML Schema
            // being loaded (it IS THE XML Schema being loaded) instead of
            // using the WXSchemaForWXSchema obtained by compiling
            // xmlschemaforschemas.xsd like we do for user-defined XML
            // Schemas.
            this.schema = new WXSchemaForWXSchema();
        }
        else
        {
            this.schema = new WXSchema(schemaInfo.targetNamespace);
        }

        this.errors = new SchemaErrors();
        this.warnings = new SchemaErrors();
        this.localComplexTypes = new Vector();
        this.identityConstraints = new Hashtable();
        this.circularComponents = new Hashtable();
        this.badComponents = new Hashtable();
        // A single mutable key reused for every lookup and removal so queries allocate nothing;
        // the tables only ever store fresh NamedComponent objects, never the probe. errors,
        // warnings and badComponents must exist before initSubstitutionGroups runs, because
        // getElementInfo reports through them.
        this.namedComponentProbe = new NamedComponent();

        // Should be last.
        initSubstitutionGroups();
    }

    /**
     * Runs three passes. The first groups each element under the head named by its
     * substitutionGroup, the second adds each member to the groups of heads further up the chain,
     * and the third drops groups that hold no non-abstract element. Groups are found through
     * subGroupProbe with only head set, so the table is effectively keyed by head element.
     */
    private void initSubstitutionGroups()
    {
        substitutionGroups = new Hashtable();
        subGroupProbe = new SubstitutionGroup();

        // Create substitionGroups.

        Enumeration elements = schemaInfo.elementInfo.elements();

        while (elements.hasMoreElements())
        {
            ElementInfo info = (ElementInfo)elements.nextElement();

            if (info.substitutionGroup != null)
            {
                // An unknown head is recorded once as a missing-component warning and null comes
                // back, so that element joins no group.
                ElementInfo head = getElementInfo(
                    info.substitutionGroup, info, "e-props-correct.1"
                );

                if (head != null)
                {
                    // A head that blocks substitution rejects the member with an error, and the
                    // member is not added to any group.
                    if ((head.block & Info.SUBSTITUTION) != 0)
                    {
                        // [Definition] is it the right place to implement
                        // [Substitution Group OK (Transitive)]?
                        errors.append(
                            info, "cos-equiv-derived-ok-rec.1",
                            "disallowedSubstitution",
                            info.substitutionGroup.format(false, info)
                        );
                    }
                    else
                    {
                        SubstitutionGroup substitutionGroup =
                            getSubstitutionGroup(head);

                        if (substitutionGroup == null)
                        {
                            substitutionGroup =
                                new SubstitutionGroup(head);
                            substitutionGroups.put(substitutionGroup,
                                                   substitutionGroup);
                        }

                        substitutionGroup.addMember(info);
                    }
                }
            }
        }

        // Add transitive substitutions.

        SubstitutionGroup[] clone =
            new SubstitutionGroup[substitutionGroups.size()];
        int index = 0;

        // Enumeration of the table finishes before any transitive member is added, and each
        // group's head and members are read back from the array.
        Enumeration elements2 = substitutionGroups.elements();

        while (elements2.hasMoreElements())
        {
            SubstitutionGroup sg =
                (SubstitutionGroup)elements2.nextElement();
            clone[index++] = new SubstitutionGroup(sg);
        }

        for (int i=0; i < clone.length; ++i)
        {
            SubstitutionGroup sg = clone[i];
            ElementInfo head = sg.head;
            ElementInfo[] members = sg.members;

            for (int j=0; j < members.length; ++j)
            {
                // Example: A names B and B names C. The first pass gives group(B)={A} and
                // group(C)={B}. Walking from A's head B reaches C, so A is added and group(C)
                // becomes {B, A}.
                addToSubstitutionGroups(members[j], head);
            }
        }

        // Transitive additions only add members, never groups, so the table still holds
        // clone.length groups and the live groups refill the array exactly. The removals below
        // then act on the table rather than on an open enumeration.
        index = 0;
        Enumeration elements3 = substitutionGroups.elements();

        while (elements3.hasMoreElements())
        {
            SubstitutionGroup sg =
                (SubstitutionGroup)elements3.nextElement();
            // No need to clone anymore.
            clone[index++] = sg;
        }

        // Remove substitution groups whose head and members are all abstract.

        for (int i=0; i < clone.length; ++i)
        {
            SubstitutionGroup sg = clone[i];
            ElementInfo head = sg.head;
            ElementInfo[] members = sg.members;

            int count = 0;

            // Counts non-abstract elements. An abstract head with one concrete member gives 1 and
            // the group is kept; only a count of 0 removes the group, by head.
            if (!head.abstract_)
                ++count;

            for (int j=0; j < members.length; ++j)
            {
                if (!members[j].abstract_)
                    ++count;
            }

            if (count == 0)
            {
                subGroupProbe.head = head;
                substitutionGroups.remove(subGroupProbe);
            }
        }
    }

    public SubstitutionGroup getSubstitutionGroup(ElementInfo head)
    {
        subGroupProbe.head = head;
        return (SubstitutionGroup)substitutionGroups.get(subGroupProbe);
    }

    /**
     * Walks upward from head along substitutionGroup names, adding info to each ancestor's group;
     * visited starts with head so a loop back to it is caught.
     */
    private void addToSubstitutionGroups(ElementInfo info,
                                         ElementInfo head)
    {
        // Stops at a head that is not declared, at a head without a group, or when the chain leads
        // back to info itself or to a head already visited.
        Hashtable visited = new Hashtable();
        visited.put(head, head);

        while (head.substitutionGroup != null)
        {
            // Direct table lookup rather than getElementInfo, so an undeclared ancestor ends the
            // walk without recording a new warning.
            ElementInfo head2 = (ElementInfo)
                schemaInfo.elementInfo.get(head.substitutionGroup);

            if (head2 != null)
            {
                // info == head2 catches a chain that returns to the member itself, such as A to B
                // to A; visited catches loops that never pass through info.
                if (info == head2 || visited.put(head2, head2) != null)
                {
                    // Cycle.
                    return;
                }

                SubstitutionGroup sg = getSubstitutionGroup(head2);

                if (sg != null)
                {
                    sg.addMember(info);
                }
                else
                {
                    // [Substitution Group OK (Transitive)] not respected.
                    return;
                }

                head = head2;
            }
            else
            {
                return;
            }
        }
    }

    /**
     * Keys pair the kind with the Name's identity, so a type and an element with the same name are
     * tracked separately.
     */
    public boolean isBadComponent(int type, Name name)
    {
        namedComponentProbe.type = type;
        namedComponentProbe.name = name;

        return badComponents.containsKey(namedComponentProbe);
    }

    /**
     * Records a name once per kind and returns early on repeats, so each missing or broken
     * reference is reported only at its first use. type indexes TYPE_NAMES, so it must be one of
     * the NamedComponent kind constants.
     */
    public void addBadComponent(int type, Name name, String problem,
                                Info info, String constraint)
    {
        if (isBadComponent(type, name))
            return;

        NamedComponent invalidComponent =
            new NamedComponent(type, name);
        badComponents.put(invalidComponent, invalidComponent);

        // INVALID_COMPONENT falls through both branches: the name is marked bad but no message is
        // added.
        if (problem == MISSING_COMPONENT)
        {
            warnings.append(info, constraint,
                            MISSING_COMPONENT,
                            NamedComponent.TYPE_NAMES[type],
                            name.format(false, info));
        }
        else if (problem != INVALID_COMPONENT)
        {
            errors.append(info, constraint,
                          problem,
                          NamedComponent.TYPE_NAMES[type],
                          name.format(false, info));
        }
    }

    public boolean isCircularComponent(int type, Name name)
    {
        namedComponentProbe.type = type;
        namedComponentProbe.name = name;

        return circularComponents.containsKey(namedComponentProbe);
    }

    /**
     * Returns true when name is already being converted, meaning it was reached again from inside
     * its own conversion, and then marks it bad with a circular error. Otherwise it marks the name
     * as in progress, and the caller must later call undetectCircularComponent.
     */
    public boolean detectCircularComponent(int type, Name name,
                                           Info info, String constraint)
    {
        if (isCircularComponent(type, name))
        {
            addBadComponent(type, name, CIRCULAR_COMPONENT,
                            info, constraint);
            return true;
        }
        else
        {
            NamedComponent namedComponent =
                new NamedComponent(type, name);
            circularComponents.put(namedComponent, namedComponent);
            return false;
        }
    }

    /**
     * Only clears the in-progress mark; a name already recorded in badComponents stays bad.
     */
    public void undetectCircularComponent(int type, Name name)
    {
        namedComponentProbe.type = type;
        namedComponentProbe.name = name;

        circularComponents.remove(namedComponentProbe);
    }

    /**
     * A null from getType (missing, bad or circular) passes through as null with no extra message;
     * only a found non-simple type adds unexpectedComplexType.
     */
    public SimpleType getSimpleType(Name name, Info info, String constraint)
    {
        Type type = getType(name, info, constraint);

        if (type != null && !(type instanceof SimpleType))
        {
            errors.append(info, constraint, "unexpectedComplexType",
                          name.format(false, info));
            return null;
        }
        else
        {
            return (SimpleType)type;
        }
    }

    /**
     * Resolution order: a known-bad name returns null, an already compiled type is reused, and
     * otherwise the TypeInfo is converted under a cycle guard and cached in schema.
     */
    public Type getType(Name name, Info info, String constraint)
    {
        if (isBadComponent(NamedComponent.TYPE, name))
            return null;

        Type type = schema.findType(name);

        if (type != null)
            return type;

        TypeInfo typeInfo = (TypeInfo)schemaInfo.typeInfo.get(name);

        if (typeInfo != null)
        {
            // Detect cyclic type definitions.
            if (detectCircularComponent(NamedComponent.TYPE, name,
                                        info, constraint))
            {
                return null;
            }

            type = (typeInfo instanceof ComplexTypeInfo) ?
                ((ComplexTypeInfo)typeInfo).toComplexType(this) :
                typeInfo.toType(this);

            // The mark is cleared whether or not conversion succeeded, so circularComponents holds
            // only the current conversion chain; failure is remembered through badComponents.
            undetectCircularComponent(NamedComponent.TYPE, name);

            if (type != null)
            {
                schema.addType(type);
            }
            else // invalid
            {
                addBadComponent(NamedComponent.TYPE, name, INVALID_COMPONENT,
                                info, constraint);
            }
        }
        else
        {
            addBadComponent(NamedComponent.TYPE, name, MISSING_COMPONENT,
                            info, constraint);
        }

        return type;
    }

    /**
     * Follows the same lazy pattern as getType but has no cycle guard.
     */
    public AttributeDeclaration getAttributeDeclaration(Name name, Info info,
                                                        String constraint)
    {
        if (isBadComponent(NamedComponent.ATTRIBUTE, name))
            return null;

        AttributeDeclaration decl = schema.getAttributeDeclaration(name);

        if (decl != null)
            return decl;

        AttributeInfo attrInfo = (AttributeInfo)schemaInfo.attributeInfo.get(name);

        if (attrInfo != null)
        {
            decl = attrInfo.toAttributeDeclaration(this);

            if (decl != null)
                schema.addAttributeDeclaration(decl);
            else
                addBadComponent(NamedComponent.ATTRIBUTE, name, INVALID_COMPONENT,
                                info, constraint);
        }
        else
        {
            addBadComponent(NamedComponent.ATTRIBUTE, name, MISSING_COMPONENT,
                            info, constraint);
        }

        return decl;
    }

    public ElementDeclaration getElementDeclaration(Name name, Info info,
                                                    String constraint)
    {
        if (isBadComponent(NamedComponent.ELEMENT, name))
            return null;

        ElementDeclaration decl = schema.getElementDeclaration(name);

        if (decl != null)
            return decl;

        ElementInfo elemInfo = (ElementInfo)schemaInfo.elementInfo.get(name);

        if (elemInfo != null)
        {
            decl = elemInfo.toElementDeclaration(this);

            if (decl != null)
            {
                schema.addElementDeclaration(decl);
            }
            else
            {
                addBadComponent(NamedComponent.ELEMENT, name, INVALID_COMPONENT,
                                info, constraint);
            }
        }
        else
        {
            addBadComponent(NamedComponent.ELEMENT, name, MISSING_COMPONENT,
                            info, constraint);
        }

        return decl;
    }

    /**
     * These Info getters, down to getTypeInfo, return the unconverted component and only record a
     * missing name; nothing is compiled or cached.
     */
    public ElementInfo getElementInfo(Name name, Info info, String constraint)
    {
        if (isBadComponent(NamedComponent.ELEMENT, name))
            return null;

        ElementInfo elemInfo = (ElementInfo)schemaInfo.elementInfo.get(name);

        if (elemInfo != null)
        {
            return elemInfo;
        }
        else
        {
            addBadComponent(NamedComponent.ELEMENT, name, MISSING_COMPONENT,
                            info, constraint);
            return null;
        }
    }

    public GroupInfo getGroupInfo(Name name, Info info, String constraint)
    {
        if (isBadComponent(NamedComponent.GROUP, name))
            return null;

        GroupInfo groupInfo = (GroupInfo)schemaInfo.groupInfo.get(name);

        if (groupInfo != null)
            return groupInfo;
        else
        {
            addBadComponent(NamedComponent.GROUP, name, MISSING_COMPONENT,
                            info, constraint);
            return null;
        }
    }

    public AttributeGroupInfo getAttributeGroupInfo(Name name, Info info,
                                                    String constraint)
    {
        if (isBadComponent(NamedComponent.ATTRIBUTE_GROUP, name))
            return null;

        AttributeGroupInfo groupInfo =
            (AttributeGroupInfo)schemaInfo.attributeGroupInfo.get(name);

        if (groupInfo != null)
            return groupInfo;
        else
        {
            addBadComponent(NamedComponent.ATTRIBUTE_GROUP, name, MISSING_COMPONENT,
                            info, constraint);
            return null;
        }
    }

    public TypeInfo getTypeInfo(Name name, Info info, String constraint)
    {
        if (isBadComponent(NamedComponent.TYPE, name))
            return null;

        TypeInfo typeInfo = (TypeInfo)schemaInfo.typeInfo.get(name);

        if (typeInfo != null)
            return typeInfo;
        else
        {
            addBadComponent(NamedComponent.TYPE, name, MISSING_COMPONENT,
                            info, constraint);
            return null;
        }
    }

    // properties

    public SchemaInfo schemaInfo;
    /**
     * Compiled components accumulate here; it is also the cache every declaration getter checks
     * first.
     */
    public WXSchema schema;
    public SchemaErrors errors;
    /**
     * Receives the missing-component messages, while errors receives circular,
     * blocked-substitution and other failures.
     */
    public SchemaErrors warnings;
    public Vector localComplexTypes; // ComplexTypeInfo.
    /**
     * Filled by identity-constraint conversion so that same-named constraints can be compared.
     */
    public Hashtable identityConstraints; // name -> IdentityConstraintInfo.

    /**
     * Names whose type conversion is currently in progress.
     */
    private Hashtable circularComponents;
    /**
     * Names already reported as missing, circular or invalid, keyed by kind and Name identity.
     */
    private Hashtable badComponents;
    private NamedComponent namedComponentProbe;
    private Hashtable substitutionGroups; // SubstitutionGroup -> SubstitutionGroup.
    private SubstitutionGroup subGroupProbe;
}
