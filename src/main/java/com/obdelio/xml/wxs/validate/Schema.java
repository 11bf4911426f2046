package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.validate.AttributeDefaultValue;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.IdEntry;
import com.obdelio.xml.validate.IdRefItem;
import com.obdelio.xml.validate.SchemaKind;
import com.obdelio.xml.validate.SubDocumentType;
import com.obdelio.xml.wxs.datatype.Value;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A W3C XML Schema used as a subdocument type. Holds the global element
 * declarations, attribute declarations, types and notations of the schema.
 */
public abstract class Schema implements Serializable, SubDocumentType {
	/**
	 * Adds the specified element declaration to this schema.
	 * 
	 * @return the previous value associated with the name, or null if there
	 *         was no mapping for the name.
	 */
	public ElementDeclaration addElementDeclaration(ElementDeclaration decl) {
		// Keys are compared by reference (the maps are IdentityHashMaps), so a declaration is
		// replaced only when the very same Name instance is used again.
		return elementDeclarations.put(decl.name, decl);
	}

	/**
	 * Adds the specified attribute declaration to this schema.
	 * 
	 * @return the previous value associated with the name, or null if there
	 *         was no mapping for the name.
	 */
	public AttributeDeclaration
	addAttributeDeclaration(AttributeDeclaration decl) {
		return attributeDeclarations.put(decl.name, decl);
	}

	/**
	 * Adds the specified type to this schema.
	 * 
	 * @return the previous value associated with the name, or null if there
	 *         was no mapping for the name.
	 */
	public Type addType(Type ty) {
		return types.put(ty.name, ty);
	}

	/**
	 * Adds the specified notation to this schema.
	 * 
	 * @return the previous value associated with the name, or null if there
	 *         was no mapping for the name.
	 */
	public Notation addNotation(Notation not) {
		return notations.put(not.name, not);
	}

	/**
	 * Sets the prefixes declared by this schema.
	 */
	public void setDeclaredPrefixes(PrefixEntry[] declaredPrefixes) {
		this.declaredPrefixes = declaredPrefixes;
	}

	/**
	 * Sets the URLs of the schema's source file(s). A null argument is
	 * treated as an empty array.
	 */
	public void setURLs(URL[] urls) {
		if (urls == null) {
			this.urls = new URL[0];
		} else {
			this.urls = urls;
		}
	}

	/**
	 * Given a fully qualified element name, {@code getElementDeclaration}
	 * returns the corresponding element declaration. <code>null</code> is
	 * returned if this schema doesn't contain such element declaration.
	 */
	public ElementDeclaration getElementDeclaration(Name name) {
		return elementDeclarations.get(name);
	}

	public int getElementDeclarationCount() {
		return elementDeclarations.size();
	}

	public Iterator<ElementDeclaration> getElementDeclarations() {
		return elementDeclarations.values().iterator();
	}

	/**
	 * Given a fully qualified attribute name, {@code
	 * getAttributeDeclaration} returns the corresponding attribute
	 * declaration. <code>null</code> is returned if this schema doesn't
	 * contain such attribute declaration.
	 */
	public AttributeDeclaration getAttributeDeclaration(Name name) {
		return attributeDeclarations.get(name);
	}

	public int getAttributeDeclarationCount() {
		return attributeDeclarations.size();
	}

	public Iterator<AttributeDeclaration> getAttributeDeclarations() {
		return attributeDeclarations.values().iterator();
	}

	/**
	 * Given a fully qualified type name, {@code findType} returns the
	 * corresponding SimpleType or ComplexType. Built-in types are searched, too.
	 * <code>null</code> is returned if the type was not found.
	 */
	public Type findType(Name name) {
		// Built-in types are looked up first, so a schema type with the same Name as a built-in
		// type is never returned here; getType still finds it.
		Type ty = BuiltInType.get(name);

		if (ty != null)
			return ty;
		else
			return types.get(name);
	}

	/**
	 * Given a fully qualified type name, {@code getType} returns the
	 * corresponding SimpleType or ComplexType. Built-in types are not searched.
	 * <code>null</code> is returned if the type was not found.
	 */
	public Type getType(Name name) {
		return types.get(name);
	}

	public int getTypeCount() {
		return types.size();
	}

	public Iterator<Type> getTypes() {
		return types.values().iterator();
	}

	/**
	 * Given a fully qualified notation name, {@code getNotation} returns the
	 * corresponding notation. <code>null</code> is returned if this schema
	 * doesn't contain such notation.
	 */
	public Notation getNotation(Name name) {
		return notations.get(name);
	}

	public int getNotationCount() {
		return notations.size();
	}

	public Iterator<Notation> getNotations() {
		return notations.values().iterator();
	}

	/**
	 * Validates the root element of the specified document.
	 * 
	 * @return an array of validation errors or an empty array.
	 */
	public ValidationError[] validate(Document doc) {
		ValidationErrors errors = new ValidationErrors();
		validate(doc.getRootElement(), errors);
		return errors.toArray();
	}

	/**
	 * Validates the specified element, its identity constraints and its IDs.
	 * 
	 * @return null in case of having a validation error (or more).
	 */
	protected Object validate(Element root, ValidationErrors errors) {
		Object info = null;

		Type ty = findElementType(root, root);

		if (ty == null) {
			errors.append(root, "cvc-type.1", Msg.msg("elementTypeNotFound"));
		} else {
			// Identity constraints and IDs are checked only when type validation succeeded.
			info = ty.validate(root, true, this, errors);
			if (info != null) {
				// Both checks run before either result is tested, so errors from each are reported
				// even when the other one fails.
				boolean identityConstraintsOk = checkIdentityConstraints(root, root, errors);
				boolean idsOk = checkIds(root, root, errors);
				if (!identityConstraintsOk || !idsOk)
					info = null; // 'root' is NOT valid.
			}
		}

		return info;
	}

	/**
	 * Checks if IDs and IDREFs are OK.
	 */
	protected boolean checkIds(Element root, Element ancestor, ValidationErrors errors) {
		HashMap<String, IdEntry> table = new HashMap<String, IdEntry>();
		ArrayList<IdRefItem> list = new ArrayList<IdRefItem>();

		IdCollector collector = new IdCollector(this);
		collector.collect(root, ancestor, table, list);

		boolean ok = true;

		for (IdEntry entry : table.values()) {
			// The first element carrying an ID is not flagged; each later one gets its own error
			// pointing back to it. Three elements with ID "a" give two errors.
			if (entry.elements.length > 1) {
				Element[] elems = entry.elements;
				int count = elems.length;
				Element first = elems[0];

				// Ensures that the appropriate error is bound to each
				// element with a duplicated ID.
				for (int k = 1; k < count; k++) {
					ValidationError error = errors.append(elems[k],
							"cvc-id.2", Msg.msg("multiplyDefinedID",
									entry.id));
					error.detailId = "DUPLICATE_ID";
					error.detailValues = new Object[] { entry.id, first };

					ok = false;
				}
			}
		}

		int count = list.size();

		if (count > 0) {
			for (int i = 0; i < count; i++) {
				IdRefItem item = list.get(i);

				for (String idRef : item.idRefs) {
					// Each IDREF token without a matching ID gets a separate error, so the same
					// missing ID referenced twice is reported twice.
					if (!table.containsKey(idRef)) {
						ValidationError error = errors.append(item.element,
								"cvc-id.1", Msg.msg(
										"referenceToUndefinedID", idRef));
						error.detailId = "BROKEN_IDREF";
						error.detailValues = new Object[] { idRef };

						ok = false;
					}
				}
			}
		}

		return ok;
	}

	/**
	 * Checks if identity constraints are satisfied.
	 */
	protected boolean checkIdentityConstraints(Element root, Element ancestor,
			ValidationErrors errors) {
		IdentityConstraintChecker checker = new IdentityConstraintChecker(this);
		return checker.check(root, ancestor, errors);
	}

	/**
	 * Finds the Element type of an Element contained in the scope associated
	 * with an ancestor Element. An Element is contained in the scope of itself.
	 * 
	 * @see #findElementDeclaration
	 */
	public Type findElementType(Element elem, Element ancestor) {
		// Counts the nodes from elem up to ancestor inclusive, or up to the top of the tree if
		// ancestor is not above elem. This only sizes path.
		int count = 0;

		for (Tree t = elem; t != null; t = t.getParent()) {
			++count;
			if (t == ancestor)
				break;
		}

		Element[] path = new Element[count];

		Type ty = null;
		count = 0;

		// Walks up until an element with a local type or the ancestor.
		for (Tree t = elem; t instanceof Element; t = t.getParent()) {
			path[count++] = (Element) t;
			ty = getElementLocalType((Element) t);

			if (ty != null || t == ancestor)
				break;
		}

		if (ty == null) {
			// Without any xsi:type, the walk must have ended at ancestor; otherwise ancestor is
			// not an ancestor of elem.
			if (path[count - 1] != ancestor) {
				throw new IllegalArgumentException(Msg.msg("notAnAncestor",
						ancestor.getLabel(), elem.getLabel()));
			}

			ElementDeclaration edecl = getElementDeclaration(ancestor.getName());

			if (edecl == null)
				return null;

			ty = edecl.type;
		}

		// Walks back down, resolving each child in its parent's complex type: the local
		// declaration first, else the global one. With path a/b/c, elem c and ancestor a, path is
		// [c, b, a] and count is 3: i=2 resolves b in a's type, i=1 resolves c in b's type. A
		// simple type or an unknown child makes the result null.
		for (int i = count - 1; i >= 1; --i) {
			ElementDeclaration edecl = null;

			if (ty instanceof ComplexType) {
				ComplexType ct = (ComplexType) ty;
				Name qname = path[i - 1].getName();

				if (ct.containsElementField(qname)) {
					edecl = ct.getElementDeclaration(qname);
					if (edecl == null) // in-scope element
						edecl = getElementDeclaration(qname);
				}
			}

			if (edecl == null)
				return null;

			ty = edecl.type;
		}

		return ty;
	}

	/**
	 * Returns the local type associated with the given Element.
	 * 
	 * @return the type named by the xsi:type attribute, or null if this
	 *         attribute is missing or its type is not found.
	 */
	public Type getElementLocalType(Element elem) {
		// An xsi:type that cannot be parsed or names no known type yields null, so the caller
		// falls back to the declared type.
		String ltn = elem.getAttribute(Name.XSI_TYPE);

		if (ltn == null)
			return null;

		// elem is passed so that the prefix of the xsi:type value is resolved in elem's scope.
		Name qn = Name.parse(ltn, false, elem);

		return ((qn == null) ? null : findType(qn));
	}

	/**
	 * Same as {@code findElementType} but returns an ElementDeclaration.
	 * 
	 * @see #findElementType
	 */
	public ElementDeclaration findElementDeclaration(Element elem,
			Element ancestor) {
		Name qn = elem.getName();

		if (elem == ancestor)
			return getElementDeclaration(qn);

		Tree parent = elem.getParent();
		if (parent == null)
			return null;
		// A root element is resolved against the global declarations, whatever ancestor is.
		if (parent instanceof Document)
			return getElementDeclaration(qn);

		Type ty = findElementType((Element) parent, ancestor);
		if (ty == null || ty instanceof SimpleType)
			return null;

		ComplexType ct = (ComplexType) ty;
		ElementDeclaration edecl = null;

		if (ct.containsElementField(qn)) {
			edecl = ct.getElementDeclaration(qn);
			if (edecl == null) // in-scope element
				edecl = getElementDeclaration(qn);
		}

		return edecl;
	}

	/**
	 * Finds the AttributeDeclaration of an Attribute of an Element contained in
	 * the scope associated with an ancestor Element. An Element is contained in
	 * the scope of itself.
	 */
	public AttributeDeclaration findAttributeDeclaration(Element elem,
			Element ancestor, Name qname) {
		Type ty = findElementType(elem, ancestor);

		if (ty == null || ty instanceof SimpleType)
			return null;

		ComplexType ct = (ComplexType) ty;
		AttributeDeclaration adecl = null;

		if (ct.containsAttributeField(qname)) {
			adecl = ct.getAttributeDeclaration(qname);
			// Attribute declarations made by reference are found among the global declarations.
			if (adecl == null) // in-scope attribute
				adecl = getAttributeDeclaration(qname);
		}

		return adecl;
	}

	// +-----------------------------------------------------------------------
	// | Implementation of SubDocumentType.
	// +----------------------------------------------------------------------

	public SchemaKind getSchemaKind() {
		return SchemaKind.WXS;
	}

	public URL[] getSchemaURLs() {
		return urls;
	}

	public PrefixEntry[] getSchemaDeclaredPrefixes() {
		return declaredPrefixes;
	}

	/**
	 * Errors are returned even when validation produced no result.
	 */
	public Diagnostic[] checkDocument(Element doc) {
		ValidationErrors errors = new ValidationErrors();
		validate(doc, errors);
		return errors.toArray();
	}

	public ElementType getElementType(Element elem, Element ancestor) {
		ElementDeclaration decl = findElementDeclaration(elem, ancestor);
		if (decl == null)
			return null;

		Type localType = getElementLocalType(elem);

		return new ElementTypeImpl(this, decl, localType);
	}

	public String getElementAttribute(Element elem, Element ancestor, Name name,
			AttributeDefaultValue callback) {
		// Precedence: the explicit attribute, then the callback, then the schema default.
		String value = elem.getAttribute(name);

		if (value == null && callback != null) {
			value = callback.getAttributeDefaultValue(elem, name);
		}

		if (value == null) // still undefined
		{
			AttributeDeclaration decl = findAttributeDeclaration(elem, ancestor,
					name);

			if (decl != null) {
				Value defaultVal = decl.defaultValue;
				if (defaultVal != null)
					value = defaultVal.toString(elem);
			}
		}

		return value;
	}

	public String lookupElementAttribute(Element elem, Element ancestor,
			Name name, AttributeDefaultValue callback) {
		String value = elem.getAttribute(name);

		if (value != null) {
			return value;
		} else {
			if (callback != null) {
				value = callback.getAttributeDefaultValue(elem, name);
				if (value != null)
					return value;
			}
		}

		// Unlike findElementType, this walk never returns null for an unresolvable type. It uses
		// ComplexType.ANY instead, so a default can still be found further down.
		int count = 0;
		for (Tree t = elem; t != null; t = t.getParent()) {
			++count;
			if (t == ancestor)
				break;
		}

		Element[] path = new Element[count];

		count = 0;
		for (Tree t = elem; t instanceof Element; t = t.getParent()) {
			path[count++] = (Element) t;
			if (t == ancestor)
				break;
		}

		if (path[count - 1] != ancestor)
			throw new IllegalArgumentException(Msg.msg("notAnAncestor",
					ancestor.getLabel(), elem.getLabel()));

		// Resolution starts from ancestor's own xsi:type, then uses each child's xsi:type when
		// present.
		Type ty = getElementLocalType(ancestor);
		if (ty == null) // no local type
		{
			ElementDeclaration decl = getElementDeclaration(ancestor
					.getName());
			ty = (decl == null) ? ComplexType.ANY : decl.type;
		}

		// Walks down from the ancestor to elem, resolving each type.
		for (int i = count - 1; i >= 1; --i) {
			// The value found on a lower element overrides the one found on a higher element, so
			// the nearest element that defines the attribute wins.
			String value2 = getAttributeDefaulted(path[i], name, callback,
					ty);
			if (value2 != null)
				value = value2;

			Type ty2 = getElementLocalType(path[i - 1]);
			if (ty2 == null) {
				// Replaced by ANY so the cast below cannot fail.
				if (ty instanceof SimpleType)
					ty = ComplexType.ANY;

				ComplexType ct = (ComplexType) ty;
				Name qname = path[i - 1].getName();
				ElementDeclaration edecl = null;

				if (ct.containsElementField(qname)) {
					edecl = ct.getElementDeclaration(qname);
					if (edecl == null) // in-scope element
						edecl = getElementDeclaration(qname);
				}

				ty2 = (edecl == null) ? ComplexType.ANY : edecl.type;
			}

			ty = ty2;
		}

		// elem's explicit and callback values were already returned above, so only elem's schema
		// default can apply here. It overrides any value found on an ancestor.
		String value2 = getAttributeDefaulted(elem, name, callback, ty);
		if (value2 != null)
			value = value2;

		return value;
	}

	// Returns null if undefined.
	private final String getAttributeDefaulted(Element elem, Name name,
			AttributeDefaultValue callback, Type type) {
		String value = elem.getAttribute(name);

		if (value == null && callback != null) {
			value = callback.getAttributeDefaultValue(elem, name);
		}

		if (value == null && type instanceof ComplexType) {
			ComplexType ct = (ComplexType) type;
			AttributeDeclaration decl = null;

			// Only attributes used by this complex type supply a default.
			if (ct.getAttributeUse(name) != null) // AttributeUse
			{
				decl = ct.getAttributeDeclaration(name);
				if (decl == null) // in-scope attribute
					decl = getAttributeDeclaration(name);
			}

			if (decl != null) {
				Value defaultVal = decl.defaultValue;
				if (defaultVal != null)
					value = defaultVal.toString(elem);
			}
		}

		return value;
	}

	public Element[] findElementById(Element ancestor, Element elem,
			String id, boolean first) {
		IdFinder finder = new IdFinder(this);
		return finder.find(ancestor, elem, id, first);
	}

	public void collectIds(Element ancestor, Element elem,
			Map<String, IdEntry> table) {
		// The table is emptied first; passing a null list collects IDs only.
		if (!table.isEmpty())
			table.clear();

		IdCollector collector = new IdCollector(this);
		collector.collect(ancestor, elem, table, null);
	}

	public void collectIdRefs(Element ancestor, Element elem,
			List<IdRefItem> list) {
		// The list is emptied first; passing a null table collects IDREFs only.
		if (!list.isEmpty())
			list.clear();

		IdCollector collector = new IdCollector(this);
		collector.collect(ancestor, elem, null, list);
	}

	// +-----------------------------------------------------------------------
	// | Instance variables.
	// +-----------------------------------------------------------------------

	private IdentityHashMap<Name, ElementDeclaration> elementDeclarations =
		new IdentityHashMap<Name, ElementDeclaration>();

	/**
	 * Like elementDeclarations, these maps match a Name only by identity, never by equals.
	 */
	private IdentityHashMap<Name, AttributeDeclaration> attributeDeclarations =
		new IdentityHashMap<Name, AttributeDeclaration>();

	private IdentityHashMap<Name, Type> types =
		new IdentityHashMap<Name, Type>();

	private IdentityHashMap<Name, Notation> notations =
		new IdentityHashMap<Name, Notation>();

	/**
	 * Stays null until setDeclaredPrefixes is called.
	 */
	private PrefixEntry[] declaredPrefixes = null;
	/**
	 * Never null: setURLs turns null into an empty array.
	 */
	private URL[] urls = new URL[0];
}
