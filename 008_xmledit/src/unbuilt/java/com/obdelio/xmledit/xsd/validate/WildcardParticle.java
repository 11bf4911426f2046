/*
 * Wraps a Wildcard together with the minOccurs and maxOccurs bounds held by Particle, reports
 * those bounds unchanged as its range, and renders itself as an xs:any element whose namespace
 * attribute is derived from the wildcard's NameWildcard.
 */
package com.obdelio.xmledit.xsd.validate;

import com.obdelio.xmledit.xmlutil.Namespace;

/**
 * wildcard·particle (Internal).<p>
 */
public final class WildcardParticle extends Particle
{
   private Wildcard wildcard;

   public WildcardParticle(
      Wildcard wildcard, int minOccurs, int maxOccurs)
   {
      super(minOccurs, maxOccurs);
      this.wildcard = wildcard;
   }

   public int getType()
   { 
      return 4;
   }

   /**
    * Returns the wildcard.
    */
   public Wildcard getWildcard()
   { 
      return wildcard;
   }

   public int rangeMin()
   { 
      return minOccurs;
   }

   public int rangeMax()
   { 
      return maxOccurs;
   }

   protected void toString(StringBuffer buf)
   {
      NameWildcard nameWildcard = wildcard.getNameWildcard();
      Namespace excludedNamespace = nameWildcard.getExcludedNamespace();
      Namespace[] includedNamespaces = nameWildcard.getIncludedNamespaces();

      buf.append("<xs:any namespace='");
      // An excluded namespace takes precedence over included ones and prints as ##other; only when
      // neither is set does the output fall back to ##any.
      if (excludedNamespace != null) {
         buf.append("##other");
      } else if (includedNamespaces != null) {
         for (int i = 0; i < includedNamespaces.length; ++i) {
            if (i > 0) {
               buf.append(' ');
            }
            buf.append(includedNamespaces[i]);
         }
      } else {
         buf.append("##any");
      }

      buf.append("' processContents='");
      buf.append(wildcard.getProcessContentsName());
      buf.append("'/>");

      // The namespace attribute cannot name what ##other excludes, so the excluded namespace is
      // appended after the element as an XML comment.
      if (excludedNamespace != null) {
         buf.append("<!-- ##other than '");
         buf.append(excludedNamespace);
         buf.append("' -->");
      }
   }
}
