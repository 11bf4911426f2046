/*
 * Holds one attribute declaration or attribute reference read from a schema element. init records
 * name, ref, type, default, fixed and use, parses an inline simple type, and logs the source
 * constraints on combinations of these. toAttributeDeclaration turns a named attribute into an
 * AttributeDeclaration with its type and parsed value constraint, and toAttributeUse adds it, or a
 * use of a referenced declaration, to a complex type being built.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.IDType;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.datatype.Value;
import com.obdelio.xml.wxs.validate.AttributeDeclaration;
import com.obdelio.xml.wxs.validate.AttributeUse;
import com.obdelio.xml.wxs.validate.ComplexType;
import com.obdelio.xml.wxs.validate.SimpleType;

import java.util.Vector;

final class AttributeInfo extends Info {
    public AttributeInfo(Info parent) {
        super(parent);
    }

    public Name ref = null;
    /**
     * Raw default and fixed strings are kept unparsed here; they are parsed against the datatype
     * only once the type is resolved.
     */
    public String default_ = null;
    public String fixed = null;
    public int use = OPTIONAL;

    public Name type = null;
    public SimpleTypeInfo typeInfo = null;

    public void init(Element element, SchemaInfo schemaInfo,
                     LoadContext context, SchemaErrors problems, SchemaErrors loadErrors) {
        super.init(element, schemaInfo, context, problems, loadErrors);

        // The name's namespace comes from getTargetNamespace instead of directly from
        // schemaInfo.targetNamespace as in attribute groups.
        Namespace tns = getTargetNamespace(element, true, schemaInfo);
        name = getNCNameAttribute(element, _NAME, tns, null);
        ref = getQNameAttribute(element, _REF, null);
        default_ = element.getAttribute(_DEFAULT);
        fixed = element.getAttribute(_FIXED);
        use = getUseAttribute(element, _USE, OPTIONAL);
        type = getQNameAttribute(element, _TYPE, null);

        Element lst = getChild(element, XSD_SIMPLE_TYPE);
        if (lst != null) {
            typeInfo = new SimpleTypeInfo(this);
            typeInfo.init(lst, schemaInfo, context, problems, loadErrors);
        }

        // Constraints on <attribute>.

        // (at c-src-attribute.1)
        if (default_ != null && fixed != null) {
            problems.append(this, "src-attribute.1",
                            "inconsistentFixed");
        }

        // (at c-src-attribute.2)
        if (default_ != null && use != OPTIONAL) {
            problems.append(this, "src-attribute.2",
                            "inconsistentUse");
        }

        // The name/ref and ref/type checks apply only to attributes nested below other components;
        // attributes directly under the schema or a redefine skip them.
        if (!(parent instanceof SchemaInfo) &&
            !(parent instanceof RedefineInfo)) {
            // (at c-src-attribute.3)
            if (name == null && ref == null) {
                problems.append(this, "src-attribute.3.1",
                                "missingName");
            } else if (name != null && ref != null) {
                problems.append(this, "src-attribute.3.1",
                                "inconsistentName");
            }

            // (at c-src-attribute.3)
            if (ref != null &&
                (typeInfo != null || element.hasAttribute(_FORM) || type != null)) {
                problems.append(this, "src-attribute.3.2",
                                "inconsistentForm");
            }
        }

        // (at c-src-attribute.4)
        if (type != null && typeInfo != null) {
            problems.append(this, "src-attribute.4",
                            "inconsistentType");
        }
    }

    public AttributeDeclaration toAttributeDeclaration(LoadState state) {
        if (name.namespace == Namespace.XSI) {
            state.errors.append(this, "no-xsi",
                                "xsiAttributeDeclaration");
            return null;
        }

        SimpleType type;

        // The type comes from an inline simple type first, then from the type attribute, and falls
        // back to SimpleType.ANY when neither is given; a null from either lookup ends the call.
        if (typeInfo != null) {
            type = (SimpleType) typeInfo.toType(state);
        } else if (this.type != null) {
            type = state.getSimpleType(this.type, this, "a-props-correct.1");
        } else {
            type = SimpleType.ANY;
        }
        if (type == null) {
            return null;
        }

        DataType dataType = type.getDataType();

        // (at a-props-correct.2)
        Value value = null;
        boolean fixedValue = false;
        if (default_ != null || fixed != null) {
            String v;
            // When both fixed and default are present, fixed wins here even though init already
            // reported the pair.
            if (fixed != null) {
                v = fixed;
                fixedValue = true;
            } else {
                v = default_;
            }

            try {
                value = dataType.valueOf(v, this);
            } catch (InvalidDataException ex) {
                state.errors.append(this, "a-props-correct.2",
                                    "invalidValueConstraint",
                                    v, ex.getMessage(), ex.getConstraint());
                return null;
            }

            // (at a-props-correct.3)
            if (dataType instanceof IDType) {
                state.errors.append(this, "a-props-correct.3",
                                    "idWithDefault", "attribute");
                return null;
            }
        }

        return new AttributeDeclaration(name, dataType, value, fixedValue);
    }

    public boolean toAttributeUse(Vector uses, Vector prohibitedNames,
                                  ComplexType owner, LoadState state) {
        // A prohibited attribute adds no use and no declaration, and its name is recorded whether
        // or not it carries a value constraint.
        if (use == PROHIBITED) {
            // Prohibited attributes are only recorded by name.
            prohibitedNames.addElement((ref == null) ? name : ref);
            return true;
        }

        if (ref == null) {
            AttributeDeclaration ad = toAttributeDeclaration(state);
            if (ad == null) {
                return false;
            }
            // A local attribute registers its own declaration with the owner before adding the use
            // that names it.
            owner.addAttributeDeclaration(ad);
            uses.addElement(new AttributeUse(name, (use == REQUIRED)));
        } else {
            AttributeDeclaration ad =
                state.getAttributeDeclaration(ref, this, "au-props-correct.1");
            if (ad == null) {
                return false;
            }

            // (at au-props-correct.1)
            DataType dataType = ad.getDataType();
            Value value = null;
            boolean fixedValue = false;
            if (default_ != null || fixed != null) {
                String v;
                if (fixed != null) {
                    v = fixed;
                    fixedValue = true;
                } else {
                    v = default_;
                }

                try {
                    value = dataType.valueOf(v, this);
                } catch (InvalidDataException ex) {
                    state.errors.append(this, "au-props-correct.1",
                                        "invalidValueConstraint",
                                        v, ex.getMessage(), ex.getConstraint());
                    return false;
                }

                // (at au-props-correct.2)
                Value defaultValue = ad.getDefaultValue();
                // A reference to a declaration with a fixed value may only give that same value
                // as fixed.
                if (ad.isFixedValue() &&
                    (!fixedValue || !defaultValue.equals(value))) {
                    state.errors.append(this, "au-props-correct.2",
                                        "inconsistentFixedValue", v, ref.format(false, this));
                    return false;
                }

                // An override declaration under the ref name is added only when the local
                // constraint differs: a declaration default of 1 with a local default of 2 adds
                // one, while fixed 5 on both adds none.
                if (ad.isFixedValue() != fixedValue ||
                    (defaultValue == null || !defaultValue.equals(value))) {
                    owner.addAttributeDeclaration(new AttributeDeclaration(ref, dataType, value, fixedValue));
                }
            }

            // The use names the referenced attribute whether or not an override declaration was
            // added.
            uses.addElement(new AttributeUse(ref, (use == REQUIRED)));
        }
        return true;
    }
}
