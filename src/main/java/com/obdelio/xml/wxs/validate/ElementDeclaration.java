package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.wxs.datatype.Value;

import java.io.Serializable;

public class ElementDeclaration implements Serializable {
   public Name name;
   public Type type;
   public Object defaultValue;
   private boolean isFixedValue;
   private boolean nillable;
   private byte disallowedSubstitutions;
   private boolean isAbstract;

   private static final
   IdentityConstraint[] NO_IDENTITY_CONSTRAINTS = new IdentityConstraint[0];

   private IdentityConstraint[] identityConstraints = NO_IDENTITY_CONSTRAINTS;

   //----------------------------------------------------------------------
   // Construction
   //----------------------------------------------------------------------

   /**
    * Constructs an <code>ElementDeclaration</code> object.
    *
    * @param defaultValue The default value of this data element.
    * Can be <code>null</code>.
    * @param isFixedValue Whether <code>defaultValue</code> is in fact a fixed
    * value.
    * @param nillable Whether this element can carry an xsi:nil attribute
    * indicating the absence of a value.
    * @param disallowedSubstitutions Bitmask of disallowed substitutions.
    * @param isAbstract Whether this element declaration is abstract, that is,
    * cannot be used directly to validate an element.
    */
   public ElementDeclaration(Name name, Type type, Object defaultValue,
                             boolean isFixedValue, boolean nillable,
                             int disallowedSubstitutions, boolean isAbstract)
   {
      this.name = name;
      this.type = type;
      this.defaultValue = defaultValue;
      this.isFixedValue = isFixedValue;
      this.nillable = nillable;
      // Only the low 8 bits of the bitmask are kept; higher bits are dropped.
      this.disallowedSubstitutions = (byte) disallowedSubstitutions;
      this.isAbstract = isAbstract;
   }

   //----------------------------------------------------------------------
   // Initialisation
   //----------------------------------------------------------------------

   public void addIdentityConstraint(IdentityConstraint ic)
   {
      // Each addition copies the array into one that is one longer, so the array returned by
      // getIdentityConstraints is never changed by later additions.
      IdentityConstraint[] newICs =
         new IdentityConstraint[identityConstraints.length + 1];

      if (identityConstraints.length > 0) {
         System.arraycopy(identityConstraints, 0, newICs, 0,
                          identityConstraints.length);
      }

      newICs[identityConstraints.length] = ic;
      identityConstraints = newICs;
   }

   //----------------------------------------------------------------------
   // Access
   //----------------------------------------------------------------------

   public Name getName()
   {
      return name;
   }

   public Type getType()
   {
      return type;
   }

   public Object getDefaultValue()
   {
      return defaultValue;
   }

   public boolean isFixedValue()
   {
      return isFixedValue;
   }

   public boolean isNillable()
   {
      return nillable;
   }

   public int getDisallowedSubtitutions()
   {
      return disallowedSubstitutions;
   }

   public boolean isAbstract()
   {
      return isAbstract;
   }

   public IdentityConstraint[] getIdentityConstraints()
   {
      return identityConstraints;
   }

   public IdentityConstraint getIdentityConstraint(Name name)
   {
      for (int i=0; i<identityConstraints.length; i++) {
         if (identityConstraints[i].getName() == name) {
            return identityConstraints[i];
         }
      }

      return null;
   }

   //----------------------------------------------------------------------

   public boolean equals(Object obj)
   {
      // The identity constraints are compared as a set of matches, not in order; each constraint
      // of this object must equal some constraint of the other, and the lengths must match.
      // Duplicates are not counted, so [a, a] equals [a, b] when a equals both.
      if ((obj == null) || !(obj instanceof ElementDeclaration)) {
         return false;
      }

      ElementDeclaration other = (ElementDeclaration) obj;

      // Names and types are compared by identity, so two declarations are equal only when they
      // share the same interned Name and the same Type instance.
      if (name == other.name &&
          type == other.type &&
          ((defaultValue == null && other.defaultValue == null) ||
           (defaultValue != null && defaultValue.equals(other.defaultValue))) &&
          isFixedValue == other.isFixedValue &&
          nillable == other.nillable &&
          disallowedSubstitutions == other.disallowedSubstitutions &&
          isAbstract == other.isAbstract) {
         if (identityConstraints.length != other.identityConstraints.length) {
            return false;
         }

         for (int i=0; i<identityConstraints.length; i++) {
            IdentityConstraint ic = identityConstraints[i];
            IdentityConstraint[] ics = other.identityConstraints;

            boolean found = false;

            for (int j=0; j<ics.length; j++) {
               if (ic.equals(ics[j])) {
                  found = true;
                  break;
               }
            }

            if (!found) {
               return false;
            }
         }

         return true;
      }

      return false;
   }

   //----------------------------------------------------------------------
   // Validation
   //----------------------------------------------------------------------

   /**
    * Equivalent to 
    * <p>
    *   <code>
    *      ValidationErrors errors = new ValidationErrors();<br>
    *      this.validate(element, validateChildren, schema, errors);<br>
    *      return errors.toArray();
    *   </code>
    * </p>
    */
   public ValidationError[] validate(Element element, boolean validateChildren,
                                     Schema schema)
   {
      ValidationErrors errors = new ValidationErrors();
      this.validate(element, validateChildren, schema, errors);

      return errors.toArray();
   }

   /**
    * Validates an instance element corresponding to this element declaration.
    * Does not check identity constraints.
    *
    * @return
    * <ul>
    * <li> <code>null</code> if <code>element</code> is not valid.<br>
    *      Validation errors are reported into <code>errors</code>.
    * <li> {@link Type#VALID} if this element has element-only or empty content
    * or is element is nilled.
    * <li> the data value (a {@link com.obdelio.xml.wxs.datatype.Value}) if
    * this element has simple content.
    * </ul>
    */
   public Object validate(Element element, boolean validateChildren,
                          Schema schema, ValidationErrors errors)
   {
      // An abstract declaration fails before any other check, so no nil, type or content errors
      // are reported for such an element.
      if (isAbstract) {
         errors.append(element, "cvc-elt.2", Msg.msg("elementIsAbstract"));
              // Element has an abstract element declaration.
         return null;
      }

      // Computed before the nil check because a nilled element must be empty.
      boolean isEmpty = isEmpty(element);
      boolean isNil = false;

      // Check for the presence of attribute 'nil'.
      {
         String nil = element.getAttribute(Name.XSI_NIL);

         if (nillable) {
            boolean b = false;

            if (nil == null) {
               b = false;
            }
            else { 
               // Surrounding whitespace is ignored, but the comparison is case-sensitive: "TRUE"
               // is reported as not a boolean.
               nil = nil.trim();

               if (nil.equals("1") || nil.equals("true")) {
                  b = true;
               }
               else if (nil.equals("0") || nil.equals("false")) {
                  b = false;
               }
               else {
                  // A malformed xsi:nil stops validation of the element at once; the type and
                  // content checks that follow are not run.
                  errors.append(element, "cvc-elt.3.2",
                                Msg.msg("nilNotABoolean", nil));
                                // Attribute 'nil' of element does not have
                                // a boolean value: '...'.
                  return null;
               }
            }

            if (b) {
               if (!isEmpty) {
                  errors.append(element, "cvc-elt.3.2.1",
                                Msg.msg("nilElementNotEmpty"));
                                // Nilled element must not have content.
                  return null;
               }

               if (isFixedValue) {
                  errors.append(element, "cvc-elt.3.2.2",
                                Msg.msg("nilElementHasFixedValue"));
                                // Nilled element may not have a fixed value.
                  return null;
               }

               isNil = true;
            }
         }
         else {
            // Any xsi:nil on a non-nillable element is an error, even xsi:nil="false".
            if (nil != null) {
               errors.append(element, "cvc-elt.3.1",
                             Msg.msg("nonNillableElementHasNil"));
                             // Non-nillable element must not have attribute
                             // 'nil' indicating the absence of a data value.
               return null;
            }
         }
      }

      Type type = this.type;

      // Check for the presence of attribute 'type'.
      {
         String typeAttr = element.getAttribute(Name.XSI_TYPE);

         if (typeAttr != null) {
            // Name.parse resolves the prefix against the namespace declarations in scope at this
            // element and returns null when the value cannot be read as a QName.
            Name typeAttrValue = Name.parse(typeAttr, false, element);

            if (typeAttrValue == null) {
               errors.append(element, "cvc-elt.4.1",
                             Msg.msg("typeNotAQName", typeAttr));
                             // Value of attribute 'type' is not a QName.
               return null;
            }

            // From here on, type is the one named by xsi:type, while this.type stays the declared
            // type used for the derivation check.
            type = schema.findType(typeAttrValue);

            if (type == null) {
               errors.append(element, "cvc-elt.4.2",
                             Msg.msg("typeNotDeclared",
                                     typeAttrValue.format(false, element)));
                             // Value of attribute 'type' does not resolve to
                             // a schema type.
               return null;
            }

            // Check that type substitution is valid.
            int derivations = (disallowedSubstitutions | 
                               this.type.getProhibitedSubstitutions());

            // The disallowed bits combine this declaration's block value with the declared type's
            // prohibited substitutions; if any bit matches a derivation step between the xsi:type
            // type and the declared type, the substitution is rejected.
            if (!type.isValidDerivation(this.type, derivations)) {
               errors.append(element, "cvc-elt.4.3",
                             Msg.msg("typeIncompatibleWithElementDecl",
                                     typeAttrValue.format(false, element)));
                             // The value of attribute 'type' of element is not
                             // validly derived from the type definition
                             // given in the corresponding element declaration.
               return null;
            }
         }
      }

      // Check content.
      //
      {
         Object value;

         // An empty element which is not nilled takes the default value
         // of its declaration.
         if (defaultValue != null && isEmpty && !isNil) {
            // A Value default is formatted in the context of this element, so the string passed to
            // the type is in the element's own namespace prefixes, not the schema's.
            String s = (defaultValue instanceof Value) ?
               ((Value) defaultValue).toString(element) :
               defaultValue.toString();

            // The default string is handed to the type as if it were the element's text; the type
            // uses it only when the element has no text.
            value = type.validate(element, s,
                                  validateChildren, schema, errors);

            if (value == null) {
               return null;
            }
         }
         else {
            value = type.validate(element, validateChildren, schema, errors);

            if (value == null) {
               return null;
            }

            // Nilled elements are exempt, but a nilled element with a fixed value was already
            // rejected above, so this condition only matters when nil is false or absent.
            if (isFixedValue && !isNil) {
               // Element with a fixed literal value.

               if (element.hasChildElements()) {
                  errors.append(element, "cvc-elt.5.2.2.1",
                                Msg.msg("elementHasChildElements"));
                                // Element has child elements but has a fixed
                                // literal value.
                  return null;
               }

               // Only simple content yields a data value to compare; element-only,
               // mixed-without-text and empty types return Type.VALID, so the fixed-value check is
               // skipped for them. The comparison uses equals on the parsed value, so "1.0" and
               // "1" can match when the data type parses both to the same value.
               if (value != Type.VALID && !defaultValue.equals(value)) {
                  errors.append(element, "cvc-elt.5.2.2.2",
                                Msg.msg("elementDifferentFromFixedValue",
                                        value, defaultValue));
                                // Element's value is different from a fixed
                                // literal value.
                  return null;
               }
            }
         }

         // This is null, Type.VALID or the data value, as described in the method comment above.
         return value;
      }
   }

   /**
    * True only when there are no child elements and every text node is zero-length; node types 1
    * and 2 do not count as content. Whitespace-only text makes the element non-empty here, so a
    * default value is not applied to it.
    */
   private final static boolean isEmpty(Element element)
   {
      for (Node child=element.getFirstChild(); child != null;
           child = child.getNextSibling()) {
         switch (child.getType()) {
         case TEXT: // text
            if (((Text) child).getTextLength() > 0) {
               return false;
            }

            break;

         case COMMENT:
         case PROCESSING_INSTRUCTION:
            // ignored node types
            break;

         default:
            return false;
         }
      }

      return true;
   }
}
