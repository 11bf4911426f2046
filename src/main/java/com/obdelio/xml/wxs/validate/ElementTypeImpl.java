/*
 * Adapts one schema element declaration and its type to the generic element-type interface, both
 * for checking documents and for building new elements. Attribute and child-element field arrays,
 * with name-to-field tables, are built on first use and cached; in each array the named fields
 * come first and wildcard fields follow from a recorded index. The structure checks turn
 * attributes or child nodes into a shared scratch list of names and items, then resolve them
 * against those tables and, for complex types, the type's own name-sequence check. createInstance
 * builds a new element and, on request, recursively adds the minimum required children and
 * attributes, tagging elements with a temporary type property to stop cycles.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.CommentItem;
import com.obdelio.xml.validate.ContentType;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.Item;
import com.obdelio.xml.validate.ProcessingInstructionItem;
import com.obdelio.xml.validate.SchemaKind;
import com.obdelio.xml.validate.Structure;
import com.obdelio.xml.validate.TextItem;
import com.obdelio.util.LinearHashtable;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.wxs.datatype.AnyURIType;
import com.obdelio.xml.wxs.datatype.BooleanType;
import com.obdelio.xml.wxs.datatype.IDType;
import com.obdelio.xml.wxs.datatype.ListType;
import com.obdelio.xml.wxs.datatype.QNameType;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Each instance is bound to one schema, one declaration and one type, and the lazily built caches
 * below are derived from that type. The scratch lists are instance fields, so every check call
 * overwrites the previous call's contents.
 */
final class ElementTypeImpl implements ElementType
{
    private Schema schema;
    private ElementDeclaration decl;
    private Type type;

    /**
     * A null type falls back to the declaration's own type; doGetChildElementType passes a
     * non-null type only when the element instance supplies a local type through
     * getElementLocalType.
     */
    public ElementTypeImpl(Schema schema, ElementDeclaration decl, Type type)
    {
	this.schema = schema;

	this.decl = decl;

	if (type == null)
	    type = decl.getType();

	this.type = type;
    }

    public Schema getSchema()
    {
	return schema;
    }

    public ElementDeclaration getElementDeclaration()
    {
	return decl;
    }

    public Type getType()
    {
	return type;
    }

    /**
     * The code is computed once by initContentType; -1 in the field means it has not been computed
     * yet.
     */
    public ContentType getElementContentType()
    {
	if (contentType < 0)
	    initContentType();

	// The int codes are the ordinals of ContentType.
	return ContentType.values()[contentType];
    }

    public DataType getElementDataType()
    {
	return type.getDataType();
    }

    public Object getElementDefaultValue()
    {
	return decl.getDefaultValue();
    }

    /**
     * The declaration keeps one value for both roles. It is reported as fixed only when
     * isFixedValue is set, while getElementDefaultValue returns it either way.
     */
    public Object getElementFixedValue()
    {
	return (decl.isFixedValue() ? decl.getDefaultValue() : null);
    }

    public Field[] getAttributeFields()
    {
	if (attributeFields == null)
	    initAttributeFields();

	return attributeFields;
    }

    /**
     * May add two fields for one name: the exact named field, then the single attribute wildcard
     * if it also matches.
     */
    public void getAttributeFields(Name name, List fields)
    {
	if (attributeFields == null)
	    initAttributeFields();

	FieldImpl field = (FieldImpl)nameToAttributeField.get(name);

	if (field != null)
	    fields.add(field);

	// At most one attribute wildcard exists, stored at firstAttributeWildcard; with no wildcard
	// that index equals the array length, so this bound check acts as the presence test.
	if (firstAttributeWildcard < attributeFields.length &&
	    attributeFields[firstAttributeWildcard].nameWildcard.
	       match(name))
	{
	    fields.add(attributeFields[firstAttributeWildcard]);
	}
    }

    /**
     * The cast requires a field produced by this class.
     */
    public boolean isRequiredAttribute(Field attrField)
    {
	FieldImpl field = (FieldImpl)attrField;
	return field.required;
    }

    /**
     * Only the name table is consulted, so a name reachable only through the wildcard gives null.
     * For complex types the type-local attribute declaration wins over the schema-wide one. Simple
     * types give null even for the xsi fields they accept.
     */
    public Data getAttributeDefaultValue(Name name)
    {
	if (attributeFields == null)
	    initAttributeFields();

	FieldImpl field = (FieldImpl)nameToAttributeField.get(name);
	if (field == null)
	    return null;

	if (type instanceof ComplexType)
	{
	    final ComplexType ctype = (ComplexType)type;
	    AttributeDeclaration adecl = ctype.getAttributeDeclaration(name);
	    if (adecl == null)
		adecl = schema.getAttributeDeclaration(name);

	    if (adecl == null)
		return null;

	    return adecl.getDefaultValue();
	}
	else
	{
	    return null;
	}
    }

    public Field[] getChildElementFields()
    {
	if (childElementFields == null)
	    initChildElementFields();

	return childElementFields;
    }

    /**
     * Unlike attributes, several element wildcards may exist and each one is tested. One name can
     * therefore yield the exact field plus every matching wildcard field.
     */
    public void getChildElementFields(Name name, List fields)
    {
	if (childElementFields == null)
	    initChildElementFields();

	FieldImpl field = (FieldImpl)nameToChildElementField.get(name);
	if (field != null)
	    fields.add(field);

	for (int i = firstChildElementWildcard;
	     i < childElementFields.length;
	     ++i)
	{
	    if (childElementFields[i].nameWildcard.match(name))
		fields.add(childElementFields[i]);
	}
    }

    public boolean canCheckAttributeStructure()
    {
	return true;
    }

    /**
     * The && short-circuits, so the child check runs only when the attribute check passes.
     */
    public boolean checkStructure(Field[] attrFields, int numAttrFields,
				  Item[] nodeItems, int numNodeItems)
    {
	return checkAttributeStructure(attrFields, numAttrFields,
				       nodeItems, numNodeItems) &&
	       checkElementStructure(attrFields, numAttrFields,
				     nodeItems, numNodeItems);
    }

    /**
     * fieldsToNames turns wildcard fields into representative names, so checkAttributes can
     * resolve them again through the same lookup it uses for real attribute names.
     */
    public boolean checkAttributeStructure(Field[] attrFields, int numAttrFields,
					   Item[] nodeItems, int numNodeItems)
    {
	// Ignore nodeItems.
	fieldsToNames(attrFields, numAttrFields, nameOrItemList);
	return checkAttributes(nameOrItemList, null);
    }

    /**
     * ignoreSpace is false here, but SPACE_ITEM is private and only the doGetElementStructure
     * methods add it, so items from callers never reach that branch.
     */
    public boolean checkElementStructure(Field[] attrFields, int numAttrFields,
					 Item[] nodeItems, int numNodeItems)
    {
	// Ignore attrFields.
	fieldsToNames(nodeItems, numNodeItems, nameOrItemList);
	return checkChildNodes(nameOrItemList, false, null);
    }

    /**
     * The structure is cleared once and then filled with attributes, then children. If the
     * attribute check fails, children are not examined and the structure keeps the attribute
     * entries added so far.
     */
    public boolean getStructure(Element element, boolean ignoreSpace,
				Structure structure)
    {
	structure.clear();

	return doGetAttributeStructure(element, structure) &&
	       doGetElementStructure(element, ignoreSpace, structure);
    }

    public boolean getAttributeStructure(Element element,
					 boolean ignoreSpace,
					 Structure structure)
    {
	structure.clear();
	return doGetAttributeStructure(element, structure);
    }

    public boolean getElementStructure(Element element, boolean ignoreSpace,
				       Structure structure)
    {
	structure.clear();
	return doGetElementStructure(element, ignoreSpace, structure);
    }

    /**
     * The array variants take explicit counts, so only the first numElemAttributes and
     * numElemContent entries are read and the arrays may be longer.
     */
    public boolean getStructure(Attribute[] elemAttributes, int numElemAttributes,
				Node[] elemContent, int numElemContent,
				boolean ignoreSpace,
				Structure structure)
    {
	structure.clear();

	return doGetAttributeStructure(elemAttributes, numElemAttributes,
				       elemContent, numElemContent,
				       structure) &&

	       doGetElementStructure(elemAttributes, numElemAttributes,
				     elemContent, numElemContent,
				     ignoreSpace, structure);
    }

    public boolean getAttributeStructure(Attribute[] elemAttributes, int numElemAttributes,
					 Node[] elemContent, int numElemContent,
					 boolean ignoreSpace,
					 Structure structure)
    {
	structure.clear();

	return doGetAttributeStructure(elemAttributes, numElemAttributes,
				       elemContent, numElemContent,
				       structure);
    }

    public boolean getElementStructure(Attribute[] elemAttributes, int numElemAttributes,
				       Node[] elemContent, int numElemContent,
				       boolean ignoreSpace,
				       Structure structure)
    {
	structure.clear();

	return doGetElementStructure(elemAttributes, numElemAttributes,
				     elemContent, numElemContent,
				     ignoreSpace, structure);
    }

    public AttributeType getAttributeType(Field attrField, Name name)
    {
	return doGetAttributeType(attrField, name);
    }

    public ElementType getChildElementType(Field elemField, Name name)
    {
	return doGetChildElementType(elemField, name, null);
    }

    /**
     * Passing the element lets a local type found on that element instance override the type from
     * the child declaration.
     */
    public ElementType getChildElementType(Field elemField, Element element)
    {
	return doGetChildElementType(elemField, element.getName(), element);
    }

    /**
     * Children are built before the type properties are trimmed, because isRecursiveStructure
     * needs every ancestor still tagged while the recursion runs. The root's required attributes
     * are added last; nested children get theirs inside addChild.
     */
    public Element createInstance(Name name, int flags)
    {
	Element element = new Element(name);

	if ((flags & OPTION_ADD_CHILD_ELEMENTS) != 0)
	{
	    addChildren(element, type, flags);

	    // Remove the temporary "type" properties used to detect recursion.
	    Traversal.traverse(element, typePropertyTrimmer);
	}
	else
	{
	    // Add just one child text when the content model allows text.
	    addChildText(element, type);
	}

	if ((flags & OPTION_ADD_ATTRIBUTES) != 0)
	    addRequiredAttributes(element, type, flags);

	return element;
    }

    // Private.
    ///////////////////////////////////////////////////////////////////////////

    private static final class NameAndType
    {
	public Name name;
	public Type type;

	public NameAndType(Name name, Type type)
	{
	    this.name = name;
	    this.type = type;
	}
    }

    /**
     * Fixed name in a private namespace, used as the representative when a wildcard lists no
     * included namespaces.
     */
    private static final Name A_NAME =
	Name.get(Namespace.get("http://www.obdelio.com/xmleditor/namespace/private"),
		 "x");

    /**
     * Picks one concrete name that stands for a wildcard. For example, a wildcard including
     * namespaces N1 and N2 gives N1:x, and one with no included list gives A_NAME.
     */
    private static final Name wildcardToName(NameWildcard wildcard)
    {
	Namespace namespaces[] = wildcard.getIncludedNamespaces();

	if (namespaces != null)
	    return Name.get(namespaces[0], "x");
	else
	    return A_NAME;
    }

    /**
     * Marks whitespace-only text so that checkChildNodes can decide, according to ignoreSpace,
     * whether it counts as text content.
     */
    private static final class SpaceItem implements Item
    {
    }

    private static final SpaceItem SPACE_ITEM = new SpaceItem();

    /**
     * Holds -1 until initContentType runs.
     */
    private int contentType = -1;

    /**
     * The temporary property marking the elements being built by
     * createInstance with their type.
     */
    private static final Name TYPE_PROPERTY =
	Name.get(Constants.PROPERTY_NAMESPACE, "type");

    /**
     * Layout: one field per attribute use, then the xsi fields unless the schema is a DTD, then
     * the optional wildcard at firstAttributeWildcard.
     */
    private FieldImpl[] attributeFields = null;
    private LinearHashtable nameToAttributeField = null;
    private int firstAttributeWildcard = -1;
    /**
     * Number of required attribute uses; checkAttributes must see exactly this many required
     * fields.
     */
    private int requiredAttributeCount = -1;
    private FieldImpl[] childElementFields = null;
    private LinearHashtable nameToChildElementField = null;
    /**
     * Index of the first wildcard field in childElementFields; it equals the array length when the
     * type has no element wildcard.
     */
    private int firstChildElementWildcard = -1;
    /**
     * Scratch lists reused by every check. nameOrItemList holds input names and items; nameList
     * collects only the child element names handed to the sequence check.
     */
    private SimpleList nameOrItemList = new SimpleList();
    private NameList nameList = new NameList();

    /**
     * Field items become their names; a field with no name is a wildcard field and is replaced by
     * its representative name. Non-field items such as text or comment markers are copied
     * unchanged.
     */
    private void fieldsToNames(Item[] fields, int numFields,
			       SimpleList nameOrItemList)
    {
	nameOrItemList.clear();

	for (int i = 0; i < numFields; ++i)
	{
	    Item field = fields[i];

	    if (field instanceof Field)
	    {
		FieldImpl fieldImpl = (FieldImpl)field;
		if (fieldImpl.name != null)
		    nameOrItemList.add(fieldImpl.name);
		else
		{
		    Name name = wildcardToName(fieldImpl.nameWildcard);
		    nameOrItemList.add(name);
		}
	    }
	    else
		nameOrItemList.add(field);
	}
    }

    /**
     * Complex types use their own content code. MIXED is promoted to CONTENT_TYPE_MIXED2 when the
     * particle is absent, is a group with no members, or places no constraint on its children.
     * Every other type maps to CONTENT_TYPE_DATA.
     */
    private void initContentType()
    {
	if (type instanceof ComplexType)
	{
	    final ComplexType ctype = (ComplexType)type;
	    contentType = ctype.getContentType();

	    if (contentType == ComplexType.MIXED &&
		isMixedContentParticle(ctype.getParticle()))
	    {
		contentType = CONTENT_TYPE_MIXED2;
	    }
	}
	else
	{
	    contentType = CONTENT_TYPE_DATA;
	}
    }

    /**
     * True for a missing particle or a top-level group with no members. Otherwise the particle
     * must pass isUnconstrainedChoice.
     */
    private static final boolean isMixedContentParticle(Particle particle)
    {
	if (particle == null)
	    return true;
	
	switch (particle.getType())
	{
	    case SEQUENCE:
	    {
		SequenceParticle p = (SequenceParticle)particle;
		if (p.getParticles().length == 0)
		    return true;
	    }
	    break;

	    case CHOICE:
	    {
		ChoiceParticle p = (ChoiceParticle)particle;
		if (p.getParticles().length == 0)
		    return true;
	    }
	    break;

	    case ALL:
	    {
		AllParticle p = (AllParticle)particle;
		if (p.getParticles().length == 0)
		    return true;
	    }
	    break;

	    default:
	        break;
	}

	return isUnconstrainedChoice(particle);
    }

    private static final boolean isUnconstrainedChoice(Particle particle)
    {
	// I.e. a particle repeated minOccurs="0" maxOccurs="unbounded" whose
	// items are all optional, or a single-item group wrapping such a
	// particle.

	final int minOccurs = particle.getMinOccurs();
	final int maxOccurs = particle.getMaxOccurs();

	switch (particle.getType())
	{
	    // A one-member sequence with 1..1 occurrence adds no constraint, so the test passes to its
	    // member. At 0..unbounded, its member only needs to be optional-unconstrained.
	    case SEQUENCE:
	    {
		final SequenceParticle p = (SequenceParticle)particle;
		final Particle[] particles = p.getParticles();

		if (particles.length != 1)
		    return false;

		if (minOccurs == 1 && maxOccurs == 1)
		    return isUnconstrainedChoice(particles[0]);
		if (minOccurs == 0 && maxOccurs == Particle.UNBOUNDED)
		    return isOptionalUnconstrainedChoice(particles[0]);
	    }
	    break;

	    case CHOICE:
	    {
		final ChoiceParticle p = (ChoiceParticle)particle;
		final Particle[] particles = p.getParticles();

		// Example: a choice at 0..unbounded of element a (1..1) and element b (0..unbounded)
		// passes, because each member passes isOptionalUnconstrainedChoice.
		if (minOccurs == 1 && maxOccurs == 1)
		    return particles.length == 1 &&
			   isUnconstrainedChoice(particles[0]);
		if (minOccurs == 0 && maxOccurs == Particle.UNBOUNDED)
		{
		    for (int i = 0; i < particles.length; ++i)
		    {
			if (!isOptionalUnconstrainedChoice(particles[i]))
			    return false;
		    }

		    return true;
		}
	    }
	    break;

	    case ALL:
	    {
		final AllParticle p = (AllParticle)particle;
		final Particle[] particles = p.getParticles();

		if (particles.length != 1)
		    return false;

		if (minOccurs == 1 && maxOccurs == 1)
		    return isUnconstrainedChoice(particles[0]);
		if (minOccurs == 0 && maxOccurs == Particle.UNBOUNDED)
		    return isOptionalUnconstrainedChoice(particles[0]);
	    }
	    break;

	    default:
		// A leaf particle, such as an element or wildcard, qualifies only if it is itself
		// 0..unbounded.
		return minOccurs == 0 && maxOccurs == Particle.UNBOUNDED;
	}

	// Group shapes not matched above, for example 0..1 or 1..unbounded, fall through to false.
	return false;
    }

    private static final boolean isOptionalUnconstrainedChoice(Particle particle)
    {
	// minOccurs 0 or 1, maxOccurs 1 or unbounded, and so recursively for
	// the nested particles.

	final int minOccurs = particle.getMinOccurs();
	final int maxOccurs = particle.getMaxOccurs();

	if ((minOccurs != 0 && minOccurs != 1) ||
	    (maxOccurs != 1 && maxOccurs != Particle.UNBOUNDED))
	{
	    return false;
	}

	switch (particle.getType())
	{
	    case SEQUENCE:
	    {
		final SequenceParticle p = (SequenceParticle)particle;
		final Particle[] particles = p.getParticles();

		// Sequences and all-groups qualify only with exactly one member; any other count reaches
		// the final false. A choice qualifies only if each member does, and a choice with no
		// members passes.
		if (particles.length == 1)
		    return isOptionalUnconstrainedChoice(particles[0]);
	    }
	    break;

	    case CHOICE:
	    {
		final ChoiceParticle p = (ChoiceParticle)particle;
		final Particle[] particles = p.getParticles();

		for (int i = 0; i < particles.length; ++i)
		{
		    if (!isOptionalUnconstrainedChoice(particles[i]))
			return false;
		}

		return true;
	    }

	    case ALL:
	    {
		final AllParticle p = (AllParticle)particle;
		final Particle[] particles = p.getParticles();

		if (particles.length == 1)
		    return isOptionalUnconstrainedChoice(particles[0]);
	    }
	    break;

	    default:
	        return true;
	}

	return false;
    }

    /**
     * Example for a non-DTD complex type with two attribute uses, a nillable declaration and an
     * attribute wildcard: the array has 2 + 4 + 1 = 7 slots and firstAttributeWildcard is 6.
     */
    private void initAttributeFields()
    {
	final boolean dtd = (schema.getSchemaKind() == SchemaKind.DTD);

	if (type instanceof ComplexType)
	{
	    final ComplexType ctype = (ComplexType)type;

	    final AttributeUse[] attributeUses = ctype.getAttributeUses();
	    final Wildcard attributeWildcard = ctype.getAttributeWildcard();
	    int numAttributeFields = attributeUses.length;
	    boolean nillable = false;

	    if (!dtd)
	    {
		nillable = decl.isNillable();
	        if (nillable)
		    numAttributeFields += XSI_FIELDS2.length;
		else
		    numAttributeFields += XSI_FIELDS1.length;
	    }
	    
	    // The index is set before the wildcard is counted, so it equals the array length when the
	    // type has no wildcard.
	    firstAttributeWildcard = numAttributeFields;
	    if (attributeWildcard != null)
		++numAttributeFields;

	    attributeFields = new FieldImpl[numAttributeFields];
	    nameToAttributeField = new LinearHashtable();

	    requiredAttributeCount = 0;

	    for (int i = 0; i < attributeUses.length; ++i)
	    {
		final AttributeUse attributeUse = attributeUses[i];

		final Name name = attributeUse.getName();
		final boolean required = attributeUse.isRequired();
		final FieldImpl field = new FieldImpl(name, required);

		attributeFields[i] = field;
		nameToAttributeField.put(name, field);

		if (required)
		    ++requiredAttributeCount;
	    }

	    int fieldIndex = attributeUses.length;

	    // xsi:* attributes are added only when not a DTD.
	    if (!dtd)
	    {
		final FieldImpl[] xsiFields =
		    (nillable ? XSI_FIELDS2 : XSI_FIELDS1);

		// The xsi fields are shared static instances copied by reference. They are never required,
		// so requiredAttributeCount leaves them out.
		System.arraycopy(xsiFields, 0,
				 attributeFields, fieldIndex,
				 xsiFields.length);

		for (int i = 0; i < xsiFields.length; ++i)
		{
		    final FieldImpl field = xsiFields[i];

		    nameToAttributeField.put(field.name, field);
		}

		fieldIndex += xsiFields.length;
	    }

	    if (attributeWildcard != null)
	    {
		// The wildcard field is not entered in the name table and is reached only through
		// firstAttributeWildcard.
		attributeFields[fieldIndex] =
		    new FieldImpl(attributeWildcard.nameWildcard, false);
	    }
	}
	else
	{
	    // Simple types reuse static arrays and tables that every such instance shares, so these
	    // must stay unmodified. The types have no required attributes and no wildcard.
	    if (dtd)
	    {
		attributeFields = NO_FIELDS;
		nameToAttributeField = NO_FIELD_MAP;
	    }
	    else if (decl.isNillable())
	    {
		attributeFields = XSI_FIELDS2;
		nameToAttributeField = XSI_FIELD_MAP2;
	    }
	    else
	    {
		attributeFields = XSI_FIELDS1;
		nameToAttributeField = XSI_FIELD_MAP1;
	    }

	    requiredAttributeCount = 0;
	    firstAttributeWildcard = attributeFields.length;
	}
    }

    /**
     * Named fields come from the type's element field names, followed by one field per element
     * wildcard. Simple types get NO_FIELDS, so any child element makes checkChildNodes fail.
     */
    private void initChildElementFields()
    {
	if (type instanceof ComplexType)
	{
	    final ComplexType ctype = (ComplexType)type;

	    final Name[] elementFieldNames = ctype.getElementFields();
	    final Wildcard[] elementWildcards = ctype.getElementWildcards();

	    childElementFields = 
		new FieldImpl[elementFieldNames.length + elementWildcards.length];

	    nameToChildElementField = new LinearHashtable();

	    firstChildElementWildcard = elementFieldNames.length;

	    for (int i = 0; i < elementFieldNames.length; ++i)
	    {
		final Name name = elementFieldNames[i];
		final FieldImpl field = new FieldImpl(name);

		childElementFields[i] = field;
		nameToChildElementField.put(name, field);
	    }

	    for (int i = 0; i < elementWildcards.length; ++i)
	    {
		childElementFields[elementFieldNames.length + i] =
		    new FieldImpl(elementWildcards[i].nameWildcard);
	    }
	}
	else
	{
	    childElementFields = NO_FIELDS;
	    nameToChildElementField = NO_FIELD_MAP;
	    firstChildElementWildcard = NO_FIELDS.length;
	}
    }

    /**
     * Each name is resolved by the exact table, then by the single wildcard, and an unresolved
     * name fails at once. Example: with two required uses, an element carrying one of them plus
     * xsi:type counts 1, not 2, and fails.
     */
    private boolean checkAttributes(SimpleList attributeNames, Structure structure)
    {
	if (attributeFields == null)
	    initAttributeFields();

	FieldImpl field;
	int count = 0;

	for (int i = 0; i < attributeNames.size; ++i)
	{
	    Name name = (Name)attributeNames.list[i];

	    field = (FieldImpl)nameToAttributeField.get(name);

	    if (field == null &&
		firstAttributeWildcard < attributeFields.length &&
		attributeFields[firstAttributeWildcard].nameWildcard.
		   match(name))
	    {
		field = attributeFields[firstAttributeWildcard];
	    }

	    if (field == null)
		return false;

	    if (field.required)
		++count;

	    if (structure != null)
		structure.addAttributeField(name, field);
	}

	return (count == requiredAttributeCount);
    }

    /**
     * Works in two phases. First, each child element name is resolved to a field, exact table
     * first and then the first matching wildcard in array order; names go to nameList and items
     * are reported to the structure. Second, the content rules are applied to the collected text
     * flag and names.
     */
    private boolean checkChildNodes(SimpleList childNodes, boolean ignoreSpace,
				    Structure structure)
    {
	if (childElementFields == null)
	    initChildElementFields();

	// A space item counts as text only when spaces are not ignored. In both cases it is
	// reported to the structure as a plain text item.
	boolean hasText = false;
	nameList.clear();

	for (int i = 0; i < childNodes.size; ++i)
	{
	    Object item = childNodes.list[i];

	    if (item instanceof Name)
	    {
		final Name name = (Name)item;
		FieldImpl field = (FieldImpl)nameToChildElementField.get(name);

		if (field == null)
		{
		    for (int j = firstChildElementWildcard;
			 j < childElementFields.length;
			 ++j)
		    {
			if (childElementFields[j].nameWildcard.match(name))
			{
			    field = childElementFields[j];
			    break;
			}
		    }
		}

		// Returning here leaves the structure holding the entries reported before the unknown
		// element.
		if (field == null)
		{
		    // This element isn't allowed.
		    return false;
		}

		nameList.add(name);

		if (structure != null)
		    structure.addChildNodeItem(field);
	    }
	    else // Comment, PI, Text
	    {
	        Item nonNameItem = (Item)item;

		if (nonNameItem == TextItem.INSTANCE)
		{
		    hasText = true;
		}
		else if (nonNameItem == SPACE_ITEM)
		{
		    if (!ignoreSpace)
			hasText = true;
		    nonNameItem = TextItem.INSTANCE;
		}

		if (structure != null)
		    structure.addChildNodeItem(nonNameItem);
	    }
	}

	if (type instanceof ComplexType)
	{
	    final ComplexType ctype = (ComplexType)type;

	    // Text is allowed only for DATA and MIXED content; every other complex content code
	    // rejects any text, including whitespace when it is not ignored.
	    switch (ctype.getContentType())
	    {
	    case ComplexType.DATA:
	    case ComplexType.MIXED:
		break;

	    default:
		if (hasText)
		    return false;
		break;
	    }

	    final Particle particle = ctype.getParticle();

	    if (particle == null)
	    {
	        // With no particle, and for simple types below, no child elements are allowed at all.
	        return (nameList.size == 0);
	    }
	    else
	    {
		return ctype.checkNameSequence(nameList.list, nameList.size);
	    }
	}
	else
	{
	    return (nameList.size == 0);
	}
    }

    private boolean doGetAttributeStructure(Element element, Structure structure)
    {
	nameOrItemList.clear();

	// The count test avoids creating an iterator for elements without attributes. Names are added
	// in the iterator's order.
	if (element.getAttributeCount() > 0)
	{
	    for (Iterator en = element.getAttributes(); en.hasNext();)
	    {
		Attribute attr = (Attribute)en.next();
		nameOrItemList.add(attr.name);
	    }
	}

	return checkAttributes(nameOrItemList, structure);
    }

    private boolean doGetElementStructure(Element element, boolean ignoreSpace,
					  Structure structure)
    {
	nameOrItemList.clear();

	for (Node child = element.getFirstChild();
	     child != null;
	     child = child.getNextSibling())
	{
	    // Whitespace-only text is classified with isXMLSpace. Any child type other than text,
	    // comment or processing instruction is cast to Element.
	    switch (child.getType())
	    {
	    case TEXT:
		if (((Text)child).isXMLSpace())
		    nameOrItemList.add(SPACE_ITEM);
		else
		    nameOrItemList.add(TextItem.INSTANCE);
		break;

	    case COMMENT:
		nameOrItemList.add(CommentItem.INSTANCE);
		break;

	    case PROCESSING_INSTRUCTION:
		nameOrItemList.add(ProcessingInstructionItem.INSTANCE);
		break;

	    default:
		nameOrItemList.add(((Element)child).getName());
		break;
	    }
	}

	return checkChildNodes(nameOrItemList, ignoreSpace, structure);
    }

    private boolean doGetAttributeStructure(Attribute[] elemAttributes,
					    int numElemAttributes,
					    Node[] elemContent, int numElemContent,
					    Structure structure)
    {
	nameOrItemList.clear();

	if (numElemAttributes > 0)
	{
	    for (int i = 0; i < numElemAttributes; ++i)
		nameOrItemList.add(elemAttributes[i].name);
	}

	return checkAttributes(nameOrItemList, structure);
    }

    private boolean doGetElementStructure(Attribute[] elemAttributes,
					  int numElemAttributes,
					  Node[] elemContent, int numElemContent,
					  boolean ignoreSpace,
					  Structure structure)
    {
	nameOrItemList.clear();

	for (int i = 0; i < numElemContent; ++i)
	{
	    final Node child = elemContent[i];

	    switch (child.getType())
	    {
	    case TEXT:
		if (((Text)child).isXMLSpace())
		    nameOrItemList.add(SPACE_ITEM);
		else
		    nameOrItemList.add(TextItem.INSTANCE);
		break;

	    case COMMENT:
		nameOrItemList.add(CommentItem.INSTANCE);
		break;

	    case PROCESSING_INSTRUCTION:
		nameOrItemList.add(ProcessingInstructionItem.INSTANCE);
		break;

	    default:
		nameOrItemList.add(((Element)child).getName());
		break;
	    }
	}

	return checkChildNodes(nameOrItemList, ignoreSpace, structure);
    }

    /**
     * The lookup order is the type-local declaration, then the schema-wide one, then the built-in
     * xsi types. The xsi names are compared by identity, so only the shared Name constants match.
     */
    private AttributeType doGetAttributeType(Field field, Name name)
    {
	AttributeType adecl = null;

	if (type instanceof ComplexType)
	{
	    final ComplexType ctype = (ComplexType)type;

	    adecl = ctype.getAttributeDeclaration(name);
	    if (adecl == null)
		adecl = schema.getAttributeDeclaration(name);
	}

	if (adecl == null)
	{
	    if (name == Name.XSI_NIL)
		adecl = XSI_NIL_ATTRIBUTE;
	    else if (name == Name.XSI_TYPE)
		adecl = XSI_TYPE_ATTRIBUTE;
	    else if (name == Name.XSI_SCHEMA_LOCATION)
		adecl = XSI_SCHEMA_LOCATION_ATTRIBUTE;
	    else if (name == Name.XSI_NO_NAMESPACE_SCHEMA_LOCATION)
		adecl = XSI_NO_NAMESPACE_SCHEMA_LOCATION_ATTRIBUTE;
	}

	return adecl;
    }

    /**
     * Uses the type-local declaration first, then the schema-wide one, and gives null when neither
     * exists or the type is simple. Each call creates a new instance, so its caches start empty.
     */
    private ElementType doGetChildElementType(Field field,
					      Name name, Element element)
    {
	if (type instanceof ComplexType)
	{
	    final ComplexType ctype = (ComplexType)type;

	    ElementDeclaration childDecl = ctype.getElementDeclaration(name);
	    if (childDecl == null)
		childDecl = schema.getElementDeclaration(name);

	    if (childDecl == null)
		return null;

	    return new ElementTypeImpl(schema, childDecl,
				       (element == null ? null 
				        : schema.getElementLocalType(element)));
	}
	else
	{
	    return null;
	}
    }

    /**
     * Adds one empty Text for DATA or MIXED complex types and for simple types. It adds nothing
     * for other content codes or a null type.
     */
    private void addChildText(Element parent, Type type)
    {
	if (type == null)
	    return;

	if (type instanceof ComplexType)
	{
	    final ComplexType ctype = (ComplexType)type;

	    switch (ctype.getContentType())
	    {
	    case ComplexType.DATA:
	    case ComplexType.MIXED:
		parent.appendChild(new Text());
		break;
	    }
	}
	else
	{
	    parent.appendChild(new Text());
	}
    }

    /**
     * The parent is tagged with its type before descending, so addChild calls for nested children
     * can detect cycles. The result is false only when particle expansion fails.
     */
    private boolean addChildren(Element parent, Type type, int flags)
    {
	if (type == null)
	    return true;

	parent.putProperty(TYPE_PROPERTY, type);

	if (type instanceof ComplexType)
	{
	    final ComplexType ctype = (ComplexType)type;
	    final int contentType = ctype.getContentType();

	    switch (contentType)
	    {
	    case ComplexType.EMPTY:
		return true;

	    case ComplexType.DATA:
		parent.appendChild(new Text());
		return true;

	    default:
		break;
	    }

	    final boolean addedChildren =
		addChildren(parent, ctype, ctype.getParticle(), flags);

	    // A mixed element whose particle added no children still gets one empty text child.
	    if (addedChildren &&
		contentType == ComplexType.MIXED &&
		parent.hasNoContent())
	    {
		parent.appendChild(new Text());
	    }

	    return addedChildren;
	}
	else
	{
	    parent.appendChild(new Text());
	    return true;
	}
    }

    /**
     * Builds the minimum content for one particle. minOccurs of zero adds nothing and succeeds.
     * The child count is recorded first so a failure can roll back, and after one successful pass
     * the new children are repeated to reach minOccurs.
     */
    private boolean addChildren(Element parent, ComplexType type,
				Particle particle, int flags)
    {
	boolean added = true;

	int minOccurs = particle.getMinOccurs();

	if (minOccurs <= 0)
	    return true;

	final int childCount = parent.getChildCount();

	switch (particle.getType())
	{
	case SEQUENCE:
	case ALL:
	{
	    final Particle[] particles;

	    // Sequences and all-groups add every member in order. The first member that fails stops
	    // the loop, and every child added for this particle is removed.
	    if (particle.getType() == Particle.Type.SEQUENCE)
	    {
		final SequenceParticle p = (SequenceParticle)particle;
		particles = p.getParticles();
	    }
	    else
	    {
		final AllParticle p = (AllParticle)particle;
		particles = p.getParticles();
	    }

	    for (int i = 0; i < particles.length; ++i)
	    {
		if (!addChildren(parent, type, particles[i], flags))
		{
		    added = false;
		    break;
		}
	    }

	    if (!added)
		restoreChildren(parent, childCount);
	}
	break;

	case CHOICE:
	{
	    final ChoiceParticle p = (ChoiceParticle)particle;
	    final Particle[] particles = p.getParticles();

	    // A choice with no members succeeds with no children. Several members without
	    // OPTION_MAKE_CHOICES also succeed with no children, leaving the choice open.
	    if (particles.length == 0)
	    {
	        added = true;
	    }
	    else if (particles.length != 1 && ((flags & OPTION_MAKE_CHOICES) == 0))
	    {
	        // Several choice items: add nothing.
	        added = true;
	    }
	    else
	    {
		// Choose "best" choice item.
		added = false;

		if ((flags & OPTION_FAVOR_SIMPLEST_CHOICE) != 0)
		{
		    ParticleWeight[] weights = new ParticleWeight[particles.length];

		    for (int i = 0; i < particles.length; ++i)
		    {
			Particle choiceParticle = particles[i];

			final ParticleWeight weight = new ParticleWeight();
			weight.particle = choiceParticle;
			weight.weight = particleWeight(type, choiceParticle);

			// A weight of zero means an optional member, so the choice is satisfied without adding
			// anything and the search stops with success.
			if (weight.weight == 0.0)
			{
			    added = true;
			    break;
			}

			weights[i] = weight;
		    }

		    if (!added)
		    {
			if (particles.length > 1)
			{
			    // Arrays.sort on objects is stable, so members of equal weight keep their
			    // declaration order; the lightest member is tried first.
			    Arrays.sort(weights, particleWeightCompare);
			}

			for (int i = 0; i < particles.length; ++i)
			{
			    if (addChildren(parent, type, weights[i].particle, flags))
			    {
				added = true;
				break;
			    }
			}
		    }
		}

		// Tries members in declaration order. This runs when the weighting flag is off or no
		// weighted attempt succeeded.
		if (!added)
		{
		    for (int i = 0; i < particles.length; ++i)
		    {
			if (addChildren(parent, type, particles[i], flags))
			{
			    added = true;
			    break;
			}
		    }
		}
	    }
	}
	break;

	case ELEMENT:
	{
	    final ElementParticle p = (ElementParticle)particle;
	    final NameAndType nt = getElementNameAndType(type, p);

	    added = addChild(parent, nt.name, nt.type, flags);
	}
	break;

	case WILDCARD:
	{
	    final WildcardParticle p = (WildcardParticle)particle;
	    final NameAndType nt = getElementNameAndType(type, p);

	    added = addChild(parent, nt.name, nt.type, flags);
	}
	break;

	default:
	    break;
	}

	// Example: minOccurs 3, with children at indexes 1 and 2 added by the first pass. count is 2,
	// the outer loop runs twice and appends four copies, so six children come from this particle.
	if (added && minOccurs > 1)
	{
	    final int childCount2 = parent.getChildCount();
	    final int count = childCount2 - childCount;

	    if (count > 0)
	    {
		// The added nodes are captured before copying so that the appended copies are not copied
		// again.
		final Node[] nodes = new Node[count];
		for (int i = 0, j = childCount; j < childCount2; ++i, ++j)
		    nodes[i] = parent.getChild(j);

		for (; minOccurs > 1; --minOccurs)
		{
		    for (int i = 0; i < count; ++i)
			parent.appendChild(nodes[i].copy());
		}
	    }
	}

	return added;
    }

    /**
     * Uses the type-local declaration first, then the schema-wide one. If neither exists the type
     * is null, which makes addChild skip the recursion test and add an empty child.
     */
    private NameAndType getElementNameAndType(ComplexType type, ElementParticle p)
    {
	final Name name = p.getElementName();
	ElementDeclaration decl = type.getElementDeclaration(name);
	if (decl == null)
	    decl = schema.getElementDeclaration(name);

	final Type type2 = (decl == null ? null : decl.getType());

	return new NameAndType(name, type2);
    }

    /**
     * Takes the first declaration in iteration order whose name matches the wildcard, searching
     * the type's declarations before the schema's. If none matches, it uses the wildcard's
     * representative name with a null type.
     */
    private NameAndType getElementNameAndType(ComplexType type, WildcardParticle p)
    {
	Name name;
	Type type2;

	NameWildcard wildcard = p.wildcard.nameWildcard;

	name = null;
	type2 = null;

	for (Iterator en = type.getElementDeclarations();
	     en.hasNext();)
	{
	    final ElementDeclaration elementDecl = 
		(ElementDeclaration)en.next();

	    if (wildcard.match(elementDecl.getName()))
	    {
		name = elementDecl.getName();
		type2 = elementDecl.getType();
		break;
	    }
	}

	if (name == null)
	{
	    for (Iterator en = schema.getElementDeclarations();
		 en.hasNext();)
	    {
		final ElementDeclaration elementDecl = 
		    (ElementDeclaration)en.next();

		if (wildcard.match(elementDecl.getName()))
		{
		    name = elementDecl.getName();
		    type2 = elementDecl.getType();
		    break;
		}
	    }
	}

	if (name == null)
	    name = wildcardToName(wildcard);

	return new NameAndType(name, type2);
    }

    private static final class ParticleWeight
    {
	public Particle particle;
	public double weight;
    }

    /**
     * Orders by ascending weight.
     */
    private static final class ParticleWeightCompare implements Comparator
    {
	public int compare(Object obj1, Object obj2)
	{
	    final double w1 = ((ParticleWeight)obj1).weight;
	    final double w2 = ((ParticleWeight)obj2).weight;
	    
	    return (w1 < w2 ? -1 : (w1 > w2 ? 1 : 0));
	}
    }

    private static ParticleWeightCompare particleWeightCompare =
	new ParticleWeightCompare();

    /**
     * Optional particles weigh 0. A sequence or all-group sums its members and a choice takes its
     * lightest member. Example: a required sequence of element a (simple type, name "id", 20002)
     * and element b (no type, name "x", 80001) weighs 100003.
     */
    private double particleWeight(ComplexType type, Particle particle)
    {
	if (particle.getMinOccurs() == 0)
	    return 0.0;

	double weight = 0.0;

	switch (particle.getType())
	{
	case SEQUENCE:
	case ALL:
	{
	    final Particle[] particles;

	    if (particle.getType() == Particle.Type.SEQUENCE)
	    {
		final SequenceParticle p = (SequenceParticle)particle;
		particles = p.getParticles();
	    }
	    else
	    {
		final AllParticle p = (AllParticle)particle;
		particles = p.getParticles();
	    }

	    if (particles.length == 0)
	    {
	        weight = 0.0;
	    }
	    else
	    {
		for (int i = 0; i < particles.length; ++i)
		    weight += particleWeight(type, particles[i]);
	    }
	}
	break;

	case CHOICE:
	{
	    final ChoiceParticle p = (ChoiceParticle)particle;
	    final Particle[] particles = p.getParticles();

	    if (particles.length == 0)
	    {
	        weight = 0.0;
	    }
	    else
	    {
		// -1 marks that no minimum has been taken yet; the first member's weight always replaces
		// it.
		weight = -1;

		for (int i = 0; i < particles.length; ++i)
		{
		    final double w = particleWeight(type, particles[i]);
		    if (weight < 0 || w < weight)
			weight = w;
		}

		if (weight < 0)
		    weight = 0.0;
	    }
	}
	break;

	case ELEMENT:
	{
	    final ElementParticle p = (ElementParticle)particle;
	    final NameAndType nt = getElementNameAndType(type, p);

	    weight = typeWeight(nt.type, nt.name);
	}
	break;

	case WILDCARD:
	{
	    final WildcardParticle p = (WildcardParticle)particle;
	    final NameAndType nt = getElementNameAndType(type, p);

	    weight = typeWeight(nt.type, nt.name);
	}
	break;

	default:
	    break;
	}

	return weight;
    }

    /**
     * Packs three ranks into one integer: num1 counts most, then the number of required attributes
     * capped at 9, then the local-name length capped at 99. The caps keep each part within its own
     * digits. Example: element-only content with a non-emptiable particle, three required
     * attributes and name "chapter" gives 70000 + 300 + 7 = 70307.
     */
    private static int typeWeight(Type type, Name name)
    {
	int num1;
	int num23 = 0;

	if (type == null)
	{
	    num1 = 8;
	}
	else if (! (type instanceof SimpleType))
	{
	    // Every type that is not a SimpleType is cast to ComplexType.
	    final ComplexType ctype = (ComplexType)type;

	    switch (ctype.getContentType())
	    {
	    case ComplexType.DATA:
	        num1 = 4;
		break;

	    case ComplexType.ELEMENT_ONLY:
		num1 = (ctype.getParticle().isEmptiable() ? 5 : 7);
		break;

	    case ComplexType.MIXED:
		num1 = (ctype.getParticle().isEmptiable() ? 1 : 6);
		break;

	    default:
		num1 = 3;
		break;
	    }

	    num23 = 0;
	    AttributeUse[] uses = ctype.getAttributeUses();
	    for (int i = 0; i < uses.length; ++i)
	    {
		if (uses[i].isRequired())
		    ++num23;
	    }

	    if (num23 > 9)
		num23 = 9;
	}
	else
	{
	    num1 = 2;
	    num23 = 0;
	}

	int num4 = name.localPart.length();
	if (num4 > 99)
	    num4 = 99;

	return 10000*num1 + 100*num23 + num4;
    }

    /**
     * The child is appended before its content is built, so isRecursiveStructure can walk up from
     * it. It is removed again if building fails, and attributes are added only after success.
     */
    private boolean addChild(Element parent, Name name, Type type, int flags)
    {
	// Prevent infinite recursion (infinite growth) when the content model
	// is recursive (cyclic).
	if (type != null && isRecursiveStructure(parent, type))
	    return false;

	final Element child = new Element(name);

	parent.appendChild(child);

	if (!addChildren(child, type, flags))
	{
	    parent.removeChild(child);
	    return false;
	}

	if ((flags & OPTION_ADD_ATTRIBUTES) != 0)
	    addRequiredAttributes(child, type, flags);

	return true;
    }

    /**
     * Walks up only while elements carry TYPE_PROPERTY, so the walk ends at the first element
     * outside the subtree being built. Example: type T requiring a child of type T gets that child
     * refused, and the enclosing sequence rolls back.
     */
    private static final boolean isRecursiveStructure(Element element,
						      Type type)
    {
	boolean recursive = false;

	while (element != null)
	{
	    Object obj = element.getProperty(TYPE_PROPERTY);
	    if (obj == null)
		break;
	    else if (obj == type)
	    {
		recursive = true;
		break;
	    }

	    element = element.getParentElement();
	}

	return recursive;
    }

    /**
     * Removes children from the end until childCount remain. This works because the builder only
     * ever appends.
     */
    private static final void restoreChildren(Element element, int childCount)
    {
	for (int n = element.getChildCount(); n > childCount; --n)
	    element.removeChild(element.getLastChild());
    }

    /**
     * Only required uses of complex types get attributes. The value is either empty or "???"
     * according to OPTION_EMPTY_ATTRIBUTES. With OPTION_GENERATE_IDS, an attribute whose declared
     * data type is an IDType gets a generated unique id.
     */
    private void addRequiredAttributes(Element element, Type type, int flags)
    {
	if (type == null)
	    return;

	if (type instanceof ComplexType)
	{
	    final ComplexType ctype = (ComplexType)type;

	    AttributeUse[] uses = ctype.getAttributeUses();
	    boolean uniqueIDs = ((flags & OPTION_GENERATE_IDS) != 0);
	    boolean emptyValues = ((flags & OPTION_EMPTY_ATTRIBUTES) != 0);

	    for (int i = 0; i < uses.length; ++i)
	    {
		AttributeUse use = uses[i];
		if (use.isRequired())
		{
		    Name name = use.getName();
		    String value = (emptyValues ? "" : "???");

		    if (uniqueIDs)
		    {
			AttributeDeclaration adecl = 
			    ctype.getAttributeDeclaration(name);
			if (adecl == null)
			    adecl = schema.getAttributeDeclaration(name);

			if (adecl != null)
			{
			    DataType type2 = adecl.getDataType();
			    if (type2 instanceof IDType)
				value = DocumentTypeUtil.generateUniqueId();
			}
		    }

		    element.putAttribute(name, value);
		}
	    }
	}
    }

    // Special AttributeType instances for the xsi:* attributes.
    // ------------------------------------------------------------------------

    private static final class XSIAttributeType implements AttributeType
    {
	private DataType dataType;

	public XSIAttributeType(DataType dataType)
	{
	    this.dataType = dataType;
	}

	public DataType getAttributeDataType()
	{
	    return dataType;
	}

	public Data getAttributeDefaultValue()
	{
	    return null;
	}

	public Data getAttributeFixedValue()
	{
	    return null;
	}
    }

    private static final XSIAttributeType XSI_NIL_ATTRIBUTE =
	new XSIAttributeType(BooleanType.BASE);

    private static final XSIAttributeType XSI_TYPE_ATTRIBUTE =
	new XSIAttributeType(QNameType.BASE);

    private static final XSIAttributeType XSI_SCHEMA_LOCATION_ATTRIBUTE =
	new XSIAttributeType(new ListType(AnyURIType.BASE));

    private static final XSIAttributeType XSI_NO_NAMESPACE_SCHEMA_LOCATION_ATTRIBUTE =
	new XSIAttributeType(AnyURIType.BASE);

    private static final FieldImpl[] NO_FIELDS = new FieldImpl[0];

    /**
     * The loop fills this table from NO_FIELDS, which is empty, so every lookup misses.
     */
    private static LinearHashtable NO_FIELD_MAP = new LinearHashtable();

    static
    {
	for (int i = 0; i < NO_FIELDS.length; ++i)
	{
	    final FieldImpl field = NO_FIELDS[i];
	    NO_FIELD_MAP.put(field.name, field);
	}
    }

    /**
     * The three optional xsi fields offered to every element outside a DTD.
     */
    private static final FieldImpl[] XSI_FIELDS1 =
    {
        new FieldImpl(Name.XSI_TYPE, false),
        new FieldImpl(Name.XSI_SCHEMA_LOCATION, false),
        new FieldImpl(Name.XSI_NO_NAMESPACE_SCHEMA_LOCATION, false)
    };

    private static LinearHashtable XSI_FIELD_MAP1 = new LinearHashtable();

    static
    {
	for (int i = 0; i < XSI_FIELDS1.length; ++i)
	{
	    final FieldImpl field = XSI_FIELDS1[i];
	    XSI_FIELD_MAP1.put(field.name, field);
	}
    }

    /**
     * Adds xsi:nil for nillable declarations and reuses the three instances above, so a field
     * found through either table is the same object. XSI_FIELDS1 is declared earlier, so it is
     * already initialized here.
     */
    private static final FieldImpl[] XSI_FIELDS2 =
    {
        XSI_FIELDS1[0],
        XSI_FIELDS1[1],
        XSI_FIELDS1[2],
        new FieldImpl(Name.XSI_NIL, false)
    };

    private static LinearHashtable XSI_FIELD_MAP2 = new LinearHashtable();

    static
    {
	for (int i = 0; i < XSI_FIELDS2.length; ++i)
	{
	    final FieldImpl field = XSI_FIELDS2[i];
	    XSI_FIELD_MAP2.put(field.name, field);
	}
    }

    // Private typePropertyTrimmer.

    private static final Traversal.Handler
    typePropertyTrimmer = new Traversal.HandlerBase()
    {
	public Object enterElement(Element element)
	{
	    element.removeProperty(TYPE_PROPERTY);
	    return null;
	}
    };
}
