/*
 * Turns a simple-type element into a SimpleType in two phases. init reads the element once and
 * records a restriction base and facets, a list item type, or union member types, each either as a
 * QName reference or as a nested SimpleTypeInfo. It also reports source errors where a required
 * part is missing or given twice. toType later resolves references through LoadState and derives
 * the DataType with a Restriction over the base, a ListType or a UnionType. It then checks the
 * prohibited derivations and caches the finished SimpleType, so SchemaLoader's repeated lookups
 * reuse one object.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.datatype.InvalidTypeException;
import com.obdelio.xml.wxs.datatype.ListType;
import com.obdelio.xml.wxs.datatype.NOTATIONType;
import com.obdelio.xml.wxs.datatype.Restriction;
import com.obdelio.xml.wxs.datatype.UnionType;
import com.obdelio.xml.wxs.validate.SimpleType;
import com.obdelio.xml.wxs.validate.Type;

final class SimpleTypeInfo extends TypeInfo
{
    /**
     * Bit set taken from the final attribute or from schemaInfo.finalDefault; toSimpleType maps
     * its EXTENSION, RESTRICTION, LIST and UNION bits to the Type prohibited-derivation bits.
     */
    public int final_ = 0;

    // derivation method: 2 = restriction, 8 = list, 16 = union
    public int derivation = RESTRICTION;

    // restriction
    public Name base = null;
    /**
     * Inline base from a nested simple type; init reports an error when both this and base are
     * set, or neither is.
     */
    public SimpleTypeInfo baseTypeInfo = null;
    /**
     * Facets in document order; null, not an empty array, means none were given, and
     * deriveByRestriction tests for null.
     */
    public FacetInfo[] facetInfo = null;

    // list
    public Name itemType = null;
    /**
     * Inline item type; like base and baseTypeInfo, exactly one of itemType and this is expected.
     */
    public SimpleTypeInfo itemTypeInfo = null;

    // union
    public Name[] memberTypes = null;
    /**
     * Inline union members, kept apart from the QName members in memberTypes; deriveByUnion places
     * them after those.
     */
    public SimpleTypeInfo[] memberTypeInfo = null;

    /**
     * Cache for toType; it stays null when derivation fails, so a later call tries again and may
     * append the same errors again.
     */
    private SimpleType created = null;

    public SimpleTypeInfo(Info parent)
    {
        super(parent);
    }

    /**
     * Grows the array by one on each call by copying: the first facet creates a length-1 array,
     * and the second copies it into a length-2 array with the new facet last.
     */
    public void add(FacetInfo facetInfo)
    {
        if (this.facetInfo == null) {
            this.facetInfo = new FacetInfo[] { facetInfo };
        } else {
            FacetInfo[] tmp = new FacetInfo[this.facetInfo.length+1];
            System.arraycopy(this.facetInfo, 0, tmp, 0, this.facetInfo.length);
            tmp[this.facetInfo.length] = facetInfo;
            this.facetInfo = tmp;
        }
    }

    /**
     * Appends an inline union member with the same copy-and-grow scheme as the facet add.
     */
    public void add(SimpleTypeInfo aTypeInfo)
    {
        if (memberTypeInfo == null) {
            memberTypeInfo = new SimpleTypeInfo[] { aTypeInfo };
        } else {
            SimpleTypeInfo[] tmp = new SimpleTypeInfo[memberTypeInfo.length+1];
            System.arraycopy(memberTypeInfo, 0, tmp, 0, memberTypeInfo.length);
            tmp[memberTypeInfo.length] = aTypeInfo;
            memberTypeInfo = tmp;
        }
    }

    /**
     * The name attribute is read in the schema's target namespace, and final falls back to the
     * schema's finalDefault.
     */
    public void init(Element elem, SchemaInfo schemaInfo,
        LoadContext context, SchemaErrors errors, SchemaErrors loadErrors)
    {
        super.init(elem, schemaInfo, context, errors, loadErrors);

        // Name
        name = getNCNameAttribute(elem, Info._NAME, schemaInfo.targetNamespace, null);

        // Final
        final_ = getFinalAttribute(elem, Info._FINAL, schemaInfo.finalDefault);

        // Others
        Node node;

        // Only the first restriction, list or union child is used, because each branch breaks the
        // loop. If none is found, derivation keeps its RESTRICTION default, and with no base the
        // check below reports missingBase.
        for (node=elem.getFirstChild(); node != null;
            node=node.getNextSibling()) {
            // 4 is the element node type.
            if (node.getType() != Node.Type.ELEMENT) {
                continue;
            }

            Element sub = (Element)node;
            Name name = sub.getName();

            if (name == Info.XSD_RESTRICTION) {
                derivation = RESTRICTION;
                initRestriction(sub, schemaInfo, context, errors, loadErrors);
                break;
            } else {
                if (name == Info.XSD_LIST) {
                    derivation = LIST;
                    initList(sub, schemaInfo, context, errors, loadErrors);
                    break;
                } else if (name == Info.XSD_UNION) {
                    derivation = UNION;
                    initUnion(sub, schemaInfo, context, errors, loadErrors);
                    break;
                }
            }
        }

        // Restriction and list need exactly one of the attribute reference or the inline type;
        // union accepts both together but needs at least one.
        switch (derivation) {
        case RESTRICTION:
            if (base == null) {
                if (baseTypeInfo == null) {
                    errors.append(this, "src-simple-type.2", "missingBase");
                }
            } else if (baseTypeInfo != null) {
                errors.append(this, "src-simple-type.2", "inconsistentBase");
            }
            break;

        case LIST:
            if (itemType == null) {
                if (itemTypeInfo == null) {
                    errors.append(this, "src-simple-type.3", "missingItemType");
                }
            } else if (itemTypeInfo != null) {
                errors.append(this, "src-simple-type.3", "inconsistentItemType");
            }
            break;

        case UNION:
            if ((memberTypes == null) && (memberTypeInfo == null)) {
                errors.append(this, "x-src-simple-type", "missingMemberTypes");
            }
            break;
        }
    }

    /**
     * The RestrictionInfo is the parent Info of the nested base type and of each facet. If several
     * nested simple types appear, the last one replaces the earlier ones in baseTypeInfo.
     */
    private void initRestriction(Element elem, SchemaInfo schemaInfo,
        LoadContext context, SchemaErrors errors, SchemaErrors loadErrors)
    {
        RestrictionInfo restrictionInfo = new RestrictionInfo(this);
        restrictionInfo.init(elem, schemaInfo, context, errors, loadErrors);

        base = getQNameAttribute(elem, Info._BASE, null);

        Node node;
        NameToFacetEntry entry;
        String value;
        boolean fixed;

        for (node=elem.getFirstChild(); node != null;
            node=node.getNextSibling()) {
            if (node.getType() != Node.Type.ELEMENT) {
                continue;
            }

            Element sub = (Element)node;
            Name name = sub.getName();

            if (name == Info.XSD_SIMPLE_TYPE) {
                baseTypeInfo = new SimpleTypeInfo(restrictionInfo);
                baseTypeInfo.init(sub, schemaInfo, context, errors, loadErrors);
            } else {
                // Children whose names have no nameToFacet entry give no facet, and a facet
                // element without a value attribute is skipped without an error.
                entry = (NameToFacetEntry)nameToFacet.get(name);
                if (entry != null) {
                    value = sub.getAttribute(Info._VALUE);
                    if (value != null) {
                        // fixed defaults to false when the attribute is absent.
                        fixed = getBooleanAttribute(sub, Info._FIXED, false);

                        FacetInfo facetInfo = new FacetInfo(
                            restrictionInfo, entry.facet, value, fixed);
                        facetInfo.init(sub, schemaInfo, context, errors, loadErrors);

                        add(facetInfo);
                    }
                }
            }
        }
    }

    /**
     * Both the itemType attribute and a nested simple type are read here, so init's check can
     * report when both are present.
     */
    private void initList(Element elem, SchemaInfo schemaInfo,
        LoadContext context, SchemaErrors errors, SchemaErrors loadErrors)
    {
        ListInfo listInfo = new ListInfo(this);
        listInfo.init(elem, schemaInfo, context, errors, loadErrors);

        itemType = getQNameAttribute(elem, Info._ITEM_TYPE, null);
        Element child = getChild(elem, Info.XSD_SIMPLE_TYPE);
        if (child != null) {
            itemTypeInfo = new SimpleTypeInfo(listInfo);
            itemTypeInfo.init(child, schemaInfo, context, errors, loadErrors);
        }
    }

    /**
     * Each nested simple type becomes an inline member in document order, and a missing
     * memberTypes attribute leaves memberTypes null.
     */
    private void initUnion(Element elem, SchemaInfo schemaInfo,
        LoadContext context, SchemaErrors errors, SchemaErrors loadErrors)
    {
        UnionInfo unionInfo = new UnionInfo(this);
        unionInfo.init(elem, schemaInfo, context, errors, loadErrors);

        memberTypes = getQNamesAttribute(elem, Info._MEMBER_TYPES, null);

        Node node;

        for (node=elem.getFirstChild(); node != null;
            node=node.getNextSibling()) {
            if (node.getType() != Node.Type.ELEMENT) {
                continue;
            }

            Element sub = (Element)node;

            if (sub.getName() == Info.XSD_SIMPLE_TYPE) {
                SimpleTypeInfo memberTypeInfo = new SimpleTypeInfo(unionInfo);
                memberTypeInfo.init(sub, schemaInfo, context, errors, loadErrors);
                add(memberTypeInfo);
            }
        }
    }

    /**
     * Returns the cached type once derivation has succeeded; nested infos share this path through
     * baseTypeInfo, itemTypeInfo and memberTypeInfo.
     */
    public Type toType(LoadState state)
    {
        if (created == null) {
            created = toSimpleType(state);
        }

        return created;
    }

    private SimpleType toSimpleType(LoadState state)
    {
        SimpleType baseSimpleType;

        // Only restriction resolves a real base; list and union take SimpleType.ANY as their base
        // type.
        if (derivation == RESTRICTION) {
            if (base != null) {
                baseSimpleType = state.getSimpleType(
                    base, this, "st-props-correct.1");
            } else if (baseTypeInfo != null) {
                baseSimpleType = (SimpleType)baseTypeInfo.toType(state);
            } else {
                // No base specified.
                baseSimpleType = SimpleType.ANY;
            }
        } else {
            baseSimpleType = SimpleType.ANY;
        }

        // A base that could not be resolved stops the build, and no SimpleType is created.
        if (baseSimpleType == null) {
            return null;
        }

        // Derivation method of the SimpleType: 2 = restriction,
        // 4 = list, 8 = union.
        int derivation;

        // Translates this class's derivation constants into the Type constants, which the two
        // comments show use different values.
        switch (this.derivation) {
        case LIST:
            derivation = Type.LIST;
            break;
        case UNION:
            derivation = Type.UNION;
            break;
        default:
            derivation = Type.RESTRICTION;
            break;
        }

        // Map the final flags to the prohibited derivations of the SimpleType.
        int prohibitedDerivations = 0;
        // Each final_ bit maps to its Type bit; for example, a final_ with only the LIST and UNION
        // bits set gives Type.LIST | Type.UNION.
        if ((final_ & EXTENSION) != 0) {
            prohibitedDerivations |= Type.EXTENSION;
        }
        if ((final_ & RESTRICTION) != 0) {
            prohibitedDerivations |= Type.RESTRICTION;
        }
        if ((final_ & LIST) != 0) {
            prohibitedDerivations |= Type.LIST;
        }
        if ((final_ & UNION) != 0) {
            prohibitedDerivations |= Type.UNION;
        }

        // The SimpleType is created before its DataType because Restriction.derive takes it.
        // setDataType runs only after every check passes, so a rejected type is never completed.
        SimpleType simpleType = new SimpleType(
            name, baseSimpleType, derivation, false, prohibitedDerivations, 0);

        DataType dataType;
        switch (derivation) {
        case Type.RESTRICTION:
            dataType = deriveByRestriction(
                baseSimpleType.getDataType(), simpleType, state);

            // A NOTATION datatype must also pass checkNotations; if it fails, the type is dropped
            // like any other failed derivation.
            if (dataType instanceof NOTATIONType) {
                if (!checkNotations(dataType, this, "st-props-correct.1", state)) {
                    dataType = null;
                }
            }
            break;

        case Type.LIST:
            dataType = deriveByList(simpleType, state);
            break;

        case Type.UNION:
            dataType = deriveByUnion(simpleType, state);
            break;

        // Unreachable, since the mapping above always picks one of the three cases; it keeps
        // dataType assigned on every path.
        default:
            return null;
        }

        if (dataType == null) {
            return null;
        }

        // Bit 2 of the base's prohibited derivations (restriction, in the mapping comment) rejects
        // the type. This runs for every derivation method, where list and union test
        // SimpleType.ANY.
        if ((baseSimpleType.getProhibitedDerivations() & 2) != 0) {
            state.errors.append(
                this, "st-props-correct.3", "prohibitedRestriction");
            return null;
        }

        // A list is rejected when its item type prohibits bit 4 (list). A union is rejected when
        // any member prohibits bit 8 (union), and the first such member ends the check with a
        // single error.
        if (dataType instanceof ListType) {
            if ((((SimpleType)((ListType)dataType).getItemType().getProperties()).
                getProhibitedDerivations() & 4) != 0) {
                state.errors.append(
                    this, "st-props-correct.4.2.1", "prohibitedDerivationByList");
                return null;
            }
        } else if (dataType instanceof UnionType) {
            DataType[] memberTypes = ((UnionType)dataType).getMemberTypes();
            for (int i=0; i < memberTypes.length; ++i) {
                if ((((SimpleType)memberTypes[i].getProperties()).
                    getProhibitedDerivations() & 8) != 0) {
                    state.errors.append(
                        this, "st-props-correct.4.2.2", "prohibitedDerivationByUnion");
                    return null;
                }
            }
        }

        simpleType.setDataType(dataType);
        return simpleType;
    }

    /**
     * Facets are applied to the Restriction before derive. Each of the three exception kinds
     * becomes an st-props-correct.1 error and a null result; the two data and type exceptions also
     * report the violated constraint.
     */
    private DataType deriveByRestriction(
        DataType baseType, SimpleType simpleType, LoadState state)
    {
        Restriction restriction = new Restriction(baseType);

        try {
            if (facetInfo != null) {
                applyFacets(restriction, facetInfo);
            }
            return restriction.derive(simpleType);
        } catch (IllegalArgumentException e) {
            state.errors.append(this, "st-props-correct.1",
                                "cannotDeriveByRestriction", e.getMessage());
            return null;
        } catch (InvalidDataException e) {
            state.errors.append(this, "st-props-correct.1",
                                "cannotDeriveByRestriction2",
                                e.getMessage(), e.getConstraint());
            return null;
        } catch (InvalidTypeException e) {
            state.errors.append(this, "st-props-correct.1",
                                "cannotDeriveByRestriction2",
                                e.getMessage(), e.getConstraint());
            return null;
        }
    }

    /**
     * The item datatype is wrapped in a ListType and derived through a Restriction with no facets,
     * since only deriveByRestriction applies facetInfo.
     */
    private DataType deriveByList(
        SimpleType simpleType, LoadState state)
    {
        SimpleType itemSimpleType;

        // A named itemType wins over an inline one; init has already reported the case where both
        // are set.
        if (itemType != null) {
            itemSimpleType = state.getSimpleType(
                itemType, this, "st-props-correct.1");
        } else if (itemTypeInfo != null) {
            // itemTypeInfo is non-null here only if init found an inline item type.
            itemSimpleType = (SimpleType)itemTypeInfo.toType(state);
        } else {
            // init already reported missingItemType.
            return null;
        }

        if (itemSimpleType == null) {
            return null;
        }

        ListType lt = new ListType(itemSimpleType.getDataType());
        Restriction restriction = new Restriction(lt);

        try {
            return restriction.derive(simpleType);
        } catch (InvalidTypeException e) {
            state.errors.append(this, "st-props-correct.1",
                                "cannotDeriveByList",
                                e.getMessage(), e.getConstraint());
            return null;
        }
    }

    /**
     * The array is sized for every member, attribute references first and then inline types.
     * Unresolved members leave n short: two references and one inline type with one failure give
     * size 3 and n 2, so null is returned. With no members at all, both are zero and an empty
     * UnionType is built.
     */
    private DataType deriveByUnion(
        SimpleType simpleType, LoadState state)
    {
        int size = 0;

        if (memberTypes != null) {
            size += memberTypes.length;
        }
        if (memberTypeInfo != null) {
            size += memberTypeInfo.length;
        }

        SimpleType[] memberSimpleTypes = new SimpleType[size];
        int n = 0;

        if (memberTypes != null) {
            for (int i=0; i < memberTypes.length; ++i) {
                SimpleType memberType = state.getSimpleType(
                    memberTypes[i], this, "st-props-correct.1");
                if (memberType != null) {
                    memberSimpleTypes[n++] = memberType;
                }
            }
        }

        if (memberTypeInfo != null) {
            for (int i=0; i < memberTypeInfo.length; ++i) {
                SimpleType memberType =
                    (SimpleType)memberTypeInfo[i].toType(state);
                if (memberType != null) {
                    memberSimpleTypes[n++] = memberType;
                }
            }
        }

        if (n != memberSimpleTypes.length) {
            // Some member types could not be resolved.
            return null;
        }

        // Member datatypes keep the same order: attribute references first, then inline types.
        DataType[] dataTypes = new DataType[n];
        for (int i=0; i < dataTypes.length; ++i) {
            dataTypes[i] = memberSimpleTypes[i].getDataType();
        }

        UnionType u = new UnionType(dataTypes);
        Restriction restriction = new Restriction(u);

        try {
            return restriction.derive(simpleType);
        } catch (InvalidTypeException e) {
            state.errors.append(this, "st-props-correct.1",
                                "cannotDeriveByUnion",
                                e.getMessage(), e.getConstraint());
            return null;
        }
    }
}
