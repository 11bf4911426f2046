package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.util.LinearHashtable;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.IDType;
import com.obdelio.xml.wxs.datatype.InvalidDataException;

import java.io.ObjectStreamException;
import java.util.Iterator;

public class ComplexType extends Type {
   /**
    * Content type: the element must be empty.
    * @see com.obdelio.xml.wxs.validate.ComplexType#getContentType
    */
   public static final int EMPTY = 0;

   /**
    * Content type: the element contains data (simple content).
    * @see com.obdelio.xml.wxs.validate.ComplexType#getContentType
    */
   public static final int DATA = 1;

   /**
    * Content type: the element contains child elements only.
    * @see com.obdelio.xml.wxs.validate.ComplexType#getContentType
    */
   public static final int ELEMENT_ONLY = 2;

   /**
    * Content type: the element contains child elements and text.
    * @see com.obdelio.xml.wxs.validate.ComplexType#getContentType
    */
   public static final int MIXED = 3;

   private static final SequenceParticle EMPTY_SEQUENCE =
      new SequenceParticle(new Particle[] { }, 1, 1);

   private static final AttributeUse[] NO_ATTRIBUTE_USES =
      new AttributeUse[0];
   private static final Name[] NO_NAMES = new Name[0];
   private static final Wildcard[] NO_WILDCARDS = new Wildcard[0];

   private static final Iterator NO_DECLARATION_ENUMERATION =
      new LinearHashtable().elements();

   //----------------------------------------------------------------------

   public static final Name XSD_ANY_TYPE =
      Name.get(Namespace.XSD, "anyType");

   private static final ComplexType createAnyType()
   {
      ComplexType any = new ComplexType(XSD_ANY_TYPE,
                                        null,
                                        EXTENSION,
                                        false,
                                        0, 0);
      any.setAttributeWildcard(Wildcard.ANY);
      any.setContentType(new SequenceParticle(new Particle[] {
                            new WildcardParticle(Wildcard.ANY, 1, 1) }, 0, Particle.UNBOUNDED),
                         true);

      return any;
   }

   private Object readResolve() throws ObjectStreamException
   {
      // Resolve to Singleton.
      return (name == XSD_ANY_TYPE) ? ANY : this;
   }

   public static final ComplexType ANY = createAnyType();

   //----------------------------------------------------------------------

   // By default, there are no attributes.
   private AttributeUse[] attributeUses = NO_ATTRIBUTE_USES;
   private Wildcard attributeWildcard = null;
   private LinearHashtable attributeDeclarations = null;

   //----------------------------------------------------------------------

   // By default, the type is empty.
   private int contentType = EMPTY;
   // Not null when contentType == DATA.
   private DataType dataType = null;
   // Not null when contentType == ELEMENT_ONLY || contentType == MIXED.
   private Particle particle = null;

   private Name[] elementFields = NO_NAMES;
   private Wildcard[] elementWildcards = NO_WILDCARDS;
   private LinearHashtable elementDeclarations = null;

   private transient NameRE nameRE = null;

   //----------------------------------------------------------------------
   // Construction
   //----------------------------------------------------------------------

   /**
    * Constructs a <code>ComplexType</code> object.
    *
    * @param name The name of this type.
    * @param baseType The base type for the derivation. May be
    * <code>null</code>.
    * @param derivationMethod The method used to derive this type from
    * <code>baseType</code>.
    * @param isAbstract Whether this type is only to be used to derive new
    * subtypes.
    * @param prohibitedSubstitutions Bitmask of prohibited substitutions.
    * @param finalDerivation Bitmask of final derivations.
    */
   public ComplexType(Name name, Type baseType, int derivationMethod,
                      boolean isAbstract,
                      int prohibitedSubstitutions, int finalDerivation)
   {
      super(name, baseType, derivationMethod, isAbstract,
            prohibitedSubstitutions, finalDerivation);
   }

   //----------------------------------------------------------------------
   // Initialisation
   //----------------------------------------------------------------------

   /**
    * Defines all the attribute uses of this <code>ComplexType</code> object.
    */
   public void setAttributeUses(AttributeUse[] attributeUses)
   {
      this.attributeUses = attributeUses;
   }

   /**
    * Defines the attribute wildcard of this <code>ComplexType</code> object.
    */
   public void setAttributeWildcard(Wildcard attributeWildcard)
   {
      this.attributeWildcard = attributeWildcard;
   }

   public void addAttributeDeclaration(AttributeDeclaration declaration)
   {
      if (attributeDeclarations == null) {
         attributeDeclarations = new LinearHashtable();
      }

      attributeDeclarations.put(declaration.getName(), declaration);
   }

   /**
    * <code>particle</code> is simplified internally.
    */
   public void setContentType(Particle particle, boolean isMixedContentType)
   {
      particle = particle.simplify();

      if (particle == null) {
         if (!isMixedContentType) {
            resetContentType();
            return;
         }

         particle = EMPTY_SEQUENCE;
      }

      this.contentType = isMixedContentType? MIXED : ELEMENT_ONLY;
      this.particle = particle;

      this.dataType = null;
      LinearHashtable fields = new LinearHashtable();
      LinearHashtable wildcards = new LinearHashtable();
      traverseParticle(particle, fields, wildcards);

      int n = fields.size();

      if (n == 0) {
         this.elementFields = NO_NAMES;
      }
      else {
         this.elementFields = new Name[n];
         fields.copyElementsInto(this.elementFields);
      }

      n = wildcards.size();

      if (n == 0) {
         this.elementWildcards = NO_WILDCARDS;
      }
      else {
         this.elementWildcards = new Wildcard[n];
         wildcards.copyElementsInto(this.elementWildcards);
      }
   }

   private final static void traverseParticle(Particle particle,
                                              LinearHashtable fields,
                                              LinearHashtable wildcards)
   {
      switch (particle.getType()) {
      case SEQUENCE: // sequence
         traverseParticles(((SequenceParticle) particle).getParticles(),
                           fields, wildcards);
         break;
      case CHOICE: // choice
         traverseParticles(((ChoiceParticle) particle).getParticles(),
                           fields, wildcards);
         break;
      case ALL: // all
         traverseParticles(((AllParticle) particle).getParticles(),
                           fields, wildcards);
         break;

      case WILDCARD: // wildcard
         {
            Wildcard w = ((WildcardParticle) particle).wildcard;
            wildcards.put(w, w);
         }
         break;

      default: // element
         {
            Name k = ((ElementParticle) particle).getElementName();
            fields.put(k, k);
         }
         break;
      }
   }

   private final static void traverseParticles(Particle[] particles,
                                               LinearHashtable fields,
                                               LinearHashtable wildcards)
   {
      for (int i=0; i<particles.length; i++) {
         traverseParticle(particles[i], fields, wildcards);
      }
   }

   public void setContentType(DataType dataType)
   {
      this.contentType = DATA;
      this.dataType = dataType;

      this.particle = null;
      this.elementFields = NO_NAMES;
      this.elementWildcards = NO_WILDCARDS;
   }

   public void resetContentType()
   {
      this.contentType = EMPTY;
      this.dataType = null;

      this.particle = null;
      this.elementFields = NO_NAMES;
      this.elementWildcards = NO_WILDCARDS;
   }

   public void addElementDeclaration(ElementDeclaration declaration)
   {
      if (elementDeclarations == null) {
         elementDeclarations = new LinearHashtable();
      }

      elementDeclarations.put(declaration.getName(), declaration);
   }

   //----------------------------------------------------------------------
   // Access
   //----------------------------------------------------------------------

   /**
    * Returns the {@link AttributeUse AttributeUse} child of this object named
    * <code>name</code>.
    * Returns <code>null</code> if there is no such child.
    */
   public AttributeUse getAttributeUse(Name name)
   {
      for (int i=0; i<attributeUses.length; i++) {
         if (attributeUses[i].getName() == name) {
            return attributeUses[i];
         }
      }

      return null;
   }

   /**
    * Returns array of all the {@link AttributeUse AttributeUse} children
    * of this object.
    * Returns an array of zero length if this node has no such children.
    *
    * @see com.obdelio.xml.wxs.validate.ComplexType#getAttributeDeclarations
    */
   public AttributeUse[] getAttributeUses()
   {
      return attributeUses;
   }

   /**
    * Returns the attribute wildcard of this complex type.
    * Returns <code>null</code> if this complex type has no attribute wildcard.
    */
   public Wildcard getAttributeWildcard()
   {
      return attributeWildcard;
   }

   public boolean containsAttributeField(Name name)
   {
      for (int i=0; i<attributeUses.length; i++) {
         if (attributeUses[i].getName() == name) {
            return true;
         }
      }

      if (attributeWildcard != null && attributeWildcard.match(name)) {
         return true;
      }

      return false;
   }

   public AttributeDeclaration getAttributeDeclaration(Name name)
   {
      return (attributeDeclarations == null) ?
         null : (AttributeDeclaration) attributeDeclarations.get(name);
   }

   public int getAttributeDeclarationCount()
   {
      return (attributeDeclarations == null) ?
         0 : attributeDeclarations.size();
   }

   /**
    * @see com.obdelio.xml.wxs.validate.ComplexType#getAttributeUses
    */
   public Iterator getAttributeDeclarations()
   {
      return (attributeDeclarations == null) ?
         NO_DECLARATION_ENUMERATION : attributeDeclarations.elements();
   }

   public Name[] getElementFields()
   {
      return elementFields;
   }

   public Wildcard[] getElementWildcards()
   {
      return elementWildcards;
   }

   public boolean containsElementField(Name name)
   {
      for (int i=0; i<elementFields.length; i++) {
         if (elementFields[i] == name) {
            return true;
         }
      }

      for (int i=0; i<elementWildcards.length; i++) {
         if (elementWildcards[i].match(name)) {
            return true;
         }
      }

      return false;
   }

   public int getContentType()
   {
      return contentType;
   }

   public DataType getDataType()
   {
      return dataType;
   }

   /**
    * Returns the content type of this complex type in the form of a tree of 
    * particles.
    * Returns <code>null</code> if the contentType of this complex type is 
    * {@link #EMPTY} or {@link #DATA}.
    */
   public Particle getParticle()
   {
      return particle;
   }

   public ElementDeclaration getElementDeclaration(Name name)
   {
      return (elementDeclarations == null) ?
         null : (ElementDeclaration) elementDeclarations.get(name);
   }

   public int getElementDeclarationCount()
   {
      return (elementDeclarations == null) ?
         0 : elementDeclarations.size();
   }

   /**
    * @see com.obdelio.xml.wxs.validate.ComplexType#getParticle
    */
   public Iterator getElementDeclarations()
   {
      return (elementDeclarations == null) ?
         NO_DECLARATION_ENUMERATION : elementDeclarations.elements();
   }

   //----------------------------------------------------------------------
   // Validation
   //----------------------------------------------------------------------

   protected Object validate(Element element, String defaultValue,
                             boolean validateChildren, Schema schema,
                             ValidationErrors errors)
   {
      if (isAbstract) {
         errors.append(element, "cvc-complex-type.1",
                       Msg.msg("typeIsAbstract"));
                       // Element has an abstract complex type definition.
         return null;
      }

      // Analyze content.
      //
      StringBuffer textContent = null;
      Name[] childNames = null;
      int childCount = 0;

      {
         for (Node child=element.getFirstChild(); child != null;
              child = child.getNextSibling()) {
            switch (child.getType()) {
            case TEXT: // text
               if (textContent == null) {
                  textContent = new StringBuffer();
               }

               textContent.append(((Text) child).getTextChars());
               break;

            case COMMENT:
            case PROCESSING_INSTRUCTION:
               // ignored node types
               break;

            default:
               if (childNames == null) {
                  childNames = new Name[element.getChildCount()];
               }
               childNames[childCount++] = ((Element) child).getName();
               break;
            }
         }
      }

      Object value = Type.VALID;

      if (!Type.isNilled(element)) {
         switch (contentType) {
         case EMPTY:
            if (textContent != null || childNames != null) {
               errors.append(element, "cvc-complex-type.2.1",
                             Msg.msg("elementNotEmpty"));
                             // Element must have an empty content type.
               value = null;
            }
            break;

         case DATA:
            if (childNames != null) {
               errors.append(element, "cvc-complex-type.2.2",
                             Msg.msg("elementHasChildElements"));
                             // Element must have simple content but has
                             // child elements.
               return null;
            }

            {
               String s;

               if (textContent == null || textContent.length() == 0) {
                  if (defaultValue == null) {
                     defaultValue = "";
                  }

                  s = defaultValue;
               }
               else {
                  s = textContent.toString();
               }

               // Throws InvalidDataException.
               try {
                  value = dataType.valueOf(s, element);
               }
               catch (InvalidDataException e) {
                  errors.append(element, "cvc-complex-type.2.2",
                                Msg.msg("elementContainsInvalidData",
                                        e.getMessage(), e.getConstraint()));
                                // Element must have simple content but
                                // contains invalid data: ....
                  value = null;
               }
            }
            break;

         case ELEMENT_ONLY:
            if (textContent != null) {
               String s = textContent.toString();

               scan:
               for (int i=0, slen=s.length(); i<slen; i++) {
                  switch (s.charAt(i)) {
                  case '\u0020':
                  case '\u0009':
                  case '\r':
                  case '\n':
                     // ok
                     break;

                  default:
                     errors.append(element, "cvc-complex-type.2.3",
                                   Msg.msg("elementContainsText"));
                                   // Element must have element-only content
                                   // but contains text.
                     value = null;
                     break scan;
                  }
               }
            }

            if (childNames == null) {
               childNames = NO_NAMES;
            }

            if (!checkNameSequence(childNames, childCount)) {
               errors.append(element, "cvc-complex-type.2.4",
                             Msg.msg("invalidChildElementSequence"));
                             // Element contains an invalid sequence of child
                             // elements.
               value = null;
            }
            break;

         case MIXED:
            if (childNames == null) {
               value = (textContent == null) ?
                  ((defaultValue == null) ? "" : defaultValue) :
                  textContent.toString();
               childNames = NO_NAMES;
            }

            if (!checkNameSequence(childNames, childCount)) {
               errors.append(element, "cvc-complex-type.2.4",
                             Msg.msg("invalidChildElementSequence"));
                             // Element contains an invalid sequence of child
                             // elements.
               value = null;
            }
            break;
         }
      }

      // Number of attributes of type ID found by the attribute wildcard.
      int idAttributeCount = 0;

      // Check that each attribute of element is described by
      // 'attributeUses' or by 'attributeWildcard' and validate its value.
      //
      if (element.getAttributeCount() > 0) {
         Iterator e = element.getAttributes();

         for (; e.hasNext();) {
            Attribute attribute = (Attribute) e.next();
            Name attrName = attribute.name;

            if (attrName == Name.XSI_TYPE ||
                attrName == Name.XSI_NIL ||
                attrName == Name.XSI_SCHEMA_LOCATION ||
                attrName == Name.XSI_NO_NAMESPACE_SCHEMA_LOCATION) {
               continue;
            }

            AttributeDeclaration declaration = null;
            boolean isAttributeProper = false;

            // 1) Is attribute an attribute proper to this complex type?
            for (int i=0; i<attributeUses.length; i++) {
               if (attributeUses[i].getName() == attrName) {
                  isAttributeProper = true;
                  declaration = getAttributeDeclaration(attrName);

                  if (declaration == null) {
                     declaration = schema.getAttributeDeclaration(attrName);
                  }

                  break;
               }
            }

            boolean isAttributeWildcard = false;
            boolean printError = true;

            // 2) Is attribute an attribute wildcard of this complex type?
            if (!isAttributeProper &&
                attributeWildcard != null &&
                attributeWildcard.match(attrName)) {
               isAttributeWildcard = true;

               switch (attributeWildcard.processContents) {
               case LAX:
                  {
                     declaration = getAttributeDeclaration(attrName);

                     if (declaration == null) {
                        declaration = schema.getAttributeDeclaration(attrName);
                     }

                     if (declaration == null) {
                        printError = false;
                     }
                  }
                  break;

               case SKIP:
                  printError = false;
                  break;

               default: // strict
                  declaration = getAttributeDeclaration(attrName);

                  if (declaration == null) {
                     declaration = schema.getAttributeDeclaration(attrName);
                  }
                  break;
               }
            }

            if (declaration == null) {
               if (printError) {
                  if (!isAttributeProper && !isAttributeWildcard) {
                     errors.append(element, "cvc-complex-type.3",
                                   Msg.msg("notAnAttribute",
                                           attrName.format(true, element)));
                                   // Element contains an attribute which is
                                   // not an attribute use or an attribute
                                   // wildcard of its complex type definition.
                  }
                  else {
                     errors.append(element, "cvc-attribute.1",
                                   Msg.msg("undeclaredAttribute",
                                           attrName.format(true, element)));
                                   // Attribute has no corresponding attribute
                                   // declaration.
                  }

                  value = null;
               }
            }
            else {
               if (declaration.validate(attribute.value, element,
                                        schema, errors) == null) {
                  errors.getLast().element = element;
                  value = null;
               }

               if (!isAttributeProper &&
                   declaration.getDataType() instanceof IDType) {
                  ++idAttributeCount;
               }
            }
         }
      }

      if (idAttributeCount > 1) {
         errors.append(element, "cvc-complex-type.5.1",
                       Msg.msg("severalIDAttributes"));
         value = null;
      }

      boolean hasIdAttributeUse = false;

      // Check presence, in element, of all the required attributes.
      for (int i=0; i<attributeUses.length; i++) {
         AttributeUse use = attributeUses[i];
         Name k = use.getName();

         if (use.isRequired() && element.getAttribute(k) == null) {
            errors.append(element, "cvc-complex-type.4",
                          Msg.msg("missingRequiredAttribute",
                                  k.format(true, element)));
                                  // Required attribute is missing: ....
            value = null;
         }

         if (idAttributeCount == 1 && !hasIdAttributeUse) {
            AttributeDeclaration declaration = 
               this.getAttributeDeclaration(k);

            if (declaration == null) {
               declaration = schema.getAttributeDeclaration(k);
            }

            if (declaration != null &&
                (declaration.getDataType() instanceof IDType)) {
               hasIdAttributeUse = true;
            }
         }
      }

      if (idAttributeCount == 1 && hasIdAttributeUse) {
         errors.append(element, "cvc-complex-type.5.2",
                       Msg.msg("idAttributeSuppliedByWildcard"));
                       // Id attribute is supplied by an attribute wildcard.
         value = null;
      }

      if (validateChildren) {
         for (Node node=element.getFirstChild(); node != null;
              node=node.getNextSibling()) {
            if (node.getType() != Node.Type.ELEMENT) {
               // Not an element.
               continue;
            }

            Element child = (Element) node;
            Name childName = child.getName();
            ElementDeclaration declaration = null;
            boolean isChildProper = false;

            // 1) Is childName a child proper of this complex type?
            for (int i=0; i<elementFields.length; i++) {
               if (childName == elementFields[i]) { 
                  isChildProper = true;
                  declaration = getElementDeclaration(childName);

                  if (declaration == null) {
                     declaration = schema.getElementDeclaration(childName);
                  }

                  break;
               }
            }

            boolean isChildWildcard = false;
            boolean printError = true;

            // 2) Is childName a child wildcard of this complex type?
            if (!isChildProper) {
               for (int i=0; i<elementWildcards.length; i++) {
                  Wildcard wildcard = elementWildcards[i];

                  if (wildcard.match(childName)) {
                     isChildWildcard = true;

                     switch (wildcard.processContents) {
                     case LAX:
                        {
                           declaration = getElementDeclaration(childName);

                           if (declaration == null) {
                              declaration = schema.getElementDeclaration(childName);
                           }

                           if (declaration == null) {
                              printError = false;
                           }
                        }
                        break;

                     case SKIP:
                        printError = false;
                        break;

                     default: // strict
                        declaration = getElementDeclaration(childName);

                        if (declaration == null) {
                           declaration = schema.getElementDeclaration(childName);
                        }
                        break;
                     }

                     break;
                  }
               }
            }

            if (declaration == null) {
               if (printError) {
                  if (!isChildProper && !isChildWildcard) {
                     errors.append(element, "cvc-complex-type",
                                   Msg.msg("notAChild",
                                           childName.format(false, element)));
                                   // Element contains node which is not a
                                   // child proper or a child wildcard of 
                                   // its complex type definition.
                  }
                  else {
                     errors.append(element, "cvc-elt.1",
                                   Msg.msg("undeclaredChild",
                                           childName.format(false, element)));
                                   // Element has no element declaration.
                  }

                  value = null;
               }
            }
            else {
               if (declaration.validate(child, true, schema, errors) == null) {
                  value = null;
               }
            }
         }
      }

      return value;
   }

   /**
    * @param n Number of significant entries in the <code>particle</code>
    * array.
    */
   public final boolean checkNameSequence(Name[] particle, int n)
   {
      if (nameRE == null) {
         try {
            nameRE = new NameRE(this.particle);
         }
         catch (NameRE.InvalidParticleException e) {
            e.printStackTrace();
            return false;
         }
      }

      return nameRE.match(particle, n);
   }

   //----------------------------------------------------------------------

   /**
    * @see com.obdelio.xml.wxs.validate.Type#isValidDerivation
    */
   public boolean isValidDerivation(Type ancestor, int prohibitedDerivations)
   {
      if (this == ancestor) {
         return true;
      }

      if ((prohibitedDerivations & derivationMethod) != 0) {
         return false;
      }

      if (baseType == null) {
         return false;
      }

      if (baseType == ancestor) {
         return true;
      }

      if (baseType != ANY && baseType.isValidDerivation(ancestor,
                                                        prohibitedDerivations)) {
         return true;
      }

      return false;
   }
}
