/*
 * Turns one XML Schema complexType element into a validated ComplexType component in three stages.
 * init walks the DOM element once and records what it finds in the public fields: attributes, base
 * name, derivation kind, particle info, facet infos and attribute, attribute-group and
 * any-attribute infos. toComplexType, cached in created, resolves the base type and builds the
 * content type. toComplexType2 then resolves the particle's element declarations, the attribute
 * uses and the attribute wildcard. toComplexType3, memoised in finished and run on the base type's
 * info first, checks the extension or restriction against the base and merges inherited content
 * into the component.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.IDType;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.datatype.InvalidTypeException;
import com.obdelio.xml.wxs.datatype.ListType;
import com.obdelio.xml.wxs.datatype.NOTATIONType;
import com.obdelio.xml.wxs.datatype.Restriction;
import com.obdelio.xml.wxs.datatype.UnionType;
import com.obdelio.xml.wxs.validate.AllParticle;
import com.obdelio.xml.wxs.validate.AttributeDeclaration;
import com.obdelio.xml.wxs.validate.AttributeUse;
import com.obdelio.xml.wxs.validate.ChoiceParticle;
import com.obdelio.xml.wxs.validate.ComplexType;
import com.obdelio.xml.wxs.validate.ElementDeclaration;
import com.obdelio.xml.wxs.validate.ElementParticle;
import com.obdelio.xml.wxs.validate.NameWildcard;
import com.obdelio.xml.wxs.validate.Particle;
import com.obdelio.xml.wxs.validate.Schema;
import com.obdelio.xml.wxs.validate.SequenceParticle;
import com.obdelio.xml.wxs.validate.SimpleType;
import com.obdelio.xml.wxs.validate.Type;
import com.obdelio.xml.wxs.validate.Wildcard;
import com.obdelio.xml.wxs.validate.WildcardParticle;

import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Each instance describes one complexType element and is filled once by init before any conversion
 * method is called; the private fields below carry results from one stage to the next.
 */
final class ComplexTypeInfo extends TypeInfo {

    // ( XML Attributes.

    public boolean abstract_ = false;
    /**
     * block and final_ are bit sets built from this loader's RESTRICTION and EXTENSION flags,
     * falling back to the schema-level blockDefault and finalDefault; toComplexType1 maps them
     * onto the Type flags.
     */
    public int block = 0;
    public int final_ = 0;
    /**
     * May be replaced by a mixed attribute on a complexContent child, see initComplexContent.
     */
    public boolean mixed = false;

    // )


    // ( Other data gathered from the XML Schema representation.

    public boolean isSimpleContent = false;
    /**
     * False means restriction, which is also the implied derivation when the type has no
     * simpleContent or complexContent child; set by whichever of restriction or extension is found
     * inside the content element.
     */
    public boolean isExtension = false;
    /**
     * QName of the base type from the base attribute, or XSD_ANY_TYPE when no content child is
     * present; it stays null if the base attribute is missing.
     */
    public Name base = null;
    /**
     * Set only from a simpleType child of a simpleContent restriction; setSimpleContentType then
     * uses its data type instead of the base type's data type.
     */
    public SimpleTypeInfo baseTypeInfo = null;

    /**
     * only for restriction derivation, and only if baseTypeInfo = null
     */
    public FacetInfo[] facetInfo = null;

    /**
     * group, all, choice or sequence
     */
    public Info particleInfo = null;

    /**
     * These arrays stay null until the first add and then grow by one element per call, in
     * document order; setAttributeUses handles all attribute infos before any attribute-group
     * info.
     */
    public AttributeInfo[] attributeInfo = null;
    public AttributeGroupInfo[] attributeGroupInfo = null;
    /**
     * Only the first anyAttribute child is kept, because initAttributeUse stops scanning once it
     * sees one.
     */
    public AnyAttributeInfo anyAttributeInfo = null;

    // )


    private static final Name[] NO_NAMES = new Name[0];

    /**
     * A shared sequence with no children that occurs exactly once; a mixed type without its own
     * particle gets this particle, so it has a particle rather than no content at all.
     */
    private static final SequenceParticle EMPTY_SEQUENCE =
	new SequenceParticle(new Particle[0], 1, 1);


    /**
     * Holds the result of toComplexType1. Because null stands for both "not built yet" and "build
     * failed", a failed build is attempted again on the next toComplexType call.
     */
    private ComplexType created = null;

    /**
     * Relevant only with complex types deriving by restriction
     */
    private Name[] prohibitedAttributeNames = NO_NAMES;

    /**
     * Relevant only with complex types deriving by extension
     */
    private Name[] referencedGlobalElementNames = NO_NAMES;

    // -1 = not started, 0 = failure, 1 = success
    private byte finished = -1;


    /**
     * The parent info is handed to TypeInfo; nested infos created in init use this object or an
     * intermediate content info as their parent.
     */
    public ComplexTypeInfo(Info parent) {
	super(parent);
    }

    /**
     * Copies the array into a new array one element longer on every call, so the order of calls
     * becomes the order of attribute uses.
     */
    public void add(AttributeInfo ai) {
	if ( attributeInfo == null ) {
	    attributeInfo = new AttributeInfo[] { ai };
	} else {
	    AttributeInfo[] array = 
		new AttributeInfo[attributeInfo.length + 1];
	    System.arraycopy(attributeInfo, 0, array, 0,
		attributeInfo.length);

	    array[attributeInfo.length] = ai;
	    attributeInfo = array;
	}
    }

    public void add(AttributeGroupInfo agi) {
	if ( attributeGroupInfo == null ) {
	    attributeGroupInfo = new AttributeGroupInfo[] { agi };
	} else {
	    AttributeGroupInfo[] array = 
		new AttributeGroupInfo[attributeGroupInfo.length + 1];
	    System.arraycopy(attributeGroupInfo, 0, array, 0,
		attributeGroupInfo.length);

	    array[attributeGroupInfo.length] = agi;
	    attributeGroupInfo = array;
	}
    }

    /**
     * Only initSimpleRestriction calls this, so facets exist only for a simpleContent restriction.
     */
    public void add(FacetInfo fi) {
	if ( facetInfo == null ) {
	    facetInfo = new FacetInfo[] { fi };
	} else {
	    FacetInfo[] array = new FacetInfo[facetInfo.length + 1];
	    System.arraycopy(facetInfo, 0, array, 0,
		facetInfo.length); 

	    array[facetInfo.length] = fi;
	    facetInfo = array;
	}
    }

    @Override
    public void init(Element peer, SchemaInfo schemaInfo,
	LoadContext context, SchemaErrors errors, SchemaErrors loadErrors) 
    {
	// The base initialisation runs before this element's own attributes and children are read.
	super.init(peer, schemaInfo, context, errors, loadErrors);

	// ( Fill all this object's fields with data gathered from
	// peer i.e. the DOM element corresponding to the XML
	// representation of a complexType.		

	//annotation?,
	//(simpleContent | complexContent |
	//( (group | choice | sequence)?,
	//((attribute | attributeGroup)*, anyAttribute?)  ))
	
	name = getNCNameAttribute(peer, _NAME, schemaInfo.targetNamespace, null);
	// abstract and mixed default to false when the attribute is absent; block and final inherit
	// the schema defaults instead.
	abstract_ = getBooleanAttribute(peer, _ABSTRACT, false);
	block = getBlockAttribute(peer, _BLOCK, schemaInfo.blockDefault);
	final_ = getFinalAttribute(peer, _FINAL, schemaInfo.finalDefault);
	mixed = getBooleanAttribute(peer, _MIXED, false);

	// Stays true unless a simpleContent or complexContent child is found; it is also true when no
	// recognised child exists, so the attributes are then read straight from the complexType
	// element.
	boolean initAttributeUse = true;

	// Schema element names are compared by identity with ==, so equal qualified names must be
	// represented by the same Name instance.
	Node node = peer.getFirstChild();

	while ( node != null ) {
	    if ( node.getType() != Node.Type.ELEMENT ) {
		node = node.getNextSibling();
		continue;
	    }

	    Element element = (Element)node;
	    Name name = element.getName();

	    // The loop stops at the first particle, but attributes that follow it are not lost: the
	    // later initAttributeUse call rescans the children of peer from the start.
	    if ( name == XSD_SEQUENCE ) {
		particleInfo = new SequenceInfo(this);
		particleInfo.init(element, schemaInfo, context, errors, loadErrors);
		initAttributeUse = true;
		break;
	    } else if ( name == XSD_CHOICE ) {
		particleInfo = new ChoiceInfo(this);
		particleInfo.init(element, schemaInfo, context, errors, loadErrors);
		initAttributeUse = true;
		break;
	    } else if ( name == XSD_ALL ) {
		particleInfo = new AllInfo(this);
		particleInfo.init(element, schemaInfo, context, errors, loadErrors);
		initAttributeUse = true;
		break;
	    } else if ( name == XSD_GROUP ) {
		particleInfo = new GroupInfo(this);
		particleInfo.init(element, schemaInfo, context, errors, loadErrors);
		initAttributeUse = true;
		break;
	    } else if ( name == XSD_COMPLEX_CONTENT ) {
		initAttributeUse = false;
		isSimpleContent = false;
		initComplexContent(element, schemaInfo, context, errors, loadErrors);
		break;
	    } else if ( name == XSD_SIMPLE_CONTENT ) {
		initAttributeUse = false;
		isSimpleContent = true;
		initSimpleContent(element, schemaInfo, context, errors, loadErrors);
		break;
	    }

	    node = node.getNextSibling();
	}

	if ( initAttributeUse ) {
	    // There is no complexContent or simpleContent child. But this
	    // complex type definition is derived from anyType by
	    // restricting it. So it is as if its XSD content were:
	    //
	    // <xsd:complexContent>
	    //	<xsd:restriction base="xsd:anyType"/>
	    // </xsd:complexContent>
	    //
	    // where this implied xsd:restriction would contain the
	    // attribute uses, we proceed now.
	    
	    isSimpleContent = false;
	    isExtension = false;
	    base = XSD_ANY_TYPE;

	    // The attribute infos created here get this object as their parent, unlike those read
	    // inside a content element.
	    initAttributeUse(this, peer, schemaInfo, context, errors, loadErrors);
	}

	// )
    }

    private void initSimpleContent(Element content, SchemaInfo schemaInfo,
	LoadContext context, SchemaErrors errors, SchemaErrors loadErrors) 
    {
	// simpleInfo becomes the parent of the restriction or extension info, which in turn parents
	// the facet, simple type and attribute infos read from it.
	SimpleContentInfo simpleInfo = new SimpleContentInfo(this);
	simpleInfo.init(content, schemaInfo, context, errors, loadErrors);

	// A restriction child takes precedence over an extension child; if neither exists, base and
	// isExtension keep their current values.
	Element restriction = getChild(content, XSD_RESTRICTION);
	    
	if ( restriction != null ) {
	    isExtension = false;
	    initSimpleRestriction(simpleInfo, restriction, 
		schemaInfo, context, errors, loadErrors);
	} else {
	    Element extension = getChild(content, XSD_EXTENSION);
		
	    if ( extension != null ) {
		isExtension = true;
		initSimpleExtension(simpleInfo, extension, 
		    schemaInfo, context, errors, loadErrors);
	    }
	}
    }

    private void initSimpleRestriction(SimpleContentInfo simpleInfo,
	Element content, SchemaInfo schemaInfo,
	LoadContext context, SchemaErrors errors, SchemaErrors loadErrors) 
    {

	// <xs:restriction 
	// base = QName

	RestrictionInfo restrictionInfo = new RestrictionInfo(simpleInfo);
	restrictionInfo.init(content, schemaInfo, context, errors, loadErrors);

	// null is passed as the default, so a missing base attribute leaves base null.
	base = getQNameAttribute(content, _BASE, null);

	// annotation?,
	// (simpleType?, (minExclusive | minInclusive | maxExclusive | maxInclusive | 
	// totalDigits | fractionDigits | length | minLength | maxLength | 
	// enumeration | whitespace | pattern)*)?,
	// ((attribute | attributeGroup)*, anyAttribute?))

	Node node = content.getFirstChild();

	while ( node != null ) {
	    if ( node.getType() != Node.Type.ELEMENT ) {
		node = node.getNextSibling();
		continue;
	    }

	    Element element = (Element)node;
	    Name name = element.getName();

	    // Each simpleType child replaces baseTypeInfo, so with several such children the last one
	    // is kept.
	    if ( name == XSD_SIMPLE_TYPE ) {
		baseTypeInfo = new SimpleTypeInfo(restrictionInfo);
		baseTypeInfo.init(element, schemaInfo, context, errors, loadErrors);
	    } else {

		// Children that are not facets, such as attribute or attributeGroup, get a null entry from
		// nameToFacet and are left for initAttributeUse.
		NameToFacetEntry nfe = (NameToFacetEntry)nameToFacet.get(name);

		if ( nfe != null ) {
		    String value = element.getAttribute(_VALUE);

		    // A facet element without a value attribute produces no FacetInfo and is skipped
		    // silently.
		    if ( value != null ) {
			boolean fixed = Info.getBooleanAttribute(element, _FIXED, false);

			FacetInfo facetInfo = new FacetInfo(restrictionInfo, 
			    nfe.facet, value, fixed);

			facetInfo.init(element, schemaInfo, context, errors, loadErrors);

			add(facetInfo);
		    }
		}
	    }

	    node = node.getNextSibling();
	}

	// The attribute infos are parented by restrictionInfo; the scan starts again at the first
	// child and does not depend on the facet loop above.
	initAttributeUse(restrictionInfo, 
	    content, schemaInfo, context, errors, loadErrors);
    }

    private void initSimpleExtension(SimpleContentInfo simpleInfo,
	Element content, SchemaInfo schemaInfo,
	LoadContext context, SchemaErrors errors, SchemaErrors loadErrors) 
    {
	// <xs:extension 
	// base = QName

	ExtensionInfo extensionInfo = new ExtensionInfo(simpleInfo);
	extensionInfo.init(content, schemaInfo, context, errors, loadErrors);

	base = getQNameAttribute(content, _BASE, null);
	
	// annotation?, ((attribute | attributeGroup)*, anyAttribute?))
	
	initAttributeUse(extensionInfo, content, schemaInfo, context, errors, loadErrors);
    }

    private void initComplexContent(Element content, SchemaInfo schemaInfo,
	LoadContext context, SchemaErrors errors, SchemaErrors loadErrors) 
    {
	ComplexContentInfo complexInfo = new ComplexContentInfo(this);
	complexInfo.init(content, schemaInfo, context, errors, loadErrors);

	// A mixed attribute on complexContent overrides the one read from complexType, which is kept
	// when absent.
	mixed = Info.getBooleanAttribute(content, _MIXED, mixed);

	// As with simpleContent, restriction is tried first and the extension branch runs only when no
	// restriction child exists.
	Element restriction = getChild(content, XSD_RESTRICTION);
	    
	if ( restriction != null ) {
	    isExtension = false;
	    initComplexRestriction(complexInfo, restriction, 
		schemaInfo, context, errors, loadErrors);
	} else {
	    Element extension = getChild(content, XSD_EXTENSION);
		
	    if ( extension != null ) {
		isExtension = true;
		initComplexExtension(complexInfo, extension, 
		    schemaInfo, context, errors, loadErrors);
	    }
	}
    }

    private void initComplexExtension(ComplexContentInfo complexInfo, 
	Element content, SchemaInfo schemaInfo,
	LoadContext context, SchemaErrors errors, SchemaErrors loadErrors) 
    {
	// <xs:extension 
	// base = QName

	ExtensionInfo extensionInfo = new ExtensionInfo(complexInfo);
	extensionInfo.init(content, schemaInfo, context, errors, loadErrors);

	// annotation?,
	// ((group | all | choice | sequence)?, 
	//     ((attribute | attributeGroup)*, anyAttribute?))

	doInitComplexContent(extensionInfo, content, 
	    schemaInfo, context, errors, loadErrors);
    }

    private void initComplexRestriction(ComplexContentInfo complexInfo, 
	Element content, SchemaInfo schemaInfo,
	LoadContext context, SchemaErrors errors, SchemaErrors loadErrors) 
    {
	// <xs:restriction 
	// base = QName

	RestrictionInfo restrictionInfo = new RestrictionInfo(complexInfo);
	restrictionInfo.init(content, schemaInfo, context, errors, loadErrors);

	// annotation?,
	// ((group | all | choice | sequence)?, 
	//     ((attribute | attributeGroup)*, anyAttribute?))

	doInitComplexContent(restrictionInfo, content, 
	    schemaInfo, context, errors, loadErrors);
    }

    /**
     * Shared by complexContent extension and restriction; complexInfo is the ExtensionInfo or
     * RestrictionInfo, and it becomes the parent of the particle and attribute infos.
     */
    private void doInitComplexContent(Info complexInfo, Element content, 
	SchemaInfo schemaInfo, LoadContext context, SchemaErrors errors, SchemaErrors loadErrors) 
    {
	base = getQNameAttribute(content, _BASE, null);

	Node node = content.getFirstChild();

	while ( node != null ) {
	    if ( node.getType() != Node.Type.ELEMENT ) {
		node = node.getNextSibling();
		continue;
	    }

	    Element element = (Element)node;
	    Name name = element.getName();

	    // Only the first particle child is kept; the loop breaks at once, and the attributes are
	    // read by a separate scan afterwards.
	    if ( name == XSD_SEQUENCE ) {
		particleInfo = new SequenceInfo(complexInfo);
		particleInfo.init(element, schemaInfo, context, errors, loadErrors);
		break;
	    } else if ( name == XSD_CHOICE ) {
		particleInfo = new ChoiceInfo(complexInfo);
		particleInfo.init(element, schemaInfo, context, errors, loadErrors);
		break;
	    } else if ( name == XSD_ALL ) {
		particleInfo = new AllInfo(complexInfo);
		particleInfo.init(element, schemaInfo, context, errors, loadErrors);
		break;
	    } else if ( name == XSD_GROUP ) {
		particleInfo = new GroupInfo(complexInfo);
		particleInfo.init(element, schemaInfo, context, errors, loadErrors);
		break;
	    }

	    node = node.getNextSibling();
	}

	initAttributeUse(complexInfo, 
	    content, schemaInfo, context, errors, loadErrors);
    }

    /**
     * contentInfo becomes the parent of every attribute info. The scan covers all children of
     * content, including those before a particle, and ends at the first anyAttribute, so attribute
     * children after it are not read.
     */
    private void initAttributeUse(Info contentInfo, 
	Element content, SchemaInfo schemaInfo, 
	LoadContext context, SchemaErrors errors, SchemaErrors loadErrors)
    {
	Node node = content.getFirstChild();

	while ( node != null ) {
	    if ( node.getType() != Node.Type.ELEMENT ) {
		node = node.getNextSibling();
		continue;
	    }

	    Element element = (Element)node;
	    Name name = element.getName();

	    if ( name == XSD_ATTRIBUTE ) {
		AttributeInfo ai = new AttributeInfo(contentInfo);
		ai.init(element, schemaInfo, context, errors, loadErrors);
		add(ai);

	    } else if ( name == XSD_ATTRIBUTE_GROUP ) {
		AttributeGroupInfo agi = new AttributeGroupInfo(contentInfo);
		agi.init(element, schemaInfo, context, errors, loadErrors);
		add(agi);

	    } else if ( name == XSD_ANY_ATTRIBUTE ) {
		// A later anyAttribute would never replace this one, because the loop ends here.
		anyAttributeInfo = new AnyAttributeInfo(contentInfo);
		anyAttributeInfo.init(element, schemaInfo, context, errors, loadErrors);
		break;
	    }

	    node = node.getNextSibling();
	}
    }


    /**
     * Runs the first two stages but not the derivation checks of toComplexType3. On success it
     * appends this info and then the component to localComplexTypes as a consecutive pair; any
     * failure returns null and appends nothing.
     */
    @Override
    public Type toType(LoadState loadState) {
	ComplexType complexType = toComplexType(loadState);

	if ( complexType != null &&
	     toComplexType2(complexType, loadState) ) 
	{
	    loadState.localComplexTypes.addElement(this);
	    loadState.localComplexTypes.addElement(complexType);

	    return complexType;
	}

	return null;
    }

    /**
     * Builds the component lazily and caches it, but runs only stage one; callers must still call
     * toComplexType2 and later toComplexType3 on the returned component.
     */
    public ComplexType toComplexType(LoadState loadState) {
	if ( created == null ) {
	    created = toComplexType1(loadState);
	}

	return created;
    }

    private ComplexType toComplexType1(LoadState loadState) {
	// If the base cannot be resolved, no component is built and null is returned.
	Type baseType = loadState.getType(base, this, "ct-props-correct.1");

	if ( baseType == null ) {
	    return null;
	}

	// Only the RESTRICTION and EXTENSION bits are carried over. For example, final_ with both bits
	// set becomes Type.RESTRICTION | Type.EXTENSION, and block 0 stays 0.
	int _final = 0;

	if ( (final_ & RESTRICTION) != 0 ) {
	    _final |= Type.RESTRICTION;
	}
	if ( (final_ & EXTENSION) != 0 ) {
	    _final |= Type.EXTENSION;
	}

	int _block = 0;

	if ( (block & RESTRICTION) != 0 ) {
	    _block |= Type.RESTRICTION;
	}
	if ( (block & EXTENSION) != 0 ) {
	    _block |= Type.EXTENSION;
	}

	// Derivation method: 1 = extension, 2 = restriction.
	ComplexType complexType =
	    new ComplexType(name, baseType, 
		(isExtension ? Type.EXTENSION : Type.RESTRICTION),
		abstract_, _final, _block);

	// If setting the content fails, the whole component is discarded, so callers see null just as
	// for an unresolved base.
	if ( isSimpleContent ) {
	    if ( ! setSimpleContentType(complexType, loadState) ) { 
		return null;
	    }
	} else {
	    if ( ! setComplexContentType(complexType, loadState) ) { 
		return null;
	    }
	}

	return complexType;
     }

    /**
     * Accepts a simple base only for extension, and a complex base only when it has a data type.
     * Extension reuses the base data type unchanged. Restriction derives a new data type by
     * applying the collected facets to the inline simpleType, when there is one, or else to the
     * base's data type.
     */
    private boolean setSimpleContentType(ComplexType complexType, 
	LoadState loadState) 
    {
	Type baseType = complexType.getBaseType();

	// A complex base is usable here only when getDataType returns non-null.
	if ( ! (baseType instanceof SimpleType) &&
	    baseType.getDataType() == null ) 
	{
	    loadState.errors.append(this, "src-ct.2",
		"baseTypeHasNoDataType", 
		baseType.getName().format(false, this));
	    return false;
	}

	// A simple base can only be extended; restricting it through simpleContent is reported as an
	// error.
	if ( baseType instanceof SimpleType && ! isExtension ) {
	    loadState.errors.append(this, "ct-props-correct.2",
		"cannotBeDerivedByRestriction", 
		baseType.getName().format(false, this));
	    return false;
	}

	if ( isExtension ) {
	    complexType.setContentType(baseType.getDataType());
	} else {
	    DataType baseDataType = null;

	    if ( baseTypeInfo != null ) {
		// The cast relies on a simpleType element always yielding a SimpleType from toType.
		SimpleType baseSimpleType =
		    (SimpleType)baseTypeInfo.toType(loadState);
		// May be null

		if ( baseSimpleType != null ) {
		    baseDataType = baseSimpleType.getDataType();
		}
	    } else {
		baseDataType = baseType.getDataType();
	    }

	    // Returns false without appending an error of its own at this point.
	    if ( baseDataType == null ) {
		return false;
	    }

	    // An anonymous SimpleType that takes its properties from the base data type; it receives
	    // the derived data type once derivation succeeds.
	    SimpleType derivedType =
		new SimpleType(null, // name
		    (SimpleType)baseDataType.getProperties(),
		    2, false, 0, 0);

	    DataType derivedDataType = deriveDataType(baseDataType, derivedType,
		loadState);

	    if ( derivedDataType == null ) {
		return false;
	    }

	    // A NOTATION-based result must also pass checkNotations before it is used.
	    if ( derivedDataType instanceof NOTATIONType ) {
		if ( ! checkNotations(derivedDataType, this, 
			"ct-props-correct.1", loadState) ) 
		{
		    return false;
		}
	    }

	    // The anonymous SimpleType and the complex type share the same derived data type object.
	    derivedType.setDataType(derivedDataType);
	    complexType.setContentType(derivedDataType);
	}

	return true;
    }

    /**
     * Builds a Restriction over the base data type, applies every collected facet and derives the
     * new type. Any of the three exceptions becomes a ct-props-correct.1 error, and null is
     * returned.
     */
    private DataType deriveDataType(DataType baseDataType, 
	SimpleType derivedType, LoadState loadState) 
    {
	Restriction restriction = new Restriction(baseDataType);
	DataType derivedDataType = null;

	try {
	    // With no facets, derive still runs and yields a restriction that has no facets.
	    if ( facetInfo != null ) {
		applyFacets(restriction, facetInfo);
	    }

	    derivedDataType = restriction.derive(derivedType);

	} catch (IllegalArgumentException e) {
	    loadState.errors.append(this, "ct-props-correct.1",
		"cannotDeriveByRestriction", e.getMessage());
	    derivedDataType = null;

	} catch (InvalidDataException e) {
	    loadState.errors.append(this, "ct-props-correct.1",
		"cannotDeriveByRestriction2", 
		e.getMessage(), e.getConstraint());
	    derivedDataType = null;

	} catch (InvalidTypeException e) {
	    loadState.errors.append(this, "ct-props-correct.1",
		"cannotDeriveByRestriction2", 
		e.getMessage(), e.getConstraint());
	    derivedDataType = null;
	}

	return derivedDataType;
    }

    /**
     * Builds element-only, mixed or empty content from the particle info and, for an extension,
     * from the base's content. The base must not be a SimpleType.
     */
    private boolean setComplexContentType(ComplexType complexType, 
	LoadState loadState) 
    {
	Type baseType = complexType.getBaseType();

	if ( baseType instanceof SimpleType ) {
	    loadState.errors.append(this, "src-ct.1",
		"baseTypeIsSimple", 
		baseType.getName().format(false, this));
	    return false;
	}

	Particle particle = null;

	if ( particleInfo != null ) {
	    // toParticle writes its result into slot 0 and may leave it null; in that case the type is
	    // treated as having no particle.
	    Particle newParticle[] = new Particle[1];

	    if ( ! particleInfo.toParticle(newParticle, 0, loadState) ) { 
		return false;
	    }

	    particle = newParticle[0];

	    if ( particle != null ) {
		particle = particle.simplify();
	    }
	}

	// This guarantees that a mixed type has a particle, so in the extension branch below a null
	// particle only occurs when mixed is false.
	if ( mixed && particle == null ) {
	    particle = EMPTY_SEQUENCE;
	}
	    
	// Example: base element-only with particle (a, b) and derived particle (c) gives the sequence
	// [(a, b), (c)] occurring once, with the mixed flag taken from the derived type.
	if ( isExtension ) {
	    ComplexType base = (ComplexType)baseType;
	    int baseContentType = base.getContentType();
	    
	    // With no particle of its own, an extension takes the base's content as it is: empty, its
	    // data type, or its particle together with its mixed flag.
	    if ( particle == null ) {
		switch ( baseContentType ) {
		case ComplexType.EMPTY:
		    // EMPTY
		    break;

		case ComplexType.DATA:
		    // SIMPLE
		    complexType.setContentType(base.getDataType());
		    break;

		default:
		    // ELEMENT or MIXED
		    complexType.setContentType(base.getParticle(),
			baseContentType == ComplexType.MIXED);
		    break;
		}
	    } else {
		switch ( baseContentType ) {
		case ComplexType.EMPTY:
		case ComplexType.DATA:
		    // EMPTY or SIMPLE
		    complexType.setContentType(particle, mixed);
		    break;

		default:
		    // ELEMENT or MIXED

		    // base.particle followed by derived.particle
		    SequenceParticle sequence =
			new SequenceParticle(new Particle[] {
			    base.getParticle(), particle }, 1, 1); // occurrences also 1
		    complexType.setContentType(sequence, mixed);
		    break;
		}
	    }
	} else {
	    // A restriction never inherits the base particle; its content is its own particle or
	    // empty, and checkRestrictionContent later compares the two.
	    if ( particle != null ) {
		complexType.setContentType(particle, mixed);
	    }
	    // else EMPTY content
	}

	return true;
    }

    /**
     * Second stage: collects the element declarations reached from the particle, then sets the
     * attribute uses and then the attribute wildcard, stopping at the first failure.
     */
    public boolean toComplexType2(ComplexType complexType,
	LoadState loadState) 
    {
	if ( particleInfo != null ) {
	    // Associates each distinct global element name to "its"
	    // element declaration.
	    IdentityHashMap<Name, ElementDeclaration> globalElementTable =
		new IdentityHashMap<Name, ElementDeclaration>();

	    // toParticle2 fills globalElementTable, keyed by Name identity, with at most one
	    // declaration for each element name.
	    if ( ! particleInfo.toParticle2(globalElementTable, loadState) ) { 
		return false;
	    }

	    Vector vector = new Vector(); // referenced element declarations 
				   // without type 
	    Iterator<ElementDeclaration> enumeration =
		globalElementTable.values().iterator();

	    while ( enumeration.hasNext() ) {
		ElementDeclaration ed = enumeration.next();

		// Declarations that have no type yet are kept only by name in
		// referencedGlobalElementNames, for checkExtension; the others are attached to the
		// component.
		if ( ed.getType() == null ) {
		    vector.addElement(ed.getName());
		} else {
		    complexType.addElementDeclaration(ed);
		}
	    }

	    int n = vector.size();

	    if ( n > 0 ) {
		referencedGlobalElementNames = new Name[n];
		vector.copyInto(referencedGlobalElementNames);
	    }
	}

	// Attribute uses must be set before the wildcard because setAttributeWildcard does not read
	// them; the order matters for which error is reported first.
	if ( ! setAttributeUses(complexType, loadState) ) {
	    return false;
	}
	
	if ( ! setAttributeWildcard(complexType, loadState) ) {
	    return false;
	}

	return true;
    }

    /**
     * Collects uses into vector and prohibited names into vector2, in order: attributes first,
     * then groups. The prohibited names are stored for checkRestrictionAttributes, and the
     * resulting uses are checked for duplicate names and for more than one ID attribute.
     */
    private boolean setAttributeUses(ComplexType complexType,
	LoadState loadState) 
    {
	// With no attribute infos, the component keeps its own default uses and
	// prohibitedAttributeNames stays empty.
	if ( attributeInfo == null &&
	     attributeGroupInfo == null ) 
	{
	    return true;
	}

	Vector vector = new Vector();
	Vector vector2 = new Vector(); // for prohibitedAttributeNames

	if ( attributeInfo != null ) {
	    for (int i = 0; i < attributeInfo.length; ++i) {
		if ( ! attributeInfo[i]
		    .toAttributeUse(vector, vector2, complexType, loadState) )
		{
		    return false;
		}
	    }
	}

	if ( attributeGroupInfo != null ) {
	    for (int i = 0; i < attributeGroupInfo.length; ++i) {
		if ( ! attributeGroupInfo[i]
		    .toAttributeUse(vector, vector2, complexType, loadState) ) 
		{
		    return false;
		}
	    }
	}

	// Both arrays are sized exactly to the collected elements before copyInto, since copyInto
	// needs an array at least that long.
	prohibitedAttributeNames = new Name[vector2.size()];
	vector2.copyInto(prohibitedAttributeNames);

	AttributeUse[] attributeUses = new AttributeUse[vector.size()];
	vector.copyInto(attributeUses);

	complexType.setAttributeUses(attributeUses);

	if ( ! checkDuplicateAttributes(complexType, loadState) ) {
	    return false;
	}

	if ( ! checkIDAttributes(complexType, loadState) ) {
	    return false;
	}

	return true;
    }

    /**
     * Compares every pair by Name identity and reports the first name that occurs again later.
     * Example: uses [a, b, a] are reported at i = 0, when a is found again at j = 2.
     */
    private boolean checkDuplicateAttributes(ComplexType complexType,
	LoadState loadState)
    {
	AttributeUse attributeUses[] = complexType.getAttributeUses();

	for (int i = 0; i < attributeUses.length; ++i) {
	    Name name = attributeUses[i].getName();
	    boolean duplicate = false;

	    for (int j = i + 1; j < attributeUses.length; ++j) {
		if ( name == attributeUses[j].getName() ) {
		    duplicate = true;
		    break;
		}
	    }

	    if ( duplicate ) {
		loadState.errors.append(this, "ct-props-correct.4",
		    "duplicateAttributeUse", name.format(false, this));
		return false;
	    }
	}

	return true;
    }

    /**
     * Looks up each use's declaration locally first and in the schema's global declarations
     * otherwise. It fails on the second ID-typed attribute and names both. Example: [id1:ID, x,
     * id2:ID] fails at id2, citing id1.
     */
    private boolean checkIDAttributes(ComplexType complexType, 
	LoadState loadState)
    {
	AttributeUse attributeUses[] = complexType.getAttributeUses();
	Name nameOfFirstIDAttribute = null;

	for (int i = 0; i < attributeUses.length; ++i) {
	    Name attributeName = attributeUses[i].getName();

	    AttributeDeclaration attrDeclaration =
		complexType.getAttributeDeclaration(attributeName);

	    if ( attrDeclaration == null ) {
		attrDeclaration = 
		    loadState.schema.getAttributeDeclaration(attributeName);
	    }

	    if ( attrDeclaration.getDataType() instanceof IDType ) {
		if ( nameOfFirstIDAttribute != null ) {
		    loadState.errors.append(this, "ct-props-correct.5",
			"severalIDAttributes", 
			attributeName.format(false, this),
			nameOfFirstIDAttribute.format(false, this));
		    return false;
		}

		nameOfFirstIDAttribute = attributeName;
	    }
	}

	return true;
    }

    /**
     * Intersects the anyAttribute wildcard with each wildcard that the attribute groups
     * contribute; processContents comes from the first wildcard collected, which is the
     * anyAttribute one when present.
     */
    private boolean setAttributeWildcard(ComplexType complexType,
	LoadState loadState) 
    {
	// Groups may contribute no wildcard at all, leaving the vector empty, and then no wildcard is
	// set.
	if ( anyAttributeInfo == null &&
	     attributeGroupInfo == null ) 
	{
	    return true;
	}

	Vector vector = new Vector();

	if ( anyAttributeInfo != null ) {
	    vector.addElement(anyAttributeInfo.wildcard);
	}

	if ( attributeGroupInfo != null ) {
	    for (int i = 0; i < attributeGroupInfo.length; ++i) {
		if ( ! attributeGroupInfo[i]
		    .toAttributeWildcard(vector, loadState) ) 
		{
		    return false;
		}
	    }
	}

	Wildcard attributeWildcard = null;
	int n = vector.size();

	if ( n > 0 ) {
	    NameWildcard nameWildcard = null;
	    Wildcard.ProcessContents processContents = null;

	    // The wildcards are folded left to right: for [A, B, C] the result is C ∩ (B ∩ A); a null
	    // intersection stops the fold and is reported as src-ct.4.
	    for (int i = 0; i < n; ++i) {
		Wildcard wildcard = (Wildcard)vector.elementAt(i);

		if ( nameWildcard == null ) {
		    nameWildcard = wildcard.nameWildcard;
		    processContents = wildcard.processContents;
		} else {
		    nameWildcard = wildcard.nameWildcard
			.intersection(nameWildcard);

		    if ( nameWildcard == null ) {
			break;
		    }
		}
	    }

	    if ( nameWildcard == null ) {
		loadState.errors.append(this, "src-ct.4",
		    "badAttributeWilcardIntersection");
		return false;
	    }

	    attributeWildcard = 
		new Wildcard(nameWildcard, processContents);
	}

	if ( attributeWildcard != null ) {
	    complexType.setAttributeWildcard(attributeWildcard);
	}

	return true;
    }

    /**
     * Third stage. It is memoised in finished, so it is safe to call repeatedly, for example from
     * derived types. A complex base's info is checked first, so the base's inherited content and
     * attributes are merged before they are read here.
     */
    public boolean toComplexType3(ComplexType complexType,
	LoadState loadState) 
    {
	if ( finished != -1 ) {
	    return (finished == 1);
	}

	Type baseType = complexType.getBaseType();

	// A type derived directly from the anyType component needs no derivation checks.
	if ( baseType == ComplexType.ANY ) {
	    finished = 1;
	    return true;
	}

	if ( baseType instanceof ComplexType ) {
	    // Since the base type is complex, its info found by name is cast to ComplexTypeInfo; a
	    // null info fails this type without an error of its own.
	    ComplexTypeInfo baseCTI =
		(ComplexTypeInfo)loadState.getTypeInfo(this.base, this, 
		    "ct-props-correct.1");

	    if ( baseCTI == null ||
		 ! baseCTI.toComplexType3((ComplexType)baseType, loadState) )
	    {
		finished = 0;
		return false;
	    }
	}

	// The derivation method is a single Type flag, so the AND checks whether the base blocks
	// exactly the method used here; the error code is chosen by isExtension.
	int prohibitedDerivations = baseType.getProhibitedDerivations();
	int derivationMethod = complexType.getDerivationMethod(); 

	if ( (prohibitedDerivations & derivationMethod) != 0 ) {
	    if ( isExtension ) {
		loadState.errors.append(this, "cos-ct-extends",
		    "prohibitedExtension");
	    } else {
		// restriction
		loadState.errors.append(this, "derivation-ok-restriction",
		    "prohibitedRestriction");
	    }

	    finished = 0;
	    return false;
	}

	// Actually baseType is ComplexType, but just in case...

	if ( baseType instanceof ComplexType ) {
	    ComplexType base = (ComplexType)baseType;

	    if ( isExtension ) {
		if ( ! checkExtension(complexType, base, loadState) ) {
		    finished = 0;
		    return false;
		}
	    } else {
		if ( ! checkRestriction(complexType, base, loadState) ) {
		    finished = 0;
		    return false;
		}
	    }
	}

	finished = 1;
	return true;
    }

    /**
     * Checks that the derived content is compatible with the base and then mutates complexType: it
     * inherits base element declarations, merges attribute uses with the base's coming first, and
     * unions the attribute wildcards.
     */
    private boolean checkExtension(ComplexType complexType,
	ComplexType base, LoadState loadState) 
    {
	int baseContentType = base.getContentType();

	// Example: a base with MIXED content extended by an ELEMENT_ONLY type with its own particle
	// fails here, because the content types differ.
	if ( complexType.getParticle() != null ) { 
	    // D's type is element-only or mixed

	    if ( baseContentType != ComplexType.EMPTY ) {
		// B's type is not empty

		if ( base.getParticle() == null ||
		     // Extending an element-only ComplexType from a mixed
		     // ComplexType... or the other way round requires that
		     // baseContentType == complexType's contentType.
		     baseContentType != complexType.getContentType() ) 
		{
		    loadState.errors.append(this, "cos-ct-extends.1.4.2",
			"invalidExtension");
		    return false;
		}
	    }
	}

	switch ( baseContentType ) {
	case ComplexType.EMPTY: 
	    // EMPTY
	    break;

	case ComplexType.DATA:
	    // SIMPLE
	    break;

	default:
	    // ELEMENT or MIXED
	    
	    Name[] elementFields = base.getElementFields();

	    for (int i = 0; i < elementFields.length; ++i) {
		Name elementName = elementFields[i];

		ElementDeclaration baseElementDeclaration = 
		    base.getElementDeclaration(elementName);

		ElementDeclaration derivedElementDeclaration =
		    complexType.getElementDeclaration(elementName);

		ElementDeclaration baseElementDeclaration2;

		// A placeholder with null type and default flags stands in when the base has no local
		// declaration of that name.
		if ( baseElementDeclaration == null ) {
		    baseElementDeclaration2 = 
			new ElementDeclaration(elementName, null, null, 
			    false, false, 0, 
			    false);
		} else {
		    baseElementDeclaration2 = baseElementDeclaration;
		}

		ElementDeclaration derivedElementDeclaration2;

		if ( derivedElementDeclaration == null ) {
		    if ( containsName(referencedGlobalElementNames,
			    elementName) ) 
		    {
			derivedElementDeclaration2 = 
			    new ElementDeclaration(elementName, null, null, 
				false, false, 0, 
				false);
		    } else {
			derivedElementDeclaration2 = baseElementDeclaration2;
		    }
		} else {
		    derivedElementDeclaration2 = derivedElementDeclaration;
		}

		if ( ! ElementInfo.checkConsistent(this,
			   derivedElementDeclaration2, 
			   baseElementDeclaration2, 
			   loadState) ) 
		{
		    return false;
		}

		// The base declaration is inherited only when the derived type has no declaration of its
		// own for that name.
		if ( derivedElementDeclaration == null && 
		     baseElementDeclaration != null ) 
		{
		    complexType.addElementDeclaration(baseElementDeclaration);
		}
	    }

	    break;
	}

	// Inherit the attribute declarations and uses of the base type.
	AttributeUse baseAttributeUses[] = base.getAttributeUses();

	// If the base has no uses, nothing is inherited and the derived uses and declarations are left
	// as they are.
	if ( baseAttributeUses.length > 0 ) {
	    // Every base attribute declaration is copied first so that checkIDAttributes can resolve
	    // the merged uses locally.
	    Iterator enumeration = base.getAttributeDeclarations();

	    while ( enumeration.hasNext() ) {
		AttributeDeclaration adecl =
		    (AttributeDeclaration)enumeration.next();
		complexType.addAttributeDeclaration(adecl);
	    }

	    AttributeUse derivedAttributeUses[] = 
		complexType.getAttributeUses();

	    // When the derived type has no uses of its own, the base array is installed directly; only
	    // a real merge needs the duplicate and ID checks again.
	    if ( derivedAttributeUses.length != 0 ) {
		AttributeUse[] array = 
		    new AttributeUse[baseAttributeUses.length + 
			derivedAttributeUses.length];

		System.arraycopy(baseAttributeUses, 0, array, 0,
		    baseAttributeUses.length);

		System.arraycopy(derivedAttributeUses, 0, array, 
		    baseAttributeUses.length, derivedAttributeUses.length);

		complexType.setAttributeUses(array);

		if ( ! checkDuplicateAttributes(complexType, loadState) ) {
		    return false;
		}

		if ( ! checkIDAttributes(complexType, loadState) ) {
		    return false;
		}
	    } else {
		complexType.setAttributeUses(baseAttributeUses);
	    }
	}

	Wildcard baseAttributeWildcard = base.getAttributeWildcard();

	if ( baseAttributeWildcard != null ) {
	    Wildcard derivedAttributeWildcard =
		complexType.getAttributeWildcard();

	    // The union keeps the derived wildcard's processContents; a null union is reported as
	    // src-ct.4.
	    if ( derivedAttributeWildcard == null ) {
		complexType.setAttributeWildcard(baseAttributeWildcard);
	    } else {
		// Union of the derived and base wildcards.
		Wildcard.ProcessContents processContents = derivedAttributeWildcard
		    .processContents;

		NameWildcard nameWildcard =
		    derivedAttributeWildcard.nameWildcard
			.union(baseAttributeWildcard.nameWildcard);

		if ( nameWildcard == null ) {
		    loadState.errors.append(this, "src-ct.4",
			"badAttributeWilcardUnion");
		    return false;
		}

		complexType.setAttributeWildcard(
		    new Wildcard(nameWildcard, processContents));
	    }
	}

	return true;
    }

    /**
     * The attribute checks run before the content checks, so attribute errors are reported first.
     */
    private boolean checkRestriction(ComplexType complexType,
	ComplexType base, LoadState loadState) 
    {
	if ( ! checkRestrictionAttributes(complexType, base, loadState) ) {
	    return false;
	}

	if ( ! checkRestrictionContent(complexType, base, loadState) ) {
	    return false;
	}

	return true;
    }

    /**
     * Works in four passes: each derived use against a base use or the base wildcard; inheriting
     * base uses that are neither prohibited nor redeclared; checking that required base uses stay
     * required; and checking the derived wildcard against the base wildcard.
     */
    private boolean checkRestrictionAttributes(ComplexType complexType,
	ComplexType base, LoadState loadState) 
    {
	AttributeUse baseAttributeUses[] = base.getAttributeUses();

	Wildcard baseAttributeWildcard = base.getAttributeWildcard();
	NameWildcard baseNameWildcard = null;

	if ( baseAttributeWildcard != null ) {
	    baseNameWildcard = baseAttributeWildcard.nameWildcard;
	}

	AttributeUse derivedAttributeUses[] = complexType.getAttributeUses();

	for (int i = 0; i < derivedAttributeUses.length; ++i) {
	    AttributeUse derivedAU = derivedAttributeUses[i];
	    Name derivedAttributeName = derivedAU.getName();

	    AttributeUse baseAU = findAttributeUse(baseAttributeUses,
		derivedAttributeName);

	    if ( baseAU != null ) {
		// A required base attribute cannot become optional in the restriction.
		if ( baseAU.isRequired() && ! derivedAU.isRequired() ) {
		    loadState.errors.append(this, 
			"derivation-ok-restriction.2.1.1",
			"invalidRestriction1", 
			derivedAttributeName.format(false, this));
		    return false;
		}

		AttributeDeclaration baseAttributeDecl =
		    base.getAttributeDeclaration(derivedAttributeName);

		if ( baseAttributeDecl == null ) {
		    baseAttributeDecl =
			loadState.schema.getAttributeDeclaration(derivedAttributeName);
		}

		// Base and derived attribute types are compared through their SimpleType properties; each
		// declaration is looked up locally first and globally otherwise.
		SimpleType baseProperties = 
		    (SimpleType)baseAttributeDecl.getDataType().getProperties();

		AttributeDeclaration derivedAttributeDecl =
		    complexType.getAttributeDeclaration(derivedAttributeName);

		if ( derivedAttributeDecl == null ) {
		    derivedAttributeDecl =
			loadState.schema.getAttributeDeclaration(derivedAttributeName);
		}

		SimpleType derivedProperties = 
		    (SimpleType)derivedAttributeDecl.getDataType().getProperties();

		if ( ! derivedProperties
		    .isValidDerivation(baseProperties, 0) ) 
		{
		    loadState.errors.append(this, 
			"derivation-ok-restriction.2.1.2",
			"invalidRestriction2", 
			derivedAttributeName.format(false, this));
		    return false;
		}

		// A fixed base value requires a fixed derived value that is equal to it. Example: base
		// fixed "1" against derived default "1" that is not fixed fails.
		if ( baseAttributeDecl.isFixedValue() ) {
		    if ( derivedAttributeDecl.getDefaultValue() == null ||
			 ! derivedAttributeDecl.isFixedValue() ||
			 ! baseAttributeDecl.getDefaultValue().equals(
			     derivedAttributeDecl.getDefaultValue()) ) 
		    {
			loadState.errors.append(this, 
			    "derivation-ok-restriction.2.1.3",
			    "invalidRestriction3", 
			    derivedAttributeName.format(false, this), 
			    baseAttributeDecl.getDefaultValue());
			return false;
		    }
		}

	    } else {
		// An attribute that the base does not declare is allowed only if the base wildcard matches
		// its name.
		if ( baseNameWildcard == null || 
		     ! baseNameWildcard.match(derivedAttributeName) ) 
		{
		    loadState.errors.append(this, "derivation-ok-restriction.2.2",
			"invalidRestriction4", 
			derivedAttributeName.format(false, this));
		    return false;
		}
	    }
	}

	// When they are not prohibited or not explicitly defined,
	// attributes defined by base are implicitly defined by
	// derived.

	Vector vector = new Vector();

	// Example: base uses [a, b, c], derived [b], prohibited [c] gives vector [a] and the merged
	// list [a, b].
	for (int i = 0; i < baseAttributeUses.length; ++i) {
	    AttributeUse baseAU = baseAttributeUses[i];
	    Name baseAttributeName = baseAU.getName();

	    if ( containsName(prohibitedAttributeNames,
		    baseAttributeName) ) 
	    {
		continue;
	    }

	    AttributeUse derivedAU = findAttributeUse(derivedAttributeUses,
		baseAttributeName);

	    if ( derivedAU == null ) {
		AttributeDeclaration baseAD = 
		    base.getAttributeDeclaration(baseAttributeName);

		if ( baseAD != null ) {
		    complexType.addAttributeDeclaration(baseAD);
		}

		vector.addElement(baseAU);
	    }
	}

	int n = vector.size();

	if ( n > 0 ) {
	    AttributeUse attributesUses[] =
		new AttributeUse[n + derivedAttributeUses.length];
	    vector.copyInto(attributesUses);
	    System.arraycopy(derivedAttributeUses, 0, attributesUses, 
		n, derivedAttributeUses.length);

	    complexType.setAttributeUses(attributesUses);

	    if ( ! checkIDAttributes(complexType, loadState) ) {
		return false;
	    }

	    derivedAttributeUses = attributesUses;
	}

	// This runs against the merged list, so a required base attribute that the derived type
	// prohibited is missing here and is reported as invalidRestriction5.
	for (int i = 0; i < baseAttributeUses.length; ++i) {
	    AttributeUse baseAU = baseAttributeUses[i];

	    if ( baseAU.isRequired() ) {
		Name baseAttributeName = baseAU.getName();
		AttributeUse derivedAU = findAttributeUse(derivedAttributeUses,
		    baseAttributeName);

		if ( derivedAU == null || ! derivedAU.isRequired() ) {
		    loadState.errors.append(this, "derivation-ok-restriction.3",
			"invalidRestriction5", 
			baseAttributeName.format(false, this));
		    return false;
		}
	    }
	}

	// derived.attributeWildcard <= 
	// base.attributeWildcard.namespace
	// if base.attributeWildcard = absent, then
	// derived.attributeWildcard = absent

	Wildcard derivedAttributeWildcard = complexType.getAttributeWildcard();
	NameWildcard derivedNameWildcard = null;

	if ( derivedAttributeWildcard != null ) {
	    derivedNameWildcard = derivedAttributeWildcard.nameWildcard;
	}

	// Having no derived wildcard always passes; having one requires a base wildcard that contains
	// it.
	if ( derivedNameWildcard != null ) {
	    if ( baseNameWildcard == null ||
		 ! derivedNameWildcard.isSubsetOf(baseNameWildcard) )
	    {
		loadState.errors.append(this, "derivation-ok-restriction.4",
		    "invalidRestriction6");
		return false;
	    }
	}

	return true;
    }

    /**
     * Linear search by Name identity; it returns the first match.
     */
    private static AttributeUse findAttributeUse(AttributeUse[] uses, 
	Name attribute) 
    {
	// Returns null if attribute is not found

	for (int i = 0; i < uses.length; ++i) {
	    if ( uses[i].getName() == attribute ) {
		return uses[i];
	    }
	}

	return null;
    }
	
    /**
     * Linear membership test by Name identity; the empty NO_NAMES array always gives false.
     */
    private static boolean containsName(Name[] array, Name value)
    {
	for (int i = 0; i < array.length; ++i) {
	    if ( array[i] == value ) {
		return true;
	    }
	}
	
	return false;
    }

    /**
     * In each branch a message of null means the restriction is valid, an empty message gives the
     * generic error for that clause, and any other text is reported as detail. Because each
     * message starts out empty, any base content type that a branch does not list is rejected.
     */
    private boolean checkRestrictionContent(ComplexType complexType,
	ComplexType base, LoadState loadState) 
    {
	int baseContentType = base.getContentType();	
	int contentType = complexType.getContentType();

	// Content types: 0 = empty, 1 = simple, 2 = element-only, 3 = mixed.
	// An empty message means an error without details.

	switch ( contentType ) {
	// Empty content restricts an empty base, or an element-only or mixed base whose particle is
	// emptiable; a DATA base is rejected.
	case ComplexType.EMPTY:
	    {
		String message = "";

		switch ( baseContentType ) {
		case ComplexType.EMPTY:
		    message = null;
		    break;

		case ComplexType.ELEMENT_ONLY:
		case ComplexType.MIXED:
		    {
			Particle baseParticle = base.getParticle();

			if ( baseParticle.isEmptiable() ) {
			    message = null;
			} else {
			    message = Msg.msg("baseTypeParticleNotEmptiable");
			}
		    }
		    break;

		default:
		    break;
		}

		if ( message != null ) {    
		    if ( message.length() == 0 ) {
			loadState.errors.append(this, "derivation-ok-restriction.5.2",
			    "invalidRestriction8");
		    } else {
			loadState.errors.append(this, "derivation-ok-restriction.5.2",
			    "invalidRestriction", message);
		    }

		    return false;
		}
	    }
	    break;

	// Simple content restricts a simple-content base if the simple types pass
	// validateSimpleTypeRestriction, or a mixed base whose particle is emptiable.
	case ComplexType.DATA:
	    {
		String message = "";

		switch ( baseContentType ) {
		case ComplexType.DATA:
		    SimpleType baseProperties =
			(SimpleType)base.getDataType().getProperties();

		    SimpleType derivedProperties =
			(SimpleType)complexType.getDataType().getProperties();

		    message = validateSimpleTypeRestriction(derivedProperties, 
			baseProperties);
		    break;

		case ComplexType.MIXED:
		    {
			Particle baseParticle = base.getParticle();

			if ( baseParticle.isEmptiable() ) {
			    message = null;
			} else {
			    message = Msg.msg("baseTypeParticleNotEmptiable");
			}
		    }
		    break;

		default:
		    break;
		}

		if ( message != null ) {    
		    if ( message.length() == 0 ) {
			loadState.errors.append(this, "derivation-ok-restriction.5.1",
			    "invalidRestriction7");
		    } else {
			loadState.errors.append(this, "derivation-ok-restriction.5.1",
			    "invalidRestriction", message);
		    }

		    return false;
		}
	    }
	    break;

	default:
	    // ELEMENT or MIXED
	    {
		String message = "";

		// Particles are compared only when the base is mixed or the derived content is
		// element-only. A mixed type restricting an element-only base keeps the empty message and
		// fails as invalidRestriction9.
		if ( baseContentType == ComplexType.MIXED ||
		     contentType == ComplexType.ELEMENT_ONLY ) 
		{
		    Particle derivedParticle = complexType.getParticle();
		    Particle baseParticle = base.getParticle();

		    if ( baseParticle == null ) {
			message = Msg.msg("baseTypeHasNoParticle"); 
		    } else {
			String result = checkParticleRestriction(derivedParticle, 
			    baseParticle, complexType, base, loadState.schema);

			// An empty result marks a forbidden pair of particle kinds; any other text is the name
			// of the failed rcase clause.
			if ( result == null ) {
			    message = null;
			} else if ( result.length() == 0 ) {
			    message = Msg.msg("forbiddenParticleRestriction",
				derivedParticle.getTypeName(),
				    baseParticle.getTypeName());
			} else {
			    message = Msg.msg("invalidParticleRestriction",
				derivedParticle.getTypeName(),
				baseParticle.getTypeName(), result);
			}
		    }
		}

		if ( message != null ) {    
		    if ( message.length() == 0 ) {
			loadState.errors.append(this, "derivation-ok-restriction.5.3",
			    "invalidRestriction9");
		    } else {
			loadState.errors.append(this, "derivation-ok-restriction.5.3",
			    "invalidRestriction", message);
		    }

		    return false;
		}
	    }
	    break;
	}

	return true;
    }

    /**
     * Checks only that the variety (list, union or atomic) matches and that every facet present on
     * the base is also present on the derived type; a base of SimpleType.ANY accepts anything.
     */
    private static String validateSimpleTypeRestriction(SimpleType derivedType,
	SimpleType baseType) 
    {
	// See "Schema Component Constraint".

	// Returns a message describing the problem, null if none

	if ( baseType == SimpleType.ANY ) {
	    return null;
	}

	if ( (baseType.getProhibitedDerivations() & 2) 
	    != 0 ) 
	{
	    return Msg.msg("prohibitedRestriction");
	}

	DataType derivedDataType = derivedType.getDataType();
	DataType baseDataType = baseType.getDataType();

	if ( derivedDataType instanceof ListType ) {

	    if ( ! (baseDataType instanceof ListType) ) {
		return Msg.msg("wrongVariety", "list");
	    } 

	    String facetName = 
		findMissingFacet(baseDataType, derivedDataType);

	    if ( facetName != null ) {
		return Msg.msg("missingFacet", facetName);
	    }

	} else if ( derivedDataType instanceof UnionType ) {

	    if ( ! (baseDataType instanceof UnionType) ) {
		return Msg.msg("wrongVariety", "union");
	    } 

	    String facetName = 
		findMissingFacet(baseDataType, derivedDataType);

	    if ( facetName != null ) {
		return Msg.msg("missingFacet", facetName);
	    }

	} else {

	    if ( baseDataType instanceof ListType ||
		 baseDataType instanceof UnionType ) 
	    {
		return Msg.msg("wrongVariety", "atomic");
	    } 

	    String facetName = 
		findMissingFacet(baseDataType, derivedDataType);

	    if ( facetName != null ) {
		return Msg.msg("missingFacet", facetName);
	    }
	}

	// Only the presence of facets is checked, not their values.

	return null;
    }

    /**
     * Returns the name of the first facet, in the order of DataType.facetMasks, that the base has
     * and the derived type lacks; it returns null when there is none.
     */
    private static String findMissingFacet(DataType baseDataType,
	DataType derivedDataType) 
    {
	int[] masks = DataType.facetMasks;

	for (int i = 0; i < masks.length; ++i) {
	    int mask = masks[i];
	
	    if ( baseDataType.hasFacet(mask) &&
		 ! derivedDataType.hasFacet(mask) )
	    {
		return DataType.getFacetName(mask);
	    }
	}

	return null;
    }

    // Particle types: 0 = sequence, 1 = choice, 2 = all, 3 = element,
    // 4 = wildcard.
    // Returns null if derivedParticle is a valid restriction of
    // baseParticle, otherwise the violated constraint or an empty string.

    private static String checkParticleRestriction(Particle derivedParticle,
	Particle baseParticle, ComplexType derivedType, ComplexType base, 
	Schema schema) 
    {
	// The first attempt's result is the one reported if both retries below also fail.
	String result = doCheckParticleRestriction(derivedParticle, false, 
	    baseParticle, derivedType, base, schema);

	// null iff no problem

	if ( result != null ) {
	    // Retry as if the derived particle were wrapped in an
	    // unnamed sequence.
	    if ( doCheckParticleRestriction(new SequenceParticle(
		new Particle[] { derivedParticle }, 1, 1), true, 
		   baseParticle, derivedType, base, schema) == null ) 
	    {
		return null;
	    }

	    // The second retry rebuilds the derived particle with occurrences 1..1 and moves its own
	    // range onto the wrapping sequence. Example: element e with 0..5 becomes sequence[e 1..1]
	    // with 0..5.
	    Particle singleParticle;

	    switch ( derivedParticle.getType() ) {
	    case SEQUENCE:
		singleParticle = new SequenceParticle(
		    ((SequenceParticle)derivedParticle).getParticles(), 1, 1);
		break;

	    case CHOICE:
		singleParticle = new ChoiceParticle(
		    ((ChoiceParticle)derivedParticle).getParticles(), 1, 1);
		break;

	    case ALL:
		singleParticle = new AllParticle(
		    ((AllParticle)derivedParticle).getParticles(), 1, 1);
		break;

	    case ELEMENT:
		singleParticle = new ElementParticle(
		    ((ElementParticle)derivedParticle).getElementName(), 1, 1);
		break;

	    case WILDCARD:
		singleParticle = new WildcardParticle(
		    ((WildcardParticle)derivedParticle).wildcard, 1, 1);
		break;

	    default:
		throw new RuntimeException("internal error");
	    }

	    // Retry with the occurrences moved to the wrapping sequence.
	    if ( doCheckParticleRestriction(new SequenceParticle(
		new Particle[] { singleParticle }, 
		derivedParticle.getMinOccurs(),
		derivedParticle.getMaxOccurs()), true, 
		   baseParticle, derivedType, base, schema) == null ) 
	    {
		return null;
	    }
	}

	return result;
    }

    /**
     * Dispatches on the pair of particle kinds. An empty string marks pairs that are never
     * allowed. isUnnamedGroup is passed on so that the clause methods check children with this
     * method directly, without checkParticleRestriction's retries.
     */
    private static String doCheckParticleRestriction(Particle derivedParticle,
	boolean isUnnamedGroup, Particle baseParticle, ComplexType derivedType, 
	ComplexType base, Schema schema) 
    {
	String result = null;

	switch ( derivedParticle.getType() ) {
	case SEQUENCE: 
	    switch ( baseParticle.getType() ) {
	    case SEQUENCE: 
		result = recurse(derivedParticle, isUnnamedGroup, 
		    baseParticle, false, derivedType, base, schema);
		break;

	    case CHOICE: 
		result = mapAndSum((SequenceParticle)derivedParticle,
		    isUnnamedGroup, (ChoiceParticle)baseParticle, 
		    derivedType, base, schema);
		break;

	    case ALL:
		result = recurseUnordered((SequenceParticle)derivedParticle,
		    isUnnamedGroup, (AllParticle)baseParticle, 
		    derivedType, base, schema);
		break;

	    // A sequence can never restrict a single element, so this pair is rejected outright.
	    case ELEMENT:
		result = "";
		break;

	    case WILDCARD:
		result = nsRecurseCheckCardinality(derivedParticle, 
		    isUnnamedGroup, (WildcardParticle)baseParticle, 
		    derivedType, base, schema);
		break;

	    default:
		throw new RuntimeException("internal error");
	    }
	    break;

	case CHOICE: 
	    switch ( baseParticle.getType() ) {
	    case SEQUENCE: 
	    case ALL:
	    case ELEMENT:
		result = "";
		break;

	    case CHOICE: 
		result = recurse(derivedParticle, isUnnamedGroup, 
		    baseParticle, true, derivedType, base, schema);
		break;

	    case WILDCARD:
		result = nsRecurseCheckCardinality(derivedParticle, 
		    isUnnamedGroup, (WildcardParticle)baseParticle, 
		    derivedType, base, schema);
		break;

	    default:
		throw new RuntimeException("internal error");
	    }
	    break;

	case ALL:
	    switch ( baseParticle.getType() ) {
	    case SEQUENCE: 
	    case CHOICE:
	    case ELEMENT:
		result = "";
		break;

	    case ALL:
		result = recurse(derivedParticle, isUnnamedGroup, 
		    baseParticle, false, derivedType, base, schema);
		break;

	    case WILDCARD:
		result = nsRecurseCheckCardinality(derivedParticle, 
		    isUnnamedGroup, (WildcardParticle)baseParticle, 
		    derivedType, base, schema);
		break;

	    default:
		throw new RuntimeException("internal error");
	    }
	    break;

	// An element against a group is handled by wrapping the element in a group of the same kind.
	case ELEMENT: 
	    switch ( baseParticle.getType() ) {
	    case SEQUENCE: 
	    case CHOICE:
	    case ALL:
		result = recurseAsIfGroup((ElementParticle)derivedParticle, 
		    baseParticle, derivedType, base, schema);
		break;

	    case ELEMENT:
		result = nameAndTypeOK((ElementParticle)derivedParticle,
		    (ElementParticle)baseParticle, derivedType, base, schema);
		break;

	    case WILDCARD:
		result = nsCompat((ElementParticle)derivedParticle, 
		    (WildcardParticle)baseParticle, derivedType, base, schema);
		break;

	    default:
		throw new RuntimeException("internal error");
	    }
	    break;

	case WILDCARD:
	    switch ( baseParticle.getType() ) {
	    case SEQUENCE: 
	    case CHOICE:
	    case ALL:
	    case ELEMENT:
		result = "";
		break;

	    case WILDCARD:
		result = nsSubset((WildcardParticle)derivedParticle, 
		    (WildcardParticle)baseParticle, derivedType, base, schema);
		break;

	    default:
		throw new RuntimeException("internal error");
	    }
	    break;

	default:
	    throw new RuntimeException("internal error");
	}

	return result;
    }

    /**
     * Checks the clauses in order and returns the first that fails. Each declaration is looked up
     * in its own type first and in the schema otherwise.
     */
    private static String nameAndTypeOK(ElementParticle derived, 
	ElementParticle base, ComplexType derivedType, ComplexType baseType, 
	Schema schema) 
    {
	Name elementName = derived.getElementName();

	if ( elementName != base.getElementName() ) {
	    return "rcase-NameAndTypeOK.1";
	}

	ElementDeclaration derivedEd = 
	    derivedType.getElementDeclaration(elementName);

	if ( derivedEd == null ) {
	    derivedEd = schema.getElementDeclaration(elementName);
	}

	ElementDeclaration baseEd = 
	    baseType.getElementDeclaration(elementName);

	if ( baseEd == null ) {
	    baseEd = schema.getElementDeclaration(elementName);
	}

	// A non-nillable base element cannot become nillable.
	if ( ! baseEd.isNillable() && derivedEd.isNillable() ) {
	    return "rcase-NameAndTypeOK.2";
	}

	if ( ! occurenceRangeOK(derived, base) ) {
	    return "rcase-NameAndTypeOK.3";
	}

	if ( baseEd.isFixedValue() && ! derivedEd.isFixedValue() ) {
	    return "rcase-NameAndTypeOK.4";
	} else {
	    // Even a plain base default requires an equal derived default, not only a fixed one.
	    Object baseDefVal = baseEd.getDefaultValue();

	    if ( baseDefVal != null ) {
		Object derivedDefVal = derivedEd.getDefaultValue();

		if ( derivedDefVal == null ||
		     ! baseDefVal.equals(derivedDefVal) ) 
		{
		    return "rcase-NameAndTypeOK.4";
		} 
	    }
	}

	// The derived set must contain every base bit. Example: base 0b01 with derived 0b11 gives an
	// OR of 0b11, which equals derived and passes; derived 0b10 gives 0b11, which does not, and
	// fails.
	int derivedDisallowed = derivedEd.getDisallowedSubtitutions();
	int baseDisallowed = baseEd.getDisallowedSubtitutions();

	if ( (derivedDisallowed | baseDisallowed) != 
	    derivedDisallowed ) 
	{
	    return "rcase-NameAndTypeOK.6";
	}

	// The derived element's type must be a valid derivation of the base element's type, checked
	// with the mask given.
	if ( ! derivedEd.getType().isValidDerivation(baseEd.getType(), 13) )
	{
	    return "rcase-NameAndTypeOK.7";
	}	

	return null;
    }

    private static boolean occurenceRangeOK(Particle derived, Particle base) {
	return occurenceRangeOK(derived.getMinOccurs(), derived.getMaxOccurs(),
	    base.getMinOccurs(), base.getMaxOccurs());
    }

    // A max of -1 means unbounded.
    private static boolean occurenceRangeOK(int derivedMin, int derivedMax,
	int baseMin, int baseMax) 
    {
	// Example: derived 1..3 against base 0..5 passes; derived 1..unbounded against base 0..5
	// fails; any derived max passes against an unbounded base, as long as the minimum holds.
	if ( derivedMin < baseMin ) {
	    return false;
	}

	if ( baseMax == -1 ) {
	    return true;
	} 

	if ( derivedMax != -1 && derivedMax <= baseMax ) {
	    return true;
	}

	return false;
    }

    private static String nsCompat(ElementParticle derived, 
	WildcardParticle base, ComplexType derivedType, 
	ComplexType baseType, Schema schema) 
    {
	// The element's name must be allowed by the wildcard, and its occurrence range must fit inside
	// the wildcard's.
	if ( ! base.wildcard.nameWildcard
	    .match(derived.getElementName()) ) 
	{
	    return "rcase-NSCompat.1";
	}

	if ( ! occurenceRangeOK(derived, base) ) {
	    return "rcase-NSCompat.2";
	}

	return null;
    }

    /**
     * Wraps the element in a 1..1 group of the base's kind and checks it through
     * checkParticleRestriction, so the wrapper-retry logic applies again.
     */
    private static String recurseAsIfGroup(ElementParticle derived, 
	Particle base, ComplexType derivedType, ComplexType baseType, 
	Schema schema)
    {
	Particle derivedParticle;

	switch ( base.getType() ) {
	case SEQUENCE:
	    derivedParticle = 
		new SequenceParticle(new Particle[] { derived }, 1, 1);
	    break;

	case CHOICE:
	    derivedParticle = 
		new ChoiceParticle(new Particle[] { derived }, 1, 1);
	    break;

	case ALL:
	    derivedParticle = 
		new AllParticle(new Particle[] { derived }, 1, 1);
	    break;

	default:
	    throw new RuntimeException("internal error");
	}

	return checkParticleRestriction(derivedParticle, base, derivedType, 
	    baseType, schema);
    }
		
    private static String nsSubset(WildcardParticle derived, 
	WildcardParticle base, ComplexType derivedType,
	ComplexType baseType, Schema schema) 
    {
	if ( ! occurenceRangeOK(derived, base) ) {
	    return "rcase-NSSubset.1";
	}

	if ( ! derived.wildcard.nameWildcard.isSubsetOf(
		   base.wildcard.nameWildcard) ) 
	{
	    return "rcase-NSSubset.2";
	}

	return null;
    }

    /**
     * Each child of the derived group must restrict the wildcard on its own; then the group's
     * effective range from rangeMin and rangeMax must fit inside the wildcard's occurrences.
     */
    private static String nsRecurseCheckCardinality(Particle derived, 
	boolean isUnnamedGroup, WildcardParticle base, ComplexType derivedType, 
	ComplexType baseType, Schema schema) 
    {
	Particle[] particles = null;

	switch ( derived.getType() ) {
	case SEQUENCE:
	    particles = ((SequenceParticle)derived).getParticles();
	    break;

	case CHOICE:
	    particles = ((ChoiceParticle)derived).getParticles();
	    break;

	case ALL:
	    particles = ((AllParticle)derived).getParticles();
	    break;

	default:
	    throw new RuntimeException("internal error");
	}

	for (int i = 0; i < particles.length; ++i) {
	    String result;

	    if ( isUnnamedGroup ) {
		result = doCheckParticleRestriction(particles[i], false, 
		    base, derivedType, baseType, schema);
	    } else {
		result = checkParticleRestriction(particles[i],
		    base, derivedType, baseType, schema);
	    }

	    // If a single particle is not a valid derivation,
	    // then the group is not a valid derivation.

	    if ( result != null ) {
		return "rcase-NSRecurseCheckCardinality.1";
	    }
	}

	if ( ! occurenceRangeOK(derived.rangeMin(), derived.rangeMax(),
		   base.getMinOccurs(), base.getMaxOccurs()) ) 
	{
	    return "rcase-NSRecurseCheckCardinality.2";
	}

	return null;
    }

    /**
     * Ordered matching with a single base cursor j: each derived child consumes base children
     * until one matches. Example: base (a, b?, c) and derived (a, c): a matches with j = 1; c
     * fails against b, which is emptiable, so j = 2; c matches with j = 3.
     */
    private static String recurse(Particle derived, boolean isUnnamedGroup, 
	Particle base, boolean unorderedChoice, ComplexType derivedType, 
	ComplexType baseType, Schema schema) 
    {
	if ( ! occurenceRangeOK(derived, base) ) {
	    return "rcase-Recurse.1";
	}

	Particle[] derivedParticles;
	Particle[] baseParticles;

	switch ( derived.getType() ) {
	case SEQUENCE:
	    derivedParticles = ((SequenceParticle)derived).getParticles();
	    baseParticles = ((SequenceParticle)base).getParticles();
	    break;

	case CHOICE:
	    derivedParticles = ((ChoiceParticle)derived).getParticles();
	    baseParticles = ((ChoiceParticle)base).getParticles();
	    break;

	case ALL:
	    derivedParticles = ((AllParticle)derived).getParticles();
	    baseParticles = ((AllParticle)base).getParticles();
	    break;

	default:
	    throw new RuntimeException("internal error");
	}

	int j = 0;

	for (int i = 0; i < derivedParticles.length; ++i) {
	    // The order in which these clauses are checked is
	    // irrelevant to conformance, but NOT to the error
	    // message which is eventually reported.  So these clauses
	    // are tried in the hope to produce sensible error messages.

	    Particle derivedParticle = derivedParticles[i];
	    boolean matched = false;

	    while ( j < baseParticles.length ) {
		Particle baseParticle = baseParticles[j];

		String result;

		if ( isUnnamedGroup ) {
		    result = doCheckParticleRestriction(derivedParticle, false, 
			baseParticle, derivedType, baseType, schema);
		} else {
		    result = checkParticleRestriction(derivedParticle, 
			baseParticle, derivedType, baseType, schema);
		}

		// Just need to find the first corresponding
		// baseParticle that ==> derivedParticle.
		
		if ( result == null ) {
		     matched = true;
		     ++j;
		     break;
		}

		// unorderedChoice has priority over 
		// ! baseParticle.isEmptiable().

		if ( ! unorderedChoice && ! baseParticle.isEmptiable() ) {
		    return "rcase-Recurse.2.2";
		}

		++j;
	    }

	    if ( ! matched ) {
		return "rcase-Recurse.2.1";
	    }
	}

	// Base children that no derived child reached must all be emptiable, except for choices.
	if ( ! unorderedChoice ) {
	    for (int i = j; i < baseParticles.length; ++i) {
		if ( ! baseParticles[i].isEmptiable() ) {
		    return "rcase-Recurse.2.2";
		}
	    }
	}

	return null;
    }

    /**
     * A sequence restricting an all group: each derived child must match one base child not yet
     * matched, and every base child left over must be emptiable.
     */
    private static String recurseUnordered(SequenceParticle derived, 
	boolean isUnnamedGroup, AllParticle base, ComplexType derivedType, 
	ComplexType baseType, Schema schema)
    {
	if ( ! occurenceRangeOK(derived, base) ) {
	    return "rcase-RecurseUnordered.1";
	}

	Particle[] derivedParticles = derived.getParticles();
	Particle[] baseParticles = base.getParticles();

	// The work copy lets matched base particles be removed without changing the base particle's
	// own array.
	Vector vector = new Vector(); // copy

	for (int i = 0; i < baseParticles.length; ++i) {
	    vector.addElement(baseParticles[i]);
	}

	for (int i = 0; i < derivedParticles.length; ++i) {
	    Particle derivedParticle = derivedParticles[i];
	    boolean matched = false;

	    // Each base particle may be matched only once.
	    int n = vector.size();

	    for (int j = 0; j < n; ++j) {
		Particle baseParticle = (Particle)vector.elementAt(j);

		String result;

		if ( isUnnamedGroup ) {
		    result = doCheckParticleRestriction(derivedParticle, false, 
			baseParticle, derivedType, baseType, schema);
		} else {
		    result = checkParticleRestriction(derivedParticle, 
			baseParticle, derivedType, baseType, schema);
		}

		// Just need to find the first corresponding
		// baseParticle that ==> derivedParticle.
	    
		if ( result == null ) {
		    matched = true;
		    vector.removeElementAt(j);
		    break;
		}
	    }

	    if ( ! matched ) {
		return "rcase-RecurseUnordered.2.2";
	    }
	}

	int n = vector.size(); // base particles left unmatched

	for (int i = 0; i < n; ++i) {
	    if ( ! ((Particle)vector.elementAt(i)).isEmptiable() ) {
		return "rcase-RecurseUnordered.2.3";
	    }
	}

	return null;
    }

    /**
     * Each derived child must restrict some base alternative, and alternatives may be reused. The
     * derived range is then scaled by the child count. Example: a 1..2 sequence of 3 children
     * gives 3..6, which fits a base of 1..unbounded but not one of 1..4.
     */
    private static String mapAndSum(SequenceParticle derived, 
	boolean isUnnamedGroup, ChoiceParticle base, ComplexType derivedType, 
	ComplexType baseType, Schema schema) 
    {
	Particle[] derivedParticles = derived.getParticles();
	Particle[] baseParticles = base.getParticles();

	for (int i = 0; i < derivedParticles.length; ++i) {
	    Particle derivedParticle = derivedParticles[i];
	    boolean matched = false;

	    for (int j = 0; j < baseParticles.length; ++j) {
		Particle baseParticle = baseParticles[j];
	
		String result;

		if ( isUnnamedGroup ) {
		    result = doCheckParticleRestriction(derivedParticle, false, 
			baseParticle, derivedType, baseType, schema);
		} else {
		    result = checkParticleRestriction(derivedParticle, 
			baseParticle, derivedType, baseType, schema);
		}

		// Just need to find one corresponding
		// baseParticle that ==> derivedParticle.
	    
		if ( result == null ) {
		    matched = true;
		    break;
		}
	    }

	    if ( ! matched ) {
		return "rcase-MapAndSum.1";
	    }
	}

	// Sum of the performance over the matched choice alternatives
	// shall match base.minOccurs...base.maxOccurs.
	//
	// derived.minOccurs * particles.length ==> base.min and 
	// derived.maxOccurs * particles.length ==> base.max

	int min = derived.getMinOccurs() * derivedParticles.length;
	// An unbounded max stays -1 instead of being multiplied.
	int max = derived.getMaxOccurs();

	if ( max != -1 ) {
	    max *= derivedParticles.length;
	}

	if ( ! occurenceRangeOK(min, max, base.getMinOccurs(), 
		   base.getMaxOccurs()) ) 
	{
	    return "rcase-MapAndSum.2";
	}

	return null;
    }
}
