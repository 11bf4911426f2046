/*
 * A schema with a single target namespace.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.name.Namespace;

/**
 * Structure describing a schema (Internal).<p>
 */
public class WXSchema extends Schema
{
   private Namespace targetNamespace;

   public WXSchema(Namespace targetNamespace)
   {
      this.targetNamespace = targetNamespace;
   }

   public Namespace getTargetNamespace()
   { 
      return targetNamespace;
   }

   public Namespace[] getTargetNamespaces()
   {
      // Each call builds a new one-element array, so changing it never alters the schema.
      return new Namespace[] { targetNamespace };
   }
}
