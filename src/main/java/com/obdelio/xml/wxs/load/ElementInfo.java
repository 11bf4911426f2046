/*
 * Builds the load-time form of an element declaration or element reference from its schema
 * element, then turns it into validator objects. init reads the attributes and the direct
 * children: an inline complex or simple type, and unique, key and keyref constraints. It also
 * reports structural errors. toElementDeclaration resolves the type and the value constraint into
 * an ElementDeclaration. toElementDeclaration2 then checks that type against the substitution
 * group head. toParticle and toParticle2 serve the element where it appears inside a content
 * model. init must run first, because the later methods read only the fields it fills, and they
 * resolve names through the LoadState they are given.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.IDType;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.validate.ComplexType;
import com.obdelio.xml.wxs.validate.ElementDeclaration;
import com.obdelio.xml.wxs.validate.ElementParticle;
import com.obdelio.xml.wxs.validate.IdentityConstraint;
import com.obdelio.xml.wxs.validate.Particle;
import com.obdelio.xml.wxs.validate.Type;

import java.util.IdentityHashMap;

final class ElementInfo extends Info {
    // Declaration.
    public boolean abstract_ = false; // true, false
    /**
     * Holds bits tested against EXTENSION and RESTRICTION. Only those two bits are carried into
     * the ElementDeclaration and the derivation check.
     */
    public int block = 0; // bit mask
    public int final_ = 0; // bit mask
    public String default_ = null; // String or null
    public String fixed = null; // String or null
    public int minOccurs = 1;
    public int maxOccurs = 1;
    /**
     * Stays false unless init finds a nillable attribute. Reference checks in init test for the
     * attribute itself, not this field.
     */
    public boolean nillable; // true, false
    // You usually find name, ref, substitutionGroup or type filled in ...
    public Name ref = null; // a qualified name or null.
    public Name substitutionGroup = null; // a qualified name or null.
    public Name type = null; // a qualified name or null.
    // ... or inlined ...
    public TypeInfo typeInfo = null; // TypeInfo or null.
    // ... or default.

    // Identity-constraint definitions (keyOrKeyrefOrUnique).
    public IdentityConstraintInfo[] identityConstraintInfo = null;

    public ElementInfo(Info parent) {
        super(parent);
    }

    /**
     * Appends ici after the existing entries, so constraints keep document order. Each call
     * allocates a new array one slot longer than the last.
     */
    public void add(IdentityConstraintInfo ici) {
        if (identityConstraintInfo == null) {
            identityConstraintInfo = new IdentityConstraintInfo[1];
            identityConstraintInfo[0] = ici;
        } else {
            IdentityConstraintInfo[] temp =
                new IdentityConstraintInfo[identityConstraintInfo.length + 1];
            System.arraycopy(identityConstraintInfo, 0, temp, 0,
                             identityConstraintInfo.length);
            temp[identityConstraintInfo.length] = ici;
            identityConstraintInfo = temp;
        }
    }

    public void init(Element element, SchemaInfo schemaInfo,
                     LoadContext loadContext, SchemaErrors errors, SchemaErrors loadErrors) {
        super.init(element, schemaInfo, loadContext, errors, loadErrors);

        // This is the namespace that the name attribute is qualified with when the name is built
        // below.
        Namespace namespace =
            getTargetNamespace(element, false, schemaInfo);

        // NCName + targetNamespace, or null.
        name = getNCNameAttribute(element, _NAME, namespace, null);

        abstract_ = getBooleanAttribute(element, _ABSTRACT, false);
        // If block or final is absent, the schema-wide blockDefault or finalDefault is used.
        block = getBlockAttribute(element, _BLOCK, schemaInfo.blockDefault);
        final_ = getFinalAttribute(element, _FINAL, schemaInfo.finalDefault);
        // Both values are kept as raw strings. They are parsed only in toElementDeclaration, once
        // the type is known.
        default_ = element.getAttribute(_DEFAULT);
        fixed = element.getAttribute(_FIXED);
        minOccurs = getNonNegativeIntAttribute(element, _MIN_OCCURS, 1);
        maxOccurs = getMaxOccursAttribute(element, _MAX_OCCURS, 1);
        nillable = getBooleanAttribute(element, _NILLABLE, false);
        // A QName, resolved using in-scope namespaces, or null.
        ref = getQNameAttribute(element, _REF, null);
        // A QName, resolved using in-scope namespaces, or null.
        substitutionGroup =
            getQNameAttribute(element, _SUBSTITUTION_GROUP, null);
        // Names are compared by identity. An element that names itself as its own head is treated
        // as having no head.
        if (substitutionGroup == name) {
            // Avoid possible trouble with recursive substitutionGroups
            // later.
            substitutionGroup = null;
        }

        // A QName, resolved using in-scope namespaces, or null.
        type = getQNameAttribute(element, _TYPE, null);

        // Only direct children are scanned. A second complexType or simpleType child replaces
        // typeInfo, and children with other tags are ignored.
        Node node = element.getFirstChild();
        while (node != null) {
            // 4: element node.
            if (node.getType() == Node.Type.ELEMENT) {
                Element child = (Element) node;
                // This local name shadows the name field inside the loop. The comparisons below
                // test the child's tag, not the declared name.
                Name name = child.getName();

                if (name == XSD_COMPLEX_TYPE) {
                    typeInfo = new ComplexTypeInfo(this);
                    typeInfo.init(child, schemaInfo, loadContext, errors, loadErrors);
                } else if (name == XSD_SIMPLE_TYPE) {
                    typeInfo = new SimpleTypeInfo(this);
                    typeInfo.init(child, schemaInfo, loadContext, errors, loadErrors);
                } else if (name == XSD_UNIQUE) {
                    UniqueInfo info = new UniqueInfo(this);
                    info.init(child, schemaInfo, loadContext, errors, loadErrors);
                    add(info);
                } else if (name == XSD_KEY) {
                    KeyInfo info = new KeyInfo(this);
                    info.init(child, schemaInfo, loadContext, errors, loadErrors);
                    add(info);
                } else if (name == XSD_KEYREF) {
                    KeyrefInfo info = new KeyrefInfo(this);
                    info.init(child, schemaInfo, loadContext, errors, loadErrors);
                    add(info);
                }
            }

            node = node.getNextSibling();
        }

        // Both values stay set after this error. toElementDeclaration then uses fixed and ignores
        // default.
        if (default_ != null && fixed != null) {
            errors.append(this, "src-element.1", "inconsistentFixed");
        }

        // The name and ref rules apply only to local particles. Declarations whose parent is the
        // schema itself, or a redefine, skip them.
        if ( !(parent instanceof SchemaInfo) && !(parent instanceof RedefineInfo) ) {
            if (name == null && ref == null) {
                errors.append(this, "src-element.2.1", "missingName");
            }
            if (name != null && ref != null) {
                errors.append(this, "src-element.2.1", "inconsistentName");
            }
            // hasAttribute is used for nillable, form, block and final because those fields always
            // hold a value, default or not, and so cannot show whether the attribute was written.
            if (ref != null &&
                (   typeInfo != null
                 || identityConstraintInfo != null
                 || element.hasAttribute(_NILLABLE)
                 || default_ != null
                 || fixed != null
                 || element.hasAttribute(_FORM)
                 || element.hasAttribute(_BLOCK)
                 || element.hasAttribute(_FINAL)
                 || type != null)) 
            {
                errors.append(this, "src-element.2.2", "inconsistentForm2");
            }
        }

        // Giving both a type attribute and an inline type is reported. typeInfo still wins in
        // toElementDeclaration.
        if (type != null && typeInfo != null) {
            errors.append(this, "src-element.3", "inconsistentType2");
        }
    }

    /**
     * The type comes from the inline typeInfo first, then the named type, and otherwise
     * ComplexType.ANY, unless a substitution head provides one. The result is null when the type
     * cannot be resolved, when the value constraint is not allowed or does not parse, or when any
     * identity constraint fails to convert.
     */
    public ElementDeclaration toElementDeclaration(LoadState loadState) {
        Type type_ = null;
        if (typeInfo != null) {
            type_ = typeInfo.toType(loadState);
        } else if (type != null) {
            type_ = loadState.getType(type, this, "e-props-correct.1");
        } else {
            // No type given: default to ComplexType.ANY.

            type_ = ComplexType.ANY;

            if (substitutionGroup != null) {
                // Use the type of the first head in the substitutionGroup
                // chain which declares a type.

                Name name = substitutionGroup;
                // Used as a set of the heads already visited, keyed by identity, so a cycle among
                // heads ends the walk.
                IdentityHashMap seen = new IdentityHashMap();
                // Example: this element names head B, which has no type, and B names head C, typed
                // xs:string. B is skipped through its substitutionGroup, C has a type, and so this
                // element gets C's declared type.
                while (name != null) {
                    ElementInfo elementInfo =
                        loadState.getElementInfo(name, this,
                                                "e-props-correct.1");
                    // An unknown head name makes the whole declaration fail, not fall back to ANY.
                    if (elementInfo == null) {
                        type_ = null; // e-props-correct.1
                        break;
                    }

                    // A chain that loops back to this element or to a head already seen stops
                    // here and keeps ComplexType.ANY.
                    if (elementInfo == this || seen.put(elementInfo, elementInfo) != null) {
                        break; // most likely, infinite recursion
                    }

                    // A head with neither an inline nor a named type passes the walk on to its own
                    // head.
                    if (   elementInfo.typeInfo == null
                        && elementInfo.type == null)
                    {
                        name = elementInfo.substitutionGroup;
                        continue;
                    }

                    // The head's declaration is built through LoadState, so the head's own
                    // resolution rules decide which type is used.
                    ElementDeclaration eltDecl =
                        loadState.getElementDeclaration(name, this,
                                                        "e-props-correct.1");
                    if (eltDecl == null) {
                        type_ = null; // e-props-correct.1
                    } else {
                        type_ = eltDecl.getType();
                    }
                    break;
                }
            }
        }

        if (type_ == null) {
            return null;
        }
        
        // After this block, defaultOrFixed holds the parsed value, the raw string for a mixed
        // complex type, or null when neither default nor fixed was given.
        Object defaultOrFixed = null;
        boolean wasFixed_ = false;

        if (default_ != null || fixed != null) {
            String pattern;
            // When both were given, an error that init has already reported, fixed is used and
            // wasFixed_ is set.
            if (fixed != null) {
                pattern = fixed;
                wasFixed_ = true;
            } else {
                pattern = default_;
            }

            DataType type2 = type_.getDataType();
            // A null data type means the resolved type is handled here as a ComplexType with no
            // simple content.
            if (type2 == null) {
                // Without a data type, only content type 3 (mixed) may
                // have a value constraint.
                ComplexType type3 = (ComplexType) type_;
                if (type3.getContentType() != ComplexType.MIXED) {
                    loadState.errors.append(this, "cos-valid-default.2.1",
                                            "cannotHaveAValueConstraint");
                    return null;
                } else {
                    // A mixed type accepts a value constraint only if its particle can be empty.
                    // The value is then kept unparsed as a string.
                    if (type3.getParticle().isEmptiable()) {
                        defaultOrFixed = pattern;
                    } else {
                        loadState.errors.append(this,
                                                   "cos-valid-default.2.2.2",
                                                   "mixedNotEmptiable");
                        return null;
                    }
                }
            } else { // D.T. != null
                try {
                    // The string is parsed by the type's data type. On failure, e-props-correct.2
                    // is reported with the parser's message and the constraint that failed.
                    defaultOrFixed = type2.valueOf(pattern, this);
                } catch (InvalidDataException e) {
                    loadState.errors.append(this, "e-props-correct.2",
                                            "invalidValueConstraint",
                                            pattern, e.getMessage(),
                                            e.getConstraint());
                    return null;
                }

                // This check runs only after parsing succeeds, so an ID-typed element with a badly
                // formed value reports only the parse error.
                if (type2 instanceof IDType) {
                    loadState.errors.append(this, "e-props-correct.4",
                                            "idWithDefault", "element");
                    return null;
                }
            }
        }

        // Maps this loader's bit values onto Type's. Any other bit set in block is not passed to
        // the declaration.
        int block_ = 0;
        if ( (block & EXTENSION) != 0 ) {
            block_ |= Type.EXTENSION;
        }
        if ( (block & RESTRICTION) != 0 ) {
            block_ |= Type.RESTRICTION;
        }

        ElementDeclaration eltDecl =
            new ElementDeclaration(name,
                                   type_, defaultOrFixed, wasFixed_,
                                   nillable, block_, abstract_);

        // The first identity constraint that fails to convert discards the whole declaration, even
        // though it was already built.
        if (identityConstraintInfo != null) {
            for (int i = 0; i < identityConstraintInfo.length; ++i) {
                IdentityConstraint ic =
                    identityConstraintInfo[i].toIdentityConstraint(loadState);
                if (ic == null) {
                    return null;
                }
                eltDecl.addIdentityConstraint(ic);
            }
        }

        return eltDecl;
    }

    /**
     * A second pass over a declaration that was already built. When there is a head, this
     * element's type must be a valid derivation of the head's type, and the head's final bits
     * forbid the matching derivation methods. For example, a head with final containing extension
     * makes an extended type fail with e-props-correct.3. Without a head, the result is always
     * true.
     */
    public boolean toElementDeclaration2(ElementDeclaration eltDecl,
                                         LoadState loadState) {
        if (substitutionGroup != null) {
            // Required by e-props-correct.3.
            ElementDeclaration eltDecl2 =
                loadState.getElementDeclaration(substitutionGroup, this,
                                                "e-props-correct.1");
            if (eltDecl2 == null) {
                return false; // e-props-correct.1
            }

            // The head's info is looked up by name in the current schema's elementInfo map, which
            // is where its final value comes from.
            ElementInfo info =
                (ElementInfo) loadState.schemaInfo.
                    elementInfo.get(substitutionGroup);
            // This local block shadows the field. It holds the head's final bits translated to
            // Type values, not this element's block.
            int block = 0;
            if ((info.final_ & EXTENSION) != 0) {
                block |= Type.EXTENSION;
            }
            if ((info.final_ & RESTRICTION) != 0) {
                block |= Type.RESTRICTION;
            }

            if ( !eltDecl.getType().isValidDerivation(eltDecl2.getType(),
                                                      block) ) {
                loadState.errors.append(this, "e-props-correct.3",
                    "excludedFromSubstitutionGroup",
                    substitutionGroup.format(false, this));
                return false;
            }
        }

        return true;
    }

    /**
     * Stores this element's particle at particles[index]. It returns false only when an error
     * stops it. A true result can still leave the slot null, either for 0..0 occurrences or for a
     * reference that yields no particle.
     */
    public boolean toParticle(Particle[] particles, int index,
                              LoadState loadState) {
        if ( !checkOccurs(minOccurs, maxOccurs, loadState) ) {
            return false;
        }

        // With maxOccurs 0 the element cannot occur, so no particle is built and the caller gets a
        // null slot.
        if ( (minOccurs == 0) && (maxOccurs == 0) ) {
            particles[index] = null;
            return true;
        }

        // A local declaration matches on its own qualified name. A reference is resolved below.
        if (ref == null) {
            particles[index] = new ElementParticle(name, 
                                                   minOccurs, maxOccurs);
        } else {
            ElementInfo info =
                loadState.getElementInfo(ref, this, "p-props-correct.1");
            if (info == null) {
                return false;
            }
            // A referenced head with a substitution group yields a particle covering the group's
            // members. Otherwise, only a non-abstract referenced element yields a plain particle.
            SubstitutionGroup group =
                loadState.getSubstitutionGroup(info);
            if (group != null) {
                particles[index] = group.toParticle(minOccurs, maxOccurs);
            } else if (!info.abstract_) {
                particles[index] = new ElementParticle(ref, 
                                                       minOccurs, maxOccurs);
            }

            // Example: a reference to an abstract element that has no substitution group leaves
            // the slot null and adds a warning, but the method still returns true.
            if (particles[index] == null) {
                // Abstract element without a substitution group, or no
                // particle could be built for the substitution group.
                loadState.warnings.append(this, "x-p-props-correct",
                                                 "abstractElementParticle");
            }
        }

		return true;
    }

    /**
     * Collects the declarations used in one content model in eltDecls, keyed by name identity. Two
     * particles with the same name must then have consistent declarations. A local declaration
     * contributes its full ElementDeclaration, while a reference contributes a placeholder.
     */
    public boolean toParticle2(IdentityHashMap<Name, ElementDeclaration> eltDecls, LoadState loadState) {
        if ( (minOccurs == 0) && (maxOccurs == 0) ) {
            return true;
        }
        
        ElementDeclaration eltDecl2;

        if (ref == null) {
            eltDecl2 = toElementDeclaration(loadState);
            if (eltDecl2 == null) {
                return false;
            }

            // Only when the name has been seen before is the earlier declaration compared with the
            // new one. The put that follows replaces the stored entry either way.
            ElementDeclaration eltDecl =
                eltDecls.get(name);
            if (eltDecl != null &&
                !checkConsistent(this, eltDecl, eltDecl2, loadState)) {
                return false;
            }
            eltDecls.put(name, eltDecl2);
        } else {
            // The placeholder has a null type, so inconsistent() never treats a type difference as
            // fatal for it. Only equals may still tell it apart, which gives the
            // x-cos-element-consistent error.
            eltDecl2 = new ElementDeclaration(ref, null, null, false,
                                              false, 0, false);

            ElementDeclaration eltDecl =
                eltDecls.get(ref);
            if (eltDecl != null &&
                !checkConsistent(this, eltDecl, eltDecl2, loadState)) {
                return false;
            }
            eltDecls.put(ref, eltDecl2);
        }

        return true;
    }

    /**
     * Applies two levels of check. A different name, or two different non-null types, is reported
     * as cos-element-consistent. Any other difference under equals is reported as
     * x-cos-element-consistent. Example: the same name with xs:int and then xs:string is fatal.
     * Both cases return false, and only a full match returns true.
     */
    public static boolean checkConsistent(Info info,
                                          ElementDeclaration eltDecl,
                                          ElementDeclaration eltDecl2,
                                          LoadState loadState) {
        boolean fatalInconsistency = inconsistent(eltDecl, eltDecl2);

        boolean inconsistency = ! eltDecl.equals(eltDecl2);

        if ( !fatalInconsistency && !inconsistency) {
            return true;
        } else if (fatalInconsistency) {
            loadState.errors.append(info, "cos-element-consistent",
                "elementDeclarationInconsistent",
                eltDecl2.getName().format(false, info));
        } else {
            loadState.errors.append(info, "x-cos-element-consistent",
                "elementDeclarationInconsistent2",
                eltDecl2.getName().format(false, info));
        }

        return false;
    }

    private static final boolean inconsistent(ElementDeclaration eltDecl,
                                              ElementDeclaration eltDecl2) {
        // Names are compared by identity, the same way eltDecls keys them.
        if (eltDecl.getName() != eltDecl2.getName()) {
            return true;
        }

        Type type = eltDecl.getType();
        Type type2 = eltDecl2.getType();
        // A type that is the same object, or missing on either side, is never fatal. Two distinct
        // non-null types always are.
        if (type == type2) {
            return false;
        } else if (type != null && type2 != null) {
            return true;
        } else {
            // type or type2 was null
            return false;
        }
    }
}
