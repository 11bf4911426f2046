package com.obdelio.xmledit.xsd.validate;

import com.obdelio.xmledit.xmlutil.Namespace;

/**
 * Structure describing a schema (Internal).<p>
 */
public class XMLSchema extends Schema
{
   private Namespace targetNamespace;

   /**
    * The target namespace is fixed at construction and may be null for a schema without one.
    */
   public XMLSchema(Namespace targetNamespace)
   {
      this.targetNamespace = targetNamespace;
   }

   public Namespace getTargetNamespace()
   { 
      return targetNamespace;
   }
}
